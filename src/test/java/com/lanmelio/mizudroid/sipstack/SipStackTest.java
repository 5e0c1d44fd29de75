/*
 * Tests SipStack's life cycle: starting, registering and unregistering, a failed registration,
 * notification delivery to a listener, stop and exit, settings, and HTTP requests to the provider
 * server. Each test starts the stack with started() and the @After method stops it. waitUntil and
 * providerUrl are public static helpers that the services test also uses.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p.v7.RegisterNotification;

/**
 * The SDK's start and stop, registration, notifications and settings through SipStack, against the test SIP server of stubs/
 * (kamailio on 127.0.0.1:5060, started by stubs/start-sip-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class SipStackTest {
    /**
     * Set by started(); a test that already ended the stack sets it to null so stop() skips it.
     */
    SipStack stack;

    /**
     * Unlike SipStackServicesTest.registered, this does not put a context into AppCore and never
     * registers.
     */
    SipStack started() {
        stack = SipStack.GetObj();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.API_Start());
        return stack;
    }

    /**
     * Polls the condition every 20 ms for up to 10 seconds and returns its last value, so a
     * timeout gives false. The condition is always checked at least once, and an exception it
     * throws reaches the test.
     */
    public static boolean waitUntil(Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        boolean ok;
        while (!(ok = done.call()) && System.currentTimeMillis() < until) Thread.sleep(20);
        return ok;
    }

    /** The URL of path on the provider HTTP stand-in (stubs/ProviderServer.java, port in stubs/provider.properties). */
    public static String providerUrl(String path) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader("stubs/provider.properties")) {
            settings.load(reader);
        }
        return "http://127.0.0.1:" + settings.getProperty("port").trim() + path;
    }

    @After
    public void stop() {
        if (stack != null) stack.API_Stop(true, false, 0);
    }

    @Test
    public void registersAndUnregisters() throws Exception {
        started();
        assertTrue(stack.API_Register("127.0.0.1", "1001", "", "secret1001", "", true));
        assertTrue(stack.API_IsRegistered());
        // The extended registration state is 2 when registered, the same number that appears in
        // the REGISTER notification.
        assertEquals(2, stack.API_IsRegisteredEx());
        assertTrue(stack.API_GetNotifications().contains("REGISTER,-1,2,"));
        assertTrue(stack.API_Unregister());
        // Unregistering finishes asynchronously, so both the state and the REGISTER state 0 line
        // are polled for.
        assertTrue(waitUntil(() -> !stack.API_IsRegistered()));
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("REGISTER,-1,0,")));
    }

    @Test
    public void wrongPasswordEndsUnregisteredWithReason() throws Exception {
        started();
        // A wrong password makes API_Register return false, with reason "401 Unauthorized" and a
        // REGISTER line in state 3.
        assertFalse(stack.API_Register("127.0.0.1", "1002", "", "wrong", "", true));
        assertFalse(stack.API_Registered());
        assertEquals("401 Unauthorized", stack.API_GetRegFailReason(true));
        assertTrue(stack.API_GetNotificationStrings().contains("REGISTER,-1,3,401 Unauthorized"));
    }

    @Test
    public void listenerGetsParsedNotifications() throws Exception {
        started();
        // Old notifications are drained, so the listener counts only those caused by this
        // register.
        stack.API_GetNotifications();
        final List<SIPNotification> all = new ArrayList<SIPNotification>();
        final List<RegisterNotification> registers = new ArrayList<RegisterNotification>();
        assertTrue(stack.API_SetNotificationListener(new SIPNotificationListener() {
            public void onRegister(RegisterNotification notification) {
                registers.add(notification);
            }

            public void onAll(SIPNotification notification) {
                all.add(notification);
            }
        }));
        assertTrue(stack.API_Register("127.0.0.1", "1001", "1001", "secret1001", "", false));
        // One register causes two notifications: the REGISTER handed to onRegister and a STATUS
        // line. onAll receives both, with STATUS second.
        assertTrue(waitUntil(() -> registers.size() == 1 && all.size() == 2));
        assertEquals(SIPNotification.NOTIFICATION_REGISTER, registers.get(0).getNotificationType());
        assertEquals("REGISTER,-1,2,Registered", registers.get(0).toString());
        assertEquals("STATUS", all.get(1).getNotificationTypeText());
        // While a listener is set, notifications go to it, and the text queue stays empty.
        assertEquals("", stack.API_GetNotifications());
        // An empty notification string parses to null.
        assertNull(stack.API_ParseNotification(""));
    }

    @Test
    public void stopAndExitEndWithInternalOnStop() throws Exception {
        started();
        assertTrue(stack.API_Register("127.0.0.1", "1001", "", "secret1001", "", true));
        // Stopping terminates the stack, and the static instance is cleared asynchronously. The
        // STOP line can still be read after the stop.
        assertTrue(stack.API_Stop());
        assertTrue(stack.API_IsTerminated());
        assertTrue(waitUntil(() -> SipStack.anygsipstackinstance == null));
        assertFalse(stack.API_IsRegistered());
        assertTrue(stack.API_GetNotifications().contains("STOP,sip"));

        // The stack can be started again after a stop, and API_ExitEx also ends with the instance
        // cleared and the phone marked terminated.
        started();
        assertTrue(stack.API_ExitEx());
        assertTrue(waitUntil(() -> SipStack.anygsipstackinstance == null && stack.GetPhone().common.terminated));
        assertTrue(stack.API_GetNotifications().contains("STOP,sip"));
        // The stack is set to null so the @After method does not stop an engine that has already
        // exited.
        stack = null;
    }

    @Test
    public void parameterIsSetSavedAndReadBack() {
        started();
        assertTrue(stack.API_SetParameter("registerinterval", 90));
        // A set parameter reads back as empty until API_SaveSettings stores it; API_DelSettings
        // clears the stored value again.
        assertEquals("", stack.API_GetParameter("registerinterval"));
        stack.API_SaveSettings();
        assertEquals("90", stack.API_GetParameter("registerinterval"));
        assertTrue(stack.API_SetLogLevel(1));
        assertEquals(1, stack.GetCommonObj().logLevel);
        assertTrue(stack.API_DelSettings());
        assertEquals("", stack.API_GetParameter("registerinterval"));
    }

    @Test
    public void httpRequestsReachTheProviderAndAnswerAsNotification() throws Exception {
        started();
        // The provider's /callback service answers "OK,<kind>,<anum>,<bnum>", and API_HTTPGet
        // returns that text unchanged.
        assertEquals("OK,callback,555,666", stack.API_HTTPGet(providerUrl("/callback?anum=555&bnum=666")));
        // API_HTTPReq takes the URL, a newline, then a form body. The body's bnum "x" is not a
        // number, so the provider's ERROR text comes back as the result.
        assertEquals("ERROR,p2p needs a phone number in bnum, got 'x'", stack.API_HTTPReq(providerUrl("/p2p") + "\nanum=555&bnum=x", "p2p"));
        assertTrue(stack.API_HTTPKeepAlive());
        // /nothing is unknown to the provider and answers 404, so the POST reports false.
        assertFalse(stack.API_HTTPPost(providerUrl("/nothing"), "a=1"));
        assertTrue(stack.API_HTTPReqAsync(providerUrl("/p2p?anum=1001&bnum=1002"), "job7"));
        // The asynchronous request reports its answer in an APIRESULT line tagged with the given
        // id, "job7".
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("APIRESULT,job7,OK,p2p,1001,1002")));
        // A request to port 9 on the local host is expected to give an empty answer.
        assertTrue(stack.API_HTTPGet("http://127.0.0.1:9/").isEmpty());
    }
}
