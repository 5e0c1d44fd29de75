/*
 * Android activity that adds a new contact or edits an existing one. It has a name field, ten
 * fixed phone rows and five fixed SIP URI rows, which are shown or hidden rather than created. A
 * static initializer resolves the contacts-provider URIs, column names and type constants, through
 * reflection on API level 5 and above or from the legacy Contacts provider below it. onCreate
 * binds the views and listeners, reads the intent's "action" extra and calls populateData last to
 * fill the rows. Each row carries hidden id and flag labels that the add, remove and text-change
 * listeners maintain. Saving, from the button, the menu or Back, gathers the visible rows and
 * writes them either to AppCore's own contact list or to the provider, row by row from the flags
 * when editing and all at once when adding.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.core.AppCore;

/**
 * All view references are public fields bound once in onCreate and are null until then, so any
 * method that touches them, including the save and form-reading methods, must run after onCreate
 * has completed.
 */
public class AddEditContact extends MyBaseActivity
{
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points at this object, so
	 * destroying an older instance does not clear a newer one.
	 */
	public static AddEditContact instance=null;
	public EditText nameEdit = null;
	/**
	 * Row k of the phone list is the group of fields whose names end in digit k (type button,
	 * remove button, edit field, id label, flag label, layout); the five SIP URI rows follow the
	 * same scheme without a type button.
	 */
	public Button phoneTypeButton0 = null;
	public Button phoneTypeButton1 = null;
	public Button phoneTypeButton2 = null;
	public Button phoneTypeButton3 = null;
	public Button phoneTypeButton4 = null;
	public Button phoneTypeButton5 = null;
	public Button phoneTypeButton6 = null;
	public Button phoneTypeButton7 = null;
	public Button phoneTypeButton8 = null;
	public Button phoneTypeButton9 = null;
	public ImageButton phoneRemoveButton0 = null;
	public ImageButton phoneRemoveButton1 = null;
	public ImageButton phoneRemoveButton2 = null;
	public ImageButton phoneRemoveButton3 = null;
	public ImageButton phoneRemoveButton4 = null;
	public ImageButton phoneRemoveButton5 = null;
	public ImageButton phoneRemoveButton6 = null;
	public ImageButton phoneRemoveButton7 = null;
	public ImageButton phoneRemoveButton8 = null;
	public ImageButton phoneRemoveButton9 = null;
	public ImageButton sipuriRemoveButton0 = null;
	public ImageButton sipuriRemoveButton1 = null;
	public ImageButton sipuriRemoveButton2 = null;
	public ImageButton sipuriRemoveButton3 = null;
	public ImageButton sipuriRemoveButton4 = null;
	public EditText phoneEdit0 = null;
	public EditText phoneEdit1 = null;
	public EditText phoneEdit2 = null;
	public EditText phoneEdit3 = null;
	public EditText phoneEdit4 = null;
	public EditText phoneEdit5 = null;
	public EditText phoneEdit6 = null;
	public EditText phoneEdit7 = null;
	public EditText phoneEdit8 = null;
	public EditText phoneEdit9 = null;
	public EditText sipuriEdit0 = null;
	public EditText sipuriEdit1 = null;
	public EditText sipuriEdit2 = null;
	public EditText sipuriEdit3 = null;
	public EditText sipuriEdit4 = null;
	/**
	 * Holds the provider row id of a number loaded in edit mode, or stays empty for a row first
	 * used in this session; chooseDbOperationOnEditPhone needs it to update or delete the stored
	 * row.
	 */
	public TextView phoneIdLabel0 = null;
	public TextView phoneIdLabel1 = null;
	public TextView phoneIdLabel2 = null;
	public TextView phoneIdLabel3 = null;
	public TextView phoneIdLabel4 = null;
	public TextView phoneIdLabel5 = null;
	public TextView phoneIdLabel6 = null;
	public TextView phoneIdLabel7 = null;
	public TextView phoneIdLabel8 = null;
	public TextView phoneIdLabel9 = null;
	/**
	 * Text is "insert", "update", "delete" or empty. The add and remove listeners and the watcher
	 * from setFlagForFields set it, and saveEditedContact reads it through
	 * chooseDbOperationOnEditPhone to pick the provider operation; an empty flag means the row is
	 * left alone.
	 */
	public TextView phoneFlag0 = null;
	public TextView phoneFlag1 = null;
	public TextView phoneFlag2 = null;
	public TextView phoneFlag3 = null;
	public TextView phoneFlag4 = null;
	public TextView phoneFlag5 = null;
	public TextView phoneFlag6 = null;
	public TextView phoneFlag7 = null;
	public TextView phoneFlag8 = null;
	public TextView phoneFlag9 = null;
	public TextView sipuriIdLabel0 = null;
	public TextView sipuriIdLabel1 = null;
	public TextView sipuriIdLabel2 = null;
	public TextView sipuriIdLabel3 = null;
	public TextView sipuriIdLabel4 = null;
	public TextView sipuriFlag0 = null;
	public TextView sipuriFlag1 = null;
	public TextView sipuriFlag2 = null;
	public TextView sipuriFlag3 = null;
	public TextView sipuriFlag4 = null;
	/**
	 * Visibility is what makes a row count: getFormPhoneData reads only VISIBLE rows, and the add
	 * listener and populateData take the first GONE row as the free slot.
	 */
	public LinearLayout phoneLayout0 = null;
	public LinearLayout phoneLayout1 = null;
	public LinearLayout phoneLayout2 = null;
	public LinearLayout phoneLayout3 = null;
	public LinearLayout phoneLayout4 = null;
	public LinearLayout phoneLayout5 = null;
	public LinearLayout phoneLayout6 = null;
	public LinearLayout phoneLayout7 = null;
	public LinearLayout phoneLayout8 = null;
	public LinearLayout phoneLayout9 = null;
	public LinearLayout sipuriLayout0 = null;
	public LinearLayout sipuriLayout1 = null;
	public LinearLayout sipuriLayout2 = null;
	public LinearLayout sipuriLayout3 = null;
	public LinearLayout sipuriLayout4 = null;
	/**
	 * Contact id string from the "contact_id" extra in edit mode; it keys the provider queries
	 * and, in list mode, the entry in AppCore.contactList. It stays "" in add mode.
	 */
	public String contactId = "";
	public String originalName = "";
	/**
	 * Number or address from the "numbertoadd" extra in add mode; populateData puts it in phone
	 * row 0 when isPhoneNumber accepts it, otherwise in SIP row 0.
	 */
	public String numberToAdd = "";
	/**
	 * Copy of the "name" extra, used to prefill the name field, to start originalSnapshot and as
	 * the match value in the API 5+ display-name update.
	 */
	public String initialName = "";
	public Button saveButton = null;
	public Button revertButton = null;   
	/**
	 * The open type picker; its choice listener dismisses it through this field and then nulls it.
	 */
	public AlertDialog typeDialog = null;
	public ImageButton addPhoneButton = null;
	public ImageButton addSipuriButton = null;
	/**
	 * Name followed by every loaded number and SIP URI, in the same order that saveContact builds
	 * currentSnapshot, so an unchanged form gives equal strings. For example, name "Ann" with one
	 * phone "123" gives "Ann123"; changing the phone to "124" makes currentSnapshot "Ann124" and
	 * the saved toast appears.
	 */
	public String originalSnapshot = "";
	public String currentSnapshot = "";
	/**
	 * "add" or "edit" from the intent; onCreate finishes the screen for any other non-empty value,
	 * and saveContact and setFlagForFields branch on it.
	 */
	public String action = "";


	/**
	 * API level read once at class load; every provider call branches on it at 5, using
	 * ContactsContract names from 5 up and the legacy Contacts provider below.
	 */
	public static int sdkVersion;
	/**
	 * Numeric phone types, taken by reflection from ContactsContract.CommonDataKinds.Phone on API
	 * 5+ or from Contacts.Phones below; fillPhoneLayout and getPhoneType translate between these
	 * numbers and the localized labels on the type buttons.
	 */
	public static int phoneTypeHome;
	public static int phoneTypeMobile;
	public static int phoneTypeWork;
	public static int phoneTypeOther; 
	public static int phoneTypeFaxHome;
	public static int phoneTypeFaxWork;
	public static int phoneTypePager;
	/**
	 * MIME type and column names for phone data rows; they are set only on API 5+ and stay ""
	 * below, where the legacy Contacts.Phones names are used directly.
	 */
	public static String phoneContentItemType = "";
	public static String phoneNumberColumn = "";
	public static String phoneTypeColumn = "";
	
	/**
	 * Base URI of phone data rows; deletePhone and updatePhone append a row id to it to address a
	 * single number.
	 */
	public static Uri phoneContentUri = null;

	/**
	 * Account columns of a raw contact; insertContactNewApi puts null into both, so the new raw
	 * contact belongs to no account.
	 */
	public static String rawContactAccountType = ""; 
	public static String rawContactAccountName = ""; 
	
	/**
	 * RawContacts table. rawContactIdColumn holds its CONTACT_ID column (the aggregate contact)
	 * and rawContactKeyColumn its _ID, which insertPhone and insertSipuri look up from contactId
	 * before adding data rows.
	 */
	public static Uri rawContactsUri = null;
	public static String rawContactIdColumn = "";
	public static String rawContactKeyColumn = "";

	/**
	 * Data table URI plus its raw-contact-id and MIME type columns; it is used for the name
	 * insert, for SIP row update and delete by id, and for the display-name update.
	 */
	public static Uri dataUri = null;
	public static String dataRawContactIdColumn = "";
	public static String dataMimetypeColumn = "";
	
	/**
	 * Path segment appended to a raw contact URI to insert data rows beneath it. It comes from
	 * Contacts.Data and is set only on API 5+.
	 */
	public static String contactDataDirectory = "";
	public static String nameContentItemType = "";
	public static String nameDisplayNameColumn = "";
	
	/**
	 * IM data kind fields. SIP URIs are stored as IM rows of type other with protocol Jabber.
	 * Below API 5 only imDataColumn and imTypeColumn are set, from ContactMethods.
	 */
	public static int imTypeOther;
	public static String imDataColumn = "";
	public static String imTypeColumn = "";
	public static String imContentItemType = "";
	public static String imProtocolColumn = "";
	public static int imProtocolJabber;
		
