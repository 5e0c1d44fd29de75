package p.n7;

import android.webkit.WebSettings;

/**
 * WebView settings that exist from API level 26 on (GVideo applies them there).
 */
public class SettingsHelper {

	public static void configureApi26(WebSettings settings) {
		throw new UnsupportedOperationException("not written yet");
	}
}
