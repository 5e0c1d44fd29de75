package common.ui;

/**
 * Flags about the screens' lifecycle.
 */
public class ActivityState {
    /** Set when the dialer fragment is destroyed. */
    public static boolean phoneDestroyed = false;
}
