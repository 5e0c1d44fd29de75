/*
 * Shows call history from PhoneService.callHistory as a list, narrowed by the stored
 * "historyfilter" call-type setting and by an optional comma-separated number filter in
 * PhoneService.callLogNumberFilter. populateList rebuilds the static callLog and the row maps in
 * step, so a list position indexes the matching callLog entry. onListItemClick and onRecordClick
 * rely on that to read an entry by position. createCallLogList (from onViewCreated) and
 * refreshList clear rows, fill them through populateList and bind them with an AccountListAdapter.
 * Lifecycle methods set PhoneService.callLogActive and the static currentInstance, and onResume
 * posts a ResumeRefreshTask 110 ms later.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.core.AccountListAdapter;
import lib.core.AccountLongClickListener;
import lib.core.AppCore;
import common.core.CallLogDialogListener;
import lib.core.CancelClickListener2;
import common.handlers.ResumeRefreshTask;
import common.tasks.RecordIconResetTask;

public class CallLogList extends ListFragment
{
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
     * destroying an older fragment never unregisters a newer one.
     */
    public static CallLogList currentInstance;
    public static TabAct tabAct;
    /**
     * Holds the raw history entries that pass both filters, in row order. Element use seen here: 0
     * name, 1 number, 2 date, 3 type, 4 duration text, 5 recording filename, 6 account, 8 server
     * address, 9 display name.
     */
    public static ArrayList callLog = new ArrayList();
    public TextView emptyView = null;
    public ImageView recIcon = null;
    public View mainView = null;

    /**
     * One map per shown row, keyed by the adapter's "from" names; cleared and refilled on every
     * rebuild, never replaced, so adapters built over it keep seeing its contents.
     */
    public final ArrayList rows = new ArrayList();

    /**
     * lastPosition and playing together hold the play/stop toggle state for onRecordClick; -1
     * means no row clicked yet.
     */
    public int lastPosition = -1;
    public boolean playing = true;

    public Handler uiHandler = null;
    /**
     * Posted through uiHandler 100 ms after a record click; any reset still pending is removed
     * first, so only one waits at a time.
     */
    public final RecordIconResetTask recTimer = new RecordIconResetTask(15, this);

    //////////////Behaviour//////////////

    @Override
    public final void onStop()
    {
        // Leaving the screen clears the number filter, so the next populateList shows every number
        // again.
        try {
            super.onStop();
            PhoneService.callLogActive = false;
            AppCore.getInstance().logEvent("EVENT, calloglist stopped",5);
            PhoneService.callLogNumberFilter = "";
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist stop",e);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built only once the view exists, because createCallLogList needs mainView
        // and the ListView.
        try {
            AppCore.getInstance().log(3,"EVENT, calloglist onViewCreated");
            createCallLogList();
        } catch (Throwable e){
            AppCore.getInstance().logException(3,"calloglist onViewCreated",e);
        }
    }

    @Override
    public final void onListItemClick(ListView listView0, View view, int position, long id)
    {
        try {
            AppCore.getInstance().log(4,"EVENT, calloglist onListItemClick");
            // A position past the end of callLog is logged and ignored rather than read.
            if (position >= callLog.size())
            {
                AppCore.getInstance().log(2,"ERROR, calloglist onListItemClick ArrayOutOfBounds, position: " + Integer.toString(position) + "; callLog.length: " + callLog.size());
                return;
            }

            Intent intent = new Intent(getActivity(), CallLogDetails.class);
            // The details screen gets entry elements 0 to 3, each cast to String.
            intent.putExtra("name", (String) ((List)callLog.get(position)).get(0));
            intent.putExtra("number", (String)((List)callLog.get(position)).get(1));
            intent.putExtra("date", (String)((List)callLog.get(position)).get(2));
            intent.putExtra("type", (String)((List)callLog.get(position)).get(3));
            startActivity(intent);
        } catch (Throwable e){
            AppCore.getInstance().logException(3,"calloglist onListItemClick",e);
        }
    }

    public final void clearCallLog()
    {
        try {
            String title = getResources().getString(R.string.call_log_clear);
            String message = getResources().getString(R.string.call_log_clear_msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // OK hands the choice to CallLogDialogListener with code 1 and Cancel to
            // CancelClickListener2 with 9; the clearing itself is left to the listener.
            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.btn_ok), new CallLogDialogListener(this, 1))
                    .setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener2(9));

            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.icon_warning);
            alert.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"calloglist ClearCallLog",e);
        }
    }

    public final void createCallLogList()
    {
        // tag records the last step reached, so the single catch at the end logs where the build
        // failed.
        int tag = 1;
        try {
            PhoneService.callLogActive = true;

            tag = 2;
            try {
                // Failure to find the empty-text view is caught on its own so the rest of the
                // build still runs.
                TextView ev = (TextView)getMainView().findViewById(R.id.call_log_empty);
                if (ev != null) {
                    emptyView = ev;
                }
            } catch (Throwable e) {
                AppCore.getInstance().logException(2,"calloglist CreateCallLogList check empty textview " + Integer.toString(tag),e);
            }

            tag = 2001;
            // The service is refreshed only when it reports started and an instance exists.
            if (PhoneService.serviceStarted == true && PhoneService.instance != null) {
                tag = 3;
                PhoneService.instance.refresh();
            }

            tag = 4;
            AppCore.getInstance().logEvent("EVENT, calloglist created",5);

            tag = 5;
            // The seven keys bind in order to the seven view ids, e.g. "recording" to
            // R.id.callrec.
            final AccountListAdapter adapter = new AccountListAdapter(this.getActivity(), this.rows, R.layout.call_log_row,
                    new String[] { "call_type","name", "number", "date","recording","duration","account_name" },
                    new int[] { R.id.call_type,R.id.name, R.id.number, R.id.date, R.id.callrec,R.id.duration,R.id.account_name }, 2);

            tag = 6;
            // Emptied before populateList refills it, otherwise rows from the previous build would
            // stay in the list.
            if(this.rows != null) this.rows.clear();

            tag = 7;
            populateList();
            tag = 8;
            getListView();
            ListView listView = getListView();

            tag = 9;
            // Set after populateList, so the adapter starts with the filled rows.
            setListAdapter(adapter);

            tag = 10;
            getListView();

            getListView().setOnCreateContextMenuListener(this);
            tag = 11;
            listView.setTextFilterEnabled(false);

            tag = 12;
            listView.setOnItemLongClickListener(new AccountLongClickListener(2,this));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"calloglist CreateCallLogList " + Integer.toString(tag),e);
        }
    }


    public final void showFilterDialog()
    {
        try {
            AppCore.getInstance().log(5,"EVENT, calloglist FilterPopup exec");
            String[] items = new String[4];
            items[0] = getResources().getString(R.string.call_log_all);
            items[1] = getResources().getString(R.string.call_log_missed);
            items[2] = getResources().getString(R.string.call_log_incoming);
            items[3] = getResources().getString(R.string.call_log_outgoing);

            int valueChecked = 0;
            // Settings 0 to 3 check the item at the same index; any other value leaves "All"
            // checked. Item order matches the type filters used by populateList: 1 missed, 2
            // incoming, 3 outgoing.
            switch (AppCore.getInstance().getIntSetting(0,"historyfilter",false))
            {
                case 0:
                    valueChecked = 0;
                    break;
                case 1:
                    valueChecked = 1;
                    break;
                case 2:
                    valueChecked = 2;
                    break;
                case 3:
                    valueChecked = 3;
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.call_log_filter_title));

            // Picking an item goes to CallLogDialogListener with code 0.
            builder.setSingleChoiceItems(items, valueChecked, new CallLogDialogListener(this, 0));

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CancelClickListener2(8));
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2,"calloglist Filter",e);
        }
    }


    //////////////EventHandlers//////////////

    public final void onRecordClick(View clcView) {
        try {
            getListView();
            // The clicked view's parent is the row, so its list position picks the callLog entry.
            int position = getListView().getPositionForView((View)clcView.getParent());
            AppCore.getInstance().log(5,"EVENT, calloglist RecClickHandle onclick, position: " + position);

            // The row's first child shows the pressed image until recTimer runs 100 ms later.
            recIcon = (ImageView) ((LinearLayout)clcView.getParent()).getChildAt(0);
            recIcon.setImageResource(R.drawable.btn_callrec_pressed);

            Runnable recTimer = this.recTimer;
            try {
                if (uiHandler == null) uiHandler = new Handler();
                uiHandler.removeCallbacks(recTimer);
                uiHandler.postDelayed(recTimer, 100);
            } catch (Throwable e){
                AppCore.getInstance().logException(2,"calloglist StartUiTimer2",e);
            }

            // Element 5 is the recording filename.
            String filename = (String) ((List)callLog.get(position)).get(5);

            // A repeated click on the same row toggles between start and stop
            boolean start;
            // Trace on row 3: the first click gives start true, playing false. The second gives
            // start false, playing true. The third gives start true again. A click on any other
            // row always starts.
            if (lastPosition >= 0 && lastPosition == position) start = playing;
            else start = true;
            playing = !start;
            lastPosition = position;

            // Playback is asked for only with a non-empty filename and an existing sipStack. The
            // toggle state above changes even when it is not.
            if (filename != null && filename.length() > 0) {
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                    AppCore.getInstance().log(2,"EVENT, calloglist playback call recording, start: " + Boolean.toString(start) + "; filename: " + filename);
                    PhoneService.instance.sipStack.API_PlayFile(filename, start);
                }
            }
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist RecClickHandle",e);
        }
    }

    public final void refreshList() {
        try {
            final AccountListAdapter adapter = new AccountListAdapter(this.getActivity(), this.rows, R.layout.call_log_row,
                    new String[] { "call_type","name", "number", "date","recording","duration","account_name" },
                    new int[] { R.id.call_type,R.id.name, R.id.number, R.id.date, R.id.callrec,R.id.duration,R.id.account_name }, 2);

            // rows is cleared and the adapter set before populateList refills it; the adapter is
            // set again afterwards so the list reflects the filled rows.
            this.rows.clear();

            setListAdapter(adapter);
            populateList();
            setListAdapter(adapter);
            getListView();
            getListView().setOnCreateContextMenuListener(this);
            getListView();
            getListView().setTextFilterEnabled(false);
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist list refresh",e);
        }
    }

    public final View getMainView(){
        try {
            // mainView is null before onCreateView and after onDestroyView; the caller's
            // findViewById then throws, which the callers' try blocks catch.
            if (mainView == null) {
                AppCore.getInstance().log(2,"ERROR, calloglist getFview main view is NULL");
            }
        } catch (Throwable e){
            AppCore.getInstance().logException(3,"calloglist getFview",e);
        }
        return mainView;
    }

    public final void populateList()
    {
        int tag = 1;
        try {
            try {
                TextView ev = (TextView)getMainView().findViewById(R.id.call_log_empty);
                if(ev != null){
                    this.emptyView = ev;
                }
            } catch (Throwable e){
                AppCore.getInstance().logException(3,"calloglist populateList check empty textview "+Integer.toString(tag),e);
            }
            tag = 2;
            if (this.emptyView != null){
                // The empty message depends on the whole callHistory, not the filtered result, so
                // a filter that matches nothing shows a blank list with no message.
                if (PhoneService.callHistory.size() <= 0)  this.emptyView.setText(getResources().getString(R.string.no_call_log));
                else this.emptyView.setText("");
            }

            tag = 4;
            int historyfilter = AppCore.getInstance().getIntSetting(0,"historyfilter",false);
            if (callLog != null) {
                tag = 5;
                // The old list is emptied before being replaced, so anything still holding the old
                // reference sees no entries.
                callLog.clear();
            }
            tag = 6;
            callLog = null;
            callLog = new ArrayList();

            tag = 7;
            for (int i = 0; i < PhoneService.callHistory.size(); i++) {
                // historyfilter 1 keeps types "2" and "3", 2 keeps "1", and 3 keeps "0"; 0 or any
                // other value keeps every entry.
                if	((historyfilter == 1 && !((String) ((List) PhoneService.callHistory.get(i)).get(3)).equals("2") && !((String) ((List) PhoneService.callHistory.get(i)).get(3)).equals("3"))
                        || (historyfilter == 2 && !((String) ((List) PhoneService.callHistory.get(i)).get(3)).equals("1"))
                        || (historyfilter == 3 && !((String) ((List) PhoneService.callHistory.get(i)).get(3)).equals("0"))) continue;

                callLog.add((List)PhoneService.callHistory.get(i));
            }

            tag = 8;
            int ignoreList=0;
            String[] sIgnoreList=null;
            // "555" sets ignoreList 1 and compares against the single value; "555,777" sets
            // ignoreList 2 and compares against each element, with nulls turned into "".
            if (PhoneService.callLogNumberFilter != null && PhoneService.callLogNumberFilter.length() > 0) {
                sIgnoreList = PhoneService.callLogNumberFilter.split(",");
                if (sIgnoreList != null && sIgnoreList.length > 0) {
                    if (sIgnoreList.length == 1 && sIgnoreList[0] != null && sIgnoreList[0].length()>0) ignoreList=1;
                    else if (sIgnoreList.length > 1) {
                        for (int i=0; i < sIgnoreList.length; i++) {
                            if (sIgnoreList[i] == null) sIgnoreList[i] = "";
                        }
                        ignoreList=2;
                    }
                }
            }

            tag = 9;
            // Account names are shown only when more than one account exists.
            int accountCount = AppCore.getAccountCount();

            String num = "";
            String name = "";
            String type = "";
            String filename = "";
            String date = "";
            String durationText = "";
            String serverAddress = "";
            String displayName = "";
            String acc = "";

            for (int i = 0; i < callLog.size(); i++)
            {
                HashMap map = new HashMap();
                num = (String)((List) callLog.get(i)).get(1);
                if (num==null) num = "";

                // With a number filter set, only rows whose number is listed are shown; the others
                // leave callLog too, so that a row's position indexes its own entry there.
                if (ignoreList == 1) {
                    // remove(i--) steps back, so the next pass reads the entry that moved into
                    // slot i.
                    if (!sIgnoreList[0].equals(num)) { callLog.remove(i--); continue; }
                }
                else if (ignoreList > 1) {
                    boolean foundit = false;
                    for (int j=0; j < sIgnoreList.length; j++) {
                        if (sIgnoreList[j].equals(num)) {
                            foundit = true;
                            break;
                        }
                    }
                    if (!foundit) { callLog.remove(i--); continue; }
                }

                type = (String)((List) callLog.get(i)).get(3);
                filename = (String)((List) callLog.get(i)).get(5);
                durationText = (String)((List) callLog.get(i)).get(4);
                name = (String)((List) callLog.get(i)).get(0);
                date = (String)((List) callLog.get(i)).get(2);

                // Entries longer than 9 elements carry the server address and display name at
                // indexes 8 and 9. A shorter entry shows none, nor the previous row's account.
                serverAddress = ""; displayName = ""; acc = "";
                if (((List) callLog.get(i)).size() > 9) {
                    serverAddress = (String)((List) callLog.get(i)).get(8);
                    displayName = (String)((List) callLog.get(i)).get(9);
                }

                if (type == null)  type = "";
                if (filename == null)  filename = "";
                // Missing duration and date fall back to "0" so the parsing below gets a number.
                if (durationText == null)  durationText = "0";
              	if (name == null)  name = "";
              	if (date == null)  date = "0";
              	if (serverAddress == null)  serverAddress = "";
              	if (displayName == null)  displayName = "";

                // With one account or fewer acc stays "", so "account_name" is left out of the
                // map.
                if(accountCount>1) {
                    if (((List) callLog.get(i)).size() > 6) {
                        acc=(String)((List) callLog.get(i)).get(6);
                        if(acc == null) acc = "";
                        acc=acc.trim();
                    }
                } else {
                    acc = "";
                }

                int duration = 0;
                if(durationText.length()>0){
                    // Colons are stripped before parsing: "1:05" becomes "105", a positive
                    // duration, and "0:00" becomes "000", which gives 0.
                    duration = AppCore.toInt(durationText.replace(":",""),0);
                }

                // "0" outgoing, "1" incoming, anything else missed
                switch (type)
                {
                    case "0":
                        // An outgoing call with zero duration gets the failed icon.
                        if(duration <= 0) map.put("call_type", Integer.valueOf(R.drawable.icon_call_outgoing_failed));
                        else map.put("call_type", Integer.valueOf(R.drawable.icon_call_outgoing));
                        break;
                    case "1":
                        map.put("call_type", Integer.valueOf(R.drawable.icon_call_incoming));
                        break;
                    default:
                        map.put("call_type", Integer.valueOf(R.drawable.icon_call_missed));
                        break;
                }

                // The record button shows only for a positive duration with a filename; other rows
                // get a spacer.
                if(duration <= 0 || filename.length()<=0) map.put("recording", Integer.valueOf(R.drawable.spacer));
                else map.put("recording", Integer.valueOf(R.drawable.btn_callrec));

                // durationText is "0" when the entry held null, so only an empty string in the
                // entry gives an empty duration label.
                if(durationText.length()<=0) map.put("duration", "");
                else map.put("duration", getResources().getString(R.string.call_duration) + " " + durationText);

                // The number is blanked when it equals the name, so the same text is not shown
                // twice.
                if (name.equals(num)) num = "";

                map.put("name", name);
                map.put("number", num);
                if(acc.length()>0) map.put("account_name", acc);
                // The date string is read as a long, with 0 as the fallback, then formatted by
                // AppCore.formatDate.
                map.put("date", ""+AppCore.formatDate(AppCore.toLong(date,0)));
                // "serveraddress" and "displayname" are stored in the row map but are not among
                // the adapter's bound keys.
                map.put("serveraddress", serverAddress);
                map.put("displayname", displayName);
                this.rows.add(map);
            }
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist populateList ("+tag+")",e);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist onConfigurationChanged",e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        try {
            super.onCreate(savedInstanceState);
            // Records the time in lastResumeTime, as onResume also does.
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();

            currentInstance = this;
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist onCreate",e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        try {
            // The inflated view is kept in mainView for getMainView and is returned; on failure
            // null is returned.
            mainView = paramLayoutInflater.inflate(R.layout.call_log_list, paramViewGroup, false);

            AppCore.getInstance().initActivity(getActivity(),"");

            AppCore.getInstance().log(3,"EVENT, calloglist onCreateView");
            tabAct = (TabAct)getActivity();

            // The phone service is started here when no instance exists yet.
            if (PhoneService.instance == null) {
                AppCore.getInstance().startPhoneService(getActivity(),"calloglist onCreateView");
            }

            return mainView;
        } catch (Throwable e){
            AppCore.getInstance().logException(3,"calloglist onCreateView",e);
            return null;
        }
    }

    /**
     * Empty override, so this fragment adds nothing to the saved state; the list is rebuilt from
     * PhoneService.callHistory instead.
     */
    @Override
    public final void onSaveInstanceState(Bundle paramBundle) {
    }

    @Override
    public final void onDestroy(){
        try {
            super.onDestroy();

            if (this == currentInstance) {
                currentInstance = null;
            }
            // Resets the toggle state and drops the static callLog; populateList later creates a
            // new list when callLog is null.
            lastPosition = 0;
            playing = true;
            if (callLog != null) callLog.clear();
            callLog = null;
            PhoneService.callLogActive = false;

            AppCore.getInstance().logEvent("EVENT, calloglist destroyed",5);
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist onDestroy",e);
        }
    }

    @Override
    public final void onDestroyView() {
        try {
            super.onDestroyView();
            // Clearing mainView makes getMainView report null until the next onCreateView.
            if (mainView == null) return;
            mainView = null;
            AppCore.getInstance().log(3,"EVENT, calloglist onDestroyView");
        } catch (Throwable e){
            AppCore.getInstance().logException(3,"calloglist onDestroyView",e);
        }
    }

    @Override
    public final void onPause() {
        try {
            super.onPause();
            // callLogActive is set true only around the log call and ends false.
            PhoneService.callLogActive = true;
            AppCore.getInstance().logEvent("EVENT, calloglist paused",5);
            PhoneService.callLogActive = false;

            AccountListAdapter adapter = new AccountListAdapter(this.getActivity(), this.rows, R.layout.call_log_row,
                    new String[] { "call_type","name", "number", "date","recording","duration","account_name" },
                    new int[] { R.id.call_type,R.id.name, R.id.number, R.id.date, R.id.callrec,R.id.duration,R.id.account_name }, 2);
            // rows is emptied and bound to a fresh adapter, so the list shows nothing while paused
            // until a rebuild.
            this.rows.clear();
            setListAdapter(adapter);
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist destroy",e);
        }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            PhoneService.callLogActive = true;
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().logEvent("EVENT, calloglist resumed",5);
            // TabAct's static refreshKey and refreshArg are read now and passed to the task with
            // 2; a new Handler created here posts to this thread's looper.
            String key = TabAct.refreshKey;
            String refreshArg = TabAct.refreshArg;

            new Handler().postDelayed(new ResumeRefreshTask(this,key,refreshArg,2),110L);
        } catch (Throwable e){
            AppCore.getInstance().logException(2,"calloglist resume",e);
        }
    }
}
