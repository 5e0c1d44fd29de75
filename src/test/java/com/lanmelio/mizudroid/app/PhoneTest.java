/*
 * Tests the dialer tab of TabAct. Before each test, reset() clears the static state: the check
 * state, the pending number, the voicemail number, the recents and the call history. Each test
 * saves settings, builds TabAct, takes Phone.activeInstance and then presses keys, picks menu
 * items or answers dialogs. It checks the number field, the next started intent, the saved
 * settings or a toast. Provider requests need PhoneService created first through withService() and
 * answer asynchronously, so their toasts are polled. The main looper is paused, so idle(ms) moves
 * the clock, and both the call key's one-second debounce and the first-run check depend on that.
 */
package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.providerUrl;
import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.AccountInfo;
import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The dialer (Phone in TabAct): keys, recents, voicemail, provider requests, access number, reconnect, first run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class PhoneTest {
    // Set by dialer(), together with phone.
    TabAct act;
    Phone phone;
    // Only set by withService(); stop() destroys it when it was created.
    ServiceController<PhoneService> service;

    @Before
    public void reset() {
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        // A value other than 0; firstRunWithoutAccountOpensSignUpOrAccountsOnce sets 0 to make
        // TabAct run the account check.
        TabAct.accountCheckState = 2;
        TabAct.pendingNumber = "";
        SipSettings.voicemailNumber = "";
        // These lists are static, so fresh ones keep rows from an earlier test out of the recents.
        PhoneService.recents = new ArrayList();
        PhoneService.callHistory = new ArrayList();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /** An app setting (the dialer reads the account's configuration from them at the start). */
    static void set(String key, String value) {
        AppCore.getInstance().saveSetting(key, value);
    }

    Phone dialer(Intent intent) {
        // setup() drives create, start and resume with the given intent, so a number passed in the
        // intent reaches the field.
        act = Robolectric.buildActivity(TabAct.class, intent).setup().get();
        // past the call key's 1000 ms debounce from the clock's start
        idle(1000);
        // The tab's Phone is read from this static, set once the dialer has been built.
        phone = Phone.activeInstance;
        return phone;
    }

    Phone dialer() {
        // An explicit intent with no data, so the number field starts empty.
        return dialer(new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
    }

    /** The engine, for the provider requests (no account: it does not register). */
    void withService() {
        service = Robolectric.buildService(PhoneService.class).create();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent started() {
        // The application's shadow sees starts from any activity; each call takes the next one off
        // the queue and returns null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void press(int id) {
        View key = act.findViewById(id);
        // The digit keys are pressed with a down and then an up touch event, as a finger would
        // press them, both at time 0 and position 0,0.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    String number() {
        return phone.numberInput.getText().toString();
    }

    static AlertDialog dialog() {
        // getLatestDialog also returns dialogs not tracked as alert dialogs; the cast expects an
        // AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks the click posted without moving the clock.
        idle(0);
    }

    void assertToast(String text) throws Exception {
        assertTrue(waitUntil(() -> {
            idle(0);
            // The toast must match exactly, unlike the contains() check in the sign-up tests.
            return text.equals(ShadowToast.getTextOfLatestToast());
        }));
    }

    /** Picks an item of the options menu as the dialer tab shows it. */
    void menu(int id) {
        // The menu is filled through onPrepareOptionsMenu, so only the items the dialer tab shows
        // at that moment can be found.
        RoboMenu shown = new RoboMenu(act);
        act.onPrepareOptionsMenu(shown);
        act.onOptionsItemSelected(shown.findItem(id));
        idle(0);
    }

    @Test
    public void keysPutDigits() {
        dialer();
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btnast, R.id.btn0, R.id.btndiez}) press(id);
        // btnast gives "*" and btndiez gives "#".
        assertEquals("12*0#", number());
    }

    @Test
    public void backspaceErasesOneAndLongPressClears() {
        dialer();
        phone.numberInput.setText("123");
        act.findViewById(R.id.btnbackspace).performClick();
        assertEquals("12", number());
        act.findViewById(R.id.btnbackspace).performLongClick();
        assertEquals("", number());
    }

    @Test
    public void longPressGivesPlusOnZeroAndLettersElsewhere() {
        dialer();
        press(R.id.btn0);
        act.findViewById(R.id.btn0).performLongClick();
        // The long press on 0 replaces the "0" from the press with "+", giving "+" rather than
        // "0+".
        assertEquals("+", number());
        press(R.id.btn2);
        act.findViewById(R.id.btn2).performLongClick();
        // On 2 the long press takes back the digit and opens a letter list instead.
        assertEquals("+", number());
        dialog().getListView().performItemClick(null, 2, 2);
        idle(0);
        // Position 2 of the list appends "B".
        assertEquals("+B", number());
    }

    @Test
    public void numpadToggleSwitchesRowsAndSavesState() {
        dialer();
        View toggle = act.findViewById(R.id.btn_showhide_numpad);
        toggle.performClick();
        // Hiding the numpad shows the recents and saves "0"; showing it again saves "1".
        assertEquals(View.GONE, phone.dialpadRow1.getVisibility());
        assertEquals(View.VISIBLE, phone.recentsRow.getVisibility());
        assertEquals("0", AppCore.getInstance().getSetting("dialpad_last_state", false));
        toggle.performClick();
        assertEquals(View.VISIBLE, phone.dialpadRow4.getVisibility());
        assertEquals(View.GONE, phone.recentsRow.getVisibility());
        assertEquals("1", AppCore.getInstance().getSetting("dialpad_last_state", false));
    }

    static List call(String name, String number, long start) {
        // A call row: name, number, start time in milliseconds as text, "0", the duration
        // "00:01:00" and an empty last field.
        return new ArrayList(Arrays.asList(name, number, String.valueOf(start), "0", "00:01:00", ""));
    }

    void assertRows(String... numbers) throws Exception {
        assertTrue(waitUntil(() -> {
            idle(0);
            List<String> shown = new ArrayList<String>();
            // Index 1 of each recents row is its number.
            for (Object row : PhoneService.recents) shown.add((String) ((List) row).get(1));
            // The adapter count must also match, so the list on screen has caught up with
            // PhoneService.recents.
            return shown.equals(Arrays.asList(numbers)) && phone.recentsList.getAdapter().getCount() == numbers.length;
        }));
    }

    void rowMenu(int position, int item) {
        // The long-click listener is called directly, then the row menu's item is picked from the
        // dialog.
        phone.recentsList.getOnItemLongClickListener().onItemLongClick(phone.recentsList, null, position, position);
        dialog().getListView().performItemClick(null, item, item);
        idle(0);
    }

    @Test
    public void recentsShowTheCallHistoryAndOfferTheirActions() throws Exception {
        long now = System.currentTimeMillis();
        // Three calls with 1002 twice; the recents keep one row per number, newest first, so they
        // show "1002" and then "1003".
        PhoneService.callHistory = new ArrayList(Arrays.asList(call("Bob", "1002", now), call("", "1003", now - 1000), call("Bob", "1002", now - 2000)));
        dialer();
        act.findViewById(R.id.btn_showhide_numpad).performClick();
        // The numpad is toggled off so that the recents row is shown.
        assertRows("1002", "1003");
        // a new number's dropdown offers the recents' numbers
        phone.numberInput.setText("1");
        // Typing "1" fills the dropdown with the recents' numbers, and position 1 is "1003".
        assertEquals("1003", phone.numberInput.getAdapter().getItem(1));
        // a tap puts the row's number in the field
        phone.recentsList.performItemClick(null, 1, 1);
        assertEquals("1003", number());
        // the row menu's Unpin keeps the calls until now out, the options menu's refresh reloads
        rowMenu(0, 2);
        assertRows("1003");
        // A call dated after the Unpin brings 1002 back once the refresh reloads the recents.
        PhoneService.callHistory.add(0, call("Bob", "1002", now + 60000));
        menu(R.id.menu_repopulate);
        assertRows("1002", "1003");
        // the row menu's Call, and the row's menu icon for the details
        rowMenu(1, 0);
        // Item 0 of the row menu starts the call with the row's number as an extra.
        assertEquals("1003", started().getStringExtra("number"));
        View screen = act.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 800 makes the list create its row views,
        // so getChildAt(0) is not null.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        phone.recentsList.getChildAt(0).findViewById(R.id.recent_menu).performClick();
        Intent details = started();
        assertEquals(ContactDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("1002", details.getStringExtra("number"));
    }

    @Test
    public void voicemailDialogSavesTheNumberAndCallsIt() {
        set("usevoip", "0");
        dialer();
        press(R.id.btn1);
        // With no voicemail number saved, a long press on 1 opens a dialog that asks for one.
        act.findViewById(R.id.btn1).performLongClick();
        AlertDialog dialog = dialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("*98");
        ok(dialog);
        assertEquals("*98", AppCore.getInstance().getSetting("voicemail", false));
        Intent call = started();
        // With usevoip at "0" the voicemail number is dialled natively, as ACTION_CALL with a tel
        // Uri.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*98", call.getData().getSchemeSpecificPart());
        // The digit from the press before the long press is gone from the field.
        assertEquals("", number());
    }

    @Test
    public void callbackReachesTheProviderWithBothNumbers() throws Exception {
        set("usevoip", "1");
        set("callbackurl", "*" + providerUrl("/callback?anum=[ANUM]&bnum=[BNUM]"));
        withService();
        dialer();
        phone.numberInput.setText("5551234");
        // With usevoip at "1" the call key opens the callback dialog with the typed number as the
        // destination.
        act.findViewById(R.id.btncall).performClick();
        AlertDialog dialog = dialog();
        assertEquals("5551234", ((EditText) dialog.findViewById(R.id.destination)).getText().toString());
        ((EditText) dialog.findViewById(R.id.callback)).setText("+3612345");
        ok(dialog);
        // The server echoes the request kind, the callback number and the destination, in that
        // order.
        assertToast("OK,callback,+3612345,5551234");
        assertEquals("+3612345", AppCore.getInstance().getSetting("last_callback_nr", false));
    }

    @Test
    public void phoneToPhoneReachesTheProviderWithBothNumbers() throws Exception {
        set("usevoip", "2");
        set("phonetophoneurl", "*" + providerUrl("/p2p?anum=[ANUM]&bnum=[BNUM]"));
        withService();
        dialer();
        phone.numberInput.setText("1002");
        act.findViewById(R.id.btncall).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.phoneA)).setText("1001");
        ok(dialog);
        // With usevoip at "2" the call key opens the phone-to-phone dialog; the server echoes
        // phone A and then the dialled number.
        assertToast("OK,p2p,1001,1002");
    }

    @Test
    public void rechargeFromTheMenuSendsThePinOnce() throws Exception {
        set("rechargeurl", "*" + providerUrl("/recharge?pin=[PIN]&user=[USERNAME]"));
        set("sipusername", "1001");
        // A PIN that varies from run to run, so the first try is not refused as already used; for
        // a non-negative nanoTime it falls between 10000000 and 99999999.
        String pin = String.valueOf(10000000 + System.nanoTime() % 90000000);
        withService();
        dialer();
        // The same PIN is sent twice: the first answer accepts it, and the second reports it as
        // already used.
        for (String answer : new String[] {"OK,recharge," + pin + ",1001", "ERROR,PIN " + pin + " was already used"}) {
            menu(R.id.menu_recharge);
            AlertDialog dialog = dialog();
            ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(pin);
            ok(dialog);
            assertToast(answer);
        }
    }

    @Test
    public void accessNumberFromTheMenuIsDialledNatively() {
        set("call_access", "+3618001234");
        dialer();
        menu(R.id.menu_call_access);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The access number from the call_access setting is dialled natively, as it was saved.
        assertEquals("+3618001234", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void reconnectFromTheMenuRegistersAgain() throws Exception {
        set("serveraddress_user", "127.0.0.1");
        set("sipusername", "1002");
        set("password", "secret1002");
        withService();
        // The stack is kept so the test can watch the same engine after the reconnect.
        SipStack sip = service.get().sipStack;
        // The first registration, as 1002, must complete before the account is changed.
        assertTrue(waitUntil(() -> sip.API_IsRegistered()));
        // the reconnect registers the account of the settings as they are now
        set("sipusername", "1003");
        set("password", "secret1003");
        dialer();
        menu(R.id.menu_reconnect);
        // The reconnect reads the settings again and registers as 1003.
        assertTrue(waitUntil(() -> "1003".equals(sip.GetPhone().username) && sip.API_IsRegistered()));
    }

    @Test
    public void firstRunWithoutAccountOpensSignUpOrAccountsOnce() {
        // Two passes: with a sign-up URL the check opens NewUserSignup, and with an empty one it
        // opens AAccounts. Each pass resets launchcount and the check state.
        for (String signup : new String[] {"http://127.0.0.1/signup?u=USERNAME", ""}) {
            set("new_user_reg_uri", signup);
            set("launchcount", "0");
            TabAct.accountCheckState = 0;
            dialer();
            // Moves the clock past the delay before the account check runs.
            idle(1000);
            assertEquals((signup.isEmpty() ? AAccounts.class : NewUserSignup.class).getName(), started().getComponent().getClassName());
        }
        // the next launch checks no more
        TabAct.accountCheckState = 0;
        dialer();
        idle(1000);
        // No screen is started on the third launch, even though the check state was reset to 0.
        assertNull(started());
    }

    @Test
    public void numbersHandedInReachTheFieldAndAPendingOneIsCalled() {
        // An ACTION_DIAL intent with a tel Uri puts its number in the field.
        dialer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1003")));
        assertEquals("1003", number());
        set("voicemail", "*97");
        TabAct.pendingNumber = "1002";
        // With a pending number set, the voicemail action calls that number on the Call screen as
        // an outgoing call, not the saved voicemail.
        phone.voicemailOnClick();
        // The start of the Call screen is posted, so the clock is moved on for it to run.
        idle(100);
        Intent call = started();
        assertEquals(Call.class.getName(), call.getComponent().getClassName());
        assertEquals("1002", call.getStringExtra("number"));
        assertEquals("outgoing", call.getStringExtra("type"));
    }

    @Test
    public void callKeyDebouncesForASecondAndRedialFillsAnEmptyField() {
        set("redial", "1003");
        dialer();
        View call = act.findViewById(R.id.btncall);
        // A tap on the empty field fills in the redial number and places no call.
        call.performClick();
        assertEquals("1003", number());
        assertNull(started());
        // The second tap calls it; dialer() already moved the clock a second past the start, so
        // the debounce allows it.
        call.performClick();
        assertEquals("1003", started().getStringExtra("number"));
        phone.numberInput.setText("1002");
        call.performClick();
        // A tap within a second of the last call is ignored, even with a new number typed.
        assertNull(started());
        idle(1000);
        // After one more second of clock time the same tap calls 1002.
        call.performClick();
        assertEquals("1002", started().getStringExtra("number"));
    }

    @Test
    public void routeCallFollowsUseVoip() {
        dialer();
        // The access prefix joins the number with a comma in the native dial string, for example
        // "0630,555".
        AccountInfo.accessPrefix = "0630";
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE));
        // An EDGE mobile connection, which the table treats as VoIP level 0.
        NetworkInfo edge = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
        Object[][] table = {
                // network (VoIP level 0 or none), useVoip, what starts: the call screen, or the native dial string
                {edge, 0, "555"}, {edge, 1, "0630,555"}, {edge, 2, "0630,555"}, {edge, 3, "0630,555"}, {edge, 4, Call.class},
                {edge, 5, Call.class}, {edge, 6, Call.class}, {edge, 9, Call.class}, {null, 3, "555"}, {null, 5, "0630,555"}};
        for (Object[] row : table) {
            network.setActiveNetworkInfo((NetworkInfo) row[0]);
            AccountInfo.useVoip = (Integer) row[1];
            // routeCall is expected to return true for every row, whichever way the call goes.
            assertTrue(phone.routeCall("555", false));
            Intent started = started();
            // The useVoip value is the failure message, so a failing row is easy to find; for
            // example, {edge, 1} must start a native dial of "0630,555".
            if (row[2] == Call.class) assertEquals("" + row[1], Call.class.getName(), started.getComponent().getClassName());
            else assertEquals("" + row[1], row[2], started.getData().getSchemeSpecificPart());
        }
    }
}
