package shared.voip;

import android.net.Uri;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * Helpers of the SDK; builds the WebRTC video page's address.
 */
public class GUtility {

	/**
	 * The webphone page on the RTC server (SipSettings.rtcServer), else on the SIP server's host; "/webphone" when
	 * the address has no path. Its parameters let the page register the engine's account (serveraddress,
	 * username, password) and call destination, with video or audio only.
	 */
	public String buildWebphoneUrl(String destination, boolean video) {
		SipSettings common = SipSettings.getInstance();
		WebPhone phone = common.phone();
		String server = common.sipServer();
		String user = phone != null && phone.username.length() > 0 ? phone.username : common.getParameter("sipusername");
		if (user.length() == 0) user = common.getParameter("username");
		String password = phone != null && phone.password.length() > 0 ? phone.password : common.getParameter("password");
		String page = SipSettings.rtcServer.length() > 0 ? SipSettings.rtcServer : WebPhone.hostOf(server);
		if (page.indexOf('/', page.indexOf("://") + 3) < 0) page += "/webphone";
		return page + "?serveraddress=" + Uri.encode(server) + "&username=" + Uri.encode(user) + "&password=" + Uri.encode(password)
				+ "&destination=" + Uri.encode(destination) + "&video=" + (video ? 1 : 0);
	}
}
