package com.lanmelio.mizudroid.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.SipStack;

import lib.core.AppCore;

/**
 * The in-call screen: places or reopens a call (extras number, type "outgoing"/"incoming"/"", isvideocall), shows the
 * peer and the call state, and offers hang up, accept and reject, mute, hold, speaker, DTMF keys, and transfer,
 * conference, new call and forward to a number picked in the contacts tab.
 */
public class Call extends FragmentActivity implements View.OnClickListener {
    /** True when the dialer reopens the ongoing call instead of placing a new one. */
    public static boolean reopenCall = false;
    /** The screen shown, for PhoneService's call notifications. */
    public static Call instance = null;
    public boolean muted = false;
    public boolean held = false;
    public boolean speaker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            setContentView(R.layout.call);
            for (int id : new int[]{R.id.call_hangup, R.id.call_accept, R.id.call_reject, R.id.call_mute, R.id.call_hold, R.id.call_speaker,
                    R.id.call_transfer, R.id.call_conference, R.id.call_newcall, R.id.call_forward}) findViewById(id).setOnClickListener(this);
            for (char key : "123456789*0#".toCharArray()) {
                Button button = new Button(this);
                button.setText(String.valueOf(key));
                button.setTag(String.valueOf(key));
                button.setOnClickListener(this);
                ((GridLayout) findViewById(R.id.call_dtmf)).addView(button);
            }
            String number = getIntent().getStringExtra("number");
            boolean incoming = "incoming".equals(getIntent().getStringExtra("type"));
            findViewById(R.id.call_accept).setVisibility(incoming ? View.VISIBLE : View.GONE);
            findViewById(R.id.call_reject).setVisibility(incoming ? View.VISIBLE : View.GONE);
            SipStack sipStack = PhoneService.instance.sipStack;
            if (reopenCall || incoming) {
                reopenCall = false;
                showState(sipStack.API_GetStatus(-1), incoming ? sipStack.API_GetIncomingDisplay() : sipStack.API_GetCallerID());
            } else if (number != null && number.length() > 0) {
                AppCore.getInstance().saveSetting("redial", number);
                showState("Calling...", number);
                if (!sipStack.API_Call(-1, number, "true".equals(getIntent().getStringExtra("isvideocall")))) showState(getString(R.string.call_failed), number);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Shows the call's state and peer; the screen closes once the call is finished and no other call remains. */
    public void showState(String status, String peer) {
        try {
            ((TextView) findViewById(R.id.call_status)).setText(status);
            if (peer != null && peer.length() > 0) ((TextView) findViewById(R.id.call_peer)).setText(peer);
            if (!status.startsWith("Incoming")) {
                findViewById(R.id.call_accept).setVisibility(View.GONE);
                findViewById(R.id.call_reject).setVisibility(View.GONE);
            }
            if (status.equals("Call Finished") && !PhoneService.inCall) finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call showState", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            SipStack sipStack = PhoneService.instance.sipStack;
            int id = view.getId();
            if (view.getTag() != null) {
                sipStack.API_Dtmf(-1, (String) view.getTag());
            } else if (id == R.id.call_hangup) {
                if (!sipStack.API_Hangup(-1)) finish();
            } else if (id == R.id.call_accept) {
                sipStack.API_Accept(-1);
            } else if (id == R.id.call_reject) {
                sipStack.API_Reject(-1);
            } else if (id == R.id.call_mute) {
                muted = !muted;
                sipStack.API_Mute(-1, muted);
                ((Button) view).setText(muted ? R.string.call_unmute : R.string.call_mute);
            } else if (id == R.id.call_hold) {
                held = !held;
                sipStack.API_Hold(-1, held);
                ((Button) view).setText(held ? R.string.call_resume : R.string.call_hold);
            } else if (id == R.id.call_speaker) {
                speaker = !speaker;
                sipStack.API_SetSpeakerMode(speaker);
                ((Button) view).setText(speaker ? R.string.call_earpiece : R.string.call_speaker);
            } else {
                pickNumber(id == R.id.call_transfer ? "transfer" : id == R.id.call_conference ? "conference" : id == R.id.call_newcall ? "newcall" : "forwardcall");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onClick", e);
        }
    }

    /** Opens the contacts tab to pick a number for the action (transfer, conference, newcall, forwardcall); onActivityResult acts on it. */
    public void pickNumber(String action) {
        PhoneService.startPick(this, action);
    }

    /** The number ContactsList picked: transfer_number, conference_number, newcall_number (the call is held first) or forward_number. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            PhoneService.pickMode = false;
            if (resultCode != RESULT_OK || data == null) return;
            SipStack sipStack = PhoneService.instance.sipStack;
            if (data.hasExtra("transfer_number")) {
                sipStack.API_Transfer(-1, data.getStringExtra("transfer_number"));
            } else if (data.hasExtra("conference_number")) {
                sipStack.API_Conf(data.getStringExtra("conference_number"));
            } else if (data.hasExtra("newcall_number")) {
                sipStack.API_Hold(-1, true);
                sipStack.API_Call(-1, data.getStringExtra("newcall_number"));
            } else if (data.hasExtra("forward_number")) {
                sipStack.API_Forward(-1, data.getStringExtra("forward_number"));
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "call onActivityResult", e);
        }
    }

    /** The id of the phonebook contact with this number or SIP URI, "" when none. */
    public static String findContactId(String number) {
        String[] contact = AppCore.findContact(number);
        return contact == null ? "" : contact[0];
    }

    /** The name of the phonebook contact with this number, else the name the contact editor stored for it, else "". */
    public static String resolveContactName(String number, boolean reserved) {
        String[] contact = AppCore.findContact(number);
        String stored = AppCore.contactNames.get(number);
        return contact != null ? contact[1] : stored != null ? stored : "";
    }
}
