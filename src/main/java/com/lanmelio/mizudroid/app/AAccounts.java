/*
 * Shows the SIP accounts held by an AccountManager as a list screen. Tapping a row makes that
 * account the main one, and dialogs let the user add, edit or delete accounts. loadAccounts takes
 * the shared SipSettings from getCommonObj and adopts its manager. It loads the stored account
 * string once per settings object, and on the first call it may seed an account from
 * single-account settings. populateList turns each non-null, non-deleted account into a HashMap
 * row in listData, and getAccountAtPosition maps a row index back by skipping the same entries, so
 * both walks must stay in step. Changes go through saveAccounts, which writes the settings and
 * sets reregister on the shared settings. Lifecycle callbacks keep PhoneService.accountsOpen and
 * the static activeInstance in line with whether this screen is showing.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import lib.accounts.AccountManager;
import lib.core.AccountListAdapter;
import lib.core.AccountLongClickListener;
import lib.core.AdvancedLinkClickListener;
import lib.core.AppCore;
import lib.core.CancelClickListener;
import lib.core.DeleteClickListener;
import lib.core.DialogClickListener;
import lib.core.DialogShowListener;
import lib.core.PasswordMaskWatcher;
import lib.listeners.AddAccountClickListener;
import lib.sip.SipAccount;

/**
 * List screen whose rows are rebuilt from accountManager into listData each time it resumes; most
 * methods catch Throwable and log it, so a failure leaves the screen as it was instead of ending
 * the activity.
 */
public class AAccounts extends ListActivity {
	
    	/**
    	 * Set in onCreate and cleared in onDestroy only while it still points at the instance
    	 * being destroyed, so an older instance's destroy cannot clear a newer one.
    	 */
    	public static AAccounts activeInstance;	
	/**
	 * Cached by getCommonObj: the running service's stack object when present, otherwise the
	 * SipSettings singleton.
	 */
	public SipSettings commonObj = null;
	/**
	 * Adopted from the shared settings or created in loadAccounts; every row-to-account lookup
	 * walks its accounts list.
	 */
	public AccountManager accountManager = null;
	/**
	 * Created only when editing an account that has a non-empty password while the hidepassword
	 * setting is above zero.
	 */
	public PasswordMaskWatcher passwordWatcher = null;
	/**
	 * Stays true until the first loadAccounts call ends, so seeding an account from single-account
	 * settings can happen at most once per instance.
	 */
	public boolean initialLoad=true;
	/**
	 * Adapter rows; entry i holds keys radio_account and account_username for the i-th non-null,
	 * non-deleted account, matching the count used by getAccountAtPosition.
	 */
	public final ArrayList listData = new ArrayList();
	/**
	 * Last toast shown, kept so showToast can cancel it before showing the next one.
	 */
	public Toast toast = null;

	//*******************************************************************************************************************	
       	
	public void DeleteAccountClickHandle(View view) {
        	
            // Click handler for a row's delete button; it finds the row's account and asks for
            // confirmation through showDeleteDialog.
            try
            {
    			ListView lv=getListView();
    			// The button sits inside the row view, so the position is taken from its parent;
    			// asking with the button itself would not match a list row.
    			int pos=lv.getPositionForView((View)view.getParent());
    			// The position counts only live accounts; for example, with accounts [A, deleted
    			// B, C], row 1 resolves to C.
    			SipAccount acc=getAccountAtPosition(pos);
    			if(acc==null)
    			{
    	    			// A click on a row that no longer has an account, for instance after a
    	    			// deletion, only logs and shows a toast.
    	    			AppCore.getInstance().log(4, "WARNING, cannot find account to delete at position "+Integer.toString(pos) );
    	    			showToast("Account not found!");
    			}
    			else
    				showDeleteDialog(acc);
            }
    		catch(Throwable t)
    		{
    			AppCore.getInstance().logException(2,"accounts DeleteAccountClickHandle", t);
    		}
        }	
	
	//*******************************************************************************************************************
	
