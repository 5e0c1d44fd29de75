package lib.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.ContactsList;

/**
 * A number chosen in a list dialog; mode 2: the contacts tab's pick mode hands the number to the
 * screen that asked for it (PhoneService.pickAction).
 */
public class DialogItemClickListener implements DialogInterface.OnClickListener {
    public ContactsList contactsList;
    public CharSequence[] numbers;
    public String name;
    public int mode;

    public DialogItemClickListener(ContactsList contactsList, CharSequence[] numbers, String name, int mode) {
        this.contactsList = contactsList;
        this.numbers = numbers;
        this.name = name;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 2:
                    throw new UnsupportedOperationException("not written yet");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "DialogItemClickListener onClick " + mode, e);
        }
    }
}
