package lib.sip;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * One SIP account: server, credentials, caller ID and registration options.
 */
public class SipAccount {
    public SipSettings common;
    public String serverAddress = "";
    public String proxyAddress = "";
    public String realm = "";
    public String sipUsername = "";
    public String password = "";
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

    public String getUsername() {
        return sipUsername;
    }

    public String getServer() {
        return serverAddress;
    }

    /** The account's name for lists and messages (modes 2 and 3). */
    public String getDisplayText(int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A one-line description for the log. */
    public String getDescription() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the account has what registration needs. */
    public boolean isValid() {
        throw new UnsupportedOperationException("not written yet");
    }
}
