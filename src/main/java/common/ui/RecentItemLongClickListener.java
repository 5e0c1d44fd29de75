package common.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Long press on a recents row: shows the row's options menu. Mode 0 is set after a populate, mode 1
 * on resume.
 */
public class RecentItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public Phone phone;
    public int mode;

    public RecentItemLongClickListener(Phone phone, int mode) {
        this.phone = phone;
        this.mode = mode;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            switch (mode) {
                case 0:
                case 1:
                    phone.showListItemOptions(position);
                    return true;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone recents onitemlongclick (" + mode + ")", e);
        }
        return false;
    }
}
