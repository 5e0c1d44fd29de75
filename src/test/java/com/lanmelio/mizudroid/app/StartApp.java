package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.core.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The app's start under Robolectric (README): seeds the app's settings from -Dsettings=name=value,...,
 * launches TabAct, starts the services that the app asked for (the Android host's part), prints the app's log,
 * writes its screen to target/tabact.png and stops the services. With -Dcall=user,password it also places a call from
 * the dialer to that user of the test SIP server, whose far end (a second SipStack) answers, writes target/call.png
 * and hangs up. Not part of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class StartApp {
    /** Replace Robolectric's TabHost shadows, which keep tabs out of the tab bar, so the real TabHost draws them. */
    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** As the host does for services: creates each service that the app asked for once, and starts it for each request. */
    @SuppressWarnings("unchecked")
    public static List<ServiceController<? extends Service>> startRequestedServices() throws Exception {
        Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<String, ServiceController<? extends Service>>();
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (!started.containsKey(name)) started.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            started.get(name).withIntent(intent).startCommand(0, 1);
        }
        return new ArrayList<ServiceController<? extends Service>>(started.values());
    }

    /** Lays out the activity's window at 480x800 and writes it as a PNG. */
    static void writeScreen(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " screen written to " + file);
    }

    /** The dialer calls the user; a SipStack registered as that user answers; the Call screen shows the call, then hangs up. */
    static void call(String user, String password) throws Exception {
        final com.lanmelio.mizudroid.sipstack.SipStack far = new com.lanmelio.mizudroid.sipstack.SipStack();
        far.API_Init(RuntimeEnvironment.getApplication());
        far.API_Start();
        far.API_Register("127.0.0.1", user, "", password, "", true);
        Phone.activeInstance.startCallActivity(user, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Call call = Robolectric.buildActivity(Call.class, intent).setup().get();
        waitUntil(() -> far.API_GetIncomingDisplay().length() > 0);
        far.API_Accept();
        waitUntil(() -> PhoneService.instance.sipStack.API_GetStatus(1).equals("Speaking"));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("call: " + PhoneService.instance.sipStack.API_GetLineDetails(1) + ", " + PhoneService.instance.sipStack.API_RTPStat(1));
        writeScreen(call, "target/call.png");
        call.findViewById(R.id.call_hangup).performClick();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !PhoneService.callHistory.isEmpty();
        });
        System.out.println("call log: " + PhoneService.callHistory.get(0));
        far.API_Stop(true, false, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        for (String pair : System.getProperty("settings", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) AppCore.getInstance().saveSetting(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        // the contacts provider stand-in of stubs/ plays the device's phonebook
        Robolectric.setupContentProvider(stubs.ContactsProvider.class, stubs.ContactsProvider.AUTHORITY);
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceController<? extends Service>> services = startRequestedServices();
        final PhoneService service = PhoneService.instance;
        if (service != null && service.sipStack.GetPhone().username.length() > 0) {
            waitUntil(() -> service.sipStack.GetCommonObj().regState >= 2);
        }
        writeScreen(act, "target/tabact.png");
        // the dialer's first-run check runs 2 s after the start: a first run (no account) opens its screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            Activity shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            writeScreen(shown, "target/" + shown.getClass().getSimpleName().toLowerCase() + ".png");
        }
        String[] callee = System.getProperty("call", "").split(",");
        if (service != null && callee.length == 2) call(callee[0], callee[1]);
        for (ServiceController<? extends Service> controller : services) controller.destroy();
        if (service != null) waitUntil(() -> service.sipStack.GetPhone().stackState >= 9);
    }
}
