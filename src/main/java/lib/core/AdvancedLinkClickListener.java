package lib.core;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelio.mizudroid.app.R;

/**
 * "Show/hide advanced" link of the account dialog: shows or hides the advanced fields and
 * switches the link text. The mode picks the screen: 0 AAccounts, 1 AccountsOld.
 */
public class AdvancedLinkClickListener implements View.OnClickListener {
    public Activity screen;
    public LinearLayout layout;
    public TextView link;
    public int mode;

    public AdvancedLinkClickListener(Activity screen, LinearLayout layout, TextView link, int mode) {
        this.screen = screen;
        this.layout = layout;
        this.link = link;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (mode) {
                case 0: // AAccounts
                case 1: // AccountsOld
                    boolean show = layout.getVisibility() != View.VISIBLE;
                    layout.setVisibility(show ? View.VISIBLE : View.GONE);
                    link.setText(screen.getResources().getString(show ? R.string.ac_hideadvanced : R.string.ac_showadvanced));
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "accounts advanced link (" + mode + ")", e);
        }
    }
}
