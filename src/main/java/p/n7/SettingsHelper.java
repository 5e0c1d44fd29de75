package p.n7;

import android.webkit.WebSettings;

/**
 * WebView settings that exist from API level 26 on (GVideo applies them there).
 */
public class SettingsHelper {

	/** Safe Browsing (on by default from 26) is turned off: the page is the provider's own, its check would only delay the call. */
	public static void configureApi26(WebSettings settings) {
		settings.setSafeBrowsingEnabled(false);
	}
}
