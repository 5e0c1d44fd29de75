package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's settings, state, log and notification object ("common" of WebPhone).
 */
public class SipSettings {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers
}
