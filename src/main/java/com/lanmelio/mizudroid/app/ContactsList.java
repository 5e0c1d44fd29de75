/*
 * A contacts tab built on a ListFragment, with a search field, filter and sort dialogs, a
 * long-press menu for each row, and a pick mode that either returns a chosen number to the calling
 * screen or opens it. Contacts are kept in the static contactEntries list as strings of the form
 * "name[ID_]id". onResume starts a ContactsLoadTask with this fragment as owner, and populateList
 * turns contactEntries into rowData maps for an AccountListAdapter. A static initializer reads
 * ContactsContract names by reflection; saveNewContact and the row-menu delete use them.
 * syncContactsEx writes the contacts as comma-separated text and passes them to the FtpUploader
 * thread through its static fields.
 */
package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.app.ActivityCompat;
import lib.compat.ReconnectTask;
import androidx.core.content.ContextCompat;
import lib.core.AccountInfo;
import lib.core.AccountListAdapter;
import lib.core.AccountLongClickListener;
import lib.core.AppCore;
import lib.core.CancelClickListener2;
import lib.core.ContactsClickListener;
import lib.core.ContactsLoadTask;
import lib.core.ContactsLongClickListener;
import lib.core.DialogItemClickListener;
import lib.core.FtpUploader;
import lib.core.SortChoiceListener;
import lib.tasks.DelayedRunnable;
import lib.text.SearchTextWatcher;

/**
 * onCreate records the fragment in the static instance field, and onCreateView records the host in
 * tabActivity, so other classes can reach the live list through them.
 */
public class ContactsList extends ListFragment {

    /**
     * The view fields below are looked up in startContactsPage and stay null until it has run on
     * an inflated mainView.
     */
    public LinearLayout searchLayout;
    public  EditText searchEdit;
    public LinearLayout toggleView = null;
    public LinearLayout toggleSpacer = null;
    public ToggleButton onlineToggle = null;
    public TextView emptyView = null;
    public Button permissionButton = null;
    /**
     * The selected tab name and its extra are copied from TabAct on every resume.
     */
    public static String savedSelectedTab = "";
    public static String savedSelectedTabExtra = "";
    /**
     * Set in onCreate; onDestroy clears it only while it still points at this fragment, so a newer
     * instance is not wiped out by an older one being destroyed.
     */
    public static ContactsList instance = null;
    /**
     * The host activity cast to TabAct in onCreateView; any other host makes the cast throw, and
     * the error is caught and logged there.
     */
    public static TabAct tabActivity = null;
    /**
     * Each element is a String "name[ID_]id". The name is the text before the first "[ID_]" and
     * the id is the text after it. For example, "Ann Lee[ID_]42" gives the name "Ann Lee" and the
     * id "42".
     */
    public static ArrayList contactEntries = null;
    public static List pendingList = null;
    /**
     * 0 at start; askForContactsPermission sets it to -1 once both contact permissions are
     * granted; populateList sets it to 1 when it shows the permission button and only considers
     * the button while the value is at least 0.
     */
    public static int contactsPermissionState = 0;
    /**
     * Reset to false on every resume; while true, populateList keeps only the contacts named in
     * the "servercontacts" setting.
     */
    public boolean serverContactsReady = false;
    /**
     * Created in onResume and after a row delete; onSaveInstanceState cancels it, and onDestroy
     * detaches it.
     */
    public ContactsLoadTask loadTask = null;
    public ReconnectTask syncTask = null;
    /**
     * Inflated in onCreateView and set to null in onDestroyView; every view lookup in
     * startContactsPage goes through getMainView.
     */
    public  View mainView = null;
    /**
     * The adapter's backing list, one HashMap per row with the single key "name". The field is
     * final, so each adapter built in populateList and onPause wraps the same list object, and
     * clearing it empties whatever list is on screen.
     */
    public final ArrayList rowData = new ArrayList();

