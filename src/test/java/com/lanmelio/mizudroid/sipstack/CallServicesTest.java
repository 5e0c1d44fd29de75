package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.voip.Endpoint;

/** The SDK's AI features and ED-137 push-to-talk in a call between users of the test SIP server (stubs/), and the permissions screen a call opens. */
@RunWith(RobolectricTestRunner.class)
public class CallServicesTest {
    /**
     * JUnit makes a new instance for each test, so these start null and empty every time; stop
     * depends on the null check for a stack that was never made.
     */
    SipStack alice, bob;
    StringBuilder aliceSeen = new StringBuilder(), bobSeen = new StringBuilder();

    /**
     * Each poll drains the stack's pending notifications into seen, so a match can span several
     * polls; the result is whatever waitUntil reports when the text never shows.
     */
    boolean heard(SipStack stack, StringBuilder seen, String text) throws Exception {
        return waitUntil(() -> seen.append(stack.API_GetNotifications()).indexOf(text) >= 0);
    }

    /** alice (1001) calls bob (1002), who answers: both speak on line 1. */
    void answeredCall() throws Exception {
        alice = CallTest.registered("1001");
        bob = CallTest.registered("1002");
        assertTrue(alice.API_Call(-1, "1002"));
        assertTrue(heard(bob, bobSeen, "STATUS,1,Incoming...,1001,"));
        assertTrue(bob.API_Accept());
        assertTrue(heard(alice, aliceSeen, "STATUS,1,Speaking,1002,"));
    }

    @After
    public void stop() {
        for (SipStack stack : new SipStack[] {alice, bob}) if (stack != null) stack.API_Stop(true, false, 0);
    }

    @Test
    public void aiPayloadIsSentAndReceivedAsAnAiNotification() throws Exception {
        answeredCall();
        assertTrue(bob.API_AI(true));
        assertTrue(alice.API_AISend(1, "intent,billing, 0.92"));
        assertTrue(heard(bob, bobSeen, "AI,1,intent,billing, 0.92"));
        assertEquals("intent,billing, 0.92", bob.GetPhone().endpoints.getEndpoint(1, true).aiInfo.getValue());

        // Sending with the three-argument form leaves bob's aiInfo null, so a sent payload is not
        // stored at the sender.
        assertTrue(bob.API_AI(1, 0, "first"));
        assertNull(bob.GetPhone().endpoints.getEndpoint(1, true).aiInfo);
        final Endpoint line = alice.GetPhone().endpoints.getEndpoint(1, true);
        // lastReceived is the last message on alice's line; waiting for its body to be "first"
        // proves the payload arrived while alice had AI off.
        assertTrue(waitUntil(() -> line.lastReceived.body.equals("first")));
        Thread.sleep(300); // the engine thread finishes handling that INFO before AI is turned on
        assertNull(line.aiInfo);
        assertTrue(alice.API_AI(1));
        assertTrue(bob.API_AISend(1, "second"));
        assertTrue(heard(alice, aliceSeen, "AI,1,second"));
        // The payload that arrived while AI was off must never be reported later as an AI
        // notification, even after AI is turned on.
        assertTrue(aliceSeen.indexOf("AI,1,first") < 0);
    }

    @Test
    public void getAiStopsAtTheLicenceCheckWithItsMessage() throws Exception {
        answeredCall();
        // The call returns null and, instead of data, posts a POPUP on line -1 built from the
        // licence message and its code in parentheses.
        assertNull(bob.API_GetAI(1));
        assertTrue(heard(bob, bobSeen, "POPUP,-1," + bob.GetCommonObj().licenseMessage + " (" + bob.GetCommonObj().licenseCode + ")"));
    }

    @Test
    public void pushToTalkIsCarriedInTheRtpHeaderExtension() throws Exception {
        answeredCall();
        assertTrue(alice.API_ED137PTT(1, 1, 3));
        assertTrue(heard(bob, bobSeen, "RTPE,1,1,60000000"));
        assertTrue(alice.API_ED137PTT(1, 0));
        assertTrue(heard(bob, bobSeen, "RTPE,1,1,00000000"));
        assertFalse(alice.API_ED137PTT(2, 1));
    }

    @Test
    public void callWithoutMicrophonePermissionOpensThePermissionsScreen() throws Exception {
        answeredCall();
        // No permission is granted in this test, so answering the call is expected to start the
        // permissions screen as the application's next activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true means this only passes when the extra is present and set to false
        // for an audio call.
        assertFalse(intent.getBooleanExtra(PermissionsActivity.EXTRA_VIDEO, true));
    }
}
