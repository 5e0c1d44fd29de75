package com.lanmelio.mizudroid.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import lib.core.AccountInfo;
import lib.core.AppCore;
import lib.core.ContactsLoadTask;

/**
 * The main activity: a tab host with the dialer, contacts and call log tabs.
 */
public class TabAct extends FragmentActivity {
    public static TabAct instance = null;
    /** How many times the app was launched before (setting "launchcount"); the dialer's first-run check runs while it is 0. */
    public static int launchCount = 0;
    /** 0 not checked, 1 check scheduled or skipped, 2 or more done. */
    public static int accountCheckState = 0;
    /** A number handed in by another screen, for the dialer. */
    public static String pendingNumber = "";
    public static String refreshKey = "";
    public static String refreshArg = "";
    public static String selectedTab = "";
    public static String selectedTabExtra = "";
    public static VideoCaller videoCaller = new VideoCaller();
    public MyCustomFragmentTabHost tabHost = null;

    /** Starts video calls for the dialer: the engine's WebRTC page (GVideo) over the tabs, in the video frame. */
    public static class VideoCaller {
        public void startVideoCall(String number) {
            try {
                if (!PhoneService.instance.sipStack.API_VideoCall(number, R.id.tab_video, TabAct.instance)) {
                    // no video page (e.g. a private SIP server without an RTC server): an audio call in the Call screen
                    TabAct.instance.startActivity(new Intent(TabAct.instance, Call.class).putExtra("number", number).putExtra("type", "outgoing").putExtra("isvideocall", "false"));
                }
            } catch (Throwable e) {
                AppCore.getInstance().logException(2, "tabact startVideoCall", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            AppCore.getInstance().initActivity(this, "tabact onCreate");
            launchCount = AppCore.getInstance().getIntSetting(0, "launchcount", false);
            AppCore.getInstance().saveSetting("launchcount", String.valueOf(launchCount + 1));
            AccountInfo.load();
            // the tel: number of a dial or call request goes to the dialer's field
            Intent intent = getIntent();
            if ((Intent.ACTION_DIAL.equals(intent.getAction()) || Intent.ACTION_CALL.equals(intent.getAction())) && intent.getData() != null && "tel".equals(intent.getData().getScheme())) {
                pendingNumber = intent.getData().getSchemeSpecificPart();
            }
            setContentView(R.layout.tab_act);
            tabHost = (MyCustomFragmentTabHost) findViewById(android.R.id.tabhost);
            tabHost.setup(this, getSupportFragmentManager(), R.id.tab_realcontent);
            tabHost.addTab(tabHost.newTabSpec("dialer").setIndicator(getString(R.string.tab_dialer)), Phone.class, null);
            tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts)), ContactsList.class, null);
            tabHost.addTab(tabHost.newTabSpec("calllog").setIndicator(getString(R.string.tab_calllog)), CallLogList.class, null);
            // a screen that picks a number (PhoneService.pickMode) opens this activity on the contacts tab for a result
            if (PhoneService.pickMode) tabHost.setCurrentTabByTag("contacts");
            if (PhoneService.instance == null) {
                AppCore.getInstance().startPhoneService(this, "tabact onCreate");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact onCreate", e);
        }
    }

    /** A tab chosen by another screen while this one was stopped (selectedTab) is shown once it is in front again. */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (selectedTab.length() > 0) tabHost.setCurrentTabByTag(selectedTab);
            selectedTab = "";
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact onResume", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * The options menu holds the shown tab's items only: one res/menu file per tab, inflated here by
     * the tab's tag, and run in onOptionsItemSelected (one block per tab).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.clear();
            String tab = tabHost == null ? "" : tabHost.getCurrentTabTag();
            if ("dialer".equals(tab)) getMenuInflater().inflate(R.menu.menu_dialer, menu);
            if ("calllog".equals(tab)) getMenuInflater().inflate(R.menu.menu_calllog, menu);
            if ("contacts".equals(tab)) getMenuInflater().inflate(R.menu.menu_contacts, menu);
            getMenuInflater().inflate(R.menu.menu_accounts, menu);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact onPrepareOptionsMenu", e);
        }
        return menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // dialer
                case R.id.menu_recharge: Phone.activeInstance.creditRecharge(); return true;
                case R.id.menu_call_access: Phone.activeInstance.callAccessNumber(); return true;
                case R.id.menu_reconnect: Phone.activeInstance.reconnect(); return true;
                case R.id.menu_repopulate: Phone.activeInstance.repopulate(); return true;
                // call log
                case R.id.menu_calllog_filter: CallLogList.currentInstance.showFilterDialog(); return true;
                case R.id.menu_calllog_clear: CallLogList.currentInstance.clearCallLog(); return true;
                // contacts
                case R.id.menu_contacts_add: ContactsList.instance.startAddContact(); return true;
                case R.id.menu_contacts_sort: ContactsList.instance.sortContactsByPopup(); return true;
                case R.id.menu_contacts_filter: ContactsList.instance.filterContactsByPopup(); return true;
                case R.id.menu_contacts_sync: ContactsList.instance.syncContacts(); return true;
                // every tab
                case R.id.menu_accounts: startActivity(new Intent(this, AAccounts.class)); return true;
                case R.id.menu_settings: startActivity(new Intent(this, Settings.class)); return true;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact onOptionsItemSelected", e);
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows a status line (kind is e.g. "EVENT") above the tab content. */
    public void showStatus(String text, String kind) {
        try {
            AppCore.getInstance().log(5, kind + ", tabact status: " + text);
            ((TextView) findViewById(R.id.tab_status)).setText(text);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact showStatus", e);
        }
    }

    /** The contacts permission's answer (request code 13): the contacts tab loads again, with the phonebook once granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode != 13) return;
            AppCore.contactsPermissionAsked = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                ContactsList.contactsPermissionState = -1;
                AppCore.contactsPermissionState = -1;
            }
            if (ContactsList.instance != null) {
                ContactsList.instance.loadTask = new ContactsLoadTask(ContactsList.instance);
                ContactsList.instance.loadTask.execute("");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "tabact onRequestPermissionsResult", e);
        }
    }
}