    /**
     * Read once at class load; below 5 the ContactsContract lookups are skipped, and
     * saveNewContact returns at once.
     */
    public static int apiLevel = 0;
    /**
     * This field and the ones below are column names and URIs filled by reflection. They stay ""
     * or null when the API level is too low or a lookup fails.
     */
    public static String accountType = "";
    public static String accountName = "";
    public static Uri rawContactsUri = null;
    public static String rawContactIdColumn = "";
    public static String mimeTypeColumn = "";
    public static String structuredNameType = "";
    public static String displayNameColumn = "";
    public static Uri dataUri = null;
    public static String phoneItemType = "";
    public static String numberColumn = "";
    public static String phoneTypeColumn = "";
    public static String contactDirectory = "";
    /**
     * The phone type written by saveNewContact.
     */
    public static int phoneTypeOther = 0;
    /**
     * The provider classes are reached through Class.forName and getField, so nothing here links
     * to ContactsContract directly. Any missing class or field throws, the error is logged, and
     * every field not yet assigned keeps its default.
     */
    static
    {
        apiLevel = SipSettings.getApiLevel();
        if (apiLevel>=5) try
        {
            // Each TYPE_* read below throws if that constant is absent, which stops the block
            // before the later fields are set.
            Class c = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");

            ((Integer)c.getField("TYPE_HOME").get(c)).intValue();
            ((Integer)c.getField("TYPE_MOBILE").get(c)).intValue();
            ((Integer)c.getField("TYPE_WORK").get(c)).intValue();
            phoneTypeOther = ((Integer)c.getField("TYPE_OTHER").get(c)).intValue(); //Default type for all phone entries, entries without type attribute are considered of this type
            ((Integer)c.getField("TYPE_FAX_HOME").get(c)).intValue();
            ((Integer)c.getField("TYPE_FAX_WORK").get(c)).intValue();
            ((Integer)c.getField("TYPE_PAGER").get(c)).intValue();
            phoneItemType = (String)c.getField("CONTENT_ITEM_TYPE").get(c); //MIMETYPE for phone entires
            numberColumn = (String)c.getField("NUMBER").get(c); //phone number column name
            phoneTypeColumn = (String)c.getField("TYPE").get(c); //phone type column name


            // RawContacts supplies the account column names and the raw-contacts URI used for both
            // insert and delete.
            c = Class.forName("android.provider.ContactsContract$RawContacts");
            accountType = (String)c.getField("ACCOUNT_TYPE").get(c); //column name
            accountName = (String)c.getField("ACCOUNT_NAME").get(c); //column name
            rawContactsUri = (Uri)c.getField("CONTENT_URI").get(c);


            // The Data table URI and its raw-contact-id and mimetype columns are used to insert
            // the name row of a new contact.
            c = Class.forName("android.provider.ContactsContract$Data");
            dataUri = (Uri)c.getField("CONTENT_URI").get(c);
            rawContactIdColumn = (String)c.getField("RAW_CONTACT_ID").get(c); //column name
            mimeTypeColumn = (String)c.getField("MIMETYPE").get(c); // column name

            // CONTENT_DIRECTORY is appended to a raw contact URI in saveNewContact to address that
            // contact's data rows.
            c = Class.forName("android.provider.ContactsContract$Contacts$Data");
            contactDirectory = (String)c.getField("CONTENT_DIRECTORY").get(c);

            c = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
            structuredNameType = (String)c.getField("CONTENT_ITEM_TYPE").get(c); //MIMETYPE for name entires
            displayNameColumn = (String)c.getField("DISPLAY_NAME").get(c); //display name column name
        }
        catch(Throwable e) {
            AppCore.getInstance().log(3, "ERROR, contactlist Throwable at contacts class loader: " + e.toString());
        }
        else
        {
            // Below API level 5 only the phone type gets a value, a fixed 7; every other name and
            // URI stays empty.
            phoneTypeOther = 7;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // cancel(false) does not interrupt work already running in the background, but under
        // AsyncTask rules the task then reports through onCancelled instead of onPostExecute.
        try {
            if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
                loadTask.cancel(false);

            if (syncTask != null && syncTask.getStatus().equals(AsyncTask.Status.RUNNING))
                syncTask.cancel(false);
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "phone onSaveInstanceState", t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();

            // Cleared here, in onPause and in onDestroy, and set in onCreate, onResume and
            // startContactsPage, so the flag tracks whether the list is on screen.
            PhoneService.contactsListActive = false;
            AppCore.getInstance().logEvent("EVENT, contactlist stopped", 5);
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onStop", t);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            AppCore.getInstance().log(3, "EVENT, contactlist onViewCreated");
            // The phone service is started only if it has no instance yet; the views are wired
            // either way.
            if (PhoneService.instance==null) AppCore.getInstance().startPhoneService(getActivity(), "contactlist onCreateView");

            startContactsPage();
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist onViewCreated", t);
        }
    }

    @Override
    public void onListItemClick(android.widget.ListView l, View v, int position, long id) {
        try {
            AppCore.getInstance().log(4, "EVENT, contactlist onListItemClick");

            // The name shown is read from the row's TextView, while the id comes from
            // contactEntries at the same position. These match because populateList builds rowData
            // in contactEntries order.
            String contactName = ((TextView) v.findViewById(R.id.name)).getText().toString();
            // entries have the form "name[ID_]contactid"
            String contactID = ((String) contactEntries.get(position)).substring(((String) contactEntries.get(position)).indexOf("[ID_]")+5);

            // Pick mode and its action are set outside this class; onPause resets both, so a pick
            // lasts for only one visit to the list.
            if (PhoneService.pickMode)
            {
                String[][] aliPhones = AppCore.getContactSipUris(contactID);
                String[][] systemPhones = AppCore.getContactPhones(contactID);

                // SIP URIs come first, then system phone numbers. Null and empty values are
                // skipped, and duplicates are kept.
                ArrayList<String> phones = new ArrayList<String>();
                if (aliPhones!=null && aliPhones.length>0)
                    for (int i=0; i<aliPhones.length; i++)
                    {
                        if (aliPhones[i][0]!=null && aliPhones[i][0].length()>0)
                            phones.add(aliPhones[i][0]);
                    }
                if (systemPhones!=null && systemPhones.length>0)
                    for (int i=0; i<systemPhones.length; i++)
                        if (systemPhones[i][0]!=null && systemPhones[i][0].length()>0)
                            phones.add(systemPhones[i][0]);


                // Only when exactly one number exists, and the action is one of those listed, does
                // the click act at once. Zero numbers, several numbers, or any other action fall
                // through to the choice dialog below.
                if (phones.size()==1)
                {
                    String phoneNum = phones.get(0);
                    // Chat and SMS style actions open Chat for that number and leave this activity
                    // running.
                    if (PhoneService.pickAction.equals("chat") || PhoneService.pickAction.equals("sms") || PhoneService.pickAction.equals("apisms") || PhoneService.pickAction.equals("nativesms") || PhoneService.pickAction.equals("voipsms") || PhoneService.pickAction.equals("voipchat"))
                    {
                        Intent intent = new Intent(getActivity(), Chat.class);
                        intent.putExtra("action", PhoneService.pickAction);
                        intent.putExtra("tofrom", phoneNum);
                        intent.putExtra("tofromname", contactName);
                        intent.putExtra("message", "");
                        startActivity(intent);
                        return;
                    }
                    else if (PhoneService.pickAction.equals("chatsms_sendcontact"))
                    {
                        Intent data = new Intent(getActivity(), Chat.class);
                        data.putExtra("ct_number", phoneNum);
                        data.putExtra("ct_name", contactName);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("group_chatsms"))
                    {
                        Intent data = new Intent(getActivity(), Chat.class);
                        data.putExtra("groupchat_number", phoneNum);
                        data.putExtra("groupchat_name", contactName);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("conference"))
                    {
                        Intent data = new Intent(getActivity(), Call.class);
                        data.putExtra("conference_number", phoneNum);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("transfer"))
                    {
                        Intent data = new Intent(getActivity(), Call.class);
                        data.putExtra("transfer_number", phoneNum);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("newcall"))
                    {
                        Intent data = new Intent(getActivity(), Call.class);
                        data.putExtra("newcall_number", phoneNum);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("forwardcall"))
                    {
                        Intent data = new Intent(getActivity(), Call.class);
                        data.putExtra("forward_number", phoneNum);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                        return;
                    }
                    else if (PhoneService.pickAction.equals("filetransfer"))
                    {
                        Intent intent = new Intent(getActivity(), FileTransfer.class);
                        intent.putExtra("destination", phoneNum);
                        startActivity(intent);
                        return;
                    }
                }

                // With no numbers the dialog is shown with the contact name as title and an empty
                // item list.
                CharSequence[] phArray = new CharSequence[0];
                if (phones.size()>0) phArray = phones.toArray(new CharSequence[phones.size()]);

                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(contactName);
                    // DialogItemClickListener mode 2 receives the same number array, so the
                    // position it gets indexes phArray.
                    builder.setItems(phArray, new DialogItemClickListener(this, phArray, contactName, 2));
                    builder.create().show();
                }
                catch (Throwable t) {
                    AppCore.getInstance().logException(2, "contactlist PickNumberForSMS", t);
                }
            }
            else
            {
                // Outside pick mode a click opens the details screen for the contact id.
                AppCore.getInstance().log(4, "EVENT, contactlist start activity ContactDetails");
                Intent intent = new Intent(getActivity(), ContactDetails.class);
                intent.putExtra("contact_id", contactID);
                intent.putExtra("is_contact", "true");
                intent.putExtra("name", contactName);
                startActivity(intent);
            }


        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onclick", t);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();


            // The resume time is stamped on PhoneService each time the list comes to the front, as
            // onCreate also does.
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();

            PhoneService.contactsListActive = true;
            AppCore.getInstance().logEvent("EVENT, contactlist resumed", 5);

            serverContactsReady = false;

            // Any earlier search text is cleared, and the new load task below is given an empty
            // string.
            if (searchEdit!=null) searchEdit.setText("");

            savedSelectedTab = TabAct.selectedTab;
            savedSelectedTabExtra = TabAct.selectedTabExtra;

            // The loading status is shown on the tab activity only while TabAct has a live
            // instance.
            if (TabAct.instance!=null) TabAct.instance.showStatus(getResources().getString(R.string.loading_contacts), "EVENT");

            loadTask = new ContactsLoadTask(this);
            // The owner is set explicitly so that onDestroy can detach it again by setting it to
            // null.
            loadTask.owner = this;
            loadTask.execute("");
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onresume", t);
        }
    }