	/**
	 * Reflection lets the class load where ContactsContract does not exist. Fields are assigned in
	 * order inside one try, so if a class or field is missing, the assignments after it keep their
	 * defaults (0, "" or null), and the failure is logged.
	 */
	static
	{
		
		// Decides which branch fills the constants; nothing re-reads the level later, so the
		// choice holds for the life of the process.
		sdkVersion = SipSettings.getApiLevel();
		if (sdkVersion >= 5)
		{
			try 
			{
				Class<?> nhcClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
				Field f;

				f = nhcClass.getField("TYPE_HOME");
				phoneTypeHome = (Integer) f.get(nhcClass);
				
				f = nhcClass.getField("TYPE_MOBILE");
				phoneTypeMobile = (Integer) f.get(nhcClass);

				f = nhcClass.getField("TYPE_WORK");
				phoneTypeWork = (Integer) f.get(nhcClass);

				f = nhcClass.getField("TYPE_OTHER");
				phoneTypeOther = (Integer) f.get(nhcClass);

				f = nhcClass.getField("TYPE_FAX_HOME");
				phoneTypeFaxHome = (Integer) f.get(nhcClass);

				f = nhcClass.getField("TYPE_FAX_WORK");
				phoneTypeFaxWork = (Integer) f.get(nhcClass);

				f = nhcClass.getField("TYPE_PAGER");
				phoneTypePager = (Integer) f.get(nhcClass);

				f = nhcClass.getField("CONTENT_ITEM_TYPE");
				phoneContentItemType = (String) f.get(nhcClass);
				
				f = nhcClass.getField("NUMBER");
				phoneNumberColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("TYPE");
				phoneTypeColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("CONTENT_URI");
				phoneContentUri = (Uri) f.get(nhcClass);
				
				// The raw contact names are what insertPhone and insertSipuri need to go from an
				// aggregate contact id to a raw contact id.
				nhcClass = Class.forName("android.provider.ContactsContract$RawContacts");

				f = nhcClass.getField("ACCOUNT_TYPE");
				rawContactAccountType = (String) f.get(nhcClass);

				f = nhcClass.getField("ACCOUNT_NAME");
				rawContactAccountName = (String) f.get(nhcClass);

				f = nhcClass.getField("CONTENT_URI");
				rawContactsUri = (Uri) f.get(nhcClass);

				f = nhcClass.getField("CONTACT_ID");
				rawContactIdColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("_ID");
				rawContactKeyColumn = (String) f.get(nhcClass);
				
				// Data.CONTENT_URI addresses any single data row by its id, whatever its kind;
				// that is how SIP rows are updated and deleted.
				nhcClass = Class.forName("android.provider.ContactsContract$Data");

				f = nhcClass.getField("CONTENT_URI");
				dataUri = (Uri) f.get(nhcClass);

				f = nhcClass.getField("RAW_CONTACT_ID");
				dataRawContactIdColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("MIMETYPE");
				dataMimetypeColumn = (String) f.get(nhcClass);
				
				nhcClass = Class.forName("android.provider.ContactsContract$Data");
				Uri tmpPhoneContentUri = (Uri) nhcClass.getField("CONTENT_URI").get(nhcClass);
				String tmpRawContactIdColumn = (String) nhcClass.getField("CONTACT_ID").get(nhcClass);
				String tmpDataMimetypeColumn = (String) nhcClass.getField("MIMETYPE").get(nhcClass);

				// CONTENT_DIRECTORY is read from Contacts.Data but is appended to raw contact URIs
				// in insertPhone, insertSipuri and insertContactNewApi.
				nhcClass = Class.forName("android.provider.ContactsContract$Contacts$Data");
				f = nhcClass.getField("CONTENT_DIRECTORY");
				contactDataDirectory = (String) f.get(nhcClass);

				
				// StructuredName supplies the MIME type and display-name column used both to
				// create a new contact's name row and to rename an edited one.
				nhcClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
				
				f = nhcClass.getField("CONTENT_ITEM_TYPE");
				nameContentItemType = (String) f.get(nhcClass);

				f = nhcClass.getField("DISPLAY_NAME");
				nameDisplayNameColumn = (String) f.get(nhcClass);
				
				
				nhcClass = Class.forName("android.provider.ContactsContract$Contacts");
				Uri contactsUri = (Uri) nhcClass.getField("CONTENT_URI").get(nhcClass);
				String lookupKeyColumn = (String) nhcClass.getField("LOOKUP_KEY").get(nhcClass);
				
				
				// SIP URIs are written as IM rows, so the IM data, type and protocol columns and
				// the TYPE_OTHER and PROTOCOL_JABBER values come from here.
				nhcClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
				
				f = nhcClass.getField("DATA");
				imDataColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("TYPE");
				imTypeColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("TYPE_OTHER");
				imTypeOther = (Integer) f.get(nhcClass);
				
				f = nhcClass.getField("CONTENT_ITEM_TYPE");
				imContentItemType = (String) f.get(nhcClass);

				
				f = nhcClass.getField("PROTOCOL");
				imProtocolColumn = (String) f.get(nhcClass);

				f = nhcClass.getField("PROTOCOL_JABBER");
				imProtocolJabber = (Integer) f.get(nhcClass);
				
			} 
			catch (Throwable ex) 
			{
				AppCore.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: "+ex.toString());
			}
		}
		else
		{
			// Legacy branch: the phone type constants come directly from Contacts.Phones. The API
			// 5+ URIs and column names stay empty, so the code that uses them always checks
			// sdkVersion first.
			phoneTypeHome = Contacts.Phones.TYPE_HOME;  
			phoneTypeMobile = Contacts.Phones.TYPE_MOBILE;
			phoneTypeWork = Contacts.Phones.TYPE_WORK;
			phoneTypeOther = Contacts.Phones.TYPE_OTHER; 
			phoneTypeFaxHome = Contacts.Phones.TYPE_FAX_HOME;
			phoneTypeFaxWork = Contacts.Phones.TYPE_FAX_WORK;
			phoneTypePager = Contacts.Phones.TYPE_PAGER;
			
			Uri sipurisUri = Contacts.ContactMethods.CONTENT_URI;
			imDataColumn = Contacts.ContactMethods.DATA;
			imTypeColumn = Contacts.ContactMethods.TYPE;
		}
	}	
	
	
	
	/**
	 * super.onResume runs first; the editor is then marked visible in PhoneService and the resume
	 * time is recorded with elapsedRealtime.
	 */
	@Override
	public final void onResume() 
	{
		try
		{
			super.onResume();
			PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
			PhoneService.contactEditorVisible = true;
			AppCore.getInstance().logEvent("EVENT, addeditcontact resumed",5);
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact onResume", ex);
		}
	}

	/**
	 * Every touch or key press refreshes PhoneService.lastUserInteractionTime. elapsedRealtime
	 * counts from boot and is unaffected by changes to the wall clock.
	 */
	@Override
	public final void onUserInteraction() 
	{
		try
		{
			PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();        
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact onUserInteraction", ex);
		}
	}

