package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.providerUrl;
import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;

import app.audio.vad.WebphoneFragment;

import com.lanmelio.mizudroid.sipstack.CallTest;
import com.lanmelio.mizudroid.sipstack.GVideo;
import com.lanmelio.mizudroid.sipstack.SIPNotification;
import com.lanmelio.mizudroid.sipstack.SIPNotificationListener;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import p.v7.GVideoJsInterface;

/** The video call page: the dialer's video call shows the WebRTC page in GVideo; page commands, the page's events, its hangup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class VideoCallTest {
    ServiceController<PhoneService> service;
    TabAct act;
    SipStack stack;

    @Before
    public void start() throws Exception {
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        PhoneService.callHistory = new ArrayList();
        SipSettings.rtcServer = "";
        SipSettings.videoEnabled = 0;
        TabAct.accountCheckState = 2;
        // the service starts with no account (it does not register); the page gets the account saved after
        service = Robolectric.buildService(PhoneService.class).create();
        stack = service.get().sipStack;
        AppCore.getInstance().saveSetting("serveraddress_user", "127.0.0.1");
        AppCore.getInstance().saveSetting("sipusername", "1001");
        AppCore.getInstance().saveSetting("password", "secret1001");
        stack.API_SetParameter("video", "1");
        act = Robolectric.buildActivity(TabAct.class).setup().get();
        idle(1000);
    }

    @After
    public void stop() {
        service.destroy();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    GVideo shown() {
        return (GVideo) act.getSupportFragmentManager().findFragmentById(R.id.tab_video);
    }

    /** "Video call" of the recents row's menu. */
    GVideo videoCallFromRecents() throws Exception {
        stack.API_SetParameter("rtcserver", providerUrl("/webphone"));
        PhoneService.recents = new ArrayList(Arrays.asList(Arrays.asList("Bob", "1002")));
        Phone.activeInstance.showListItemOptions(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle(0);
        return shown();
    }

    String lastLoad(GVideo video) {
        idle(0);
        return shadowOf(video.webView).getLastLoadedUrl();
    }

    @Test
    public void videoCallFromRecentsShowsThePage() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionCode = 600000001; // a WebView newer than the page's cache: loaded without it
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        GVideo video = videoCallFromRecents();
        assertEquals(WebSettings.LOAD_NO_CACHE, video.webView.getSettings().getCacheMode());
        assertTrue(video.isResumed());
        assertEquals(providerUrl("/webphone") + "?serveraddress=127.0.0.1&username=1001&password=secret1001&destination=1002&video=1", lastLoad(video));
        assertTrue(video.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(video.webView).getJavascriptInterface("AndroidWebphoneJsInterface") instanceof GVideoJsInterface);
    }

    @Test
    public void callControlGoesToThePage() throws Exception {
        GVideo video = videoCallFromRecents();
        stack.API_Dtmf(-1, "5");
        assertEquals("javascript:webphone_api.dtmf(\"5\")", lastLoad(video));
        stack.API_SetVolume(1, 50);
        assertEquals("javascript:webphone_api.setvolume(1,50)", lastLoad(video));
        stack.API_Transfer(-1, "sip:1003@127.0.0.1");
        assertEquals("javascript:webphone_api.transfer(\"sip:1003@127.0.0.1\")", lastLoad(video));
        stack.API_Hold(-1, true);
        assertEquals("javascript:webphone_api.hold(true)", lastLoad(video));
        stack.API_Hangup();
        assertEquals("javascript:webphone_api.hangup()", lastLoad(video));
    }

    @Test
    public void pageEventsBecomeNotificationsAndCallHistory() throws Exception {
        final StringBuilder seen = new StringBuilder();
        stack.API_SetNotificationListener(new SIPNotificationListener() {
            public void onAll(SIPNotification notification) {
                seen.append(notification.getNotificationTypeText()).append(' ').append(notification).append('\n');
            }
        });
        GVideoJsInterface page = (GVideoJsInterface) shadowOf(videoCallFromRecents().webView).getJavascriptInterface("AndroidWebphoneJsInterface");
        page.jstoandroidEvents("STATUS,1,Speaking,1002,,0");
        page.jstoandroidEvents("VIDEO,1,start");
        page.jstoandroidEvents("webphone ready");
        page.jstoandroidEvents("CDR,1,1002,,0,1700000000000,42,User Hung Up,webrtc-1,");
        assertEquals("STATUS STATUS,1,Speaking,1002,,0\nVIDEO VIDEO,1,start\nCDR CDR,1,1002,,0,1700000000000,42,User Hung Up,webrtc-1,\n", seen.toString());
        assertEquals("CDR,1,1002,,0,1700000000000,42,User Hung Up,webrtc-1,", stack.API_GetLastCallDetails());
        // PhoneService writes it in the call history as it does the engine's calls: number, start, type 0 (out), duration
        assertEquals(Arrays.asList("1002", "1700000000000", "0", "00:00:42"), ((List) PhoneService.callHistory.get(0)).subList(1, 5));
    }

    @Test
    public void pageHangupRemovesIt() throws Exception {
        GVideo video = videoCallFromRecents();
        ((GVideoJsInterface) shadowOf(video.webView).getJavascriptInterface("AndroidWebphoneJsInterface")).jstoandroidEvents("[HANGUP]_1");
        idle(7000);
        assertSame(video, shown());
        idle(1000);
        assertNull(shown());
        assertNull(GVideo.instance);
    }

    /** WebphoneFragment, the older page fragment: the WebView calls its bridge on a background thread. */
    @Test
    public void webphoneFragmentHangupFromTheBridgeThreadRemovesIt() throws Exception {
        WebphoneFragment fragment = new WebphoneFragment();
        act.getSupportFragmentManager().beginTransaction().add(R.id.tab_video, fragment).commitNow();
        final WebphoneFragment.WebphoneJsInterface page = (WebphoneFragment.WebphoneJsInterface) shadowOf(fragment.webView).getJavascriptInterface("AndroidWebphoneJsInterface");
        Thread bridge = new Thread(() -> page.jstoandroidEvents("[HANGUP]_1"));
        bridge.start();
        bridge.join();
        idle(8000);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void videoCallRefusesBadArgumentsAndPrivateServerWithoutRtcServer() {
        SipSettings.rtcServer = "http://127.0.0.1:1/webphone";
        assertFalse(stack.API_VideoCall(" ", R.id.tab_video, act));
        assertFalse(stack.API_VideoCall("1002", -1, act));
        SipSettings.rtcServer = "";
        assertFalse(stack.API_VideoCall("1002", R.id.tab_video, act));
        idle(0);
        assertNull(shown());
    }

    @Test
    public void pageGetsCameraOnlyForItsOwnOrigin() throws Exception {
        GVideo video = videoCallFromRecents();
        final StringBuilder answers = new StringBuilder();
        for (String origin : new String[] {providerUrl("/"), "https://elsewhere.example/"}) {
            shadowOf(video.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.append("grant ").append(resources[0]).append(';');
                }

                public void deny() {
                    answers.append("deny;");
                }
            });
            idle(0);
        }
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + ";deny;", answers.toString());
    }

    /** A call whose offer has video (1001 adds an m=video line to its SDP) rings 1002 as a video call; answered, its video is the peer's. */
    @Test
    public void engineSeesTheVideoOfACall() throws Exception {
        final SipStack a = CallTest.registered("1001"), b = CallTest.registered("1002");
        try {
            a.GetPhone().sdpFields.add("m=video 5004 RTP/AVP 96");
            assertTrue(a.API_Call(-1, "1002"));
            assertTrue(waitUntil(() -> b.API_IsIncomingVideo()));
            b.GetPhone().acceptVideo();
            assertTrue(waitUntil(() -> b.GetPhone().getVideoRtpAddress().length() > 0));
            assertEquals(a.GetPhone().localAddress + ":5004", b.GetPhone().getVideoRtpAddress());
            assertEquals("RTP/AVP", b.GetPhone().getVideoContainer());
            assertEquals(96, b.GetPhone().videoEndpoint().getVideoPayload());
            assertFalse(b.API_IsIncomingVideo());
        } finally {
            a.API_Stop(true, false, 0);
            b.API_Stop(true, false, 0);
        }
    }
}
