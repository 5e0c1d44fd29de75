package lib.compat;

import android.os.AsyncTask;

import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.PhoneService;

import lib.core.AppCore;

/**
 * Background task with a mode: 6 re-registers the SIP account (the dialer's reconnect).
 */
public class ReconnectTask extends AsyncTask<String, Void, Void> {
    public int mode;
    public boolean flag;
    /** Told when the task ends; null when nobody listens. */
    public Object listener = null;

    public ReconnectTask(int mode, boolean flag) {
        this.mode = mode;
        this.flag = flag;
    }

    public ContactsList contactsList;

    /** Mode 5: the contacts tab's contact sync (the FTP upload of the phonebook). */
    public ReconnectTask(int mode, ContactsList contactsList) {
        this.mode = mode;
        this.contactsList = contactsList;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            switch (mode) {
                case 5:
                    contactsList.syncContactsEx();
                    break;
                case 6:
                    // registers the main account again; a stopped service is started, and registers it
                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.API_Register();
                    else AppCore.getInstance().startPhoneService(AppCore.getInstance().context, "reconnect");
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "reconnect task (" + mode + ")", e);
        }
        return null;
    }
}
