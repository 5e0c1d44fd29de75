/*
 * Item-click listener of the dialer's recents list. In mode 1, a tap copies the tapped row's
 * number into the number field without placing a call.
 */
package common.widget;

import android.view.View;
import android.widget.AdapterView;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.List;

import lib.core.AppCore;

/**
 * Tap on a dialer recents row (mode 1).
 */
public class RecentItemClickListener implements AdapterView.OnItemClickListener {
    public int mode;
    public Phone phone;

    public RecentItemClickListener(int mode, Phone phone) {
        this.mode = mode;
        this.phone = phone;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            switch (mode) {
                case 1:
                    // the row's number goes to the number field
                    phone.numberInput.setText((String) ((List) PhoneService.recents.get(position)).get(1));
                    // The cursor moves to the end so further digits are appended. The position
                    // indexes PhoneService.recents directly, and index 1 of the rows PopulateTask
                    // builds is the number.
                    phone.numberInput.setSelection(phone.numberInput.length());
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone recents onitemclick (" + mode + ")", e);
        }
    }
}
