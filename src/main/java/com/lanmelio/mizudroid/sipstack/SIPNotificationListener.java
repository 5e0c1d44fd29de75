/*
 * Base class with an empty method for each notification kind. The methods have the same names and
 * parameter types as SIPNotificationCallback, but the class does not implement that interface, so
 * it cannot be passed where the interface is required. A subclass overrides only the kinds it
 * cares about, and every method it leaves alone does nothing. Media notifications are not covered
 * here; SIPMediaListener handles them.
 */
package com.lanmelio.mizudroid.sipstack;

import androidx.annotation.Keep;

import p.v7.AINotification;
import p.v7.APIResultNotification;
import p.v7.AccountNotification;
import p.v7.AnswerNotification;
import p.v7.BLFNotification;
import p.v7.BlockNotification;
import p.v7.CDRNotification;
import p.v7.ChatComposingNotification;
import p.v7.ChatNotification;
import p.v7.ChatReportNotification;
import p.v7.CreditNotification;
import p.v7.DTMFNotification;
import p.v7.EventNotification;
import p.v7.GroupNotification;
import p.v7.InfoNotification;
import p.v7.LicKeyNotification;
import p.v7.LineNotification;
import p.v7.LogNotification;
import p.v7.MWINotification;
import p.v7.NewContactNotification;
import p.v7.PlayReadyNotification;
import p.v7.PopupNotification;
import p.v7.PresenceNotification;
import p.v7.RTPENotification;
import p.v7.RTPStatNotification;
import p.v7.RTPTNotification;
import p.v7.RatingNotification;
import p.v7.RegisterNotification;
import p.v7.SIPMessageNotification;
import p.v7.SRSNotification;
import p.v7.ServerContactsNotification;
import p.v7.ShouldResetNotification;
import p.v7.StartNotification;
import p.v7.StatusNotification;
import p.v7.StopNotification;
import p.v7.USSDNotification;
import p.v7.VADNotification;
import p.v7.VideoNotification;
import p.v7.VrecNotification;

@Keep
public class SIPNotificationListener {
    /**
     * Every method below has an empty body; overriding one has no side effect on the others.
     */
    public void onStatus(StatusNotification notification)
    {
    }

    public void onCDR(CDRNotification notification)
    {
    }

    public void onLog(LogNotification notification)
    {

    }

    public void onEvent(EventNotification notification)
    {
    }

    public void onPopup(PopupNotification notification)
    {
    }

    public void onLine(LineNotification notification)
    {
    }

    public void onRegister(RegisterNotification notification)
    {
    }

    public void onPresence(PresenceNotification notification)
    {
    }

    public void onBLF(BLFNotification notification)
    {
    }

    public void onDTMF(DTMFNotification notification)
    {
    }

    /**
     * Upper-case name; an override must be spelled onINFO or it becomes a new method that is never
     * called here.
     */
    public void onINFO(InfoNotification notification)
    {
    }

    public void onUSSD(USSDNotification notification)
    {
    }

    public void onChat(ChatNotification notification)
    {
    }

    public void onChatReport(ChatReportNotification notification)
    {
    }

    public void onChatComposing(ChatComposingNotification notification)
    {
    }

    public void onStart(StartNotification notification)
    {
    }

    public void onStop(StopNotification notification)
    {
    }

    public void onShouldReset(ShouldResetNotification notification)
    {
    }

    public void onGroup(GroupNotification notification)
    {

    }

    public void onVrec(VrecNotification notification)
    {

    }

    public void onPlayReady(PlayReadyNotification notification)
    {

    }

    /**
     * The parameter is the typed SIPMessageNotification, not the base SIPNotification.
     */
    public void onSIP(SIPMessageNotification notification)
    {

    }

    public void onBlock(BlockNotification notification)
    {

    }

    public void onVAD(VADNotification notification)
    {

    }

    public void onRTPE(RTPENotification notification)
    {

    }

    public void onRTPT(RTPTNotification notification)
    {

    }

    public void onRTPStat(RTPStatNotification notification)
    {

    }

    public void onCredit(CreditNotification notification)
    {

    }

    public void onRating(RatingNotification notification)
    {

    }

    public void onMWI(MWINotification notification)
    {

    }

    public void onServerContacts(ServerContactsNotification notification)
    {

    }

    /**
     * The parameter is NewContactNotification even though the matching code constant is named
     * NEWUSER.
     */
    public void onNewContact(NewContactNotification notification)
    {

    }

    public void onAnswer(AnswerNotification notification)
    {

    }

    public void onSRS(SRSNotification notification)
    {

    }

    public void onVideo(VideoNotification notification)
    {

    }

    /**
     * Takes the base type, so an override reads getNotificationType to tell kinds apart; nothing
     * in this class calls it together with the typed methods.
     */
    public void onAll(SIPNotification notification)
    {

    }

    public void onLicKey(LicKeyNotification notification)
    {

    }

    public void onAPIResult(APIResultNotification notification)
    {

    }

    public void onAccount(AccountNotification notification)
    {

    }

    /**
     * NOTIFICATION_AI, code 39, is the highest kind, and this is the last typed method.
     */
    public void onAI(AINotification notification)
    {

    }

}
