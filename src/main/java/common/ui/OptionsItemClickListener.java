/*
 * Handles a choice in a recents row's options dialog. The chosen item's label is compared with the
 * app's string resources to find the action, which then runs on the row's number or position.
 * Unpin also edits the shared recents and quick-access lists and redraws them.
 */
package common.ui;

import android.content.DialogInterface;
import android.content.res.Resources;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.R;

import lib.core.AppCore;

/**
 * The recents row menu (mode 2): call, send message, unpin, video call, details.
 */
public class OptionsItemClickListener implements DialogInterface.OnClickListener {
    public Phone phone;
    public CharSequence[] items;
    public String number;
    public int position;
    public int mode;

    public OptionsItemClickListener(Phone phone, CharSequence[] items, String number, int position, int mode) {
        this.phone = phone;
        this.items = items;
        this.number = number;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 2:
                    Resources res = phone.getResources();
                    // Labels are matched by text, not by index, so the menu may leave out or
                    // reorder items. A label that matches none of the five does nothing. Resource
                    // strings are trimmed before the comparison.
                    String item = items[which].toString();
                    if (item.equals(res.getString(R.string.call).trim())) phone.routeCall(number, false);
                    else if (item.equals(res.getString(R.string.send_message).trim())) phone.startChat(number, "");
                    else if (item.equals(res.getString(R.string.video_call).trim())) phone.routeCall(number, true);
                    else if (item.equals(res.getString(R.string.recent_details).trim())) phone.recentMenuClick(position, null);
                    else if (item.equals(res.getString(R.string.recent_unpin).trim())) {
                        // the number leaves recents and quick access; its calls until now stay out of recents
                        PopulateTask.unpin(number);
                        // Redraws the list after unpin has edited it.
                        phone.repopulate();
                    }
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone options item onclick (" + mode + ")", e);
        }
    }
}