	final public void showAccountDialog(int position,boolean edit)
	{

		// Builds the add or edit dialog. position is used only when edit is true, and an edit
		// whose position finds no account falls back to add mode with an add title and no Delete
		// button.
		TextView status;
		TextView server_label;
		TextView proxyaddress_label;
		TextView realm_label;
		EditText server;
		EditText username;
		EditText callerid;
		EditText displayname;
		EditText proxyaddress;
		EditText realm;
		EditText interval;
		EditText transport;
		CheckBox enabled;
		TextView advanced_link;
		LinearLayout advanced_layout;
		EditText password;
		SipAccount acc=null;
		String title;
		AlertDialog.Builder dialog;
		
                try
                {
                    // Cancelable, so back or an outside touch closes the dialog without the Ok or
                    // Cancel handlers.
                    dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(true);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.adialog_accounts,(ViewGroup) findViewById(R.id.root_layout));
                    status=(TextView)view.findViewById(R.id.ac_status);
                    server_label=(TextView)view.findViewById(R.id.ac_server_label);
                    proxyaddress_label=(TextView)view.findViewById(R.id.ac_proxyaddress_label);
                    realm_label=(TextView)view.findViewById(R.id.ac_realm_label);
                    server=(EditText)view.findViewById(R.id.ac_server_filed);
                    username=(EditText)view.findViewById(R.id.ac_username_filed);
                    password=(EditText)view.findViewById(R.id.ac_password_filed);
                    interval=(EditText)view.findViewById(R.id.ac_regival_filed);
                    
                    advanced_layout=(LinearLayout)view.findViewById(R.id.ac_advanced_layout);
                    callerid=(EditText)view.findViewById(R.id.ac_callerid_filed);
                    displayname=(EditText)view.findViewById(R.id.ac_displayname_filed);
                    proxyaddress=(EditText)view.findViewById(R.id.ac_proxyaddress_filed);
                    realm=(EditText)view.findViewById(R.id.ac_realm_filed);
                    transport=(EditText)view.findViewById(R.id.ac_transport_filed);
                    enabled=(CheckBox)view.findViewById(R.id.enable_acc);
                    
                    advanced_link=(TextView)view.findViewById(R.id.ac_advanced_link);
                    // Adds the underline flag to the current paint flags so the advanced toggle
                    // looks like a link without losing its other flags.
                    advanced_link.setPaintFlags(advanced_link.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                    // Sets the link text from the layout's starting visibility of the advanced
                    // section, so the label matches what is shown.
                    if(advanced_layout.getVisibility()==View.VISIBLE)
                        advanced_link.setText(getResources().getString(R.string.ac_hideadvanced));
                    else
                        advanced_link.setText(getResources().getString(R.string.ac_showadvanced));
                    // Clicks on the link go to AdvancedLinkClickListener together with the section
                    // and the link it must update.
                    advanced_link.setOnClickListener(new AdvancedLinkClickListener(this, advanced_layout, advanced_link, 0));
                    
                    
                    if(edit)
                    {
                        // Resolves the row to an account with the same live-account count as the
                        // list; an out-of-range row gives null.
                        acc=getAccountAtPosition(position);
                        if(acc==null)
                        {
                                AppCore.getInstance().log(2,"WARNING, accounts onListItemClick acc not found "+Integer.toString(position));
                                // Turning edit off here makes every later branch treat the dialog
                                // as an add dialog.
                                edit=false;
                        }
                    }
                    if(edit)
                        title=getResources().getString(R.string.edit_account);
                    else
                        title=getResources().getString(R.string.add_account);
                    
                    // Extended mode decides whether the server, proxy and realm fields are shown
                    // and filled.
                    boolean extended = AppCore.getInstance().isExtendedMode();
                   
                    if (!extended)
                    {
                        // server, proxy and realm are not editable in this mode
                        if(acc!=null)
                        {
                            // These values are cleared on the account object itself, before the
                            // dialog shows, so the in-memory account loses them even if the user
                            // then cancels.
                            if(acc.serverAddress.length()>0)
                                acc.serverAddress="";
                            if(acc.proxyAddress.length()>0)
                                acc.proxyAddress="";
                            if(acc.realm.length()>0)
                                acc.realm="";
                        }
                    
                        // The fields and their labels are hidden together so no label is left
                        // without its field.
                        server_label.setVisibility(View.GONE);
                        server.setVisibility(View.GONE);
                        proxyaddress_label.setVisibility(View.GONE);
                        proxyaddress.setVisibility(View.GONE);
                        realm_label.setVisibility(View.GONE);
                        realm.setVisibility(View.GONE);
                    }
                    
                    if(edit)
                    {
                        // The status line appears only while the service and its SIP stack exist;
                        // otherwise the layout's own visibility for it stays.
                        if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
                        {
                            String statusText=getResources().getString(R.string.ct_sort_status);
                            statusText=statusText+": "+accountManager.getStatusText(acc);
                            status.setText(statusText);
                            status.setVisibility(View.VISIBLE);
                        }

                        // Masking applies only when there is a stored password to hide and the
                        // hidepassword setting is above zero; an empty password is always shown as
                        // plain text.
                        if(acc.password.length()>0 && AppCore.getInstance().getIntSetting(5, "hidepassword", false)>0)
                        {
                            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        	// The watcher is kept in the field and attached to the password box so
                        	// it can react to edits while masked.
                        	passwordWatcher= new PasswordMaskWatcher(password, 0); 
                        	password.addTextChangedListener(passwordWatcher);
                        }
                        
                        // In non-extended mode these fields stay empty, and the account's values
                        // were cleared above.
                        if(extended)
                            server.setText(acc.serverAddress);
                        username.setText(acc.sipUsername);
                        password.setText(acc.password);
                        callerid.setText(acc.callerId);
                        displayname.setText(acc.displayName);
                        if(extended)
                            proxyaddress.setText(acc.proxyAddress);
                        if(extended)
                            realm.setText(acc.realm);
                        // A register interval of zero or less leaves the field empty.
                        if(acc.registerInterval>0)
                            interval.setText(Long.toString(acc.registerInterval));
                	String trspt="";
                	// Maps the stored transport code to the text shown in the field; codes 1 and 7
                	// both read TCP, so an account with 7 shows TCP, and codes outside 0 to 8
                	// leave the field empty.
                	switch(acc.transport)
                	{
                		case 0:
                			trspt="UDP";
                			break;	
                		case 1:
                                case 7:
                			trspt="TCP";
                			break;
                		case 2:
                			trspt="TLS";
                			break;
				case 3:
					trspt="WS";
					break;
				case 4:
					trspt="WSS";
					break;
				case 5:
					trspt="HTTP";
					break;
				case 6:
					trspt="TCPS";
					break;
				case 8:
					trspt="TAuto";
					break;
				default:
					break;
                        }
                        transport.setText(trspt);
                    	
                        enabled.setChecked(acc.enabled);
                        
                        // show the advanced section if any advanced value is set
                        if(
                            (extended && (acc.proxyAddress.length()>0))||
                            (extended && (acc.realm.length()>0))||
                            (acc.callerId.length()>0 && !acc.callerId.equalsIgnoreCase(acc.sipUsername))||
                            (acc.displayName.length()>0)||
                            (acc.registerInterval>0)||
                            (acc.transport>=0 && AppCore.getInstance().getIntSetting(-1,"transport", false)>=0 && acc.transport!=AppCore.getInstance().getIntSetting(-1, "transport", false))
                           )
                        {
                        	advanced_link.setText(getResources().getString(R.string.ac_hideadvanced));
                        	advanced_layout.setVisibility(View.VISIBLE);
                        	advanced_link.setVisibility(View.GONE);
                        }
                        
                    }
                    else
                    {
                    	// New accounts start enabled.
                    	enabled.setChecked(true);
                    	
                    	SipAccount defaultsDB = null;
                        // Prefilling happens only when the manager has no accounts, so only the
                        // very first account gets credentials copied from settings.
                        if(acc==null && accountManager.getCount()<1)
                        { 
                	    	// Username lookup order: sipusername, then username, then the default
                	    	// account's username.
                	    	String username_str  = AppCore.getInstance().getSetting("sipusername", false);
                	    	if(username_str.length()<1)
                	    		username_str  = AppCore.getInstance().getSetting("username", false);
                	    	
                	    	if(username_str.length()<1)
                	    	{
                	    		// The default account is fetched at most once and reused for the
                	    		// password and server fallbacks below.
                	    		defaultsDB=AccountManager.getDefaultAccount();
                    	    	if(defaultsDB!=null)
                    	    		username_str=defaultsDB.getUsername();
                	    	}
                	    	// The stored password is decoded first; the default account's password
                	    	// is used only when decoding gives null or an empty string.
                	    	String password_str = AppCore.getInstance().decodeValue(AppCore.getInstance().getSetting("password", false));
                	    	if (password_str == null || password_str.length() < 1)
                	    	{
                	    		if(defaultsDB==null)
                	    			defaultsDB=AccountManager.getDefaultAccount();
                    	    	if(defaultsDB!=null)
                    	    		password_str=defaultsDB.password;
                	    	}
                	    	
                	    	// Fields are set only for non-empty values, so the layout's hints stay
                	    	// visible otherwise.
                	    	if(username_str!=null && username_str.length()>0)
                	    		username.setText(username_str);
                	    	
                	    	if(password_str!=null && password_str.length()>0)
                	    		password.setText(password_str);
                            
                        }
                        
                        if(extended)
                        {
			    String defaultval;
			    String serverval="";
			    
			    // Server lookup order: serveraddress_user, then serveraddress, then the default
			    // account's server.
			    defaultval  = AppCore.getInstance().getSetting("serveraddress_user", false);	
                            if(defaultval.length()<1)
                            	defaultval  = AppCore.getInstance().getSetting("serveraddress", false);
                            
                            if(defaultval.length()<1)
                            {
                    	    		if(defaultsDB==null)
                    	    			defaultsDB=AccountManager.getDefaultAccount();
                        	    	if(defaultsDB!=null)
                        	    		defaultval=defaultsDB.getServer();
                        	}                            
                            
                            // serverval starts empty so that a null from the default account
                            // leaves the server field blank, and the proxy comparison below still
                            // has a string.
                            if(defaultval!=null)
                                serverval=defaultval;
                            if(serverval.length()>0)
                                server.setText(serverval);
                            
                            defaultval  = AppCore.getInstance().getSetting("proxyaddress", false);
                            // The proxy is prefilled only when it differs from the server,
                            // ignoring case; a proxy equal to the server is left blank.
                            if(defaultval.length()>0 && !defaultval.equalsIgnoreCase(serverval))
                                proxyaddress.setText(defaultval);
                            
                        }
                        
                        
                    }
                    dialog.setView(view);
                    // Ok gets no listener here; all input fields, the account and the edit flag
                    // are handed to DialogShowListener when the dialog is shown.
                    dialog.setPositiveButton("Ok",null);
                    // Cancel gets the password field as well, passed to DialogClickListener with
                    // mode 0.
                    dialog.setNegativeButton("Cancel", new DialogClickListener(0, this, password));
                    // Delete is offered only when editing an existing account, and its listener
                    // gets both the account and its row position.
                    if(edit)
                        dialog.setNeutralButton(getResources().getString(R.string.btn_delete), new DeleteClickListener(this, acc, position, 3));
                    AlertDialog dlg=dialog.create();
                    // The show listener must be set before show() is called, or it would not run
                    // for this showing.
                    dlg.setOnShowListener(new DialogShowListener(this,dlg,password,acc,edit,server,username,callerid,displayname,proxyaddress,realm,interval,transport,enabled));
                    dlg.setTitle(title);
                    dlg.setIcon(R.drawable.dropdown);
                    dlg.show();
                    
                }
                catch(Throwable t)
                {
                    AppCore.getInstance().logException(2,"accounts AddAccount", t);
                }
		
		
	}
	
