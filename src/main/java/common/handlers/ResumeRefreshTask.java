package common.handlers;

import com.lanmelio.mizudroid.app.CallLogList;

import lib.core.AppCore;

/**
 * Posted by a tab's onResume: refreshes the tab's list (mode 2: the call log) with the TabAct key and argument read then.
 */
public class ResumeRefreshTask implements Runnable {
    public CallLogList callLogList;
    public String key;
    public String arg;
    public int mode;

    public ResumeRefreshTask(CallLogList callLogList, String key, String arg, int mode) {
        this.callLogList = callLogList;
        this.key = key;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 2:
                    callLogList.refreshList();
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "ResumeRefreshTask run " + mode, e);
        }
    }
}
