/*
 * Gathers each stack's notifications through a listener instead of polling. The listener appends
 * each notification to a builder while holding that builder's lock, and saw waits for text while
 * holding the same lock. registered keeps SipStack.gsipstackinstance as it was, so making a second
 * stack does not replace the process's current one. It then calls onlyBinding, which needs the
 * listener already set, because it waits for the 200 OK through seen. The tests use the SDK's
 * messaging methods and wait for the matching notifications on the other side.
 */
package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's messaging and presence between two registered users of the test SIP server (stubs/): chat, SMS, USSD,
 * SIP MESSAGE, presence, BLF and voicemail (MWI).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    SipStack alice, bob;
    StringBuilder aliceSeen = new StringBuilder(), bobSeen = new StringBuilder();

    /** A started stack registered as this user of stubs/sipdb, whose notifications are gathered in seen; as another device's, it leaves the process's current stack as it was. */
    public static SipStack registered(String user, final StringBuilder seen) throws Exception {
        // Reading the field before new SipStack() and writing it back afterwards keeps the current
        // stack, whatever the constructor does to it.
        SipStack current = SipStack.gsipstackinstance, stack = new SipStack();
        SipStack.gsipstackinstance = current;
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.API_Start());
        assertTrue(stack.API_Register("127.0.0.1", user, "", "secret" + user, "", true));
        // Must precede onlyBinding, which waits for the REGISTER's 200 OK in seen.
        stack.API_SetNotificationListener(new SIPNotificationListener() {
            public void onAll(SIPNotification notification) {
                synchronized (seen) {
                    seen.append(notification).append('\n');
                }
            }
        });
        onlyBinding(stack, seen);
        return stack;
    }

    /**
     * Removes every binding of the stack's user on the shared test server (REGISTER "Contact: *", RFC 3261 10.2.2),
     * also those that killed runs left behind and that would take its requests, then registers the stack again.
     */
    public static void onlyBinding(SipStack stack, StringBuilder seen) throws Exception {
        String user = stack.GetPhone().username;
        // A raw request with headers on separate lines; "Contact: *" with "Expires: 0" removes all
        // of this user's bindings.
        assertTrue(stack.API_SendSIP("REGISTER sip:127.0.0.1 SIP/2.0\nTo: <sip:" + user + "@127.0.0.1>\nContact: *\nExpires: 0\n"));
        assertTrue(saw(seen, "SIP,-1,200 OK"));
        // Registers again, since the wildcard removal also removed this stack's own binding.
        assertTrue(stack.API_Register("", "", "", "", "", true));
    }

    public static boolean saw(final StringBuilder seen, final String text) throws Exception {
        return waitUntil(() -> {
            synchronized (seen) {
                return seen.indexOf(text) >= 0;
            }
        });
    }

    @After
    public void stop() {
        for (SipStack stack : new SipStack[]{alice, bob}) if (stack != null) stack.API_Stop(true, false, 0);
    }

    @Test
    public void chatIsSentReceivedAndReported() throws Exception {
        alice = registered("1001", aliceSeen);
        bob = registered("1002", bobSeen);
        assertTrue(alice.API_SendChat(-1, "1002", "hello bob, how are you"));
        assertTrue(saw(bobSeen, "CHAT,-1,1001,hello bob, how are you"));
        // The sender's report carries 1 with 200 OK on success; to an unregistered user it carries
        // 0 with 404 Not Found.
        assertTrue(saw(aliceSeen, "CHATREPORT,-1,1002,1,200 OK"));
        assertTrue(bob.API_SendChatIsComposing(-1, "1001"));
        assertTrue(saw(aliceSeen, "CHATCOMPOSING,-1,1002,active"));
        assertTrue(bob.API_SendSMS(-1, "1001", "sms text"));
        assertTrue(saw(aliceSeen, "CHAT,-1,1002,sms text"));
        assertTrue(bob.API_SendUSSD(-1, "1001", "*100#"));
        assertTrue(saw(aliceSeen, "USSD,-1,1002,*100#"));
        assertTrue(alice.API_SendSIPMessage(-1, "1002", "plain data"));
        assertTrue(saw(bobSeen, "CHAT,-1,1001,plain data"));
    }

    @Test
    public void chatToUnregisteredUserFailsAndEmptyIsNotSent() throws Exception {
        alice = registered("1001", aliceSeen);
        assertTrue(alice.API_SendChat(-1, "1003", "anyone?"));
        assertTrue(saw(aliceSeen, "CHATREPORT,-1,1003,0,404 Not Found"));
        // Empty text is refused before anything is sent.
        assertFalse(alice.API_SendChat(-1, "1002", ""));
    }

    @Test
    public void presenceAndBlfOfTheOtherUser() throws Exception {
        alice = registered("1001", aliceSeen);
        bob = registered("1002", bobSeen);
        assertTrue(alice.API_CheckPresence("1002"));
        // Presence is reported as a code and its text: 5 for Online, 2 for Away.
        assertTrue(saw(aliceSeen, "PRESENCE,-1,1002,5,Online"));
        assertTrue(bob.API_SetPresenceStatus("Away"));
        assertTrue(saw(aliceSeen, "PRESENCE,-1,1002,2,Away"));
        assertTrue(alice.API_CheckBLF("1002"));
        assertTrue(saw(aliceSeen, "BLF,-1,1002,terminated"));
        assertFalse(alice.API_CheckPresence("") || alice.API_CheckBLF(" , ")); // no user: nothing subscribed
    }

    @Test
    public void voicemailNotifyGivesMwi() throws Exception {
        alice = registered("1001", aliceSeen);
        bob = registered("1002", bobSeen);
        assertTrue(alice.API_CheckVoicemail());
        // A whole NOTIFY request, starting with its request line, is sent as the message; alice
        // reports the waiting flag and the Voice-Message counts, and bob sees the 200 OK reply.
        assertTrue(bob.API_SendSIPMessage(-1, "NOTIFY sip:1001@127.0.0.1 SIP/2.0\nTo: <sip:1001@127.0.0.1>\nEvent: message-summary\nContent-Type: application/simple-message-summary\n\nMessages-Waiting: yes\nVoice-Message: 2/8 (0/2)\n"));
        assertTrue(saw(aliceSeen, "MWI,-1,yes,2/8 (0/2)"));
        assertTrue(saw(bobSeen, "SIP,-1,200 OK"));
    }
}
