package lib.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.ContactsList;

/**
 * A choice in the contacts tab's filter (mode 0) or sort (mode 1) dialog: stores it and loads the
 * list again.
 */
public class SortChoiceListener implements DialogInterface.OnClickListener {
    public ContactsList contactsList;
    public int mode;

    public SortChoiceListener(ContactsList contactsList, int mode) {
        this.contactsList = contactsList;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0: // 0 all, 1 important, 2 online
                    AppCore.getInstance().saveSetting("filtercontacts", Integer.toString(which));
                    break;
                case 1: // dialog order importance, name, surname, status; stored 0, 1, 3, 2
                    AppCore.getInstance().saveSetting("sortcontacts", Integer.toString(new int[] {0, 1, 3, 2}[which]));
                    break;
            }
            dialog.dismiss();
            contactsList.loadTask = new ContactsLoadTask(contactsList);
            contactsList.loadTask.execute(contactsList.searchEdit.getText().toString());
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "SortChoiceListener onClick " + mode, e);
        }
    }
}
