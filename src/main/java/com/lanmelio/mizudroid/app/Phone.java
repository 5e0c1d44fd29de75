/*
 * Runs the dialer tab inside a TabAct host: a number field with twelve dialpad keys, call, chat,
 * backspace and show/hide-numpad buttons, and a recents list that can replace the four dialpad
 * rows. The lifecycle callbacks keep static state in PhoneService (phoneVisible, phoneShowTime)
 * and Phone.activeInstance in step with what is on screen, and they take the SIP stack out of
 * idle. onCreateView inflates the layout; onResume then calls startPhoneActivity, which finds and
 * styles the views and attaches listener objects built with this and a mode number. A dialled
 * number goes from callOnClick to routeCall, which uses AccountInfo.useVoip to pick the in-app
 * Call screen, the native dialer, an access-prefix dial, a phone-to-phone dialog or a callback
 * dialog. Apart from the constructor and the super call in onDestroy, each method wraps its body
 * in a catch of Throwable that logs through AppCore instead of rethrowing.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import com.lanmelio.mizudroid.sipstack.SipStack;
import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.compat.ReconnectTask;
import lib.text.SearchTextWatcher;
import androidx.core.content.ContextCompat;
import lib.core.AppCore;
import common.ui.SaveClickListener;
import common.ui.OptionsItemClickListener;
import lib.core.CancelClickListener;
import common.ui.SpinnerSelectListener;
import common.ui.SaveAndCallListener;
import common.ui.DialpadKeyListener;
import common.ui.PopulateTask;
import lib.core.AccountListAdapter;
import common.ui.ActivityState;
import common.ui.DialogFocusListener;
import lib.core.AccountInfo;
import common.ui.CallbackClickListener;
import common.ui.EditorActionListener;
import common.ui.ButtonClickListener;
import common.ui.ButtonLongClickListener;
import common.ui.ButtonTouchListener;
import lib.tasks.DelayedRunnable;
import common.ui.RecentItemLongClickListener;
import common.ui.CharacterPickerDialog;
import common.widget.RecentItemClickListener;

/**
 * Every field is public, and the listener, task and dialog helper objects are handed this, so they
 * can reach any of the fields. The static fields are shared by the whole process rather than owned
 * by one fragment.
 */
public class Phone extends Fragment {

    /**
     * Set in onCreate and onResume. It is cleared in onStop and onDestroy only while it still
     * points to this instance, so an older fragment that stops after a newer one has taken the
     * slot does not clear the newer reference.
     */
    public static Phone activeInstance = null;

    /**
     * Set in onCreateView by casting the host activity. A host that is not a TabAct makes the cast
     * throw; the throw is caught there and onCreateView returns null.
     */
    public static TabAct tabActivity = null;
    /**
     * This is the backing list of recentsAdapter. Each map uses the keys name, number, presence,
     * blfimg, blfhint and icon_menu, which match the adapter's key array. It is cleared in onPause() and
     * refilled by populateRecentsList.
     */
    public final ArrayList<Map<String, Object>> recentItems = new ArrayList();
    public long lastActionTime = 0;
    /**
     * Assigned in startPhoneActivity. callOnClick, putNumber, chatOnClick and recentMenuClick
     * dereference it directly, so startPhoneActivity must have run first.
     */
    public AutoCompleteTextView numberInput;
    public String lastNumber = "";
    /**
     * These are click timestamps from AppCore.getTime(), used for 1000 ms debounces. The
     * initial 0 lets the first click through.
     */
    public long lastRecentMenuClick = 0;
    public long lastCallClick = 0;

    /**
     * Holds one of "voipchat", "apisms", "nativesms" or "voipsms" and is written by startChat.
     * startChatActivity reads this field rather than a parameter, so the field must be set before
     * that call; otherwise the previous value is sent as the "action" extra.
     */
    public String chatAction = "";

    /**
     * The twelve keys are found in startPhoneActivity. Their touch listeners carry index 0 to 9
     * for the digits, 10 for star and 11 for hash.
     */
    public ImageButton digitButton0 = null;
    public ImageButton digitButton1 = null;
    public ImageButton digitButton2 = null;
    public ImageButton digitButton3 = null;
    public ImageButton digitButton4 = null;
    public ImageButton digitButton5 = null;
    public ImageButton digitButton6 = null;
    public ImageButton digitButton7 = null;
    public ImageButton digitButton8 = null;
    public ImageButton digitButton9 = null;
    public ImageButton starButton = null;
    public ImageButton hashButton = null;
    public boolean digitLongPressed0 = false;
    public boolean digitLongPressed1 = false;
    public boolean digitLongPressed2 = false;
    public boolean digitLongPressed3 = false;
    public boolean digitLongPressed4 = false;
    public boolean digitLongPressed5 = false;
    public boolean digitLongPressed6 = false;
    public boolean digitLongPressed7 = false;
    public boolean digitLongPressed8 = false;
    public boolean digitLongPressed9 = false;
    /**
     * Styled with mode 1 where the other buttons use 0. The theme and brand checks in
     * startPhoneActivity can give it its own image or background colour.
     */
    public ImageButton callButton = null;

    /**
     * The four dialpad rows and recentsRow are switched as a group: either all four rows are shown
     * and recentsRow is gone, or the reverse. populateRecentsList leaves the layout alone unless
     * all five are non-null.
     */
    public TableRow dialpadRow1 = null;
    public TableRow dialpadRow2 = null;
    public TableRow dialpadRow3 = null;
    public TableRow dialpadRow4 = null;
    public TableRow recentsRow = null;
    /**
     * The adapter is set on this list again in onResume, onPause and handlePopulateRecentsTask,
     * each time after recentItems may have changed.
     */
    public ListView recentsList = null;
    /**
     * Rebuilt on every startPhoneActivity, so each resume creates a new adapter over the same
     * recentItems list. Key i of its string array is bound to view id i, so both arrays must keep
     * the same order and length; for example, "presence" goes to R.id.presence_recent.
     */
    public AccountListAdapter recentsAdapter = null;

    public TextView ratingView = null;
    /**
     * Obtained at the end of startPhoneActivity: from VibratorManager on API level 31 and up, and
     * from the vibrator service below that. putNumber expects it to be set.
     */
    public Vibrator vibrator = null;

    /**
     * Reset to false once the call-access dialog has been shown.
     */
    public boolean callAccessPending = false;
    /**
     * Holds the "call_access" setting read by callAccessNumber. When it is non-empty, that value
     * is dialled instead of showing the dialog.
     */
    public String callAccessValue = "";

    /**
     * Created by reconnect. It is cancelled without interruption in onSaveInstanceState when
     * running, and in onDestroy when the activity is finishing and the task is still running.
     */
    public ReconnectTask reconnectTask = null;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so state
     * cannot come in through constructor parameters.
     */
    public Phone() {
        super();
    }

    /**
     * Each execPopulateTask or repopulate call replaces this with a new task, because an AsyncTask
     * instance can be executed only once.
     */
    public PopulateTask populateTask = null;
    /**
     * Set in onCreateView and cleared in onDestroyView. getMainView logs when it is read while
     * null.
     */
    public View mainView = null;
    /**
     * Kept so that showToast can cancel the message still on screen before it shows the next one.
     */
    public Toast toast = null;

    /**
     * Marks the dialer as shown, registers this as activeInstance and takes the SIP stack out of
     * idle, then runs the account-check, provisioning and keyboard steps below. Any throw in those
     * steps is logged, and the rest of onCreate is skipped.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Recorded with elapsedRealtime, which counts from boot and is not changed by
            // wall-clock adjustments.
            PhoneService.phoneShowTime = SystemClock.elapsedRealtime();

            Phone.activeInstance = this;
            SipStack sipStack;
            // The assignment inside the condition reads PhoneService.instance.sipStack once, so
            // the stack is used only when both the service and its stack exist.
            if(PhoneService.instance != null && (sipStack = PhoneService.instance.sipStack) != null) sipStack.API_SetIdle(false);

            AppCore.getInstance().logEvent("EVENT, phone onCreate", 5);

            // On a first launch (launchCount below 1) with accountCheckState below 2,
            // DelayedRunnable mode 0 is posted to run 2000 ms later. A failure to post is logged
            // at level 3 and does not stop onCreate.
            if (TabAct.launchCount < 1 && TabAct.accountCheckState < 2) {
                try {
                    Handler handler0 = new Handler();
                    Runnable runnable0 = new DelayedRunnable(this, 0);
                    handler0.postDelayed(runnable0, 2000);
                } catch (Throwable exception0) {
                    AppCore.getInstance().logException(3, "phone CheckAccount", exception0);
                }
            } else if (TabAct.accountCheckState < 1) {
                // Reached when launchCount is 1 or more, or accountCheckState is 2 or more. A
                // state below 1 becomes 1 and higher states are left alone; for example,
                // launchCount 2 with state 0 gives 1, and state 2 stays 2.
                TabAct.accountCheckState = 1;
            }

            // The setting is compared with the string "true". Any other value, including an empty
            // one, leaves the provisioning statics unchanged.
            String validProvisioning = AppCore.getInstance().getSetting("validprovisioning", false);
            if (validProvisioning.equals("true")) {
                // Raises the level to at least 3 without lowering a higher one (1 becomes 3, 4
                // stays 4). The mode is set to 2 regardless of the level.
                if (SipSettings.provisioningLevel < 3) {
                    SipSettings.provisioningLevel = 3;
                }
                SipSettings.provisioningMode = 2;
            }

            // Records that the dialer came up before PhoneService had started.
            if (!PhoneService.serviceStarted) {
                PhoneService.phoneOpenedFirst = true;
            }

            if (AppCore.isSmallDevice(getActivity())) {
                try {
                    // Configuration.keyboard describes the hardware keyboard. On small devices
                    // that have one, the soft keyboard is kept hidden when the window opens.
                    if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                } catch (Throwable exception3) {
                    AppCore.getInstance().logException(5, "smalldevice hide keyboard", exception3);
                }
            }

        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone create", exception);
        }
    }

    /**
     * Sets phoneVisible and clears the SIP stack's idle flag as onCreate does. This is needed
     * because onStart runs again after every stop without a new onCreate.
     */
    @Override
    public final void onStart() {
        try {
            super.onStart();
            AppCore.getInstance().logEvent("EVENT, phone onStart", 5);
            PhoneService.phoneVisible = true;
            SipStack sipStack;
            if(PhoneService.instance != null && (sipStack = PhoneService.instance.sipStack) != null) sipStack.API_SetIdle(false);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onStart", exception);
        }
    }

