/*
 * Shows the webphone page in a full-size WebView and bridges it to the native SIP stack.
 * onCreateView builds the layout and the WebView. onActivityCreated then reads the destination
 * argument and builds the page URL through SipStack. It also configures the WebView, installs the
 * console and permission handlers and the AndroidWebphoneJsInterface bridge, then loads the page.
 * Page events come in through WebphoneJsInterface and go to the phone's processJsEvent; native
 * code runs page script through callWebphoneFunction. The static instance points at the live
 * fragment so the delayed hangup removal can find it.
 */
package app.audio.vad;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmelio.mizudroid.sipstack.SipStack;
import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * Hosts a WebView that loads the webphone page for a call to destination, passes page events to
 * SipSettings and lets native code run page functions.
 */
public final class WebphoneFragment extends Fragment
{
    /**
     * Taken from the "destination" argument; it stays empty when there are no arguments.
     */
    public String destination="";
    /**
     * The page that is loaded, and also the reference origin for permission checks, so the
     * prefixed form stored below is what isWebphoneOrigin compares against.
     */
    public String webphoneUrl="";

    public WebView webView=null;
    public LinearLayout rootLayout=null;

    /**
     * Set in onCreate and onCreateView. onDestroy clears it only while it still points at this
     * fragment, so a newer fragment's reference is kept.
     */
    public static WebphoneFragment instance=null;

    public WebphoneFragment()
    {
        new Handler();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        SipSettings.getInstance().log(5, "EVENT, gvideo created", false);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch (Throwable e1){
            SipSettings.getInstance().logException(2, "gvideo onConfigurationChanged",e1);
        }
    }

    @Override
    public final void onPause()
    {
        // The lifecycle callbacks catch every Throwable and log it, so a failure in super or in
        // logging does not reach the framework.
        try
        {
            super.onPause();

            SipSettings.getInstance().log(5, "EVENT, gvideo paused", false);
        }
        catch (Throwable e1){
            SipSettings.getInstance().logException(2, "gvideo pause",e1);
        }
    }

    @Override
    public final void onResume()
    {
        try
        {
            super.onResume();

            SipSettings.getInstance().log(5, "EVENT, gvideo resumed", false);
        }
        catch (Throwable e1){
            SipSettings.getInstance().logException(2, "gvideo resume",e1);
        }
    }

    @Override
    public final void onStop()
    {
        try
        {
            super.onStop();

            SipSettings.getInstance().log(5, "EVENT, gvideo stopped", false);
        }
        catch (Throwable e1){
            SipSettings.getInstance().logException(2, "gvideo stop",e1);
        }
    }

    @Override
    public final void onDestroy() {
        try
        {
            super.onDestroy();
            if (instance==this) instance = null;
            SipSettings.getInstance().log(5, "EVENT, gvideo destroyed", false);
        }
        catch (Throwable e1){
            SipSettings.getInstance().logException(2, "gvideo destroy",e1);
        }
    }



    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            SipSettings.getInstance().log(3, "EVENT, gvideo onCreateView", false);
            instance=this;
            // If the fragment is not attached, requireActivity throws; the catch logs it and no
            // view is returned.
            LinearLayout root = new LinearLayout(requireActivity());
            webView = new WebView(requireActivity());

            // root gets FrameLayout params for its parent, while the WebView gets LinearLayout
            // params because its parent is root; both fill the available space.
            root.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            webView.setScrollContainer(false);