    //*******************************************************************************************************************	
    		
	final public void showDeleteDialog(SipAccount acc)
	{
            // step number reported on failure
            int i=1001;
            
                    // Asks for confirmation before deleting an account. The number logged on
                    // failure tells how far the build got; for example, an exception from
                    // builder.create() is logged with 1004.
                    try
                    {
                	// A null account gives only a toast, with no dialog.
                	if(acc!=null)
                	{
                            i=1002;
                            String title = getResources().getString(R.string.dialog_ac_deltitle);
                            // The question names the account by its display text in form 2,
                            // followed by a question mark.
                            String msg = getResources().getString(R.string.dialog_ac_delmsg)+" "+acc.getDisplayText(2)+" ?";
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCancelable(true);
                            builder.setMessage(msg);
                            builder.setIcon(R.drawable.icon_warning);
                            i=1003;
                            // Confirming passes the account to DialogClickListener with mode 1;
                            // cancelling only goes to CancelClickListener.
                            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogClickListener(1, this, acc));
                            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener(0)); 
                            i=1004;
                            AlertDialog alert = builder.create();
                            alert.setTitle(title);
                            alert.setIcon(R.drawable.dropdown);
                            alert.show();
                        }
                        else
                        {
                            showToast("Account to delete not found!"); 
                        }         
                   }
                   catch(Throwable t)
                   {
                        AppCore.getInstance().logException(2,"accounts DeleteAccount ("+i+") ", t);
                   }
    }           		
	
	//*******************************************************************************************************************
	
	final public SipAccount getAccountAtPosition(int pos)
	{
	    // i counts only non-null, non-deleted accounts, the same entries populateList turns into
	    // rows, so list positions and this index agree.
	    int i=0;
	    SipAccount ac=null;
    	    // Negative positions, such as the -5 that populateList passes, return null before the
    	    // list is walked.
    	    if(pos<0)
    	    	return null;
	    try
	    {
    		List accountslist=(List)accountManager.accounts;
	    	for (Object item : accountslist)
	    	{
	    		ac=(SipAccount)item;
	    		if (ac == null || ac.deleted)
	    			continue;
	    		// The match is checked before i is incremented, so position 0 returns the first
	    		// live account.
	    		if(i==pos)
	    			return ac;
	    		i++;
	    	}
   	    	// Reached only when pos is at or beyond the number of live accounts; the method then
   	    	// returns null.
   	    	AppCore.getInstance().log(4, "WARNING, cannot find account at position "+Integer.toString(pos) );
	    }
	    catch(Throwable t)
	    {
    		AppCore.getInstance().logException(2,"GetAccountAtPos", t);
	    }
	    	
	    return null;
	}
	
	//*******************************************************************************************************************
	
	final public AccountManager loadAccounts()
	{
	    
	    // Gets the account manager ready: adopts or creates it, loads the stored list once, and
	    // seeds a first account from single-account settings when needed. It returns the field,
	    // which stays null if the settings cannot be obtained.
	    try
	    {
                
    		SipSettings settings=getCommonObj();
                
        	// A manager already on the shared settings takes priority, so this screen and the SIP
        	// stack work on the same account objects.
        	AccountManager acc=settings.accountManager;
        	if(acc!=null)
        	    accountManager=acc;
        	if(accountManager == null)
        		accountManager = new AccountManager(settings, 0);

    		// The loaded flag lives on the shared settings, so the stored string is parsed once
    		// per settings object, not once per screen; it is set before load, so an exception
    		// inside load is not retried on later calls.
    		if(!settings.accountsLoaded)
    		{
       	    	settings.accountsLoaded=true;
    			
       	    	String accs = AppCore.getInstance().getSetting("extraregisteraccounts", false);
    			accountManager.load(accs);
    			if(AppCore.logLevel>=5)
       	    	    	AppCore.getInstance().log(5,"EVENT, accounts loaded as: "+accs);
       	    }

    		// Seeding runs only on the first call for this instance, only when the manager is
    		// empty, and only when sipusername or username is set, or serveraddress_user is set in
    		// extended mode.
    		if(initialLoad)
    	    {	    	
	    	    if(accountManager.getCount()<1)
	    	    {
	    	        
	    	    	if(AppCore.getInstance().getSetting("sipusername", false).length()>0 ||
	    	    	   AppCore.getInstance().getSetting("username", false).length()>0 ||
	    	    	   (AppCore.getInstance().isExtendedMode() && AppCore.getInstance().getSetting("serveraddress_user", false).length()>0))
	    	    	{
	    	    	    // Cleared before the account is built, so an exception while building it
	    	    	    // does not lead to a second try on the next call.
	    	    	    initialLoad=false;
                    SipAccount authuser=new SipAccount(settings);

                    // The server falls back from serveraddress_user to serveraddress, the same
                    // order the add dialog uses.
                    authuser.serverAddress=AppCore.getInstance().getSetting("serveraddress_user", false);
                    if(authuser.serverAddress.length()<1)
                        authuser.serverAddress=AppCore.getInstance().getSetting("serveraddress", false);
                    
                    authuser.sipUsername=AppCore.getInstance().getSetting("sipusername", false);
                    authuser.callerId=AppCore.getInstance().getSetting("username", false);
                    // The password is stored encoded and is decoded before it is copied into the
                    // account.
                    authuser.password=AppCore.getInstance().decodeValue(AppCore.getInstance().getSetting("password", false));
                    authuser.displayName=AppCore.getInstance().getSetting("displayname", false);
                    authuser.proxyAddress=AppCore.getInstance().getSetting("proxyaddress", false);
                    authuser.realm=AppCore.getInstance().getSetting("realm", false);
                    authuser.transport=AppCore.getInstance().getIntSetting(-1,"transport", false);
                    authuser.registerInterval=AppCore.getInstance().getLongSetting("registerinterval", -1L);
				    // The seeded account is added through the manager; nothing is written back to
				    // settings here, that only happens in saveAccounts.
				    accountManager.add(authuser, -1, false);
	    	    	}
	    	    }
    		}
	    	if(AppCore.logLevel>=5)
	    		AppCore.getInstance().log(5,"EVENT, accounts reloaded as: "+accountManager.serialize(-1,"",false,";"));
	    	
	    	// initialLoad ends after the first complete call even when no account was seeded, so
	    	// an empty manager is never seeded later by this instance.
	    	initialLoad=false;
	    }
            catch(Throwable t)
            {
    		AppCore.getInstance().logException(2,"accounts2 get accounts", t);
            }

	    return accountManager;
	}

    //*******************************************************************************************************************
  
	final public SipSettings getCommonObj()
	{

            try
            {
                // Prefers the running service's stack settings so changes reach the live SIP
                // stack; falls back to the SipSettings singleton.
                PhoneService service = PhoneService.instance;
                if(service!=null && service.sipStack!=null)
                    commonObj=service.sipStack.GetCommonObj();
                if(commonObj==null)
                    commonObj=SipSettings.getInstance();
                
                return commonObj;
            }
            catch(Throwable t)
            {
    		AppCore.getInstance().logException(2,"accounts2 GetCommon", t);
                // On an exception callers get null; loadAccounts then fails on its own first use
                // of the settings and logs inside its own catch.
                return null;
            }
	}
            
	//*******************************************************************************************************************
        
	final public void refreshList(int pos)
	{
        	try
        	{
                    // key and id pair up by index: each row map key fills the view with the
                    // matching id.
                    String[] key = new String[]{"radio_account","account_username","account_enabled"};
                    int[] id = new int[]{R.id.radio_account,R.id.account_username,R.id.checkbox_account};

                    final AccountListAdapter ad = new AccountListAdapter(this, listData, R.layout.accounts_row, key,id, 0);

                    // The rows are cleared and the adapter is set before populateList refills the
                    // same listData, so the list never binds to half-built rows.
                    listData.clear();
                    setListAdapter( ad );

                    populateList();

                    // Setting the adapter again after populating makes the list rebind to the new
                    // rows.
                    setListAdapter(ad);
                    registerForContextMenu(getListView());
                    ListView lv=getListView();
                    // Only for positions above 3 does the list jump to pos-1, keeping the row
                    // above the tapped one in view; for example, pos 6 selects row 5, and lower
                    // positions keep the current scroll.
                    if(pos>3)
                        lv.setSelection(pos-1);
                    lv.setTextFilterEnabled(false);      
        	}
        	catch(Throwable t)
        	{
        		AppCore.getInstance().logException(2,"accounts list refresh", t);
        	}
	}

	//*******************************************************************************************************************	
	
	final public void saveAccounts(AccountManager accountsToSave)
	{
        	// Writes the account list and the main account's single-account settings, then marks
        	// the settings for re-registration if anything was written.
        	try
        	{
	            	// A null argument falls back to this screen's manager, and then to a fresh
	            	// loadAccounts call.
	            	if (accountsToSave == null)
	            	    accountsToSave = accountManager;
	
	            	if (accountsToSave == null)
	            	    accountsToSave = loadAccounts();
	
	            	SipSettings settings = accountsToSave.common;
	            	if (settings == null)
	            	    settings = getCommonObj();
                
                boolean needsreregister=false;
                
                    // All accounts are serialized into one string with ";" as the separator; it is
                    // logged only at log level 5 or above.
                    String accs=accountsToSave.serialize(-1,"",false,";");	    	           

                    if(AppCore.logLevel>=5)
                        AppCore.getInstance().log(5,"EVENT, accounts save as: "+accs);

                    // When only the main account exists and no extra-accounts string was ever
                    // stored, nothing is written and needsreregister stays false here, so
                    // single-account setups don't gain an accounts string.
                    if(accountsToSave.isMainAccountOnly() && AppCore.getInstance().getSetting("extraregisteraccounts", false).length()<1)
                    {
                        if(AppCore.logLevel>=5)
                            AppCore.getInstance().log(5,"EVENT, ignore save main account only");
                    }
                    else
                    {
                        AppCore.getInstance().saveSetting("extraregisteraccounts", accs);
                        // Changes are applied only after the string is stored, and the re-register
                        // flag is then raised.
                        accountsToSave.applyChanges();
                        needsreregister=true;
                    }
                    
                    
                
    		// The main account is read from this screen's manager, not from accountsToSave, and is
    		// copied to settings only when it is selected and valid.
    		SipAccount acc=accountManager.getMainAccount(2,true);
    		if(acc!=null && acc.selected>0 && acc.isValid() )
    		{
                    try
                    {
                    	if(AppCore.logLevel>=5)
    			    AppCore.getInstance().log(5,"EVENT, main account is: "+acc.getDisplayText(2));
                        boolean moznimode=AppCore.getInstance().isExtendedMode();
    			
                	// The server is stored only in extended mode and only when non-empty, so an
                	// empty server never overwrites a stored one.
                	if (moznimode && acc.serverAddress.length()>0)
                	    AppCore.getInstance().saveSetting("serveraddress_user",acc.serverAddress);
    			
                    if(acc.sipUsername.length()>0 || acc.callerId.length()>0) AppCore.getInstance().saveSetting("sipusername", acc.sipUsername);
                        // The password and caller id are stored even when empty, unlike the
                        // display name and the proxy below.
                        AppCore.getInstance().saveSetting("password", acc.password);
                        AppCore.getInstance().saveSetting("username", acc.callerId);
                        if(acc.displayName.length()>0)
                            AppCore.getInstance().saveSetting("displayname", acc.displayName);
                        
                        
                        if( acc.sipUsername.length()>0 || acc.callerId.length()>0     )
                            AppCore.getInstance().saveSetting("sipusername", acc.sipUsername);
                        if (moznimode && acc.proxyAddress.length()>0)
                            AppCore.getInstance().saveSetting("proxyaddress", acc.proxyAddress);
                        
                        // Writing the main account's settings also calls for re-registration, even
                        // when the list itself was not saved.
                        needsreregister=true;
                    }
                    catch(Throwable t)
                    {
                        AppCore.getInstance().logException(2,"accounts page SaveAccount OnMainAccountChanged", t);
                    }
                }
                
                // The value 2 is set on the settings object found above, which may differ from the
                // one this screen cached in commonObj.
                if(needsreregister)
                	settings.reregister=2;
                
                // The instructions are refreshed after every save, because the active account name
                // or the account count may have changed.
                updateInstructions();
        	}
        	catch(Throwable t)
        	{
        		AppCore.getInstance().logException(2,"accounts page SaveAccounts", t);
        	}
		
	}
	
    //*******************************************************************************************************************
    
	final public void updateInstructions()
	{
            // accnum is the raw list size, so deleted entries still in the list are counted too.
            int accnum=0;
            try
            {
                List accountslist=(List)accountManager.accounts;
                if(accountslist!=null)
                    accnum=accountslist.size();
            }
            catch(Throwable t)
            {
        	// A failure while counting is logged quietly and leaves the current instruction text
        	// unchanged.
        	AppCore.getInstance().logErrorQuiet(5,"accounts SetInstructions", t);
        	return;
            }
        
            try
            {
                // The text is built as: base text, plus instructions3 when fewer than 2 accounts,
                // a newline, an active-account line when 1 to 4 accounts have a name, and
                // instructions2 when fewer than 5. For example, 3 accounts give base, the active
                // line and instructions2; 0 accounts give base with instructions3, then
                // instructions2.
                String instruction=getResources().getString(R.string.accounts_instructions1);
                String active_name="";
                if(accnum>0 && accnum<5)
                {
                    SipAccount acc=accountManager.getMainAccount(2, false);
                    if(acc==null)
                    {
                        // When no main account is found, the default account's name is shown as
                        // active.
                        acc=AccountManager.getDefaultAccount();
                    }
                    if(acc!=null)
                        active_name=acc.getDisplayText(2);
                    
                }
                
                TextView instructions=(TextView)findViewById(R.id.text_instructions);
                if(accnum<2)
                    instruction+=" "+getResources().getString(R.string.accounts_instructions3);
                instruction+="\n";
                if(active_name.length()>0)
                    instruction+=getResources().getString(R.string.active_account)+" "+active_name+"\n";
                if(accnum<5)
                    instruction+=getResources().getString(R.string.accounts_instructions2);
                instructions.setText(instruction);
            }
            catch(Throwable t)
            {
        	AppCore.getInstance().logErrorQuiet(5,"accounts SetInstructions", t);
            }
        
	}

    //*******************************************************************************************************************

    final public void showToast(String txt)
    {
	try
	{
    		AppCore.getInstance().log(5,"EVENT, toast: "+txt);
    		// Any earlier toast is cancelled first so quick messages replace each other instead of
    		// queueing; an error from cancel is ignored.
    		if (toast != null)
    		{
        		try
        		{
        		    toast.cancel();
        		}
        		catch(Throwable t){}
    		}
    			
	    	toast = Toast.makeText(AAccounts.this,txt,Toast.LENGTH_LONG);
            // Gravity is applied only below Android 11, where text toasts still honour setGravity.
            if(SipSettings.getApiLevel()<Build.VERSION_CODES.R)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    		toast.show();
	}
	catch(Throwable t)
	{
    		AppCore.getInstance().logException(2,"accounts ShowToast", t);
	}
    }	

	//*******************************************************************************************************************
	
	final public void switchAccount(int position)
	{	
	    try
	    {
	    
		// Makes the account at the tapped row the main one and clears the selection on every other
		// live account, then saves and rebuilds the list if anything changed.
		if (accountManager != null && accountManager.accounts != null)
		{	
				SipAccount selacc=getAccountAtPosition(position);
				if(selacc==null)
				{
				    AppCore.getInstance().log(2,"WARNING, accounts onListItemClick acc not found "+Integer.toString(position));
				}
				else
				{
				    AppCore.getInstance().log(2,"EVENT, accounts onListItemClick A "+Integer.toString(position));
				    // 0: not found, 1: found, 2: previous main account deselected, 3: new main account set
				    int found=0;
				    int once=0;
					// The walk uses the same live-account count as getAccountAtPosition, so once
					// equals position only at the same account that was checked above.
					for (Object item : (List)accountManager.accounts)
					{
						SipAccount account=(SipAccount)item;
						if (account != null && !account.deleted)
						{
							if (once==position)
							{
							    if(found<1)
							        found=1;
                       					    // An account that is already selected and enabled is
                       					    // left as it is, so tapping the active row changes
                       					    // nothing.
                       					    if(account.selected<1 || !account.enabled)
                       					    {
								        AppCore.getInstance().log(2,"EVENT, accounts onListItemClick "+Integer.toString(position)+", selected main account: "+account.getDescription());
								        // The toast and found=3 depend on setMainAccount
								        // succeeding, yet selected and enabled are set on the next
								        // lines whether it succeeded or not.
								        if(accountManager.setMainAccount(account))
								        {
								            account.selected = 1;
								            account.enabled = true;
								            showToast(getResources().getString(R.string.active_account)+" "+account.getDisplayText(2));
								            found=3;
								        }
								        account.selected = 1;
								        account.enabled = true;
                                    }
							}
							else
							{
							    // found becomes 2 only when some other account was selected, and
							    // it never lowers an earlier 3.
							    if(account.selected>0 && found<2)
							        found=2; 
								account.selected = 0;
							}
							
							++once;
						}
					}
					// Saving and rebuilding happen only when found is above 1. For example,
					// tapping row 2 while row 0 is selected sets found to 2 at row 0 and to 3 at
					// row 2, then saves. Tapping the only selected row leaves found at 1, and
					// nothing is saved.
					if(found>1)
					{
				        saveAccounts(accountManager);
				                        
				        refreshList(position);
					}
					else if(found<1)
					{
				        	AppCore.getInstance().log(2,"WARNING, accounts onListItemClick acc not found "+Integer.toString(position));
					}
				}

		}
		else
		{
			AppCore.getInstance().log(2,"EVENT, accounts SwitchAccount accounts is NULL "+Integer.toString(position));
		}
		
	    }
	    catch(Throwable t)
	    {
			AppCore.getInstance().logException(2,"accounts SwitchAccount", t);
	    }
	}
	
	/**************************************************************************************************************************************************************************************/
	
	final public void populateList() 
	{
        	try
        	{
	        	// Rebuilds the rows from the manager; listData is cleared first so repeated calls
	        	// don't duplicate rows.
	        	listData.clear();

	        	AppCore.getInstance().log(2,"EVENT, accounts populateList exec");

	        	loadAccounts();
	        	
	        	// With no accounts, the add dialog opens at once; -5 only serves as a position
	        	// that matches no account.
	        	if(accountManager.getCount()<1)
	        	{
	                    showAccountDialog(-5,false);
	        	}
	        	else
	        	{
						List accountslist=(List)accountManager.accounts;
						for (Object item : accountslist)
						{
							SipAccount account=(SipAccount)item;
							if (account == null || account.deleted)
								continue;
	    
			
							HashMap row = new HashMap();
							// The radio mark needs both selected and enabled, so a selected but
							// disabled account shows unmarked.
							if (account.selected>0 && account.enabled)
								row.put("radio_account", true);
							else
								row.put("radio_account", false);
							
							// The row text comes from the account's display text in form 3.
							String val=account.getDisplayText(3);
								
							row.put("account_username", val);								
							
							listData.add(row);
					
						}				
		
					}
        	}
        	catch(Throwable t)
        	{
        		AppCore.getInstance().logException(2,"populate accounts page", t);
        	}
	}
	
            //*******************************************************************************************************************        

    @Override
    final public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Memory-trim events are passed to the phone service tagged with this screen's name when
        // the service is running.
        PhoneService service = PhoneService.instance;
        if (service != null)
            service.handleTrimMemory(level, "accounts");
    }

        //*******************************************************************************************************************

	@Override
	final public void onConfigurationChanged(Configuration newConfig)
    {
		try
		{
              // Only the base handling runs; the screen is not rebuilt here on rotation or other
              // configuration changes.
              super.onConfigurationChanged(newConfig);
		}
		catch(Throwable t)
        	{
        		AppCore.getInstance().logException(2,"accounts onConfigurationChanged", t);
        	}		
    }
    
    //*******************************************************************************************************************
	
    @Override
	final public void onCreate(Bundle icicle) 
	{
        	try
        	{
            		// The content view must be set before styling and findViewById run, or the
            		// layout and the add button would not be found.
            		super.onCreate(icicle);

	            	AppCore.getInstance().registerActivity(this); 
	            	AppCore.getInstance().initActivity(this,"");
	            	setContentView(R.layout.accounts_list);
                        AppCore.getInstance().styleLayout(this,R.id.accounts_list_main_layout);
	            	AppCore.setupWindow(this);
	            	AppCore.getInstance().registerActivity(this);
	            	AppCore.getInstance().logEvent("EVENT, accounts created",5);
	            	
	            	activeInstance = this;

            		// Accounts are loaded before updateInstructions so the count and active name
            		// are available; the rows themselves are filled in onResume.
            		loadAccounts();
    		
                    	final ImageButton add_acc = (ImageButton) findViewById(R.id.add_account);

                    	// The add button is wired through AddAccountClickListener with mode 3 and
                    	// this activity.
                    	add_acc.setOnClickListener(new AddAccountClickListener(3, this));
                    	
                    	updateInstructions();
                             
                    	// Set last, so the flag is raised only when setup got this far without an
                    	// exception.
                    	PhoneService.accountsOpen=true;
                        // Long clicks on rows go to AccountLongClickListener; short clicks go
                        // through onListItemClick.
                        getListView().setOnItemLongClickListener(new AccountLongClickListener(0, this));                         
        	}
        	catch(Throwable t)
        	{
    		AppCore.getInstance().logException(2,"create accounts", t);
        	}
	}
	
	//*******************************************************************************************************************

    	@Override
	final public void onDestroy() 
	{
	    
        	try
        	{
            		super.onDestroy();
            		// Compares against this instance so a newer screen's reference survives the
            		// older screen's destroy.
            		if(activeInstance==this)
                    	activeInstance=null;

                    	AppCore.getInstance().logEvent("EVENT, accounts destroyed",5);
        	        
			// Cleared here as well as in onStop and onPause, so the flag is off whichever of them
			// runs last.
			PhoneService.accountsOpen=false;
        	}
        	catch(Throwable t)
        	{
    			AppCore.getInstance().logException(2,"accounts destroy", t);
        	}
	}	

	//*******************************************************************************************************************
	
	@Override
	final public void onListItemClick(ListView l, View v, int position, long id) 
	{
        	try
        	{
        	    super.onListItemClick(l, v, position, id);
        	    // The list position equals the live-account index, which switchAccount resolves to
        	    // an account.
        	    switchAccount(position);
        	}
        	catch(Throwable t)
        	{
        		AppCore.getInstance().logException(2,"accounts list onclick", t);
        	}		
	}

	//*******************************************************************************************************************
	@Override
	final public void onStop() 
	{
	    
        	try
        	{
            		super.onStop(); 
                    	// Cleared on stop; onRestart and onResume set it again.
                    	PhoneService.accountsOpen=false;            		
                    	AppCore.getInstance().logEvent("EVENT, accounts stopped",5);
        	}
        	catch(Throwable t)
        	{
    			AppCore.getInstance().logException(2,"accounts stop", t);
        	}
	}	

	//*******************************************************************************************************************
	
	@Override
	final public void onPause() 
	{
	    
        	try
        	{
            		super.onPause(); 
                    	PhoneService.accountsOpen=false;

	            	// A new adapter over the cleared listData empties the list while paused;
	            	// onResume rebuilds the rows from the manager.
	            	final AccountListAdapter ad = new AccountListAdapter(this, listData, R.layout.accounts_row,
				new String[] {"radio_account","account_username","account_enabled" },
				new int[] {R.id.radio_account,R.id.account_username,R.id.checkbox_account }, 0);
	            	listData.clear();
	            	setListAdapter( ad );

	                AppCore.getInstance().logEvent("EVENT, accounts paused",5);            	
            
        	}
        	catch(Throwable t)
        	{
    			AppCore.getInstance().logException(2,"accounts pause", t);
        	}
	}
	
	//*******************************************************************************************************************
	
	@Override
	final public void onRestart() 
	{
	    
        	try
        	{
	            	super.onRestart();
	            	// Set again on restart, before onResume also sets it.
	            	PhoneService.accountsOpen=true;
                    	
                    	AppCore.getInstance().logEvent("EVENT, accounts restarted",5);
        	}
        	catch(Throwable t)
        	{
    			AppCore.getInstance().logException(2,"accounts restart", t);
        	}
	}	

	//*******************************************************************************************************************
	
	@Override
	final public void onResume() 
	{
	    
        	try
        	{
                    	super.onResume();
	            	PhoneService.accountsOpen=true;
	            	// Records when the screen last came to the front, using elapsed time since
	            	// boot so clock changes don't affect it.
	            	PhoneService.lastResumeTime=SystemClock.elapsedRealtime();	
	            	
	            	final AccountListAdapter ad = new AccountListAdapter(this, listData, R.layout.accounts_row,
				new String[] {"radio_account","account_username","account_enabled" },
				new int[] {R.id.radio_account,R.id.account_username,R.id.checkbox_account }, 0);
            	
		    	        // listData is filled before the adapter is attached; the adapter was built
		    	        // on the same list object, so it sees the new rows.
		    	        populateList();
			            	
    			AbsListView lv=getListView();
    			setListAdapter(ad);
                // The context menu is registered again because the list was rebound with a new
                // adapter.
                registerForContextMenu(getListView());
    			lv.setTextFilterEnabled(false);
    			
    			AppCore.getInstance().logEvent("EVENT, accounts resumed",5);
        	}
        	catch(Throwable t)
        	{
    			AppCore.getInstance().logException(2,"accounts resume", t);
        	}
		
	}
	
    //*******************************************************************************************************************

	@Override
	final public void onUserInteraction()
	{
            try 
            {
              // Each touch or key on this screen updates the shared last-interaction time, using
              // elapsed time since boot.
              PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();
            }
            catch(Throwable t)
            {
    		AppCore.getInstance().logException(3,"accounts onUserInteraction", t);	
            }            
        }
    
    //*******************************************************************************************************************
	
}
