package lib.sip;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import lib.core.AppCore;

/**
 * One SIP account: server, credentials, caller ID and registration options.
 */
public class SipAccount {
    public SipSettings common;
    /** The account's name in the engine (API_AddAccount, ACCOUNT notifications); AccountManager.add gives one. */
    public String profile = "";
    public String serverAddress = "";
    public String proxyAddress = "";
    public String realm = "";
    public String sipUsername = "";
    public String password = "";
    /** The A1 hash (md5 of user:realm:password) given instead of a password, or "". */
    public String passwordHash = "";
    public String callerId = "";
    public String displayName = "";
    /** Registration interval in seconds; 0 or less: not set. */
    public long registerInterval = -1;
    /** 0 UDP, 1 and 7 TCP, 2 TLS, 3 WS, 4 WSS, 5 HTTP, 6 TCPS, 8 TAuto, -1 not set. */
    public int transport = -1;
    public boolean enabled = true;
    /** 1 for the main account, 0 otherwise. */
    public int selected = 0;
    public boolean deleted = false;

    public SipAccount(SipSettings common) {
        this.common = common;
    }

    /** The user that registers: the SIP username, else the caller ID. */
    public String getUsername() {
        return sipUsername.length() > 0 ? sipUsername : callerId;
    }

    /** The account's server, else the provider's (the serveraddress setting). */
    public String getServer() {
        return serverAddress.length() > 0 ? serverAddress : AppCore.getInstance().getSetting("serveraddress", false);
    }

    /** The account's name: mode 0 the profile, 1 the user, 2 user@server, 3 a list row (the display name before user@server). */
    public String getDisplayText(int mode) {
        String address = getUsername() + "@" + getServer();
        switch (mode) {
            case 0: return profile;
            case 1: return getUsername();
            case 3: return displayName.length() > 0 ? displayName + " (" + address + ")" : address;
            default: return address;
        }
    }

    /** A one-line description for the log. */
    public String getDescription() {
        return profile + ": " + getDisplayText(2) + (proxyAddress.length() > 0 ? " via " + proxyAddress : "") + (enabled ? "" : ", disabled") + (selected > 0 ? ", main" : "");
    }

    /** Whether the account has what registration needs: a user and a server. */
    public boolean isValid() {
        return getUsername().length() > 0 && getServer().length() > 0;
    }
}
