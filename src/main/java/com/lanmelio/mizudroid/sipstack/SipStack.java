/*
 * Exposes a flat Android API over a single WebPhone object and the SipSettings object it holds in
 * phone.common. API_Init or API_Start creates both lazily and records the calling thread. Almost
 * every API_ method then checks that phone (and usually common) exists, returns a neutral value
 * such as false, "" or -1 when it does not, and otherwise delegates to phone, common or the
 * endpoint manager. While a video fragment is active (gdvideo), many call-control methods send the
 * command to that fragment's page through VideoAPI, instead of or as well as to phone. Two static
 * slots track the current instance and the most recently built one. Every stop path runs PreStop
 * first and then queues a StackCommand or calls common.stop.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.app.PhoneService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import lib.core.AppCore;
import shared.format.LogFormat;
import shared.permission.PermissionCheck;
import shared.text.StringHelper;
import shared.voip.AIDetails;
import shared.voip.AIInfo;
import shared.voip.Contact;
import shared.voip.Endpoint;
import shared.voip.EndpointDetails;
import shared.voip.EndpointManager;
import shared.voip.GUtility;
import shared.voip.StackCommand;
import shared.voip.WebPhone;

@Keep
public class SipStack {
    /**
     * Set by both constructors and read only by CheckPreviousInstance, which uses it to find an
     * older stack to shut down. PreStop does not clear it, so an instance that is stopping can
     * still be found and waited for by the next constructor. Internal_OnStop clears it only when
     * it still points at this instance.
     */
    protected static SipStack anygsipstackinstance;
    /**
     * The instance that GetObj, GetSipStack and both SGetWebPhoneObj overloads return. PreStop
     * sets it to null when it points here, so after any stop call GetObj builds a fresh instance
     * and SGetWebPhoneObj returns null.
     */
    protected static SipStack gsipstackinstance;
    /**
     * Created lazily by the API_Init overloads, API_Start or SGetWebPhoneObj. Nearly every API_
     * method tests it for null first, so calls made before initialization return their fallback
     * values instead of throwing.
     */
    protected WebPhone phone = null;
    /**
     * The Activity constructor leaves this null. The PhoneService constructor and the API_Init
     * overloads set it. It is later passed to WebPhone and SipSettings.create and used for the
     * camera and microphone permission checks in API_VideoCall.
     */
    private Context context = null;
    /**
     * Only API_VideoCall sets this. Internal_RemoveVideo and API_OnVideoRemoved clear it. While it
     * is non-null, methods such as API_Hangup, API_Dtmf and API_Transfer act on the page only and
     * leave phone alone.
     */
    protected GVideo gdvideo = null;
    /**
     * The container resource id that API_VideoCall added the fragment to. Internal_RemoveVideo
     * looks the fragment up by this id and removes it only when the id is 1 or more.
     */
    protected int videofragmentResId = 0;
    /**
     * The activity whose support FragmentManager holds the video fragment. Internal_RemoveVideo
     * needs it to run the remove transaction.
     */
    protected FragmentActivity videofragmentactivity = null;
    /**
     * API_VideoCall sets this to true before checking permissions, and nothing resets it, so the
     * camera and microphone request runs at most once for each instance.
     */
    private boolean cameraccesschecked = false;
    /**
     * A buffer that API_GetLogs reuses. Its length is reset to 0 on each call before the drained
     * log lines are appended.
     */
    private StringBuilder retlogs = null;
    /**
     * Built on first use by GetGUtilityObj and then returned on every later call.
     */
    private GUtility gutility = null;

    //Constructor when called from Activity
    public SipStack() {
        // Must run before the two static slots are overwritten, because it reads
        // anygsipstackinstance to find the stack being replaced.
        CheckPreviousInstance();
        gsipstackinstance = this;
        anygsipstackinstance = this;

        // Clears a full-stop request left by an earlier API_FullStop. Otherwise this instance's
        // Internal_OnStop would turn push notifications off as if a full stop had been asked for
        // it.
        SipSettings.fullStopRequested = false;
    }

    /**
     * Runs only when SipSettings.stopPreviousInstance is set. It stops the last constructed stack
     * if that stack's state is below 7, then waits up to 3000 ms for its phone. Any exception is
     * swallowed, so building a new instance never fails here.
     */
    private void CheckPreviousInstance()
    {
        if(!SipSettings.stopPreviousInstance)
        {
            return;
        }

        // The reference is copied before the slot is cleared, so the previous stack can still be
        // stopped and waited for through this local variable.
        SipStack previous = anygsipstackinstance;
        if(previous != null)
        {
            try {
                // Cleared first so the slot no longer points at the instance being shut down. The
                // calling constructor then stores itself in it.
                anygsipstackinstance = null;
                if((previous.phone != null)&&(previous.phone.stackState < 7))
                {
                    // Uses the three-argument stop: now = true (mode 0), forcesync = false so
                    // common.stop is called directly, and waitforms = 0 so it returns at once. The
                    // separate waitFor below does the waiting. Its PreStop also clears
                    // gsipstackinstance if that still pointed at the old instance.
                    previous.API_Stop(true, false, 0);
                }
                if(previous.phone != null)
                {
                    // Runs even when the old state was already 7 or more, so a stack that was
                    // already stopping gets up to 3000 ms to finish. The constructing thread
                    // blocks during that time.
                    previous.phone.waitFor(3000);
                }
            }
            catch(Throwable e)
            {
            }
        }
    }

    /**
     * Returns the current instance or builds one with the Activity constructor. That constructor
     * sets no context, so API_Init must be called afterwards. Because PreStop clears the slot, a
     * call made after any stop returns a new, uninitialized object.
     */
    public static SipStack GetObj()
    {
        if (gsipstackinstance != null)
        {
            return gsipstackinstance;
        }
        // Building a new instance may stop and wait for the previous one through
        // CheckPreviousInstance.
        gsipstackinstance = new SipStack();
        return gsipstackinstance;
    }

    /**
     * The first call builds an instance bound to activityContext. Later calls keep the existing
     * instance and reattach its phone, and then the phone's SipSettings, to the new context. The
     * instance's own context field is left as it was.
     */
    public static SipStack GetSipStack(Context activityContext, PhoneService phoneService)
    {
        if (gsipstackinstance == null)
        {
            gsipstackinstance = new SipStack(activityContext, phoneService);
            return gsipstackinstance;
        }

        // The two attach steps sit in separate try blocks, so a failure in the phone attach does
        // not skip the SipSettings attach.
        try {
            if(gsipstackinstance.phone != null)
            {
                gsipstackinstance.phone.attach(activityContext, gsipstackinstance);
            }
        } catch(Throwable e) {
        }

        try {
            SipStack current = gsipstackinstance;
            if((current.phone != null)&&(current.phone.common != null))
            {
                current.phone.common.attach(activityContext, current);
            }
        } catch(Throwable e) {
        }

        return gsipstackinstance;
    }

    /**
     * Returns "" before a phone exists. Otherwise it returns the address the phone reports for
     * video RTP.
     */
    private String GetVideoRTPAddrForPlayback() {
        if(phone == null) return "";
        return phone.getVideoRtpAddress();
    }

    /**
     * Removes the video fragment only when a fragment, a positive container id and an activity are
     * all recorded. Every path clears the three video fields, so after this call gdvideo is null
     * whatever happened. It returns true only when a remove transaction was committed.
     */
    private boolean Internal_RemoveVideo()
    {
        try
        {
            if((gdvideo != null)&&(videofragmentResId >= 1)&&(videofragmentactivity != null))
            {
                try
                {
                    // The page is told to hang up and stop before its fragment is removed. Errors
                    // here are only logged, so the fragment is still removed.
                    VideoAPI("hangup");
                    VideoAPI("stop");
                }
                catch (Throwable ee)
                {
                    SipSettings.getInstance().logException(2, "StopVideoInner", ee);
                }
                FragmentManager manager = videofragmentactivity.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Finds the fragment by the container id recorded in API_VideoCall, not by the
                // gdvideo reference.
                transaction.remove(videofragmentactivity.getSupportFragmentManager().findFragmentById(videofragmentResId));
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw. The transaction runs
                // asynchronously on the main thread.
                transaction.commitAllowingStateLoss();
                gdvideo = null;
                videofragmentResId = 0;
                videofragmentactivity = null;
                return true;
            }
            // No fragment was recorded, so the fields are only reset, and false tells the caller
            // that nothing was removed.
            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
            return false;
        }
        catch (Throwable ee)
        {
            SipSettings.getInstance().logException(2, "StopVideo", ee);
            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
            return false;
        }
    }

    /**
     * The shared first step of every stop and exit method. It detaches this object as the current
     * instance, raises the global stop level, moves the stack state forward to 7, flags common as
     * stopped, and calls mightStop. Any exception is swallowed, so callers always reach their
     * queuing step.
     */
    private void PreStop()
    {
        try {
            // Only clears the slot when it still refers to this instance, so stopping an older
            // object does not detach a newer current one.
            if (gsipstackinstance == this) {
                gsipstackinstance = null;
            }

            // Only raises the level. A higher level already set elsewhere is kept.
            if(WebPhone.stopLevel < 1) WebPhone.stopLevel = 1;

            if(phone == null) return;

            // The state only moves forward. A state already at 7 or above is left alone.
            if(phone.stackState < 7)
            {
                phone.setStackState(7, 84221);
            }

            // Setting stopped here makes API_IsTerminated return true at once, before the queued
            // stop command has run.
            if(phone.common != null)
            {
                phone.common.stopRequested = true;
                phone.common.stopped = true;
            }

            phone.mightStop();

        }catch(Throwable e){}
    }

    /**
     * Logs through AppCore and echoes the text to logcat under the "AJVoIP" tag. If AppCore
     * logging throws, the text still reaches logcat from the catch block.
     */
    private void PutToDebugLogException(int lvl, String text, Throwable e){
        try{
            // A null text is replaced so that neither logger gets a null message.
            if(text == null) text = "unknownnull";
            AppCore.getInstance().logException(lvl, text, e);
            Log.v("AJVoIP", text);
        }catch(Throwable ee){
            Log.v("AJVoIP", text);
        }
    }

    /**
     * Static access to the current phone. It returns null when there is no current instance, for
     * example after PreStop. It builds a WebPhone, and its SipSettings, when the instance has none
     * yet. Any failure returns null.
     */
    public static WebPhone SGetWebPhoneObj()
    {
        WebPhone result = null;
        try
        {
            if (gsipstackinstance == null) {
                return null;
            }

            if (gsipstackinstance.phone != null) {
                return gsipstackinstance.phone;
            }

            // The WebPhone here gets null instead of a SipStack owner, unlike the one built by
            // API_Init. It is built with the instance's stored context, which is still null if
            // API_Init never ran.
            gsipstackinstance.phone = new WebPhone(gsipstackinstance.context, null);

            SipStack current = gsipstackinstance;
            if(current.phone.common == null)
            {
                // Unlike API_Init, this path does not record apiThreadId.
                current.phone.common = SipSettings.create(current.context, current);
            }

            result = gsipstackinstance.phone;
        }
        catch(Throwable e)
        {
        }

        return result;
    }

    /**
     * Sends one video RTP payload on an endpoint. It reuses the endpoint cached in common when
     * that fits, and otherwise searches for one. Returns false when common or endpoints is
     * missing, when no endpoint is found, or on an exception.
     */
    private boolean SendVideoRTP(int line, byte[] PayloadData, int len) {
        if(phone == null) return false;
        try
        {
            if((phone.common != null)&&(phone.endpoints != null))
            {
                Endpoint endpoint = phone.common.getVideoEndpoint();
                if((endpoint == null)||((line > 0)&&(endpoint.line != line))||(endpoint.state >= Endpoint.FINISHED))
                {
                    // The second argument 1 is passed to findEndpoint when searching for the video
                    // endpoint. Its meaning is defined by EndpointManager.
                    endpoint = phone.endpoints.findEndpoint(line, 1, null);
                    if(endpoint == null)
                    {
                        // On the first miss while sending was on, the two flags flip and a single
                        // warning is logged. Later misses stay silent until a send succeeds again.
                        if(phone.videoRtpSending)
                        {
                            phone.videoRtpSending = false;
                            phone.videoRtpFailed = true;
                            if(phone.common.logLevel >= 7) phone.postEvent(7, "WARNING,apicall API_SendVideoRTP "+Integer.toString(len)+" but no ep");
                        }
                        return false;
                    }
                    // Caches the found endpoint only when nothing is cached yet, it has a video
                    // port, and its state lies from SPEAKING up to but not including FINISHED. The
                    // next call can then skip the search.
                    if((phone.common.getVideoEndpoint() == null)&&(endpoint.getVideoPort() > 0)&&(endpoint.state < Endpoint.FINISHED)&&(endpoint.state >= Endpoint.SPEAKING))
                    {
                        phone.common.setVideoEndpoint(endpoint);
                    }
                }

                // After one or more failures, the first successful send resets both flags and
                // posts a single recovery event.
                if(phone.videoRtpFailed)
                {
                    phone.videoRtpFailed = false;
                    phone.videoRtpSending = true;
                    phone.postEvent(5, "EVENT,apicall API_SendVideoRTP "+Integer.toString(len));
                }

                // The video timestamp is taken from common at the moment each packet is sent.
                endpoint.sendRtp(55555, len, phone.common.getVideoTimestamp(), PayloadData);

                return true;
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(4, "API_SendVideoRTP", ee);
            return false;
        }

        return false;
    }

    /**
     * Both arguments are ignored. The result is that of API_RemoveVideo.
     */
    private boolean StopVideo(int Line, int mode){
        return API_RemoveVideo();
    }

    /**
     * Shorthand for a page call with no arguments. For example, "hangup" becomes
     * "webphone_api.hangup()".
     */
    private boolean VideoAPI(String cmd)
    {
        return VideoAPI(cmd, "");
    }

    @Deprecated
    private void VideoAccept(int NewLine, int localVideoPort, boolean mode) {
        if(phone == null) return;
        // Returns right after the page accept, so phone.acceptVideo is not also called in
        // video-fragment mode.
        if(gdvideo != null)
        {
            VideoAPI("accept");
            return;
        }

        phone.acceptVideo();
    }

    /**
     * Reports whether an incoming video call is ready to be shown. It needs all three conditions
     * at once, and an exception is logged and treated as false.
     */
    private boolean VideoDisplayAccept()
    {
        if(phone == null) return false;
        try
        {
            if((phone.common != null)&&(phone.endpoints != null))
            {
                // The global call state must lie strictly between 2 and 7. For example, 3 to 6
                // pass, while 2 and 7 fail.
                int state = SipSettings.callState;
                if((state > 2)&&(state < 7))
                {
                    // The display state must lie strictly between 3 and 7, and the phone must
                    // report incoming video.
                    int displaystate = phone.common.videoDisplayState;
                    if((displaystate > 3)&&(displaystate < 7)&&(phone.isIncomingVideo()))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(4, "API_VideoDisplayAccept", ee);
        }

        return false;
    }

    /**
     * Starts from a codec chosen by configuration and replaces it with the codec negotiated on the
     * current endpoint when that endpoint exists. It returns "" only when there is no phone, and
     * "H263" when common is missing.
     */
    private String VideoGetCodec() {
        if(phone == null) return "";
        String retval = "H263";
        try
        {
            if(phone.common == null) return "H263";
            // Any videoCodecType above 1 selects H264 as the fallback. For example, 2 gives "H264"
            // and 1 gives "H263".
            if(phone.common.videoCodecType > 1)
            {
                retval = "H264";
            }
            if(phone.endpoints != null)
            {
                // Endpoint -1 with flag 0 is the default endpoint lookup, also used by
                // VideoGetPayload.
                Endpoint endpoint = phone.endpoints.findEndpoint(-1, 0, null);
                if(endpoint != null)
                {
                    // An empty codec name for the endpoint's payload keeps the configured fallback
                    // instead of returning "".
                    String codec = phone.common.getCodecName(endpoint.getVideoPayload());
                    if(codec.length() > 0) retval = codec;
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_VideoGetCodec ret "+retval);
                    return retval;
                }
                if(phone.common.logLevel >= 5) phone.postEvent(5, "WARNING,apicall API_VideoGetCodec no ep ret "+retval);
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "API_VideoGetCodec", ee);
        }
        return retval;
    }

    /**
     * Returns "" without a phone, and otherwise the container name the phone reports.
     */
    private String VideoGetCointainer(){
        if(phone == null) return "";
        return phone.getVideoContainer();
    }

    /**
     * Returns the RTP payload type for video. The configured type is the fallback, and the current
     * endpoint's negotiated value replaces it when positive. Without a phone or common it returns
     * 126.
     */
    private int VideoGetPayload(){
        if(phone == null) return 126;

        int retval = 126;

        try
        {
            if(phone.common == null) return 126;
            // The same codec test as VideoGetCodec. A codec type above 1 takes h264Payload, and
            // anything else takes h263Payload.
            if(phone.common.videoCodecType > 1)
            {
                retval = phone.common.h264Payload;
            }
            else
            {
                retval = phone.common.h263Payload;
            }
            if(phone.endpoints != null)
            {
                Endpoint endpoint = phone.endpoints.findEndpoint(-1, 0, null);
                if(endpoint != null)
                {
                    // A payload of 0 or less from the endpoint is treated as unknown and keeps the
                    // configured value.
                    int payload = endpoint.getVideoPayload();
                    if(payload > 0) retval = payload;
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_VideoGetPayload ret "+Integer.toString(retval));
                    return retval;
                }
                if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_VideoGetPayload no ep ret "+Integer.toString(retval));
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "API_VideoGetPayload", ee);
        }

        return retval;
    }

    /**
     * Always returns 0.
     */
    private int VideoGetQuality(){
        return 0;
    }

    /**
     * Turns the boolean into the integer form that setAI takes (1 or 0) and passes empty AI text.
     * The int overload passes its value through unchanged.
     */
    public boolean API_AI(int line, boolean isincoming) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(line, isincoming ? 1 : 0, "");
    }

    public boolean API_AISend(int line, String ai) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendAI(line, ai, false);
    }

    /**
     * In video-fragment mode the page accept is tried and the phone still accepts as well, so
     * either one succeeding gives true. Without a phone the result is false even if the page
     * accepted.
     */
    public boolean API_Accept() {
        boolean pageAccepted = false;
        if(gdvideo != null)
            pageAccepted = VideoAPI("accept");

        if(phone == null)
            return false;
        // Line -1 with the default arguments lets the phone choose which incoming call to accept.
        boolean phoneAccepted = phone.accept(-1, -1, 0, -2, -2);

        return pageAccepted || phoneAccepted;
    }

    /**
     * Accepts an incoming call with extra checks. It suppresses ringing for line -2, refuses while
     * the license is blocked, and counts a pending accept as success. Otherwise it requires an
     * incoming call and sends an accept command to the resolved line. Returns true if either the
     * page or the phone accepted.
     */
    public boolean API_AcceptStrict(int line){

        boolean pageAccepted = false;
        if(gdvideo != null)
            pageAccepted = VideoAPI("accept");

        if(phone == null) return false;

        boolean phoneAccepted = false;
        try
        {
            if(phone.common != null)
            {
                if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_AcceptStrict " + Integer.toString(line));

                // Line -2 first silences the ringer through the same ring() path that API_StopRing
                // uses.
                if(line == -2)
                {
                    phone.common.ringSuppressed = true;
                    // A reason already recorded is kept. 353 is stored only when none is set.
                    if(phone.common.ringSuppressReason < 1) phone.common.ringSuppressReason = 353;
                    phone.ring();
                }

                // While the license is blocked, an error is shown and phoneAccepted stays false.
                if(phone.common.isLicenseBlocked())
                {
                    phone.common.showError(phone.common.licenseMessage+" ("+Integer.toString(phone.common.licenseCode)+")");
                }
                else if(phone.endpoints != null)
                {
                    phone.common.userActivity = true;

                    // Any line below 1, including -2, counts as accepted without a dispatch when
                    // the phone already holds a pending accept.
                    if((line < 1)&&(phone.hasPendingAccept()))
                    {
                        phoneAccepted = true;
                    }
                    else
                    {
                        if(!phone.endpoints.hasIncomingCall())
                        {
                            phone.postEvent(1, "ERROR,No incoming call in progress");
                        }
                        else
                        {
                            // Clears the last accept time before the accept command is dispatched.
                            phone.common.lastAcceptTime = 0L;

                            int useline = line;
                            if((line < 1)&&(line != -2)&&(phone.currentLine > 0))
                            {
                                useline = phone.currentLine;
                            }

                            // Line -2 dispatches command 10, and every other line dispatches
                            // command 22.
                            if(useline == -2)
                            {
                                if(phone.endpoints != null)
                                {
                                    phone.endpoints.dispatch(10, null, useline, "", "");
                                }
                            }
                            else
                            {
                                if(phone.endpoints != null)
                                {
                                    phone.endpoints.dispatch(22, null, useline, "", "");
                                }
                            }

                            phone.postEvent(1, "EVENT,Accepted");
                            phoneAccepted = true;
                        }
                    }
                }
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "API_AcceptStrict", ee);
            phoneAccepted = false;
        }

        return pageAccepted || phoneAccepted;
    }

    /**
     * Tries, in order, the page accept, then a new video fragment toward the incoming caller, then
     * a plain phone accept. It stops at the first step that succeeds.
     */
    public boolean API_AcceptVideo(int Line, FragmentActivity fragmentactivity){
        boolean ret = false;
        if((phone == null)||(phone.common == null)) return false;

        // Only a fragment already on screen can accept through the page.
        if(gdvideo != null)
            ret = VideoAPI("accept");

        if(!ret)
        {
            if((phone.endpoints != null)&&(phone.isIncomingVideo()))
            {
                // The caller's address comes from the incoming endpoint through getPeer(true). An
                // empty address skips the video step.
                Endpoint endpoint = phone.endpoints.getIncomingEndpoint();
                String destination = "";
                if(endpoint != null) destination = endpoint.getPeer(true);
                if(destination.length() > 0)
                {
                    ret = API_VideoCall(destination, Line, fragmentactivity);
                }
            }
        }

        // The last step is the same default accept that API_Accept uses.
        if(!ret)
            return phone.accept(-1, -1, 0, -2, -2);

        return ret;
    }

    public boolean API_AddAccount(String profile) {
        if(phone == null)
            return false;
        return phone.addAccount(profile);
    }

    public boolean API_AddContact(String name) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.addContact(name);
    }

    /**
     * Writes the message at level 2, but only when the configured level is at least 2. The result
     * is true whenever phone and common exist, even if the message was filtered out.
     */
    public boolean API_AddLog(String message){
        if((phone == null)||(phone.common == null)) return false;
        if(phone.common.logLevel >= 2)
            phone.common.log(2, message, true);
        return true;
    }

    public boolean API_AddToBlacklist(String number){
        if((phone == null)||(phone.common == null)) return false;
        return phone.addToBlacklist(number);
    }

    public boolean API_AddToWhitelist(String number){
        if((phone == null)||(phone.common == null)) return false;
        return phone.addToWhitelist(number);
    }

    /**
     * Always refuses after logging a hint. Video calls go through API_VideoCall.
     */
    @Deprecated
    public boolean API_AddVideo(int NewLine, int localRTPPort, int localVideoPort){
        if(phone == null) return false;

        SipSettings.getInstance().log(2, "ERROR, use the API VideoCall!", false);
        return false;
    }

    /**
     * Places an audio call with the default line -1, call type -1 and no UUI. Exceptions are
     * logged and give false.
     */
    public boolean API_Call(String destination) {
        try
        {
            if(phone == null) return false;
            return phone.call(-1, destination, -1, 2, 2, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Call", ee);
        }
        return false;
    }

    /**
     * Call type 1 is refused with a logged hint toward API_VideoCall. Every other type goes to
     * phone.call unchanged.
     */
    @Deprecated
    public boolean API_CallEx(int line, String destination, int calltype) {
        if(phone == null) return false;
        if(calltype == 1)
        {
            SipSettings.getInstance().log(2, "ERROR, use the API VideoCall!", false);
            return false;
        }
        return phone.call(line, destination, calltype, 2, 2, "");
    }

    /**
     * Returns -1 both without a phone and when the lookup throws.
     */
    public int API_CallIDToLine(String callid) {
        try
        {
            if(phone == null) return -1;
            return phone.callIdToLine(callid);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "API_CallIDToLine", ee);
        }
        return -1;
    }

    /**
     * Uses the same audioRoute test as API_IsBluetooth: any route of 8 or more gives true.
     * API_SetBluetooth moves the route into and out of that range.
     */
    public boolean API_CanBluetooth() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.common.audioRoute >= 8;
    }

    public int API_CanShowLicKeyUserInputEx() {
        if((phone == null)||(phone.common == null)) return -1;
        return phone.canShowLicKeyUserInput();
    }

    public boolean API_CapabilityRequest(String destination, String param) {
        if(phone == null) return false;
        return phone.capabilityRequest(destination, param);
    }

    public boolean API_CheckBLF(String users) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.checkBlf(users);
    }

    public void API_CheckConnection() {
        try
        {
            if(phone == null) return;
            phone.checkConnection();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack API_CheckConnection", ee);
        }
    }

    public boolean API_CheckPresence(String users) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.checkPresence(users);
    }

    public boolean API_CheckVoicemail() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.checkVoicemail(-1);
    }

    public boolean API_ClearCredentials() {
        if(phone == null) return false;
        return phone.clearCredentials();
    }

    /**
     * Tells the page to delete its settings at level 1, then clears common's settings with the
     * arguments 0 and 17 and marks user activity. Errors are ignored silently. API_DelSettings()
     * does the same but returns a result and logs failures.
     */
    public void API_ClearSettings() {
        if(gdvideo != null)
        {
            VideoAPI("delsettings", "1");
        }
        if(phone == null) return;
        try
        {
            if(phone.common != null)
            {
                phone.common.clearSettings(0, 17);
                phone.common.userActivity = true;
            }
        }
        catch (Throwable ee)
        {
        }
    }

    /**
     * In video-fragment mode the conference is built only on the page, from the quoted destination
     * and a held flag of true. Otherwise the phone gets line -2 and verify type -1.
     */
    public boolean API_Conf(String destination) {
        if(gdvideo != null)
            return VideoAPI("conference", StringHelper.concat(JSONObject.quote(destination), ",true"));

        if(phone == null)
            return false;
        return phone.conference(-2, destination, true, -1);
    }

    /**
     * The same routing as API_Conf, except that the caller's line and held flag are used. The page
     * receives the held flag as text from SipSettings.boolToString.
     */
    public boolean API_ConfEx(int Line, String Destination, boolean DestinationIsHeld) {
        if(gdvideo != null)
            return VideoAPI("conference", StringHelper.builder(JSONObject.quote(Destination), ",").append(SipSettings.boolToString(DestinationIsHeld)).toString());

        if(phone == null)
            return false;
        return phone.conference(Line, Destination, DestinationIsHeld, -1);
    }

    /**
     * The conversion is a static SipSettings call, but it still needs a phone to exist. Without
     * one the result is -1.
     */
    public int API_ConvertSampleRate(byte[] input, int inputframes, int channels, byte[] output, int outputframes, int channels2, int src_or_dst) {
        if(phone == null)
            return -1;

        return SipSettings.convertSampleRate(input, inputframes, channels, output, outputframes, channels2, src_or_dst);
    }

    /**
     * Reports whether new credentials differ from the stored ones. A non-empty parameter that
     * differs from the current username gives true. A non-empty value gives true only when it
     * matches neither the stored password nor the stored password hash.
     */
    @Deprecated
    public boolean API_CredentialsChanged(String parameter, String value) {
        if((phone == null)||(phone.common == null)) return false;

        boolean changed = false;

        // An empty parameter skips the username comparison instead of counting as a change.
        if(parameter.length() > 0)
        {
            if(!parameter.equals(phone.getUsername()))
            {
                changed = true;
            }
        }

        if(value.length() > 0)
        {
            // Matching either the plain password or the hash counts as unchanged. For example,
            // passing the stored hash returns false for that part.
            if(!value.equals(phone.password))
            {
                if(!value.equals(phone.passwordHash))
                {
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Removes the account and also deletes its profile (deleteprofile = true). The two-argument
     * overload lets the caller choose.
     */
    public boolean API_DelAccount(String profile) {
        if(phone == null)
            return false;
        return phone.delAccount(profile, true);
    }

    public boolean API_DelContact(String name) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.delContact(name);
    }

    /**
     * The page receives the same level as the phone, sent as plain decimal text. The page result
     * is ignored.
     */
    public boolean API_DelSettings(int level) {
        if(gdvideo != null)
        {
            VideoAPI("delsettings", Integer.toString(level));
        }
        if(phone == null) return false;
        return phone.delSettings(level);
    }

    public boolean API_DisableBLF(String users) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.disableBlf(users);
    }

    /**
     * In video-fragment mode the digits go only to the page, as a quoted string.
     */
    public boolean API_Dtmf(int Line, String digit) {
        if(gdvideo != null)
            return VideoAPI("dtmf", JSONObject.quote(digit));

        if(phone == null)
            return false;
        return phone.sendDtmf(Line, digit);
    }

    public boolean API_ED137PTT(int line, int ptt, int priority) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.ed137Ptt(line, ptt, priority, null);
    }

    /**
     * PreStop runs first, then an exit command (12) with mode 0 is queued on common. The method
     * returns false even after queuing. API_ExitEx queues mode 1 and returns true.
     */
    public boolean API_Exit() {
        try
        {
            PreStop();
            if((phone != null)&&(phone.common != null))
            {
                // GetCommonObjIfExists returns phone.common here because the condition just
                // checked it.
                new StackCommand(GetCommonObjIfExists(), 12, this, 0);
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    /**
     * The same as API_Exit except for mode 1 and a result of true once the command is queued.
     */
    public boolean API_ExitEx() {
        try
        {
            PreStop();
            if((phone != null)&&(phone.common != null))
            {
                new StackCommand(GetCommonObjIfExists(), 12, this, 1);
                return true;
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    /**
     * In video-fragment mode the forward goes only to the page, with the destination quoted.
     */
    public boolean API_Forward(String destination) {
        if(gdvideo != null)
            return VideoAPI("forward", JSONObject.quote(destination));

        if(phone == null)
            return false;
        return phone.forward(-1, destination);
    }

    /**
     * Like API_Stop(), but it first records a full stop and queues the stop command with 1 instead
     * of 0.
     */
    public boolean API_FullStop() {
        try
        {
            // Set before PreStop, so Internal_OnStop will later see it and turn push notifications
            // off.
            SipSettings.fullStopRequested = true;
            PreStop();
            if((phone != null)&&(phone.common != null))
            {
                // A stop command (10) with the arguments 1 and -1. API_Stop() passes 0 and -1.
                new StackCommand(GetCommonObjIfExists(), 10, 1, -1, this);
                return true;
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    /**
     * Reads the AI data of an endpoint and parses it into AIDetails. The position variable records
     * how far the method got, so logFailure can report the failing step. It returns null when the
     * license is blocked, when no endpoint or AI value exists, or when the value has fewer than
     * two fields.
     */
    public AIDetails API_GetAI(int line) {
        if((phone == null)||(phone.common == null)) return null;

        // The position value changes to 3, 4 and 6 as the method moves through its stages. The one
        // in force when an exception occurs is logged.
        int position = 1;
        try
        {
            if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_GetAI " + Integer.toString(line));

            if(phone.common.isLicenseBlocked())
            {
                phone.common.showError(phone.common.licenseMessage+" ("+Integer.toString(phone.common.licenseCode)+")");
                return null;
            }

            EndpointManager endpoints = phone.endpoints;
            if(endpoints == null) return null;

            int useline = line;
            if((line < 1)&&(line != -2))
            {
                int current = phone.currentLine;
                if(current > 0) useline = current;
            }

            position = 3;
            Endpoint endpoint;
            // The second getEndpoint argument is true only when the caller named a positive line.
            if(line > 0)
                endpoint = endpoints.getEndpoint(useline, true);
            else
                endpoint = endpoints.getEndpoint(useline, false);

            position = 4;
            // When the caller gave no positive line and nothing was found, the default endpoint -1
            // is tried.
            if((endpoint == null)&&(line < 1))
            {
                endpoint = phone.endpoints.getEndpoint(-1, false);
            }
            if(endpoint == null) return null;

            AIInfo aiinfo = endpoint.aiInfo;
            // An endpoint with no AI info, or with an empty value, gives null instead of an empty
            // AIDetails.
            if(aiinfo == null) return null;

            String aistr = aiinfo.getValue();
            if(aistr.length() < 1) return null;

            // The value is split on commas. For example, "a, b ,c" gives three parts, and a value
            // with no comma gives one part and returns null below.
            String[] parts = aistr.split(",");
            int count = parts.length;
            if(count < 2) return null;
            // At most 28 parts are copied into the fixed array. Extra parts are dropped from the
            // array but remain in the full string given to parse.
            if(count > 28) count = 28;

            position = 6;
            // The array always holds 28 entries. For example, three parts fill slots 0 to 2 with
            // trimmed text and slots 3 to 27 with "", so parse never sees null slots.
            String[] fields = new String[28];
            for(int idx = 0; idx < count; idx++)
            {
                fields[idx] = parts[idx].trim();
            }
            for(; count < 28; count++)
            {
                fields[count] = "";
            }

            AIDetails details = new AIDetails();
            // parse receives both the raw string and the normalized field array.
            details.parse(aistr, fields);
            return details;
        }
        catch (Throwable ee)
        {
            // Logs the last recorded position with the exception, and the method then returns
            // null.
            StringHelper.logFailure(position, new StringBuilder("API_GetAI "), phone.common, 1, ee);
        }

        return null;
    }

    public String API_GetAccount(String profile) {
        if(phone == null) return "";
        return phone.getAccount(profile, false);
    }

    public String API_GetAccountForLine(int line) {
        if(phone == null) return "";
        return phone.getAccountForLine(line, false, 2);
    }

    public int API_GetAccountRegState(String account, String server, String user, String domain) {
        if(phone == null) return -1;
        return phone.getAccountRegState(account, server, user, domain, false);
    }

    /**
     * Without a phone this returns fixed text instead of "", unlike most string getters here.
     */
    public String API_GetAccountRegStateString(String account, String server, String user, String domain) {
        if(phone == null) return "SIP stack not initialized";
        return phone.getAccountRegStateString(account, server, user, domain, false);
    }

    public String API_GetAddress(){
        if((phone == null)||(phone.common == null)) return "";
        try
        {
            if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_GetAddress");
            return phone.common.getAddress(0, -1);
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "ERROR,API_GetAddress", ee);
        }
        return "";
    }

    public String API_GetAltWorkdir() {
        if((phone == null)||(phone.common == null)) return "";
        return SipSettings.resolvePath(phone.common.altWorkdir);
    }

    public String API_GetAudioDevice(int coninput_output) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getAudioDevice(coninput_output);
    }

    /**
     * Always returns "" and does not check phone.
     */
    public String API_GetAudioDeviceList(int coninput_output) {
        return "";
    }

    public String API_GetBindir() {
        if((phone == null)||(phone.common == null)) return "";
        return SipSettings.resolvePath("");
    }

    public String API_GetBlacklist() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.blacklist;
    }

    public String API_GetCallerID() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(-1, 0);
    }

    public String API_GetConfigHash() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getConfigHash();
    }

    public String API_GetContact(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContact(contactname);
    }

    public String API_GetContactName(String contactnumber) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactName(contactnumber);
    }

    public String API_GetContactPhone(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactPhone(contactname);
    }

    public String API_GetContactPresence(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactPresence(contactname);
    }

    public String API_GetContactPresenceStr(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactPresenceStr(contactname);
    }

    public String API_GetContactSIP(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactSip(contactname);
    }

    public String API_GetContactSpeedDial(String contactname) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContactSpeedDial(contactname);
    }

    public String API_GetContacts() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getContacts();
    }

    /**
     * Returns 0 without a phone or endpoint manager, and also when the count throws.
     */
    public int API_GetCurrentConnectedCallCount() {
        try
        {
            if((phone != null)&&(phone.endpoints != null))
            {
                return phone.endpoints.getConnectedCallCount();
            }
            return 0;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack GetCurrentConnectedCallCount", ee);
        }
        return 0;
    }

    public String API_GetDeviceID(){
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.getDeviceId(2);
    }

    public String API_GetDiscReasonText(String reason) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getDiscReasonText(reason);
    }

    /**
     * Parses the phone's comma-separated endpoint details into EndpointDetails, using the same
     * 28-slot layout as API_GetAI. It returns null for an empty string, for fewer than two fields,
     * or on an exception.
     */
    public EndpointDetails API_GetEndpointDetails(int line) {
        if(phone == null) return null;

        int position = 1;
        try
        {
            String detailsstr = phone.getEndpointDetails(line);
            // An empty details string goes straight to the null return.
            if(detailsstr.length() >= 1)
            {
                String[] parts = detailsstr.split(",");
                int count = parts.length;
                if(count >= 2)
                {
                    // For example, 30 fields keep the first 28 in the array, while 5 fields fill
                    // slots 0 to 4 and set 5 to 27 to "".
                    if(count > 28) count = 28;
                    position = 6;
                    String[] fields = new String[28];
                    for(int idx = 0; idx < count; idx++)
                    {
                        fields[idx] = parts[idx].trim();
                    }
                    for(; count < 28; count++)
                    {
                        fields[count] = "";
                    }
                    EndpointDetails details = new EndpointDetails();
                    details.parse(detailsstr, fields);
                    return details;
                }
            }
            return null;
        }
        catch (Throwable ee)
        {
            StringHelper.logFailure(position, new StringBuilder("API_GetEndpointDetails "), phone.common, 1, ee);
        }
        return null;
    }

    /**
     * Without a phone this returns null, not "", and any other result is the phone's raw string.
     */
    public String API_GetEndpointDetailsStr(int line) {
        if(phone == null) return null;
        return phone.getEndpointDetails(line);
    }

    /**
     * Always returns "".
     */
    public String API_GetFilterParameter() {
        return "";
    }

    public String API_GetGlobalStatus() {
        if(phone == null) return "SIP stack not initialized";
        return phone.getGlobalStatus();
    }

    public String API_GetIncomingDisplay() {
        try
        {
            if(phone == null) return "";
            return phone.getIncomingDisplay(-1);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack GetIncomingDisplay", ee);
        }
        return "";
    }

    public String API_GetLastCallDetails() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLastCallDetails();
    }

    public String API_GetLastRecFileName()
    {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.lastRecFileName;
    }

    /**
     * Reads the same common.lastInvite field that API_GetLastSentInvite returns.
     */
    public String API_GetLastRecInvite() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.lastInvite;
    }

    public String API_GetLastRecSIPMessage(String account) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLastRecSipMessage(account);
    }

    public String API_GetLastSentInvite() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.lastInvite;
    }

    public int API_GetLine() {
        if((phone == null)||(phone.common == null)) return -1;
        return phone.getLine();
    }

    public String API_GetLineDetails(int line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLineDetails(line);
    }

    public String API_GetLineParameter(int line, String parameter) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLineParameter(line, parameter);
    }

    public int API_GetLineStatus(int line) {
        if((phone == null)||(phone.common == null)) return -1;
        return phone.getLineStatus(line);
    }

    public String API_GetLineStatusText(int line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLineStatusText(line);
    }

    public String API_GetLogPath() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getLogPath();
    }

    /**
     * Drains the logs collected in common and returns them as one string, with a newline after
     * each entry. It returns "" when collecting is off (logCollectMode below 1), when nothing was
     * collected, or on an exception.
     */
    public String API_GetLogs()
    {
        try
        {
            if(phone == null) return "";
            if(phone.common == null) return "";
            // A logCollectMode of 0 or less means nothing is collected, so the list is not read at
            // all.
            if(phone.common.logCollectMode < 1) return "";
            List<String> logs = phone.common.collectedLogs;
            if(logs == null) return "";
            if(logs.size() < 1) return "";

            // The builder is created on first use and emptied on each call, so one call's output
            // never carries over into the next.
            if(retlogs == null) retlogs = new StringBuilder();
            retlogs.setLength(0);

            // The list itself is the lock. Copying and clearing inside one block means an entry
            // added by another thread that locks the same list is returned exactly once.
            synchronized (phone.common.collectedLogs) {
                for(int i = 0; i < phone.common.collectedLogs.size(); i++)
                {
                    retlogs.append(phone.common.collectedLogs.get(i));
                    retlogs.append('\n');
                }
                // Clearing after the copy means a second call returns only entries added since
                // this one.
                phone.common.collectedLogs.clear();
            }

            return retlogs.toString();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack GetLogs", ee);
        }

        return "";
    }

    public String API_GetMAC()
    {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getMac();
    }

    public String API_GetMainAccount() {
        if(phone == null) return "";
        return phone.getMainAccount(true, 2);
    }

    public byte[] API_GetMedia(int type) {
        if((phone == null)||(phone.common == null)) return null;
        return phone.getMedia(type);
    }

    public String API_GetMySIPURI(boolean returnempty) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getMySipUri(returnempty);
    }

    /**
     * Returns 1 when phone or common is missing and when the lookup throws. Otherwise it returns
     * common's value.
     */
    public int API_GetNetworkSpeed() {
        try
        {
            if((phone != null)&&(phone.common != null))
            {
                return phone.common.getNetworkSpeed();
            }
            return 1;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack IsOnline", ee);
        }
        return 1;
    }

    /**
     * Fetches the notification text with getNotifications(false) and has common parse it into a
     * SIPNotification. common is checked again before parsing.
     */
    public SIPNotification API_GetNotification() {
        if((phone == null)||(phone.common == null)) return null;
        String notification = phone.getNotifications(false);
        if(phone.common == null) return null;
        return phone.common.parseNotification(notification);
    }

    /**
     * The same call as API_GetNotificationsSync. API_GetNotifications, API_Poll and
     * API_PollNotificationStrings use pollNotifications instead.
     */
    public String API_GetNotificationStrings() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getNotifications(true);
    }

    public String API_GetNotifications() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.pollNotifications();
    }

    public String API_GetNotificationsSync() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getNotifications(true);
    }

    /**
     * Reads from AppCore's settings store, not from phone, although it still needs phone and
     * common to exist. API_SaveParameter writes to the same store.
     */
    public String API_GetParameter(String parameter) {
        if((phone == null)||(phone.common == null)) return "";
        return AppCore.getInstance().getSetting(parameter, false);
    }

    public String API_GetPeer() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(-1, 6);
    }

    public String API_GetPeerDisplayname() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(-1, 7);
    }

    public String API_GetPresenceStatus() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getPresenceStatus();
    }

    public String API_GetProfileStatusText(String status) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getProfileStatusText(status);
    }

    /**
     * Reduces the raw push state from checkPushNotifications(true) to four values. 0 stays 0, 23
     * gives 3, 12 or 13 gives 2, and everything else gives 1. 1 is also the result when phone or
     * common is missing and on an exception.
     */
    public int API_GetPushNotifications()
    {
        try
        {
            if(phone == null) return 1;
            if(phone.common == null) return 1;
            // true is passed as needsconnect. API_GetPushNotificationsEx lets the caller choose
            // and returns the raw state.
            int state = phone.common.checkPushNotifications(true);
            if(phone.common.logLevel >= 5) phone.common.log(5, "apireq2 "+SipSettings.pushStateToString(state), false);

            // For example, a raw state of 13 returns 2, and a raw state of 5 falls through to 1.
            if(state == 0) return 0;
            if(state == 23) return 3;
            if((state == 12)||(state == 13)) return 2;
            return 1;
        }
        catch (Throwable ee1)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotifications", ee1);
        }

        return 1;
    }

    /**
     * Returns the raw state without remapping, and -1 when phone or common is missing or the check
     * throws.
     */
    public int API_GetPushNotificationsEx(boolean needsconnect)
    {
        try
        {
            if(phone == null) return -1;
            if(phone.common == null) return -1;
            int state = phone.common.checkPushNotifications(needsconnect);
            if(phone.common.logLevel >= 5)
            {
                phone.common.log(5, "apireq1 "+SipSettings.boolToString(needsconnect)+" "+SipSettings.pushStateToString(state), false);
            }

            return state;
        }
        catch (Throwable ee1)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotificationsEx", ee1);
        }
        return -1;
    }

    public String API_GetRegFailReason(boolean extended) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.getRegFailReason(extended);
    }

    public String API_GetSDPField(int line, String field) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getSdpField(line, field);
    }

    public String API_GetSIPHeader(int line, String header) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getSipHeader(line, header);
    }

    public String API_GetSIPMessage(int line, int direction, int type) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getSipMessage(line, direction, type);
    }

    /**
     * Returns 0 without a phone. Otherwise it asks the phone for the line state with a second
     * argument of 0.
     */
    public int API_GetState(int Line) {
        if(phone == null) return 0;
        return phone.getState(Line, 0);
    }

    public String API_GetStateStr(int line) {
        if(phone == null) return "Not Initialized";
        return phone.getStatus(line);
    }

    public String API_GetStatus(int LineOrCallID) {
        if(phone == null) return "Not Initialized";
        return phone.getStatus(LineOrCallID);
    }

    /**
     * Returns the numeric state of an endpoint. The result is 0 when there is no phone or common,
     * when the license is blocked, when no endpoint manager or endpoint exists, and on an
     * exception.
     */
    public int API_GetStatusId(int line) {
        if(phone == null) return 0;

        int position = 0;
        try
        {
            if(phone.common == null) return 0;
            if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_GetStatusId");

            if(phone.common.isLicenseBlocked())
            {
                phone.common.showError(phone.common.licenseMessage+" ("+Integer.toString(phone.common.licenseCode)+")");
                return 0;
            }

            position = 1;
            // The parameter itself is replaced. For example, line -1 with currentLine 4 looks up
            // endpoint 4, while line -2 is kept.
            if((line < 1)&&(line != -2))
            {
                int current = phone.currentLine;
                if(current > 0) line = current;
            }

            position = 3;
            if(phone.endpoints == null) return 0;
            Endpoint endpoint = phone.endpoints.getEndpoint(line, false);
            if(endpoint == null) return 0;

            position = 5;
            // The endpoint's own state field is returned as is.
            return endpoint.state;
        }
        catch (Throwable ee)
        {
            StringHelper.logFailure(position, new StringBuilder("API_GetStatusId "), phone.common, 1, ee);
        }
        return 0;
    }

    public String API_GetUDeviceID() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.getDeviceId(1);
    }

    public String API_GetVersion() {
        if(phone == null) return "Unknown";
        return phone.getVersion();
    }

    /**
     * The default overload passes -2 as the second argument. The two-argument overload forwards
     * the caller's value.
     */
    public int API_GetVolume(int input_output) {
        if(phone == null) return -1;
        return phone.getVolume(input_output, -2);
    }

    public String API_GetWhitelist() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.common.whitelist;
    }

    public String API_GetWorkdir() {
        if((phone == null)||(phone.common == null)) return "";
        return SipSettings.resolvePath(phone.common.workdir);
    }

    public String API_HTTPGet(String url)
    {
        if((phone == null)||(phone.common == null)) return "";
        return phone.httpGet(url);
    }

    @Deprecated
    public boolean API_HTTPKeepAlive(){
        try
        {
            if(phone == null)
                return false;

            return phone.httpKeepAlive();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack HTTPKeepAlive", ee);
        }

        return false;
    }

    public boolean API_HTTPPost(String urlandparams, String bodyparams)
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.httpPost(urlandparams, bodyparams);
    }

    public String API_HTTPReq(String messagereplyraw, String identification) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.httpRequest(messagereplyraw, identification);
    }

    public boolean API_HTTPReqAsync(String messagereplyraw, String identification) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.httpRequestAsync(messagereplyraw, identification);
    }

    /**
     * Sends the handle-call command (45) for an incoming call. It returns false when there is no
     * phone, no endpoint manager, no incoming call, or on an exception.
     */
    public boolean API_HandleCall(int Line){
        if(phone == null) return false;
        try
        {
            if((phone.common != null)&&(phone.common.logLevel >= 5)) phone.postEvent(5, "EVENT,apicall API_HandleCall "+Integer.toString(Line));

            // Lines below 1, except -2, move to the current line when one is set. The same
            // resolution is used in API_AcceptStrict and API_Mute.
            if((Line < 1)&&(Line != -2)&&(phone.currentLine > 0))
            {
                Line = phone.currentLine;
            }

            if(phone.endpoints != null)
            {
                phone.common.userActivity = true;

                // Without an incoming call, an error event is posted and nothing is dispatched.
                if(!phone.endpoints.hasIncomingCall())
                {
                    phone.postEvent(3, "ERROR,No incoming call in progress on API_HandleCall");
                    return false;
                }

                if(phone.endpoints != null)
                {
                    // Dispatched with the resolved line and empty text arguments.
                    phone.endpoints.dispatch(45, null, Line, "", "");
                }
                return true;
            }
        }
        catch (Throwable ee1)
        {
            phone.common.logException(1, "API_HandleCall", ee1);
        }

        return false;
    }

    /**
     * In video-fragment mode only the page hangs up. Otherwise the phone hangs up line -1 with the
     * reason "User Hung Up".
     */
    public boolean API_Hangup() {
        try
        {
            if(gdvideo != null)
                return VideoAPI("hangup");

            if(phone == null)
                return false;

            return phone.hangup(-1, "User Hung Up");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Hangup", ee);
        }

        return false;
    }

    public boolean API_HasCallInProgress()
    {
        try
        {
            if(phone == null) return false;
            if(phone.endpoints == null) return false;
            return phone.endpoints.hasCallInProgress();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack HasCallInProgress", ee);
        }

        return false;
    }

    public boolean API_HasCallInSpeaking()
    {
        try
        {
            if(phone == null) return false;
            if(phone.endpoints == null) return false;
            return phone.endpoints.hasCallInSpeaking();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack HasCallInSpeaking", ee);
        }

        return false;
    }

    /**
     * Three separate results: -1 when phone or common is missing, -3 when there is no hidden
     * endpoint, and otherwise that endpoint's line number.
     */
    public int API_HiddenLine()
    {
        if(phone == null) return -1;
        if(phone.common == null) return -1;
        if(phone.common.hiddenEndpoint == null) return -3;
        return phone.common.hiddenEndpoint.line;
    }

    /**
     * In video-fragment mode only the page is put on hold or resumed, and the Line argument is not
     * used.
     */
    public boolean API_Hold(int Line, boolean Do) {
        if(gdvideo != null)
            return VideoAPI("hold", SipSettings.boolToString(Do));

        if(phone == null)
            return false;

        return phone.hold(Line, Do);
    }

    public boolean API_HoldChange(int Line) {
        if(phone == null) return false;
        return phone.holdChange(Line);
    }

    public boolean API_Ignore(int Line) {
        if(gdvideo != null)
            return VideoAPI("ignore");

        if(phone == null) return false;
        return phone.ignore(Line);
    }

    /**
     * In video-fragment mode the data is also sent to the page as a dtmf call, but only the
     * phone's result is returned.
     */
    public boolean API_Info(int Line, String data) {
        if(gdvideo != null)
            VideoAPI("dtmf", JSONObject.quote(data));

        if(phone == null) return false;
        return phone.info(Line, data);
    }

    /**
     * Stores the context and creates the phone and its SipSettings when they are missing. Repeated
     * calls keep the existing objects and only update the stored context and apiThreadId.
     */
    public boolean API_Init(Context context) {
        try
        {
            this.context = context;
            if(phone == null)
            {
                phone = new WebPhone(context, this);
            }
            if(phone.common == null)
            {
                phone.common = SipSettings.create(this.context, this);
            }
            // Records the calling thread as the API thread each time, so the last thread to call
            // init becomes the recorded one.
            phone.common.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(1, "SIPStack Init", ee);
        }
        return false;
    }

    public boolean API_IsBluetooth() {
        if((phone == null)||(phone.common == null)) return false;
        if(phone.common.audioRoute >= 8) return true;
        return false;
    }

    public int API_IsEncrypted() {
        if((phone == null)||(phone.common == null)) return -1;
        return phone.isEncrypted();
    }

    public boolean API_IsIdle() {
        try
        {
            // Returns false when phone or common is missing and when the check throws.
            if((phone != null)&&(phone.common != null))
            {
                return phone.common.isIdle();
            }
            return false;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack IsIdle", ee);
        }
        return false;
    }

    public int API_IsInCall()
    {
        try
        {
            if((phone != null)&&(phone.endpoints != null))
            {
                return phone.isInCall();
            }
            return 0;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack IsInCall", ee);
        }
        return 0;
    }

    public boolean API_IsIncomingVideo()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.isIncomingVideo();
    }

    public boolean API_IsLoudspeaker() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.common.speakerMode > 1;
    }

    /**
     * In video-fragment mode the page's boolean becomes 1 or 0. Without a phone the result is -1.
     */
    public int API_IsMuted(int Line) {
        if(gdvideo != null)
            return VideoAPI("ismuted") ? 1 : 0;

        if(phone == null)
            return -1;

        return phone.isMuted(Line, false);
    }

    public int API_IsOnHold(int Line) {
        if(gdvideo != null)
            return VideoAPI("isonhold") ? 1 : 0;

        if(phone == null)
            return -1;

        return phone.isOnHold(Line, false);
    }

    /**
     * Returns false when phone or common is missing. Otherwise it returns common.isOnline(false).
     * If that call throws, the result is true.
     */
    public boolean API_IsOnline() {
        try
        {
            if((phone != null)&&(phone.common != null))
            {
                return phone.common.isOnline(false);
            }
            return false;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack IsOnline", ee);
        }
        return true;
    }

    public boolean API_IsRegistered()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.common.isRegistered();
    }

    public int API_IsRegisteredEx()
    {
        if((phone == null)||(phone.common == null)) return 0;
        return phone.common.getRegisteredState();
    }

    public boolean API_IsSpeaking()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.common.isSpeaking();
    }

    /**
     * Any missing object, a stopped or terminated flag, or an exception counts as terminated.
     * PreStop sets stopped, so this turns true as soon as any stop method runs.
     */
    public boolean API_IsTerminated()
    {
        try {
            if (phone == null) return true;
            if (phone.common == null) return true;
            if ((phone.common.stopped)||(phone.common.terminated)) return true;
            return false;
        }
        catch(Throwable ee)
        {}

        return true;
    }

    public String API_LineToCallID(int line)
    {
        try
        {
            if(phone == null) return "";

            return phone.lineToCallId(line);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "API_LineToCallID", ee);
        }

        return "";
    }

    public String API_ListAccounts() {
        if(phone == null) return "";
        return phone.listAccounts(2, "", false, ";");
    }

    public String API_LoadFile(String filename) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.loadFile(filename);
    }

    public boolean API_LoadFileRemote(String filename) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.loadFileRemote(filename);
    }

    public String API_LoadFileRemoteSync(String filename) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.loadFileRemoteSync(filename);
    }

    public void API_MightStop()
    {
        try
        {
            if(phone == null)
                return;
            phone.mightStop();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack API_MightStop", ee);
        }
    }

    public boolean API_Mute(int Line, boolean Do, int sendmediamode)
    {
        if(gdvideo != null)
        {
            return VideoAPI("mute", SipSettings.boolToString(Do)+","+Integer.toString(sendmediamode));
        }

        if(phone == null)
            return false;

        return phone.mute(Line, Do, sendmediamode);
    }

    public boolean API_MuteEx(int Line, boolean Do, int newsendmediamode) {
        if(gdvideo != null)
            return VideoAPI("mute", SipSettings.boolToString(Do)+","+Integer.toString(newsendmediamode));

        if(phone == null)
            return false;

        return phone.mute(Line, Do, newsendmediamode);
    }

    /**
     * Needs an active video fragment and has no phone-side equivalent. The page receives action
     * and line joined by LogFormat.joinInts, followed by the mute value.
     */
    public boolean API_MuteVideo(int action, int line, int mutevideo)
    {
        if(gdvideo == null) return false;
        StringBuilder builder = new StringBuilder();
        return VideoAPI("mutevideo", LogFormat.joinInts(action, line, ",", builder) + "," + mutevideo);
    }

    public boolean API_NATKeepAlive(String messagereplyraw){
        if(phone == null)
            return false;

        return phone.natKeepAlive(messagereplyraw);
    }

    /**
     * Returns true both without a phone and when the check throws.
     */
    public boolean API_NeedRatingRequest() {
        try
        {
            if(phone == null) return true;
            return phone.needRatingRequest();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack NeedRatingRequest", ee);
        }

        return true;
    }

    public boolean API_NewUser(String parameters) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.newUser(parameters);
    }

    public String API_NextCallID(String callid)
    {
        try
        {
            if(phone == null) return "";

            return phone.nextCallId(callid);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "API_NextCallID", ee);
        }

        return "";
    }

    /**
     * Performs only the null checks and takes no action.
     */
    public void API_NoUnregister() {
        if((phone == null)||(phone.common == null)) return;
    }

    /**
     * Appends to the shared static AppCore.notifications list while holding its lock. It needs no
     * phone. The list is emptied completely before the add once it holds more than 390000 entries.
     */
    public void API_Notifications(String notification) {
        List list = AppCore.notifications;
        synchronized (list) {
            // For example, with 390001 entries queued, the next call clears the list and adds one,
            // leaving a single entry.
            if(list.size() > 390000)
            {
                list.clear();
            }
            list.add(notification);
        }
    }

    public boolean API_NumExists()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.numExists();
    }

    /**
     * Clears the video fields only when video is the current fragment. A late callback from a
     * fragment that was already replaced does not drop the active one.
     */
    public void API_OnVideoRemoved(GVideo video) {
        if (video == gdvideo) {
            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
        }
    }

    public SIPNotification API_ParseNotification(String message) {
        if((phone == null)||(phone.common == null)) return null;
        return phone.common.parseNotification(message);
    }

    /**
     * Asks the chosen endpoint whether its peer is a Mizu endpoint. It falls back to the default
     * endpoint, and returns false when neither exists, when common or endpoints is missing, or on
     * an exception.
     */
    public boolean API_PeerIsMizu(int line) {
        if(phone == null) return false;
        try
        {
            if((phone.common != null)&&(phone.endpoints != null))
            {
                if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,apicall API_PeerIsMizu "+Integer.toString(line));

                int current = phone.currentLine;
                Endpoint endpoint = phone.endpoints.getEndpoint((current <= 0)||(line >= 1)||(line == -2) ? line : current, false);
                if(endpoint == null)
                {
                    if(phone.common.logLevel >= 4) phone.postEvent(4, "WARNING,No such line "+Integer.toString(line)+". checking the default");
                    // Before falling back to endpoint -1, a warning is posted when logLevel is 4
                    // or more.
                    endpoint = phone.endpoints.getEndpoint(-1, false);
                    if(endpoint == null)
                    {
                        if(phone.common.logLevel >= 2) phone.postEvent(2, "WARNING,No such line "+Integer.toString(line));
                        return false;
                    }
                }

                return endpoint.isPeerMizu();
            }
            return false;
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "API_PeerIsMizu", ee);
        }

        return false;
    }

    /**
     * Starts playback of the buffer at the given sample rate, with no loop, no file name and line
     * -1. The other PlayBuff overloads differ only in which arguments they fix.
     */
    public boolean API_PlayBuff(byte[] buff, int buff_len, int fsampl) {
        if(phone == null)
            return false;
        return phone.playBuffer(true, buff, buff_len, false, "", fsampl, -1);
    }

    public boolean API_PlayFile(String fullpath)
    {
        if(phone == null)
            return false;
        return phone.playFile(fullpath, true);
    }

    public boolean API_PlaySound(int action, String filename) {
        if(phone == null)
            return false;

        return phone.playSound(action, filename);
    }

    /**
     * Checks phone but not common before calling common.playTone with the arguments -1 and null.
     */
    public boolean API_PlayTone(int tone) {
        if(phone == null)
            return false;

        return phone.common.playTone(tone, -1, null);
    }

    /**
     * The same as API_PollNotificationStrings: both return phone.pollNotifications().
     */
    @Deprecated
    public String API_Poll()
    {
        if((phone == null)||(phone.common == null)) return "";
        return phone.pollNotifications();
    }

    public String API_PollNotificationStrings()
    {
        if((phone == null)||(phone.common == null)) return "";
        return phone.pollNotifications();
    }

    public boolean API_PushContactlist(String addresslist)
    {
        if((phone == null)||(phone.common == null))
            return false;

        return phone.pushContactList(addresslist);
    }

    /**
     * Turns the numeric value into the text argument of rtpHeaderExtension. The String overload
     * passes the caller's text unchanged.
     */
    public boolean API_RTPHeaderExtension(int line, int id, int value) {
        if((phone == null)||(phone.common == null)) return false;

        // Only id 0 together with value 0 sends an empty string. For example, id 3 with value 0
        // sends "0".
        if((id == 0)&&(value == 0))
        {
            return phone.rtpHeaderExtension(line, id, "");
        }
        return phone.rtpHeaderExtension(line, id, Integer.toString(value));
    }

    public String API_RTPStat(int line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.rtpStat(line);
    }

    /**
     * Removes any video fragment before restarting, even when there is no phone. The removal
     * result is ignored.
     */
    public boolean API_ReStart() {
        API_RemoveVideo();
        if(phone == null) return false;
        return phone.restart();
    }

    public boolean API_RecFiles_Clear()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.clearRecFiles();
    }

    public boolean API_RecFiles_Del()
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.deleteRecFiles();
    }

    public boolean API_RecFiles_Upload() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.uploadRecFiles();
    }

    /**
     * Starts the phone's record call and always returns false.
     */
    @Deprecated
    public boolean API_Record(int Line) {
        if((phone == null)||(phone.common == null)) return false;
        phone.record(Line);
        return false;
    }

    /**
     * The page is told to register as well, and its result is ignored. The phone registers with an
     * empty password and outbound proxy.
     */
    public boolean API_Register(String dnsorserverip, String usernumber, String authusername, boolean forcesync) {
        if(gdvideo != null) VideoAPI("register");

        if(phone == null) return false;

        return phone.register(dnsorserverip, usernumber, authusername, "", "", forcesync);
    }

    public boolean API_RegisterEx(String dnsorserverip) {
        if(phone == null)
            return false;
        return phone.registerEx(dnsorserverip);
    }

    public boolean API_Registered() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.common.isRegistered();
    }

    /**
     * Rejects on the page and on the phone, giving true when either succeeds. Without a phone it
     * returns false even if the page rejected.
     */
    public boolean API_Reject() {
        boolean pageRejected = false;
        if(gdvideo != null)
            pageRejected = VideoAPI("reject");

        if(phone == null)
            return false;
        boolean phoneRejected = phone.reject(-1, "");

        return pageRejected || phoneRejected;
    }

    public boolean API_RejectEx(int Line, String Reason){
        boolean pageRejected = false;
        if(gdvideo != null)
            pageRejected = VideoAPI("reject");

        if(phone == null)
            return false;

        boolean phoneRejected = phone.rejectEx(Line, Reason);

        return pageRejected || phoneRejected;
    }

    public boolean API_RemoveVideo(){
        return Internal_RemoveVideo();
    }

    public boolean API_SaveFile(String data, String filename) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.saveFile(data, filename);
    }

    /**
     * Writes raw data to a file. The path is placed under common.workdir unless it already
     * contains the workdir or starts with the first character of common.pathPrefix. Success means
     * writeFile returned a positive count.
     */
    public boolean API_SaveFileRaw(String filepathrelativetoworkdir, String data)
    {
        if((phone == null)||(phone.common == null)) return false;

        try {
            if(phone.common == null)
            {
                return false;
            }

            // An empty path writes to the default file name "wpextern.dat" instead of failing.
            if(filepathrelativetoworkdir.length() < 1) filepathrelativetoworkdir = "wpextern.dat";

            // Only prefixes when a workdir is set and the path does not already contain it.
            if((phone.common.workdir.length() > 0)&&(filepathrelativetoworkdir.indexOf(phone.common.workdir) < 0))
            {
                // For example, with workdir "/data/w/" and pathPrefix "/", the path "a.txt"
                // becomes "/data/w/a.txt", while "/sdcard/a.txt" is left unchanged because it
                // starts with "/".
                if((phone.common.pathPrefix.length() < 1)||(filepathrelativetoworkdir.charAt(0) != phone.common.pathPrefix.charAt(0)))
                {
                    filepathrelativetoworkdir = phone.common.workdir + filepathrelativetoworkdir;
                }
            }

            // A count of 0 or less falls through to false.
            if(phone.common.writeFile(data, filepathrelativetoworkdir, false) > 0)
            {
                return true;
            }
        }
        catch(Throwable ee1)
        {
            phone.common.logException(1, "API_SaveFileRaw", ee1);
        }

        return false;
    }

    public boolean API_SaveFileRemote(String filename, String data) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.saveFileRemote(filename, data);
    }

    /**
     * Writes to AppCore's settings store and always returns true, even without a phone. In
     * video-fragment mode the page is also given the quoted name and value.
     */
    public boolean API_SaveParameter(String parameter, String value) {

        if(gdvideo != null)
            VideoAPI("setparameter", JSONObject.quote(parameter)+","+JSONObject.quote(value));

        // API_GetParameter reads this value back from the same store.
        AppCore.getInstance().saveSetting(parameter, value); return true;
    }

    public void API_SaveSettings()
    {
        try
        {
            if(phone == null) return;
            phone.saveSettings(1);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SaveSettings", ee);
        }
    }

    /**
     * Sends a chat message to a destination on line -1. Chat mode 0 or 2 refuses and returns
     * false, and any other mode sends. For example, chatMode 1 sends and chatMode 2 does not.
     */
    public boolean API_SendChat(String destination, String message) {
        if(phone == null) return false;

        if(phone.common != null) phone.common.lastChatTime = 0L;
        int chatmode = SipSettings.chatMode;
        // The last chat time is reset in both branches, so a refused send still clears it.
        if((chatmode != 0)&&(chatmode != 2))
        {
            if(phone.common != null) phone.common.lastChatTime = 0L;
            return phone.sendChat(-1, destination, "", message, -1);
        }
        return false;
    }

    public boolean API_SendChatIsComposing(int line, String destination) {
        if(phone == null) return false;

        return phone.sendChatIsComposing(line, destination);
    }

    @Deprecated
    public boolean API_SendSIP(String message) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendSipMessage(-1, message, "", "", "");
    }

    public boolean API_SendSIPMessage(int line, String destination, String mimetype, String data, String extra) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendSipMessage(line, destination, mimetype, data, extra);
    }

    public boolean API_SendSMS(int line, String destinationandfrom, String content) {
        if(phone == null)
            return false;

        return phone.sendSms(line, destinationandfrom, "", content, -1);
    }

    public boolean API_SendUSSD(int line, String destinationandfrom, String content) {
        if(phone == null) return false;
        return phone.sendUssd(line, destinationandfrom, content);
    }

    public boolean API_ServerIsMizu() {
        if(phone == null)
            return false;

        if(phone.common == null)
            return false;

        return phone.common.isMizuServer("", "");
    }

    public boolean API_SetAccount(String profile) {
        if(phone == null) return false;
        return phone.setAccount(profile);
    }

    public boolean API_SetAudioDevice(int input_output, String deviceparam) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAudioDevice(input_output, deviceparam, 0);
    }

    public boolean API_SetBlacklist(String numbers) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setBlacklist(numbers);
    }

    /**
     * Moves the audio route into or out of the Bluetooth range tested by API_IsBluetooth. The
     * change is logged at level 5 and errors are logged.
     */
    public void API_SetBluetooth(boolean usebluetooth) {
        try
        {
            if(phone == null) return;
            if(phone.common == null) return;
            phone.common.log(5, "EVENT,apicall SetBluetooth "+(usebluetooth ? "true" : "false"), false);
            if(usebluetooth)
            {
                // Route 10 is kept as it is. Any other route becomes 8. For example, route 4
                // becomes 8.
                if(phone.common.audioRoute != 10) phone.common.audioRoute = 8;
            }
            else
            {
                // Only routes of 8 or more drop to 4. For example, 10 becomes 4, while 2 stays 2.
                if(phone.common.audioRoute >= 8) phone.common.audioRoute = 4;
            }
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SetBluetooth", ee);
        }
    }

    public boolean API_SetContact(String fulldetails, String profileseparator) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContact(fulldetails, profileseparator);
    }

    public boolean API_SetContactName(String contactname, String data) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContactName(contactname, data);
    }

    public boolean API_SetContactPhone(String contactname, String data) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContactPhone(contactname, data);
    }

    public boolean API_SetContactSIP(String contactname, String data) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContactSip(contactname, data);
    }

    public boolean API_SetContactSpeedDial(String contactname, String data) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContactSpeedDial(contactname, data);
    }

    /**
     * Updates the status of one existing contact and saves it. It returns false when the contact
     * is not found or saving throws.
     */
    public boolean API_SetContactStatus(String contactname, String data) {
        if((phone == null)||(phone.common == null)) return false;

        try
        {
            if(phone.common == null) return false;
            // Contacts are looked up only by name through common.findContact. An unknown name is
            // not created.
            Contact contact = phone.common.findContact(contactname);
            if(contact == null) return false;

            contact.status = data;

            // Saving right after the change keeps the stored contact in step with the in-memory
            // one.
            contact.save();

            return true;
        }
        catch (Throwable ee)
        {
            phone.common.logException(3, "API_SetContactStus", ee);
        }

        return false;
    }

    public boolean API_SetContacts(String contacts) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setContacts(contacts);
    }

    /**
     * Stores the server, username and password as pending values on the phone and sets
     * credentialsChanged. Nothing is sent from here. Only server and username appear in the
     * level-5 log line.
     */
    public boolean API_SetCredentials(String server, String username, String password) {
        if((phone == null)||(phone.common == null)) return false;

        if(phone.common.logLevel >= 5) phone.postEvent(5, StringHelper.concat4("EVENT,apicall API_SetCredentials2 ", server, ",", username));
        phone.pendingServer = server;
        phone.pendingUsername = username;
        phone.pendingPassword = password;
        // The flag marks the pending values as new.
        phone.credentialsChanged = true;
        return true;
    }

    public boolean API_SetCredentialsMD5(String profile, String hashedusernumber, String username, String a1hash) {
        if(phone == null) return false;

        return phone.setCredentialsMd5(profile, hashedusernumber, username, a1hash);
    }

    /**
     * Passes 10 as the first argument of setIdle, with true as its third argument.
     */
    public boolean API_SetIdle(boolean isidle) {
        try
        {
            if(phone == null) return false;
            if(phone.common == null) return false;
            return phone.common.setIdle(10, isidle, true);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SetIdle", ee);
        }
        return false;
    }

    public boolean API_SetLine(int Line) {
        try
        {
            if(gdvideo != null)
            {
                return VideoAPI("setline", Integer.toString(Line));
            }

            if(phone == null)
                return false;

            return phone.setLine(Line);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SetLine", ee);
        }

        return false;
    }

    public boolean API_SetLineEx(String Line) {
        try
        {
            if(gdvideo != null)
                return VideoAPI("setline", Line);

            if(phone == null)
                return false;

            return phone.setLineEx(Line);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SetLineEx", ee);
        }

        return false;
    }

    public boolean API_SetLineParameter(int line, String parameter, String value, int usedefault) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setLineParameter(line, parameter, value, usedefault);
    }

    /**
     * Checks phone but not common before writing the level. applyLogLevel runs afterwards so the
     * new level takes effect.
     */
    public boolean API_SetLogLevel(int level) {
        if(phone == null)
            return false;

        phone.common.logLevel = level;
        phone.common.applyLogLevel();

        return true;
    }

    public boolean API_SetMainAccount(String profile) {
        if(phone == null)
            return false;
        return phone.setMainAccount(profile);
    }

    /**
     * Installs or removes the media listener and moves sendMediaMode between paired values.
     * Removing maps 5 to 1, 4 to 2 and any other positive mode to -1. Adding maps modes of 0 or
     * less to 3, 1 to 5 and 2 to 4, and keeps 3 and anything else. For example, mode 2 becomes 4
     * when a listener is added.
     */
    public boolean API_SetMediaListener(SIPMediaListener mediaListener) {

        if((phone == null)||(phone.common == null)) return false;

        int position = 0;
        try
        {
            if(phone.common == null)
            {
                position = 1;
                phone.common = SipSettings.createForPhone(phone);
            }

            // Below media feature level 1 the listener is not stored and the result is false.
            if(SipSettings.mediaFeatureLevel < 1) return false;

            phone.common.mediaListener = mediaListener;

            // A null argument clears the listener and takes the removal mapping. Modes of 0 or
            // less stay as they are.
            if(mediaListener == null)
            {
                if(phone.common.sendMediaMode == 5)
                {
                    phone.common.sendMediaMode = 1;
                }
                else if(phone.common.sendMediaMode == 4)
                {
                    phone.common.sendMediaMode = 2;
                }
                else if(phone.common.sendMediaMode > 0)
                {
                    phone.common.sendMediaMode = -1;
                }

                if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener removed "+Integer.toString(phone.common.sendMediaMode));
            }
            else
            {
                // Adding a listener keeps mode 3. A mode of 6 or more also stays as it is through
                // the final branch.
                if(phone.common.sendMediaMode == 3)
                {
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener keep 3");
                }
                else if(phone.common.sendMediaMode <= 0)
                {
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener auto switch sendmedia_mode from "+Integer.toString(phone.common.sendMediaMode)+" to 3");
                    phone.common.sendMediaMode = 3;
                }
                else if(phone.common.sendMediaMode == 1)
                {
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener auto switch sendmedia_mode from 1 to 5");
                    phone.common.sendMediaMode = 5;
                }
                else if(phone.common.sendMediaMode == 2)
                {
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener auto switch sendmedia_mode from 2 to 4");
                    phone.common.sendMediaMode = 4;
                }
                else
                {
                    if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_SetMediaListener keep "+Integer.toString(phone.common.sendMediaMode));
                }
            }

            return true;
        }
        catch (Throwable ee)
        {
            StringHelper.logFailure(position, new StringBuilder("API_SetMediaListener "), phone.common, 1, ee);
        }

        return false;
    }

    /**
     * Appends a notification listener. The first call also creates the list and adjusts common's
     * notification, push and presence defaults. Later calls only append, so the same listener
     * added twice is stored twice.
     */
    public boolean API_SetNotificationListener(SIPNotificationListener notificationListener) {

        if((phone == null)||(phone.common == null))
            return false;

        int position = 3;
        try
        {
            // Defaults are adjusted only while the list does not yet exist, which makes this a
            // one-time setup for each common.
            if(phone.common.notificationListeners == null)
            {
                position = 4;
                phone.common.notificationListeners = new ArrayList<>();

                // failures while preparing the defaults are only logged, the listener is still added
                int step = 42;
                try
                {
                    // Notification mode 1 moves to 2. Other modes are left alone.
                    if(phone.common.notificationMode == 1) phone.common.notificationMode = 2;
                    // A negative global push mode becomes 2. Zero or positive values are kept.
                    if(SipSettings.pushMode < 0) SipSettings.pushMode = 2;
                    // A negative presenceConfig forces presence mode 4.
                    if(phone.common.presenceConfig < 0) phone.common.presenceMode = 4;
                    step = 43;
                    // In presence mode 4 both presence text buffers are emptied and released.
                    if(phone.common.presenceMode == 4)
                    {
                        step = 44;
                        if(phone.common.presenceBuffer != null)
                        {
                            step = 45;
                            phone.common.presenceBuffer.setLength(0);
                            phone.common.presenceBuffer = null;
                        }

                        if(phone.common.presenceBuilder != null)
                        {
                            step = 46;
                            phone.common.presenceBuilder.setLength(0);
                            phone.common.presenceBuilder = null;
                        }
                    }
                }
                catch (Throwable ee)
                {
                    phone.common.logException(1, "API_SetNotificationListener "+Integer.toString(step), ee);
                }
            }

            position = 5;

            // The listener is added even when the defaults step failed, since that step catches
            // its own errors.
            phone.common.notificationListeners.add(notificationListener);

            return true;
        }
        catch (Throwable ee)
        {
            StringHelper.logFailure(position, new StringBuilder("API_SetNotificationListener "), phone.common, 1, ee);
        }

        return false;
    }

    public boolean API_SetParameter(String parameter, String value) {
        if(phone == null)
            return false;

        return phone.setParameter(parameter, value);
    }

    /**
     * The page receives the whole parameter string quoted, and its result is ignored. The phone's
     * result is returned.
     */
    public boolean API_SetParameters(String param) {
        if(gdvideo != null)
            VideoAPI("setparameters", JSONObject.quote(param));

        if((phone == null)||(phone.common == null)) return false;

        return phone.setParameters(param);
    }

    public boolean API_SetPresenceStatus(String onlineoroffline) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setPresenceStatus(onlineoroffline);
    }

    /**
     * Uses push type 6. The five-argument overload lets the caller choose.
     */
    public boolean API_SetPushNotifications(int api, String xref, String smsserverid, String smsdomain) {
        try
        {
            if(phone == null) return false;
            return phone.setPushNotifications(api, xref, smsserverid, smsdomain, 6);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack API_SetPushNotifications", ee);
        }

        return false;
    }

    public boolean API_SetSDPField(int line, String parameter, int value) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setSdpField(line, parameter, value);
    }

    /**
     * The page receives only the quoted header line. The first argument is passed only to the
     * phone.
     */
    public boolean API_SetSIPHeader(int main1alt_1register_2perm, String headerline)
    {
        if(gdvideo != null)
            VideoAPI("setsipheader", JSONObject.quote(headerline));

        if((phone == null)||(phone.common == null)) return false;

        return phone.setSipHeader(main1alt_1register_2perm, headerline);
    }

    public boolean API_SetSSID(String ssid)
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setSsid(ssid);
    }

    /**
     * Stores the context on common for later use and returns true. Passing null stores null.
     */
    public boolean API_SetSSLContext(SSLContext sslContext)
    {
        try
        {
            if(phone == null) return false;
            if(phone.common == null) return false;
            phone.common.sslContext = sslContext;
            return true;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack API_SetSSLContext", ee);
        }
        return false;
    }

    public boolean API_SetSpeakerMode(boolean loudspeaker) {
        try
        {
            if((phone == null)||(phone.common == null)) return false;
            return phone.setSpeakerMode(loudspeaker);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack SetSpeakerMode", ee);
        }
        return false;
    }

    public boolean API_SetUUI(int Line, String uui, int custom) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setUui(Line, uui, custom);
    }

    /**
     * Needs an active video fragment. The page receives "3," followed by the quoted configuration
     * string.
     */
    public boolean API_SetVideoDevice(String configstr)
    {
        if(gdvideo == null) return false;
        return VideoAPI("setdevice", StringHelper.concat("3,", JSONObject.quote(configstr)));
    }

    /**
     * Needs an active video fragment. The page receives top and left as text written by
     * LogFormat.appendValues, followed by zoom.
     */
    public boolean API_SetVideoDisplaySize(int top, int left, int zoom)
    {
        if(gdvideo == null) return false;
        StringBuilder builder = new StringBuilder();
        LogFormat.appendValues(top, builder, ",", left, ",");
        return VideoAPI("setvideodisplaysize", StringHelper.appendInt(zoom, builder));
    }

    /**
     * Only output volume (coninput_output 1) is routed to the page while a fragment is active, and
     * then the phone is not changed. Other values go to the phone with the default -2.
     */
    public boolean API_SetVolume(int coninput_output, int volumepercent)
    {
        // For example, coninput_output 1 with 80 sends "1,80" to the page, while coninput_output 0
        // sets the phone's input volume.
        if((gdvideo != null)&&(coninput_output == 1))
        {
            return VideoAPI("setvolume", StringHelper.appendInt(volumepercent, new StringBuilder("1,")));
        }

        if(phone == null)
            return false;

        return phone.setVolume(coninput_output, volumepercent, -2);
    }

    @Deprecated
    public boolean API_SetVolumeIn(int percent) {
        if(phone == null)
            return false;

        return phone.setVolume(0, percent, -2);
    }

    @Deprecated
    public boolean API_SetVolumeOut(int percent) {
        if(gdvideo != null)
        {
            return VideoAPI("setvolume", StringHelper.appendInt(percent, new StringBuilder("1,")));
        }

        if(phone == null)
            return false;

        return phone.setVolume(1, percent, -2);
    }

    public boolean API_SetWhitelist(String numbers) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setWhitelist(numbers);
    }

    /**
     * Returns 0 without a phone and when the check throws.
     */
    public int API_ShouldReset() {
        try
        {
            if(phone == null) return 0;
            return phone.shouldReset();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack ShouldReset", ee);
        }

        return 0;
    }

    /**
     * Returns true without a phone, and false when the check throws.
     */
    public boolean API_ShouldResetBeforeCall() {
        try
        {
            if(phone == null) return true;
            return phone.shouldResetBeforeCall();
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack ShouldResetBeforeCall", ee);
        }

        return false;
    }

    /**
     * Performs the same lazy setup as API_Init and then starts the phone. Without an earlier
     * API_Init on an Activity-built instance, the phone is created with a null context.
     */
    public boolean API_Start() {
        try
        {
            if(phone == null)
            {
                phone = new WebPhone(context, this);
            }

            if(phone.common == null)
            {
                phone.common = SipSettings.create(context, this);
            }
            // The thread that starts the stack becomes the recorded API thread.
            phone.common.apiThreadId = Thread.currentThread().getId();

            // Passes false as start's argument.
            phone.start(false);

            return true;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(1, "SIPStack Start", ee);
        }

        return false;
    }

    /**
     * Clears every form of ring suppression, including the timed one set by API_StopRing, sets the
     * ring state to 1, and lets ring() act on the new state.
     */
    public boolean API_StartRing(int Line) {
        if(phone == null)
            return false;

        if(phone.common == null)
            return false;

        // Resetting the time limit to 0 means an earlier API_StopRing window no longer holds
        // ringing back.
        phone.common.ringSuppressUntil = 0L;
        phone.common.ringState = 1;
        phone.common.ringSuppressed = false;
        phone.ring();
        return true;
    }

    @Deprecated
    public boolean API_StartStack() {
        if(phone == null) return false;
        return phone.startStack();
    }

    /**
     * PreStop runs first, then a stop command (10) with the arguments 0 and -1 is queued. The
     * result tells whether the command was queued, not whether the stack has stopped.
     */
    public boolean API_Stop() {
        boolean created = false;
        try
        {
            PreStop();

            if((phone != null)&&(phone.common != null))
            {
                // The StackCommand constructor is given common and this instance. The command is
                // not awaited here.
                new StackCommand(GetCommonObjIfExists(), 10, 0, -1, this);
                created = true;
            }
        }
        catch (Throwable ee)
        {
        }

        return created;
    }

    /**
     * Stops ringing and suppresses it for 6 seconds on the elapsedRealtime clock, which keeps
     * counting in deep sleep. For example, called at 100000 ms it suppresses until 106000 ms.
     */
    public boolean API_StopRing(int Line) {
        if((phone == null)||(phone.common == null))
            return false;

        if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT,API_StopRing");

        phone.common.ringState = 0;
        phone.common.ringSuppressed = true;

        // An existing suppress reason is kept. 254 is stored only when none is set.
        if(phone.common.ringSuppressReason < 1) phone.common.ringSuppressReason = 254;

        phone.common.ringSuppressUntil = SystemClock.elapsedRealtime() + 6000L;
        phone.ring();

        return true;
    }

    public boolean API_StreamSoundBuff(int mode, int line, byte[] buff, int buff_len)
    {
        if((phone == null)||(phone.common == null)) return false;

        return phone.streamSoundBuffer(mode, line, buff, buff_len, -1, false);
    }

    /**
     * Reads the stream in chunks and passes each one to streamSoundBuffer. It returns true when at
     * least one chunk was accepted. The stream is not closed here.
     */
    public boolean API_StreamSoundStream(int mode, int line, InputStream stream)
    {
        if((phone == null)||(phone.common == null)) return false;

        int position = 1;
        try
        {
            // Streaming is refused below media feature level 1, and an error is shown.
            if(SipSettings.mediaFeatureLevel < 1)
            {
                phone.common.showError("ERROR, streaming " + phone.common.streamingMessage);
                return false;
            }
            if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT, API_StreamSoundStream start: "+Integer.toString(mode)+" line: "+Integer.toString(line));

            position = 111;
            // The chunk size is maxPacketSize minus 1000. For example, 2400 gives a 1400-byte
            // buffer. A maxPacketSize of 1000 or less makes the size negative, which throws and is
            // logged with position 111.
            byte[] buff = new byte[phone.common.maxPacketSize - 1000];
            position = 2;
            // The read before the loop primes it. The loop continues until read returns -1 at end
            // of stream.
            int read = stream.read(buff);
            int failedreads = 0;
            int totalread = 0;
            boolean sent = false;
            for(; read != -1; read = stream.read(buff))
            {
                // Reads of zero bytes are counted, and more than 10 in a row end the loop. Any
                // positive read resets the count.
                if(read < 1)
                {
                    // For example, the 11th consecutive empty read breaks out, and the result
                    // depends only on earlier chunks.
                    if(++failedreads > 10)
                    {
                        position = 302;
                        if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT, too many failed read");
                        break;
                    }
                }
                else
                {
                    position = 303;
                    boolean ok = phone.streamSoundBuffer(mode, line, buff, read, -1, false);
                    totalread += read;
                    // sent stays true once any chunk is accepted, so a later failure does not
                    // reset it.
                    if(ok && !sent) sent = ok;
                    failedreads = 0;
                }
                position = 6;
            }

            position = 8;
            if(phone.common.logLevel >= 5) phone.postEvent(5, "EVENT, API_StreamSoundStream finished with: "+SipSettings.boolToString(sent)+" readed: "+Integer.toString(totalread));

            // totalread counts every byte read, including bytes in chunks that streamSoundBuffer
            // refused.
            return sent;
        }
        catch (Throwable ee)
        {
            if(phone.common != null)
            {
                phone.common.logException(3, StringHelper.appendInt(position, new StringBuilder("API_StreamSoundStream (")) + ")", ee);
            }
        }

        return false;
    }

    public boolean API_Test() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.test();
    }

    public String API_TestEcho(String destination) {
        if((phone == null)||(phone.common == null)) return "Not started";
        return phone.testEcho(destination);
    }

    public boolean API_Transfer(int line, String destination) {
        if(gdvideo != null)
            return VideoAPI("transfer", JSONObject.quote(destination));

        if(phone == null)
            return false;
        return phone.transfer(line, destination, "", -2);
    }

    public boolean API_Unregister() {
        try
        {
            if(gdvideo != null)
                return VideoAPI("unregister");

            if(phone == null)
                return false;
            return phone.unregister(0, -1, -1, "", "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    public boolean API_Unsubscribe() {
        if((phone == null)||(phone.common == null)) return false;

        return phone.unsubscribe();
    }

    public String API_VAD() {
        if((phone == null)||(phone.common == null)) return "";

        return phone.vadEx(true);
    }

    /**
     * Opens a GVideo fragment inside the caller's container to call the destination. It first
     * checks the server setup and its inputs, then asks for camera and microphone permission once,
     * and finally records the fragment so the other API_ methods route to it.
     */
    @SuppressLint("NewApi")
    public boolean API_VideoCall(String destination, int videofragmentResId, FragmentActivity videofragmentactivity) {
        String dest;
        try
        {
            if((phone == null)||(phone.common == null)) return false;

            // A private SIP server needs a configured RTC server, and without one the call is
            // refused.
            if((SipSettings.rtcServer.length() < 1)&&(phone.common.isPrivateServer()))
            {
                SipSettings.getInstance().log(2, "ERROR, local RTC server is required if SIP server is private", false);
                return false;
            }

            // A null destination, or one that is blank after trimming, is refused before any
            // fragment is created.
            if((destination == null)||(destination.trim().length() < 1))
            {
                SipSettings.getInstance().log(2, "ERROR, API_VideoCall invalid destination number", false);
                return false;
            }

            // Negative resource ids are refused. 0 passes this check.
            if(videofragmentResId < 0)
            {
                SipSettings.getInstance().log(2, "ERROR, API_VideoCall invalid <FrameLayout> resource ID: "+Integer.toString(videofragmentResId), false);
                return false;
            }

            dest = destination.trim();
        }
        catch (Throwable ee)
        {
            SipSettings.getInstance().logException(2, "API_VideoCall", ee);
            return false;
        }

        // The permission step runs only when video is enabled and has not run yet for this
        // instance.
        if((!cameraccesschecked)&&(SipSettings.videoEnabled > 0))
        {
            try
            {
                // Set before checking, so a denied or failed request is not repeated on later
                // calls.
                cameraccesschecked = true;
                Context ctx = this.context;
                // Runtime permission checks apply only from API level M upward and only when a
                // context is stored. Missing either permission triggers a request.
                if((ctx != null)&&(SipSettings.getApiLevel() >= Build.VERSION_CODES.M)
                        &&((PermissionCheck.checkCamera(ctx) != PackageManager.PERMISSION_GRANTED)||(PermissionCheck.checkRecordAudio(this.context) != PackageManager.PERMISSION_GRANTED)))
                {
                    SipSettings.getInstance().log(2, "No permission for video recording!", false);
                    int camerastate = PermissionCheck.checkCamera(this.context);
                    // Both missing gives both permissions, a missing camera alone gives CAMERA,
                    // and otherwise RECORD_AUDIO is requested.
                    String[] permissions = (camerastate != PackageManager.PERMISSION_GRANTED)&&(PermissionCheck.checkRecordAudio(this.context) != PackageManager.PERMISSION_GRANTED)
                            ? new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}
                            : PermissionCheck.checkCamera(this.context) != PackageManager.PERMISSION_GRANTED ? new String[]{"android.permission.CAMERA"}
                            : new String[]{"android.permission.RECORD_AUDIO"};
                    // The request uses code 93 and the activity held by SipSettings. The call does
                    // not wait for the answer, and the fragment is still added below.
                    ActivityCompat.requestPermissions(SipSettings.getInstance().getActivity(), permissions, 93);
                }
            }
            catch (Throwable ee)
            {
                try
                {
                    this.phone.common.logException(3, "OnPermissionRequestForVidseo ", ee);
                }
                catch (Throwable e2)
                {
                    SipSettings.getInstance().logException(2, "API_VideoCall", e2);
                    return false;
                }
            }
        }

        try
        {
            // The destination travels to the fragment in its arguments Bundle under the key
            // "destination".
            GVideo video = new GVideo();
            Bundle bundle = new Bundle();
            bundle.putString("destination", dest);
            video.setArguments(bundle);
            FragmentManager manager = videofragmentactivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(videofragmentResId, video, null);
            // commitAllowingStateLoss lets the add go through after state is saved. The fragment
            // is attached asynchronously, after this method returns.
            transaction.commitAllowingStateLoss();
            // Links the fragment back to this stack and records the container and activity, so
            // VideoAPI and Internal_RemoveVideo can reach the fragment later.
            video.sipStack = this;
            this.videofragmentResId = videofragmentResId;
            this.videofragmentactivity = videofragmentactivity;
            gdvideo = video;
            return true;
        }
        catch (Throwable ee)
        {
            SipSettings.getInstance().logException(2, "API_VideoCall", ee);
        }
        return false;
    }

    public boolean API_VoiceRecord(int action, int mode, String filename) {
        if(phone == null) return false;

        return phone.voiceRecord(action, mode, filename, -2);
    }

    public boolean API_WaitFor() {
        try
        {
            if(phone == null)
                return false;
            return phone.waitFor(3000);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack WaitFor", ee);
        }

        return false;
    }

    /**
     * Stores the wait filter in common, blocks on common.waitLock until notified or until the wait
     * ends, then resets waitFilterEvent to -9. Every path returns null.
     */
    public SIPNotification API_WaitForNotification(int timeoutms, int txLevel, String txFilter, long unique) {

        if((phone == null)||(phone.common == null)) return null;

        try
        {
            // A null filter is stored as "", so the code that reads it later never sees null.
            if(txFilter == null) txFilter = "";
            phone.common.waitFilterEvent = timeoutms;
            phone.common.waitFilterLine = txLevel;
            phone.common.waitFilterText = txFilter;

            // The lock object is created on first use, so a notifier must use the same
            // common.waitLock.
            if(phone.common.waitLock == null) phone.common.waitLock = new Object();

            synchronized (phone.common.waitLock)
            {
                // Object.wait takes its length in milliseconds from unique. 0 waits until
                // notified, and a negative value throws, which the catch below handles.
                phone.common.waitLock.wait(unique);
            }

            // -9 is written after every wait, including one that ended by exception, so the filter
            // does not stay armed after this call.
            phone.common.waitFilterEvent = -9;
        }
        catch(Throwable e)
        {
            try
            {
                phone.common.waitFilterEvent = -9;
            }
            catch(Throwable e2){}
        }

        return null;
    }

    /**
     * Returns phone's SipSettings, creating it and recording the calling thread when phone has
     * none. Without a phone it falls back to the global SipSettings.getInstance() instead of null.
     */
    public SipSettings GetCommonObj()
    {
        if(phone != null)
        {
            if(phone.common != null)
            {
                return phone.common;
            }
            // The same lazy creation as API_Init, so the first caller here becomes the recorded
            // API thread.
            phone.common = SipSettings.create(context, this);
            phone.common.apiThreadId = Thread.currentThread().getId();
            return phone.common;
        }

        return SipSettings.getInstance();
    }

    /**
     * Never creates anything and returns null unless both phone and common exist.
     */
    public SipSettings GetCommonObjIfExists()
    {
        if((phone != null)&&(phone.common != null)) return phone.common;
        return null;
    }

    /**
     * Built on first use and then reused on every later call.
     */
    public GUtility GetGUtilityObj() {
        if (gutility != null) return gutility;
        gutility = new GUtility();
        return gutility;
    }

    public WebPhone GetPhone() {
        return phone;
    }

    /**
     * Detaches this object from both static slots if it still occupies them and removes any video
     * fragment. After a full stop it also turns push notifications off. Every exception is
     * swallowed.
     */
    public void Internal_OnStop()
    {
        try {
            if(this == gsipstackinstance) gsipstackinstance = null;
            if(this == anygsipstackinstance) anygsipstackinstance = null;
            // Clears the video fields, so after a stop no call is routed to a page that is going
            // away.
            Internal_RemoveVideo();
            // Only a stop that began with API_FullStop disables push, using API 0, empty strings
            // and push type 9.
            if((phone != null)&&(SipSettings.fullStopRequested))
                phone.setPushNotifications(0, "", "", "", 9);
        }catch(Throwable e){}
    }

    /**
     * Logs through AppCore at the given level. The overload below takes the same two values in the
     * other order.
     */
    public void PutToDebugLog(int lvl, String text)
    {
        AppCore.getInstance().log(lvl, text);
    }

    /**
     * Sends one command to the page in the video fragment as the text
     * "webphone_api.<cmd>(<param>)". param is inserted as is; the callers quote its text arguments
     * (destinations, digits, headers, parameters) with JSONObject.quote. For example, cmd
     * "setline" with param "2" becomes "webphone_api.setline(2)", and API_Conf(int) produces
     * "webphone_api.conference(,true)". Returns false when no video fragment is active or the call
     * throws.
     */
    private boolean VideoAPI(String cmd, String param)
    {
        try
        {
            GVideo video = gdvideo;
            if(video == null) return false;
            return video.callWebphoneFunction("webphone_api." + cmd + "(" + param + ")");
        }
        catch (Throwable ee)
        {
            SipSettings.getInstance().logException(2, "VideoAPI", ee);
        }
        return false;
    }

    public void PutToDebugLog(String text, int lvl)
    {
        AppCore.getInstance().log(lvl, text);
    }

    /**
     * Passes the integer flag unchanged, together with empty AI text.
     */
    public boolean API_AI(int line, int isincoming) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(line, isincoming, "");
    }

    /**
     * Forwards the caller's doNotLogPayload flag. The two-argument API_AISend always passes false.
     */
    public boolean API_AISend(int line, String ai, boolean doNotLogPayload) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendAI(line, ai, doNotLogPayload);
    }

    /**
     * Adds an account with all fields given. The int emptycontact is forwarded as is, the boolean
     * overload turns it into 1 or 0, and the eight-argument overload passes -1.
     */
    public boolean API_AddAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        if(phone == null) return false;
        return phone.addAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, emptycontact);
    }

    /**
     * Logs only when the configured level is at least the given level, yet returns true in both
     * cases.
     */
    public boolean API_AddLog(int level, String message){
        if((phone == null)||(phone.common == null)) return false;
        if(phone.common.logLevel >= level)
            phone.common.log(level, message, true);
        return true;
    }

    public boolean API_CapabilityRequest() {
        if(phone == null) return false;
        return phone.capabilityRequest("", "");
    }

    public boolean API_CheckVoicemail(int line) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.checkVoicemail(line);
    }

    public boolean API_DelAccount(String profile, boolean deleteprofile) {
        if(phone == null)
            return false;
        return phone.delAccount(profile, deleteprofile);
    }

    /**
     * Passes priority -1. The three-argument overload forwards the caller's priority.
     */
    public boolean API_ED137PTT(int line, int ptt) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.ed137Ptt(line, ptt, -1, null);
    }

    public String API_GetAccount(String profile, boolean getuserpart) {
        if(phone == null) return "";
        return phone.getAccount(profile, getuserpart);
    }

    public String API_GetAccountForLine(int line, boolean full, int returnprofile) {
        if(phone == null) return "";
        return phone.getAccountForLine(line, full, returnprofile);
    }

    public int API_GetAccountRegState(String account, String server, String user, String domain, boolean strict, boolean refresh) {
        if(phone == null) return -1;
        return phone.getAccountRegState(account, server, user, domain, strict);
    }

    public String API_GetAccountRegStateString(String account, String server, String user, String domain, boolean strict, boolean refresh) {
        if(phone == null) return "SIP stack not initialized";
        return phone.getAccountRegStateString(account, server, user, domain, strict);
    }

    /**
     * Forwards both arguments. API_GetMainAccount() uses true with type 2, and the boolean-only
     * overload uses type 2.
     */
    public String API_GetMainAccount(boolean returnfirstavailible, int type) {
        if(phone == null) return "";
        return phone.getMainAccount(returnfirstavailible, type);
    }

    public byte[] API_GetMedia() {
        if((phone == null)||(phone.common == null)) return null;
        return phone.getMedia(0);
    }

    public String API_GetStateStr(int line, int format) {
        if(phone == null) return "Not Initialized";
        return phone.getStatusEx(line, format);
    }

    public String API_GetStatus(int line, int format) {
        if(phone == null) return "Not Initialized";
        return phone.getStatusEx(line, format);
    }

    public int API_GetVolume(int input_output, int usedefaultperline) {
        if(phone == null) return -1;
        return phone.getVolume(input_output, usedefaultperline);
    }

    /**
     * Unlike the three-argument overload, it passes -1 as the sample rate.
     */
    public boolean API_PlayBuff(byte[] buff, int buff_len) {
        if(phone == null)
            return false;
        return phone.playBuffer(true, buff, buff_len, false, "", -1, -1);
    }

    public boolean API_PlayFile(String fullpath, boolean start) {
        if(phone == null)
            return false;
        return phone.playFile(fullpath, start);
    }

    public boolean API_PlaySound(String filename) {
        if(phone == null)
            return false;
        return phone.playSound(-1, filename);
    }

    public boolean API_SendSIPMessage(int line, String destination, String mimetype, String data) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendSipMessage(line, destination, mimetype, data, "");
    }

    public boolean API_SetAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        if(phone == null) return false;
        return phone.setAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, emptycontact);
    }

    public boolean API_SetAudioDevice(int input_output, String deviceparam, int category) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAudioDevice(input_output, deviceparam, category);
    }

    public boolean API_SetLineParameter(int line, String parameter, int value, int usedefault) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setLineParameter(line, parameter, Integer.toString(value), usedefault);
    }

    public boolean API_SetParameter(String parameter, int value) {
        if(gdvideo != null)
            VideoAPI("setparameter", JSONObject.quote(parameter)+","+value);

        if(phone == null) return false;

        return phone.setParameter(parameter, Integer.toString(value));
    }

    public boolean API_StreamSoundBuff(int line, byte[] buff, int buff_len)
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.streamSoundBuffer(-1, line, buff, buff_len, -1, false);
    }

    public boolean API_VoiceRecord(int action, int mode, String filename, int line){
        if(phone == null) return false;

        return phone.voiceRecord(action, mode, filename, line);
    }

    /**
     * Accepts on the page and on the given line of the phone, giving true when either succeeds.
     * Without a phone it returns false even when the page accepted.
     */
    public boolean API_Accept(int Line) {
        boolean pageAccepted = false;
        if(gdvideo != null)
            pageAccepted = VideoAPI("accept");

        if(phone != null)
        {
            boolean phoneAccepted = phone.accept(Line, -1, 0, -2, -2);
            if(pageAccepted || phoneAccepted) return true;
        }

        return false;
    }

    public boolean API_Dtmf(String digit) {
        if(gdvideo != null)
            return VideoAPI("dtmf", JSONObject.quote(digit));

        if(phone == null)
            return false;
        return phone.sendDtmf(-1, digit);
    }

    public boolean API_Forward(int line, String destination) {
        if(gdvideo != null)
            return VideoAPI("forward", JSONObject.quote(destination));

        if(phone == null)
            return false;
        return phone.forward(line, destination);
    }

    public String API_GetCallerID(int Line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(Line, 0);
    }

    public String API_GetIncomingDisplay(int line) {
        try
        {
            if(phone == null) return "";
            return phone.getIncomingDisplay(line);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack GetIncomingDisplay", ee);
        }

        return "";
    }

    public String API_GetPeer(int line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(line, 6);
    }

    public String API_GetPeerDisplayname(int line) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(line, 7);
    }

    public String API_ListAccounts(int LineOrProfile, String LinePrefixOrProfileFilter, boolean showpassword, String fieldseparator)
    {
        if(phone == null) return "";
        return phone.listAccounts(LineOrProfile, LinePrefixOrProfileFilter, showpassword, fieldseparator);
    }

    public String API_RTPStat() {
        if((phone == null)||(phone.common == null)) return "";
        return phone.rtpStat(-1);
    }

    /**
     * The same page notification as API_Register, but the caller's password and outbound proxy go
     * to the phone.
     */
    public boolean API_Register(String dnsorserverip, String usernumber, String authusername, String password, String outbound, boolean forcesync) {
        if(gdvideo != null) VideoAPI("register");

        if(phone == null) return false;

        return phone.register(dnsorserverip, usernumber, authusername, password, outbound, forcesync);
    }

    public boolean API_SendSMS(int line, String destination, String from, String content, int smsserverid) {
        if(phone == null)
            return false;
        return phone.sendSms(line, destination, from, content, smsserverid);
    }

    public boolean API_SetPushNotifications(int api, String xref, String smsserverid, String smsdomain, int pushtype) {
        try
        {
            if(phone == null) return false;
            return phone.setPushNotifications(api, xref, smsserverid, smsdomain, pushtype);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack API_SetPushNotifications", ee);
        }

        return false;
    }

    /**
     * PreStop, then a stop command on phone.common. now = true gives mode 0 and now = false gives
     * 1. For example, API_Stop(false) queues (10, -1, 1). It returns true once queued.
     */
    public boolean API_Stop(boolean now) {
        try
        {
            PreStop();
            if((phone != null)&&(phone.common != null))
            {
                // Passes phone.common directly instead of GetCommonObjIfExists; the two are the
                // same object here.
                new StackCommand(phone.common, 10, -1, !now ? 1 : 0, this);
                return true;
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    public boolean API_Transfer(int line) {
        if(phone == null)
            return false;
        return phone.transfer(line, "", "", -2);
    }

    public String API_VAD(int defaultlisten) {
        if((phone == null)||(phone.common == null)) return "";

        return phone.vad(defaultlisten);
    }

    public boolean API_WaitFor(int maxwaitms) {
        try
        {
            if(phone == null)
                return false;
            return phone.waitFor(maxwaitms);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack WaitFor", ee);
        }

        return false;
    }

    /**
     * Uses 1 as setAI's flag with empty AI text, the same as API_AI(line, true).
     */
    public boolean API_AI(int line) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(line, 1, "");
    }

    /**
     * The boolean is forwarded as 1 or 0 to match the int overload.
     */
    public boolean API_AddAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, boolean emptycontact) {
        if(phone == null) return false;
        return phone.addAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, emptycontact ? 1 : 0);
    }

    public boolean API_Call(int Line, String Destination) {
        try
        {
            if(phone == null) return false;
            return phone.call(Line, Destination, -1, 2, 2, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Call", ee);
        }
        return false;
    }

    public String API_GetAccountForLine(int line, boolean full) {
        if(phone == null) return "";
        return phone.getAccountForLine(line, full, 2);
    }

    public String API_GetMainAccount(boolean returnfirstavailible) {
        if(phone == null) return "";
        return phone.getMainAccount(returnfirstavailible, 2);
    }

    public boolean API_PlayBuff(byte[] buff) {
        if(phone == null)
            return false;
        return phone.playBuffer(true, buff, -1, false, "", -1, -1);
    }

    /**
     * Passes the fixed arguments 0, true, "" and false to playSoundEx around the caller's loop,
     * stream and line values.
     */
    public boolean API_PlaySound(int action, String filename, boolean loop, boolean stream, int line) {
        if(phone == null)
            return false;
        return phone.playSoundEx(action, filename, 0, true, loop, stream, line, "", false);
    }

    public boolean API_Reject(int Line) {
        boolean pageRejected = false;
        if(gdvideo != null)
            pageRejected = VideoAPI("reject");

        if(phone == null)
            return false;
        boolean phoneRejected = phone.reject(Line, "");

        return pageRejected || phoneRejected;
    }

    public boolean API_SendSIPMessage(int line, String destination, String data) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendSipMessage(line, destination, "", data, "");
    }

    public boolean API_SetAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, boolean emptycontact) {
        if(phone == null) return false;
        return phone.setAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, emptycontact ? 1 : 0);
    }

    public boolean API_StreamSoundBuff(byte[] buff, int buff_len)
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.streamSoundBuffer(-1, -1, buff, buff_len, -1, false);
    }

    public boolean API_Unregister(int sendtaskcmd) {
        try
        {
            if(gdvideo != null)
                return VideoAPI("unregister");

            if(phone == null)
                return false;
            return phone.unregister(sendtaskcmd, -1, -1, "", "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    public boolean API_VoiceRecord(int action, int mode) {
        if(phone == null) return false;
        return phone.voiceRecord(action, mode, "", -2);
    }

    /**
     * The same steps as API_ClearSettings, but failures are logged and return false, and success
     * returns true.
     */
    public boolean API_DelSettings() {
        if(gdvideo != null)
        {
            VideoAPI("delsettings", "1");
        }
        if(phone == null) return false;
        try
        {
            if(phone.common == null) return false;
            phone.common.clearSettings(0, 17);
            phone.common.userActivity = true;
        }
        catch (Throwable ee)
        {
            SipSettings.getInstance().logException(2, "API_DelSettings", ee);
            return false;
        }
        return true;
    }

    public boolean API_Hangup(int Line) {
        try
        {
            if(gdvideo != null)
                return VideoAPI("hangup");

            if(phone == null)
                return false;

            return phone.hangup(Line, "User Hung Up");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Hangup", ee);
        }

        return false;
    }

    /**
     * Mutes or unmutes a call. The page handles it while a fragment is active. Otherwise it needs
     * a call in progress, dispatches a mute command to the resolved line, and posts a Mute or
     * UnMute event. Without a call it returns false.
     */
    public boolean API_Mute(int Line, boolean Do) {
        if(gdvideo != null)
            return VideoAPI("mute", SipSettings.boolToString(Do));

        if(phone == null) return false;

        try
        {
            if((phone.common != null)&&(phone.common.logLevel >= 5))
                phone.postEvent(5, "EVENT,apicall API_Mute "+Integer.toString(Line)+" "+SipSettings.boolToString(Do));

            EndpointManager endpoints = phone.endpoints;
            if(endpoints == null)
            {
                phone.postEvent(2, "ERROR,Not initialized");
                return false;
            }

            // Line -2 also suppresses ringing. Reason 359 is stored only when no reason is set.
            if(Line == -2)
            {
                phone.common.ringSuppressed = true;
                if(phone.common.ringSuppressReason < 1) phone.common.ringSuppressReason = 359;
            }

            // Without a call in progress nothing is dispatched, and the error event is posted only
            // when logLevel is 5 or more.
            if(endpoints.hasCallInProgress())
            {
                int useline = Line;
                if((Line < 1)&&(Line != -2)&&(phone.currentLine > 0))
                {
                    useline = phone.currentLine;
                }

                String mutestr = Do ? "1" : "0";
                // Line -2 dispatches command 13, and every other line dispatches 7. Both pass "-1"
                // and the text "1" or "0", plus the boolean.
                if(useline == -2)
                {
                    if(phone.endpoints != null)
                    {
                        phone.endpoints.dispatchEx(13, null, useline, "-1", mutestr, Do);
                    }
                }
                else
                {
                    if(phone.endpoints != null)
                    {
                        phone.endpoints.dispatchEx(7, null, useline, "-1", mutestr, Do);
                    }
                }

                // Both branches return true once the command is dispatched. The event text tells
                // which way it went.
                if(Do)
                {
                    phone.postEvent(1, "EVENT,Mute");
                    return true;
                }
                phone.postEvent(1, "EVENT,UnMute");
                return true;
            }

            // Reached only when no call is in progress.
            if(phone.common.logLevel >= 5) phone.postEvent(1, "ERROR,No call in progress 635");
        }
        catch (Throwable ee)
        {
            phone.common.logException(1, "API_Mute", ee);
        }

        return false;
    }

    public boolean API_SendChat(int line, String message) {
        if(phone == null) return false;

        if(phone.common != null) phone.common.lastChatTime = 0L;
        int chatmode = SipSettings.chatMode;
        if((chatmode != 0)&&(chatmode != 2))
        {
            if(phone.common != null) phone.common.lastChatTime = 0L;
            return phone.sendChat(line, "", "", message, -1);
        }
        return false;
    }

    /**
     * Like the no-argument SGetWebPhoneObj, except that a phone created here uses the caller's
     * context. It falls back to the stored context when that is null.
     */
    public static WebPhone SGetWebPhoneObj(Context context) {
        try
        {
            if (gsipstackinstance == null) {
                return null;
            }

            if (gsipstackinstance.phone != null) {
                return gsipstackinstance.phone;
            }

            // Both the new WebPhone and its SipSettings get the chosen context.
            if (context == null) context = gsipstackinstance.context;
            gsipstackinstance.phone = new WebPhone(context, null);

            SipStack current = gsipstackinstance;
            if(current.phone.common == null)
            {
                current.phone.common = SipSettings.create(context, current);
            }

            return gsipstackinstance.phone;
        }
        catch(Throwable e)
        {
        }

        return null;
    }

    public boolean API_AI(boolean isincoming) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(-1, isincoming ? 1 : 0, "");
    }

    /**
     * Passes -1 as emptycontact.
     */
    public boolean API_AddAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire) {
        if(phone == null)
            return false;
        return phone.addAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, -1);
    }

    public String API_GetAccountForLine(int line, int returnprofile) {
        if(phone == null) return "";
        return phone.getAccountForLine(line, false, returnprofile);
    }

    @Deprecated
    public String API_GetCallerID(int Line, int onlyplainnumber) {
        if((phone == null)||(phone.common == null)) return "";
        return phone.getCallerId(Line, onlyplainnumber);
    }

    public String API_GetMainAccount(int type)
    {
        if(phone == null) return "";
        return phone.getMainAccount(true, type);
    }

    /**
     * Calls playBuffer with start = false and no buffer.
     */
    public boolean API_PlayBuff() {
        if(phone == null)
            return false;
        return phone.playBuffer(false, null, 0, false, "", -1, -1);
    }

    /**
     * Plays a raw resource through a MediaPlayer held in phone.mediaPlayer, after stopping and
     * releasing any earlier player. It returns true whenever a player was created, whatever the
     * action.
     */
    public boolean API_PlaySound(int action, int resourceid, int loop) {
        if(phone == null) return false;

        boolean started = false;
        try
        {
            // Stop and release run in separate try blocks, so a player that refuses stop is still
            // released, and the field is cleared in both cases.
            MediaPlayer oldplayer = phone.mediaPlayer;
            if(oldplayer != null)
            {
                try
                {
                    oldplayer.stop();
                }
                catch (Throwable ee) {}
                try
                {
                    phone.mediaPlayer.release();
                }
                catch (Throwable ee) {}
                phone.mediaPlayer = null;
            }

            // MediaPlayer.create returns null when the resource cannot be opened, and then started
            // stays false.
            MediaPlayer player = MediaPlayer.create(phone.getContext(), resourceid);
            phone.mediaPlayer = player;
            if(player != null)
            {
                // Action 1 plays on the music stream and loops only when loop is positive. For
                // example, loop 0 plays once.
                if(action == 1)
                {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if(loop > 0)
                    {
                        phone.mediaPlayer.setLooping(true);
                    }
                    else
                    {
                        phone.mediaPlayer.setLooping(false);
                    }
                    phone.mediaPlayer.start();
                }
                else if(action == 0)
                {
                    // Action 0 creates the player and then immediately stops and releases it.
                    player.stop();
                    phone.mediaPlayer.release();
                }
                // Any other action, for example 2, creates the player without starting it and
                // still returns true.
                started = true;
            }
        }
        catch (Throwable ee)
        {
            phone.common.logException(3, "API_PlaySound", ee);
        }

        return started;
    }

    public boolean API_RTPHeaderExtension(int line, int id, String uri) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.rtpHeaderExtension(line, id, uri);
    }

    /**
     * Registers with the phone's stored defaults. The page is also notified and its result
     * ignored.
     */
    public boolean API_Register() {
        if(gdvideo != null) VideoAPI("register");

        if(phone == null) return false;

        return phone.registerDefault();
    }

    public boolean API_SendSIPMessage(int line, String message) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.sendSipMessage(line, message, "", "", "");
    }

    public boolean API_SetAccount(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire) {
        if(phone == null) return false;

        return phone.setAccountEx(profile, displayname, server, user, a1hash, outbound, srport, mexpire, -1);
    }

    /**
     * Like API_Stop(now), but when waitms is positive it blocks on the queued command for up to
     * that long. The result is true once queued, whether or not the wait finished.
     */
    public boolean API_Stop(boolean now, long waitms) {
        try
        {
            PreStop();
            if((phone != null)&&(phone.common != null))
            {
                StackCommand command = new StackCommand(phone.common, 10, -1, !now ? 1 : 0, this);
                // Passes false as the first argument of waitFor.
                if(waitms > 0L)
                {
                    command.waitFor(false, waitms);
                }
                return true;
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    /**
     * Passes mode -1, line -1 and length -1 with the buffer.
     */
    public boolean API_StreamSoundBuff(byte[] buff)
    {
        if((phone == null)||(phone.common == null)) return false;
        return phone.streamSoundBuffer(-1, -1, buff, -1, -1, false);
    }

    public boolean API_Transfer(String destination) {
        if(phone == null)
            return false;
        return phone.transfer(-1, destination, "", -2);
    }

    public boolean API_Call(int Line, String Destination, String UUI) {
        try
        {
            if(phone == null) return false;
            return phone.call(Line, Destination, -1, 2, 2, UUI);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Call", ee);
        }
        return false;
    }

    /**
     * The same lazy setup as API_Init(Context), but a newly created WebPhone also receives lickey.
     * An existing phone keeps its original key.
     */
    public boolean API_Init(Context context, String lickey) {
        try
        {
            this.context = context;
            if(phone == null)
            {
                // The key is used only when this call creates the phone.
                phone = new WebPhone(context, this, lickey);
            }
            if(phone.common == null)
            {
                phone.common = SipSettings.create(this.context, this);
            }
            phone.common.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(1, "SIPStack InitB", ee);
        }
        return false;
    }

    public boolean API_SetLineParameter(int line, String parameter, long value, int usedefault) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setLineParameter(line, parameter, Long.toString(value), usedefault);
    }

    public boolean API_VoiceRecord(int action) {
        if(phone == null) return false;
        return phone.voiceRecord(action, 2, "", -2);
    }

    /**
     * Uses line -1, flag 1 and empty AI text.
     */
    public boolean API_AI() {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(-1, 1, "");
    }

    /**
     * Forwards every playback argument unchanged. The shorter overloads fix some of them, such as
     * start = true and loop = false.
     */
    public boolean API_PlayBuff(boolean start, byte[] buff, int buff_len, boolean loop, String filename, int fsampl, int line) {
        if(phone == null)
            return false;
        return phone.playBuffer(start, buff, buff_len, loop, filename, fsampl, line);
    }

    public boolean API_Reject(int Line, String Reason) {
        boolean pageRejected = false;
        if(gdvideo != null)
            pageRejected = VideoAPI("reject");

        if(phone == null)
            return false;
        boolean phoneRejected = phone.reject(Line, Reason);

        return pageRejected || phoneRejected;
    }

    public boolean API_SetParameter(String parameter, long value) {

        if(gdvideo != null)
            VideoAPI("setparameter", JSONObject.quote(parameter)+","+value);

        if(phone == null) return false;

        return phone.setParameter(parameter, Long.toString(value));
    }

    /**
     * Like API_SetVolume(int, int), but the phone receives the caller's usedefault instead of -2.
     */
    public boolean API_SetVolume(int coninput_output, int volumepercent, int usedefault)
    {
        if((gdvideo != null)&&(coninput_output == 1))
        {
            return VideoAPI("setvolume", StringHelper.appendInt(volumepercent, new StringBuilder("1,")));
        }

        if(phone == null)
            return false;

        return phone.setVolume(coninput_output, volumepercent, usedefault);
    }

    public boolean API_StreamSoundBuff(int mode, int line, byte[] buff, int buff_len, int waitms)
    {
        if((phone == null)||(phone.common == null)) return false;

        return phone.streamSoundBuffer(mode, line, buff, buff_len, waitms, false);
    }

    public boolean API_Unregister(String dnsorserverip) {
        try
        {
            if(phone == null)
                return false;
            return phone.unregister(-1, -1, -1, dnsorserverip, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    /**
     * The page call is identical to API_ConfEx's. Only the phone receives verifytype.
     */
    public boolean API_ConfEx(int Line, String Destination, boolean DestinationIsHeld, int verifytype) {
        if(gdvideo != null)
        {
            return VideoAPI("conference", StringHelper.builder(JSONObject.quote(Destination), ",").append(SipSettings.boolToString(DestinationIsHeld)).toString());
        }

        if(phone == null)
            return false;

        return phone.conference(Line, Destination, DestinationIsHeld, verifytype);
    }

    public boolean API_Transfer() {
        if(phone == null)
            return false;
        return phone.transfer(-1, "", "", -2);
    }

    public boolean API_AI(int line, int isincoming, String ai) {
        if((phone == null)||(phone.common == null)) return false;
        return phone.setAI(line, isincoming, ai);
    }

    public boolean API_Call(int Line, String Destination, int calltype) {
        try
        {
            if(phone == null) return false;
            return phone.call(Line, Destination, calltype, 2, 2, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Call", ee);
        }
        return false;
    }

    public boolean API_Conf(int Line, String Destination) {
        if(gdvideo != null)
            return VideoAPI("conference", StringHelper.concat(JSONObject.quote(Destination), ",true"));

        if(phone == null)
            return false;
        return phone.conference(Line, Destination, true, -1);
    }

    public boolean API_Hangup(int line, String reason) {
        try
        {
            if(gdvideo != null)
                return VideoAPI("hangup");

            if(phone == null)
                return false;

            return phone.hangup(line, reason);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Hangup", ee);
        }

        return false;
    }

    public boolean API_SendChat(int line, String destination, String message) {
        if(phone == null) return false;

        if(phone.common != null) phone.common.lastChatTime = 0L;
        int chatmode = SipSettings.chatMode;
        if((chatmode != 0)&&(chatmode != 2))
        {
            if(phone.common != null) phone.common.lastChatTime = 0L;
            return phone.sendChat(line, destination, "", message, -1);
        }
        return false;
    }

    /**
     * PreStop, then either a queued stop command (forcesync = true) or a direct common.stop call
     * (forcesync = false). After that it optionally waits on the phone for waitforms.
     * CheckPreviousInstance uses it with forcesync = false and no wait.
     */
    public boolean API_Stop(boolean now, boolean forcesync, int waitforms) {
        try
        {
            PreStop();

            if((phone != null)&&(phone.common != null))
            {
                // Both branches use the same mode mapping: now = true gives 0 and now = false
                // gives 1.
                if(forcesync)
                {
                    new StackCommand(GetCommonObjIfExists(), 10, -1, !now ? 1 : 0, this);
                }
                else
                {
                    // Calls common.stop directly with this instance instead of queuing a
                    // StackCommand.
                    phone.common.stop(this, -1, !now ? 1 : 0);
                }

                // A waitforms of 0 or less returns at once. For example, 2000 waits up to 2000 ms
                // on phone.waitFor.
                if(waitforms > 0)
                {
                    if(phone != null)
                    {
                        phone.waitFor(waitforms);
                    }
                }

                return true;
            }
        }
        catch (Throwable ee)
        {
        }
        return false;
    }

    public boolean API_VoiceRecord(String filename) {
        if(phone == null) return false;
        return phone.voiceRecord(4, 2, filename, -2);
    }

    public boolean API_Unregister(String dnsorserverip, int sendtaskcmd) {
        try
        {
            if(phone == null)
                return false;
            return phone.unregister(sendtaskcmd, -1, -1, dnsorserverip, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    public boolean API_SetLineParameter(int line, String parameter, boolean value, int usedefault) {
        if((phone == null)||(phone.common == null)) return false;

        return phone.setLineParameter(line, parameter, SipSettings.boolToString(value), usedefault);
    }

    public boolean API_Transfer(int line, String destination, String replaces) {
        if(gdvideo != null)
            return VideoAPI("transfer", JSONObject.quote(destination));

        if(phone == null)
            return false;
        return phone.transfer(line, destination, replaces, -1);
    }

    public boolean API_VoiceRecord() {
        if(phone == null) return false;
        return phone.voiceRecord(4, 2, "", -2);
    }

    //Constructor when called from PhoneService
    public SipStack(Context context, PhoneService phoneService)
    {
        // CheckPreviousInstance runs before this instance claims the static slots, as in the
        // Activity constructor. Here the context is also stored at once, so API_Start can work
        // without API_Init.
        CheckPreviousInstance();
        this.context = context;
        gsipstackinstance = this;
        anygsipstackinstance = this;

        SipSettings.fullStopRequested = false;
    }

    public boolean API_Call(int Line, String Destination, boolean isvideo) {
        try
        {
            if(phone == null) return false;
            return phone.call(Line, Destination, -1, 2, 2, "");
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Call", ee);
        }
        return false;
    }

    /**
     * The same lazy setup as API_Init(Context), but a newly created WebPhone is given audio_mode.
     */
    public boolean API_Init(Context context, int audio_mode) {
        try
        {
            this.context = context;
            if(phone == null)
            {
                phone = new WebPhone(context, this, audio_mode);
            }
            if(phone.common == null)
            {
                phone.common = SipSettings.create(this.context, this);
            }
            phone.common.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(1, "SIPStack InitB", ee);
        }
        return false;
    }

    /**
     * The page receives the quoted name and the boolean as text from SipSettings.boolToString, and
     * its result is ignored. The phone gets the same text.
     */
    public boolean API_SetParameter(String parameter, boolean value) {

        if(gdvideo != null)
            VideoAPI("setparameter", StringHelper.builder(JSONObject.quote(parameter), ",").append(SipSettings.boolToString(value)).toString());

        if(phone == null)
            return false;

        return phone.setParameter(parameter, SipSettings.boolToString(value));
    }

    public boolean API_Unregister(String dnsorserverip, String registrationexpireheadervalue, int sendtaskcmd) {
        try
        {
            if(phone == null)
                return false;
            return phone.unregister(sendtaskcmd, -1, -1, dnsorserverip, registrationexpireheadervalue);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    /**
     * Unlike API_SendChat(destination, message), this forwards the caller's line, from address and
     * SMS server id.
     */
    public boolean API_SendChat(int line, String destination, String from, String message, int smsserverid) {
        if(phone == null)
            return false;

        if(phone.common != null) phone.common.lastChatTime = 0L;
        int chatmode = SipSettings.chatMode;
        if((chatmode != 0)&&(chatmode != 2))
        {
            return phone.sendChat(line, destination, from, message, smsserverid);
        }
        return false;
    }

    public boolean API_Unregister(String dnsorserverip, String registrationexpireheadervalue, int sendtaskcmd, int noregistration) {
        try
        {
            if(phone == null)
                return false;
            return phone.unregister(sendtaskcmd, noregistration, -1, dnsorserverip, registrationexpireheadervalue);
        }
        catch (Throwable ee)
        {
            PutToDebugLogException(2, "SIPStack Unregister", ee);
        }

        return false;
    }

    public boolean API_SendChat(int line, String destination, String from, String message) {
        if(phone == null)
            return false;

        if(phone.common != null) phone.common.lastChatTime = 0L;
        int chatmode = SipSettings.chatMode;
        if((chatmode != 0)&&(chatmode != 2))
        {
            return phone.sendChat(line, destination, from, message, -1);
        }
        return false;
    }

    /**
     * Applies credentials at once through phone.setCredentials, unlike the three-argument
     * API_SetCredentials, which only stores pending values.
     */
    public boolean API_SetCredentials(String LineOrUsername, String Password, String Domain, String ProxyOutbound, String a1HashOrSTUN) {
        if(phone == null) return false;

        return phone.setCredentials(LineOrUsername, Password, Domain, ProxyOutbound, a1HashOrSTUN);
    }

    /**
     * The phone is given an empty destination with held = true and verify type -1.
     */
    public boolean API_Conf(int Line) {
        if(gdvideo != null)
            return VideoAPI("conference", ",true");

        if(phone == null)
            return false;
        return phone.conference(Line, "", true, -1);
    }

    /**
     * Like API_Init(Context), but a null context keeps the context stored earlier instead of
     * clearing it.
     */
    public boolean API_Init(Context context, PhoneService service) {
        try
        {
            // For example, a PhoneService-built instance called with null still builds its phone
            // with the constructor's context.
            if (context != null) {
                this.context = context;
            }

            if (phone == null) {
                phone = new WebPhone(this.context, this);
            }

            if (phone.common == null) {
                phone.common = SipSettings.create(this.context, this);
            }

            phone.common.apiThreadId = Thread.currentThread().getId();

            return true;
        } catch (Throwable ee) {
            PutToDebugLogException(1, "SIPStack Init", ee);
        }

        return false;
    }

    @Deprecated
    public boolean API_SetCredentials() {
        if(phone == null) return false;

        return phone.applyCredentials();
    }

    /**
     * The same routing as API_ConfEx(int, String, boolean): the page gets the quoted destination
     * and held flag, and the phone gets verify type -1.
     */
    public boolean API_Conf(int Line, String Destination, boolean DestinationIsHeld) {
        if(gdvideo != null)
            return VideoAPI("conference", StringHelper.builder(JSONObject.quote(Destination), ",").append(SipSettings.boolToString(DestinationIsHeld)).toString());

        if(phone == null)
            return false;
        return phone.conference(Line, Destination, DestinationIsHeld, -1);
    }

    /**
     * Only the phone receives verifytype. The page call matches the other conference overloads.
     */
    public boolean API_Conf(int Line, String Destination, boolean DestinationIsHeld, int verifytype) {
        if(gdvideo != null)
            return VideoAPI("conference", StringHelper.builder(JSONObject.quote(Destination), ",").append(SipSettings.boolToString(DestinationIsHeld)).toString());

        if(phone == null)
            return false;
        return phone.conference(Line, Destination, DestinationIsHeld, verifytype);
    }
}
