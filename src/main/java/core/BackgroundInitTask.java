package core;

import android.content.Context;

import com.lanmelio.mizudroid.app.PhoneService;

import lib.core.AppCore;

/**
 * Start-up initialiser run on its own thread when a sign-up screen opens before the app was
 * initialised; initialized tells the screens it has already run.
 */
public class BackgroundInitTask extends Thread {
    public static boolean initialized = false;

    public Context context;
    /** Whether the phone service is to be started when it does not run yet. */
    public boolean startPhoneService;
    /** Who started it: 9 the sign-up screen, 8 its older version. */
    public int caller;

    public BackgroundInitTask(Context context, boolean startPhoneService, int caller) {
        this.context = context;
        this.startPhoneService = startPhoneService;
        this.caller = caller;
    }

    @Override
    public void run() {
        try {
            initialized = true;
            // with no context given, the one the screen left in AppCore (initActivity)
            Context ctx = context != null ? context : AppCore.getInstance().context;
            if (startPhoneService && PhoneService.instance == null && ctx != null) AppCore.getInstance().startPhoneService(ctx, "backgroundinit " + caller);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "backgroundinit (" + caller + ")", e);
        }
    }
}
