package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.FileOutputStream;

import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job A7, new user sign-up, through NewUserSignup, NewUserReg and SmsCodeVerify. The sign-ups go to the
 * provider HTTP stand-in (stubs/ProviderServer.java); PhoneService runs as TabAct would have started it
 * (it starts the SIP stack: run under the SIP lock).
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserSignupTest {
    ServiceController<PhoneService> service;
    /** A username no earlier run of the stand-in has seen. */
    String user = "u" + System.currentTimeMillis();

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        SipSettings.brandId = 0;
    }

    @After
    public void tearDown() {
        SipSettings.brandId = 0;
        if (service != null) service.destroy();
    }

    /** Saves the template, starts PhoneService and opens the screen. */
    <T extends android.app.Activity> T open(Class<T> screen, String template) throws Exception {
        AppCore.getInstance().saveSetting("new_user_reg_uri", template);
        service = Robolectric.buildService(PhoneService.class).create();
        T act = Robolectric.buildActivity(screen).setup().get();
        idle();
        return act;
    }

    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    static void type(android.app.Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    static boolean toasted(String part) {
        idle();
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part);
    }

    @Test
    public void showsTheRowsTheTemplateAsksFor() throws Exception {
        NewUserSignup act = open(NewUserSignup.class, "http://127.0.0.1/signup?username=USERNAME&password=PASSWORD&email=EMAIL&phone=PHONE");
        assertEquals(View.VISIBLE, act.usernameLayout.getVisibility());
        assertEquals(View.VISIBLE, act.passwordLayout.getVisibility());
        assertEquals(View.VISIBLE, act.emailLayout.getVisibility());
        assertEquals(View.VISIBLE, act.phoneNumberLayout.getVisibility());
        assertEquals(View.GONE, act.fullNameLayout.getVisibility());
        assertEquals(View.GONE, act.addressLayout.getVisibility());

        AppCore.getInstance().saveSetting("new_user_reg_uri", "http://127.0.0.1/signup?u=USERNAME&DISPLAYFIELDS=username,lastname&EXTRAFIELDCAPTION=Code&EXTRAFIELDKEY=XCODE");
        act = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        assertEquals(View.VISIBLE, act.lastNameLayout.getVisibility());
        assertEquals(View.VISIBLE, act.extraLayout.getVisibility());
        assertEquals(View.GONE, act.passwordLayout.getVisibility());
    }
}
