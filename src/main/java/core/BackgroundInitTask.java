package core;

import android.content.Context;

/**
 * Start-up initialiser run on its own thread when a sign-up screen opens before the app was
 * initialised; initialized tells the screens it has already run.
 */
public class BackgroundInitTask extends Thread {
    public static boolean initialized = false;

    public Context context;
    public boolean flag;
    public int caller;

    public BackgroundInitTask(Context context, boolean flag, int caller) {
        this.context = context;
        this.flag = flag;
        this.caller = caller;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not written yet");
    }
}
