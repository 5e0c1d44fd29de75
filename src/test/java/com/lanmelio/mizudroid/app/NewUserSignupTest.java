/*
 * Tests the sign-up screens from start to finish under Robolectric. Most tests save a registration
 * URL template into the app settings, start PhoneService and build the screen. They then type into
 * its fields, tap its buttons and check the toast, the next started activity, the saved settings
 * or the log. Requests are answered off the main thread, so the tests poll with waitUntil and
 * drain the main looper inside the condition through idle(). AppCore's settings and
 * SipSettings.brandId are static and shared between tests, so setUp and tearDown reset the brand
 * and tearDown destroys the service.
 */
package com.lanmelio.mizudroid.app;

import static com.lanmelio.mizudroid.sipstack.SipStackTest.providerUrl;
import static com.lanmelio.mizudroid.sipstack.SipStackTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import lib.core.AppCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * New user sign-up, through NewUserSignup, NewUserReg and SmsCodeVerify. The sign-ups go to the
 * provider HTTP stand-in (stubs/ProviderServer.java); PhoneService runs as TabAct would have started it
 * (it starts the SIP stack: run under the SIP lock).
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserSignupTest {
    /**
     * Set by open(); it stays null in a test that never calls open(), which is why tearDown checks
     * it before destroying.
     */
    ServiceController<PhoneService> service;
    /** A username no earlier run of the stand-in has seen. */
    String user = "u" + System.currentTimeMillis();

    @Before
    public void setUp() {
        // Sends android.util.Log output to standard out so request logs show in the test output;
        // ShadowLog.getLogs still collects them for the assertions that search the log.
        ShadowLog.stream = System.out;
        // AppCore reads and writes settings through this context, so it must be set before open()
        // saves the template.
        AppCore.getInstance().context = RuntimeEnvironment.getApplication();
        // The brand is static: tests that set 53 or 57 would otherwise leak into later tests, so
        // it is cleared both before and after each test.
        SipSettings.brandId = 0;
    }

    @After
    public void tearDown() {
        SipSettings.brandId = 0;
        if (service != null) service.destroy();
    }

    /** Saves the template, starts PhoneService and opens the screen. */
    <T extends android.app.Activity> T open(Class<T> screen, String template) throws Exception {
        // Saved before the screen is built because the screen reads the template while it is
        // created; showsTheRowsTheTemplateAsksFor changes the setting and must rebuild the
        // activity to see other rows.
        AppCore.getInstance().saveSetting("new_user_reg_uri", template);
        // Only create() is driven, with no start command.
        service = Robolectric.buildService(PhoneService.class).create();
        T act = Robolectric.buildActivity(screen).setup().get();
        // Runs what setup() posted to the main looper, so the screen is settled before the test
        // types into it.
        idle();
        return act;
    }

    static boolean idle() {
        // The main looper is paused under Robolectric, so this runs only the tasks already due
        // without moving the clock; returning true lets it be chained with && inside a waitUntil
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    static void type(android.app.Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /** Types a username and password and taps Create. */
    static void create(android.app.Activity act, String user, String password) {
        type(act, R.id.username, user);
        type(act, R.id.password, password);
        act.findViewById(R.id.create).performClick();
    }

    static boolean toasted(String part) {
        idle();
        // The latest toast is null until one is shown, hence the null check; contains() lets a
        // message with extra text around the expected part still match.
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part);
    }

    @Test
    public void showsTheRowsTheTemplateAsksFor() throws Exception {
        // The row visibility follows the placeholders in the query: USERNAME, PASSWORD, EMAIL and
        // PHONE appear, so those rows show, while no name or address placeholder is present, so
        // those rows are gone.
        NewUserSignup act = open(NewUserSignup.class, "http://127.0.0.1/signup?username=USERNAME&password=PASSWORD&email=EMAIL&phone=PHONE");
        assertEquals(View.VISIBLE, act.usernameLayout.getVisibility());
        assertEquals(View.VISIBLE, act.passwordLayout.getVisibility());
        assertEquals(View.VISIBLE, act.emailLayout.getVisibility());
        assertEquals(View.VISIBLE, act.phoneNumberLayout.getVisibility());
        assertEquals(View.GONE, act.fullNameLayout.getVisibility());
        assertEquals(View.GONE, act.addressLayout.getVisibility());

        // DISPLAYFIELDS lists the rows to show, and the EXTRAFIELD keys add a captioned extra row;
        // with no PASSWORD placeholder the password row stays hidden. Only the activity is rebuilt
        // because the service from open() is still running.
        AppCore.getInstance().saveSetting("new_user_reg_uri", "http://127.0.0.1/signup?u=USERNAME&DISPLAYFIELDS=username,lastname&EXTRAFIELDCAPTION=Code&EXTRAFIELDKEY=XCODE");
        act = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        assertEquals(View.VISIBLE, act.lastNameLayout.getVisibility());
        assertEquals(View.VISIBLE, act.extraLayout.getVisibility());
        assertEquals(View.GONE, act.passwordLayout.getVisibility());
    }

    @Test
    public void validationMessagesNameTheRule() throws Exception {
        // With this setting at "1", a two-letter name fails with err_msg_9 followed by the minimum
        // length, 3.
        AppCore.getInstance().saveSetting("longusername", "1");
        NewUserSignup act = open(NewUserSignup.class, "http://127.0.0.1/signup?username=USERNAME&password=PASSWORD&email=EMAIL");
        type(act, R.id.username, "ab");
        act.findViewById(R.id.create).performClick();
        assertTrue(toasted(act.getString(R.string.err_msg_9) + " 3"));

        // Once "abc" passes the length rule, the next check fails with err_msg_5; the password
        // field is still empty at this point.
        type(act, R.id.username, "abc");
        act.findViewById(R.id.create).performClick();
        assertTrue(toasted(act.getString(R.string.err_msg_5)));

        type(act, R.id.password, "secret");
        // "bob@" has nothing after the @, so the email rule gives err_msg_8.
        type(act, R.id.email, "bob@");
        act.findViewById(R.id.create).performClick();
        assertTrue(toasted(act.getString(R.string.err_msg_8)));
        AppCore.getInstance().saveSetting("longusername", "");
    }

    @Test
    public void pictureStartsTheCameraAndMailsThePhoto() throws Exception {
        NewUserSignup act = open(NewUserSignup.class, "http://127.0.0.1/signup?username=USERNAME");
        // isShown() is true only if the view and all its ancestors are visible.
        assertTrue(act.findViewById(R.id.picture).isShown());
        act.findViewById(R.id.picture).performClick();
        // The picture button asks for confirmation first, and the positive button goes on to the
        // camera.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        // The camera result comes back under this request code, which receiveResult below replays.
        assertEquals(199, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera gets a content Uri to write into, not a file Uri; pictureFile is the file
        // behind it.
        assertEquals("content", ((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        assertNotNull(act.pictureFile);

        // the camera wrote the photo: the mail chooser gets it as a content Uri
        try (FileOutputStream out = new FileOutputStream(act.pictureFile)) {
            // A few bytes make the photo file non-empty before the result is delivered.
            out.write(new byte[] {1, 2, 3});
        }
        // receiveResult matches the earlier started-for-result intent and delivers RESULT_OK,
        // after which the screen starts the mail chooser.
        shadowOf(act).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // A chooser intent wraps the real send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("content", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void signUpWithAPhoneNumberChecksTheSmsCodeThenRegistersTheAccount() throws Exception {
        // providerUrl points the template at the test's local provider server.
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/signup?username=USERNAME&password=PASSWORD&phone=PHONE"));
        type(act, R.id.phone_number, "+3612345678");
        create(act, user, "secret5");
        // The sign-up request runs in the background, so this polls, draining the main looper each
        // time, until the screen finishes itself.
        assertTrue(waitUntil(() -> idle() && act.isFinishing()));
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(SmsCodeVerify.class.getName(), started.getComponent().getClassName());
        // the code that the stand-in sent by SMS (its answer's sms_code), as the user reads it
        String code = AppCore.extractField(started.getStringExtra("smsverify_answer"), "sms_code:");
        // The code is passed as the failure message so a wrong format shows what came back.
        assertTrue(code, code.matches("[0-9]{4}"));

        // Built with the same intent so the verify screen gets the server's answer extra.
        SmsCodeVerify verify = Robolectric.buildActivity(SmsCodeVerify.class, started).setup().get();
        // A leading "0" makes a five-digit wrong code; the screen shows err_msg_sms_code and stays
        // open.
        type(verify, R.id.sms_code, "0" + code);
        verify.findViewById(R.id.verify).performClick();
        assertTrue(toasted(verify.getString(R.string.err_msg_sms_code)));
        assertFalse(verify.isFinishing());

        type(verify, R.id.sms_code, code);
        verify.findViewById(R.id.verify).performClick();
        // The right code finishes the screen at once, without waiting, and the credentials are
        // already saved when it does.
        assertTrue(verify.isFinishing());
        assertEquals(user, AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("secret5", AppCore.getInstance().getSetting("password", false));
        assertTrue(AppCore.getInstance().getSetting("userid", false).length() > 0);
        // PhoneService registers the saved account at once: the engine's registration is the new user's
        assertTrue(waitUntil(() -> user.equals(service.get().sipStack.GetPhone().username)));
    }

    @Test
    public void signUpSavesTheAnsweredCredentialsAndFinishes() throws Exception {
        // The query also asks for the email, full name, address and the forgotten-password
        // question, and each one fills a row or stays empty.
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/signup?username=USERNAME&password=PASSWORD&email=EMAIL&name=NAME&addr=ADDRESS&q=FORGOTPASSWORDQUESTION"));
        type(act, R.id.email, "bob@example.org");
        type(act, R.id.full_name, "Bob Smith");
        type(act, R.id.address, "1 Main St");
        create(act, user, "secret1");
        assertTrue(waitUntil(() -> idle() && act.isFinishing()));
        assertTrue(toasted("account " + user + " created"));
        assertEquals(user, AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("secret1", AppCore.getInstance().getSetting("password", false));
        assertTrue(AppCore.getInstance().getSetting("userid", false).length() > 0);
        // registrationUri holds the filled URL: "1 Main St" is form-encoded as "1+Main+St", and
        // the question placeholder becomes empty because no field filled it.
        assertTrue(NewUserSignup.registrationUri.endsWith("&addr=1+Main+St&q="));
        // The typed full name is saved as the display name.
        assertEquals("Bob Smith", AppCore.getInstance().getSetting("displayname", false));
        // the request's log lines leave the password out
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("=secret1")));
    }

    @Test
    public void postDataGoesAsTheRequestsBody() throws Exception {
        // the stand-in reads the username from the body, finds no password and says so
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/signup?POSTDATA=username=USERNAME"));
        create(act, user, "secret8");
        // The answer comes back asynchronously as a toast, so the test polls for it.
        assertTrue(waitUntil(() -> toasted("the password needs at least 6 characters")));
    }

    @Test
    public void refusedSignUpShowsTheServersError() throws Exception {
        // "abcd1" has five characters, so the server rejects it and its message is shown while the
        // screen stays open.
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/signup?username=USERNAME&password=PASSWORD&ERRORSTRING=refused"));
        create(act, user, "abcd1");
        assertTrue(waitUntil(() -> toasted("the password needs at least 6 characters")));
        assertFalse(act.isFinishing());
    }

    @Test
    public void brand53AccountTypeShowsTheDidRequestsFailure() throws Exception {
        // The brand is set before open() so that the screen takes this brand's flow; tearDown
        // resets it.
        SipSettings.brandId = 53;
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/signup?username=USERNAME"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The brand's dialog offers account types, and the standard one is picked.
        dialog.findViewById(R.id.btn_standard).performClick();
        // the DID request's URL is a blanked literal: its failure is shown
        assertTrue(waitUntil(() -> toasted("HttpRequest exception")));
        // After the failed request the custom DID row is shown.
        assertEquals(View.VISIBLE, act.customDidLayout.getVisibility());
    }

    @Test
    public void brand57SendsTheXmlRpcCreateAccount() throws Exception {
        SipSettings.brandId = 57;
        NewUserSignup act = open(NewUserSignup.class, providerUrl("/xmlrpc"));
        create(act, user, "secret3");
        // The logged answer must contain the i_account member; polling the log is needed because
        // the request runs in the background.
        assertTrue(waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("newuser_sippy) answer") && l.msg.contains("<name>i_account</name>"))));
    }

    @Test
    public void olderScreenSignsUpAndFinishes() throws Exception {
        // The older screen uses the same field ids, so the same create() helper works for it.
        NewUserReg act = open(NewUserReg.class, providerUrl("/signup?username=USERNAME&password=PASSWORD&name=NAME&q=FORGOTPASSWORDQUESTION"));
        type(act, R.id.full_name, "Bob Smith");
        create(act, user, "secret4");
        assertTrue(waitUntil(() -> idle() && act.isFinishing()));
        // Settings.httpAnswer holds the server's answer text, checked here for the new
        // sip_username.
        assertTrue(Settings.httpAnswer.contains("sip_username:" + user));
        // The question placeholder is filled with an empty value, just as on the newer screen.
        assertTrue(NewUserReg.requestUri.endsWith("&q="));
        assertEquals("Bob Smith", AppCore.getInstance().getSetting("displayname", false));
    }

    @Test
    public void olderScreenShowsAFailedSignUpAndStaysOpen() throws Exception {
        NewUserReg act = open(NewUserReg.class, providerUrl("/signup?username=USERNAME&password=PASSWORD"));
        create(act, user, "abcd1");
        assertTrue(waitUntil(() -> toasted("the password needs at least 6 characters")));
        // a secure request that can't connect
        AppCore.getInstance().saveSetting("new_user_reg_uri", "https://127.0.0.1:9/signup?username=USERNAME");
        // Each tap reads the saved template again, so the changed https URL is used for this
        // attempt.
        act.findViewById(R.id.create).performClick();
        // The failure to connect comes back as a toast that starts with this error text.
        assertTrue(waitUntil(() -> toasted("ERROR, newuser CreateUserHttp")));
        assertFalse(act.isFinishing());
    }

    @Test
    @Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
    public void firstRunWithoutAccountOpensTheSignUpWhenItsUrlIsSet() {
        // A sign-up URL is set, so the first-run check opens NewUserSignup rather than the
        // accounts screen.
        AppCore.getInstance().saveSetting("new_user_reg_uri", "http://127.0.0.1/signup?username=USERNAME");
        AppCore.accounts = new ArrayList();
        // State 0 makes TabAct run its first-run account check; it is static, so it must be reset
        // before building the activity.
        TabAct.accountCheckState = 0;
        TabAct act = Robolectric.buildActivity(TabAct.class).setup().get();
        // Moves the paused clock on 2000 ms so the delayed first-run check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(NewUserSignup.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
