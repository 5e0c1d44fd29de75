/*
 * Both callbacks act only in mode 1; any other mode falls back to WebChromeClient's default
 * behaviour. Console lines are written to the log at level 5 and tagged ERROR or EVENT by their
 * message level. A permission request whose origin does not match the scheme, host and port of the
 * GVideo's webphoneUrl is denied at once. A matching request is handed to PermissionGrantTask on
 * the activity's UI thread.
 */
package p.n7;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import app.audio.vad.PermissionGrantTask;

import com.lanmelio.mizudroid.sipstack.GVideo;
import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * GVideo's WebChromeClient (mode 1): logs the page's console messages and grants camera and
 * microphone only to the webphone page's own origin.
 */
public class VideoChromeClient extends WebChromeClient {
	public int mode;
	public GVideo video;

	public VideoChromeClient(int mode, GVideo video) {
		this.mode = mode;
		this.video = video;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		switch (mode) {
			case 1:
				if (consoleMessage == null)
					return false;
				try {
					String message = consoleMessage.message()!=null?consoleMessage.message():"";
					String sourceId = consoleMessage.sourceId()!=null?consoleMessage.sourceId():"";
					int lineNumber = consoleMessage.lineNumber();
					ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();

					// Keeps only the file name, so a source ending in "/js/app.js" is logged as
					// "app.js"; an index of 0 (a lone leading slash) or -1 leaves the id
					// unchanged.
					int lastIndex = sourceId.lastIndexOf("/");
					if (lastIndex > 0)
						sourceId = sourceId.substring(lastIndex + 1);

					if (messageLevel.equals(ConsoleMessage.MessageLevel.ERROR))
						SipSettings.getInstance().log(5, "ERROR, "+message+"; line: "+Integer.toString(lineNumber)+"; sourceId: "+sourceId+"; [RTCONSOLE]", false);
					else
						SipSettings.getInstance().log(5, "EVENT, "+message+"; line: "+Integer.toString(lineNumber)+"; sourceId: "+sourceId+"; [RTCONSOLE]", false);
				} catch (Throwable e) {
					SipSettings.getInstance().logException(2, "gvideo onConsoleMessage", e);
					return false;
				}
				// True reports the message as handled by this client; the catch above returns
				// false instead.
				return true;
		}
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		switch (mode) {
			case 1:
				try {
					if (!isWebphoneOrigin(request.getOrigin())) {
						SipSettings.getInstance().log(2, "WARNING, gvideo permission request denied for origin: " + request.getOrigin(), false);
						request.deny();
						return;
					}
					video.getActivity().runOnUiThread(new PermissionGrantTask(request));
				} catch (Throwable e) {
					SipSettings.getInstance().logException(2, "gvideo onPermissionRequest", e);
				}
				return;
		}
		super.onPermissionRequest(request);
	}

	private boolean isWebphoneOrigin(Uri origin) {
		String url = video.webphoneUrl;
		// With no webphoneUrl set, or a null origin, every request is denied.
		if (origin == null || url == null || url.length() < 1) return false;
		Uri base = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
				&& effectivePort(base) == effectivePort(origin);
	}

	/**
	 * A missing port (-1) becomes the scheme's default, 80 for http and 443 for any other scheme,
	 * so an origin written with :443 matches an https base with no port.
	 */
	private static int effectivePort(Uri uri) {
		int port = uri.getPort();
		if (port >= 0) return port;
		return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
	}
}
