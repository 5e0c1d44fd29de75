package common.ui;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.Phone;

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
                    throw new UnsupportedOperationException("not written yet");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone options item onclick (" + mode + ")", e);
        }
    }
}
