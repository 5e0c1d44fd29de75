package p.f3;

import com.lanmelio.mizudroid.sipstack.GVideo;
import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * A task posted to GVideo's WebView thread. Mode 21 loads a "javascript:" URL (runs a page function).
 */
public class DeferredRunnable implements Runnable {
	public GVideo video;
	public String script;
	public int mode;
	public boolean flag;

	public DeferredRunnable(GVideo video, String script, int mode, boolean flag) {
		this.video = video;
		this.script = script;
		this.mode = mode;
		this.flag = flag;
	}

	@Override
	public void run() {
		try {
			switch (mode) {
				case 21:
					video.webView.loadUrl(script);
					break;
			}
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "gvideo call webphone function failed", e);
		}
	}
}