	/**
	 * Modal warning with a single OK button. Because it is not cancelable, Back does not close it
	 * and only OK dismisses it; the save methods use it to refuse an empty form.
	 */
	public final void showAlert(String title, String message)
	{
		try 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DismissListener());
			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.icon_warning); 
			alert.show();
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact AlertWindow", ex);
		}
	}

	/**
	 * Maps one phone row's flag onto provider calls while saving an edit. "insert" with an empty
	 * id calls insertPhone; "insert" with id "42" calls deletePhone("42") and then insertPhone;
	 * "update" with an id calls updatePhone; "delete" with an id calls deletePhone. An empty flag,
	 * or update or delete without an id, does nothing.
	 */
	public final void chooseDbOperationOnEditPhone(TextView flag, TextView id, EditText nr, String type)
	{
		try
		{
			String flagValue = flag.getText().toString();
			String idValue = id.getText().toString();

			if (flagValue != null)
			{
				// a removed row that "add" reused still holds the id of the provider row to delete
				if (flagValue.equals("insert") && idValue != null && idValue.length() > 0) deletePhone(idValue);
				if (flagValue.equals("insert"))
					insertPhone(nr, type);
				else if (flagValue.equals("update") && idValue != null && idValue.length() > 0)
					updatePhone(nr, type, idValue);
				else if (flagValue.equals("delete") && idValue != null && idValue.length() > 0)
					deletePhone(idValue);
			}
		} 
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact ChooseDbOperationOnEditPhone", ex);
		}
	}

	/**
	 * Same dispatch as for phone rows, applied to one SIP row, with one extra step before the
	 * provider write described below.
	 */
	public final void chooseDbOperationOnEditSipuri(TextView nrflag, TextView nrid, EditText nr, String name)
	{
		try
		{
			String flagValue = nrflag.getText().toString();
			String idValue = nrid.getText().toString();

			if (flagValue != null)
			{
				// For insert and update with a non-empty address and name,
				// AppCore.storeContactName records the name against the trimmed address before the
				// provider write, whatever that write's outcome.
				String nrs = nr.getText().toString();
				if (nrs != null && nrs.length() > 0 && name.length()>0 && (flagValue.equals("insert") || flagValue.equals("update")))
					AppCore.getInstance().storeContactName(nrs.trim(), name);

				if (flagValue.equals("insert") && idValue != null && idValue.length() > 0) deleteSipuri(idValue);
				if (flagValue.equals("insert"))
					insertSipuri(nr);
				else if (flagValue.equals("update") && idValue != null && idValue.length() > 0)
					updateSipuri(nr, idValue);
				else if (flagValue.equals("delete") && idValue != null && idValue.length() > 0)
					deleteSipuri(idValue);
			}
		} 
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact ChooseDbOperationOnEditSipuri", ex);
		}
	}   

	/**
	 * Opens a single-choice list of the seven localized type labels with the entry matching the
	 * button's current text preselected; unmatched text preselects index 0, Home. A pick writes
	 * that label onto the button, and getPhoneType later turns the label back into a number, so
	 * the item order, the checked indexes and the switch cases must stay in step.
	 */
	public final void chooseType(final Button nts)
	{
		try 
		{
			AppCore.getInstance().log(5, "EVENT, addeditcontact ChooseType onclick");
			String dialogTitle = this.getResources().getString(R.string.contact_alert_title);
			int checked = 0;

			final CharSequence[] items = {getResources().getString(R.string.home), getResources().getString(R.string.mobile), getResources().getString(R.string.work), getResources().getString(R.string.other), getResources().getString(R.string.fax_home),
					getResources().getString(R.string.fax_work), getResources().getString(R.string.pager)};

			// Labels are compared as trimmed strings against the resources, so the button must
			// hold exactly one of the seven resource strings to be recognised.
			String nlt = nts.getText().toString().trim();

			if (nlt.equals(this.getResources().getString(R.string.home)))
				checked = 0;
			else if (nlt.equals(this.getResources().getString(R.string.mobile)))
				checked = 1;
			else if (nlt.equals(this.getResources().getString(R.string.work)))
				checked = 2;
			else if (nlt.equals(this.getResources().getString(R.string.other)))
				checked = 3;
			else if (nlt.equals(this.getResources().getString(R.string.fax_home)))
				checked = 4;
			else if (nlt.equals(this.getResources().getString(R.string.fax_work)))
				checked = 5;
			else if (nlt.equals(this.getResources().getString(R.string.pager)))
				checked = 6;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);      
			builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:                        
						nts.setText(AddEditContact.this.getResources().getString(R.string.home)); 
						break;
					case 1:
						nts.setText(AddEditContact.this.getResources().getString(R.string.mobile));
						break;
					case 2:
						nts.setText(AddEditContact.this.getResources().getString(R.string.work));
						break;
					case 3:
						nts.setText(AddEditContact.this.getResources().getString(R.string.other));
						break;
					case 4:
						nts.setText(AddEditContact.this.getResources().getString(R.string.fax_home));
						break;
					case 5:
						nts.setText(AddEditContact.this.getResources().getString(R.string.fax_work));
						break;
					case 6:
						nts.setText(AddEditContact.this.getResources().getString(R.string.pager));
						break;

					default:
						// An index outside the seven items leaves both the button text and the
						// dialog as they are.
						return;
					}
					// Dismisses through the field rather than the callback's dialog argument, so
					// this relies on typeDialog still referring to the dialog that was clicked.
					typeDialog.dismiss();
					typeDialog=null;                
				}
			});
			typeDialog = builder.create();
			typeDialog.setTitle(dialogTitle); 
			typeDialog.setIcon(R.drawable.dropdown);
			typeDialog.show();
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact ChooseType", ex);
		}

	}


	/**
	 * Deletes one phone row by provider id: the CommonDataKinds.Phone URI on API 5+ or
	 * Contacts.Phones below, with the id appended after AppCore.toLong with 0 as the given
	 * default. An id that is blank after trimming is logged and ignored.
	 */
	public final void deletePhone(String phoneId) 
	{
		try 
		{

			if (phoneId.trim().length() < 1) 
			{
				AppCore.getInstance().log(2, "ERROR, addeditcontact EditDeletePhone invalid contact ID");
				return;
			}

			Uri numUri;
			if (sdkVersion >= 5)
				numUri = ContentUris.withAppendedId(phoneContentUri, AppCore.toLong(phoneId, 0));
			else
				numUri = ContentUris.withAppendedId(Phones.CONTENT_URI, AppCore.toLong(phoneId, 0));
			this.getContentResolver().delete(numUri, null, null);
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditDeletePhone", ex);
		}
	}

	/**
	 * On API 5+ a SIP row is a Data row addressed directly by its id. Below that it is a contact
	 * method under its person, People/<contactId>/contact_methods/<id>, so contactId must be set
	 * for the legacy path.
	 */
	public final void deleteSipuri(String sipuriId) 
	{
		try 
		{

			if (sipuriId.trim().length() < 1) 
			{
				AppCore.getInstance().log(2, "ERROR, addeditcontact EditDeleteSipuri invalid contact ID");
				return;
			}

			Uri nsUri;
			
			if (sdkVersion >= 5)
			{
				nsUri = ContentUris.withAppendedId(dataUri, AppCore.toLong(sipuriId, 0));
			} 
			else
			{
				Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, AppCore.toLong(contactId, 0));
				nsUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				nsUri = ContentUris.withAppendedId(nsUri, AppCore.toLong(sipuriId, 0));
			}
			this.getContentResolver().delete(nsUri, null, null);
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditDeleteSipuri", ex);
		}
	}
	
	/**
	 * Adds one number to the contact being edited. Trimmed blank text returns at once, and the
	 * type string is parsed with phoneTypeOther as the fallback.
	 */
	public final void insertPhone(EditText numberToAdd, String type) 
	{
		Cursor cur = null;

		try 
		{
			String phoneNumber = numberToAdd.getText().toString().trim(); 
			
			if (phoneNumber == null || phoneNumber.length() <= 0)
				return;

			
			// Legacy path inserts under People/<contactId>/phones, so the row attaches to the
			// person from the path alone.
			if (sdkVersion < 5) 
			{
				ContentValues newPerc = new ContentValues();
				newPerc.clear();
				newPerc.put(Contacts.Phones.NUMBER, phoneNumber);
				newPerc.put(Contacts.Phones.TYPE, AppCore.toInt(type, phoneTypeOther));

				Uri co = ContentUris.withAppendedId(People.CONTENT_URI, AppCore.toLong(contactId, 0));
				Uri numUri = Uri.withAppendedPath(co, Contacts.People.Phones.CONTENT_DIRECTORY);
				this.getContentResolver().insert(numUri, newPerc);
				
			} 
			else
			{
				// On API 5+ data rows belong to a raw contact, not the aggregate contact, so this
				// first looks up the _ID of a raw contact whose CONTACT_ID equals contactId. Only
				// the first match is used, and nothing is inserted when there is none.
				cur = this.getContentResolver().query(rawContactsUri, new String[] { rawContactKeyColumn }, rawContactIdColumn + " = ?",
						new String[] { contactId }, null);
				
				String contactofid = "";
				if (cur != null && cur.moveToFirst()) 
				{
					contactofid = cur.getString(cur.getColumnIndex(rawContactKeyColumn));
				}
				// The cursor is closed and nulled straight after reading so the finally block does
				// not close it a second time.
				if (cur != null)
				{
					try
					{
						cur.close();
						cur = null;
					}
					catch (Throwable ex) {}
				}
				
				
				if(contactofid !=null && contactofid.length() > 0) 
				{
					// The target is raw_contacts/<rawId>/<data directory>; the raw contact is
					// named by the path, so only the MIME type, type and number columns are put.
					Uri uri = ContentUris.withAppendedId(rawContactsUri, AppCore.toLong(contactofid, 0));
					uri = Uri.withAppendedPath(uri, contactDataDirectory);
										
					ContentValues newPerc = new ContentValues();
					newPerc.clear();
					newPerc.put(dataMimetypeColumn, phoneContentItemType);
					int ntype = AppCore.toInt(type, phoneTypeOther);
					newPerc.put(phoneTypeColumn, ntype);
					newPerc.put(phoneNumberColumn, phoneNumber);

					this.getContentResolver().insert(uri, newPerc);
				}
			}
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditInsertPhone", ex);
		}
		finally
		{
			try {
				if(cur!=null) cur.close();
			} catch (Throwable ex) {}			
		}
	}
	
	/**
	 * Adds one SIP URI to the contact being edited, with the same blank check and raw contact
	 * lookup as insertPhone, stored as an IM row.
	 */
	public final void insertSipuri(EditText numberToAdd) 
	{
		Cursor cur = null;

		try
		{
			String sipUri = numberToAdd.getText().toString().trim();

			if (sipUri == null || sipUri.length() <= 0)
				return;

			// Legacy path stores the address as an IM contact method with type other and a null
			// label under People/<contactId>/contact_methods.
			if (sdkVersion < 5) 
			{
				ContentValues newPerc = new ContentValues();
				newPerc.clear();
				
				Uri co = Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, AppCore.toLong(contactId, 0)), Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				newPerc.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);
				newPerc.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
				newPerc.putNull(Contacts.ContactMethods.LABEL);
				newPerc.put("", Contacts.ContactMethods.encodePredefinedImProtocol(Contacts.ContactMethods.PROTOCOL_JABBER));
				newPerc.put(Contacts.ContactMethods.DATA, "" + sipUri);

				this.getContentResolver().insert(co, newPerc);
				
			} 
			else
			{
				// Same raw contact lookup as insertPhone: the first raw contact whose CONTACT_ID
				// is contactId receives the row, and nothing is written without one.
				cur = this.getContentResolver().query(rawContactsUri, new String[] { rawContactKeyColumn }, rawContactIdColumn + " = ?",
						new String[] { contactId }, null);
				
				String contactofid = "";
				if (cur != null && cur.moveToFirst()) 
				{
					contactofid = cur.getString(cur.getColumnIndex(rawContactKeyColumn));
				}
				if (cur != null)
				{
					try
					{
						cur.close();
						cur = null;
					}
					catch (Throwable ex) {}
				}
								
				if(contactofid!=null && contactofid.length() > 0) 
				{
					Uri uri = ContentUris.withAppendedId(rawContactsUri, AppCore.toLong(contactofid, 0));
					uri = Uri.withAppendedPath(uri, contactDataDirectory);
										
					ContentValues newPerc = new ContentValues();
					newPerc.clear();
					// The row is written as an IM row of type other with protocol Jabber, the
					// address going into the data column.
					newPerc.put(dataMimetypeColumn, imContentItemType);					
					newPerc.put(imTypeColumn, imTypeOther );
					newPerc.put(imProtocolColumn, imProtocolJabber );
					newPerc.put(imDataColumn, "" + sipUri );

					this.getContentResolver().insert(uri, newPerc);
				}
			}
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditInsertSipuri", ex);
		}
		finally
		{
			try {
				if(cur!=null) cur.close();
			} catch (Throwable ex) {}			
		}
	}  


	
	/**
	 * Rewrites the number and type of an existing phone row by its id. Trimmed blank text returns
	 * without writing, so a row whose text was only erased by typing keeps its stored number; the
	 * remove button, which sets "delete", is what removes it.
	 */
	public final void updatePhone(EditText oldNumber, String type, String id) 
	{
		try 
		{
			String oldPhoneNumber = oldNumber.getText().toString().trim(); 
			
			if (oldPhoneNumber == null || oldPhoneNumber.length() <= 0)
				return;

			Uri u = null;
			if (sdkVersion >= 5) 
			{
				ContentValues nperc = new ContentValues();
				nperc.clear();
				nperc.put(phoneNumberColumn, oldPhoneNumber);
				int ntype = AppCore.toInt(type, phoneTypeOther);
				nperc.put(phoneTypeColumn, ntype);

				u = ContentUris.withAppendedId(phoneContentUri, AppCore.toLong(id, 0));
				this.getContentResolver().update(u, nperc, null, null);
			} 
			else 
			{
				ContentValues nperc = new ContentValues();
				nperc.clear();
				nperc.put(Phones.NUMBER, oldPhoneNumber);
				int ntype = AppCore.toInt(type, phoneTypeOther);
				nperc.put(Contacts.Phones.TYPE, ntype);

				u = ContentUris.withAppendedId(Phones.CONTENT_URI, AppCore.toLong(id, 0));
				this.getContentResolver().update(u, nperc, null, null);
			}

		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditUpdatePhone", ex);
		}
	}

	
	/**
	 * Only the address column is changed; the type, protocol and MIME type of the existing row are
	 * left as stored. API 5+ addresses the Data row by id, while older platforms use the
	 * per-person contact method path built from contactId.
	 */
	public final void updateSipuri(EditText numberToUpdate, String id) 
	{
		try 
		{
			String phoneNumber = numberToUpdate.getText().toString().trim();
			
			if (phoneNumber == null || phoneNumber.length() <= 0)
				return;

			Uri u;
			
			if (sdkVersion >= 5) 
			{
				ContentValues nperc = new ContentValues();
				nperc.clear();
				nperc.put(imDataColumn, "" + phoneNumber);

				u = ContentUris.withAppendedId(dataUri, AppCore.toLong(id, 0));
				this.getContentResolver().update(u, nperc, null, null);
			} 
			else 
			{
				ContentValues nperc = new ContentValues();
				nperc.clear();

				Uri sipurisuri = ContentUris.withAppendedId(People.CONTENT_URI, AppCore.toLong(contactId, 0));
				sipurisuri = Uri.withAppendedPath(sipurisuri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				sipurisuri = ContentUris.withAppendedId(sipurisuri, AppCore.toLong(id, 0));

				nperc.put(Contacts.ContactMethods.DATA, "" + phoneNumber);
				this.getContentResolver().update(sipurisuri, nperc, null, null);
			}
		}		
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact EditUpdateSipuri", ex);
		}
	}


	
	/**
	 * Shows one row and loads its number, its provider id and the label for its numeric type. A
	 * value matching none of the seven types, or one that fails inside the lookup, shows Other.
	 */
	public final void fillPhoneLayout(LinearLayout ly, EditText edit, Button btn, TextView id, String phoneNumber, String type, String idAsString)
	{
		try
		{
			ly.setVisibility(LinearLayout.VISIBLE);
			// In edit mode the watcher from setFlagForFields, attached earlier in onCreate, reacts
			// to this setText and turns the row's empty flag into "update", so a loaded row is
			// rewritten on save even when untouched.
			edit.setText(phoneNumber);
			id.setText(idAsString);
			String typeLabel = "";
			try
			{
				int type_i = AppCore.toInt(type, 0);
				if (type_i == phoneTypeHome)
					typeLabel = this.getResources().getString(R.string.home);
				else if (type_i == phoneTypeMobile)
					typeLabel = this.getResources().getString(R.string.mobile);
				else if (type_i == phoneTypeWork)
					typeLabel = this.getResources().getString(R.string.work);
				else if (type_i == phoneTypeOther)
					typeLabel = this.getResources().getString(R.string.other);
				else if (type_i == phoneTypeFaxHome)
					typeLabel = this.getResources().getString(R.string.fax_home);
				else if (type_i == phoneTypeFaxWork)
					typeLabel = this.getResources().getString(R.string.fax_work);
				else if (type_i == phoneTypePager)
					typeLabel = this.getResources().getString(R.string.pager);
				else
					typeLabel = this.getResources().getString(R.string.other);

			}
			catch (Throwable ex)
			{
				AppCore.getInstance().logException(3, "addeditcontact FillPhoneLayout inner", ex);
				typeLabel = this.getResources().getString(R.string.other);
			}
			btn.setText(typeLabel);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact FillPhoneLayout", ex);
		}
	}


	/**
	 * Collects visible rows whose trimmed text is non-empty, in order 0 to 9, as [number, numeric
	 * type string, provider id]. It returns null, not an empty array, when nothing qualifies or on
	 * an exception.
	 */
	public final String[][] getFormPhoneData(boolean includeSipUris)
	{
		ArrayList<String> nr = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> id = new ArrayList<String>();
		try
		{
			if (phoneLayout0.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit0.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton0));
					id.add(phoneIdLabel0.getText().toString());
				}
			}
			if (phoneLayout1.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit1.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton1));
					id.add(phoneIdLabel1.getText().toString());
				}
			}
			if (phoneLayout2.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit2.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton2));
					id.add(phoneIdLabel2.getText().toString());
				}
			}
			if (phoneLayout3.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit3.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton3));
					id.add(phoneIdLabel3.getText().toString());
				}
			}
			if (phoneLayout4.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit4.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton4));
					id.add(phoneIdLabel4.getText().toString());
				}
			}
			if (phoneLayout5.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit5.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton5));
					id.add(phoneIdLabel5.getText().toString());
				}
			}
			if (phoneLayout6.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit6.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton6));
					id.add(phoneIdLabel6.getText().toString());
				}
			}
			if (phoneLayout7.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit7.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton7));
					id.add(phoneIdLabel7.getText().toString());
				}
			}
			if (phoneLayout8.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit8.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton8));
					id.add(phoneIdLabel8.getText().toString());
				}
			}
			if (phoneLayout9.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = phoneEdit9.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					types.add(getPhoneType(phoneTypeButton9));
					id.add(phoneIdLabel9.getText().toString());
				}
			}

			// With includeSipUris, a visible SIP row whose text isPhoneNumber accepts is added as
			// a phone with type Other and an empty id, and its layout is hidden. Because of that
			// side effect a later getFormSipuriData no longer sees it, which is why the save
			// methods call this first.
			if(includeSipUris)
			{
				String unknowntype = Integer.toString(phoneTypeOther);
				if (sipuriLayout0.getVisibility() == LinearLayout.VISIBLE)
				{
					String s = sipuriEdit0.getText().toString().trim();
					if (s != null && s.length() > 0)
					{
						if (AppCore.getInstance().isPhoneNumber(s, new char[] {}))
						{
							nr.add(s);
							types.add(unknowntype);
							id.add("");
							sipuriLayout0.setVisibility(LinearLayout.GONE);
						}
					}
				}
				if (sipuriLayout1.getVisibility() == LinearLayout.VISIBLE)
				{
					String s = sipuriEdit1.getText().toString().trim();
					if (s != null && s.length() > 0)
					{
						if (AppCore.getInstance().isPhoneNumber(s, new char[] {}))
						{
							nr.add(s);
							types.add(unknowntype);
							id.add("");
							sipuriLayout1.setVisibility(LinearLayout.GONE);
						}
					}
				}
				if (sipuriLayout2.getVisibility() == LinearLayout.VISIBLE)
				{
					String s = sipuriEdit2.getText().toString().trim();
					if (s != null && s.length() > 0)
					{
						if (AppCore.getInstance().isPhoneNumber(s, new char[] {}))
						{
							nr.add(s);
							types.add(unknowntype);
							id.add("");
							sipuriLayout2.setVisibility(LinearLayout.GONE);
						}
					}
				}
				if (sipuriLayout3.getVisibility() == LinearLayout.VISIBLE)
				{
					String s = sipuriEdit3.getText().toString().trim();
					if (s != null && s.length() > 0)
					{
						if (AppCore.getInstance().isPhoneNumber(s, new char[] {}))
						{
							nr.add(s);
							types.add(unknowntype);
							id.add("");
							sipuriLayout3.setVisibility(LinearLayout.GONE);
						}
					}
				}
				if (sipuriLayout4.getVisibility() == LinearLayout.VISIBLE)
				{
					String s = sipuriEdit4.getText().toString().trim();
					if (s != null && s.length() > 0)
					{
						if (AppCore.getInstance().isPhoneNumber(s, new char[] {}))
						{
							nr.add(s);
							types.add(unknowntype);
							id.add("");
							sipuriLayout4.setVisibility(LinearLayout.GONE);
						}
					}
				}
			}

			// The three parallel lists always grow together, so row i of the result pairs the i-th
			// number with its own type and id. For example, phone rows 0 and 3 visible with row 3
			// blank give a single row built from row 0.
			int size = nr.size();
			if (size > 0)
			{
				String data[][] = new String[size][3];
				for (int i = 0; i < size; i++)
				{
					data[i][0] = nr.get(i);
					data[i][1] = types.get(i);
					data[i][2] = id.get(i);
				}
				return data;
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact GetFormPhoneData", ex);
		}
		return null;
	}

	/**
	 * Same scan over the five SIP rows, returning [address, provider id] for each visible
	 * non-blank row, or null when there are none.
	 */
	public final String[][] getFormSipuriData()
	{
		ArrayList<String> nr = new ArrayList<String>();
		ArrayList<String> id = new ArrayList<String>();
		try
		{
			if (sipuriLayout0.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = sipuriEdit0.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					id.add(sipuriIdLabel0.getText().toString());
				}
			}
			if (sipuriLayout1.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = sipuriEdit1.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					id.add(sipuriIdLabel1.getText().toString());
				}
			}
			if (sipuriLayout2.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = sipuriEdit2.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					id.add(sipuriIdLabel2.getText().toString());
				}
			}
			if (sipuriLayout3.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = sipuriEdit3.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					id.add(sipuriIdLabel3.getText().toString());
				}
			}
			if (sipuriLayout4.getVisibility() == LinearLayout.VISIBLE)
			{
				String s = sipuriEdit4.getText().toString().trim();
				if (s != null && s.length() > 0)
				{
					nr.add(s);
					id.add(sipuriIdLabel4.getText().toString());
				}
			}

			int size = nr.size();
			if (size > 0)
			{
				String data[][] = new String[size][2];
				for (int i = 0; i < size; i++)
				{
					data[i][0] = nr.get(i);
					data[i][1] = id.get(i);
				}
				return data;
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact GetFormSipuriData", ex);
		}
		return null;
	}

	
	/**
	 * Reverse of fillPhoneLayout: the button's label becomes the numeric type as a string. An
	 * empty or unknown label gives Other, and "" is returned only after an exception. Matching is
	 * against the localized resource strings written by chooseType and fillPhoneLayout.
	 */
	public final String getPhoneType(Button btn)
	{
		String type = ""; 
		try
		{
			type = btn.getText().toString().trim();
			if (type != null && type.length() > 0)
			{
				if (type.equals(this.getResources().getString(R.string.home)))
					return Integer.toString(phoneTypeHome);
				else if (type.equals(this.getResources().getString(R.string.mobile)))
					return Integer.toString(phoneTypeMobile);
				else if (type.equals(this.getResources().getString(R.string.work)))
					return Integer.toString(phoneTypeWork);
				else if (type.equals(this.getResources().getString(R.string.other)))
					return Integer.toString(phoneTypeOther);
				else if (type.equals(this.getResources().getString(R.string.fax_home)))
					return Integer.toString(phoneTypeFaxHome);
				else if (type.equals(this.getResources().getString(R.string.fax_work)))
					return Integer.toString(phoneTypeFaxWork);
				else if (type.equals(this.getResources().getString(R.string.pager)))
					return Integer.toString(phoneTypePager);
				else
					return Integer.toString(phoneTypeOther);
			}
			else
				return Integer.toString(phoneTypeOther);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact GetPhoneType", ex);
		}
		return "";
	}

	//on Android 2.0 and higher
	public final void insertContactNewApi(String name, String[][] phones, String[][] sipuris) 
	{
		// Creates a contact on API 5+. A raw contact with no account is inserted and its id parsed
		// from the returned URI, then a StructuredName row with an explicit raw contact id, then
		// phone and IM rows under that raw contact's data directory. Phone rows use [number, type]
		// and ignore the id; SIP rows use only the address.
		try
		{
			ContentResolver resolver = this.getContentResolver();

			if (resolver == null) 
			{
				AppCore.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
				return;
			}

			ContentValues values = new ContentValues();

			values.put(rawContactAccountType, (String) null);
			values.put(rawContactAccountName, (String) null);

			Uri rawContactUri	= resolver.insert(rawContactsUri, values);
			// If the raw contact insert returned null, parseId throws, the exception is caught
			// below and no data rows are written.
			long rawContactId = ContentUris.parseId(rawContactUri);
			// values is reused for each insert and cleared first, so columns from the previous row
			// kind do not carry into the next one.
			values.clear();

			values.put(dataRawContactIdColumn, rawContactId);
			values.put(dataMimetypeColumn, nameContentItemType);
			values.put(nameDisplayNameColumn, name);
			resolver.insert(dataUri, values); 

			// rawContactUri is raw_contacts/<id>; appending the data directory makes phone and IM
			// inserts attach to that raw contact without a raw contact id column.
			Uri rawContactDataUri = Uri.withAppendedPath(rawContactUri, contactDataDirectory);


			if (phones != null && phones.length > 0)
			{
				for (int i = 0; i < phones.length; i++)
				{
					values.clear();
					values.put(dataMimetypeColumn, phoneContentItemType);
					values.put(phoneNumberColumn, phones[i][0]);
					// A type string that does not parse falls back to phoneTypeOther.
					int type = AppCore.toInt(phones[i][1], phoneTypeOther);
					values.put(phoneTypeColumn, type);

					this.getContentResolver().insert(rawContactDataUri, values);
				}
			}
			if (sipuris != null && sipuris.length > 0)
			{
				for (int i = 0; i < sipuris.length; i++)
				{
					values.clear();
					values.put(dataMimetypeColumn, imContentItemType);
					values.put(imTypeColumn, imTypeOther );
					values.put(imProtocolColumn, imProtocolJabber );
					values.put(imDataColumn, "" + sipuris[i][0] );

					this.getContentResolver().insert(rawContactDataUri, values);
				}
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(3, "addeditcontact InsertContactNewApi", ex);
		}
	}

	
    /**
     * Only forwards to super; the form fields are left as they are.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable ex) {
        	AppCore.getInstance().logException(2, "addeditcontact onConfigurationChanged", ex);
        }
    }        
	
    /**
     * Order matters: super first, setContentView before any findViewById, the listeners and text
     * watchers next, the intent extras after them, and populateData last, because it reads action,
     * contactId and numberToAdd and relies on the watchers already being attached.
     */
    @Override
    public final void onCreate(Bundle icicle)
    {	
    	try{
    		
    		super.onCreate(icicle);
    		instance=this;        
    		AppCore.getInstance().registerActivity(this);
    		AppCore.getInstance().initActivity(this, "");
    		setContentView(R.layout.add_edit_contacts);
    		AppCore.setupWindow(this);    		
    		AppCore.getInstance().applyActivitySettings(this);
    		AppCore.getInstance().logEvent("EVENT, addeditcontact created",5);
    		// Marked visible at creation as well as on resume and restart.
    		PhoneService.contactEditorVisible = true;
    		
    		TextView titlelabel = (TextView) this.findViewById(R.id.add_edit_contact_title);
    		nameEdit = (EditText) this.findViewById(R.id.contactname);

    		phoneTypeButton0 = (Button) this.findViewById(R.id.btn_type_0);
    		AppCore.getInstance().styleButton(this, phoneTypeButton0);
    		phoneTypeButton1 = (Button) this.findViewById(R.id.btn_type_1);
    		AppCore.getInstance().styleButton(this, phoneTypeButton1);
    		phoneTypeButton2 = (Button) this.findViewById(R.id.btn_type_2);
    		AppCore.getInstance().styleButton(this, phoneTypeButton2);
    		phoneTypeButton3 = (Button) this.findViewById(R.id.btn_type_3);
    		AppCore.getInstance().styleButton(this, phoneTypeButton3);
    		phoneTypeButton4 = (Button) this.findViewById(R.id.btn_type_4);
    		AppCore.getInstance().styleButton(this, phoneTypeButton4);
    		phoneTypeButton5 = (Button) this.findViewById(R.id.btn_type_5);
    		AppCore.getInstance().styleButton(this, phoneTypeButton5);
    		phoneTypeButton6 = (Button) this.findViewById(R.id.btn_type_6);
    		AppCore.getInstance().styleButton(this, phoneTypeButton6);
    		phoneTypeButton7 = (Button) this.findViewById(R.id.btn_type_7);
    		AppCore.getInstance().styleButton(this, phoneTypeButton7);
    		phoneTypeButton8 = (Button) this.findViewById(R.id.btn_type_8);
    		AppCore.getInstance().styleButton(this, phoneTypeButton8);
    		phoneTypeButton9 = (Button) this.findViewById(R.id.btn_type_9);
    		AppCore.getInstance().styleButton(this, phoneTypeButton9);

    		phoneRemoveButton0 = (ImageButton) this.findViewById(R.id.remove_nr_field_0);
    		phoneRemoveButton1 = (ImageButton) this.findViewById(R.id.remove_nr_field_1);
    		phoneRemoveButton2 = (ImageButton) this.findViewById(R.id.remove_nr_field_2);
    		phoneRemoveButton3 = (ImageButton) this.findViewById(R.id.remove_nr_field_3);
    		phoneRemoveButton4 = (ImageButton) this.findViewById(R.id.remove_nr_field_4);

    		phoneRemoveButton5 = (ImageButton) this.findViewById(R.id.remove_nr_field_5);
    		phoneRemoveButton6 = (ImageButton) this.findViewById(R.id.remove_nr_field_6);
    		phoneRemoveButton7 = (ImageButton) this.findViewById(R.id.remove_nr_field_7);
    		phoneRemoveButton8 = (ImageButton) this.findViewById(R.id.remove_nr_field_8);
    		phoneRemoveButton9 = (ImageButton) this.findViewById(R.id.remove_nr_field_9);

    		sipuriRemoveButton0 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_0);
    		sipuriRemoveButton1 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_1);
    		sipuriRemoveButton2 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_2);
    		sipuriRemoveButton3 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_3);
    		sipuriRemoveButton4 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_4);

    		
    		phoneEdit0 = (EditText) this.findViewById(R.id.phone_0);
    		phoneEdit1 = (EditText) this.findViewById(R.id.phone_1);
    		phoneEdit2 = (EditText) this.findViewById(R.id.phone_2);
    		phoneEdit3 = (EditText) this.findViewById(R.id.phone_3);
    		phoneEdit4 = (EditText) this.findViewById(R.id.phone_4);
    		phoneEdit5 = (EditText) this.findViewById(R.id.phone_5);
    		phoneEdit6 = (EditText) this.findViewById(R.id.phone_6);
    		phoneEdit7 = (EditText) this.findViewById(R.id.phone_7);
    		phoneEdit8 = (EditText) this.findViewById(R.id.phone_8);
    		phoneEdit9 = (EditText) this.findViewById(R.id.phone_9);

    		sipuriEdit0 = (EditText) this.findViewById(R.id.sipuri_0);
    		sipuriEdit1 = (EditText) this.findViewById(R.id.sipuri_1);
    		sipuriEdit2 = (EditText) this.findViewById(R.id.sipuri_2);
    		sipuriEdit3 = (EditText) this.findViewById(R.id.sipuri_3);
    		sipuriEdit4 = (EditText) this.findViewById(R.id.sipuri_4);
    		
    		phoneIdLabel0 = (TextView) this.findViewById(R.id.id_phone0);
    		phoneIdLabel1 = (TextView) this.findViewById(R.id.id_phone1);
    		phoneIdLabel2 = (TextView) this.findViewById(R.id.id_phone2);
    		phoneIdLabel3 = (TextView) this.findViewById(R.id.id_phone3);
    		phoneIdLabel4 = (TextView) this.findViewById(R.id.id_phone4);
    		phoneIdLabel5 = (TextView) this.findViewById(R.id.id_phone5);
    		phoneIdLabel6 = (TextView) this.findViewById(R.id.id_phone6);
    		phoneIdLabel7 = (TextView) this.findViewById(R.id.id_phone7);
    		phoneIdLabel8 = (TextView) this.findViewById(R.id.id_phone8);
    		phoneIdLabel9 = (TextView) this.findViewById(R.id.id_phone9);

    		phoneFlag0 = (TextView) this.findViewById(R.id.flag_phone0);
    		phoneFlag1 = (TextView) this.findViewById(R.id.flag_phone1);
    		phoneFlag2 = (TextView) this.findViewById(R.id.flag_phone2);
    		phoneFlag3 = (TextView) this.findViewById(R.id.flag_phone3);
    		phoneFlag4 = (TextView) this.findViewById(R.id.flag_phone4);
    		phoneFlag5 = (TextView) this.findViewById(R.id.flag_phone5);
    		phoneFlag6 = (TextView) this.findViewById(R.id.flag_phone6);
    		phoneFlag7 = (TextView) this.findViewById(R.id.flag_phone7);
    		phoneFlag8 = (TextView) this.findViewById(R.id.flag_phone8);
    		phoneFlag9 = (TextView) this.findViewById(R.id.flag_phone9);

    		sipuriIdLabel0 = (TextView) this.findViewById(R.id.id_sipuri0);
    		sipuriIdLabel1 = (TextView) this.findViewById(R.id.id_sipuri1);
    		sipuriIdLabel2 = (TextView) this.findViewById(R.id.id_sipuri2);
    		sipuriIdLabel3 = (TextView) this.findViewById(R.id.id_sipuri3);
    		sipuriIdLabel4 = (TextView) this.findViewById(R.id.id_sipuri4);

    		sipuriFlag0 = (TextView) this.findViewById(R.id.flag_sipuri0);
    		sipuriFlag1 = (TextView) this.findViewById(R.id.flag_sipuri1);
    		sipuriFlag2 = (TextView) this.findViewById(R.id.flag_sipuri2);
    		sipuriFlag3 = (TextView) this.findViewById(R.id.flag_sipuri3);
    		sipuriFlag4 = (TextView) this.findViewById(R.id.flag_sipuri4);

    		phoneLayout0 = (LinearLayout) this.findViewById(R.id.layout_phone_0);
    		phoneLayout1 = (LinearLayout) this.findViewById(R.id.layout_phone_1);
    		phoneLayout2 = (LinearLayout) this.findViewById(R.id.layout_phone_2);
    		phoneLayout3 = (LinearLayout) this.findViewById(R.id.layout_phone_3);
    		phoneLayout4 = (LinearLayout) this.findViewById(R.id.layout_phone_4);
    		
    		phoneLayout5 = (LinearLayout) this.findViewById(R.id.layout_phone_5);
    		phoneLayout6 = (LinearLayout) this.findViewById(R.id.layout_phone_6);
    		phoneLayout7 = (LinearLayout) this.findViewById(R.id.layout_phone_7);
    		phoneLayout8 = (LinearLayout) this.findViewById(R.id.layout_phone_8);
    		phoneLayout9 = (LinearLayout) this.findViewById(R.id.layout_phone_9);
    		
    		sipuriLayout0 = (LinearLayout) this.findViewById(R.id.layout_sipuri_0);
    		sipuriLayout1 = (LinearLayout) this.findViewById(R.id.layout_sipuri_1);
    		sipuriLayout2 = (LinearLayout) this.findViewById(R.id.layout_sipuri_2);
    		sipuriLayout3 = (LinearLayout) this.findViewById(R.id.layout_sipuri_3);
    		sipuriLayout4 = (LinearLayout) this.findViewById(R.id.layout_sipuri_4);

    		addPhoneButton = (ImageButton) this.findViewById(R.id.add_nr_field);
    		addSipuriButton = (ImageButton) this.findViewById(R.id.add_sipuri_field);
    		saveButton = (Button) this.findViewById(R.id.contact_save);
    		AppCore.getInstance().styleButton(this, saveButton);
    		revertButton = (Button) this.findViewById(R.id.contact_revert);
    		AppCore.getInstance().styleButton(this, revertButton);

    		
    		// Reveals the first hidden phone row, or does nothing when all ten are shown. The
    		// label is reset to Other before chooseType opens, so the picker preselects Other, and
    		// the flag becomes "insert" so typing keeps it.
    		addPhoneButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate addphone onclick");

    				if (phoneLayout0.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton0.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton0);
    					phoneLayout0.setVisibility(LinearLayout.VISIBLE);
    					// The row's id label is not cleared here, so a loaded row that was removed
    					// and is now reused still carries its old id, which
    					// chooseDbOperationOnEditPhone deletes before inserting.
    					phoneFlag0.setText("insert");
    				}
    				else if (phoneLayout1.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton1.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton1);
    					phoneLayout1.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag1.setText("insert");
    				}
    				else if (phoneLayout2.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton2.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton2);
    					phoneLayout2.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag2.setText("insert");
    				}
    				else if (phoneLayout3.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton3.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton3);
    					phoneLayout3.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag3.setText("insert");
    				}
    				else if (phoneLayout4.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton4.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton4);
    					phoneLayout4.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag4.setText("insert");
    				}
    				else if (phoneLayout5.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton5.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton5);
    					phoneLayout5.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag5.setText("insert");
    				}
    				else if (phoneLayout6.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton6.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton6);
    					phoneLayout6.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag6.setText("insert");
    				}
    				else if (phoneLayout7.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton7.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton7);
    					phoneLayout7.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag7.setText("insert");
    				}
    				else if (phoneLayout8.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton8.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton8);
    					phoneLayout8.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag8.setText("insert");
    				}
    				else if (phoneLayout9.getVisibility() == LinearLayout.GONE)
    				{
    					phoneTypeButton9.setText(getResources().getString(R.string.other));
    					chooseType(phoneTypeButton9);
    					phoneLayout9.setVisibility(LinearLayout.VISIBLE);
    					phoneFlag9.setText("insert");
    				}

    			}
    		}); 

    		// Reveals the first hidden SIP row and flags it "insert", or does nothing when all
    		// five are shown.
    		addSipuriButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate addsipuri onclick");

    				if (sipuriLayout0.getVisibility() == LinearLayout.GONE)
    				{
    					sipuriLayout0.setVisibility(LinearLayout.VISIBLE);
    					sipuriFlag0.setText("insert");
    				}
    				else if (sipuriLayout1.getVisibility() == LinearLayout.GONE)
    				{
    					sipuriLayout1.setVisibility(LinearLayout.VISIBLE);
    					sipuriFlag1.setText("insert");
    				}
    				else if (sipuriLayout2.getVisibility() == LinearLayout.GONE)
    				{
    					sipuriLayout2.setVisibility(LinearLayout.VISIBLE);
    					sipuriFlag2.setText("insert");
    				}
    				else if (sipuriLayout3.getVisibility() == LinearLayout.GONE)
    				{
    					sipuriLayout3.setVisibility(LinearLayout.VISIBLE);
    					sipuriFlag3.setText("insert");
    				}
    				else if (sipuriLayout4.getVisibility() == LinearLayout.GONE)
    				{
    					sipuriLayout4.setVisibility(LinearLayout.VISIBLE);
    					sipuriFlag4.setText("insert");
    				}
    			}
    		}); 


    		// Each remove listener clears the text first and sets "delete" afterwards. The setText
    		// can make the watcher write "update", so the reverse order would lose the delete. The
    		// hidden row drops out of the form data and becomes the next free slot for add.
    		phoneRemoveButton0.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit0.setText("");
    				phoneLayout0.setVisibility(LinearLayout.GONE);
    				phoneFlag0.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 0 onclick");
    			}
    		}); 

    		phoneRemoveButton1.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit1.setText("");
    				phoneLayout1.setVisibility(LinearLayout.GONE);
    				phoneFlag1.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 1 onclick");
    			}
    		}); 

    		phoneRemoveButton2.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit2.setText("");
    				phoneLayout2.setVisibility(LinearLayout.GONE);
    				phoneFlag2.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 2 onclick");
    			}
    		}); 

    		phoneRemoveButton3.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit3.setText("");
    				phoneLayout3.setVisibility(LinearLayout.GONE);
    				phoneFlag3.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 3 onclick");
    			}
    		}); 

    		phoneRemoveButton4.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit4.setText("");
    				phoneLayout4.setVisibility(LinearLayout.GONE);
    				phoneFlag4.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 4 onclick");
    			}
    		}); 

    		phoneRemoveButton5.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit5.setText("");
    				phoneLayout5.setVisibility(LinearLayout.GONE);
    				phoneFlag5.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 5 onclick");
    			}
    		}); 

    		
    		phoneRemoveButton6.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit6.setText("");
    				phoneLayout6.setVisibility(LinearLayout.GONE);
    				phoneFlag6.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 6 onclick");
    			}
    		});
    		
    		phoneRemoveButton7.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit7.setText("");
    				phoneLayout7.setVisibility(LinearLayout.GONE);
    				phoneFlag7.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 7 onclick");
    			}
    		}); 

    		phoneRemoveButton8.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit8.setText("");
    				phoneLayout8.setVisibility(LinearLayout.GONE);
    				phoneFlag8.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 8 onclick");
    			}
    		}); 

    		phoneRemoveButton9.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				phoneEdit9.setText("");
    				phoneLayout9.setVisibility(LinearLayout.GONE);
    				phoneFlag9.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 9 onclick");
    			}
    		}); 

    		
    		// SIP remove buttons follow the same order as the phone ones: clear the text, hide the
    		// row, then set "delete" so the watcher's "update" is overwritten.
    		sipuriRemoveButton0.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				sipuriEdit0.setText("");
    				sipuriLayout0.setVisibility(LinearLayout.GONE);
    				sipuriFlag0.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 10 onclick");
    			}
    		});
    		
    		sipuriRemoveButton1.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				sipuriEdit1.setText("");
    				sipuriLayout1.setVisibility(LinearLayout.GONE);
    				sipuriFlag1.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 11 onclick");
    			}
    		}); 

    		sipuriRemoveButton2.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				sipuriEdit2.setText("");
    				sipuriLayout2.setVisibility(LinearLayout.GONE);
    				sipuriFlag2.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 12 onclick");
    			}
    		}); 
    		
    		sipuriRemoveButton3.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				sipuriEdit3.setText("");
    				sipuriLayout3.setVisibility(LinearLayout.GONE);
    				sipuriFlag3.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 13 onclick");
    			}
    		});
    		
    		sipuriRemoveButton4.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				sipuriEdit4.setText("");
    				sipuriLayout4.setVisibility(LinearLayout.GONE);
    				sipuriFlag4.setText("delete");
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 14 onclick");
    			}
    		}); 


    		
    		// Every phone and SIP edit field gets a watcher here, before populateData fills them,
    		// so loading text in edit mode already sets flags.
    		setFlagForFields(phoneEdit0, phoneFlag0);
    		setFlagForFields(phoneEdit1, phoneFlag1);
    		setFlagForFields(phoneEdit2, phoneFlag2);
    		setFlagForFields(phoneEdit3, phoneFlag3);
    		setFlagForFields(phoneEdit4, phoneFlag4);

    		setFlagForFields(phoneEdit5, phoneFlag5);
    		setFlagForFields(phoneEdit6, phoneFlag6);
    		setFlagForFields(phoneEdit7, phoneFlag7);
    		setFlagForFields(phoneEdit8, phoneFlag8);
    		setFlagForFields(phoneEdit9, phoneFlag9);

    		setFlagForFields(sipuriEdit0, sipuriFlag0);
    		setFlagForFields(sipuriEdit1, sipuriFlag1);
    		setFlagForFields(sipuriEdit2, sipuriFlag2);
    		setFlagForFields(sipuriEdit3, sipuriFlag3);
    		setFlagForFields(sipuriEdit4, sipuriFlag4);


    		saveButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate save onclick");
    				saveContact();
    			}
    		});

    		// Leaves without writing anything; rows added or removed so far only existed in the
    		// form.
    		revertButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				finish();
    				AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate revert onclick");
    			}
    		});
    		
    		// Expects extras carrying "action": "add" also reads "numbertoadd", and "edit" reads
    		// "contact_id" and "name".
    		Bundle extras = this.getIntent().getExtras();
    		action = extras.getString("action");

    		if (action != null && action.length() > 0) 
    		{
    			if (action.equals("add"))
    			{
    				titlelabel.setText(this.getResources().getString(R.string.add_edit_ct_add_title));
    				numberToAdd = extras.getString("numbertoadd");   				
    			}
    			else if (action.equals("edit"))
    			{
    				titlelabel.setText(this.getResources().getString(R.string.add_edit_ct_edit_title));
    				contactId = extras.getString("contact_id");
    				originalName = extras.getString("name");
    				initialName = originalName;
    			}
    			else
    				finish();            
    		}        

    		// Runs for every action, including one that already called finish, since finish does
    		// not stop this method.
    		populateData();
    		
    	} catch (Throwable ex) {
    		AppCore.getInstance().logException(2, "addeditcontact create", ex);
    	}        
    }

	/**
	 * Item ids 0 (save) and 1 (cancel) are the ids onMenuItemSelected switches on, so the two must
	 * change together.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		try
		{
			menu.add(0, 0, 0, R.string.menu_save).setIcon(null);
			menu.add(0, 1, 0, R.string.btn_cancel).setIcon(null);
			super.onCreateOptionsMenu(menu);
			return true;
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onCreateOptionsMenu", ex);
			return false;
		}
	}

	/**
	 * Save goes through the same saveContact as the button; cancel finishes with nothing written.
	 * Any other item goes to super.
	 */
	@Override
	public final boolean onMenuItemSelected(int drawable, MenuItem item)
	{
		try
		{
			switch (item.getItemId()) 
			{
			case 0:
				saveContact();
				return true;
			case 1:
				finish();
				return true;

			}
			return super.onMenuItemSelected(drawable, item);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onMenuItemSelected", ex);
			return false;
		}
	}

	/**
	 * Clears the static instance only if it is still this object, empties both snapshots and marks
	 * the editor no longer visible.
	 */
	@Override
	public final void onDestroy() 
	{
		try
		{
			super.onDestroy();
			if(instance==this) instance=null;
			originalSnapshot = "";
			currentSnapshot = "";
			PhoneService.contactEditorVisible = false;
			AppCore.getInstance().logEvent("EVENT, addeditcontact destroyed",5);
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact onDestroy", ex);
		}
	}	

	/**
	 * Only the first Back press, not key repeats, is handled here: any entered name, phone or SIP
	 * URI saves the contact, and an empty form simply finishes. Every other key goes to super.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			{

				String n = nameEdit.getText().toString();
				if (n == null)
					n = "";
				String enteredName = n.trim();
				// false keeps SIP rows that look like phone numbers where they are, so this check
				// does not move them between sections.
				String data[][] = getFormPhoneData(false);
				String data2[][] = getFormSipuriData();
				currentSnapshot = enteredName; 

				if (data != null)
				{
					for (int i = 0; i < data.length; i++)
					{
						currentSnapshot += data[i][0];
					}
				}
				if (data2 != null)
				{
					for (int i = 0; i < data2.length; i++)
					{
						currentSnapshot += data2[i][0];
					}
				}

				// For example, a blank name with one filled phone row still saves, while a blank
				// name with only empty rows finishes without saving.
				if ((enteredName != null && enteredName.length() >= 1) || (data != null && data.length >= 1) || (data2 != null && data2.length >= 1))
				{
					saveContact();
					// saveContact finishes the screen itself; a refused save keeps it open with its alert
					return true;
				}
				else
					finish();

			}
			return super.onKeyDown(keyCode, event);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "settings onKeyDown", ex);
			return false;
		}
	}

	/**
	 * Only forwards to super; the new intent's extras are not read, so the form keeps the contact
	 * it was opened for.
	 */
	@Override
	public final void onNewIntent(Intent intent)
	{
		try
		{
			super.onNewIntent(intent);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onNewIntent", ex);
		}
	}

	/**
	 * Visibility drops to false on pause as well as on stop, and is set back only in onResume and
	 * onRestart.
	 */
	@Override
	public final void onPause()
	{
		try
		{
			super.onPause();
			PhoneService.contactEditorVisible = false;
			AppCore.getInstance().logEvent("EVENT, addeditcontact paused",5);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onPause", ex);
		}
	}

	@Override
	public final void onRestart()
	{
		try
		{
			super.onRestart();
			PhoneService.contactEditorVisible = true;
			AppCore.getInstance().logEvent("EVENT, addeditcontact restarted",5);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onRestart", ex);
		}
	}

	@Override
	public final void onStop()
	{
		try
		{
			super.onStop();
			PhoneService.contactEditorVisible = false;
			AppCore.getInstance().logEvent("EVENT, addeditcontact stopped",5);
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact onStop", ex);
		}
	}

	/**
	 * Passes the trim level to the running PhoneService, if there is one, tagged with this
	 * screen's name.
	 */
	@Override
	public final void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		PhoneService service = PhoneService.instance;
		if (service != null)
			service.handleTrimMemory(level, "addeditcontact");
	}

	/**
	 * Fills the form from the intent. In add mode it seeds row 0 of phones, labelled Mobile, or of
	 * SIP URIs; in edit mode it loads the name and up to ten phones and five SIP URIs from AppCore
	 * while building originalSnapshot. Type-button listeners are attached at the end for all ten
	 * rows.
	 */
	public final void populateData() 
	{        
		try {
			if (action.equals("add"))
			{
				// A given number goes to phone row 0 when isPhoneNumber accepts it and to SIP row
				// 0 otherwise; with no number, an empty phone row 0 labelled Mobile is shown.
				// Flags stay empty in add mode, because saveNewContact reads the visible rows
				// rather than the flags.
				if (numberToAdd != null && numberToAdd.length() > 0)
				{
					if (AppCore.getInstance().isPhoneNumber(numberToAdd, new char[] {}))
					{
						phoneLayout0.setVisibility(LinearLayout.VISIBLE);
						phoneTypeButton0.setText(this.getResources().getString(R.string.mobile));
						phoneEdit0.setText(numberToAdd);
					}
					else
					{
						sipuriLayout0.setVisibility(LinearLayout.VISIBLE);
						sipuriEdit0.setText(numberToAdd);
					}
				}
				else
				{
					phoneLayout0.setVisibility(LinearLayout.VISIBLE);
					phoneTypeButton0.setText(this.getResources().getString(R.string.mobile));
				}
			}
			else if (action.equals("edit"))
			{
				nameEdit.setText(initialName);
				originalSnapshot = initialName;

				// Rows come back as [number, type, id], the order passed to fillPhoneLayout.
				String data[][] = AppCore.getContactPhones(contactId);

				if (data != null && data.length > 0)
				{
					// Capped at ten to match the ten phone rows; only the numbers that are loaded
					// go into originalSnapshot.
					for (int i = 0; i < data.length && i < 10; i++)
					{
						// The appends run name, then phones, then SIP URIs, the same order
						// saveContact uses, so an untouched form yields equal snapshots.
						originalSnapshot += data[i][0]; // phones
						if (phoneLayout0.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout0, phoneEdit0, phoneTypeButton0, phoneIdLabel0, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout1.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout1, phoneEdit1, phoneTypeButton1, phoneIdLabel1, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout2.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout2, phoneEdit2, phoneTypeButton2, phoneIdLabel2, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout3.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout3, phoneEdit3, phoneTypeButton3, phoneIdLabel3, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout4.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout4, phoneEdit4, phoneTypeButton4, phoneIdLabel4, data[i][0], data[i][1], data[i][2]);

						else if (phoneLayout5.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout5, phoneEdit5, phoneTypeButton5, phoneIdLabel5, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout6.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout6, phoneEdit6, phoneTypeButton6, phoneIdLabel6, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout7.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout7, phoneEdit7, phoneTypeButton7, phoneIdLabel7, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout8.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout8, phoneEdit8, phoneTypeButton8, phoneIdLabel8, data[i][0], data[i][1], data[i][2]);
						else if (phoneLayout9.getVisibility() == LinearLayout.GONE)
							fillPhoneLayout(phoneLayout9, phoneEdit9, phoneTypeButton9, phoneIdLabel9, data[i][0], data[i][1], data[i][2]);
					}
				}


				// SIP rows come back as [address, id] and are capped at five, the number of SIP
				// rows.
				data = AppCore.getContactSipUris(contactId);
				if (data != null && data.length > 0)
				{
					for (int i = 0; i < data.length && i < 5; i++)
					{						
						originalSnapshot += data[i][0]; // sipuris
						if (sipuriLayout0.getVisibility() == LinearLayout.GONE)
						{
							sipuriLayout0.setVisibility(LinearLayout.VISIBLE);
							sipuriEdit0.setText(data[i][0]);
							sipuriIdLabel0.setText(data[i][1]);
						}
						else if (sipuriLayout1.getVisibility() == LinearLayout.GONE)
						{
							sipuriLayout1.setVisibility(LinearLayout.VISIBLE);
							sipuriEdit1.setText(data[i][0]);
							sipuriIdLabel1.setText(data[i][1]);
						}
						else if (sipuriLayout2.getVisibility() == LinearLayout.GONE)
						{
							sipuriLayout2.setVisibility(LinearLayout.VISIBLE);
							sipuriEdit2.setText(data[i][0]);
							sipuriIdLabel2.setText(data[i][1]);
						}
						else if (sipuriLayout3.getVisibility() == LinearLayout.GONE)
						{
							sipuriLayout3.setVisibility(LinearLayout.VISIBLE);
							sipuriEdit3.setText(data[i][0]);
							sipuriIdLabel3.setText(data[i][1]);
						}
						else if (sipuriLayout4.getVisibility() == LinearLayout.GONE)
						{
							sipuriLayout4.setVisibility(LinearLayout.VISIBLE);
							sipuriEdit4.setText(data[i][0]);
							sipuriIdLabel4.setText(data[i][1]);
						}
					}
				}
			}

			// Every type button opens the picker for its own row, including buttons of rows that
			// are still hidden.
			phoneTypeButton0.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton0);
				}
			});

			phoneTypeButton1.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton1);
				}
			});

			phoneTypeButton2.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton2);
				}
			});

			phoneTypeButton3.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton3);
				}
			});

			phoneTypeButton4.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton4);
				}
			});

			phoneTypeButton5.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton5);
				}
			});

			phoneTypeButton6.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton6);
				}
			});

			phoneTypeButton7.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton7);
				}
			});

			phoneTypeButton8.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton8);
				}
			});

			phoneTypeButton9.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					chooseType(phoneTypeButton9);
				}
			});


		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact PopulateData", ex);
		}
	}

	/**
	 * Rebuilds currentSnapshot from the trimmed name, the visible phones and the visible SIP URIs,
	 * then dispatches on action. getFormPhoneData(false) is used here so nothing is moved yet; the
	 * save methods call it again with true.
	 */
	public final void saveContact() 
	{
		try 
		{
			// the snapshot of the form as saved, compared with the one it was opened with
			String data[][] = getFormPhoneData(false), data2[][] = getFormSipuriData();
			currentSnapshot = nameEdit.getText().toString().trim();
			for (int i = 0; data != null && i < data.length; i++) currentSnapshot += data[i][0];
			for (int i = 0; data2 != null && i < data2.length; i++) currentSnapshot += data2[i][0];
			if (action.equals("add"))
				saveNewContact();
			else if (action.equals("edit"))
				saveEditedContact();
		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact SaveContact", ex);
		}
	}

	/**
	 * Two stores: when getContactListMode() is above 0 the edit replaces this contact's entry in
	 * AppCore.contactList; otherwise the provider is updated row by row from the flags.
	 */
	public final void saveEditedContact()
	{
		try
		{
			String n = nameEdit.getText().toString().trim();
			if (n == null)
				n = "";
			String enteredName = n.trim();

			// contacts kept in the app's own list
			if(AppCore.getInstance().getContactListMode() > 0)
			{
				// true turns SIP rows that look like phone numbers into phone entries before the
				// SIP rows are read.
				String data[][] = getFormPhoneData(true);
				String data2[][] = getFormSipuriData();

				// In list mode a blank name is accepted as long as some number or SIP URI exists;
				// the provider path further down requires a name.
				if (enteredName == null || enteredName.length() < 1)
				{
					if ((data == null || data.length < 1) && (data2 == null || data2.length < 1))
					{
						showAlert(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
						return;
					}
				}

				// Records the saved name in ContactDetails.lastEditedName.
				ContactDetails.lastEditedName = enteredName;

				ArrayList<String> nr = new ArrayList<String>();
				ArrayList<String> nr_t = new ArrayList<String>();

				if (data != null && data.length > 0)
				{
					for (int i = 0; i < data.length; i++)
					{
						if (data[i][0] != null && data[i][0].length() > 0)
						{
							nr.add(data[i][0]);
							String type = data[i][1];
							if (type == null || type.length() < 1)
								type = "phone";
							nr_t.add(type);
						}
					}
				}
				if (data2 != null && data2.length > 0)
				{
					for (int i = 0; i < data2.length; i++)
					{
						if (data2[i][0] != null && data2[i][0].length() > 0)
						{
							nr.add(data2[i][0]);
							// SIP entries carry an empty type so the type list stays index-aligned
							// with the number list.
							nr_t.add("");
						}
					}
				}

				
				// Numbers and types are joined into two comma-separated strings of equal length in
				// items. For example, numbers "111" and "a@b" with types T and "" give "111,a@b"
				// and "T,".
				String nrcsl = "";
				String ttcsl = "";
				for(int i=0;i<nr.size();i++) 
				{
					if (nr.get(i) != null && nr_t.get(i) != null) 
					{
						if (nrcsl.length() > 0) {
							nrcsl += ",";
							ttcsl += ",";
						}
						nrcsl += nr.get(i);
						ttcsl += nr_t.get(i);
					}
				}
									
				// Fixed twelve-slot record: name, numbers, types, then nine slots filled with "0"
				// or "" defaults.
				List<String> settable_ldata = new ArrayList<String>();
				settable_ldata.add(0, enteredName);
				settable_ldata.add(1, nrcsl);
				settable_ldata.add(2, ttcsl);
				settable_ldata.add(3, "0");
				settable_ldata.add(4, "0");
				settable_ldata.add(5, "0");
				settable_ldata.add(6, "0");
				settable_ldata.add(7, "");
				settable_ldata.add(8, "");
				settable_ldata.add(9, "");
				settable_ldata.add(10, "");
				settable_ldata.add(11, "0");
				
				// put replaces whatever entry this contactId already had, so the edit overwrites
				// the old record.
				AppCore.contactList.put(this.contactId, settable_ldata);
				
				// Raises PhoneService.contactListChanged for the edited list, then the screen
				// finishes.
				PhoneService.contactListChanged=true;
				finish();
				return;
			}
	
			
			ContentResolver resolver = this.getContentResolver();
			if (resolver == null)
			{
				AppCore.getInstance().log(3, "ERROR, phoneservice GetContactSipUris cannot create ContentResolver");
				return;
			}

			// The provider path refuses a blank name even when numbers exist, and shows the same
			// alert as an empty form.
			if (enteredName == null || enteredName.length() < 1)
			{
				showAlert(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
				return;
			}
			ContactDetails.lastEditedName = enteredName;

			// On API 5+ the display name is rewritten through the Data table, matching rows by the
			// name given in the intent together with this contact's id.
			if (sdkVersion >= 5)
			{
				ContentValues values = new ContentValues();
				values.clear();
				values.put(nameDisplayNameColumn, enteredName);
				// only this contact's name rows (contact_id is a column of Data too), not every row of that name
				this.getContentResolver().update(dataUri, values, nameDisplayNameColumn + " = ? AND " + rawContactIdColumn + " = ?", new String[] {initialName, contactId});
			}
			else
			{
				// Legacy path updates the person row directly by id, setting the name and clearing
				// the starred flag.
				ContentValues updateValues = new ContentValues();
				updateValues.put(People.NAME, enteredName);
				updateValues.put(People.STARRED, 0);   
				Uri updateUri = ContentUris.withAppendedId(People.CONTENT_URI, AppCore.toLong(contactId, 0));

				resolver.update(updateUri, updateValues, "", new String[] {contactId});
			}

			// All fifteen rows are passed whether visible or not, and the flag decides each
			// operation. A row's phone type is read from its button label at save time, so a
			// changed type counts only on rows already flagged.
			chooseDbOperationOnEditPhone(phoneFlag0, this.phoneIdLabel0, this.phoneEdit0, this.getPhoneType(phoneTypeButton0));
			chooseDbOperationOnEditPhone(phoneFlag1, this.phoneIdLabel1, this.phoneEdit1, this.getPhoneType(phoneTypeButton1));
			chooseDbOperationOnEditPhone(phoneFlag2, this.phoneIdLabel2, this.phoneEdit2, this.getPhoneType(phoneTypeButton2));
			chooseDbOperationOnEditPhone(phoneFlag3, this.phoneIdLabel3, this.phoneEdit3, this.getPhoneType(phoneTypeButton3));
			chooseDbOperationOnEditPhone(phoneFlag4, this.phoneIdLabel4, this.phoneEdit4, this.getPhoneType(phoneTypeButton4));
			chooseDbOperationOnEditPhone(phoneFlag5, this.phoneIdLabel5, this.phoneEdit5, this.getPhoneType(phoneTypeButton5));
			chooseDbOperationOnEditPhone(phoneFlag6, this.phoneIdLabel6, this.phoneEdit6, this.getPhoneType(phoneTypeButton6));
			chooseDbOperationOnEditPhone(phoneFlag7, this.phoneIdLabel7, this.phoneEdit7, this.getPhoneType(phoneTypeButton7));
			chooseDbOperationOnEditPhone(phoneFlag8, this.phoneIdLabel8, this.phoneEdit8, this.getPhoneType(phoneTypeButton8));
			chooseDbOperationOnEditPhone(phoneFlag9, this.phoneIdLabel9, this.phoneEdit9, this.getPhoneType(phoneTypeButton9));

			// The edited name is passed so SIP inserts and updates also store the name mapping for
			// their address.
			chooseDbOperationOnEditSipuri(sipuriFlag0, this.sipuriIdLabel0, this.sipuriEdit0, enteredName);
			chooseDbOperationOnEditSipuri(sipuriFlag1, this.sipuriIdLabel1, this.sipuriEdit1, enteredName);
			chooseDbOperationOnEditSipuri(sipuriFlag2, this.sipuriIdLabel2, this.sipuriEdit2, enteredName);
			chooseDbOperationOnEditSipuri(sipuriFlag3, this.sipuriIdLabel3, this.sipuriEdit3, enteredName);
			chooseDbOperationOnEditSipuri(sipuriFlag4, this.sipuriIdLabel4, this.sipuriEdit4, enteredName);


			// The saved toast appears only when the form differs from how it was opened; the
			// screen finishes in both cases.
			if (!originalSnapshot.equals(currentSnapshot))
			{
				Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			finish();

		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(2, "addeditcontact SaveEditedContact", ex);
		}
	}

	/**
	 * Validates the form, settles a name, writes the contact to the app's list or to the provider,
	 * and finishes the screen.
	 */
	public final void saveNewContact() 
	{ 
		try
		{
			String n=nameEdit.getText().toString().trim();
			if(n==null) n="";
			String enteredName = n.trim();
			String data[][] = getFormPhoneData(true);
			String data2[][] = getFormSipuriData();

			// An alert is shown and nothing is saved only when the name, the phones and the SIP
			// URIs are all empty.
			if ((enteredName == null || enteredName.length() < 1) && (data == null || data.length < 1) && (data2 == null || data2.length < 1))
			{
				showAlert(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
				return;
			}

			// A blank name is replaced by the first phone or, failing that, the first SIP URI. For
			// example, no name with phone "555" saves the contact as "555". Name mappings are
			// stored for SIP URIs only when a real name was typed.
			if (enteredName == null || enteredName.length() < 1)
			{
				if (data != null && data.length > 0)
				{
					enteredName = data[0][0];
				}
				else if (data2 != null && data2.length > 0)
				{
					enteredName = data2[0][0];
				}
			} 
			else if (data2 != null) 
			{
				for (int k = 0; k < data2.length; k++)
				{
					AppCore.getInstance().storeContactName(data2[k][0], enteredName);
				}
			}


			// contacts kept in the app's own list
			if(AppCore.getInstance().getContactListMode() > 0)
			{
				ArrayList<String> nr = new ArrayList<String>();
				ArrayList<String> nr_t = new ArrayList<String>();

				if (data != null && data.length > 0)
				{
					for (int i = 0; i < data.length; i++)
					{
						if (data[i][0] != null && data[i][0].length() > 0)
						{
							nr.add(data[i][0]);
							String type = data[i][1];
							if (type == null || type.length() < 1)
								type = "2";
							nr_t.add(type);
						}
					}
				}
				if (data2 != null && data2.length > 0)
				{
					for (int i = 0; i < data2.length; i++)
					{
						if (data2[i][0] != null && data2[i][0].length() > 0)
						{
							nr.add(data2[i][0]);
							nr_t.add("");
						}
					}
				}

				//generate new pid
				long max_pid = 0; 
				for (Map.Entry<String, List<String>> entry : AppCore.contactList.entrySet()) 
				{
				  long pid = AppCore.toLong(entry.getKey(), -1);
				  if(max_pid < pid) max_pid = pid; 
				}
				max_pid++;
				
				String nrcsl = "";
				String ttcsl = "";
				for(int i=0;i<nr.size();i++) 
				{
					if (nr.get(i) != null && nr_t.get(i) != null) 
					{
						if (nrcsl.length() > 0) {
							nrcsl += ",";
							ttcsl += ",";
						}
						nrcsl += nr.get(i);
						ttcsl += nr_t.get(i);
					}
				}
				
				
				List<String> settable_ldata = new ArrayList<String>();
				settable_ldata.add(0, enteredName);
				settable_ldata.add(1, nrcsl);
				settable_ldata.add(2, ttcsl);
				settable_ldata.add(3, "0");
				settable_ldata.add(4, "0");
				settable_ldata.add(5, "0");
				settable_ldata.add(6, "0");
				settable_ldata.add(7, "");
				settable_ldata.add(8, "");
				settable_ldata.add(9, "");
				settable_ldata.add(10, "");
				settable_ldata.add(11, "0");
								
				AppCore.contactList.put(Long.toString(max_pid), settable_ldata);
				
				PhoneService.contactListChanged=true;
				finish();
				return;
			}						

			
		    // Provider path only: a form with a name but no numbers stores the name itself as a
		    // phone when isPhoneNumber accepts it, otherwise as a SIP URI.
		    if ((data == null || data.length < 1) && (data2 == null || data2.length < 1) && enteredName.length() > 0) 
		    {
		        if (AppCore.getInstance().isPhoneNumber(enteredName, new char[] {}))
		        {
		            data = new String[1][3];
		            data[0][0] = enteredName;
		            data[0][1] = Integer.toString(phoneTypeOther);
		            data[0][2] = "";
		        }
		        else
		        {
		            data2 = new String[1][2];
		            data2[0][0] = enteredName;
		            data2[0][1] = "";
		        }
		    }

			// The shared contact cache is created on first use.
			if (PhoneService.contactCache == null)
				PhoneService.contactCache = new ArrayList<List<String>>();

		    // The first phone, or else the first SIP URI, is checked against the cache. An entry
		    // is appended unless an existing one matches its number in slot 1 or the name in slot
		    // 0, ignoring case; entries with null in slot 0 or 1 are skipped.
		    String nrchk = "";
		    if(data!=null && data.length>0)       nrchk = data[0][0];
		    else if(data2!=null && data2.length>0) nrchk = data2[0][0];
		    if (nrchk != null && nrchk.length()>0)
			{
				boolean found = false;
				if (PhoneService.contactCache.size() > 0)
				{
					for (int i = 0; i < PhoneService.contactCache.size(); i++)
					{
						if (PhoneService.contactCache.get(i) == null || PhoneService.contactCache.get(i).get(0) == null || PhoneService.contactCache.get(i).get(1) == null)
							continue;

						if (nrchk.equalsIgnoreCase(PhoneService.contactCache.get(i).get(1)) || enteredName.equalsIgnoreCase(PhoneService.contactCache.get(i).get(0)))
						{
							found = true;
							break;
						}
					}
				}

				if (!found)
				{
					// New cache entry: name, number, AppCore timestamp, then three empty slots.
					List<String> ldata = new ArrayList<String>();
					ldata.add(0, enteredName); // name
					ldata.add(1, nrchk); // number
					ldata.add(2, Long.toString(AppCore.getTimestamp()));
					ldata.add(3, "");
					ldata.add(4, "");
					ldata.add(5, "");
					PhoneService.contactCache.add(ldata);
				}
			}

			
			// The same name and rows go to whichever provider API the platform offers.
			if (sdkVersion >= 5)
			{
				insertContactNewApi(enteredName, data, data2);
			}
			else
			{
				insertContactOldApi(enteredName, data, data2);
			}

			// In add mode originalSnapshot stays "", so any successful save here shows the toast.
			if (!originalSnapshot.equals(currentSnapshot))
			{
				Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();

			}
			finish();

		}
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(3, "addeditcontact SaveNewContact", ex);
		}
	}

	
	//on Android 1.6 and lower
	public final void insertContactOldApi(String name, String[][] phones, String[][] sipuris)
	{
		// Creates a contact on the legacy provider: a People row with the name, unstarred, then
		// each phone under its phones directory and each SIP URI as an IM contact method. If the
		// person insert returns null, no rows are added.
		try
		{
			ContentResolver resolver = this.getContentResolver();

			if (resolver == null)
			{
				AppCore.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
				return;
			}

			ContentValues values = new ContentValues();
			Uri contactUri;
			values.put(People.NAME, name);
			values.put(People.STARRED, 0);
			contactUri = resolver.insert(People.CONTENT_URI, values);

			if (contactUri != null)
			{
				if (phones != null && phones.length > 0)
				{
					for (int i = 0; i < phones.length; i++)
					{
						values = new ContentValues();

						Uri numUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);

						values.put(Contacts.Phones.NUMBER, phones[i][0]);
						// A type string that does not parse falls back to phoneTypeOther, as on
						// the new API.
						int type = AppCore.toInt(phones[i][1], phoneTypeOther);
						values.put(Contacts.Phones.TYPE, type);

						resolver.insert(numUri, values);
						values.clear();
					}
				}
				if (sipuris != null && sipuris.length > 0)
				{
					for (int i = 0; i < sipuris.length; i++)
					{
						ContentValues replaceArgs = new ContentValues();
						values = new ContentValues();

						Uri numUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
						values.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);
						values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
						values.putNull(Contacts.ContactMethods.LABEL);
						values.put("", Contacts.ContactMethods.encodePredefinedImProtocol(Contacts.ContactMethods.PROTOCOL_JABBER));
						values.put(Contacts.ContactMethods.DATA, "" + sipuris[i][0]);

						resolver.insert(numUri, values);
						values.clear();
					}
				}
			}
		}
		catch (Throwable ex)
		{
			AppCore.getInstance().logException(3, "addeditcontact InsertContactOldApi", ex);
		}
	}	
	
		
	/**
	 * The watcher sets the row's flag to "update" on any text change in edit mode unless it is
	 * already "insert", so rows added in this session keep their insert. In add mode flags are
	 * never changed. For example, a loaded row with an empty flag becomes "update" as soon as its
	 * text changes.
	 */
	public final void setFlagForFields(EditText edittoset, final TextView toset)
	{	
		try
		{
			edittoset.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					String thisisnew=toset.getText().toString();
					if(action.equals("edit") && (thisisnew==null || !thisisnew.equals("insert")) ) toset.setText("update");
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{ 
				} 
				@Override
				public void afterTextChanged(Editable s) 
				{ 
				} 

			});
		} 
		catch (Throwable ex) 
		{
			AppCore.getInstance().logException(2, "addeditcontact SetFlagForFields", ex);
		}
	} 	
	
		
}
