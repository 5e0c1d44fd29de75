package common.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.PhoneService;

import lib.core.AppCore;

/**
 * The call log's dialog buttons: mode 0 the type filter choice, mode 1 the clear confirmation.
 */
public class CallLogDialogListener implements DialogInterface.OnClickListener {
    public CallLogList callLogList;
    public int mode;

    public CallLogDialogListener(CallLogList callLogList, int mode) {
        this.callLogList = callLogList;
        this.mode = mode;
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
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "CallLogDialogListener onClick " + mode, e);
        }
    }
}