    /**
     * Only forwards to the base class; no views are rebuilt here.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onConfigurationChanged", exception);
        }
    }

    /**
     * Runs on every return to the dialer. It refreshes the show time and activeInstance, rebuilds
     * the views through startPhoneActivity, applies a pending number, reopens the call screen when
     * a call is active and reattaches the recents adapter.
     */
    @Override
    public final void onResume() {
        try {
            super.onResume();
            PhoneService.phoneShowTime = SystemClock.elapsedRealtime();

            Phone.activeInstance = this;
            // Called before the pending-number step below, because it assigns numberInput, which
            // that step needs.
            startPhoneActivity();
            SipStack sipStack;
            if(PhoneService.instance != null && (sipStack = PhoneService.instance.sipStack) != null) sipStack.API_SetIdle(false);

            // The pending number is consumed only when the field exists; otherwise it stays in
            // TabAct.pendingNumber for a later resume.
            if (TabAct.pendingNumber != null && TabAct.pendingNumber.length() > 0) {
                if (this.numberInput != null) {
                    this.numberInput.setText(TabAct.pendingNumber);
                    TabAct.pendingNumber = "";
                }
            }

            AppCore.getInstance().logEvent("EVENT, phone onResume", 5);

            // While a call is in progress the call screen is started again with empty number and
            // type extras. Call.reopenCall is set before the intent is sent, so it is already true
            // when that screen starts.
            if (PhoneService.inCall) {
                AppCore.getInstance().logEvent("EVENT, phone onResume checkIfInCall = true, StartCallActivity called", 3);
                Call.reopenCall = true;
                Intent intent0 = new Intent(this.getActivity(), Call.class);
                intent0.putExtra("number", "");
                intent0.putExtra("type", "");
                intent0.putExtra("isvideocall", "false");
                this.startActivity(intent0);
            }

            // Reattaches the adapter with long-click mode 1, whereas handlePopulateRecentsTask
            // uses mode 0.
            if(this.recentsList!=null) {
                this.recentsList.setAdapter(this.recentsAdapter);
                this.recentsList.setTextFilterEnabled(false);
                this.recentsList.setOnItemLongClickListener(new RecentItemLongClickListener(this,1));
            }

            AppCore.getInstance().logEvent("EVENT, phone resumed", 5);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onResume", exception);
        }
    }

    /**
     * Setting the adapter again after recentItems is emptied makes the list show no rows while the
     * dialer is away; populateRecentsList must run before entries appear again.
     */
    @Override
    public final void onPause() {
        try {
            super.onPause();
            PhoneService.phoneVisible = false;
            AppCore.getInstance().logEvent("EVENT, phone paused", 5);
            this.recentItems.clear();
            if(this.recentsList!=null) this.recentsList.setAdapter(this.recentsAdapter);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onPause", exception);
        }
    }

    /**
     * phoneVisible is set false in onPause, onStop and onDestroy, so whichever of them runs first
     * ends the visible state.
     */
    @Override
    public final void onStop() {
        try {
            super.onStop();
            PhoneService.phoneVisible = false;
            if (Phone.activeInstance == this) {
                Phone.activeInstance = null;
            }
            AppCore.getInstance().logEvent("EVENT, phone stopped", 5);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onStop", exception);
        }
    }

    /**
     * Nothing is written to the bundle. Running tasks are only asked to cancel with
     * mayInterruptIfRunning false, so work already in doInBackground runs on, and onCancelled
     * replaces onPostExecute.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            if (this.populateTask != null && this.populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                this.populateTask.cancel(false);
            }

            if (this.reconnectTask != null && this.reconnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                this.reconnectTask.cancel(false);
            }
        } catch (Throwable exception) {
            AppCore.getInstance().logException(3, "phone onSaveInstanceState", exception);
        }
    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container. On any throw it returns null and the fragment has no view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            this.mainView = inflater.inflate(R.layout.phone, container, false);

            AppCore.getInstance().log(3, "EVENT, phone onCreateView" );

            // Stored in the static field, overwriting any earlier host. The cast requires the host
            // to be a TabAct.
            tabActivity = (TabAct) this.getActivity();
            // Starts PhoneService from here when no instance exists, passing a tag that names this
            // caller.
            if (PhoneService.instance == null) {
                AppCore.getInstance().startPhoneService(this.getActivity(),"phone onCreateView");
            }
            return this.mainView;
        }catch(Throwable e){
            AppCore.getInstance().logException(3, "phone onCreateView", e);
        }
        return null;
    }

    /**
     * Drops the view reference so the old view tree is not held after it is destroyed. getMainView
     * returns null until the next onCreateView.
     */
    @Override
    public final void onDestroyView() {
        try {
            super.onDestroyView();
            this.mainView = null;
        } catch (Throwable exception) {
            AppCore.getInstance().logException(3, "phone onDestroyView", exception);
        }
    }

