/*
 * A click casts the stored screen to the type its mode names and calls its showAccountDialog(-1,
 * false); other modes do nothing.
 */
package lib.listeners;

import android.view.View;

import com.lanmelio.mizudroid.app.AAccounts;
import com.lanmelio.mizudroid.app.AccountsOld;

/**
 * "Add account" button. The mode picks the screen: 3 AAccounts, 5 AccountsOld (both open the
 * add-account dialog).
 */
public class AddAccountClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Must be an instance of the class the mode names, or the cast in onClick throws
     * ClassCastException, which nothing here catches.
     */
    public final Object screen;

    public AddAccountClickListener(int mode, Object screen) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 3:
                ((AAccounts) screen).showAccountDialog(-1, false);
                break;
            case 5:
                ((AccountsOld) screen).showAccountDialog(-1, false);
                break;
        }
    }
}