    public void startAddContact() {
        try {
            AppCore.getInstance().log(4, "EVENT, contactlist AddContacts called");

            // Opens the editor in "add" mode with no number filled in.
            Intent intent = new Intent(getActivity(), AddEditContact.class);
            intent.putExtra("action", "add");
            intent.putExtra("numbertoadd", "");
            startActivity(intent);
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist StartAddEditContacts", t);
        }
    }

    public void askForContactsPermission() {
        try {
            // If both READ_CONTACTS and WRITE_CONTACTS are already granted, no request is made.
            // The granted state is recorded here and in AppCore, and the Phone screen is asked to
            // repopulate if it is active.
            if (ContextCompat.checkSelfPermission(MyApplication.appContext, android.Manifest.permission.READ_CONTACTS)== android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MyApplication.appContext, android.Manifest.permission.WRITE_CONTACTS)== android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                contactsPermissionState = -1;
                AppCore.contactsPermissionState = -1;
                if (Phone.activeInstance!=null) Phone.activeInstance.execPopulateTask();

                return;
            }

            AppCore.getInstance().log(5, "EVENT, contacts ask for contacts permission");

            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // select "don't ask again". In that case a toast explains the need, and
            // DelayedRunnable(4) runs 3000 ms later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, android.Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(TabAct.instance, android.Manifest.permission.WRITE_CONTACTS))
            {
                showToast(" Contacts access permission required!");
                new Handler().postDelayed(new DelayedRunnable(4), 3000);
            }
            else
            {
                // Request code 13 identifies this request in the activity's permission result
                // callback; both permissions are asked for together.
                ActivityCompat.requestPermissions(TabAct.instance, new String[] {android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, 13);
            }
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contacts AskForContactsPermission", t);
        }
    }

