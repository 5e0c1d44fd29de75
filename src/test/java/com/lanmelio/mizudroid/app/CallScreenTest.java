package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.app.AccountsTest.idle;
import static com.lanmelio.mizudroid.app.AccountsTest.save;
import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.CallTest;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The in-call screen and the call path of the dialer and the call log: the Call screen over PhoneService (user 1001) with far ends 1002 and 1003. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<SipStack> far = new ArrayList<SipStack>();
    ServiceController<PhoneService> service;

    @Before
    public void start() throws Exception {
        // AppCore is a singleton whose context outlives a single test, so it is pointed at this
        // test's application before any setting or the service is touched.
        AppCore.getInstance().context = app;
        // the microphone is granted: a call without it opens the permissions screen
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // callHistory is static, so it is replaced here. Entries left by an earlier test would
        // otherwise break the size() == 1 checks.
        PhoneService.callHistory = new ArrayList();
        // Saves the 1001 account, given as key/value pairs, that PhoneService reads when it is
        // created below.
        save("serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
        service = Robolectric.buildService(PhoneService.class).create();
        // Calls in the tests need the service's stack registered. waitUntil polls the condition,
        // and its false result on timeout fails the assert.
        assertTrue(waitUntil(() -> service.get().sipStack.API_IsRegistered()));
    }

    @After
    public void stop() {
        // Far stacks are stopped before the service goes, so none of them is left registered for
        // the next test.
        for (SipStack stack : far) stack.API_Stop(true, false, 0);
        service.destroy();
    }

    /**
     * Registers a far-end stack as the given user and records it, so stop() can shut it down.
     */
    SipStack user(String user) {
        SipStack stack = CallTest.registered(user);
        far.add(stack);
        return stack;
    }

    /**
     * Like waitUntil, but it runs idle() before every check, so work posted to the screen can run
     * before done is tested.
     */
    static boolean shown(Callable<Boolean> done) throws Exception {
        return waitUntil(() -> {
            idle();
            return done.call();
        });
    }

    static String status(Call call) {
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString();
    }

    @Test
    public void placedCallIsHungUpAndKeptInTheHistory() throws Exception {
        final SipStack b = user("1002");
        // Extras are all strings, including isvideocall "false"; type "outgoing" makes the screen
        // place the call itself.
        Intent intent = new Intent(app, Call.class).putExtra("number", "1002").putExtra("type", "outgoing").putExtra("isvideocall", "false");
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        // Placing the call stores the dialled number as the redial setting.
        assertEquals("1002", AppCore.getInstance().getSetting("redial", false));
        // The far end shows the caller as 1001, which proves the call came from the service's
        // account.
        assertTrue(waitUntil(() -> b.API_GetIncomingDisplay().equals("1001")));
        assertTrue(b.API_Accept());
        assertTrue(shown(() -> status(call).equals("Speaking")));
        assertEquals("1002", ((TextView) call.findViewById(R.id.call_peer)).getText().toString());
        assertTrue(PhoneService.inCall);
        call.findViewById(R.id.call_speaker).performClick();
        // After one press, the speaker button's label reads the earpiece string, which is the
        // route it now offers to switch back to.
        assertEquals(app.getString(R.string.call_earpiece), ((TextView) call.findViewById(R.id.call_speaker)).getText().toString());

        call.findViewById(R.id.call_hangup).performClick();
        final File history = new File(app.getFilesDir(), "callhistory.txt");
        // Hanging up has to finish the activity, add exactly one history entry and write
        // callhistory.txt; all three are polled together, because they do not happen at the same
        // moment.
        assertTrue(shown(() -> call.isFinishing() && PhoneService.callHistory.size() == 1 && history.length() > 0));
        // History entries are lists read by index: 1 is the number, 3 is "0" for this placed call
        // (the incoming call below gives "1"), 4 is a hh:mm:ss duration and 6 is the local account
        // as user@server.
        List entry = (List) PhoneService.callHistory.get(0);
        assertEquals("1002", entry.get(1));
        assertEquals("0", entry.get(3));
        assertTrue(((String) entry.get(4)).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("1001@127.0.0.1", entry.get(6));
        // The stored line begins with two tab-separated fields, both 1002 here.
        assertTrue(new String(Files.readAllBytes(history.toPath())).startsWith("1002\t1002\t"));
        // The far stack must report the end as "Remote Hung Up", and inCall must drop back to
        // false.
        assertTrue(waitUntil(() -> !PhoneService.inCall && b.API_GetLastCallDetails().contains(",Remote Hung Up,")));
    }

    @Test
    public void videoCallWithoutAVideoPageFallsBackToAnAudioCall() throws Exception {
        // An empty rtcServer leaves no video page, so startVideoCall has to start the plain Call
        // screen instead.
        SipSettings.rtcServer = "";
        TabAct tabs = Robolectric.buildActivity(TabAct.class).setup().get();
        // Clears the activities queued while TabAct was set up, so the next one read is the one
        // started by startVideoCall.
        shadowOf(app).clearNextStartedActivities();
        TabAct.videoCaller.startVideoCall("1002");
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Call.class.getName(), next.getComponent().getClassName());
        assertEquals("false", next.getStringExtra("isvideocall"));
        assertEquals("1002", next.getStringExtra("number"));
    }

    @Test
    public void ringingCallOpensCallIsAcceptedAndTransferredToAPickedNumber() throws Exception {
        final SipStack b = user("1002"), c = user("1003");
        assertTrue(b.API_Call(-1, "1001"));
        final Intent[] ring = new Intent[1];
        // The array lets the lambda hand the captured ringing intent back out. The poll keeps
        // idling until the service has started an activity.
        assertTrue(shown(() -> (ring[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Call.class.getName(), ring[0].getComponent().getClassName());
        assertEquals("incoming", ring[0].getStringExtra("type"));
        // Robolectric does not launch the activities that are started, so the test builds the Call
        // screen from the captured intent.
        final Call call = Robolectric.buildActivity(Call.class, ring[0]).setup().get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_reject).getVisibility());
        call.findViewById(R.id.call_accept).performClick();
        assertTrue(shown(() -> status(call).equals("Speaking") && b.API_GetStatus(1).equals("Speaking")));

        // Transfer opens TabAct for a result and sets the static pickAction to "transfer". The
        // faked result below carries the picked number in transfer_number.
        call.findViewById(R.id.call_transfer).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(call).getNextStartedActivityForResult();
        assertEquals(TabAct.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("transfer", PhoneService.pickAction);
        shadowOf(call).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("transfer_number", "1003"));
        // 1003 sees 1002 as the caller, so the transfer was carried out from the far end's side of
        // the call.
        assertTrue(waitUntil(() -> c.API_GetIncomingDisplay().equals("1002")));
        // Once transferred, the screen finishes and the call is logged once.
        assertTrue(shown(() -> call.isFinishing() && PhoneService.callHistory.size() == 1));
        // Index 3 is "1" for this incoming call, against "0" for the placed call above.
        assertEquals("1", ((List) PhoneService.callHistory.get(0)).get(3));
    }
}
