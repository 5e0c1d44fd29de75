/*
 * Builds the dialer's recents off the UI thread and then lets the Phone draw them. doInBackground
 * rebuilds PhoneService.recents from the call history only when forced or when
 * PhoneService.recentsNeedReload is set, and onPostExecute always calls handlePopulateRecentsTask.
 * The static unpin edits the same shared lists and appends to the "recents_unpinned" setting that
 * the rebuild reads.
 */
package common.ui;

import android.os.AsyncTask;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
            // recents are the numbers of the call history, newest first, once each, without the unpinned calls
            if (forceReload || PhoneService.recentsNeedReload) {
                if (PhoneService.instance != null) PhoneService.instance.refresh();
                Map<String, Long> unpinned = new HashMap<String, Long>();
                // The setting holds lines of number, tab and milliseconds. Lines without exactly
                // two fields are skipped, and an unreadable time counts as 0.
                for (String line : AppCore.getInstance().getSetting("recents_unpinned", false).split("\n")) {
                    String[] pair = line.split("\t");
                    if (pair.length == 2) unpinned.put(pair[0], AppCore.toLong(pair[1], 0));
                }
                List recents = new ArrayList();
                Set<String> seen = new HashSet<String>();
                // Iterates a copy of the call history. The first row seen for each number wins, so
                // the history's order decides the order of recents.
                for (Object row : new ArrayList(PhoneService.callHistory)) {
                    List call = (List) row;
                    String name = (String) call.get(0), number = (String) call.get(1);
                    if (number.length() < 1 || seen.contains(number)) continue;
                    // A call stays hidden when its time is at or before the unpin time. For
                    // example, with an unpin at 1000, a call at 1000 is dropped and a call at 1001
                    // shows again.
                    if (unpinned.containsKey(number) && AppCore.toLong((String) call.get(2), 0) <= unpinned.get(number)) continue;
                    seen.add(number);
                    recents.add(new ArrayList(Arrays.asList(name.length() > 0 ? name : number, number)));
                }
                PhoneService.recents = recents;
                // The flag is cleared only after the new list is in place. If an exception comes
                // first, the flag stays set and the next run tries again.
                PhoneService.recentsNeedReload = false;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone PopulateTask doInBackground", e);
        }
        return null;
    }

    /** Takes number out of recents and quick access; the calls with it until now stay out of recents (setting "recents_unpinned"). */
    public static void unpin(String number) {
        for (List list : new List[] {PhoneService.recents, PhoneService.quickAccessList}) {
            // Walks backwards so that removing an index does not skip the next row. Every entry
            // with the number is removed.
            for (int i = list.size() - 1; i >= 0; i--) if (number.equals(((List) list.get(i)).get(1))) list.remove(i);
        }
        String unpinned = AppCore.getInstance().getSetting("recents_unpinned", false);
        // Appends instead of replacing, so a number unpinned twice has two lines; the map in
        // doInBackground keeps the later one.
        AppCore.getInstance().saveSetting("recents_unpinned", unpinned + number + "\t" + System.currentTimeMillis() + "\n");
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
