/*
 * Robolectric tests write a tab-separated call history file, open TabAct, start the services it
 * requested and switch to the "calllog" tab. They then check the CallLogList fragment's rows,
 * filters, menus, detail screen and recording playback. The history file must be written before
 * TabAct is built, because the list is filled from it. PhoneService's call history and number
 * filter and AppCore's account list are static, so reset clears them and destroys the started
 * services after each test.
 */
package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.AudioTest;
import com.lanmelio.mizudroid.sipstack.SipStackTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lib.core.AccountInfo;
import lib.core.AppCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** The call log tab in TabAct over PhoneService's call history file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class CallLogListTest {
    // name, number, start ms, type, duration, recording, account, -, server, display name (one call a line)
    static final String HISTORY = "Ann\t1001\t1700000000000\t0\t00:01:05\t\tacc1\t\tsrv1\tAnn A\n"
            + "Bob\t1002\t1700000100000\t1\t00:00:10\t\tacc2\n"
            + "Cid\t1003\t1700000200000\t2\t0\t\tacc1\n"
            + "Dan\t1002\t1700000300000\t3\t0\t\tacc1\t\tsrv2\n"
            + "Eve\t1001\t1700000400000\t0\t0\t\n";

    // Each set by open, which every test calls first.
    TabAct act;
    List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    CallLogList list;

    void open(String history) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "callhistory.txt");
        Files.write(file.toPath(), history.getBytes());
        act = Robolectric.buildActivity(TabAct.class).setup().get();
        idle();
        // Kept so reset can destroy every service that TabAct asked to start.
        services = StartApp.startRequestedServices();
        act.tabHost.setCurrentTabByTag("calllog");
        idle();
        list = (CallLogList) act.getSupportFragmentManager().findFragmentByTag("calllog");
    }

    static void idle() {
        // Advances the main looper clock by 200 ms, so delayed posts run as well as queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    List<String> shown(String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) values.add((String) ((Map) list.getListAdapter().getItem(i)).get(key));
        return values;
    }

    @After
    public void reset() {
        for (ServiceController<? extends Service> controller : services) controller.destroy();
        // The static history, number filter and accounts outlive the test, so they are replaced
        // here.
        PhoneService.callHistory = new ArrayList();
        PhoneService.callLogNumberFilter = "";
        AppCore.accounts = new ArrayList();
    }

    @Test
    public void recordIconPlaysTheCallsRecordingAndStopsIt() throws Exception {
        // 8000 zero samples at 8000 Hz make one second of silence. At 2 bytes a sample, that is
        // the 16000 bytes awaited below.
        File rec = AudioTest.wav("rec.wav", 8000, new short[8000]);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack. The listener is removed at the end so it
        // does not outlive this test.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> heard.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The sixth field is the recording path, so this row gets a playable recording.
        open("Ann\t1001\t1700000000000\t0\t00:01:05\t" + rec.getAbsolutePath() + "\tacc1\n");
        // Builds the row views so getChildAt(0) returns the first row.
        shadowOf(list.getListView()).populateItems();
        ImageView icon = (ImageView) list.getListView().getChildAt(0).findViewById(R.id.callrec);
        icon.performClick();
        // While playing, the icon shows the pressed drawable. It returns to btn_callrec once all
        // 16000 bytes have played and the looper has idled.
        assertEquals(R.drawable.btn_callrec_pressed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(SipStackTest.waitUntil(() -> heard.size() >= 16000));
        idle();
        assertEquals(R.drawable.btn_callrec, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(list.playing);
        // The second play is tracked by the list's playing flag; the phone's player stays null.
        assertNull(PhoneService.instance.sipStack.GetPhone().player);
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void listsTheHistoryInOrderWithTypeIcons() throws Exception {
        open(HISTORY);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"), shown("name"));
        // Type 0 gives the outgoing icon for Ann (duration 00:01:05) but the failed icon for Eve
        // (duration 0). Type 1 gives incoming, and types 2 and 3 both give missed.
        int[] icons = {R.drawable.icon_call_outgoing, R.drawable.icon_call_incoming, R.drawable.icon_call_missed,
                R.drawable.icon_call_missed, R.drawable.icon_call_outgoing_failed};
        for (int i = 0; i < icons.length; i++) assertEquals(icons[i], ((Map) list.getListAdapter().getItem(i)).get("call_type"));
        // The empty-list text stays blank while there are rows.
        assertEquals("", ((TextView) list.getView().findViewById(R.id.call_log_empty)).getText().toString());
    }

    @Test
    public void menuFilterChoicesReachTheList() throws Exception {
        open(HISTORY);
        RoboMenu menu = new RoboMenu(act);
        act.onPrepareOptionsMenu(menu);
        assertEquals("Filter", menu.getItem(0).getTitle().toString());
        assertEquals("Clear call log", menu.getItem(1).getTitle().toString());
        // Indexed by filter choice: 0 lists all, 1 lists types 2 and 3 (Cid, Dan), 2 lists type 1
        // (Bob), 3 lists type 0 (Ann, Eve).
        List<List<String>> expected = Arrays.asList(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"),
                Arrays.asList("Cid", "Dan"), Arrays.asList("Bob"), Arrays.asList("Ann", "Eve"));
        // Choice 0 runs last, so the loop ends with the full list. Each choice is also saved as
        // "historyfilter".
        for (int filter : new int[] {1, 2, 3, 0}) {
            shadowOf(act).clickMenuItem(R.id.menu_calllog_filter);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(filter);
            idle();
            assertEquals(expected.get(filter), shown("name"));
            assertEquals(filter, AppCore.getInstance().getIntSetting(-1, "historyfilter", false));
        }
    }

    @Test
    public void menuClearEmptiesTheHistoryItsFileAndTheList() throws Exception {
        open(HISTORY);
        shadowOf(act).clickMenuItem(R.id.menu_calllog_clear);
        // Confirming the clear empties the in-memory history, deletes the file and shows "No
        // calls".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(0, PhoneService.callHistory.size());
        assertFalse(new File(act.getFilesDir(), "callhistory.txt").exists());
        assertEquals("No calls", ((TextView) list.getView().findViewById(R.id.call_log_empty)).getText().toString());
    }

    @Test
    public void rowOpensItsDetailsScreen() throws Exception {
        open(HISTORY);
        ListView view = list.getListView();
        shadowOf(view).performItemClick(1);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(CallLogDetails.class.getName(), intent.getComponent().getClassName());
        CallLogDetails details = Robolectric.buildActivity(CallLogDetails.class, intent).setup().get();
        assertEquals("Bob", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("1002", ((TextView) details.findViewById(R.id.number)).getText().toString());
        assertEquals(AppCore.formatDate(1700000100000L), ((TextView) details.findViewById(R.id.date)).getText().toString());
        assertEquals("Incoming", ((TextView) details.findViewById(R.id.call_type)).getText().toString());
    }

    @Test
    public void rowMenuDeletesItsEntryCallsBackAndOpensTheChat() throws Exception {
        open(HISTORY);
        ListView view = list.getListView();
        // The long-press menu is titled with the row's name. Its third item deletes the entry from
        // the list and rewrites the file without Cid's line.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 2, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cid", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(2);
        idle();
        assertEquals(Arrays.asList("Ann", "Bob", "Dan", "Eve"), shown("name"));
        List<String> lines = Files.readAllLines(new File(act.getFilesDir(), "callhistory.txt").toPath());
        assertEquals(Arrays.asList(HISTORY.replaceAll("Cid[^\n]*\n", "").split("\n")), lines);

        // call back (the dialer's routeCall; useVoip 0 dials natively) and send a message (the chat screen)
        AccountInfo.useVoip = 0;
        // After Cid is deleted, position 3 is Eve (1001). Item 0 dials tel:1001 natively because
        // useVoip is 0, and item 1 opens Chat with tofrom 1001.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("tel:1001", shadowOf(act).getNextStartedActivity().getData().toString());
        view.getOnItemLongClickListener().onItemLongClick(view, null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("1001", chat.getStringExtra("tofrom"));
    }

    @Test
    public void numberFilteredRowsOpenTheirOwnEntryAndCarryNothingOver() throws Exception {
        AppCore.accounts = new ArrayList(Arrays.asList(Arrays.asList("acc1"), Arrays.asList("acc2")));
        PhoneService.callLogNumberFilter = "1001,1002";
        // short entries (7, 9 and 6 fields) after a full one show no server or account of an earlier row
        open(HISTORY.replace("Cid\t1003", "Cid\t1002"));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"), shown("name"));
        // Only Ann's line has a server. Eve's line has no account field, so its account_name is
        // null.
        assertEquals(Arrays.asList("srv1", "", "", "", ""), shown("serveraddress"));
        assertEquals(Arrays.asList("acc1", "acc2", "acc1", "acc1", null), shown("account_name"));

        // Leaving the tab and coming back makes the list read the new filter value, which leaves
        // Bob, Cid and Dan.
        act.tabHost.setCurrentTabByTag("dialer");
        idle();
        PhoneService.callLogNumberFilter = "1002";
        act.tabHost.setCurrentTabByTag("calllog");
        idle();
        assertEquals(Arrays.asList("Bob", "Cid", "Dan"), shown("name"));
        // Position 2 of the filtered list is Dan. The intent carries Dan's own name and start
        // time, and no second activity is started.
        shadowOf(list.getListView()).performItemClick(2);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals("Dan", intent.getStringExtra("name"));
        assertEquals("1700000300000", intent.getStringExtra("date"));
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
