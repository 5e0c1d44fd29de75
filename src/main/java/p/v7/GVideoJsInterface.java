/*
 * Page events are logged, and CDR lines are copied to the level-1 log as well. A hangup event then
 * schedules a delayed fragment removal; any other event is passed to the current WebPhone's
 * processJsEvent. Debug lines are accepted only with a one-character level. Both methods catch
 * every Throwable, so nothing is thrown back into the page's JavaScript.
 */
package p.v7;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.lanmelio.mizudroid.sipstack.GVideo;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import shared.voip.WebPhone;

/**
 * Methods the video page calls as window.AndroidWebphoneJsInterface.*: page events (notification
 * lines) go to the engine, page log lines to the log. The WebView calls them on a background thread.
 */
public class GVideoJsInterface {
	public GVideo video;

	public GVideoJsInterface(GVideo video) {
		this.video = video;
	}

	@JavascriptInterface
	public void jstoandroidEvents(final String message) {
		try {
			if ((message==null) || (message.length()<1)){
				SipSettings.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: "+message, false);
				return;
			}
			SipSettings.getInstance().log(3, "[JsToAdroid] "+message, false);

			if (message.indexOf("CDR,")>=0)
				SipSettings.getInstance().log(1, message, false);

			// A hangup event is not forwarded to the WebPhone. The Handler on the main looper
			// moves the removal off the WebView's background thread onto the UI thread.
			if (message.indexOf("[HANGUP]_") >= 0) {
				// The fragment is removed 8 seconds later if it is still shown then.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// GVideo.instance is read when the timer fires, not when it is
							// scheduled, so the instance shown at that moment is the one checked.
							GVideo instance = GVideo.instance;
							if (instance!=null) {
								if (instance.getActivity() != null && instance.isAdded() && !instance.isHidden() && instance.getView() != null && instance.getView().getWindowToken() != null && instance.getView().getVisibility() == View.VISIBLE) {
									SipSettings.getInstance().log(2, "EVENT, Gvideo remove fragment from timer", false);
									instance.getActivity().getSupportFragmentManager().beginTransaction().remove(instance).commit();
								}
							}
						} catch (Throwable e){
							SipSettings.getInstance().logException(2, "Gvideo remove fragment from timer", e);
						}
					}
				}, 8000);
				return;
			}

			try {
				// A null phone drops the event without a log line.
				WebPhone phone = SipStack.GetObj().GetPhone();
				if (phone != null)
					phone.processJsEvent(message);
			} catch (Throwable e) {
				SipSettings.getInstance().logException(2, "gutility jstoandroidEvents", e);
			}
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e);
		}
	}

	@JavascriptInterface
	public void jstoandroidPutToDebugLog(final String level, final String message) {
		try {
			// The level must be exactly one character: "3" passes, while "10" or "" return
			// silently. A non-digit such as "x" makes Integer.valueOf throw, and the catch below
			// logs it.
			if ((message==null) || (message.length()<1) || (level==null) || (level.length()!=1)) return;

			int dblevel=Integer.valueOf(level);
			if (dblevel<0) dblevel=3;

			SipSettings.getInstance().log(dblevel, message+"; [PTDBG]", false);
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidPutToDebugLog", e);
		}
	}
}
