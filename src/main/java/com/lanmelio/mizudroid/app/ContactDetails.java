/*
 * Shows the numbers of one contact, or one bare number, and routes taps to Call, Chat, the contact
 * editor or the call log. onCreate reads the extras once. onResume rebuilds the name and the
 * number rows each time the screen returns, taking the name the editor left in lastEditedName.
 * Each row's buttons carry their number as a tag, which onClick reads.
 */
package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import lib.core.AppCore;

/**
 * The details of one contact or number (extras contact_id, is_contact, name, number): its numbers and SIP URIs,
 * each callable and messageable, edit (or add, for a number that is no contact) and show history.
 */
public class ContactDetails extends FragmentActivity implements View.OnClickListener {
    /** The name last saved by the contact editor. */
    public static String lastEditedName = "";
    public String contactId = "";
    public String name = "";
    public String number = "";
    public boolean isContact = false;
    /** The numbers shown: the contact's SIP URIs, then its phone numbers. */
    public List<String> numbers = new ArrayList<String>();
    public LinearLayout numbersLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppCore.getInstance().initActivity(this, "contactdetails onCreate");
            setContentView(R.layout.contact_details);
            Intent intent = getIntent();
            isContact = "true".equals(intent.getStringExtra("is_contact"));
            // An absent extra becomes "", so the later length checks and the join get a string.
            contactId = intent.hasExtra("contact_id") ? intent.getStringExtra("contact_id") : "";
            number = intent.hasExtra("number") ? intent.getStringExtra("number") : "";
            // Without a name extra, the number is shown as the name.
            name = intent.hasExtra("name") ? intent.getStringExtra("name") : number;
            numbersLayout = (LinearLayout) findViewById(R.id.details_numbers);
            Button edit = (Button) findViewById(R.id.details_edit);
            edit.setText(isContact ? R.string.details_edit : R.string.add_edit_ct_add_title);
            edit.setOnClickListener(this);
            findViewById(R.id.details_history).setOnClickListener(this);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactdetails onCreate", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // back from the editor: the contact may have a new name and other numbers
            if (isContact && lastEditedName.length() > 0) name = lastEditedName;
            // Cleared on every resume, so a name applies once, right after an edit, and not to a
            // later screen.
            lastEditedName = "";
            ((TextView) findViewById(R.id.details_name)).setText(name);
            // Cleared first so that each resume rebuilds the list instead of adding duplicates.
            numbers.clear();
            if (isContact) {
                // Only column [0] of each row is taken. A null array from either lookup adds
                // nothing.
                for (String[][] rows : new String[][][] {AppCore.getContactSipUris(contactId), AppCore.getContactPhones(contactId)})
                    for (int i = 0; rows != null && i < rows.length; i++) numbers.add(rows[i][0]);
            } else if (number.length() > 0) numbers.add(number);
            // Old rows go before the rebuilt list is drawn, matching the clear of numbers above.
            numbersLayout.removeAllViews();
            for (String nr : numbers) {
                // The parent is passed for layout parameters but not attached, because addView
                // attaches the row below.
                View row = getLayoutInflater().inflate(R.layout.contact_details_row, numbersLayout, false);
                ((TextView) row.findViewById(R.id.details_number)).setText(nr);
                row.findViewById(R.id.details_call).setTag(nr);
                row.findViewById(R.id.details_call).setOnClickListener(this);
                row.findViewById(R.id.details_message).setTag(nr);
                row.findViewById(R.id.details_message).setOnClickListener(this);
                numbersLayout.addView(row);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactdetails onResume", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag is null for the edit and history buttons; nr is only used in the call and
            // message branches.
            String nr = (String) v.getTag();
            if (v.getId() == R.id.details_call) {
                // The type "" makes Call place a new outgoing call to nr rather than reopen one.
                startActivity(new Intent(this, Call.class).putExtra("number", nr).putExtra("type", "").putExtra("isvideocall", "false"));
            } else if (v.getId() == R.id.details_message) {
                startActivity(new Intent(this, Chat.class).putExtra("action", AppCore.getChatAction(nr)).putExtra("tofrom", nr).putExtra("tofromname", name).putExtra("message", ""));
            } else if (v.getId() == R.id.details_edit) {
                Intent intent = new Intent(this, AddEditContact.class);
                // "add" is chosen for a number that is no contact; the editor gets the number as
                // numbertoadd either way.
                intent.putExtra("action", isContact ? "edit" : "add");
                intent.putExtra("contact_id", contactId);
                intent.putExtra("name", name);
                intent.putExtra("numbertoadd", number);
                startActivity(intent);
            } else if (v.getId() == R.id.details_history) {
                // the call log shows only this contact's calls
                PhoneService.callLogNumberFilter = TextUtils.join(",", numbers);
                // TabAct is stopped under this screen: it shows the call log when it is in front again
                TabAct.selectedTab = "calllog";
                // Closing this screen brings TabAct back to the front with the filter and tab
                // already set.
                finish();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "contactdetails onClick", e);
        }
    }
}
