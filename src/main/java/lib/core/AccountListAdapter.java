package lib.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.R;

import java.util.List;
import java.util.Map;

/**
 * The list adapter of the app's lists: binds row maps to a row layout (mode 2: call log rows;
 * 0 AAccounts and 1 AccountsOld rows, radio button + name, need no more than the plain binding).
 */
public class AccountListAdapter extends SimpleAdapter {
    public Context context;
    public int mode;

    public AccountListAdapter(Context context, List<? extends Map<String, ?>> rows, int layoutRes, String[] from, int[] to, int mode) {
        super(context, rows, layoutRes, from, to);
        this.context = context;
        this.mode = mode;
    }

    /** The dialer's recents list: its own row layout, mode -1. */
    public AccountListAdapter(Context context, List<? extends Map<String, ?>> rows, String[] from, int[] to) {
        super(context, rows, R.layout.recents_row, from, to);
        this.context = context;
        this.mode = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // the recents row's menu icon opens the number's details
        if (mode == -1) row.findViewById(R.id.recent_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Phone.activeInstance.recentMenuClick(-1, v);
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "phone recent menu onclick", e);
                }
            }
        });
        // the call log row's record icon plays or stops the call's recording
        if (mode == 2) row.findViewById(R.id.callrec).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (CallLogList.currentInstance != null) CallLogList.currentInstance.onRecordClick(v);
            }
        });
        return row;
    }
}
