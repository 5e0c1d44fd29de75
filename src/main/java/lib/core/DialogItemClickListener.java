/*
 * Acts on the row picked in a contacts tab list dialog. In mode 2 the chosen number is routed by
 * PhoneService.pickAction: chat actions open a chat, some actions hand the number back to a
 * waiting Chat or Call screen as an activity result and finish, and filetransfer opens a transfer
 * screen. In mode 3 the row index goes to the contact menu.
 */
package lib.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.Chat;
import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.FileTransfer;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.Arrays;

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
                case 2: // as ContactsList.onListItemClick does with a single number
                    // which is the index of the tapped row, so numbers must be in the same order
                    // as the dialog's items.
                    String number = numbers[which].toString(), action = PhoneService.pickAction;
                    Activity act = contactsList.getActivity();
                    // The position in this list picks the result extra below. For example,
                    // transfer gives 1 and so transfer_number, while -1 means the action is none
                    // of these four.
                    int result = Arrays.asList("conference", "transfer", "newcall", "forwardcall").indexOf(action);
                    if (Arrays.asList("chat", "sms", "apisms", "nativesms", "voipsms", "voipchat").contains(action)) {
                        contactsList.startChatActivity(action, name, number);
                    } else if (action.equals("chatsms_sendcontact") || action.equals("group_chatsms")) {
                        // Both extras share one prefix, so group_chatsms yields groupchat_number
                        // and groupchat_name.
                        String prefix = action.equals("group_chatsms") ? "groupchat_" : "ct_";
                        act.setResult(Activity.RESULT_OK, new Intent(act, Chat.class).putExtra(prefix + "number", number).putExtra(prefix + "name", name));
                        act.finish();
                    } else if (result >= 0) {
                        // This array must follow the action list above index for index, or the
                        // number lands under the wrong extra.
                        act.setResult(Activity.RESULT_OK, new Intent(act, Call.class).putExtra(new String[] {"conference_number", "transfer_number", "newcall_number", "forward_number"}[result], number));
                        act.finish();
                    } else if (action.equals("filetransfer")) {
                        // Unlike the result branches, this one leaves the contacts screen open.
                        contactsList.startActivity(new Intent(act, FileTransfer.class).putExtra("destination", number));
                    }
                    // An action that matches no branch leaves the click without effect.
                    break;
                case 3: // the contacts tab's row menu
                    contactsList.contactMenuClick(which);
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "DialogItemClickListener onClick " + mode, e);
        }
    }
}