    public void filterContactsByPopup()
    {
        try {
            AppCore.getInstance().log(5, "EVENT, contactslist FilterContactsByPopup exec");

            String[] entries;
            // The third choice, online only, is offered only when AppCore reports that the online
            // filter is supported.
            if (AppCore.getInstance().isOnlineFilterSupported())
                entries = new String[] {getResources().getString(R.string.ct_filter_all), getResources().getString(R.string.ct_filter_important), getResources().getString(R.string.ct_filter_online)};
            else
                entries = new String[] {getResources().getString(R.string.ct_filter_all), getResources().getString(R.string.ct_filter_important)};

            int selected = 0;
            // The stored filter value maps straight to the list index: 0 all, 1 important, 2
            // online; any other value selects index 0.
            int val = AppCore.getInstance().getIntSetting(1, "filtercontacts", false);
            if (val==0) selected = 0;
            else if (val==1) selected = 1;
            else if (val==2) selected = 2;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.ct_filter_title));
            // SortChoiceListener mode 0 handles the filter dialog, and mode 1 handles the sort
            // dialog below.
            builder.setSingleChoiceItems(entries, selected, new SortChoiceListener(this, 0));
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener2(25));
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactslist SortContactsByPopup", t);
        }
    }

    /**
     * Inserts one device contact with a fixed display name and a fixed number. The raw contact is
     * inserted first because its new id is needed by both data rows that follow.
     */
    public void saveNewContact()
    {
        // Below API level 5 the reflected column names are empty, so nothing is attempted.
        if (apiLevel < 5) return;

        try {
            ContentResolver resolver = getActivity().getContentResolver();
            if (resolver==null)
            {
                AppCore.getInstance().log(3, "ERROR, contactlist SaveNewContact cannot create ContentResolver");
                return;
            }

            //create new raw contact
            ContentValues values = new ContentValues();
            // Add the account fields
            values.put(accountType, (String) null);
            values.put(accountName, (String) null);
            Uri rawContactInsertUri = resolver.insert(rawContactsUri, values);
            // parseId reads the id from the last path segment of the returned URI; a null URI from
            // the insert throws here, and the catch below logs it.
            long rawContactId = ContentUris.parseId(rawContactInsertUri);

            //insert the display name
            values.clear();
            values.put(rawContactIdColumn, rawContactId);
            values.put(mimeTypeColumn, structuredNameType);
            // The display name row is linked to the contact through the raw-contact-id column and
            // marked with the structured-name mimetype.
            values.put(displayNameColumn, "!Sound Test");
            resolver.insert(dataUri, values);

            //insert the phone number
            Uri dataRawContactsUri = rawContactInsertUri;
            // Appending the data directory to the raw contact URI lets the phone row take its raw
            // contact id from the path, which is why no id column is put below.
            dataRawContactsUri = Uri.withAppendedPath(dataRawContactsUri, contactDirectory);
            values.clear();
            values.put(mimeTypeColumn, phoneItemType);
            values.put(numberColumn, "555");
            // The number is stored with the "other" phone type read at class load.
            values.put(phoneTypeColumn, phoneTypeOther);
            getActivity().getContentResolver().insert(dataRawContactsUri, values);
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist InsertContactNewApi", t);
        }
    }

    public void showToast(String text)
    {
        try {
            AppCore.getInstance().log(5, "EVENT, toast: "+text);
            Toast toast_ok = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            // Centring is applied only below Android R, because from that release setGravity has
            // no effect on text toasts.
            if(SipSettings.getApiLevel() < Build.VERSION_CODES.R) toast_ok.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast_ok.show();
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist ShowToast", t);
        }
    }

    public void sortContactsByPopup()
    {
        try {
            AppCore.getInstance().log(5, "EVENT, contactslist SortContactsByPopup exec");

            String[] entries = {getResources().getString(R.string.ct_sort_importance), getResources().getString(R.string.ct_sort_name), getResources().getString(R.string.ct_sort_surname), getResources().getString(R.string.ct_sort_status)};
            int selected = 0;
            // The stored sort value does not match the list order: 0 gives index 0 (importance), 1
            // gives 1 (name), 2 gives 3 (status) and 3 gives 2 (surname). Any other value selects
            // index 0.
            int val = AppCore.getInstance().getIntSetting(1, "sortcontacts", false);
            if (val==0) selected = 0;
            else if (val==1) selected = 1;
            else if (val==2) selected = 3;
            else if (val==3) selected = 2;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.ct_sort_title));
            builder.setSingleChoiceItems(entries, selected, new SortChoiceListener(this, 1));
            // The Cancel button of the sort dialog uses CancelClickListener2 with code 24; the
            // filter dialog uses 25.
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener2(24));
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactslist SortContactsByPopup", t);
        }
    }

    public void startChatActivity(String action, String toFromName, String toFromNumber) {
        try {
            // For brand id 51, a web page is opened in place of the chat screen, and nothing else
            // runs.
            if (SipSettings.brandId == 51)
            {
                AppCore.getInstance().openWebPage(getActivity(), "http://www.voipapp.example/#sp-bottom", "Chat");
                return;
            }

            // Null arguments become empty strings, so the log line and the extras never hold null.
            if (action==null) action = "";
            if (toFromName==null) toFromName = "";
            if (toFromNumber==null) toFromNumber = "";

            AppCore.getInstance().log(4, "EVENT, contactlist StartChatActivity for: "+action+" name: "+toFromName+", number: "+toFromNumber);

            Intent intent = new Intent(getActivity(), Chat.class);
            // With no action given, AppCore.getChatAction chooses one from the number.
            if (action.length()>0)
                intent.putExtra("action", action);
            else
                intent.putExtra("action", AppCore.getChatAction(toFromNumber));
            intent.putExtra("tofrom", toFromNumber);
            intent.putExtra("tofromname", toFromName);
            intent.putExtra("message", "");
            startActivity(intent);
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist StartChatActivity", t);
        }
    }

    public void startContactsPage() {
        try {
            // Each lookup goes through getMainView, so this must run after onCreateView has
            // inflated the layout. If it has not, the first lookup fails, and the whole setup is
            // logged as an exception.
            searchLayout = (LinearLayout) getMainView().findViewById(R.id.layout_searchcont);
            AppCore.getInstance().applyBackground(getActivity(), searchLayout, 1);

            emptyView = (TextView) getMainView().findViewById(R.id.contacts_empty);
            permissionButton = (Button) getMainView().findViewById(R.id.permission_button);
            PhoneService.contactsListActive = true;

            searchEdit = (EditText) getMainView().findViewById(R.id.searchcontacts);
            toggleView = (LinearLayout) getMainView().findViewById(R.id.toggle_view);
            toggleSpacer = (LinearLayout) getMainView().findViewById(R.id.toggle_spacer);
            onlineToggle = (ToggleButton) getMainView().findViewById(R.id.toggle_online);

            // The toggle's off text and its initial text are the same: the server-contacts label
            // followed by the configured app name.
            onlineToggle.setText(getResources().getString(R.string.toggle_servercontacts)+" "+ AppCore.getInstance().getSetting("app_name", false));
            onlineToggle.setTextOn(getResources().getString(R.string.toggle_allcontacts));
            onlineToggle.setTextOff(getResources().getString(R.string.toggle_servercontacts)+" "+ AppCore.getInstance().getSetting("app_name", false));

            AppCore.getInstance().getSetting("servercontacts", false);

            // The online toggle and its spacer start hidden; populateList hides them again each
            // time it has entries to show.
            toggleView.setVisibility(View.GONE);
            toggleSpacer.setVisibility(View.GONE);

            ImageButton backspaceButton = (ImageButton) getMainView().findViewById(R.id.btnbackspace);

            AppCore.getInstance().styleButton(getActivity(), backspaceButton, 0);
            // Theme 22 swaps in a grey backspace icon and changes the search field's text and hint
            // colours.
            if (AppCore.getInstance().getIntSetting(SipSettings.defaultTheme, "theme", false)==22) {
                backspaceButton.setImageResource(R.drawable.btn_backspace_min_txt_grey);
                // The resource colour int is turned into a "#"-prefixed hex string and parsed back
                // into a colour.
                searchEdit.setTextColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.text_color_white_22))));
                searchEdit.setHintTextColor(Color.parseColor("#cccccc"));
            }

            // ContactsClickListener modes: 0 is the permission button, 1 is the online toggle, 2
            // is the backspace button; a long press on backspace uses ContactsLongClickListener
            // mode 0.
            permissionButton.setOnClickListener(new ContactsClickListener(this, 0));
            onlineToggle.setOnClickListener(new ContactsClickListener(this, 1));

            // SearchTextWatcher mode 2 is told about every edit to the search field.
            searchEdit.addTextChangedListener(new SearchTextWatcher(2, this));

            backspaceButton.setOnClickListener(new ContactsClickListener(this, 2));
            backspaceButton.setOnLongClickListener(new ContactsLongClickListener(0, this));

            getListView();
            getListView().setOnItemLongClickListener(new AccountLongClickListener(3, this));
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist StartContactsPage", t);
        }
    }

    public void syncContacts() {
        try {
            // A negative sync mode turns sync off; the same check guards syncContactsEx.
            if (SipSettings.contactSyncMode<0) return;

            AppCore.getInstance().log(1, "EVENT, "+getResources().getString(R.string.sync_toast));
            showToast(getResources().getString(R.string.sync_toast));

            // The sync runs through ReconnectTask mode 5 after the toast has been shown.
            syncTask = new ReconnectTask(5, this);
            syncTask.execute("");
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist SyncContacts", t);
        }
    }

    public void syncContactsEx() {
        try {
            if (SipSettings.contactSyncMode<0) return;

            // An empty list triggers one phonebook reload. If it is still empty after that, an
            // alert is shown and nothing is uploaded.
            if (contactEntries == null || contactEntries.size()<1)
                AppCore.getInstance().reloadPhonebook(""); //reread phonebook
            if (contactEntries == null || contactEntries.size()<1)
            {
                AppCore.getInstance().showAlert(getActivity(), getResources().getString(R.string.sync_alert_title), getResources().getString(R.string.sync_alert_msg), false);
                return;
            }

            AppCore.getInstance().log(3, "EVENT, contactlist SyncContactsEx exec");

            Long.toString(AppCore.getDeviceId());

            int ctCount = 0;
            String contacts = "";

            for (int i=0; i<contactEntries.size(); i++)
            {
                String entry = (String) contactEntries.get(i);
                // Null or blank entries are skipped before the name and id are split.
                if (entry==null || entry.trim().length()<1) continue;
                String name = entry.substring(0, entry.indexOf("[ID_]"));
                String id = entry.substring(entry.indexOf("[ID_]")+5);


                String[][] aliPhones = AppCore.getContactSipUris(id);
                String[][] systemPhones = AppCore.getContactPhones(id);

                // Five number slots per contact. System numbers fill slots in the order 0, 3, 1,
                // 2, 4, and SIP URIs then fill the free ones in the order 0, 1, 2, 4, 3. Numbers
                // beyond five are dropped.
                String[] PNTmp = {"","","","",""};

                // Contacts with neither SIP URIs nor phone numbers are left out of the upload and
                // the count.
                if (name!=null && id!=null && ((aliPhones!=null && aliPhones.length>0) || (systemPhones!=null && systemPhones.length>0)))
                {
                    if (contacts.length()>0) contacts += "\r\n";
                    contacts += name;

                    if (systemPhones != null)
                        for (int j = 0; j < systemPhones.length; j++) {
                            if (systemPhones[j][0] != null && systemPhones[j][0].length() > 0) {
                                if (PNTmp[0].length() < 1)
                                    PNTmp[0] = systemPhones[j][0];
                                else if (PNTmp[3].length() < 1)
                                    PNTmp[3] = systemPhones[j][0];
                                else if (PNTmp[1].length() < 1)
                                    PNTmp[1] = systemPhones[j][0];
                                else if (PNTmp[2].length() < 1)
                                    PNTmp[2] = systemPhones[j][0];
                                else if (PNTmp[4].length() < 1)
                                    PNTmp[4] = systemPhones[j][0];
                            }
                        }
                    if (aliPhones != null)
                        for (int j = 0; j < aliPhones.length; j++) {
                            if (aliPhones[j][0] != null && aliPhones[j][0].length() > 0) {
                                if (PNTmp[0].length() < 1)
                                    PNTmp[0] = aliPhones[j][0];
                                else if (PNTmp[1].length() < 1)
                                    PNTmp[1] = aliPhones[j][0];
                                else if (PNTmp[2].length() < 1)
                                    PNTmp[2] = aliPhones[j][0];
                                else if (PNTmp[4].length() < 1)
                                    PNTmp[4] = aliPhones[j][0];
                                else if (PNTmp[3].length() < 1)
                                    PNTmp[3] = aliPhones[j][0];
                            }
                        }

                    ctCount++;
                    // Each contact line is "name,s0,s1,s2,s3,s4,,,", and lines are joined by CRLF.
                    // For example, system numbers A and B with SIP URI S give "Ann,A,S,,B,,,,".
                    contacts = contacts + "," + PNTmp[0] + "," + PNTmp[1] + "," + PNTmp[2] + "," + PNTmp[3] + "," + PNTmp[4] + ",,,";
                }

            }

            // The remote file name is the username, plus "_" and the sub-account when there is
            // one, URL-encoded, with ".dat" added. For example, "ann" with sub-account "2" gives
            // "ann_2.dat".
            String ftpFileName = AccountInfo.username;
            if (AccountInfo.subAccount.length()>0) ftpFileName += "_"+AccountInfo.subAccount;
            ftpFileName = URLEncoder.encode(ftpFileName);
            ftpFileName += ".dat";
            AppCore.getInstance().log(5, "contactlist SyncContactsEx "+Integer.toString(ctCount)+"; ftpfilename: "+ftpFileName+"; contacts synced: "+contacts.length());

            AppCore.getInstance().encryptText(contacts, "YOUR_CONTACTS_SYNC_KEY");

            // url format: [s]ftp[s]://user:password@host:port/path
            String host = SipSettings.contactSyncUrl.trim();
            host = host.replace("sftp://","");
            host = host.replace("ftps://","");
            host = host.replace("ftp://","");

            String uname = "";
            String pwd = "";
            String path = "";
            int idx = host.indexOf("@");
            // Only an "@" after position 0 splits off credentials. The user is the text before the
            // first ":" and the password is the rest; with no ":" the whole part is the user.
            if (idx > 0) {
                String unamepwd = host.substring(0, idx);
                host = host.substring(idx + 1);
                if (host==null) host = "";
                host = host.trim();

                idx = unamepwd.indexOf(":");
                if (idx > 0) {
                    uname = unamepwd.substring(0, idx).trim();
                    pwd = unamepwd.substring(idx + 1).trim();
                }
                else
                {
                    uname = unamepwd.trim();
                }
                if (uname==null) uname = "";
                if (pwd==null) pwd = "";
            }
            // Everything after the first "/" becomes the remote path. Tracing
            // "user:pw@host:21/dir" gives the user "user", the password "pw", the path "dir" and
            // then the host "host:21".
            idx = host.indexOf("/");
            if (idx > 0) {
                path = host.substring(idx + 1).trim();
                host = host.substring(0, idx);
                if (host==null) host = "";
                host = host.trim();
            }
            String hostname = "";
            String port = "";
            // The first ":" splits the host from the port, so "host:21" gives the hostname "host"
            // and the port "21"; with no ":" the port stays "".
            idx = host.indexOf(":");
            if (idx > 0)
            {
                hostname = host.substring(0, idx);
                port = host.substring(idx + 1);
            }
            else
            {
                hostname = host.trim();
            }
            if (port==null) port = "";
            if (hostname==null) hostname = "";
            port = port.trim();
            host = hostname.trim();

            String fullFileName = ftpFileName;
            if (path.length()>=1)
            {
                // A trailing "/" is added when it is missing, so the path "dir" and the name
                // "ann_2.dat" give "dir/ann_2.dat", and "dir/" is left as it is.
                if (path.lastIndexOf("/")<path.length()-1) path += "/";
                fullFileName = path+ftpFileName;
            }

            // The upload thread is started only when it is not already running. It is owned by the
            // phone service when one exists; otherwise it is started with no owner.
            if (!FtpUploader.running)
            {
                AppCore.getInstance().log(5, "EVENT, SyncContacts start worker thread for ftp upload because it is not running");
                if (PhoneService.instance != null) {
                    PhoneService.instance.uploadThread = new FtpUploader(PhoneService.instance, true, 6);
                    PhoneService.instance.uploadThread.start();
                }
                else
                {
                    FtpUploader fur = new FtpUploader(null, true, 7);
                    fur.start();
                }
            }

            FtpUploader.host = host;
            // 48745 is the default port; it is replaced only by a numeric port parsed from the
            // URL.
            FtpUploader.port = 48745;
            if (port != null && port.length() > 0 && AppCore.isNumeric(port)) FtpUploader.port = AppCore.toInt(port, FtpUploader.port);
            FtpUploader.username = uname;
            FtpUploader.password = pwd;
            FtpUploader.remotePath = fullFileName;
            FtpUploader.content = contacts;
            FtpUploader.taskType = "contactsync";
            FtpUploader.localPath = "";
            FtpUploader.url = SipSettings.contactSyncUrl.trim();
            FtpUploader.isDownload = false;
            // The request flag is set last, after every upload parameter above is in place.
            FtpUploader.startRequested = true;

        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist SyncContactsEx", t);
        }
    }

    /** The contact ("name[ID_]id") whose row menu is open. */
    public String menuEntry = "";

    /** The row menu of a contact (AccountLongClickListener mode 3): call, message, details, edit, delete. */
    public void showContactMenu(int position) {
        try {
            // The entry is stored so that contactMenuClick, called later through
            // DialogItemClickListener mode 3, knows which contact the menu is for; the dialog
            // title is its name part.
            menuEntry = (String) contactEntries.get(position);
            String[] items = {getString(R.string.ct_menu_call), getString(R.string.ct_menu_message), getString(R.string.ct_menu_details), getString(R.string.ct_menu_edit), getString(R.string.ct_menu_delete)};
            new AlertDialog.Builder(getActivity()).setTitle(menuEntry.substring(0, menuEntry.indexOf("[ID_]"))).setItems(items, new DialogItemClickListener(this, items, "", 3)).show();
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist showContactMenu", t);
        }
    }

    /** A row menu item: 0 call and 1 message the contact's first number (SIP URIs first), 2 details, 3 edit, 4 delete. */
    public void contactMenuClick(int item) {
        try {
            String name = menuEntry.substring(0, menuEntry.indexOf("[ID_]")), id = menuEntry.substring(menuEntry.indexOf("[ID_]") + 5);
            String[][] sipUris = AppCore.getContactSipUris(id), phones = AppCore.getContactPhones(id);
            // The number used is the first SIP URI when that array is non-null, otherwise the
            // first phone number, and "" when both are null. With "", items 0 and 1 do nothing.
            String number = sipUris != null ? sipUris[0][0] : phones != null ? phones[0][0] : "";
            if (item == 0 && number.length() > 0) {
                // Starts an audio call with an empty type extra.
                startActivity(new Intent(getActivity(), Call.class).putExtra("number", number).putExtra("type", "").putExtra("isvideocall", "false"));
            } else if (item == 1 && number.length() > 0) {
                startChatActivity("", name, number);
            } else if (item == 2 || item == 3) {
                // Details and edit share the same extras; only the target class differs.
                Intent intent = new Intent(getActivity(), item == 2 ? ContactDetails.class : AddEditContact.class);
                intent.putExtra("contact_id", id);
                intent.putExtra("is_contact", "true");
                intent.putExtra("action", "edit");
                intent.putExtra("name", name);
                startActivity(intent);
            } else if (item == 4) {
                // When the contact list mode is positive, the app's own list is edited and flagged
                // as changed. Otherwise every raw contact whose CONTACT_ID equals the id is
                // deleted from the system provider.
                if (AppCore.getInstance().getContactListMode() > 0) {
                    AppCore.contactList.remove(id);
                    PhoneService.contactListChanged = true;
                }
                else getActivity().getContentResolver().delete(rawContactsUri, android.provider.ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {id});
                // The list is reloaded with the current search text so the deleted row disappears.
                loadTask = new ContactsLoadTask(this);
                loadTask.execute(searchEdit.getText().toString());
            }
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist contactMenuClick", t);
        }
    }

    public View getMainView() {
        try {
            // A null main view is only logged; the caller still gets null.
            if (mainView==null) AppCore.getInstance().log(2, "ERROR, contactlist getFview main view is NULL");

        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist getFview", t);
        }
        return mainView;
    }

    /**
     * step records how far the method got, so an exception log shows the failing stage, for
     * example "populateList 9" while names are being resolved.
     */
    public void populateList() {
        int step = 1;
        String searchStr = null;
        AccountListAdapter listAdapter = null;
        try
        {
            AppCore.getInstance().log(3, "EVENT, contactslist toggle populateList called");

            step = 2;
            searchStr = searchEdit.getText().toString();
            if (searchStr==null) searchStr = "";

            step = 4;
            // A new adapter is bound to rowData right after it is cleared, so the list shows empty
            // before it is rebuilt or if the method returns early.
            listAdapter = new AccountListAdapter(getActivity(), rowData, R.layout.contacts_row, new String[] { "name" }, new int[] { R.id.name }, 5);
            rowData.clear();
            setListAdapter(listAdapter);

            step = 5;
            if (contactEntries==null || contactEntries.size()<=0)
            {
                step = 6;
                emptyView.setVisibility(View.VISIBLE);
                // The empty text tells "no contacts" apart from "no results", depending on whether
                // a search string is present.
                if (searchStr.length()<1)
                    emptyView.setText(R.string.no_contacts);
                else
                    emptyView.setText(R.string.no_results);


                step = 61;
                // The permission button appears only if permission was not already marked as
                // granted, no search is active, the permission mode is 1, and permission has been
                // asked for before.
                if (contactsPermissionState>=0)
                {
                    if (AppCore.getInstance()!=null && searchStr.length()<1 && AppCore.getInstance().getContactsPermissionMode()==1)
                    {
                        if (AppCore.getInstance().wasContactsPermissionAsked())
                        {
                            step = 62;
                            emptyView.setText(R.string.no_contacts_ext);

                            step = 63;
                            contactsPermissionState = 1;
                            permissionButton.setVisibility(View.VISIBLE);
                            permissionButton.setAllCaps(false);
                            permissionButton.setText(R.string.button_contactspermission);
                            permissionButton.setPaintFlags(permissionButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                    }
                }
            }
            else
            {
                step = 7;
                String allowedEntries = AppCore.getInstance().getSetting("servercontacts", false);
                toggleView.setVisibility(View.GONE);
                toggleSpacer.setVisibility(View.GONE);

                step = 8;
                // When server contacts are ready, the setting is read as a comma-separated list.
                // An empty setting, or one made only of commas, returns before any rows are added,
                // so the list stays blank.
                if (serverContactsReady)
                {
                    if (allowedEntries.length()<1) return;
                    String[] allowedNames = allowedEntries.split(",");
                    if (allowedNames==null) return;
                    if (allowedNames.length<1) return;
                    step = 9;

                    ArrayList resolvedNames = new ArrayList();
                    for (int j = 0; j < allowedNames.length; j++) {
                        if (allowedNames[j]==null || allowedNames[j].length()<1) continue;
                        // Each setting entry is resolved to a contact name; unresolved or empty
                        // names are skipped, and resolved names are trimmed before use.
                        String name = Call.resolveContactName(allowedNames[j], false);
                        if (name!=null && name.length()>0) resolvedNames.add(name.trim());
                    }

                    AppCore.getInstance().log(3, "EVENT, contactslist populate servercontacts names.length: " + Integer.toString(resolvedNames.size()));

                    step = 10;
                    // If no names resolve, the shared contactEntries list is emptied, and the
                    // empty view is shown below.
                    if (resolvedNames.size() < 1) contactEntries.clear();
                    else
                    {
                        step = 11;
                        int ci = 0;
                        // Entries are removed in place. The ci-- undoes the next ci++ so the
                        // element that moved into the freed index is checked. For example,
                        // removing index 1 of [A, B, C] checks C at index 1 next.
                        while (ci < contactEntries.size()) {
                            String name = ((String) contactEntries.get(ci)).substring(0, ((String) contactEntries.get(ci)).indexOf("[ID_]"));
                            // Names must match exactly: the trimmed resolved name against the
                            // entry's name before "[ID_]".
                            if (resolvedNames.contains(name) == false) {
                                contactEntries.remove(ci);
                                ci--;
                            }
                            ci++;
                        }
                    }

                    step = 12;
                    if (contactEntries==null || contactEntries.size()<=0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        if (searchStr.length()<1)
                            emptyView.setText(R.string.no_contacts);
                        else
                            emptyView.setText(R.string.no_results);

                        return;
                    }
                }

                step = 13;
                emptyView.setVisibility(View.GONE);
                permissionButton.setVisibility(View.GONE);

                step = 14;
                // One row map is made per entry, holding only the name, in the same order as
                // contactEntries, which onListItemClick and showContactMenu rely on.
                for (int i = 0; i < contactEntries.size(); ++i) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", ((String) contactEntries.get(i)).substring(0, ((String) contactEntries.get(i)).indexOf("[ID_]")));

                    rowData.add(map);
                }

                step = 15;
                // The same adapter is set again so the list redraws with the rows just added to
                // rowData.
                setListAdapter(listAdapter);

                step = 16;
                getListView();

                step = 17;
                getListView().setTextFilterEnabled(false);
            }
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist populateList "+Integer.toString(step), t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Stamps the creation time into the same PhoneService field that onResume updates.
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();

            instance = this;

            AppCore.getInstance().logEvent("EVENT, contactlist created", 5);

            PhoneService.contactsListActive = true;
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onCreate", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mainView = inflater.inflate(R.layout.contacts_list, container, false);
            // AppCore sets up the host activity before the fragment logs and records it.
            AppCore.getInstance().initActivity(getActivity(), "");


            AppCore.getInstance().log(3, "EVENT, contactlist onCreateView");
            tabActivity = (TabAct) getActivity();


            return mainView;
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist onCreateView", t);
        }
        // Reached only after an exception; the fragment then has no view.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onConfigurationChanged", t);
        }
    }


    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();

            // Cleared so that getMainView reports a missing view instead of returning a destroyed
            // one.
            mainView = null;
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(3, "contactlist onDestroyView", t);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (instance==this) instance = null;
            PhoneService.contactsListActive = false;
            AppCore.getInstance().logEvent("EVENT, contactlist destroyed", 5);

            if (loadTask!=null)
            {
                // The task's owner link is removed every time, but the task is cancelled only when
                // the host activity is finishing.
                loadTask.owner = null;
                if (getActivity().isFinishing() && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
                    loadTask.cancel(false);
            }
            loadTask = null;
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onDestroy", t);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            PhoneService.contactsListActive = false;
            // Leaving the list ends any pick in progress, so a later visit opens details again.
            PhoneService.pickMode = false;
            PhoneService.pickAction = "";

            AppCore.getInstance().logEvent("EVENT, contactlist paused", 5);

            // An adapter over the just-cleared rowData empties the visible list while it is
            // paused; onResume then loads it again.
            AccountListAdapter listAdapter = new AccountListAdapter(getActivity(), rowData, R.layout.contacts_row, new String[] { "name" }, new int[] { R.id.name }, 5);
            rowData.clear();
            setListAdapter(listAdapter);

        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "contactlist onpause", t);
        }
    }

}
