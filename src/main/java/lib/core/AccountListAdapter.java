package lib.core;

import android.content.Context;
import android.widget.SimpleAdapter;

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
}