            root.addView(webView);
            this.rootLayout = root;
            return rootLayout;
        }
        catch (Throwable e1)
        {
            SipSettings.getInstance().logException(3, "phone onCreateView",e1);
            return null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    @JavascriptInterface
    public void onActivityCreated(Bundle savedInstanceState) {
        try
        {
            super.onActivityCreated(savedInstanceState);

            SipSettings.getInstance().log(5, "EVENT, gvideo started", false);

            final Bundle bundle = getArguments();
            if (bundle!=null) {
                destination=bundle.getString("destination", "");
            }

            // A new SipStack is created when GetObj returns null, so the URL can still be built.
            SipStack sipStack = SipStack.GetObj();
            if (sipStack == null) {
                sipStack = new SipStack();
            }
            webphoneUrl= sipStack.GetGUtilityObj().buildWebphoneUrl(destination, true);

            SipSettings.getInstance().log(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: "+destination, false);

            SipSettings.getInstance().log(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: "+webphoneUrl, false);

            // Clearing the cache, disk files included, makes each load fetch the page again.
            webView.clearCache(true);
            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Media may start without a tap, so call audio and video can play as soon as the page
            // runs them.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setSupportMultipleWindows(true);


            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage == null)
                        return false;
                    try {
                        // Null message or source text becomes empty, so the string building below
                        // cannot fail on them.
                        String message = consoleMessage.message()!=null?consoleMessage.message():"";
                        String sourceId = consoleMessage.sourceId()!=null?consoleMessage.sourceId():"";
                        int lineNumber = consoleMessage.lineNumber();
                        ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();

                        // Keeps only the last path segment, so "a/b/app.js" logs as "app.js"; when
                        // the only slash is at index 0, the text is left whole.
                        int lastIndex = sourceId.lastIndexOf("/");
                        if (lastIndex > 0)
                            sourceId = sourceId.substring(lastIndex + 1);


                        // Only ERROR becomes an ERROR log line; every other level, warnings
                        // included, is logged as EVENT, and all at level 5.
                        if (messageLevel.equals(ConsoleMessage.MessageLevel.ERROR))
                            SipSettings.getInstance().log(5, "ERROR, "+message+"; line: "+Integer.toString(lineNumber)+"; sourceId: "+sourceId+"; [RTCONSOLE]", false);
                        else
                            SipSettings.getInstance().log(5, "EVENT, "+message+"; line: "+Integer.toString(lineNumber)+"; sourceId: "+sourceId+"; [RTCONSOLE]", false);
                    } catch (Throwable e1) {
                        SipSettings.getInstance().logException(2, "gvideo onConsoleMessage", e1);
                        return false;
                    }

                    // Returning true tells the WebView the message was handled.
                    return true;
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    try {
                        Log.v("MZTES", "gvideo onPermissionRequest called");
                        // Only requests from the page's own scheme, host and port are granted; any
                        // other origin is denied and logged.
                        if (!isWebphoneOrigin(request.getOrigin())) {
                            SipSettings.getInstance().log(2, "WARNING, gvideo permission request denied for origin: " + request.getOrigin(), false);
                            request.deny();
                            return;
                        }
                        // The grant goes through runOnUiThread, which runs it at once when already
                        // on the UI thread and otherwise posts it.
                        requireActivity().runOnUiThread(new PermissionGrantTask(request));
                    } catch (Throwable e1) {
                        SipSettings.getInstance().logException(2, "gvideo onPermissionRequest", e1);
                    }
                }
            });

            SipSettings.getInstance().log(4, "EVENT, gvideo Javascript interface added", false);

            requireActivity();
            // Page script reaches the bridge under this name, and only its @JavascriptInterface
            // methods can be called.
            webView.addJavascriptInterface(new WebphoneJsInterface(), "AndroidWebphoneJsInterface");

            if (webphoneUrl != null && webphoneUrl.length() > 0) {
                if (webphoneUrl.indexOf("http:") != 0 && webphoneUrl.indexOf("https:") != 0) {
                    webphoneUrl = "https://" + webphoneUrl;
                }

                SipSettings.getInstance().log(4, "EVENT, gvideo load url (GET): " + webphoneUrl, false);

                webView.loadUrl(webphoneUrl);
            }
        }
        catch (Throwable e1)
        {
            SipSettings.getInstance().logException(2, "gvideo oncreate", e1);
        }
    }


    /**
     * The WebView calls these methods from its own background thread, not the UI thread, which is
     * why the hangup path posts its work to the main looper.
     */
    public final class WebphoneJsInterface
    {
        @JavascriptInterface
        public void jstoandroidEvents(final String message) {
            try {
                if ((message==null) || (message.length()<1)){
                    SipSettings.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: "+message, false);
                    return;
                }
                SipSettings.getInstance().log(3, "[JsToAdroid] "+message, false);

                // Messages containing "CDR," are logged a second time at level 1.
                if (message.indexOf("CDR,")>=0)
                    SipSettings.getInstance().log(1,message, false);

                if (message.indexOf("[HANGUP]_") >= 0) {
                    // Removal waits 8 seconds on the UI thread, then checks the state of instance
                    // at that moment, not when the hangup arrived, so a fragment already gone or
                    // hidden is left alone.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (instance!=null) {
                                    if (instance.isVisible()) {
                                        SipSettings.getInstance().log(2, "EVENT, Gvideo remove fragment from timer", false);

                                        // requireActivity belongs to the fragment whose bridge
                                        // received the hangup, not to instance; if that fragment
                                        // is detached it throws, and the catch logs it.
                                        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.remove(instance);
                                        transaction.commit();
                                    }
                                }
                            } catch (Throwable e1){
                                SipSettings.getInstance().logException(2, "Gvideo remove fragment from timer", e1);
                            }
                        }
                    }, 8000);
                    // Hangup messages stop here and are not passed on to processJsEvent.
                    return;
                }

                SipStack sipStack = SipStack.GetObj();
                if (sipStack == null) {
                    sipStack = new SipStack();
                }
                sipStack.GetGUtilityObj();

                try {
                    // Every other non-empty message goes to the phone, and a failure there is
                    // logged separately from failures in the checks above.
                    sipStack.GetPhone().processJsEvent(message);
                } catch (Throwable e2) {
                    SipSettings.getInstance().logException(2, "gutility jstoandroidEvents", e2);
                }

            } catch (Throwable e1) {
                SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e1);
            }
        }

        @JavascriptInterface
        public void jstoandroidPutToDebugLog(final String level, final String message) {
            try {
                // The level must be exactly one character. A digit such as "4" logs at level 4,
                // while a non-digit makes Integer.valueOf throw, and the catch logs the exception
                // instead of the message.
                if ((message==null) || (message.length()<1) || (level==null) || (level.length()!=1)) return;

                int dblevel=Integer.valueOf(level);
                if (dblevel<0) dblevel=3;

                SipSettings.getInstance().log(dblevel, message+"; [PTDBG]", false);

            } catch (Throwable e1) {
                SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e1);
            }
        }
    }

    private boolean isWebphoneOrigin(Uri origin)
    {
        if (origin == null || webphoneUrl == null || webphoneUrl.length() < 1) return false;
        Uri base = Uri.parse(webphoneUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(base) == effectivePort(origin);
    }

    /**
     * A missing port (-1) becomes 80 for http and 443 for any other scheme.
     */
    private static int effectivePort(Uri uri)
    {
        int port = uri.getPort();
        if (port >= 0) return port;
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }

    public final boolean callWebphoneFunction(final String function)
    {
        try{
            if (webView==null) {
                SipSettings.getInstance().log(2, "ERROR, call webphone function: "+function+"; webview is NULL", false);
                return false;
            }
            if (function==null || function.length()<1) {
                SipSettings.getInstance().log(2, "ERROR, call webphone function, invalid function: "+function, false);
                return false;
            }
            // The text runs as a javascript: URL, so it must be a complete script such as "f(1)".
            final String script = "javascript:"+function;
            SipSettings.getInstance().log(2, "EVENT, call webphone function: "+script, false);

            // The load is posted to the WebView's thread, so callers on any thread can use this
            // method. true means only that the script was queued, not that it ran.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.loadUrl(script);
                    } catch (Throwable e1) {
                        SipSettings.getInstance().logException(2, "gvideo call webphone function failed", e1);
                    }
                }
            });
            return true;
        }
        catch (Throwable e1) {
            SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e1);
        }
        return false;
    }


}
