package lib.core;

import android.os.AsyncTask;

import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.TabAct;

/**
 * Loads the phonebook into ContactsList.contactEntries in the background (the argument is the
 * search text), then shows it in the contacts tab.
 */
public class ContactsLoadTask extends AsyncTask<String, Void, Void> {
    /** The contacts tab to fill; cleared when the tab is destroyed. */
    public ContactsList owner = null;

    public ContactsLoadTask(ContactsList owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            AppCore.getInstance().reloadPhonebook(params != null && params.length > 0 && params[0] != null ? params[0] : "");
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "contacts load task", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (owner == null || isCancelled()) return;
            owner.populateList();
            if (TabAct.instance != null) TabAct.instance.showStatus("", "EVENT");
            // the first load asks for the contacts permission; later the permission button asks again
            AppCore core = AppCore.getInstance();
            if (ContactsList.contactsPermissionState >= 0 && core.getContactListMode() == 0 && core.getContactsPermissionMode() == 1 && !core.wasContactsPermissionAsked()) {
                AppCore.contactsPermissionAsked = true;
                owner.askForContactsPermission();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "contacts load task onPostExecute", e);
        }
    }
}
