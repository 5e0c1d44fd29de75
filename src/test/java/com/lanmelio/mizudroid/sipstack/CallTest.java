package com.lanmelio.mizudroid.sipstack;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The SDK's calls, DTMF and INFO, SIP headers and call status between users of the test SIP server (stubs/), each a SipStack of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    final List<SipStack> stacks = new ArrayList<SipStack>();
    final Map<SipStack, StringBuilder> seen = new HashMap<SipStack, StringBuilder>();

    /**
     * Fails the test at whichever of init, start or register goes wrong; the password is "secret"
     * followed by the user, so "1001" uses "secret1001". The stack is not tracked, so callers must
     * stop it.
     */
    public static SipStack registered(String user) {
        SipStack stack = new SipStack();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.API_Start());
        assertTrue(stack.API_Register("127.0.0.1", user, "", "secret" + user, "", true));
        return stack;
    }

    /**
     * heard works only on stacks made here, since only these have a builder in seen.
     */
    SipStack user(String user) {
        SipStack stack = registered(user);
        stacks.add(stack);
        seen.put(stack, new StringBuilder());
        return stack;
    }

    /** Waits for a notification (polled and kept) that contains text. */
    boolean heard(final SipStack stack, final String text) throws Exception {
        return waitUntil(() -> seen.get(stack).append(stack.API_GetNotifications()).indexOf(text) >= 0);
    }

    SipStack[] answeredCall() throws Exception {
        SipStack a = user("1001"), b = user("1002");
        assertTrue(a.API_Call(-1, "1002"));
        assertTrue(heard(b, "STATUS,1,Incoming...,1001,"));
        assertTrue(b.API_Accept());
        assertTrue(heard(a, "STATUS,1,Speaking,1002,,0"));
        assertTrue(heard(b, "STATUS,1,Speaking,1001,,1"));
        return new SipStack[]{a, b};
    }

    @After
    public void stop() {
        for (SipStack stack : stacks) stack.API_Stop(true, false, 0);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void callIsPlacedAnsweredHeardBothWaysAndEnded() throws Exception {
        // Writes only the high byte of each 16-bit sample: i runs 0, 2, … 14 within each 16 bytes,
        // so four samples get +40 and four get -40, a square wave loud enough for the far end's
        // playback check below.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i += 2) data[offset + i + 1] = (byte) (i % 16 < 8 ? 40 : -40);
                return size;
            }
        });
        final AtomicInteger loud = new AtomicInteger();
        // Counts every played byte whose magnitude is over 20, over all AudioTracks of both
        // stacks.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte sample : data) if (Math.abs(sample) > 20) loud.incrementAndGet();
        });
        SipStack[] call = answeredCall();
        SipStack a = call[0], b = call[1];
        assertTrue(heard(a, "LINE,1"));
        assertEquals(1, a.API_IsInCall());
        assertTrue(a.API_PeerIsMizu(1));
        assertEquals("Speaking", b.API_GetStatus(1));
        // Audio counts as flowing both ways once each side's RTPSTAT fifth field passes 20 and
        // more than 100 loud bytes have been played.
        assertTrue(waitUntil(() -> received(a) > 20 && received(b) > 20 && loud.get() > 100));
        assertTrue(a.API_RTPStat(1).startsWith("RTPSTAT,1,PCMU,"));
        assertEquals("1002", a.API_GetEndpointDetails(1).peer);
        assertTrue(b.API_GetSDPField(1, "m").startsWith("audio "));

        assertTrue(a.API_Hangup(1));
        // The callee's reason is checked in all its gathered text, and the caller's reason through
        // API_GetLastCallDetails.
        assertTrue(heard(b, "CDR,1,1001,,1,"));
        assertTrue(seen.get(b).toString().contains(",Remote Hung Up,"));
        assertTrue(heard(a, "CDR,1,1002,,0,"));
        assertTrue(a.API_GetLastCallDetails().contains(",User Hung Up,"));
        assertEquals(0, a.API_IsInCall());
    }

    static int received(SipStack stack) {
        String[] fields = stack.API_RTPStat(1).split(",");
        return fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
    }

    @Test
    public void incomingCallIsRejectedAndMissed() throws Exception {
        SipStack a = user("1001"), b = user("1002");
        assertTrue(a.API_Call(-1, "1002"));
        assertTrue(heard(b, "STATUS,1,Incoming...,1001"));
        assertTrue(heard(a, "STATUS,1,Ringing...,1002"));
        // Rejecting gives the caller 486 Busy Here and records a missed call (2) at the callee.
        assertTrue(b.API_Reject(1));
        assertTrue(heard(a, "CDR,1,1002,,0,"));
        assertTrue(a.API_GetLastCallDetails().contains(",486 Busy Here,"));
        assertTrue(heard(b, "CDR,1,1001,,2,"));
    }

    @Test
    public void dtmfArrivesAsRtpEventsAndAsSipInfo() throws Exception {
        SipStack[] call = answeredCall();
        assertTrue(call[0].API_Dtmf(-1, "5#"));
        assertTrue(heard(call[1], "DTMF,1,5"));
        assertTrue(heard(call[1], "DTMF,1,#"));
        // After dtmfmode is set to 2, the digit still arrives, and the last SIP message bob
        // received is an INFO request.
        assertTrue(call[0].API_SetParameter("dtmfmode", "2"));
        assertTrue(call[0].API_Dtmf(-1, "7"));
        assertTrue(heard(call[1], "DTMF,1,7"));
        assertTrue(call[1].GetPhone().getLastRecSipMessage("").startsWith("INFO "));
    }

    @Test
    public void callIsHeldResumedAndTransferred() throws Exception {
        SipStack[] call = answeredCall();
        SipStack a = call[0], b = call[1], c = user("1003");
        // Hold is reported on both sides, and the held side's SDP carries the sendonly attribute.
        assertTrue(a.API_Hold(1, true));
        assertTrue(heard(a, "STATUS,1,Hold,1002"));
        assertTrue(heard(b, "STATUS,1,Hold,1001"));
        assertEquals(1, a.API_IsOnHold(1));
        assertEquals("sendonly", b.API_GetSDPField(1, "sendonly"));
        assertTrue(a.API_Hold(1, false));
        assertTrue(heard(b, "STATUS,1,Speaking,1001"));

        assertFalse(a.API_Transfer(1)); // no other call to transfer it to
        assertTrue(a.API_Transfer(1, "1003"));
        assertTrue(heard(c, "STATUS,1,Incoming...,1002"));
        assertTrue(heard(a, ",Transferred,"));
        assertTrue(heard(b, ",Remote Hung Up,"));
        assertTrue(c.API_Accept());
        assertTrue(heard(b, "STATUS,2,Speaking,1003"));
    }

    @Test
    public void attendedTransferJoinsThePeersOfTwoLines() throws Exception {
        SipStack[] call = answeredCall();
        SipStack a = call[0], b = call[1], c = user("1003");
        assertTrue(a.API_Call(-1, "1003"));
        assertTrue(heard(c, "STATUS,1,Incoming...,1001"));
        assertTrue(c.API_Accept());
        assertTrue(heard(a, "STATUS,2,Speaking,1003"));
        assertTrue(a.API_Transfer(1));
        assertTrue(heard(b, "STATUS,2,Speaking,1003"));
        assertTrue(heard(c, "STATUS,2,Speaking,1002"));
        assertTrue(heard(c, "CDR,1,1001,,1,"));
        assertTrue(heard(a, "CDR,1,1002,,0,") && heard(a, "CDR,2,1003,,0,"));
        // The joined call must never ring at either peer.
        assertTrue(seen.get(b).indexOf("STATUS,2,Incoming") < 0 && seen.get(c).indexOf("STATUS,2,Incoming") < 0);
        assertEquals(0, a.API_IsInCall());
    }

    @Test
    public void incomingCallRingsUntilStoppedOrAnswered() throws Exception {
        SipStack a = user("1001"), b = user("1002");
        assertTrue(a.API_Call(-1, "1002"));
        assertTrue(heard(b, "STATUS,1,Incoming...,1001"));
        // The ringer starts asynchronously after the incoming notification, so the test waits for
        // it before checking the played tone.
        assertTrue(waitUntil(() -> b.GetPhone().ringer != null));
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(b.API_StopRing(1));
        assertNull(b.GetPhone().ringer);
        assertTrue(b.API_StartRing(1));
        assertEquals(1, b.GetCommonObj().ringState);
        // line -2's mute stops the ring and mutes no call
        assertTrue(b.API_Mute(-2, true));
        assertNull(b.GetPhone().ringer);
        assertFalse(b.GetPhone().endpoints.getEndpoint(1, true).muted);
        assertTrue(b.API_StartRing(1));
        assertTrue(b.API_Accept());
        assertTrue(heard(b, "STATUS,1,Speaking,1001"));
        // Answering clears both the ringer and ringState, asynchronously.
        assertTrue(waitUntil(() -> b.GetPhone().ringer == null && b.GetCommonObj().ringState == 0));
    }

    @Test
    public void ringingCallIsForwardedAndJoinsAConference() throws Exception {
        SipStack a = user("1001"), b = user("1002"), c = user("1003");
        assertTrue(a.API_Call(-1, "1002"));
        assertTrue(heard(b, "STATUS,1,Incoming...,1001"));
        // Forwarding while it rings makes 1003 ring with 1001 as the caller, and 1002 reports
        // Forwarded.
        assertTrue(b.API_Forward(1, "1003"));
        assertTrue(heard(c, "STATUS,1,Incoming...,1001"));
        assertTrue(heard(b, ",Forwarded,"));
        assertTrue(c.API_Accept());
        assertTrue(heard(a, "STATUS,1,Speaking,1003"));
        // the conference: a second line to 1002, both lines mixed at a
        assertTrue(a.API_Conf("1002"));
        // The second call is detected through the incoming display rather than a notification.
        assertTrue(waitUntil(() -> b.API_GetIncomingDisplay().equals("1001")));
        assertTrue(b.API_Accept());
        assertTrue(heard(a, "STATUS,2,Speaking,1002"));
        assertTrue(a.API_GetEndpointDetails(1).conference && a.API_GetEndpointDetails(2).conference);
    }

    @Test
    public void callRules() throws Exception {
        SipStack a = user("1001"), b = user("1002");
        // a user the server doesn't know: 404 ends the call with its reason
        assertTrue(a.API_Call(-1, "1009"));
        assertTrue(heard(a, "CDR,1,1009,,0,"));
        assertTrue(a.API_GetLastCallDetails().contains(",404 Not Found,"));
        assertEquals("Not Found", a.API_GetDiscReasonText("404"));
        // a line that is busy takes no second call
        assertTrue(a.API_Call(2, "1002"));
        assertTrue(heard(b, "STATUS,1,Incoming...,1001"));
        assertFalse(a.API_Call(2, "1003"));
        // a line without a call, and a line number that is none
        assertFalse(a.API_Hangup(5));
        assertFalse(a.API_Hold(5, true));
        assertFalse(a.API_SetLine(0));
        // hung up while it rings: CANCEL, a missed call there
        assertTrue(a.API_Hangup(2));
        // The missed-call CDR at 1002 confirms that hanging up while the call still rang reached
        // the callee.
        assertTrue(heard(b, "CDR,1,1001,,2,"));
    }
}