    /**
     * super.onDestroy runs outside the try, so an exception from it propagates. The rest cancels
     * background tasks only when the activity is finishing, and it always drops the task
     * references.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try
        {
            if (Phone.activeInstance == this) {
                Phone.activeInstance = null;
            }
            PhoneService.phoneVisible = false;
            // Sets a static flag in ActivityState that stays true after this fragment is gone.
            ActivityState.phoneDestroyed = true;

            if (this.populateTask != null) {
                // getActivity is called here, so this step relies on the fragment still being
                // attached during onDestroy.
                if (this.getActivity().isFinishing() && this.populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    this.populateTask.cancel(false);
                }

                // The reference is dropped even when the task keeps running, for example when the
                // activity is not finishing.
                this.populateTask = null;
            }

            if (this.reconnectTask != null) {
                if (this.getActivity().isFinishing() && this.reconnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    this.reconnectTask.cancel(false);
                }

                this.reconnectTask = null;
            }

            AppCore.getInstance().logEvent("EVENT, phone destroyed", 5);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone onDestroy", exception);
        }
    }

    /**
     * Builds the whole dialer screen from mainView. It creates the recents adapter, applies
     * backgrounds and styles, sets up the number field, finds the keys and rows, picks the dialpad
     * or recents layout, applies theme and brand tweaks, attaches listeners and gets the vibrator.
     * It runs on every onResume, so each step is repeated on the same views.
     */
    public final void startPhoneActivity()
    {
        try{
            AppCore.getInstance().initActivity(this.getActivity(), "");
            PhoneService.phoneVisible = true;

            this.recentsAdapter = new AccountListAdapter(this.getActivity(), this.recentItems, new String[]{"name", "number", "presence", "blfimg", "blfhint", "icon_menu"}, new int[]{R.id.name, R.id.number, R.id.presence_recent, R.id.recent_img_ct_blf, R.id.recent_hint_blf, R.id.recent_menu});

            // Background mode 0 is applied to both containers that make up the screen.
            TableLayout background0 = (TableLayout) this.getMainView().findViewById(R.id.phone_background_1);
            AppCore.getInstance().applyBackground(this.getActivity(), background0, 0);
            LinearLayout background1 = (LinearLayout) this.getMainView().findViewById(R.id.phone_background_2);
            AppCore.getInstance().applyBackground(this.getActivity(), background1, 0);

            // Hint, cursor, left and centre-vertical gravity and focus are set on the field before
            // its style call and listeners.
            this.numberInput = (AutoCompleteTextView) this.getMainView().findViewById(R.id.phonenumber);

            LinearLayout ratingLayout = (LinearLayout) this.getMainView().findViewById(R.id.rating_layout);
            this.ratingView = (TextView) this.getMainView().findViewById(R.id.rating_view);

            this.numberInput.setHint(this.getResources().getString(R.string.label_phone_nr));
            this.numberInput.setCursorVisible(true);
            this.numberInput.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            this.numberInput.setFocusable(true);
            this.numberInput.requestFocus();
            AppCore.styleTextView(5, this.getActivity(), this.numberInput, false);

            // DelayedRunnable mode 1 is posted through a Handler on the current thread's looper,
            // so it runs 100 ms later, after this method has returned.
            new Handler().postDelayed(new DelayedRunnable(this,1),100);
            // Text changes, editor actions and hardware keys on the field go to SearchTextWatcher
            // mode 3, EditorActionListener mode 2 and DialpadKeyListener respectively.
            this.numberInput.addTextChangedListener(new SearchTextWatcher(3, this));
            this.numberInput.setOnEditorActionListener(new EditorActionListener(2, this));
            this.numberInput.setOnKeyListener(new DialpadKeyListener(this));

            this.digitButton0 = (ImageButton) this.getMainView().findViewById(R.id.btn0);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton0, 0);
            this.digitButton1 = (ImageButton) this.getMainView().findViewById(R.id.btn1);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton1, 0);
            this.digitButton2 = (ImageButton) this.getMainView().findViewById(R.id.btn2);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton2, 0);
            this.digitButton3 = (ImageButton) this.getMainView().findViewById(R.id.btn3);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton3, 0);
            this.digitButton4 = (ImageButton) this.getMainView().findViewById(R.id.btn4);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton4, 0);
            this.digitButton5 = (ImageButton) this.getMainView().findViewById(R.id.btn5);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton5, 0);
            this.digitButton6 = (ImageButton) this.getMainView().findViewById(R.id.btn6);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton6, 0);
            this.digitButton7 = (ImageButton) this.getMainView().findViewById(R.id.btn7);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton7, 0);
            this.digitButton8 = (ImageButton) this.getMainView().findViewById(R.id.btn8);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton8, 0);
            this.digitButton9 = (ImageButton) this.getMainView().findViewById(R.id.btn9);
            AppCore.getInstance().styleButton(this.getActivity(), this.digitButton9, 0);
            this.starButton = (ImageButton) this.getMainView().findViewById(R.id.btnast);
            AppCore.getInstance().styleButton(this.getActivity(), this.starButton, 0);
            this.hashButton = (ImageButton) this.getMainView().findViewById(R.id.btndiez);
            AppCore.getInstance().styleButton(this.getActivity(), this.hashButton, 0);

            // Called once all twelve keys are assigned, since it receives this rather than the
            // buttons.
            AppCore.getInstance().styleDialpad(this);

            ImageButton buttonShowHideNumpad = (ImageButton) this.getMainView().findViewById(R.id.btn_showhide_numpad);
            AppCore.getInstance().styleButton(this.getActivity(), buttonShowHideNumpad, 0);
            this.callButton = (ImageButton) this.getMainView().findViewById(R.id.btncall);
            AppCore.getInstance().styleButton(this.getActivity(), this.callButton, 1);
            ImageButton chatButton = (ImageButton) this.getMainView().findViewById(R.id.btnchat);
            AppCore.getInstance().styleButton(this.getActivity(), chatButton, 0);

            AppCore.getInstance().refreshLists();

            ImageButton backspaceButton = (ImageButton) this.getMainView().findViewById(R.id.btnbackspace);
            AppCore.getInstance().styleButton(this.getActivity(), backspaceButton, 0);

            // The theme setting is read with SipSettings.defaultTheme as its default. Value 22
            // swaps four button images and the text and hint colours of the number field.
            if (AppCore.getInstance().getIntSetting(SipSettings.defaultTheme, "theme", false) == 22) {
                backspaceButton.setImageResource(R.drawable.btn_backspace_txt_grey);
                buttonShowHideNumpad.setImageResource(R.drawable.btn_numpad_txt_grey);
                this.callButton.setImageResource(R.drawable.btn_call_txt_green);
                chatButton.setImageResource(R.drawable.icon_message_grey);
                // The colour int makes a round trip through a hex string. For example,
                // ContextCompat gives the ARGB int 0xFFF0F0F0, Integer.toHexString makes
                // "fff0f0f0", and parseColor("#fff0f0f0") returns the same int.
                this.numberInput.setTextColor(android.graphics.Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(this.getActivity(), R.color.text_color_white_22))));
                this.numberInput.setHintTextColor(android.graphics.Color.parseColor("#cccccc"));
            }

            this.dialpadRow1 = (TableRow) this.getMainView().findViewById(R.id.row_dialpad_1);
            this.dialpadRow2 = (TableRow) this.getMainView().findViewById(R.id.row_dialpad_2);
            this.dialpadRow3 = (TableRow) this.getMainView().findViewById(R.id.row_dialpad_3);
            this.dialpadRow4 = (TableRow) this.getMainView().findViewById(R.id.row_dialpad_4);
            this.recentsRow = (TableRow) this.getMainView().findViewById(R.id.row_recents);
            this.recentsList = (ListView) this.getMainView().findViewById(R.id.listrecents);
            // The recents layout is considered only when all four rows exist and
            // PhoneService.recents holds at least one entry. Otherwise the layout stays as
            // inflated and dialpad_last_state is not touched.
            if (this.dialpadRow1 != null && this.dialpadRow2 != null && this.dialpadRow3 != null && this.dialpadRow4 != null && PhoneService.recents != null && PhoneService.recents.size() > 0) {
                // dialpad_last_state is read with default 0 here, so an unset value counts as not
                // 1. Example: with both settings unset, quick_access_list defaults to 1, so the
                // dialpad is hidden and recents are shown.
                if (AppCore.getInstance().getIntSetting(0, "dialpad_last_state", false) != 1) {
                    if (AppCore.getInstance().getIntSetting(1, "quick_access_list", false) == 1) {
                        this.dialpadRow1.setVisibility(View.GONE);
                        this.dialpadRow2.setVisibility(View.GONE);
                        this.dialpadRow3.setVisibility(View.GONE);
                        this.dialpadRow4.setVisibility(View.GONE);
                        this.recentsRow.setVisibility(View.VISIBLE);
                        // Reading with default -1 detects an unset value, which is then stored as
                        // "0". The same check sits in each branch, so the setting exists after
                        // this block whenever the block ran.
                        if (AppCore.getInstance().getIntSetting(-1, "dialpad_last_state", false) < 0) {
                            AppCore.getInstance().saveSetting("dialpad_last_state", "0");
                        }
                        // Entries already in memory that need no reload are shown synchronously;
                        // otherwise PopulateTask loads them in the background.
                        if (!PhoneService.recentsNeedReload && PhoneService.recents != null && PhoneService.recents.size() > 0) {
                            this.handlePopulateRecentsTask();
                        } else {
                            this.execPopulateTask();
                        }
                    } else {
                        if (AppCore.getInstance().getIntSetting(-1, "dialpad_last_state", false) < 0) {
                            AppCore.getInstance().saveSetting("dialpad_last_state", "0");
                        }
                    }
                } else {
                    if (AppCore.getInstance().getIntSetting(-1, "dialpad_last_state", false) < 0) {
                        AppCore.getInstance().saveSetting("dialpad_last_state", "0");
                    }
                }
            }

            this.getMainView().findViewById(R.id.phone_main_view);
            LinearLayout didLayout = (LinearLayout) this.getMainView().findViewById(R.id.did_view);
            Spinner spinner0 = (Spinner) this.getMainView().findViewById(R.id.did_list);
            TableRow didIntersectLayout = (TableRow) this.getMainView().findViewById(R.id.did_view_separator);

            // The brand checks compare SipSettings.brandId with fixed ids. They only hide buttons,
            // change an image or colour, or replace the localized hint set above with fixed text.
            if (SipSettings.brandId == 49) {
                buttonShowHideNumpad.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
                this.callButton.setBackgroundColor(android.graphics.Color.parseColor("#2A981B"));
            }

            // On small devices the show/hide-numpad button is hidden whatever the brand.
            if (AppCore.isSmallDevice(this.getActivity())) {
                buttonShowHideNumpad.setVisibility(View.GONE);
            }

            if (SipSettings.brandId == 50) {
                chatButton.setImageResource(R.drawable.icon_recharge_dollar);
                this.numberInput.setHint("Phone number");
            }

            if (SipSettings.brandId == 59) {
                this.numberInput.setHint("Phone Number");
            }

            if (SipSettings.brandId == 72) {
                chatButton.setVisibility(View.GONE);
            }

            // ButtonClickListener modes are 0 for chat, 1 for backspace, 2 for call and 3 for the
            // show/hide-numpad button.
            this.callButton.setOnClickListener(new ButtonClickListener(this, 2));
            buttonShowHideNumpad.setOnClickListener(new ButtonClickListener(this, 3));

            // Attached only when the list view was found in the layout.
            if(this.recentsList!=null) this.recentsList.setOnItemClickListener(new RecentItemClickListener(1, this));

            chatButton.setOnClickListener(new ButtonClickListener(this, 0));
            backspaceButton.setOnClickListener(new ButtonClickListener(this, 1));
            // Long-click modes are offset from the digit: backspace uses 0 and digit n uses n+1,
            // so digit 9 is mode 10. Star and hash get no long-click listener.
            backspaceButton.setOnLongClickListener(new ButtonLongClickListener(this, 0));
            // Touch modes equal the digit, with 10 for star and 11 for hash.
            this.digitButton0.setOnTouchListener(new ButtonTouchListener(this, 0));
            this.digitButton1.setOnTouchListener(new ButtonTouchListener(this, 1));
            this.digitButton2.setOnTouchListener(new ButtonTouchListener(this, 2));
            this.digitButton3.setOnTouchListener(new ButtonTouchListener(this, 3));
            this.digitButton4.setOnTouchListener(new ButtonTouchListener(this, 4));
            this.digitButton5.setOnTouchListener(new ButtonTouchListener(this, 5));
            this.digitButton6.setOnTouchListener(new ButtonTouchListener(this, 6));
            this.digitButton7.setOnTouchListener(new ButtonTouchListener(this, 7));
            this.digitButton8.setOnTouchListener(new ButtonTouchListener(this, 8));
            this.digitButton9.setOnTouchListener(new ButtonTouchListener(this, 9));
            this.starButton.setOnTouchListener(new ButtonTouchListener(this, 10));
            this.hashButton.setOnTouchListener(new ButtonTouchListener(this, 11));
            this.digitButton0.setOnLongClickListener(new ButtonLongClickListener(this, 1));
            this.digitButton1.setOnLongClickListener(new ButtonLongClickListener(this, 2));
            this.digitButton2.setOnLongClickListener(new ButtonLongClickListener(this, 3));
            this.digitButton3.setOnLongClickListener(new ButtonLongClickListener(this, 4));
            this.digitButton4.setOnLongClickListener(new ButtonLongClickListener(this, 5));
            this.digitButton5.setOnLongClickListener(new ButtonLongClickListener(this, 6));
            this.digitButton6.setOnLongClickListener(new ButtonLongClickListener(this, 7));
            this.digitButton7.setOnLongClickListener(new ButtonLongClickListener(this, 8));
            this.digitButton8.setOnLongClickListener(new ButtonLongClickListener(this, 9));
            this.digitButton9.setOnLongClickListener(new ButtonLongClickListener(this, 10));


            // VibratorManager exists from API level 31 (S); older levels use VIBRATOR_SERVICE
            // directly.
            if (SipSettings.getApiLevel() >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) this.getActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                this.vibrator = vibratorManager.getDefaultVibrator();
            } else {
                this.vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            }

            AppCore.getInstance().logEvent("EVENT, phone created", 5);

        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone start phone activity", exception);
        }
    }

    /**
     * Starts a fresh PopulateTask without forceReload, passing a single empty-string argument.
     */
    public final void execPopulateTask() {
        try {
            this.populateTask = null;
            this.populateTask = new PopulateTask(this);
            this.populateTask.execute("");
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone ExecPopulateTask", exception);
        }
    }

    /**
     * Works like execPopulateTask, but sets forceReload first; the flag has to be set before
     * execute, because the task may start running as soon as execute is called.
     */
    public final void repopulate() {
        try
        {
            this.populateTask = null;
            this.populateTask = new PopulateTask(this);
            this.populateTask.forceReload = true;
            this.populateTask.execute("");

        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone Repopulate", exception);
        }
    }

    /**
     * Finishes a recents load. When the dialer is visible, it rebuilds recentItems, notifies the
     * adapter and reattaches it with long-click mode 0. The progress indicator is hidden in both
     * branches, so a load that ends after the dialer went away still clears it.
     */
    public final void handlePopulateRecentsTask() {
        try {
            if(PhoneService.phoneVisible) {
                populateRecentsList();

                if(this.recentsList != null) {
                    this.recentsAdapter.notifyDataSetChanged();
                    // Notifying and then setting the adapter again makes the list redraw from the
                    // rebuilt recentItems.
                    this.recentsList.setAdapter(this.recentsAdapter);
                    this.recentsList.setTextFilterEnabled(false);
                    this.recentsList.setOnItemLongClickListener(new RecentItemLongClickListener(this, 0));
                    AppCore.getInstance().log(5, "EVENT, phone recent list populated");
                }
                AppCore.getInstance().hideProgress(this.getActivity());
            } else {
                AppCore.getInstance().log(3, "EVENT, phone HandlePopulateRecentsList, activity has stopped");
                AppCore.getInstance().hideProgress(this.getActivity());
            }
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone PopulateTask onPostExecute", exception);
        }
    }

    /**
     * Merges the quick-access entries into PhoneService.recents and then rebuilds recentItems from
     * it. step is a progress marker that goes into the exception log, so a failure can be traced
     * to a step. When quick_access_list is 0 or the brand id is 49, nothing at all is changed.
     */
    public final void populateRecentsList()
    {
        int step = 0;
        try {
            if ((AppCore.getInstance().getIntSetting(1, "quick_access_list", false) != 0) && SipSettings.brandId != 49) {

                AppCore.getInstance().refreshLists();

                if(PhoneService.quickAccessList != null && PhoneService.quickAccessList.size() > 0) {
                    // Each quick-access entry with a non-null name and number is inserted at index
                    // 0 of recents unless an existing entry has the same number, compared ignoring
                    // case. Example: recents [Ann 100] and quick-access [Bob 200, Cy 300] give [Cy
                    // 300, Bob 200, Ann 100], since each insert goes to the front.
                    for(int i=0;i<PhoneService.quickAccessList.size();i++) {
                        List list0 = (List) PhoneService.quickAccessList.get(i);
                        if(list0 != null && list0.get(0)!=null && list0.get(1)!=null) {
                            for(int j=0;;j++) {
                                if(j>=PhoneService.recents.size()) {
                                    PhoneService.recents.add(0, list0); //adjuk hozza listaelejerol indulva
                                    break;
                                } else if (PhoneService.recents.get(j) != null && ((List) PhoneService.recents.get(j)).get(1)!=null && ((String)((List) PhoneService.recents.get(j)).get(1)).equalsIgnoreCase((String) list0.get(1))) {
                                    // A match ends the scan without inserting. Because inserted
                                    // entries are scanned for later ones, a number repeated inside
                                    // the quick-access list is also added only once.
                                    break;
                                }
                            }
                        }
                    }
                }

                // recentsCount is taken once, after the merge. It is 0 when recents is
                // null.
                step = 1;

                int recentsCount = 0;
                if (PhoneService.recents != null && PhoneService.recents.size() > 0) {
                    recentsCount = PhoneService.recents.size();
                }

                AppCore.getInstance().log(3, "EVENT, phone PopulateRecentsList started: " + Integer.toString(recentsCount));

                step = 3;
                // When the rows are not yet found, neither the layout nor recentItems is touched,
                // and only a log line is written.
                if (this.recentsRow == null || this.dialpadRow1 == null || this.dialpadRow2 == null || this.dialpadRow3 == null || this.dialpadRow4 == null) {
                    AppCore.getInstance().log(2, "EVENT, phone PopulateRecentsList, stop because UI elements not are not yet initialized");
                } else {

                    step = 4;
                    // With no recents and dialpad_last_state 1, the dialpad is shown. Every other
                    // case shows the recents row instead, including no recents with the state
                    // unset or 0.
                    if (recentsCount < 1 && AppCore.getInstance().getIntSetting(0, "dialpad_last_state", false) == 1) {
                        step = 5;
                        this.recentsRow.setVisibility(View.GONE);
                        this.dialpadRow1.setVisibility(View.VISIBLE);
                        this.dialpadRow2.setVisibility(View.VISIBLE);
                        this.dialpadRow3.setVisibility(View.VISIBLE);
                        this.dialpadRow4.setVisibility(View.VISIBLE);
                    } else {

                        if (AppCore.getInstance().getIntSetting(-1, "dialpad_last_state", false) < 0) {
                            AppCore.getInstance().saveSetting("dialpad_last_state", "0");
                        }
                        step = 8;

                        this.dialpadRow1.setVisibility(View.GONE);
                        this.dialpadRow2.setVisibility(View.GONE);
                        this.dialpadRow3.setVisibility(View.GONE);
                        this.dialpadRow4.setVisibility(View.GONE);
                        this.recentsRow.setVisibility(View.VISIBLE);

                        // With an empty recents list the recents row stays visible, and
                        // recentItems keeps whatever it held before.
                        if (recentsCount < 1) {
                            return;
                        }

                        step = 9;
                        // Cleared before the loop so that repeated calls rebuild the list instead
                        // of appending duplicates.
                        this.recentItems.clear();
                        step = 10;

                        // Both settings are read once before the loop rather than once per row.
                        boolean blfEnabled = AppCore.getInstance().isBlfEnabled();
                        int blfTheme = AppCore.getInstance().getIntSetting(SipSettings.defaultTheme, "theme", false);
                        for (int i = 0; i < recentsCount; i++) {
                            step = 11;
                            Map<String, Object> item0 = new HashMap();
                            String number0 = (String) ((List) PhoneService.recents.get(i)).get(1);
                            step = 12;
                            // A presence value may carry more text after "_#_"; only the part
                            // before it is used. Example: "3_#_x" becomes "3" and maps to
                            // presence_orange.
                            String presenceNrAndName = (String) PhoneService.presences.get(number0);
                            if (presenceNrAndName != null && presenceNrAndName.indexOf("_#_") >= 0) {
                                presenceNrAndName = presenceNrAndName.substring(0, presenceNrAndName.indexOf("_#_"));
                            }
                            // Values "0" to "5" map to six presence drawables. Any other non-empty
                            // value, an empty one or a missing entry gets the spacer image.
                            if (presenceNrAndName != null && presenceNrAndName.length() >= 1) {
                                if (presenceNrAndName.equals("0")) {
                                    item0.put("presence", R.drawable.presence_offline);
                                } else if (presenceNrAndName.equals("1")) {
                                    item0.put("presence", R.drawable.presence_white);
                                } else if (presenceNrAndName.equals("2")) {
                                    item0.put("presence", R.drawable.presence_yellow);
                                } else if (presenceNrAndName.equals("3")) {
                                    item0.put("presence", R.drawable.presence_orange);
                                } else if (presenceNrAndName.equals("4")) {
                                    item0.put("presence", R.drawable.presence_red);
                                } else if (presenceNrAndName.equals("5")) {
                                    item0.put("presence", R.drawable.presence_green);
                                } else {
                                    item0.put("presence", R.drawable.spacer);
                                }
                            } else {
                                item0.put("presence", R.drawable.spacer);
                            }
                            // Each recents entry is a list with the name at index 0 and the number
                            // at index 1.
                            String name0 = (String) ((List) PhoneService.recents.get(i)).get(0);
                            item0.put("name", name0);
                            // When the name equals the number, the number column is left empty;
                            // for example, name "100" with number "100" puts only "100" under
                            // name.
                            if (name0.equals(number0)) {
                                item0.put("number", "");
                            } else {
                                item0.put("number", number0);
                            }

                            if (blfEnabled) {
                                // The BLF state is the first element of the blfStates entry for
                                // the number. getBlfHint and getBlfImage turn that state into a
                                // hint and a drawable name.
                                if (AppCore.getInstance().blfStates != null && AppCore.getInstance().blfStates.containsKey(number0)) {
                                    List blfEntry = (List) AppCore.getInstance().blfStates.get(number0);
                                    String blfState = (String) blfEntry.get(0);
                                    String blfHint = AppCore.getInstance().getBlfHint(blfState);
                                    String img = AppCore.getInstance().getBlfImage(blfState);
                                    AppCore.getInstance().log(4, "EVENT, phone recentslist populate BLF for: " + number0 + "; state: " + blfState);
                                    int resID = -1;
                                    // getIdentifier returns 0 when no drawable of that name
                                    // exists. So an empty or unknown image name leaves blfimg and
                                    // blfhint out of the map for that row.
                                    if (img.length() > 0) {
                                        resID = this.getResources().getIdentifier(img, "drawable", this.getActivity().getPackageName());
                                    }
                                    if (resID > 0) {
                                        item0.put("blfimg", resID);
                                        item0.put("blfhint", blfHint);
                                    }
                                } else {
                                    // Numbers without a BLF entry get the spacer image and an
                                    // empty hint, as do all rows when BLF is off.
                                    item0.put("blfimg", R.drawable.spacer);
                                    item0.put("blfhint", "");
                                }
                            } else {
                                item0.put("blfimg", R.drawable.spacer);
                                item0.put("blfhint", "");
                            }

                            // Theme 22 uses the grey menu icon, in line with the grey button
                            // images chosen in startPhoneActivity.
                            if (blfTheme == 22) {
                                item0.put("icon_menu", R.drawable.menu_grey);
                            } else {
                                item0.put("icon_menu", R.drawable.menu);
                            }

                            this.recentItems.add(item0);
                        }

                        step = 14;
                        AppCore.getInstance().log(3, "EVENT, phone PopulateRecentsList finished");
                    }
                }
            }
        } catch (Throwable exception) {
            // A throw while reading a row's number, for instance, is logged as "phone
            // PopulateRecentsList (11)".
            AppCore.getInstance().logException(2, "phone PopulateRecentsList (" + Integer.toString(step) + ")", exception);
        }
    }


    /**
     * Looks for a voicemail number in order: first the "voicemail" setting, then
     * SipSettings.voicemailNumber. The first non-empty one is sent to routeCall as a voice call;
     * when neither exists, the user is asked for one.
     */
    public final void voicemailOnClick() {
        try {
            String voicemailnumber0 = AppCore.getInstance().getSetting("voicemail", false);
            if (voicemailnumber0.length() > 0) {
                this.routeCall(voicemailnumber0, false);
                return;
            }

            // ensureSettings is called before each read of SipSettings.voicemailNumber.
            PhoneService.ensureSettings();
            if (SipSettings.voicemailNumber != null) {
                PhoneService.ensureSettings();
                if (SipSettings.voicemailNumber.length() > 0) {
                    PhoneService.ensureSettings();
                    this.routeCall(SipSettings.voicemailNumber, false);
                    return;
                }
            }
            // Reached when both sources are empty or the SipSettings value is null.
            this.setVoicemailNumber();

        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone VoicemailOnClick", exception0);
        }
    }

    /**
     * Shows a dialog with one text field for the voicemail number. OK hands the field to
     * SaveClickListener with mode 0; Cancel uses CancelClickListener mode 0.
     */
    public final void setVoicemailNumber() {
        try {
            String title = this.getResources().getString(R.string.sett_display_name_voicemail);
            String message = this.getResources().getString(R.string.voicemail_msg);

            AlertDialog.Builder altbld = new AlertDialog.Builder(this.getActivity());
            altbld.setMessage(message);
            altbld.setCancelable(true);
            final EditText vninput = new EditText(this.getActivity());

            LinearLayout layout0 = new LinearLayout(this.getActivity());
            ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The field is prefilled with "*97" when the Server or User-Agent header read from the
            // SIP stack with -1 contains one of the four PBX markers tested below. Otherwise it
            // starts empty.
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                String serverHeader = PhoneService.instance.sipStack.API_GetSIPHeader(-1, "Server");
                String userAgentHeader = PhoneService.instance.sipStack.API_GetSIPHeader(-1, "User-Agent");
                if ((userAgentHeader != null && (userAgentHeader.indexOf("Asterisk") >= 0 || userAgentHeader.indexOf("FPBX") >= 0 || userAgentHeader.indexOf("FreePBX") >= 0 || userAgentHeader.indexOf("FreeSWITCH") >= 0))
                        || (serverHeader != null && (serverHeader.indexOf("Asterisk") >= 0 || serverHeader.indexOf("FPBX") >= 0 || serverHeader.indexOf("FreePBX") >= 0 || serverHeader.indexOf("FreeSWITCH") >= 0))) {
                    vninput.setText("*97");
                }
            }
            layout0.setLayoutParams(params0);
            vninput.setLayoutParams(params0);
            layout0.setPadding(10, 0, 10, 0);
            layout0.addView(vninput);
            altbld.setView(layout0);

            altbld.setPositiveButton(this.getResources().getString(R.string.btn_ok), new SaveClickListener(this, vninput, 0));
            altbld.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new CancelClickListener(0));

            AlertDialog alert = altbld.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.dropdown);
            alert.show();
            // The dialog window is sized after show().
            alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The focus listener is attached after the dialog is shown, with the dialog and mode
            // 4.
            vninput.setOnFocusChangeListener( new DialogFocusListener(alert, 4) );
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone SetVoceMailNumber", exception0);
        }
    }

    /**
     * Treats AccountInfo.phoneToPhoneUrl as either a web address or a dialog trigger. A value that
     * does not start with "*" after trimming is opened with openUrl; only a value starting with
     * "*" shows the two-number dialog.
     */
    public final void phoneToPhone(String number0) {
        try {
            // indexOf != 0 holds both when "*" is missing (-1) and when it appears later. For
            // example, "abc*" gives 3, so that URL is opened.
            if (AccountInfo.phoneToPhoneUrl.trim().indexOf("*") != 0) {
                AppCore.getInstance().openUrl(this.getActivity(), AccountInfo.phoneToPhoneUrl);
                return;
            }
            String title = this.getResources().getString(R.string.phone2phone_title);
            AlertDialog.Builder altbld = new AlertDialog.Builder(this.getActivity());
            LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog layout is inflated against the root_layout view found in mainView, and
            // the phone A and phone B fields come from it.
            View layout = inflater.inflate(R.layout.adialog_p2p, (ViewGroup) this.getMainView().findViewById(R.id.root_layout));
            EditText phoneAInput = (EditText) layout.findViewById(R.id.phoneA);
            EditText phoneBInput = (EditText) layout.findViewById(R.id.phoneB);
            // Phone B is prefilled with the number passed in; phone A starts empty.
            if (number0 != null && number0.length() > 0) {
                phoneBInput.setText(number0);
            }
            altbld.setView(layout);

            // CallbackClickListener receives both fields with mode 3.
            altbld.setPositiveButton(this.getResources().getString(R.string.btn_ok), new CallbackClickListener(this, phoneAInput, phoneBInput, 3));
            altbld.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new CancelClickListener(2));

            AlertDialog alert = altbld.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.dropdown);
            alert.show();

        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone Phone2Phone", exception0);
        }
    }

    /**
     * Opens AccountInfo.rechargeUrl for brand 27 whatever it holds, and for other brands whenever
     * it does not start with "*". A leading "*" instead shows a dialog with one field, which is
     * handed to SaveClickListener mode 1.
     */
    public final void creditRecharge() {
        try {
            if (SipSettings.brandId == 27) {
                AppCore.getInstance().openUrl(this.getActivity(), AccountInfo.rechargeUrl);
                return;
            } else if (AccountInfo.rechargeUrl.trim().indexOf("*") != 0) {
                AppCore.getInstance().openUrl(this.getActivity(), AccountInfo.rechargeUrl);
                return;
            }

            String title = this.getResources().getString(R.string.credit_recharge_title);
            String message = this.getResources().getString(R.string.credit_recharge_msg);
            AlertDialog.Builder altbld = new AlertDialog.Builder(this.getActivity());
            altbld.setMessage(message);
            altbld.setCancelable(true);

            final EditText remoteinput0 = new EditText(this.getActivity());
            LinearLayout layout0 = new LinearLayout(this.getActivity());
            ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout0.setLayoutParams(params0);
            remoteinput0.setLayoutParams(params0);
            layout0.setPadding(10, 0, 10, 0);
            layout0.addView(remoteinput0);
            altbld.setView(layout0);

            altbld.setPositiveButton(this.getResources().getString(R.string.btn_ok), new SaveClickListener(this, remoteinput0, 1));
            altbld.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new CancelClickListener(1));

            AlertDialog alert = altbld.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.dropdown);
            alert.show();
            alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone CreditRecharge", exception0);
        }
    }

    /**
     * Starts a new ReconnectTask on each call, constructed with 6 and false and with no listener
     * attached.
     */
    public final void reconnect() {
        try {
            this.reconnectTask = null;
            this.reconnectTask = new ReconnectTask(6, false);
            this.reconnectTask.listener = null;
            this.reconnectTask.execute();
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone ReConnect", exception0);
        }
    }

    /**
     * Handles the call button. It records the click time, then fills an empty field with the last
     * number, shows an error when there is none, or routes the typed number. It returns false when
     * nothing was dialled and routeCall's result otherwise.
     */
    public final boolean callOnClick() {
        try {
            // Recorded before any check, so even ignored or empty clicks update
            // PhoneService.lastCallClickTime.
            PhoneService.lastCallClickTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().log(5, "EVENT, phone CallOnClick");

            String number0 = this.numberInput.getText().toString().trim();
            String lastNumber0 = AppCore.getInstance().getSetting("redial", false);

            // Whitespace-only input counts as empty because of the trim above.
            if (number0 == null || number0.length() <= 0) {
                // A press on an empty field with a stored "redial" value only fills the field and
                // returns true; a second press then dials that number.
                if (lastNumber0.length() > 0) {
                    this.numberInput.setText("");
                    this.numberInput.append(lastNumber0);
                    return true;
                }

                // err_msg_1 is both logged at level 1 and shown as a toast.
                AppCore.getInstance().log(1, this.getResources().getString(R.string.err_msg_1));
                this.showToast(this.getResources().getString(R.string.err_msg_1));
                return false;
            }
            // The 1000 ms debounce applies only to non-empty numbers. Example: presses at 5000 and
            // 5600 dial once, because the second is ignored and does not move lastCallClick; a
            // press at 6100 dials again.
            if (AppCore.getTime() - lastCallClick < 1000) {
                return false;
            }
            lastCallClick = AppCore.getTime();
            AppCore.getInstance().log(5, "EVENT, phone CallOnClick clicked");
            return this.routeCall(number0, false);

        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone CallOnClick", exception0);
        }
        return false;
    }

    /**
     * Opens a CharacterPickerDialog for the long-pressed key, passing this, the activity, a new
     * empty View and the key text.
     */
    public final void showCharacterPicker(String number0) {
        try {
            AppCore.getInstance().log(5, "EVENT, phone CharacterPicker dialpad " + number0 + " onlongclick");
            EditText textBox0 = new EditText(this.getActivity());
            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textBox0.setLayoutParams(params0);

            View mainView0 = new View(this.getActivity());
            CharacterPickerDialog characterPickerDialog0 = new CharacterPickerDialog(this, this.getActivity(), mainView0, number0);
            characterPickerDialog0.show();
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone CharacterPicker", exception0);
        }
    }

    /**
     * Appends one key's text to the number field with the feedback set by "keypadfeedback"
     * (default 3). Value 1 vibrates and plays haptic feedback, 2 sends the key as DTMF through the
     * SIP stack, 3 does both, and other values give no feedback.
     */
    public final void putNumber(String number0) {
        try {
            AppCore.getInstance().log(5, "EVENT, phone PutNumber dialpad onclick");

            int keypadFeedback = AppCore.getInstance().getIntSetting(3, "keypadfeedback", false);
            if(keypadFeedback == 1 || keypadFeedback==3) {
                // Vibrates for 30 ms, then requests haptic feedback on the fragment's root view:
                // KEYBOARD_PRESS on API level 27 (O_MR1) and up, LONG_PRESS below.
                vibrator.vibrate(30);
                if (SipSettings.getApiLevel() >= Build.VERSION_CODES.O_MR1) {
                    getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                }else {
                    getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }

            // A field holding only spaces is replaced rather than appended to. For example, "  "
            // plus key 5 gives "5", while "12" plus 5 gives "125".
            String currentNumber = this.numberInput.getText().toString().trim();
            if (currentNumber != null && currentNumber.length() > 0) {
                this.numberInput.append(number0);
            } else {
                this.numberInput.setText("");
                this.numberInput.append(number0);
            }
            if(keypadFeedback == 2 || keypadFeedback==3) {
                SipStack sipStack;
                // API_Dtmf receives -1 and the key text. Nothing is sent when the service or its
                // stack is missing.
                if (PhoneService.instance != null && (sipStack = PhoneService.instance.sipStack) != null) sipStack.API_Dtmf(-1, number0);
            }
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone PutNumber", exception0);
        }
    }

    /**
     * Passes the trimmed field to startChat; both branches pass a string and never null, with an
     * empty field giving the empty string.
     */
    public final void chatOnClick() {
        try {
            String number0 = this.numberInput.getText().toString().trim();
            if (number0 == null || number0.length() <= 0) {
                this.startChat("", "");
            } else {
                this.startChat(number0, "");
            }
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone ChatOnClick", exception);
        }
    }

    /**
     * Opens ContactDetails for the recents entry at position: with a contact id when
     * Call.findContactId finds one for the number, otherwise with only the number. Clicks within
     * 1000 ms of the last accepted one are ignored.
     */
    public final void recentMenuClick(int position, View v) {
        try {
            if (AppCore.getTime() - lastRecentMenuClick < 1000) {
                return;
            }
            lastRecentMenuClick = AppCore.getTime();
            AppCore.getInstance().log(5, "EVENT, phone RecentMenuClickHandle onclick");

            // A negative position means the caller has only the clicked view. Its parent is taken
            // as the row and the list maps that row back to a position, which is -1 when the row
            // is not in the list.
            if (position < 0 ) {
                View row = (View) v.getParent();
                position = this.recentsList.getPositionForView(row);
            }
            // Positions index PhoneService.recents directly, in the same order in which
            // populateRecentsList built the rows. Out-of-range positions do nothing.
            if (position >= 0 && position < PhoneService.recents.size()) {
                String filterNumber = this.numberInput.getText().toString();
                String displayname0 = (String) ((List) PhoneService.recents.get(position)).get(0);
                String nr0 = (String) ((List) PhoneService.recents.get(position)).get(1);
                // A null or empty contact id counts as no contact for this number.
                String ctID0 = Call.findContactId(nr0);
                if (ctID0 == null || ctID0.length() < 1) {  //nincs a szamhoz contact - mehetunk contactdetailsbe
                    AppCore.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle name: "+displayname0+"; nr: "+nr0);
                    android.content.Intent detailsIntent0 = new android.content.Intent(this.getActivity(), ContactDetails.class);
                    detailsIntent0.putExtra("is_contact", "false" );
                    detailsIntent0.putExtra("number", nr0 );
                    this.startActivity(detailsIntent0);
                } else { //ha a szamahoz van contact akkor csak megnyitjuk és van contactId
                    AppCore.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle(contact) ctID: "+ctID0+"; name: "+displayname0+"; nr: "+nr0);
                    android.content.Intent detailsIntent0 = new android.content.Intent(this.getActivity(), ContactDetails.class);
                    detailsIntent0.putExtra("contact_id",ctID0);
                    detailsIntent0.putExtra("is_contact", "true" );
                    detailsIntent0.putExtra("name", displayname0 );
                    detailsIntent0.putExtra("number", nr0 );
                    this.startActivity(detailsIntent0);
                }
            }

        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone RecentMenuClickHandle", exception);
        }
    }

    /**
     * Shows a dialog titled with the entry's name, listing call, send message, unpin and details,
     * with video call inserted before details when video calling is enabled.
     * OptionsItemClickListener gets the item array, number, position and mode 2; details sits at
     * index 3 or 4 depending on the layout.
     */
    public final void showListItemOptions(int position) {
        try {
            AppCore.getInstance().log(5, "EVENT, phone ListItemOptionsMenu click");
            if (position >= 0 && position < PhoneService.recents.size()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                String name0 = (String) ((List) PhoneService.recents.get(position)).get(0);
                String number0 = (String) ((List) PhoneService.recents.get(position)).get(1);
                builder.setTitle(name0);
                boolean ableToVideoCall = AppCore.getInstance().isVideoCallEnabled();
                // The array holds 4 items, or 5 when video calling is enabled.
                CharSequence[] items0 = new CharSequence[4];
                if (ableToVideoCall) {
                    items0 = new CharSequence[5];
                }
                items0[0] = this.getResources().getString(R.string.call).trim();
                items0[1] = this.getResources().getString(R.string.send_message).trim();
                items0[2] = this.getResources().getString(R.string.recent_unpin).trim();
                if (ableToVideoCall) {
                    items0[3] = this.getResources().getString(R.string.video_call).trim();
                    items0[4] = this.getResources().getString(R.string.recent_details).trim();
                } else {
                    items0[3] = this.getResources().getString(R.string.recent_details).trim();
                }
                builder.setItems(items0, new OptionsItemClickListener(this, items0, number0, position, 2));
                builder.create().show();
            }
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone ListItemOptionsMenu", exception);
        }
    }

    /**
     * Chooses how to place a call from AccountInfo.useVoip. A value of 0 or below always uses the
     * native dialer. Values 1 to 4 use the in-app Call screen when a VoIP condition holds and
     * otherwise fall back; 5 prefers in-app when VoIP is enabled, with a different fallback order;
     * 6 and above go straight to the in-app screen. Every branch returns true, and false comes
     * only from an exception.
     */
    public final boolean routeCall(final String number0, boolean isvideocall) {
        try {

            AppCore.getInstance().log(5, "EVENT, phone HandleUsevoip number: " + number0 + "; isvideocall: " + Boolean.toString(isvideocall) + "; usevoip: " + Integer.toString(AccountInfo.useVoip));
            if (AccountInfo.useVoip <= 0) {
                AppCore.getInstance().dialNative(this.getActivity(), number0);
                return true;
            }
            // For mode 1 the in-app test is AppCore.canUseVoip. The fallback chain, shared with
            // modes 2 to 4, is: native dial when VoIP is disabled, then the access prefix, then
            // the phone-to-phone URL, then callback.
            if (AccountInfo.useVoip == 1) {
                if (AppCore.canUseVoip(this.getActivity())) {
                    this.startCallActivity(number0, isvideocall);
                    return true;
                }
                if (!PhoneService.isVoipEnabled()) {
                    AppCore.getInstance().dialNative(this.getActivity(), number0);
                    return true;
                }
                // The prefix is joined to the number with "[#]" between them; for example, prefix
                // "88" and number "5551234" dial "88[#]5551234".
                if (AccountInfo.accessPrefix != null && AccountInfo.accessPrefix.length() > 0) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessPrefix+"[#]"+number0);
                    return true;
                }
                // phoneToPhone itself decides, from a leading "*", whether to open the URL or show
                // its dialog.
                if (AccountInfo.phoneToPhoneUrl != null && AccountInfo.phoneToPhoneUrl.length() > 0) {
                    this.phoneToPhone(number0);
                    return true;
                }

                // callback is the last step and receives the host activity for its dialog.
                this.callback(this.getActivity(), number0);
                return true;

            } else if (AccountInfo.useVoip == 2) {
                // Modes 2, 3 and 4 differ only in the VoIP level they need: above 1, above 0, and
                // 0 or more. Example: level 1 with VoIP enabled starts the call screen in mode 3
                // but falls back in mode 2.
                if (PhoneService.isVoipEnabled() && PhoneService.getVoipLevel() > 1) {
                    this.startCallActivity(number0, isvideocall);
                    return true;
                }
                if (!PhoneService.isVoipEnabled()) {
                    AppCore.getInstance().dialNative(this.getActivity(), number0);
                    return true;
                }
                if (AccountInfo.accessPrefix != null && AccountInfo.accessPrefix.length() > 0) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessPrefix+"[#]"+number0);
                    return true;
                }
                if (AccountInfo.phoneToPhoneUrl != null && AccountInfo.phoneToPhoneUrl.length() > 0) {
                    this.phoneToPhone(number0);
                    return true;
                }

                this.callback(this.getActivity(), number0);
                return true;

            } else if (AccountInfo.useVoip == 3) {
                // Mode 3 accepts level 1 and higher.
                if (PhoneService.isVoipEnabled() && PhoneService.getVoipLevel() > 0) {
                    this.startCallActivity(number0, isvideocall);
                    return true;
                }

                if (!PhoneService.isVoipEnabled()) {
                    AppCore.getInstance().dialNative(this.getActivity(), number0);
                    return true;
                }

                if (AccountInfo.accessPrefix != null && AccountInfo.accessPrefix.length() > 0) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessPrefix+"[#]"+number0);
                    return true;
                }
                if (AccountInfo.phoneToPhoneUrl != null && AccountInfo.phoneToPhoneUrl.length() > 0) {
                    this.phoneToPhone(number0);
                    return true;
                }

                this.callback(this.getActivity(), number0);
                return true;

            } else if (AccountInfo.useVoip == 4) {

                // Mode 4 accepts any level from 0, so while VoIP is enabled only a negative level
                // leads to the fallback chain.
                if (PhoneService.isVoipEnabled() && PhoneService.getVoipLevel() >= 0) {
                    this.startCallActivity(number0, isvideocall);
                    return true;
                }
                if (!PhoneService.isVoipEnabled()) {
                    AppCore.getInstance().dialNative(this.getActivity(), number0);
                    return true;
                }
                if (AccountInfo.accessPrefix != null && AccountInfo.accessPrefix.length() > 0) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessPrefix+"[#]"+number0);
                    return true;
                }
                if (AccountInfo.phoneToPhoneUrl != null && AccountInfo.phoneToPhoneUrl.length() > 0) {
                    this.phoneToPhone(number0);
                    return true;
                }

                this.callback(this.getActivity(), number0);
                return true;

            } else if (AccountInfo.useVoip == 5) {
                // Mode 5 checks only that VoIP is enabled. Its fallback has no separate disabled
                // check, because reaching it already means VoIP is disabled.
                if (PhoneService.isVoipEnabled()) {
                    this.startCallActivity(number0, isvideocall);
                    return true;
                }

                if (AccountInfo.accessPrefix != null && AccountInfo.accessPrefix.length() > 0) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessPrefix+"[#]"+number0);
                    return true;
                }
                if (AccountInfo.phoneToPhoneUrl != null && AccountInfo.phoneToPhoneUrl.length() > 0) {
                    this.phoneToPhone(number0);
                    return true;
                }
                // Unlike modes 1 to 4, mode 5 uses callback only when an access number exists, and
                // the final step is the native dialer with the plain number.
                if (AccountInfo.accessNumber != null && AccountInfo.accessNumber.length() > 0) {
                    this.callback(this.getActivity(), number0);
                    return true;
                }

                AppCore.getInstance().dialNative(this.getActivity(), number0);
                return true;

            } else if (AccountInfo.useVoip == 6) {
                // Mode 6 ignores VoIP state entirely.
                this.startCallActivity(number0, isvideocall);
                return true;
            }

            // Reached for useVoip 7 or higher, which also go straight to the in-app screen.
            this.startCallActivity(number0, isvideocall);
            return true;
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone HandleUsevoip", exception);
        }

        // Reached only when something above threw.
        return false;
    }

    /**
     * Chooses between an in-app chat action and a native SMS from AccountInfo.chatMode and
     * smsGateway, after normalizing the number.
     */
    public final void startChat(String number0, String message0) {
        try {
            number0 = AppCore.normalizeNumber(number0);
            // A negative chatMode with no gateway (null or under 3 characters) opens the VoIP
            // chat.
            if (AccountInfo.chatMode < 0 && (AccountInfo.smsGateway == null || AccountInfo.smsGateway.length() < 3)) {
                this.chatAction = "voipchat";
                this.startChatActivity(number0);
                return;
            } else if (AccountInfo.chatMode < 0 && AccountInfo.smsGateway != null && AccountInfo.smsGateway.length() >= 3) {
                // With a gateway, the text up to and including the first "+" is dropped, and the
                // rest must be 6 to 20 digits or spaces to go out as a native SMS. Example: "+1
                // 555 0100" leaves "1 555 0100", which matches, while "alice" opens VoIP chat.
                // sendNativeSms still receives number0 with its "+".
                String realnumber = number0.indexOf("+") >= 0 ? number0.substring(number0.indexOf("+") + 1, number0.length()) : number0;
                if (!realnumber.matches("^[0-9 ]{6,20}$")) {
                    this.chatAction = "voipchat";
                    this.startChatActivity(number0);
                } else {
                    AppCore.getInstance().sendNativeSms(this.getActivity(), "phone", number0, false);
                }
                return;
            }
            // Other chatMode values map 3 to apisms, 4 to nativesms, 5 to voipsms, and anything
            // else, including 0 to 2, to voipchat.
            if (AccountInfo.chatMode == 3) {
                this.chatAction = "apisms";
            } else if (AccountInfo.chatMode == 4) {
                this.chatAction = "nativesms";
            } else if (AccountInfo.chatMode == 5) {
                this.chatAction = "voipsms";
            } else {
                this.chatAction = "voipchat";
            }

            this.startChatActivity(number0);
        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone StartChat", exception);
        }
    }

    /**
     * Brand 51 opens a fixed chat web page instead of an activity. Otherwise a non-empty peer
     * opens Chat with chatAction and the peer as both address and display name, and an empty or
     * null one opens ChatInboxList.
     */
    public final void startChatActivity(String tofrom) {
        try {
            if (SipSettings.brandId == 51) {
                AppCore.getInstance().openWebPage(this.getActivity(), "http://www.webchat.example/#sp-bottom", "Chat");
                return;
            }
            AppCore.getInstance().log(4, "EVENT, phone StartChatActivity");
            if (tofrom != null && tofrom.length() > 0) {
                Intent intent0 = new Intent(this.getActivity(), Chat.class);
                intent0.putExtra("action", this.chatAction);
                intent0.putExtra("tofrom", tofrom);
                intent0.putExtra("tofromname", tofrom);
                intent0.putExtra("message", "");
                this.startActivity(intent0);
            } else {
                Intent intent0 = new Intent(this.getActivity(), ChatInboxList.class);
                this.startActivity(intent0);
            }

        } catch (Throwable exception) {
            AppCore.getInstance().logException(2, "phone StartChatActivity", exception);
        }
    }

    /**
     * Dials the saved "call_access" number when one exists. Otherwise it builds a spinner dialog
     * from a string array, whose name comes from R.string.call_access_list, and offers
     * save-and-call.
     */
    public final void callAccessNumber() {
        try {
            this.callAccessValue = AppCore.getInstance().getSetting("call_access", false);
            if (callAccessValue.length() > 0) {
                AppCore.getInstance().dialNative(this.getActivity(), callAccessValue);
            } else {
                AlertDialog.Builder altbld = new AlertDialog.Builder(this.getActivity());
                altbld.setMessage(this.getResources().getString(R.string.callaccess_msg));
                String arrayName = this.getResources().getString(R.string.call_access_list).trim();
                Resources resources0 = this.getResources();
                // getResArrayId resolves the name by reflection and returns 0 when that fails.
                // getStringArray then throws Resources.NotFoundException, which the outer catch
                // logs, so no dialog appears.
                int resID = this.getResArrayId(arrayName);
                String[] resListBefore = resources0.getStringArray(resID);
                if (resListBefore != null && resListBefore.length > 0) {
                    String[] values = new String[resListBefore.length];
                    for (int i = 0; i < resListBefore.length; i++) {
                        if (resListBefore[i] != null && resListBefore[i].length() > 0) {
                            // Each entry is shown whole in the spinner, while its value is the
                            // text before the first comma; for example, "5,Local" gives the value
                            // "5".
                            int ppos = resListBefore[i].indexOf(",");
                            if (ppos >= 0) {  //has separator
                                values[i] = resListBefore[i].substring(0, ppos);
                            } else { //no separator
                                // An entry without a comma is its own value, except that the
                                // not-selected label at index 0 or 1 becomes the empty value. Null
                                // or empty entries leave values[i] null.
                                if(i <= 1 && resListBefore[i].equals(this.getResources().getString(R.string.arrays_not_selected))) { //ha nincs nev adva, not selected
                                    values[i] = "";
                                } else {
                                    values[i] = resListBefore[i]; //name=value
                                }
                            }
                        }
                    }

                    LinearLayout layout = new LinearLayout(this.getActivity());
                    Spinner spinner = new Spinner(this.getActivity());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(params);
                    spinner.setLayoutParams(params);
                    layout.setPadding(10, 0, 10, 0);

                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);

                    if (this.callAccessValue != null && this.callAccessValue.length() > 0) {
                        for (int i = 0; i < resListBefore.length; i++) {
                            if (this.callAccessValue.equals(values[i])) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        spinner.setSelection(0);
                    }

                    // Entries are added in array order, so spinner position i matches values[i].
                    for (int i = 0; i < resListBefore.length; i++) {
                        spinnerAdapter.add(resListBefore[i]);
                    }

                    layout.addView(spinner);
                    altbld.setView(layout);

                    // The positive button uses SaveAndCallListener mode 5 and the negative one
                    // CancelClickListener mode 4.
                    altbld.setPositiveButton(this.getResources().getString(R.string.btn_save_and_call), new SaveAndCallListener(5, this));
                    altbld.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new CancelClickListener(4));

                    AlertDialog alert = altbld.create();
                    alert.setTitle(this.getResources().getString(R.string.callaccess_title));
                    alert.setIcon(R.drawable.dropdown);
                    alert.show();

                    this.callAccessPending = false;

                    // SpinnerSelectListener receives the values array with mode 0 and is attached
                    // after the dialog is shown.
                    spinner.setOnItemSelectedListener(new SpinnerSelectListener(this, values, 0));
                }
            }

        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone CallAccessNumber", exception0);
        }
    }

    /**
     * Handles a number that is not carried by VoIP. A callbackUrl that is non-empty and does not
     * start with "*" is opened as a web page. Otherwise, with VoIP enabled and a callbackUrl of at
     * least 4 characters, a callback dialog is shown; in all other cases an access number longer
     * than one character is dialled natively, or else the in-app call screen starts.
     */
    public final void callback(ComponentActivity parentact, String number0) {
        try {
            String title = "";
            EditText callbackInput = null;
            EditText destinationInput = null;
            TextView destinationLabel = null;
            AppCore.getInstance().log(5, "EVENT, phone Callback onclick");

            // Checked before the VoIP test, so a web URL is opened even when VoIP is enabled.
            if (AccountInfo.callbackUrl.length() > 0 && AccountInfo.callbackUrl.trim().indexOf("*") != 0)
            {
                AppCore.getInstance().openUrl(this.getActivity(), AccountInfo.callbackUrl);
                return;
            }

            if (PhoneService.isVoipEnabled()){
                if (AccountInfo.callbackUrl != null && AccountInfo.callbackUrl.length() >= 4) {
                    title = parentact.getResources().getString(R.string.menu_callback);
                    AlertDialog.Builder altbld = new AlertDialog.Builder(parentact);
                    altbld.setCancelable(true);
                    LayoutInflater inflater = (LayoutInflater) parentact.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.adialog_callback, (ViewGroup) parentact.findViewById(R.id.root_layout));
                    callbackInput = (EditText) layout.findViewById(R.id.callback);
                    destinationInput = (EditText) layout.findViewById(R.id.destination);
                    destinationLabel = (TextView) layout.findViewById(R.id.destination_label);
                    // The destination label and field are shown only when "[BNUM]" occurs after
                    // the first character of callbackUrl, as in "*cb[BNUM]" (index 3). The
                    // destination then gets the number, and the callback field gets the saved
                    // "last_callback_nr".
                    if (AccountInfo.callbackUrl.indexOf("[BNUM]") > 0) {  //ha display a destination input
                        destinationLabel.setVisibility(View.VISIBLE);
                        destinationInput.setVisibility(View.VISIBLE);
                        destinationInput.requestFocus();
                        if (number0 != null && number0.trim().length() > 0) {
                            destinationInput.setText(number0.trim());
                        }
                        String lastcallbacknr = AppCore.getInstance().getSetting("last_callback_nr", false);
                        if (lastcallbacknr.length() > 0) {
                            callbackInput.setText(lastcallbacknr);
                        }
                    }

                    altbld.setView(layout);

                    // CallbackClickListener gets the activity and both fields, even when the
                    // destination is hidden. The negative button is labelled skip and uses
                    // CancelClickListener mode 3.
                    altbld.setPositiveButton(parentact.getResources().getString(R.string.btn_ok), new CallbackClickListener(parentact, callbackInput, destinationInput));
                    altbld.setNegativeButton(parentact.getResources().getString(R.string.btn_skip), new CancelClickListener(3));

                    AlertDialog alert = altbld.create();
                    alert.setTitle(title);
                    alert.setIcon(R.drawable.dropdown);
                    alert.show();
                    return;
                } else {
                    // Same choice as the VoIP-disabled branch below: the access number when it is
                    // longer than one character, else the in-app call.
                    if (AccountInfo.accessNumber != null && AccountInfo.accessNumber.length() > 1) {
                        AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessNumber);
                    } else {
                        this.startCallActivity(number0, false);
                    }
                    return;
                }
            } else{
                // With VoIP disabled the callback dialog is never shown, whatever callbackUrl
                // holds beyond the URL case above.
                if (AccountInfo.accessNumber != null && AccountInfo.accessNumber.length() > 1) {
                    AppCore.getInstance().dialNative(this.getActivity(), AccountInfo.accessNumber);
                } else {
                    this.startCallActivity(number0, false);
                }
                return;
            }
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone Callback", exception0);
        }
    }

    /**
     * Opens the call screen for number0 after normalizing it. A video call is handed to
     * TabAct.videoCaller and the method returns. A non-blank TabAct.pendingNumber takes priority:
     * it goes into the field, is cleared, and DelayedRunnable mode 2 runs 100 ms later, while
     * number0 is not dialled by this call.
     */
    public final void startCallActivity(String number0, boolean isVideoCall) {
        try {
            AppCore.getInstance().log(5, "EVENT, phone StartCallActivity number: "+number0);

            number0 = AppCore.normalizeNumber(number0);
            // Video calls skip the pending-number handling and the field reset below.
            if (isVideoCall) {
                TabAct.videoCaller.startVideoCall(number0);
                return;
            }

            if (TabAct.pendingNumber != null && TabAct.pendingNumber.trim().length() > 0) {
                if (this.numberInput != null) {
                    this.numberInput.setText(TabAct.pendingNumber);
                }
                TabAct.pendingNumber = "";
                if (this.numberInput != null) {
                    this.numberInput.dismissDropDown();
                    // The dropdown is dismissed before the delayed runnable is posted on the
                    // field.
                    Runnable runnable0 = new DelayedRunnable(this, 2);
                    this.numberInput.postDelayed(runnable0, 100);
                }
                return;
            }

            // The field is emptied before the call screen starts.
            if (this.numberInput != null) {
                this.numberInput.setText("");
            }
            // Extras passed: number, type "outgoing", and isvideocall as a string.
            Intent intent0 = new Intent(this.getActivity(), Call.class);
            intent0.putExtra("number", number0);
            intent0.putExtra("type", "outgoing");
            if (isVideoCall) {
                intent0.putExtra("isvideocall", "true");
            } else {
                intent0.putExtra("isvideocall", "false");
            }
            this.startActivity(intent0);
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone StartCallActivity", exception0);
        }
    }

    /**
     * Shows string0 as a long toast, after cancelling the previous one kept in the toast field.
     */
    public final void showToast(String string0) {
        try
        {
            AppCore.getInstance().log(5, "EVENT, toast: "+string0);

            // A failure to cancel the old toast is swallowed so that the new one is still shown.
            if (this.toast != null) {
                try {
                    this.toast.cancel();
                } catch (Throwable ee0) {
                }
            }
            this.toast = Toast.makeText(this.getActivity(), string0, Toast.LENGTH_LONG);
            // Gravity is set only below 30, because newer platforms ignore it for text toasts.
            if (SipSettings.getApiLevel() < Build.VERSION_CODES.R) {
                this.toast.setGravity(android.view.Gravity.CENTER_VERTICAL, 0, 0);
            }
            this.toast.show();
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(2, "phone ShowToast", exception0);
        }
    }

    /**
     * Returns mainView even when it is null, after logging. Callers that chain findViewById then
     * throw a NullPointerException, which their own catch logs.
     */
    public final View getMainView() {
        try {
            if (this.mainView == null) {
                AppCore.getInstance().log(2, "ERROR, phone getFview main view is NULL");
            }
        } catch (Throwable exception0) {
            AppCore.getInstance().logException(3, "phone getFview", exception0);
        }
        return this.mainView;
    }

    // array resource ids are looked up by their field name
    private int getResArrayId(final String name0)
    {
        // step0 is 1 while the field is looked up and 2 while its value is read, and it goes into
        // the log message.
        int step0 = 1;
        try {
            // getField needs a public field with exactly that name, and getInt(null) works because
            // the fields are static. An unknown name throws NoSuchFieldException at step 1.
            Field field0 = R.array.class.getField(name0);
            step0 = 2;
            return field0.getInt(null);
        } catch (Throwable throwable0) {
            AppCore.getInstance().logException(3, "phone getResArrayId (" + Integer.toString(step0) + ")", throwable0);
        }
        // 0 is returned on any failure.
        return 0;
    }
}
