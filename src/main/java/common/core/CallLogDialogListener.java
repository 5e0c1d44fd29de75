package common.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.List;

import lib.core.AppCore;

/**
 * The call log's dialog buttons: mode 0 the type filter choice, mode 1 the clear confirmation,
 * mode 2 a row's menu (call back, send a message, delete the entry).
 */
public class CallLogDialogListener implements DialogInterface.OnClickListener {
    public CallLogList callLogList;
    public int mode;

    public CallLogDialogListener(CallLogList callLogList, int mode) {
        this.callLogList = callLogList;
        this.mode = mode;
    }

    /** The call log entry of a row's menu (mode 2). */
    public List entry;

    public CallLogDialogListener(CallLogList callLogList, int mode, List entry) {
        this(callLogList, mode);
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0:
                    AppCore.getInstance().saveSetting("historyfilter", Integer.toString(which));
                    dialog.dismiss();
                    callLogList.refreshList();
                    break;
                case 1:
                    PhoneService.callHistory.clear();
                    callLogList.getActivity().deleteFile("callhistory.txt");
                    callLogList.refreshList();
                    break;
                case 2:
                    String number = (String) entry.get(1);
                    // the dialer tab's fragment: detached (and Phone.activeInstance unset) while the call log shows
                    Phone phone = (Phone) callLogList.getParentFragmentManager().findFragmentByTag("dialer");
                    if (which == 0) phone.routeCall(number, false);
                    else if (which == 1) phone.startChat(number, "");
                    else {
                        PhoneService.callHistory.remove(entry);
                        PhoneService.saveCallHistory(callLogList.getActivity());
                        callLogList.refreshList();
                    }
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "CallLogDialogListener onClick " + mode, e);
        }
    }
}
