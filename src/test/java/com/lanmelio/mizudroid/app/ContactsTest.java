/*
 * Robolectric tests of the contacts screens: the contacts tab of TabAct, ContactDetails and
 * AddEditContact. They run over stubs.ContactsProvider, installed under its authority.
 * setUpContacts and addContact are static, so ChatTest uses them too. addContact writes a raw
 * contact with data rows the way ContactsContract expects. openTab builds TabAct, switches to the
 * contacts tab and keeps the ContactsList fragment, whose adapter rows() reads. The tests drive
 * the menus, dialogs, long presses and pick modes. They check the shown names, AppCore's contact
 * lookups, files and activity results. tearDown resets the sort, filter and list-mode settings and
 * the static presence and contact lists.
 */
package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import lib.core.AppCore;
import stubs.ContactsProvider;

/** The contacts through the contacts tab in TabAct, ContactDetails and AddEditContact, over the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class ContactsTest {
    // Read and write are granted or denied together, and this same array is handed to
    // onRequestPermissionsResult.
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    ActivityController<TabAct> tab;
    TabAct act;
    ContactsList list;

    /** The provider stand-in, the contacts permission granted or not, fresh contact state, tasks run at once. */
    public static void setUpContacts(boolean granted) {
        // Every resolver call to the provider's authority goes to ContactsProvider for the rest of
        // the test.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // AsyncTasks run at once on the calling thread, so the contact loading finishes inside the
        // click or idle that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        // Static permission and pick flags are reset, so each test's permission request and list
        // mode start over.
        AppCore.contactsPermissionAsked = false;
        ContactsList.contactsPermissionState = 0;
        PhoneService.pickMode = false;
    }

    /** Inserts a contact as the system's contacts app would: a raw contact with a name, phone numbers and SIP URIs ("sip:..."). */
    public static String addContact(String name, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty raw contact; its id is the last path segment of the returned URI.
        Uri raw = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        ContentValues v = new ContentValues();
        // v is reused for every data row, so RAW_CONTACT_ID stays set, and MIMETYPE and DATA1 are
        // overwritten for each number.
        v.put(Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, v);
        for (String number : numbers) {
            v.put(Data.MIMETYPE, number.startsWith("sip:") ? Im.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            v.put(Data.DATA1, number);
            resolver.insert(Data.CONTENT_URI, v);
        }
        // The raw contact id, which ContactDetails later receives as contact_id.
        return raw.getLastPathSegment();
    }

    @Before
    public void setUp() {
        setUpContacts(true);
    }

    @After
    public void tearDown() {
        AppCore.getInstance().saveSetting("sortcontacts", "");
        AppCore.getInstance().saveSetting("filtercontacts", "");
        PhoneService.presences.clear();
        AppCore.getInstance().saveSetting("contactlistmode", "");
        AppCore.contactList.clear();
    }

    void openTab() {
        tab = Robolectric.buildActivity(TabAct.class).setup();
        act = tab.get();
        // The tab switch is only applied after idling, so the fragment is looked up by tag only
        // once idle() has run.
        act.tabHost.setCurrentTabByTag("contacts");
        idle();
        list = (ContactsList) act.getSupportFragmentManager().findFragmentByTag("contacts");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> rows() {
        ListAdapter adapter = list.getListAdapter();
        List<String> names = new ArrayList<String>();
        // Each adapter item is a map, and the shown name is under "name".
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) ((Map) adapter.getItem(i)).get("name"));
        return names;
    }

    void clickRow(int position) {
        // Measure and layout create the child views, so getChildAt(position) is not null; position
        // is also passed as the row id.
        list.getListView().measure(0, 0);
        list.getListView().layout(0, 0, 480, 800);
        list.onListItemClick(list.getListView(), list.getListView().getChildAt(position), position, position);
        idle();
    }

    @Test
    public void listsSortedByNameAndSearchNarrowsIt() {
        addContact("Carol Adams", "300");
        addContact("alice Zed", "100");
        addContact("Bob Young", "sip:bob@127.0.0.1");
        openTab();
        // The name sort ignores case: "alice Zed" comes before "Bob Young".
        assertEquals(List.of("alice Zed", "Bob Young", "Carol Adams"), rows());

        // "o" matches Bob Young and Carol Adams but not alice Zed.
        list.searchEdit.setText("o");
        idle();
        assertEquals(List.of("Bob Young", "Carol Adams"), rows());
        list.searchEdit.setText("xyz");
        idle();
        assertEquals(0, rows().size());
        // A search with no match shows the no_results text in the empty view.
        assertEquals(act.getString(R.string.no_results), list.emptyView.getText().toString());
    }

    /** Picks item which of the single-choice dialog on screen. */
    static void choose(int which) {
        // Takes the most recent dialog, clicks the item and idles, so the list refresh runs.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    @Test
    public void sortAndFilterFollowTheDialogs() {
        addContact("Carol Adams", "300");
        addContact("Dave Bond");
        addContact("alice Zed", "100");
        openTab();
        // Dave Bond has no number, so the default filter hides him until "all" is chosen.
        assertEquals(List.of("alice Zed", "Carol Adams"), rows()); // important (default): only contacts with a number

        shadowOf(act).clickMenuItem(R.id.menu_contacts_filter);
        choose(0); // all
        assertEquals(List.of("alice Zed", "Carol Adams", "Dave Bond"), rows());

        shadowOf(act).clickMenuItem(R.id.menu_contacts_sort);
        choose(2); // by surname
        // Item 2 is stored as "3", so the stored sort value is not the item index; by surname the
        // order becomes Adams, Bond, Zed.
        assertEquals("3", AppCore.getInstance().getSetting("sortcontacts", false));
        assertEquals(List.of("Carol Adams", "Dave Bond", "alice Zed"), rows());

        // A presence of "3" passes the online filter and "0" does not, so only Carol (300) stays;
        // Dave has no number to match.
        PhoneService.presences.put("300", "3"); // busy, but online
        PhoneService.presences.put("100", "0");
        shadowOf(act).clickMenuItem(R.id.menu_contacts_filter);
        choose(2); // online
        assertEquals(List.of("Carol Adams"), rows());
    }

    @Test
    public void detailsShowNumbersAndOpenHistory() {
        String id = addContact("Erin", "sip:erin@127.0.0.1", "555");
        openTab();
        clickRow(0);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(id, intent.getStringExtra("contact_id"));
        // Pausing and stopping the tab stands for the details screen covering it, so restart and
        // resume can later run the lifecycle of coming back.
        tab.pause().stop(); // covered by the details screen
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, intent).setup().get();
        assertEquals("Erin", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        // One row per number or URI: the SIP URI first, then 555.
        assertEquals(2, details.numbersLayout.getChildCount());
        View row = details.numbersLayout.getChildAt(1);
        assertEquals("555", ((TextView) row.findViewById(R.id.details_number)).getText().toString());
        row.findViewById(R.id.details_call).performClick();
        assertEquals("555", shadowOf(details).getNextStartedActivity().getStringExtra("number"));

        details.findViewById(R.id.details_history).performClick();
        // History sets the call-log filter to all the contact's numbers joined by commas and
        // finishes the details screen.
        assertEquals("sip:erin@127.0.0.1,555", PhoneService.callLogNumberFilter);
        assertTrue(details.isFinishing());
        tab.restart().resume();
        idle();
        // On resume, TabAct has switched to the call log tab, and the CallLogList fragment fills
        // its content.
        assertEquals("calllog", act.tabHost.getCurrentTabTag());
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.tab_realcontent) instanceof CallLogList);
    }

    @Test
    public void pickForTransferReturnsTheNumber() {
        addContact("Frank", "777");
        // The static pick flags make TabAct act as the picker that Call opens for a transfer.
        PhoneService.pickMode = true;
        PhoneService.pickAction = "transfer";
        openTab(); // the pick opens TabAct on the contacts tab
        clickRow(0);
        // A single number is returned at once as transfer_number, with no chooser, and TabAct
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("777", shadowOf(act).getResultIntent().getStringExtra("transfer_number"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void pickWithSeveralNumbersOpensTheChooser() {
        addContact("Gina", "sip:gina@127.0.0.1", "888");
        PhoneService.pickMode = true;
        PhoneService.pickAction = "newcall";
        openTab();
        clickRow(0);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Two numbers open a chooser with two items; item 1 is 888, returned as newcall_number for
        // the "newcall" action.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("888", shadowOf(act).getResultIntent().getStringExtra("newcall_number"));
    }

    @Test
    public void permissionIsAskedAndItsGrantLoadsTheList() {
        setUpContacts(false);
        addContact("Hank", "999");
        openTab();
        assertEquals(0, rows().size());
        // The contacts permission is requested with code 13 as soon as the tab opens without it.
        assertEquals(13, shadowOf(act).getLastRequestedPermission().requestCode);
        // Results of -1 mean denied; the list stays empty and shows the no_contacts_ext text.
        act.onRequestPermissionsResult(13, PERMISSIONS, new int[] {-1, -1}); // denied: the button asks again
        idle();
        assertEquals(act.getString(R.string.no_contacts_ext), list.emptyView.getText().toString());
        // With the rationale flag set, the permission button only shows a toast. The same request
        // object stays the last one, until the looper runs 3 seconds on and the request is made
        // again.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        Object asked = shadowOf(act).getLastRequestedPermission();
        list.permissionButton.performClick();
        assertEquals(" Contacts access permission required!", ShadowToast.getTextOfLatestToast());
        assertTrue(asked == shadowOf(act).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(asked != shadowOf(act).getLastRequestedPermission()); // asked again after 3 s

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Results of 0 mean granted; the list loads Hank and the static permission state becomes
        // -1.
        act.onRequestPermissionsResult(13, PERMISSIONS, new int[] {0, 0});
        idle();
        assertEquals(List.of("Hank"), rows());
        assertEquals(-1, ContactsList.contactsPermissionState);
    }

    // Formats each row as its first field, followed by "/" and the second field when the row has
    // more than two fields. A null array gives an empty list.
    static List<String> column(String[][] rows) {
        List<String> values = new ArrayList<String>();
        // The null check sits inside the loop condition, so a null rows array gives no pass
        // instead of an exception.
        for (int i = 0; rows != null && i < rows.length; i++) values.add(rows[i][0] + (rows[i].length > 2 ? "/" + rows[i][1] : ""));
        return values;
    }

    AddEditContact editor() {
        // The editor is built from the intent TabAct started last, whether from the menu, a long
        // press or startAddContact.
        return Robolectric.buildActivity(AddEditContact.class, shadowOf(act).getNextStartedActivity()).setup().get();
    }

    @Test
    public void addEditAndDeleteAContact() {
        openTab();
        shadowOf(act).clickMenuItem(R.id.menu_contacts_add);
        AddEditContact edit = editor();
        edit.nameEdit.setText("Ivy Stone");
        edit.phoneEdit0.setText("111");
        edit.addPhoneButton.performClick();
        // Item 2 of the type dialog is saved as type 3 for 222, while 111 keeps type 2; the column
        // check below shows both.
        choose(2); // the new number's type: work
        edit.phoneEdit1.setText("222");
        edit.addSipuriButton.performClick();
        edit.sipuriEdit0.setText("sip:ivy@127.0.0.1");
        edit.saveButton.performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Contact saved", ShadowToast.getTextOfLatestToast());
        list.searchEdit.setText("");
        idle();
        assertEquals(List.of("Ivy Stone"), rows());
        // Each entry string carries the contact id after the 5-character "[ID_]" marker.
        String entry = (String) ContactsList.contactEntries.get(0), id = entry.substring(entry.indexOf("[ID_]") + 5);
        assertEquals(List.of("111/2", "222/3"), column(AppCore.getContactPhones(id)));
        assertEquals(List.of("sip:ivy@127.0.0.1"), column(AppCore.getContactSipUris(id)));

        // A long press on row 0 opens the row menu; item 3 is edit and item 4 is delete.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        choose(3); // edit
        edit = editor();
        // A second contact named Ivy Stone is added while the editor is open, so after the rename
        // the list shows both names.
        addContact("Ivy Stone", "999"); // another contact of the old name keeps it
        assertEquals("222", edit.phoneEdit1.getText().toString());
        edit.nameEdit.setText("Ivy Rock");
        // Removing phone row 1 and adding a phone again reuses phoneEdit1; item 3 saves 333 as
        // type 7.
        edit.phoneRemoveButton1.performClick();
        edit.addPhoneButton.performClick(); // reuses the removed row
        choose(3);
        edit.phoneEdit1.setText("333");
        edit.saveButton.performClick();
        list.searchEdit.setText("");
        idle();
        assertEquals(List.of("Ivy Rock", "Ivy Stone"), rows());
        assertEquals(List.of("111/2", "333/7"), column(AppCore.getContactPhones(id)));

        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        choose(4); // delete
        assertEquals(List.of("Ivy Stone"), rows());
        // After the delete, the contact id has no phones left (null).
        assertEquals(null, AppCore.getContactPhones(id));
    }

    @Test
    public void emptyContactIsRefusedWithAnAlert() {
        openTab();
        list.startAddContact();
        AddEditContact edit = editor();
        // Empty name and number are refused: an alert with the contact_name message appears, and
        // OK closes it while the editor stays open.
        edit.phoneEdit0.setText("");
        edit.saveButton.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.contact_name), shadowOf(alert).getMessage().toString());
        assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!alert.isShowing() && !edit.isFinishing());
    }

    @Test
    public void ownListIsKeptInTheAppsFiles() throws Exception {
        // List mode "1" keeps the contacts in contactlist.txt in the app's files instead of the
        // provider.
        AppCore.getInstance().saveSetting("contactlistmode", "1");
        openTab();
        list.startAddContact();
        AddEditContact edit = editor();
        edit.nameEdit.setText("Lou");
        edit.phoneEdit0.setText("444");
        edit.saveButton.performClick();
        list.searchEdit.setText("");
        idle();
        assertEquals(List.of("Lou"), rows());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contactlist.txt");
        // The saved line begins with the tab-separated fields 1, Lou, 444, 2 and 0.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("1\tLou\t444\t2\t0\t"));

        // Clearing the static list means the name lookup and the refreshed list must read the file
        // back.
        AppCore.contactList.clear(); // as after a restart: read back from the file
        assertEquals("Lou", Call.resolveContactName("444", false));
        list.searchEdit.setText("");
        idle();
        assertEquals(List.of("Lou"), rows());
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
        // Delete also works for a contact of this list that has a number and no SIP URI.
        choose(4); // delete, from the row menu of a contact with a number and no SIP URI
        assertEquals(0, rows().size());
    }
}
