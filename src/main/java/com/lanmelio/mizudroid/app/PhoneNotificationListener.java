package com.lanmelio.mizudroid.app;

import android.content.Intent;

import com.lanmelio.mizudroid.sipstack.SIPNotification;
import com.lanmelio.mizudroid.sipstack.SIPNotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.AppCore;
import p.v7.BLFNotification;
import p.v7.CDRNotification;
import p.v7.ChatNotification;
import p.v7.ChatReportNotification;
import p.v7.PresenceNotification;
import p.v7.RegisterNotification;
import p.v7.StatusNotification;
import shared.voip.WebPhone;

/**
 * PhoneService's listener of its stack's notifications: once registered it watches the presence (and, when enabled,
 * the busy lamp) of the recents and the quick-access list; it keeps PhoneService.presences, AppCore.blfStates and
 * the chat store, and hands delivery reports to the chat and file transfer screens. A call's state keeps
 * PhoneService.inCall and the Call screen, a ringing call opens Call, and a finished call goes into the call history.
 */
public class PhoneNotificationListener extends SIPNotificationListener {
    public PhoneService service = null;

    public PhoneNotificationListener(PhoneService service) {
        this.service = service;
    }

    @Override
    public void onRegister(RegisterNotification notification) {
        try {
            if (!notification.toString().startsWith("REGISTER,-1,2,")) return;
            StringBuilder users = new StringBuilder();
            for (Object entry : PhoneService.recents) users.append(((List) entry).get(1)).append(',');
            for (Object entry : PhoneService.quickAccessList) users.append(((List) entry).get(1)).append(',');
            if (users.length() == 0) return;
            service.sipStack.API_CheckPresence(users.toString());
            if (AppCore.getInstance().isBlfEnabled()) service.sipStack.API_CheckBLF(users.toString());
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onRegister", e);
        }
    }

    /** PRESENCE,-1,peer,0-5,note: presences keeps "state_#_note" for the dialer's recents. */
    @Override
    public void onPresence(PresenceNotification notification) {
        String[] fields = notification.toString().split(",", 5);
        PhoneService.presences.put(fields[2], fields[3] + "_#_" + fields[4]);
        AppCore.getInstance().refreshLists();
    }

    /** BLF,-1,peer,state: blfStates keeps the dialog state as [0]. */
    @Override
    public void onBLF(BLFNotification notification) {
        String[] fields = notification.toString().split(",", 4);
        AppCore.getInstance().blfStates.put(fields[2], new ArrayList<String>(Arrays.asList(fields[3])));
        AppCore.getInstance().refreshLists();
    }

    @Override
    public void onChat(ChatNotification notification) {
        String[] fields = notification.toString().split(",", 4);
        Chat.store(service, fields[2], 1, fields[3]);
    }

    /** CHATREPORT,line,peer,1|0,code reason: a failed delivery is stored in the chat; the file transfer screen shows either. */
    @Override
    public void onChatReport(ChatReportNotification notification) {
        String[] fields = notification.toString().split(",", 5);
        if (fields[3].equals("0")) Chat.store(service, fields[2], 2, fields[4]);
        FileTransfer transfer = FileTransfer.instance;
        if (transfer != null && transfer.destination.equals(fields[2])) transfer.showReport(fields[3].equals("1"), fields[4]);
    }

    /** STATUS,line,status,peer,display name,direction (calls; the registration's have no line). */
    @Override
    public void onStatus(StatusNotification notification) {
        try {
            final String[] fields = notification.toString().split(",", -1);
            if (fields.length < 6) return;
            PhoneService.inCall = service.sipStack.API_HasCallInProgress();
            if (fields[2].equals("Incoming...")) {
                service.startActivity(new Intent(service, Call.class).putExtra("number", fields[3]).putExtra("type", "incoming")
                        .putExtra("isvideocall", "false").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            final Call screen = Call.instance;
            if (screen != null) screen.runOnUiThread(() -> screen.showState(fields[2], fields[4].length() > 0 ? fields[4] : fields[3]));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onStatus", e);
        }
    }

    /**
     * CDR,line,peer,display name,direction,start ms,seconds,reason,Call-ID,recording: the call goes first in the call history
     * (name, number, start ms, type 0 out / 1 in / 2 missed, hh:mm:ss, recording, account, -, server, display name) and its file.
     */
    @Override
    public void onCDR(CDRNotification notification) {
        try {
            String[] fields = notification.toString().split(",", -1);
            long seconds = AppCore.toInt(fields[6], 0);
            String name = Call.resolveContactName(fields[2], false);
            WebPhone phone = service.sipStack.GetPhone();
            PhoneService.callHistory.add(0, new ArrayList<String>(Arrays.asList(name.length() > 0 ? name : fields[3].length() > 0 ? fields[3] : fields[2],
                    fields[2], fields[5], fields[4], String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), fields[9],
                    phone.getUsername() + "@" + WebPhone.hostOf(phone.server), "-", phone.server, fields[3])));
            PhoneService.saveCallHistory(service);
            AppCore.getInstance().refreshLists();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice onCDR", e);
        }
    }

    @Override
    public void onAll(SIPNotification notification) {
        AppCore.getInstance().log(4, "EVENT, phoneservice notification: " + notification);
    }
}
