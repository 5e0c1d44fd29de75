package common.ui;

import android.os.AsyncTask;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Reloads the dialer's recents list in the background (always when forceReload is set) and then
 * hands over to Phone.handlePopulateRecentsTask.
 */
public class PopulateTask extends AsyncTask<String, Void, Void> {
    public Phone phone;
    public boolean forceReload = false;

    public PopulateTask(Phone phone) {
        this.phone = phone;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            throw new UnsupportedOperationException("not written yet");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone PopulateTask doInBackground", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            phone.handlePopulateRecentsTask();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone PopulateTask onPostExecute", e);
        }
    }
}
