package lib.core;

import android.view.View;

import com.lanmelio.mizudroid.app.ContactsList;

/**
 * Clicks on the contacts tab's buttons; the mode tells which: 0 the permission button, 1 the
 * online/all contacts toggle, 2 the search box's backspace.
 */
public class ContactsClickListener implements View.OnClickListener {
    public ContactsList contactsList;
    public int mode;

    public ContactsClickListener(ContactsList contactsList, int mode) {
        this.contactsList = contactsList;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (mode) {
                case 0:
                    contactsList.askForContactsPermission();
                    break;
                case 1: // checked: only the server's contacts; the filter prunes the list, so load it again
                    contactsList.serverContactsReady = contactsList.onlineToggle.isChecked();
                    contactsList.loadTask = new ContactsLoadTask(contactsList);
                    contactsList.loadTask.execute(contactsList.searchEdit.getText().toString());
                    break;
                case 2:
                    String text = contactsList.searchEdit.getText().toString();
                    if (text.length() > 0) contactsList.searchEdit.setText(text.substring(0, text.length() - 1));
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "ContactsClickListener onClick " + mode, e);
        }
    }
}
