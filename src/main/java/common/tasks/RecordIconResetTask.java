/*
 * Runnable that puts the call log's record icon back to its normal drawable. It acts only in mode
 * 15 and only while the list holds a record icon. Any exception is logged instead of being thrown.
 */
package common.tasks;

import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.R;

import lib.core.AppCore;

/**
 * Sets a pressed icon back after a short delay (mode 15: the call log's record icon).
 */
public class RecordIconResetTask implements Runnable {
    public int mode;
    public CallLogList callLogList;

    public RecordIconResetTask(int mode, CallLogList callLogList) {
        this.mode = mode;
        this.callLogList = callLogList;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 15:
                    // The null check skips the reset when the call log has no record icon at the
                    // time the task runs.
                    if (callLogList.recIcon != null) callLogList.recIcon.setImageResource(R.drawable.btn_callrec);
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "RecordIconResetTask run " + mode, e);
        }
    }
}
