/*
 * Handles a long press on a contacts tab button according to the mode given at construction. Mode
 * 0 empties the search box and consumes the press; any other mode returns false.
 */
package lib.core;

import android.view.View;

import com.lanmelio.mizudroid.app.ContactsList;

/**
 * Long presses on the contacts tab's buttons; mode 0: the backspace clears the search box.
 */
public class ContactsLongClickListener implements View.OnLongClickListener {
    public int mode;
    public ContactsList contactsList;

    public ContactsLongClickListener(int mode, ContactsList contactsList) {
        this.mode = mode;
        this.contactsList = contactsList;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            switch (mode) {
                case 0:
                    contactsList.searchEdit.setText("");
                    // Returning true marks the long press as consumed, so no ordinary click
                    // follows it.
                    return true;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "ContactsLongClickListener onLongClick " + mode, e);
        }
        // Reached for an unknown mode or after a caught exception, which leaves the press
        // unconsumed.
        return false;
    }
}
