package lib.core;

/**
 * The app's singleton helper: logging, settings, screen styling and the phone service start.
 * Every screen reaches it through getInstance().
 */
public class AppCore {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers
}
