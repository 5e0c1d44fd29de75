/*
 * Robolectric tests drive the account screens through their dialogs, list rows and menus, then
 * check the rows shown, the stored settings and, where PhoneService or a bare SipStack runs, the
 * registration states and notifications the stack reports. Each test starts from an empty AppCore
 * account list and a null SipSettings instance, and stop destroys whatever service or stack that
 * test created. The helpers run queued main-looper work, store settings as key/value pairs, fill
 * and press the latest dialog, read a row's map value, and lay a list out so its rows exist.
 * Registration is checked by polling with waitUntil rather than asserting at once.
 */
package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SIPNotification;
import com.lanmelio.mizudroid.sipstack.SIPNotificationListener;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.List;
import java.util.Map;

import lib.accounts.AccountManager;
import lib.core.AppCore;
import lib.sip.SipAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The accounts screens (AAccounts, AccountsOld), the SDK's accounts and the Settings screen. Registering tests use the
 * test SIP server of stubs/ (users 1001-1003); run them under the SIP lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Set only by tests that create PhoneService, so stop knows whether there is a service to
     * destroy.
     */
    ServiceController<PhoneService> service;
    /**
     * Set only by the SDK test, which starts a SipStack without PhoneService.
     */
    SipStack stack;

    @Before
    public void clean() {
        // Points AppCore at the Robolectric application and resets the shared account list and the
        // SipSettings singleton, so settings or accounts from an earlier test cannot leak into
        // this one.
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        AppCore.accounts.clear();
        SipSettings.instance = null;
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (stack != null) stack.API_Stop(true, false, 0);
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks, dialogs and list refreshes posted
        // there have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(String... keysAndValues) {
        // Arguments come in key, value pairs: save("a", "1", "b", "2") stores a=1, then b=2. An
        // odd count makes the last key read past the array end.
        for (int i = 0; i < keysAndValues.length; i += 2) AppCore.getInstance().saveSetting(keysAndValues[i], keysAndValues[i + 1]);
    }

    /** The dialog on screen, its fields set (id, text, ...), and its button pressed. */
    static AlertDialog press(int button, Object... idsAndTexts) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Ids must be Integer and texts String, and each id must name an EditText in the latest
        // dialog; for example (R.id.ac_username_filed, "1002") types 1002 into the user field.
        for (int i = 0; i < idsAndTexts.length; i += 2) ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        dialog.getButton(button).performClick();
        // Idling after the click makes any dialog the click opened the latest one for the next
        // press.
        idle();
        return dialog;
    }

    static String row(ListView list, int position, String key) {
        // Rows are maps, and String.valueOf turns a Boolean into "true" or "false" and a missing
        // key into "null", so radio_account is compared as a string.
        return String.valueOf(((Map) list.getAdapter().getItem(position)).get(key));
    }

    static View rowView(ListView list, int position) {
        // The list is measured and laid out at 480x800 so it builds its child views. Without this,
        // getChildAt has nothing to return. The child index matches the row position only while
        // the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    @Test
    public void firstLoadImportsTheSettingsThenAddEditAndDeleteBothWays() {
        // Single-account settings only: the first load turns them into one row, and that row is
        // the active account.
        save("serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001", "displayname", "One");
        AAccounts screen = Robolectric.buildActivity(AAccounts.class).setup().get();
        idle();
        ListView list = screen.getListView();
        assertEquals(1, list.getCount());
        assertEquals("One (1001@127.0.0.1)", row(list, 0, "account_username"));
        assertEquals("true", row(list, 0, "radio_account"));
        assertTrue(((TextView) screen.findViewById(R.id.text_instructions)).getText().toString().contains("Active account: 1001@127.0.0.1"));

        screen.findViewById(R.id.add_account).performClick();
        idle();
        // The transport is typed as "tcp". It is stored as "transport=1;" and shown back as "TCP"
        // in the edit dialog.
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_server_filed, "127.0.0.1", R.id.ac_username_filed, "1002", R.id.ac_password_filed, "secret1002", R.id.ac_transport_filed, "tcp");
        assertEquals(2, list.getCount());
        assertEquals("1002@127.0.0.1", row(list, 1, "account_username"));
        assertEquals("false", row(list, 1, "radio_account"));
        String stored = AppCore.getInstance().getSetting("extraregisteraccounts", false);
        assertTrue(stored, stored.contains("username=1002;password=secret1002;") && stored.contains("transport=1;"));

        // A long click on position 1 opens the edit dialog for that account, filled from its
        // stored fields.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("1002", ((EditText) edit.findViewById(R.id.ac_username_filed)).getText().toString());
        assertEquals("TCP", ((EditText) edit.findViewById(R.id.ac_transport_filed)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_displayname_filed, "Two");
        assertEquals("Two (1002@127.0.0.1)", row(list, 1, "account_username"));

        // route B: the edit dialog's Delete, then OK
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        // The neutral button of the edit dialog is Delete. The confirmation it opens only removes
        // the account when its positive button is pressed.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertFalse(AppCore.getInstance().getSetting("extraregisteraccounts", false).contains("1002"));
        assertNull(screen.getAccountAtPosition(1)); // the deleted account has no row

        // route A: the row's delete button, then OK
        View button = ((android.view.ViewGroup) rowView(list, 0)).getChildAt(3);
        screen.DeleteAccountClickHandle(button);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the last remaining account empties both the stored extra-account list and the
        // manager.
        assertEquals("", AppCore.getInstance().getSetting("extraregisteraccounts", false));
        assertEquals(0, screen.accountManager.getCount());
    }

    @Test
    public void dialogRefusesAnAccountWithoutServer() {
        Robolectric.buildActivity(AAccounts.class).setup();
        idle();
        // no account: the add dialog opens by itself
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE, R.id.ac_username_filed, "1002", R.id.ac_password_filed, "secret1002");
        assertTrue(dialog.isShowing());
        assertEquals("", AppCore.getInstance().getSetting("extraregisteraccounts", false));
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_server_filed, "127.0.0.1", R.id.ac_transport_filed, "carrier pigeon");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void firstAccountOfAFreshStartRegistersWithoutRestart() throws Exception {
        service = Robolectric.buildService(PhoneService.class).create();
        final SipStack sip = service.get().sipStack;
        AAccounts screen = Robolectric.buildActivity(AAccounts.class).setup().get();
        idle();
        // no account: the add dialog opens by itself, without AccountsOld's clone box
        assertEquals(View.GONE, ShadowAlertDialog.getLatestDialog().findViewById(R.id.clone_acc).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_server_filed, "127.0.0.1", R.id.ac_username_filed, "1001", R.id.ac_password_filed, "secret1001");
        // The new account registers and becomes the phone's user without a restart. The zero
        // reregister count below confirms no restart was requested.
        assertTrue(waitUntil(() -> sip.API_IsRegistered() && "1001".equals(sip.GetPhone().username)));
        assertEquals(0, screen.commonObj.reregister);
        ListView list = screen.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        assertEquals("Status: Registered", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.ac_status)).getText().toString());
    }

    @Test
    public void choosingAnotherMainAccountReregisters() throws Exception {
        save("serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
        service = Robolectric.buildService(PhoneService.class).create();
        final SipStack sip = service.get().sipStack;
        // The stored single-account settings give the service a main account, which registers on
        // creation.
        assertTrue(waitUntil(() -> sip.API_IsRegistered()));
        final StringBuffer seen = new StringBuffer();
        // Records the string form of every notification, one per line, so the order of register
        // events can be checked.
        sip.API_SetNotificationListener(new SIPNotificationListener() {
            public void onAll(SIPNotification notification) {
                seen.append(notification).append('\n');
            }
        });

        ActivityController<AAccounts> controller = Robolectric.buildActivity(AAccounts.class).setup();
        AAccounts screen = controller.get();
        // The screen and the stack share one AccountManager instance, so accounts added on screen
        // are the ones the stack registers.
        assertTrue(screen.accountManager == sip.GetCommonObj().accountManager);
        screen.findViewById(R.id.add_account).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_server_filed, "127.0.0.1", R.id.ac_username_filed, "1002", R.id.ac_password_filed, "secret1002");
        // the other enabled account registers on its own
        assertTrue(waitUntil(() -> sip.API_GetAccountRegState("account2", "", "", "") == 2));
        assertEquals("Registered", screen.accountManager.getStatusText(screen.getAccountAtPosition(1)));

        // Cleared so that the order check sees only notifications caused by choosing the new main
        // account.
        seen.setLength(0);
        shadowOf(screen.getListView()).performItemClick(1);
        idle();
        assertTrue(waitUntil(() -> seen.indexOf("REGISTER,-1,2,") > 0));
        String text = seen.toString();
        // The ">= 0" part is needed because indexOf returns -1 when the text is missing, and -1 is
        // less than any found index, so the order test alone would pass with no "REGISTER,-1,0,"
        // notice at all.
        assertTrue(text, text.indexOf("REGISTER,-1,0,") < text.indexOf("REGISTER,-1,2,") && text.indexOf("REGISTER,-1,0,") >= 0);
        assertEquals("1002", sip.GetPhone().username);
        assertEquals("1002", AppCore.getInstance().getSetting("sipusername", false));
        // PhoneService read the reregister request; the main account was moved already
        assertTrue(waitUntil(() -> screen.commonObj.reregister == 0));
        assertEquals("1002@127.0.0.1", sip.API_GetMainAccount());
        assertEquals("true", row(screen.getListView(), 1, "radio_account"));
        // the old main account is an enabled extra one now, and registers on its own again
        assertTrue(waitUntil(() -> sip.API_GetAccountRegState("account1", "", "", "") == 2));
        // Runs the activity through its teardown so its listeners end before stop shuts the
        // service down.
        controller.pause().stop().destroy();
    }

    @Test
    public void sdkAddsListsAndDeletesAnExtraAccount() throws Exception {
        stack = SipStack.GetObj();
        assertTrue(stack.API_Init(RuntimeEnvironment.getApplication()));
        assertTrue(stack.API_Start());
        // an account without server or user is refused, as the accounts dialog refuses it
        assertFalse(stack.API_AddAccount("q", "", "", "1003", "", "", 0, 0, -1));
        assertFalse(stack.API_AddAccount("profile=q;server=127.0.0.1"));
        // the first account is the main one (the engine's own registration), the next one an extra account
        assertTrue(stack.API_AddAccount("profile=p;server=127.0.0.1;username=1001;password=secret1001"));
        // A second account under profile "p" is refused, while "extra" below, with its own
        // profile, is accepted.
        assertFalse(stack.API_AddAccount("profile=p;server=127.0.0.1;username=1002"));
        assertTrue(stack.API_AddAccount("extra", "Three", "127.0.0.1", "1003", "secret1003", "", 5060, 120, -1));
        // Looked up by server and user with an empty profile. The registration finishes later,
        // hence the poll.
        assertTrue(waitUntil(() -> stack.API_GetAccountRegState("", "127.0.0.1", "1003", "") == 2));
        assertTrue(stack.API_GetNotifications().contains("ACCOUNT,-1,extra,2,Registered"));
        String listed = stack.API_ListAccounts();
        assertTrue(listed, listed.contains("profile=extra;server=127.0.0.1%3A5060;username=1003;password=;") && listed.contains("interval=120;"));
        // Profile "extra" paired with server "other" matches no account, so the state is -1.
        assertEquals(-1, stack.API_GetAccountRegState("extra", "other", "", "", true, false));
        assertEquals("1003", stack.API_GetAccount("extra", true));
        assertTrue(stack.API_DelAccount("extra"));
        // The unregistered notice arrives after API_DelAccount returns, so it is polled for.
        assertTrue(waitUntil(() -> stack.API_GetNotifications().contains("ACCOUNT,-1,extra,0,Unregistered")));
        assertEquals("Account not found", stack.API_GetAccountRegStateString("extra", "", "", ""));
    }

    @Test
    public void storedListKeepsEveryFieldAndPassword() {
        // A manager built with null and 0, with no stack involved. This test checks only serialize
        // and load.
        AccountManager manager = new AccountManager(null, 0);
        SipAccount acc = new SipAccount(null);
        acc.sipUsername = "100;1";
        // The user, password and name contain ';', '=', '%' and a newline, all of which also act
        // as separators in the stored text. The round trip below passes only if they are escaped.
        acc.password = "p;a=s%s\nw";
        acc.displayName = "A; B";
        acc.registerInterval = 60;
        acc.transport = 2;
        manager.add(acc, -1, false);
        // The blank account inserted at position 0 moves acc to index 1. After loading, the blank
        // one carries profile "account2".
        manager.add(new SipAccount(null), 0, false);

        AccountManager loaded = new AccountManager(null, 0);
        loaded.load(manager.serialize(-1, "", false, ";"));
        SipAccount back = (SipAccount) loaded.accounts.get(1);
        assertNotSame(acc, back);
        assertEquals(AccountManager.write(acc, true, ";"), AccountManager.write(back, true, ";"));
        assertEquals("p;a=s%s\nw", back.password);
        assertEquals(1, back.selected);
        assertEquals("account2", ((SipAccount) loaded.accounts.get(0)).profile);
        // With 2 as the first argument, the escaped password text "p%3Ba" does not appear in the
        // output.
        assertFalse(manager.serialize(2, "", false, ";").contains("p%3Ba"));
        // Filtering on "account1" with "|" as the separator yields exactly one line.
        assertEquals(1, manager.serialize(2, "account1", true, "|").split("\n").length);
    }

    @Test
    public void accountsOldAddsAccountsAndChoosesTheActiveOne() {
        ActivityController<AccountsOld> controller = Robolectric.buildActivity(AccountsOld.class).setup();
        AccountsOld screen = controller.get();
        idle();
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_server_filed, "127.0.0.1", R.id.ac_username_filed, "1001", R.id.ac_password_filed, "secret1001");
        screen.findViewById(R.id.add_account).performClick();
        idle();
        // Unlike AAccounts, the add dialog of AccountsOld shows the clone box.
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestDialog().findViewById(R.id.clone_acc).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE, R.id.ac_friendlyname_filed, "Second", R.id.ac_server_filed, "127.0.0.1", R.id.ac_username_filed, "1002",
                R.id.ac_password_filed, "secret1002", R.id.ac_callerid_filed, "Me");
        ListView list = screen.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Second", row(list, 1, "account_username"));

        shadowOf(list).performItemClick(1);
        assertEquals("true", row(list, 1, "radio_account"));
        // The chosen account reaches the single-account settings only on pause. Its caller id is
        // written under "username".
        controller.pause();
        assertEquals("Me", AppCore.getInstance().getSetting("username", false));
        assertEquals("1002", AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("secret1002", AppCore.getInstance().getSetting("password", false));
        // The saved store read back with loadStore(9, ...) equals AppCore.accounts, and
        // accountsDirty stays set.
        List records = (List) AppCore.loadStore(9, AppCore.getInstance().getStoreName());
        assertEquals(AppCore.accounts, records);
        assertTrue(AppCore.accountsDirty);
    }

    @Test
    @Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
    public void tabMenuOpensAccountsAndSettings() {
        // The Config shadows give TabAct working tabs, so it can set up fully and answer its
        // options menu.
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        RoboMenu menu = new RoboMenu(act);
        act.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_accounts) != null && menu.findItem(R.id.menu_settings) != null);
        shadowOf(act).clickMenuItem(R.id.menu_accounts);
        // A menu click starts the screen; the next started intent names its class.
        assertEquals(AAccounts.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowsAndChangesAValue() {
        save("registerinterval", "300", "sipusername", "1001");
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = screen.getListView();
        // Row 0 holds registerinterval and row 1 holds sipusername, the two settings saved above.
        assertEquals("registerinterval", row(list, 0, "key"));
        assertEquals("1001", row(list, 1, "value"));
        shadowOf(list).performItemClick(0);
        idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("600");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("600", AppCore.getInstance().getSetting("registerinterval", false));
        assertEquals("600", row(list, 0, "value"));
        // The static updateValue changes the row already on screen, with no click.
        Settings.updateValue("sipusername", "1002");
        assertEquals("1002", row(list, 1, "value"));
    }
}
