/*
 * One listener class serves several dialer buttons, and the mode given at construction chooses the
 * action. Every click works on the Phone the listener was built with. Any exception is logged with
 * the mode, so it never reaches the view.
 */
package common.ui;

import android.text.Editable;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.sipstack.SipSettings;

import lib.core.AppCore;

/**
 * Click handler of the dialer's buttons. Modes: 0 chat (credit recharge for brand 50), 1 backspace,
 * 2 call, 3 show/hide the numpad.
 */
public class ButtonClickListener implements View.OnClickListener {
    public Phone phone;
    public int mode;

    public ButtonClickListener(Phone phone, int mode) {
        this.phone = phone;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (mode) {
                case 0:
                    // For brand 50 the chat button becomes a credit recharge button.
                    if (SipSettings.brandId == 50) phone.creditRecharge();
                    else phone.chatOnClick();
                    break;
                case 1:
                    Editable text = phone.numberInput.getText();
                    // Removes only the last character. An empty field is left as it is, so delete
                    // never gets a negative start.
                    if (text.length() > 0) text.delete(text.length() - 1, text.length());
                    break;
                case 2:
                    phone.callOnClick();
                    break;
                case 3:
                    // shows the dialpad when it is hidden ("dialpad_last_state" 1), else the recents list (0)
                    boolean dialpad = phone.dialpadRow1.getVisibility() != View.VISIBLE;
                    // One flag drives all five rows. For example, if row 1 is visible, dialpad is
                    // false: the four key rows go GONE, the recents row shows and "0" is saved.
                    int rowVisibility = dialpad ? View.VISIBLE : View.GONE;
                    phone.dialpadRow1.setVisibility(rowVisibility);
                    phone.dialpadRow2.setVisibility(rowVisibility);
                    phone.dialpadRow3.setVisibility(rowVisibility);
                    phone.dialpadRow4.setVisibility(rowVisibility);
                    phone.recentsRow.setVisibility(dialpad ? View.GONE : View.VISIBLE);
                    AppCore.getInstance().saveSetting("dialpad_last_state", dialpad ? "1" : "0");
                    // Recents are repopulated only when they become visible.
                    if (!dialpad) phone.execPopulateTask();
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone button onclick (" + mode + ")", e);
        }
    }
}
