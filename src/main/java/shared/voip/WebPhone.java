package shared.voip;

/**
 * The VoIP engine behind SipStack: a SIP user agent with one Endpoint per line.
 */
public class WebPhone {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers
}
