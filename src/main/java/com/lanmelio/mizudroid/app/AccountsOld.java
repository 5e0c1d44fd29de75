/*
 * Shows the stored accounts from AppCore.accounts as a list, makes one of them active when tapped,
 * and opens an add or edit dialog whose fields are filled from the chosen entry or from saved
 * settings. Each entry is a List read by index; index 1 holds the string "true" or "false" for the
 * active flag. onCreate, onResume and refreshAccountList rebuild accountRows through populateList
 * and bind a new adapter over it. SwitchAccount and the listeners set accountsChanged, and onPause
 * reads it to save the accounts and push the active username to settings.
 * PhoneService.accountsOpen is set true on create, resume and restart, and false on pause, stop
 * and destroy.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.listeners.AddAccountClickListener;
import lib.core.AccountListAdapter;
import lib.core.AccountLongClickListener;
import shared.core.AddAccountShowListener;
import lib.core.AdvancedLinkClickListener;
import lib.core.AppCore;
import lib.core.CancelClickListener2;
import shared.core.DeleteAccountClickListener;

public class AccountsOld extends ListActivity {
    /**
     * Set by SwitchAccount and setAccountsChanged; onPause checks it, resets it and only then
     * saves, so a change made without setting it is not written.
     */
    public boolean accountsChanged = false;
    /**
     * Set true by populateList when no account exists, which makes showAccountDialog copy the
     * saved server, username and password into a new account; cleared by onPause and
     * setPrefillNewAccount.
     */
    public boolean prefillNewAccount = false;
    /**
     * One HashMap per account, in the same order as AppCore.accounts, so a row position doubles as
     * an account index; every adapter built here wraps this same list, so clearing it empties the
     * visible list.
     */
    public final ArrayList accountRows = new ArrayList();
    /**
     * Reassigned on each pass of populateList's loop, so afterwards it holds the last entry, not
     * the active one.
     */
    public List selectedAccount = null;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance being destroyed does not clear a newer one.
     */
    public static AccountsOld activeInstance;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Stays empty when no entry is flagged active, and the instruction text then shows the
        // active-account label with nothing after it.
        String activeaccount="";
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initActivity(this,"");

            setContentView(R.layout.accounts_list);

            AppCore.getInstance().styleLayout(this,R.id.accounts_list_main_layout);

            AppCore.setupWindow(this);
            AppCore.getInstance().registerActivity(this);

            AppCore.getInstance().logEvent("EVENT, accounts created",5);
            activeInstance = this;

            ImageButton add_accountbtn = findViewById(R.id.add_account);
            add_accountbtn.setOnClickListener(new AddAccountClickListener(5, this));

            if(AppCore.accounts!=null){
                for(int i=0;i<AppCore.accounts.size();i++){
                    // The first entry whose flag equals "true" wins; a null flag is skipped rather
                    // than compared.
                    if(((List)AppCore.accounts.get(i)).get(1)!=null && ((String)((List)AppCore.accounts.get(i)).get(1)).equals("true"))
                    {
                        activeaccount = (String)((List)AppCore.accounts.get(i)).get(0);
                        // In extended mode the server at index 5 is appended unless "@" appears
                        // after the first character, e.g. "user1" with "host1" gives
                        // "user1@host1", while "user1@host1" is kept; indexOf is 0 for a leading
                        // "@", so such a name still gets a suffix.
                        if(AppCore.getInstance().isExtendedMode() && activeaccount.indexOf("@")<1)
                            activeaccount += "@"+(String)((List)AppCore.accounts.get(i)).get(5);
                        break;
                    }
                }
            }

            TextView  txtinst = findViewById(R.id.text_instructions);
            txtinst.setText(getResources().getString(R.string.accounts_instructions1)+"\n"+getResources().getString(R.string.active_account)+" "+activeaccount+"\n"+getResources().getString(R.string.accounts_instructions2));

            PhoneService.accountsOpen=true;
            // Long presses are handed to AccountLongClickListener, which gets this activity.
            getListView().setOnItemLongClickListener(new AccountLongClickListener(1, this));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"create accounts", e);
        }
    }

    /**
     * Called with a view inside a row; the row is its parent, and the row's list position is used
     * directly as the AppCore.accounts index, which holds because populateList adds rows in
     * account order. Only a confirmation is shown here; DeleteAccountClickListener does the
     * deletion when OK is pressed.
     */
    public void DeleteAccountClickHandle(View v) {
        try {
            // If the parent is not in the list the position is invalid, the account lookup fails
            // and the catch below logs it, so no dialog appears.
            final int position = getListView().getPositionForView((View) v.getParent());

            String fulltitle = getResources().getString(R.string.dialog_ac_deltitle);
            String othertxt = getResources().getString(R.string.dialog_ac_delmsg);

            String fulltxt = (othertxt + " " + (String) ((List) AppCore.accounts.get(position)).get(0)+ " ?");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(fulltxt);
            builder.setIcon(R.drawable.icon_warning);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DeleteAccountClickListener(this, position, 0));
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener2(2) );
            AlertDialog alert = builder.create();
            alert.setTitle(fulltitle);
            // Replaces the warning icon given to the builder.
            alert.setIcon(R.drawable.dropdown);
            alert.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts DeleteAccountClickHandle", e);
        }
    }

    /**
     * position indexes AppCore.accounts and is read only when edit is true; populateList passes -5
     * with edit false. Nothing is saved here: the OK button gets no listener, and
     * AddAccountShowListener receives every field view plus edit, position, the clone box and the
     * advanced layout when the dialog is shown.
     */
    public final void showAccountDialog(int position, boolean edit) {
        try {
            String title = getResources().getString(R.string.add_account);
            if(edit)
                title = getResources().getString(R.string.edit_account);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            LayoutInflater inflater =  (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View eaddview = inflater.inflate(R.layout.adialog_accounts,(ViewGroup) findViewById(R.id.root_layout));

            final TextView txtServerLabel = eaddview.findViewById(R.id.ac_server_label);
            final EditText friendlyName =  eaddview.findViewById(R.id.ac_friendlyname_filed);
            TextView fnametxt = eaddview.findViewById(R.id.ac_friendlyname_label);

            // The friendly-name field and its label appear only when at least one account exists,
            // so the first account is added without one.
            if(AppCore.getAccountCount()>0)
            {
                friendlyName.setVisibility(View.VISIBLE);
                fnametxt.setVisibility(View.VISIBLE);
            }
            else
            {
                friendlyName.setVisibility(View.GONE);
                fnametxt.setVisibility(View.GONE);
            }

            final EditText server =  eaddview.findViewById(R.id.ac_server_filed);
            final EditText username = eaddview.findViewById(R.id.ac_username_filed);
            final EditText password = eaddview.findViewById(R.id.ac_password_filed);
            final EditText rgInterval =  eaddview.findViewById(R.id.ac_regival_filed);
            final CheckBox clonebox = eaddview.findViewById(R.id.clone_acc);
            final LinearLayout advlayout = eaddview.findViewById(R.id.ac_advanced_layout);
            final EditText callerid =  eaddview.findViewById(R.id.ac_callerid_filed);
            final EditText displayname = eaddview.findViewById(R.id.ac_displayname_filed);
            final EditText proxyaddress =  eaddview.findViewById(R.id.ac_proxyaddress_filed);
            final EditText realm =  eaddview.findViewById(R.id.ac_realm_filed);
            TextView advlink = eaddview.findViewById(R.id.ac_advanced_link);

            // For a new account the proxy field starts with the saved proxyaddress only when the
            // ever_registered setting is above 0.
            int everregistered = AppCore.getInstance().getIntSetting(0, "ever_registered", false);
            if (!edit) {
                if(everregistered > 0)
                {
                    String paddress = AppCore.getInstance().getSetting("proxyaddress", false);
                    proxyaddress.setText(paddress);
                }
            }
            else {
                // In edit mode index 9 is used only when non-empty; otherwise the proxy field is
                // filled by the fallback further down.
                if(AppCore.accounts!=null && AppCore.accounts.get(position)!=null && ((List)AppCore.accounts.get(position)).get(9)!=null && ((String)((List)AppCore.accounts.get(position)).get(9)).length()>0)
                    proxyaddress.setText((String)((List)AppCore.accounts.get(position)).get(9));
            }

            // Hidden in the layout: only this screen reads it.
            clonebox.setVisibility(View.VISIBLE);
            // Cloning is offered checked for a new account and unchecked for an edit.
            if(edit)
                clonebox.setChecked(false);
            else
                clonebox.setChecked(true);

            advlink.setPaintFlags(advlink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // The link text follows the section's starting visibility from the layout, and
            // AdvancedLinkClickListener keeps it in step when toggled.
            if(advlayout.getVisibility() == View.VISIBLE)
                advlink.setText(getResources().getString(R.string.ac_hideadvanced));
            else
                advlink.setText(getResources().getString(R.string.ac_showadvanced));
            advlink.setOnClickListener(new AdvancedLinkClickListener(this, advlayout, advlink,1));

            // The server field exists only in extended mode, starting from serveraddress_user;
            // otherwise it and its label are hidden, so later writes to it are skipped.
            if(AppCore.getInstance().isExtendedMode())
            {

                String serveraddressu = AppCore.getInstance().getSetting("serveraddress_user", false);
                if(serveraddressu.length()>0)
                    server.setText(serveraddressu);
            }
            else
            {
                txtServerLabel.setVisibility(View.GONE);
                server.setVisibility(View.GONE);
            }

            // Applies to both add and edit; the edit branch below overwrites it with the entry's
            // own value.
            String siportnumber = AppCore.getInstance().getSetting("registerinterval", false);
            if(siportnumber.length()>0)
                rgInterval.setText(siportnumber);


            // Only true when populateList found no accounts, so the first account starts from the
            // saved global values.
            if(prefillNewAccount)
            {
                String serveraddress_user = AppCore.getInstance().getSetting("serveraddress_user", false);
                String sipusername = AppCore.getInstance().getSetting("sipusername", false);
                String psw = AppCore.getInstance().getSetting("password", false);
                if(AppCore.getInstance().isExtendedMode() && serveraddress_user.length()>0)
                    server.setText(serveraddress_user);
                if(sipusername.length()>0)
                    username.setText(sipusername);
                if(psw.length()>0)
                    password.setText(psw);
            }

            // Each value is read from its index in the entry, and a blank one falls back to a
            // global setting, e.g. an empty index 8 takes registerinterval.
            if(edit)
            {
                // The friendly name is read from the entry at position, as the fields below are.
                List settings = (List)AppCore.accounts.get(position);
                String fname = "";
                if(settings!=null)
                    fname = (String)(settings.get(6));
                friendlyName.setText(fname);

                String eserver = "";
                String eusername = "";
                String epassword = "";
                String ergInterval = "";
                String IdCallerID = "";
                String IdProxyAddress = "";
                String IdRealm = "";
                if(AppCore.accounts!=null && AppCore.accounts.get(position)!=null)
                {
                    if(((List)AppCore.accounts.get(position)).get(5)!=null && ((String)((List)AppCore.accounts.get(position)).get(5)).length()>0)
                        eserver = (String)((List)AppCore.accounts.get(position)).get(5);
                    if(((List)AppCore.accounts.get(position)).get(0)!=null && ((String)((List)AppCore.accounts.get(position)).get(0)).length()>0)
                        eusername = (String)((List)AppCore.accounts.get(position)).get(0);
                    if(((List)AppCore.accounts.get(position)).get(4)!=null && ((String)((List)AppCore.accounts.get(position)).get(4)).length()>0)
                        epassword = (String)((List)AppCore.accounts.get(position)).get(4);
                    if(((List)AppCore.accounts.get(position)).get(8)!=null && ((String)((List)AppCore.accounts.get(position)).get(8)).length()>0)
                        ergInterval = (String)((List)AppCore.accounts.get(position)).get(8);
                    if(((List)AppCore.accounts.get(position)).get(11)!=null && ((String)((List)AppCore.accounts.get(position)).get(11)).length()>0)
                        IdCallerID = (String)((List)AppCore.accounts.get(position)).get(11);
                    if(((List)AppCore.accounts.get(position)).get(9)!=null && ((String)((List)AppCore.accounts.get(position)).get(9)).length()>0)
                        IdProxyAddress = (String)((List)AppCore.accounts.get(position)).get(9);
                    if(((List)AppCore.accounts.get(position)).get(10)!=null && ((String)((List)AppCore.accounts.get(position)).get(10)).length()>0)
                        IdRealm = (String)((List)AppCore.accounts.get(position)).get(10);
                }

                if(eserver.trim().length()<1)
                    eserver = AppCore.getInstance().getSetting("serveraddress_user", false);
                // The caller-ID value falls back first to "username", then, if that is also blank,
                // to "sipusername".
                if(eusername.trim().length()<1)
                    eusername = AppCore.getInstance().getSetting("username", false);
                if(eusername.trim().length()<1)
                    eusername = AppCore.getInstance().getSetting("sipusername", false);
                if(epassword.trim().length()<1)
                    epassword = AppCore.getInstance().getSetting("password", false);
                if(ergInterval.trim().length()<1)
                    ergInterval = AppCore.getInstance().getSetting("registerinterval", false);
                if(IdCallerID.trim().length()<1)
                    IdCallerID = AppCore.getInstance().getSetting("sipusername", false);
                if(IdProxyAddress.trim().length()<1)
                    IdProxyAddress = AppCore.getInstance().getSetting("proxyaddress", false);
                if(IdRealm.trim().length()<1)
                    IdRealm = AppCore.getInstance().getSetting("realm", false);
                // The display name always comes from the global setting, never from the entry.
                String displayn = AppCore.getInstance().getSetting("displayname", false);
                // Last fallback for the interval; if PhoneService.instance is null this throws,
                // the catch logs it and no dialog is shown.
                if(ergInterval.length()<1)
                    ergInterval =  Long.toString(PhoneService.instance.registerInterval);

                if(server.getVisibility()==View.VISIBLE)
                    server.setText(eserver);
                // The username field gets the index 11 value and the caller-ID field gets the
                // index 0 value.
                username.setText(IdCallerID);
                password.setText(epassword);
                rgInterval.setText(ergInterval);
                callerid.setText(eusername);
                displayname.setText(displayn);
                proxyaddress.setText(IdProxyAddress);
                realm.setText(IdRealm);
            }

            builder.setView(eaddview);
            builder.setPositiveButton("Ok", null);
            builder.setNegativeButton("Cancel", new CancelClickListener2(1) );

            // Final copies so the show listener can capture them.
            final int positionfinal = position;
            final boolean editfinal = edit;
            final AlertDialog aaddAacc = builder.create();

            aaddAacc.setOnShowListener(new AddAccountShowListener(this, aaddAacc, friendlyName, server, username,password, rgInterval, callerid, displayname, proxyaddress, realm, editfinal, positionfinal, clonebox, advlayout));

            aaddAacc.setTitle(title);
            aaddAacc.setIcon(R.drawable.dropdown);
            aaddAacc.show();

        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts AddAccount", e);
        }
    }

    /**
     * Static helpers that take the instance as an argument; setPrefillNewAccount only ever clears
     * the flag.
     */
    public static void setAccountsChanged(AccountsOld _accounts){
        _accounts.accountsChanged = true;
    }
    public static boolean getPrefillNewAccount(AccountsOld _accounts){
        return _accounts.prefillNewAccount;
    }
    public static void setPrefillNewAccount(AccountsOld _accounts){
        _accounts.prefillNewAccount = false;
    }

    public final void showToast(String s) {
        try {
            Toast toaster = null;
            toaster = Toast.makeText(this, s, Toast.LENGTH_LONG);
            // Gravity is set only when SipSettings reports an API level below Android R.
            if(SipSettings.getApiLevel()<Build.VERSION_CODES.R)
                toaster.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toaster.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts ShowToast", e);
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        try {
            super.onListItemClick(l, v, position, id);
            SwitchAccount(position);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts list onclick", e);
        }
    }

    /**
     * Does work only when the entry's flag is exactly "false": the tapped index gets "true" at
     * indices 1 and 7, and every other entry gets "false" at index 1, with its index 7 left as it
     * is. With account 0 active and a tap on 2, the flags become false, false, true. The list is
     * refreshed even when the tapped account was already active.
     */
    public final void SwitchAccount(int position) {
        try {
            if (AppCore.accounts != null) {
                AppCore.getInstance().log(2,"EVENT, accounts onListItemClick 1");
                if (((String) ( (List) AppCore.accounts.get(position)).get(1)).equals("false")) {
                    AppCore.getInstance().log(2,"EVENT, accounts onListItemClick 2");
                    for (int i = 0; i < AppCore.accounts.size(); i++) {
                        if (i == position) {
                            ( (List) AppCore.accounts.get(i)).set(1, "true");
                            ( (List) AppCore.accounts.get(i)).set(7, "true");
                            AppCore.getInstance().log(2,"EVENT, accounts onListItemClick, selected active account: " + (String) ( (List) AppCore.accounts.get(i)).get(0));
                        }
                        else {
                            ( (List) AppCore.accounts.get(i)).set(1, "false");
                            AppCore.getInstance().log(2,"EVENT, accounts onListItemClick, set as inactive account: " + (String) ( (List) AppCore.accounts.get(i)).get(0));
                        }
                    }
                    accountsChanged = true;
                }
                refreshAccountList(position);
            }
            else {
                AppCore.getInstance().log(2,"EVENT, accounts SwitchAccount accountsL is NULL");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts SwitchAccount", e);
        }
    }

    /**
     * A fresh adapter is bound to the emptied rows before populateList refills them, then bound
     * again so the list reflects the filled rows.
     */
    public final void refreshAccountList(int mpos) {
        ArrayList rows = this.accountRows;
        AccountListAdapter adapter;
        try {
            adapter = new AccountListAdapter(this, rows, R.layout.accounts_row, new String[] { "radio_account", "account_username", "account_enabled"}, new int[] {R.id.radio_account, R.id.account_username,R.id.checkbox_account},1);

            rows.clear();
            setListAdapter(adapter);
            populateList();

            setListAdapter(adapter);

            registerForContextMenu(getListView());

            ListView l = getListView();
            // Only positions above 3 get a selection, one row above the tapped one: a tap on 5
            // selects 4.
            if(mpos>3)
                l.setSelection(mpos-1);
            l.setTextFilterEnabled(false);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts list refresh", e);
        }
    }
    /**
     * With no accounts the rows stay empty and the add dialog opens instead; since onResume calls
     * this, the dialog opens again on every resume until an account exists.
     */
    public final void populateList() {
        ArrayList rows = this.accountRows;
        try {
            rows.clear();

            AppCore.getInstance().log(2,"EVENT, accounts populateList exec");

            if (AppCore.getAccountCount() < 1) {
                prefillNewAccount = true;
                showAccountDialog(-5,false);
                return;
            }

            if(AppCore.accounts!=null) {
                for (int i = 0; i < AppCore.accounts.size(); i++) {
                    selectedAccount = null;
                    selectedAccount = ((List) AppCore.accounts.get(i));
                    
                    String user = (String) selectedAccount.get(0);
                    String server = (String) selectedAccount.get(5);
                    String frname = (String) selectedAccount.get(6);
                    if(frname==null)
                        frname="";
                    frname = frname.trim();
                    // A blank friendly name falls back to index 0 and index 5 joined by "@", e.g.
                    // "100" and "host1" give "100@host1"; a null server reads as "null".
                    if(frname.length()<1)
                        frname=user+"@"+server;

                    HashMap row = new HashMap();
                    Boolean selected;
                    // A null flag throws here, and the catch leaves the rows filled only up to
                    // that entry.
                    if (((String) selectedAccount.get(1)).equals("true"))
                        selected = true;
                    else
                        selected = false;

                    row.put(("radio_account"), selected);
                    row.put(("account_username"), frname);
                    rows.add(row);
                }
            }

        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"populate accounts page", e);
        }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            PhoneService.accountsOpen = true;
            PhoneService.lastResumeTime=SystemClock.elapsedRealtime();
            ArrayList rows = this.accountRows;
            AccountListAdapter adapter = new AccountListAdapter(this, rows, R.layout.accounts_row, new String[] { "radio_account", "account_username", "account_enabled"}, new int[] {R.id.radio_account, R.id.account_username,R.id.checkbox_account},1);

            populateList();
            ListView l = getListView();
            setListAdapter(adapter);
            registerForContextMenu(getListView());
            l.setTextFilterEnabled(false);

            AppCore.getInstance().logEvent("EVENT, accounts resumed",5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts resume", e);
        }
    }

    @Override
    public final void onRestart() {
        try {
            super.onRestart();
            PhoneService.accountsOpen = true;
            AppCore.getInstance().logEvent("EVENT, accounts restarted",5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts restart", e);
        }
    }

    @Override public final void onTrimMemory(int level)
    {
        // Forwards to the running service with an "accounts" tag, and does nothing when no service
        // instance exists.
        super.onTrimMemory(level);
        PhoneService service = PhoneService.instance;
        if(service!=null)
            service.handleTrimMemory(level,"accounts");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts onConfigurationChanged", e);
        }
    }

    @Override
    public final void onPause() {
        try {
            super.onPause();
            PhoneService.accountsOpen = false;
            prefillNewAccount = false;

            ArrayList rows = accountRows;
            AccountListAdapter adapter = new AccountListAdapter(this, rows, R.layout.accounts_row, new String[] { "radio_account", "account_username", "account_enabled"}, new int[] {R.id.radio_account, R.id.account_username,R.id.checkbox_account},1);
            rows.clear();
            setListAdapter(adapter);

            if(accountsChanged){
                accountsChanged = false;
                AppCore.getInstance().saveAccounts();
                // With the softphonesettingsv2 store present, the accounts are saved and that
                // store is told of the change; otherwise Settings applies them and the "username"
                // setting gets index 0 of the first active entry, or an empty string when none is
                // active.
                if(AppCore.isAvailable("softphonesettingsv2")) {
                    AppCore.getInstance().saveAccounts();
                    AppCore.notifyChanged(3,"softphonesettingsv2");
                    if(Settings.instance!=null)
                        Settings.instance.refresh();
                }
                else {
                    Settings.applyAccounts(this,false);
                    String username="";
                    if(AppCore.accounts!=null)
                        for(int i=0;i<AppCore.accounts.size();i++)
                            if(((String)((List)AppCore.accounts.get(i)).get(1)).equals("true")) {
                                username = (String)((List)AppCore.accounts.get(i)).get(0);
                                break;
                            }
                    AppCore.getInstance().saveSetting("username", username);
                    if(Settings.instance!=null)
                        Settings.updateValue("username",username);
                }
                // Afterwards the named store is reloaded into PhoneService when it is available,
                // and AppCore.accountsDirty is raised so other code can tell the accounts changed.
                if(AppCore.isAvailable(AppCore.getInstance().getStoreName()))
                    PhoneService.storeData = AppCore.loadStore(9,AppCore.getInstance().getStoreName());
                AppCore.accountsDirty = true;
            }

            AppCore.getInstance().logEvent("EVENT, accounts paused",5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts pause", e);
        }
    }

    @Override
    public final void onStop() {
        try {
            super.onStop();
            PhoneService.accountsOpen = false;

            AppCore.getInstance().logEvent("EVENT, accounts stopped",5);

        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts stop", e);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();

            // Clears the static reference only if no newer instance replaced it.
            if(activeInstance==this)
                activeInstance = null;

            AppCore.getInstance().logEvent("EVENT, accounts destroyed",5);
            PhoneService.accountsOpen = false;

        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"accounts destroy", e);
        }
    }

    @Override
    public final void onUserInteraction() {
        try {
            // Each touch or key press updates PhoneService's last interaction time with the
            // monotonic clock.
            PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();
        } catch (Throwable e) {
            AppCore.getInstance().logException(3,"accounts onUserInteraction", e);
        }
    }
}
