package callbacks;

/**
 * A permission-result callback: onPermissionGranted runs once the asked permission is granted.
 */
public abstract class AudioFocusBase {
    public abstract void onPermissionGranted();
}
