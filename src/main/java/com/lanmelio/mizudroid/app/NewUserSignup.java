/*
 * Builds a sign-up form from a stored registration URI template: onCreate chooses which fields to
 * show, createAccount checks the typed values, puts them into the template's placeholders and
 * starts a CreateUserThread that sends the filled URI over HTTP or HTTPS. The thread posts the
 * reply to the static threadHandler on the handler's looper. threadHandler checks the reply
 * against error and success markers read from the template, pulls out the user id, names and SIP
 * credentials, saves them as settings, and then either opens SmsCodeVerify or shows a status toast
 * and finishes. Static fields carry the last typed values and the current activity between the
 * form, the thread and the handler. handleHttpResponse parses the JSON or text answers for dynamic
 * accounts, country lists, form fields and DID number lists.
 */
package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import lib.core.AppCore;
import core.BackgroundInitTask;
import core.PictureDialogOkListener;

public class NewUserSignup extends MyBaseActivity {
    /**
     * Static so that the static threadHandler, CreateUserThread, hidePassword and onActivityResult
     * can all read the values from the last create press. createAccount overwrites them on each
     * press, even one that then fails a check. fullName, phoneNumber, address, country, birthday,
     * gender and the two forgot-password fields are URL-encoded in place once the checks pass, so
     * after that "Ann Lee" is held as "Ann+Lee". username, password and email stay as typed.
     */
    public static String username = "";
    public static String password = "";
    public static String email = "";
    public static String fullName = "";
    public static String firstName = "";
    public static String lastName = "";
    public static String phoneNumber = "";
    public static String address = "";
    public static String country = "";
    public static String birthday = "";
    public static String gender = "";
    public static String forgotPasswordQuestion = "";
    public static String forgotPasswordAnswer = "";
    /**
     * The template with every placeholder filled in; createAccount hands it to the thread as its
     * url. getRegistrationUri() instead returns the unfilled stored template, and that is the one
     * threadHandler reads its marker parameters from.
     */
    public static String registrationUri = "";
    /**
     * The activity from the latest onCreate. onDestroy clears it only while it still points to the
     * activity being destroyed, so an older activity being torn down cannot wipe a newer one.
     * threadHandler uses it for toasts, for starting SmsCodeVerify and for finishing.
     */
    public static NewUserSignup instance;
    /**
     * Rebuilt by the get_new_user_form_fields branch. Each element is an ArrayList<String> of six
     * entries in a fixed order: name, displayName, type, value, mandatory, validation. It is reset
     * to an empty list before the error checks, so a failed load leaves an empty list rather than
     * the previous one.
     */
    public static ArrayList formFields;

    /**
     * Read by onActivityResult when request 199 returns OK. It must already name the captured
     * image, in a place that the "<package>.files" FileProvider serves, or getUriForFile throws
     * and only a log line results.
     */
    public File pictureFile;

    /**
     * Bound in onCreate. createAccount reads the text of every one of these whatever its
     * visibility, so a view missing from the layout makes the create press end in the catch with
     * only a log line.
     */
    public EditText usernameInput = null;
    public EditText passwordInput = null;
    public EditText emailInput = null;
    public EditText fullNameInput = null;
    public EditText firstNameInput = null;
    public EditText lastNameInput = null;
    public EditText phoneNumberInput = null;
    public EditText addressInput = null;
    public EditText countryInput = null;
    public EditText birthdayInput = null;
    public EditText genderInput = null;
    public EditText extraInput = null;
    public EditText forgotPasswordQuestionInput = null;
    public EditText forgotPasswordAnswerInput = null;

    /**
     * Each field has a label layout and an input layout, and onCreate makes both VISIBLE together.
     * createAccount checks a field only when its input layout is VISIBLE, so visibility decides
     * both what the user sees and which rules apply.
     */
    public LinearLayout usernameLabelLayout = null;
    public LinearLayout usernameLayout = null;
    public LinearLayout passwordLabelLayout = null;
    public LinearLayout passwordLayout = null;
    public LinearLayout passwordVerifyLabelLayout = null;
    public LinearLayout verifyPasswordLayout = null;
    /**
     * customDidLayout is shown by the newuserdid answer, which then makes customDidInput visible
     * for a single number or customDidSpinner for a comma list. createAccount takes the phone
     * number from whichever is visible, and the spinner is read second, so it wins if both are
     * visible.
     */
    public LinearLayout customDidLayout = null;
    public EditText customDidInput = null;
    public Spinner customDidSpinner = null;
    public LinearLayout emailLabelLayout = null;
    public LinearLayout emailLayout = null;
    public LinearLayout fullNameLabelLayout = null;
    public LinearLayout fullNameLayout = null;
    public LinearLayout firstNameLabelLayout = null;
    public LinearLayout firstNameLayout = null;
    public LinearLayout lastNameLabelLayout = null;
    public LinearLayout lastNameLayout = null;
    public LinearLayout phoneNumberLabelLayout = null;
    public LinearLayout phoneNumberLayout = null;
    public LinearLayout addressLabelLayout = null;
    public LinearLayout addressLayout = null;
    public LinearLayout countryLabelLayout = null;
    public LinearLayout countryLayout = null;
    public LinearLayout birthdayLabelLayout = null;
    public LinearLayout birthdayLayout = null;
    public LinearLayout genderLabelLayout = null;
    public LinearLayout genderLayout = null;

    public LinearLayout extraLabelLayout = null;
    public LinearLayout extraLayout = null;

    public LinearLayout forgotPasswordQuestionLabelLayout = null;
    public LinearLayout forgotPasswordQuestionLayout = null;
    public LinearLayout forgotPasswordAnswerLabelLayout = null;
    public LinearLayout forgotPasswordAnswerLayout = null;
    /**
     * Shown while a CreateUserThread runs. It is hidden first thing in threadHandler for every
     * message, and also in onDestroy.
     */
    public RelativeLayout progressLayout = null;
    /**
     * Made visible only when the privacy_policy_uri resource is non-blank. While it is visible,
     * createAccount refuses to go on until the checkbox is ticked.
     */
    public LinearLayout privacyPolicyLayout = null;
    public CheckBox privacyPolicyCheckBox = null;

    /**
     * Parallel lists filled by the get_new_user_countrylist answer. Index 0 of both is an empty
     * entry, and the same index in each list refers to the same country: names ["", "A"] go with
     * codes ["", "X"].
     */
    public ArrayList countryNames = null;
    public ArrayList countryCodes = null;

    /**
     * URL-decodes a fixed string as UTF-8 and trims it. On any throwable it logs at level 2 and
     * returns an empty string, so callers never get null.
     */
    public static String GetUriSecondNU() {
        try {
            return URLDecoder.decode("", "UTF-8").trim();
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup GetUriSecondNU", th);
            return "";
        }
    }

    /**
     * Chooses a branch by the action name that came with the answer, and each branch reads its own
     * format: JSON for newuser_dynamic, the country list and the form fields, plain text for
     * newuserdid. Any other action does nothing. An exception in any branch ends in the single
     * catch at the bottom and is only logged, and fields already changed keep their new values.
     */
    public final void handleHttpResponse(String response, String action) {
        // Starts as the whole response; the newuserdid branch cuts it down to the text after
        // "phonenumber".
        String answer = response;
        try {
            boolean isDynamic = action.equals("newuser_dynamic");
            String loginPassword = "";
            if (isDynamic) {
                // An "error" field with any text stops here, before anything is saved: the text is
                // shown as a toast and the activity stays open.
                String error = AppCore.getInstance().getJsonString(response, "error");
                if (error.length() > 0) {
                    showToast(error);
                    return;
                }
                int brandId = SipSettings.brandId;
                try {
                    // Expects {"data":{"Login":...,"Password":...}}. A missing key throws into the
                    // inner catch, which logs and skips the saves, but finish() below still runs.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    String login = data.getString("Login");
                    String pass = data.getString("Password");
                    if (login == null)
                        login = "";
                    if (pass != null)
                        loginPassword = pass;
                    // Both settings are written even when empty, overwriting earlier values.
                    // newAccountReady is set only when both are non-empty.
                    AppCore.getInstance().saveSetting("sipusername", login);
                    AppCore.getInstance().saveSetting("password", loginPassword);
                    if (login.length() > 0 && loginPassword.length() > 0)
                        Settings.newAccountReady = true;
                } catch (Throwable th) {
                    AppCore.getInstance().logException(2, "newusersignup HttpResponseHandler newuser_dynamic parse response", th);
                }
                // Reached after a good parse and after a parse failure alike, but never after an
                // "error" answer.
                finish();
            } else if (action.equals("get_new_user_countrylist")) {
                // An answer containing "HttpRequest exception" is treated as a failed request: a
                // toast is shown and the lists are left as they were.
                if (response.indexOf("HttpRequest exception") >= 0) {
                    showToast("Can't load country list.");
                    return;
                }
                // Only brand 50 parses the list. For any other brand the answer is ignored and the
                // lists keep their earlier value, which is null before the first load.
                if (SipSettings.brandId == 50) {
                    // Expected shape: {"error":"","data":[{"n":name,"c":code},...]}. A missing
                    // "data" or "error" key throws to the outer catch, which only logs.
                    JSONObject root = new JSONObject(response);
                    JSONArray data = root.getJSONArray("data");
                    String error = root.getString("error");
                    if (error != null && error.length() > 0) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler rec error: " + error);
                        showToast(error);
                        return;
                    }
                    if (data == null || data.length() < 1) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler data is NULL");
                        showToast("Can't load country list.");
                        return;
                    }
                    // The lists are replaced, not appended to, and start with a blank pair that
                    // gives an empty first choice. Items lacking "n" or "c" are skipped as a
                    // whole, which keeps the indices paired: data [{"n":"A","c":"X"},{"n":"B"}]
                    // gives names ["","A"] and codes ["","X"].
                    countryNames = new ArrayList<>();
                    countryCodes = new ArrayList<>();
                    countryNames.add("");
                    countryCodes.add("");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if (item != null && item.length() >= 1 && item.has("n") && item.has("c")) {
                            String name = item.getString("n");
                            String code = item.getString("c");
                            if (name == null)
                                name = "";
                            countryNames.add(name);
                            countryCodes.add(code);
                        }
                    }
                }
            } else if (action.equals("get_new_user_form_fields")) {
                // Cleared before the failure checks below, so every early return leaves an empty
                // list.
                formFields = new ArrayList<>();
                if (response.indexOf("HttpRequest exception") >= 0) {
                    showToast("Can't load fileds. Please try again later.");
                    return;
                }
                // Only brand 50 parses fields. Expected shape:
                // {"error":"","data":{"fields":[...]}}; a missing key throws to the outer catch.
                if (SipSettings.brandId == 50) {
                    JSONObject root = new JSONObject(response);
                    JSONObject data = root.getJSONObject("data");
                    String error = root.getString("error");
                    if (error != null && error.length() > 0) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler rec error: " + error);
                        showToast(error);
                        return;
                    }
                    if (data == null) {
                        AppCore.getInstance().log(3, "ERROR, newusersignup httpresponsehandler data is NULL");
                        showToast("Can't load form.");
                        return;
                    }
                    JSONArray fields = data.getJSONArray("fields");
                    // An empty fields array returns with formFields empty and no toast.
                    if (fields == null || fields.length() < 1)
                        return;
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject field = fields.getJSONObject(i);
                        // A field object needs all six keys. If any one is missing, that field is
                        // skipped without a message and the loop goes on.
                        if (field != null && field.length() >= 1 && field.has("name")
                                && field.has("displayName") && field.has("type") && field.has("value")
                                && field.has("mandatory") && field.has("validation")) {
                            String name = field.getString("name");
                            String displayName = field.getString("displayName");
                            String type = field.getString("type");
                            String defValue = field.getString("value");
                            String mandatory = field.getString("mandatory");
                            String validation = field.getString("validation");
                            // Each of the six values is logged at level 2, the default value
                            // included.
                            AppCore.getInstance().log(2, "name: " + name);
                            AppCore.getInstance().log(2, "displayName: " + displayName);
                            AppCore.getInstance().log(2, "type: " + type);
                            AppCore.getInstance().log(2, "defvalue: " + defValue);
                            AppCore.getInstance().log(2, "mandatory: " + mandatory);
                            AppCore.getInstance().log(2, "validation: " + validation);
                            AppCore.getInstance().log(2, "----------------------------------");
                            if (name == null)
                                name = "";
                            if (displayName == null)
                                displayName = "";
                            if (type == null)
                                type = "";
                            if (defValue == null)
                                defValue = "";
                            if (mandatory == null)
                                mandatory = "";
                            if (validation == null)
                                validation = "";
                            // add(index, ...) in the order 0 to 5 gives the same result as
                            // appending. Readers of formFields rely on these positions.
                            ArrayList<String> entry = new ArrayList<>();
                            entry.add(0, name);
                            entry.add(1, displayName);
                            entry.add(2, type);
                            entry.add(3, defValue);
                            entry.add(4, mandatory);
                            entry.add(5, validation);
                            formFields.add(entry);
                        }
                    }
                }
            } else if (action.equals("newuserdid")) {
                // The DID area is shown before the answer is checked, so it stays visible even
                // when the answer is rejected below.
                customDidLayout.setVisibility(View.VISIBLE);
                String answerLow = response.toLowerCase();
                // Accepted only when the answer is non-empty, has no "error" in any letter case,
                // and contains "OK" (case-sensitive) and "phonenumber". "OK phonenumber is
                // 123,456" passes.
                if (response.length() >= 1 && answerLow.indexOf("error") < 0 && response.indexOf("OK") >= 0 && response.indexOf("phonenumber") >= 0) {
                    int pos = response.indexOf("phonenumber");
                    // If "phonenumber" stands at index 0, answer stays whole. Otherwise pos + 11
                    // skips the eleven letters of "phonenumber": in "OK phonenumber is 123,456"
                    // the index is 3, pos becomes 14 and answer is " is 123,456".
                    if (pos > 0) {
                        pos += 11;
                        answer = response.substring(pos);
                    }
                    // Removes every "is" in the text, not just the word, then trims: " is 123,456"
                    // becomes "123,456". Text without a comma goes into the single text field;
                    // text with one is split into the spinner.
                    String numbers = answer.replace("is", "").trim();
                    if (numbers.indexOf(",") < 0) {
                        customDidInput.setVisibility(View.VISIBLE);
                        customDidInput.setText(numbers);
                    } else {
                        customDidSpinner.setVisibility(View.VISIBLE);
                        // split drops trailing empty pieces and the loop removes the remaining
                        // blank ones: "123,,456," gives ["123","","456"] and then ["123","456"].
                        // The i-- after a removal makes the loop look at the element that moved
                        // into slot i. Entries are not trimmed; createAccount trims the selected
                        // one.
                        ArrayList<String> list = new ArrayList<>(Arrays.asList(numbers.split(",")));
                        // A text made only of commas, such as ",", splits into no elements and
                        // takes the error toast.
                        if (list.size() > 0) {
                            // drop empty entries
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i) == null || list.get(i).trim().length() < 1) {
                                    list.remove(i);
                                    i--;
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            customDidSpinner.setAdapter(adapter);
                        } else {
                            AppCore.getInstance().log(2, "ERROR, Cannot create DID number list");
                            showToast("ERROR, Cannot create DID number list");
                        }
                    }
                } else {
                    // Any answer that fails the test is logged at level 1 and shown as it is in a
                    // toast.
                    AppCore.getInstance().log(1, "ERROR,newusersignup HttpResponseHandler: " + response);
                    showToast(response);
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup HttpResponseHandler", th);
        }
    }

    /**
     * Sends url and delivers the reply to threadHandler; url and action must be set before
     * start(). The HTTPS path is taken when "https:" appears anywhere in url, in any letter case,
     * and the plain path otherwise. The URI parameters POSTDATA and CONTENTTYPE inside url choose
     * a POST body and a Content-Type header. The message carries "action", "result" and, when the
     * answer asks for an SMS check, "start_smsverify"; on an exception "result" holds an error
     * text instead.
     */
    public final class CreateUserThread extends Thread {
        /**
         * The full request text. POSTDATA and CONTENTTYPE are read out of it with
         * AppCore.getUriParameter.
         */
        public String url = "";
        /**
         * Passed back unchanged in the message bundle. "finishactivity" makes threadHandler close
         * the activity once a successful answer has been handled.
         */
        public String action = "";

        @Override
        public final void run() {

            if (url.toLowerCase().indexOf("https:") >= 0) {
                this.setName("CreateUserHttps");
                AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") secure https: " + hidePassword(url));

                String loginname = username;

                String postdata = "";
                HttpsURLConnection connection = null;
                BufferedReader reader = null;
                // Progress marker that the exception log reports. The secure path uses 2 to 46 and
                // the plain path 100 to 143, so one number tells both the path and how far it got.
                int step = 2;
                try {
                    postdata = AppCore.getUriParameter(url, "POSTDATA");
                    URL dst_url = null;

                    if (postdata != null && postdata.length() > 2) {
                        String humanreadable_url = url;

                        if (humanreadable_url.indexOf("?") > 0)
                            humanreadable_url = humanreadable_url.substring(0, humanreadable_url.indexOf("?"));

                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure POST URI: " + humanreadable_url);
                        dst_url = new URL(humanreadable_url);
                    } else {
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest secure GET URI: " + hidePassword(url));
                        dst_url = new URL(url);
                    }

                    step = 3;
                    connection = (HttpsURLConnection) dst_url.openConnection();
                    step = 4;

                    // CONTENTTYPE is optional; without it, no Content-Type header is set here.
                    String contenttype_txt = AppCore.getUriParameter(url, "CONTENTTYPE");

                    if (contenttype_txt != null && contenttype_txt.length() > 0)
                        connection.setRequestProperty("Content-Type", contenttype_txt);

                    DataOutputStream output = null;
                    OutputStream os = null;
                    if (postdata != null && postdata.length() > 2) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        // The body is sent as UTF-8 bytes, so "é" takes two bytes.
                        byte[] postData = postdata.getBytes("UTF-8");
                        step = 10;

                        os = connection.getOutputStream();
                        step = 11;
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method POST with data: " + hidePassword(postdata));

                        // With no output stream, nothing is written and the request goes on
                        // without a body.
                        if (os == null) {
                            step = 12;
                            AppCore.getInstance().log(2, "ERROR,newusersignup HttpRequest secure add POST data OutputStream is NULL");
                        } else {
                            step = 14;
                            try {
                                output = new DataOutputStream(os);
                                step = 15;
                                output.write(postData);
                            } catch (Throwable th) {
                                AppCore.getInstance().logException(2, "newusersignup HttpRequest secure prepare POST data", th);
                            }
                        }

                        step = 17;
                        // Both streams are flushed and closed before the response is read, which
                        // ends the request body.
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                        if (os != null)
                            os.close();
                    } else {
                        step = 21;
                        connection.setRequestMethod("GET");
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method GET");
                    }

                    step = 22;
                    // Connect timeout 12 s and read timeout 25 s. A timeout throws to the catch,
                    // which posts the error message.
                    connection.setConnectTimeout(12000);
                    step = 23;
                    connection.setReadTimeout(25000);
                    step = 31;

                    connection.connect();
                    step = 32;

                    // HttpURLConnection.getInputStream throws for status codes of 400 and above,
                    // so such replies go to the catch and their body is never read. Lines are
                    // decoded with the platform default charset.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuffer buf = new StringBuffer("");
                    String sep = System.getProperty("line.separator");
                    step = 34;

                    String readlin = null;
                    int j = 0;
                    // Empty lines are dropped and each kept line is followed by the system line
                    // separator, so "a\n\nb" becomes "a"+sep+"b"+sep. Reading stops after
                    // 1,000,000 lines and keeps what was read.
                    while ((readlin = reader.readLine()) != null) {
                        j++;

                        if (j > 1000000) {
                            step = 36;
                            AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest secure max read exceeded");
                            break;
                        }

                        step = 35;
                        if (readlin.length() > 0)
                            buf.append(readlin + sep);
                    }

                    step = 40;
                    reader.close();
                    connection.disconnect();
                    step = 41;

                    // The answer is also stored in Settings.httpAnswer. The field must not be null
                    // at this point, since synchronizing on null throws and the catch then reports
                    // an error even though an answer arrived.
                    synchronized (Settings.httpAnswer) {
                        Settings.httpAnswer = buf.toString();
                    }
                    AppCore.getInstance().log(4, "EVENT, newusersignup HttpRequest secure answer: " + buf.toString());
                    step = 42;

                    // what is 0 for success and failure alike, and handleMessage never reads it;
                    // only the result text tells the two apart.
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    msg.what = 0;

                    bundle.putString("action", this.action);
                    bundle.putString("result", buf.toString());
                    // An answer with the code of an SMS check (sms_code:) opens SmsCodeVerify.
                    if (buf.toString().replace("\"", "").indexOf("sms_code:") >= 0)
                        bundle.putString("start_smsverify", "true");
                    step = 43;

                    step = 45;

                    msg.setData(bundle);
                    step = 46;

                    // threadHandler was built with the no-argument Handler constructor, so it runs
                    // messages on the looper of the thread that first initialised this class.
                    // handleMessage changes views, so that must be the main thread.
                    threadHandler.sendMessage(msg);

                    // Nulled so that the finally block does not disconnect or close them a second
                    // time.
                    connection = null;
                    reader = null;
                } catch (Throwable th) {
                    // step in the log names the last step reached before the failure.
                    AppCore.getInstance().logException(3, "newusersignup HttpRequest secure (" + step + ") " + hidePassword(url), th);
                    // Error texts contain "ERROR", so threadHandler's error test catches them and
                    // shows them as a toast.
                    try {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 0;
                        // Sent with the same action as a success, so the handler still runs, hides
                        // the progress bar and shows the error.
                        bundle.putString("result", "ERROR, newuser CreateUserHttps exception");

                        bundle.putString("action", this.action);

                        msg.setData(bundle);
                        threadHandler.sendMessage(msg);
                    } catch (Throwable th2) {
                    }
                } finally {
                    // Releases whatever was not already released, ignoring any failure so that it
                    // cannot hide the outcome that was already reported.
                    if (connection != null)
                        try {
                            connection.disconnect();
                        } catch (Throwable th) {
                        }
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (Throwable th) {
                        }
                }
            } else {
                // Plain-HTTP path with the same flow, but it also turns caching off, follows
                // redirects and calls getResponseCode() before connect().
                String postdata = "";
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                int step = 100;
                try {
                    this.setName("CreateUserHttp");

                    step = 102;
                    postdata = AppCore.getUriParameter(url, "POSTDATA");
                    URL dst_url = null;
                    // Same POST detection and cut at the first "?" as the secure path.
                    if (postdata != null && postdata.length() > 2) {
                        String humanreadable_url = url;

                        if (humanreadable_url.indexOf("?") > 0)
                            humanreadable_url = humanreadable_url.substring(0, humanreadable_url.indexOf("?"));

                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: "+action+") POST URI: "+humanreadable_url);
                        dst_url = new URL(humanreadable_url);
                    } else {
                        AppCore.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: "+action+") GET URI: "+hidePassword(url));
                        dst_url = new URL(url);
                    }

                    step=103;
                    connection = (HttpURLConnection) dst_url.openConnection();
                    step=104;
                    // Step 105 in the log shows that a Content-Type header was being set.
                    String contenttype_txt = AppCore.getUriParameter(url, "CONTENTTYPE");
                    if (contenttype_txt != null && contenttype_txt.length() > 0)
                    {
                        step=105;
                        connection.setRequestProperty("Content-Type", contenttype_txt);
                    }

                    step=106;
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(25000);

                    step=107;
                    // setDefaultUseCaches changes the default for URLConnections opened later in
                    // the process, not just this one; setUseCaches turns caching off for this
                    // request.
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);

                    step=110;
                    connection.setAllowUserInteraction(false);
                    step=111;
                    connection.setInstanceFollowRedirects(true);
                    step=112;
                    // Input stays enabled for reading the reply; output is enabled further down
                    // only for POST.
                    connection.setDoOutput(false);
                    connection.setDoInput(true);

                    step=113;
                    // setRequestMethod and setDoOutput must come before getOutputStream, because
                    // that call opens the connection.
                    if (postdata != null && postdata.length() > 2) {
                        step=114;
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        byte[] postData =  postdata.getBytes("UTF-8");

                        OutputStream os;
                        step=115;
                        os = connection.getOutputStream();
                        step=116;
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest set method POST with data: "+hidePassword(postdata));

                        DataOutputStream output = null;
                        if (os == null) {
                            step=117;
                            AppCore.getInstance().log(2, "ERROR,newusersignup HttpPostRequest add data OutputStream is NULL");
                        }
                        else
                        try {
                            output = new DataOutputStream(os);
                            // A failed write is logged with step 121, and the request goes on
                            // without a full body.
                            output.write(postData);
                        } catch (Throwable th) {
                            step=121;
                            AppCore.getInstance().logException(2,"newusersignup HttpPostRequest prepare data",th);
                        }

                        step=122;
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                        if (os != null)
                            os.close();
                    } else {
                        step=124;
                        connection.setRequestMethod("GET");
                        AppCore.getInstance().log(2, "EVENT,newusersignup HttpRequest set method GET");
                    }

                    step=125;
                    // getResponseCode() sends the request and waits for the status, throwing if it
                    // fails. Its result is not used, and the connect() that follows finds the
                    // connection already open.
                    connection.getResponseCode();
                    step=126;
                    connection.connect();

                    step=131;
                    // As on the secure path, a status of 400 or above throws here and the reply
                    // body is not read.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    step=134;
                    StringBuffer buf = new StringBuffer("");
                    String sep = System.getProperty("line.separator");

                    String readlin = null;
                    int j = 0;
                    step=135;
                    while ((readlin = reader.readLine()) != null) {
                        j++;

                        if (j > 1000000) {
                            step = 136;
                            AppCore.getInstance().log(5, "EVENT, newusersignup HttpRequest max read exceeded");
                            break;
                        }

                        if (readlin.length() > 0)
                            buf.append(readlin + sep);
                    }

                    // Released right away and nulled so that finally skips them; a failure is
                    // ignored so the answer is still delivered.
                    try {
                        reader.close();
                        reader = null;
                    } catch (Throwable th) {
                    }

                    try {
                        connection.disconnect();
                        connection = null;
                    } catch (Throwable th) {
                    }

                    step=138;
                    // Stores the answer in Settings.httpAnswer; a null there throws and goes to
                    // the catch, as on the secure path.
                    synchronized (Settings.httpAnswer) {
                        Settings.httpAnswer = buf.toString();
                        step=139;
                    }

                    AppCore.getInstance().log(4, "EVENT, newusersignup HttpRequest answer: "+buf.toString());

                    step=140;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    msg.what = 0;

                    bundle.putString("action", action);
                    bundle.putString("result", buf.toString());
                    // Same sms_code: test as the secure path, after removing double quotes.
                    if (buf.toString().replace("\"", "").indexOf("sms_code:") >= 0)
                        bundle.putString("start_smsverify", "true");
                    step=141;

                    step=143;

                    msg.setData(bundle);
                    threadHandler.sendMessage(msg);

                } catch (Throwable th) {
                    // Logged at level 2 here, whereas the secure path logs at level 3.
                    AppCore.getInstance().logException(2,"newusersignup CreateUser HTTP request ("+step+") "+hidePassword(url),th);

                    try {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 0;
                        bundle.putString("result", "ERROR, newusersignup CreateUserHttp exception");
                        bundle.putString("action", action);

                        msg.setData(bundle);
                        threadHandler.sendMessage(msg);
                    }
                    catch (Throwable th2)
                    {
                    }
                } finally {
                    if (connection != null)
                        try {
                            connection.disconnect();
                        } catch (Throwable th) {
                        }
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (Throwable th) {
                        }
                }
            }
        }
    }

    /**
     * Handles each reply from CreateUserThread in a fixed order: hide the progress bar, give up on
     * a missing bundle, classify the reply as failure or success using the template's ERRORSTRING
     * and SUCCESSSTRING, pull out and save fields, then either open the SMS check or show a toast,
     * and finally finish when the action was "finishactivity". The markers come from the stored
     * template at the time the reply is handled, not from the URL that was sent.
     */
    public static Handler threadHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            String action = "";
            try {
                Bundle bundle = msg.getData();
                // Hidden before anything else, so the bar also clears on a missing bundle and on a
                // failure.
                if (instance != null && instance.progressLayout != null) instance.progressLayout.setVisibility(View.GONE);
                if (bundle == null) {
                    AppCore.getInstance().log(3, "ERROR, newusersignup threadHandler Bundle is NULL");
                    return;
                }
                action = bundle.getString("action");

                // Removing double quotes lets JSON keys such as "message": match the searched text
                // message: in the lookups below.
                String smsverifyAnswer = bundle.getString("result");
                smsverifyAnswer = smsverifyAnswer != null ? smsverifyAnswer : "";
                smsverifyAnswer = smsverifyAnswer.replace("\"","");

                String smsverifyAnswerLow = smsverifyAnswer.toLowerCase();

                String postdata = NewUserSignup.getRegistrationUri();

                // ERRORSTRING is compared case-insensitively, as a substring of the answer.
                String errorstring = AppCore.getUriParameter(postdata, "ERRORSTRING");
                errorstring = errorstring!=null ? errorstring : "";
                errorstring = errorstring.toLowerCase();

                String status = "";

                String usernameTxt = "";
                String passwordTxt = "";

                // The text after "message:", else after "msg:", else the whole answer. It becomes
                // the toast on failure and on success alike.
                status = AppCore.extractField(smsverifyAnswer, "message:");
                if (status == null || status.length() < 1)
                    status = AppCore.extractField(smsverifyAnswer, "msg:");

                if (status == null || status.trim().length() < 1)
                    status = smsverifyAnswer;

                // A failure is an empty answer, one containing "error" in any case, or one
                // containing the template's ERRORSTRING. "Error: user exists" is shown as a toast
                // and the handler returns before any save, and without finishing even for
                // "finishactivity".
                if (smsverifyAnswer.length()<1 || smsverifyAnswerLow.indexOf("error")>=0 || (errorstring.length() > 0 && smsverifyAnswerLow.indexOf(errorstring) >= 0))
                {
                    AppCore.getInstance().log(2, "ERROR, New user creation failed: "+smsverifyAnswer);
                    AppCore.getInstance().log(1, "ERROR,"+status);
                    instance.showToast(status);
                    return;
                }

                // When SUCCESSSTRING is set, the answer must contain it (case-insensitively) or
                // the handler stops with the status toast. When it is not set, any answer that
                // passed the error test counts as a success.
                String successstring = AppCore.getUriParameter(postdata, "SUCCESSSTRING");
                successstring = successstring!=null ? successstring : "";
                successstring = successstring.toLowerCase();

                if (successstring.length() > 0) {
                    boolean containssuccess = smsverifyAnswerLow.indexOf(successstring) >= 0 ? true : false;

                    if (containssuccess == false) //nem tartalmazza a varazsszot
                    {
                        AppCore.getInstance().log(1, "ERROR,"+status);
                        AppCore.getInstance().log(2, "ERROR, New user creation failed, does not contain SUCCESSSTRING"+smsverifyAnswer);
                        instance.showToast(status);
                        return;
                    }
                    else
                    {
                        AppCore.getInstance().log(1, "EVENT,"+status);
                        AppCore.getInstance().log(2, "EVENT, New user creation SUCCEDED"+smsverifyAnswer);
                    }
                }

                // "true" only when the answer contained sms_code:.
                String start_smsverify = bundle.getString("start_smsverify");

                // The user id is taken from "user_id:", else "userid:", and saved as the "userid"
                // setting at once, in the SMS path as well.
                String sv_userid = AppCore.extractField(smsverifyAnswer, "user_id:");
                if(sv_userid==null || sv_userid.length()<1)
                    sv_userid = AppCore.extractField(smsverifyAnswer, "userid:");
                if(sv_userid!=null && sv_userid.length()>0)
                    AppCore.getInstance().saveSetting("userid",sv_userid);

                String uidbegin = AppCore.getUriParameter(postdata,"USERID_BEGIN");
                String uidend = AppCore.getUriParameter(postdata,"USERID_END");
                String unbegin = AppCore.getUriParameter(postdata,"USERNAME_BEGIN");
                String unend = AppCore.getUriParameter(postdata,"USERNAME_END");
                String pwbegin = AppCore.getUriParameter(postdata,"PASSWORD_BEGIN");
                String pwend = AppCore.getUriParameter(postdata,"PASSWORD_END");
                String cibegin = AppCore.getUriParameter(postdata,"CALLERID_BEGIN");
                String ciend = AppCore.getUriParameter(postdata,"CALLERID_END");
                String nabegin = AppCore.getUriParameter(postdata,"NAME_BEGIN");
                String naend = AppCore.getUriParameter(postdata,"NAME_END");
                String mabegin = AppCore.getUriParameter(postdata,"EMAIL_BEGIN");
                String maend = AppCore.getUriParameter(postdata,"EMAIL_END");

                if (mabegin.length()>0 && maend.length() > 0 && smsverifyAnswer.indexOf(mabegin) >= 0 && smsverifyAnswer.indexOf(maend)>0) {
                    String email = smsverifyAnswer.substring(smsverifyAnswer.indexOf(mabegin) + mabegin.length(), smsverifyAnswer.indexOf(maend));
                    AppCore.getInstance().saveSetting("email",email);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW email saved: "+email);
                }

                if (nabegin.length()>0 && naend.length() > 0 && smsverifyAnswer.indexOf(nabegin) >= 0 && smsverifyAnswer.indexOf(naend)>0) {
                    String name = smsverifyAnswer.substring(smsverifyAnswer.indexOf(nabegin) + nabegin.length(), smsverifyAnswer.indexOf(naend));
                    AppCore.getInstance().saveSetting("name",name);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW name saved: "+name);
                }

                // The caller id is saved under the "username" setting, which is separate from
                // "sipusername".
                if (cibegin.length()>0 && ciend.length() > 0 && smsverifyAnswer.indexOf(cibegin) >= 0 && smsverifyAnswer.indexOf(ciend)>0) {
                    String callerid = smsverifyAnswer.substring(smsverifyAnswer.indexOf(cibegin) + cibegin.length(), smsverifyAnswer.indexOf(ciend));
                    AppCore.getInstance().saveSetting("username",callerid);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW callerid saved: " + callerid);

                }

                // A USERID span overwrites the userid that was saved from user_id: above.
                if (uidbegin.length()>0 && uidend.length() > 0 && smsverifyAnswer.indexOf(uidbegin) >= 0 && smsverifyAnswer.indexOf(uidend)>0) {
                    String userid = smsverifyAnswer.substring(smsverifyAnswer.indexOf(uidbegin) + uidbegin.length(), smsverifyAnswer.indexOf(uidend));
                    AppCore.getInstance().saveSetting("userid", userid);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW userid saved: " + userid);
                }

                // Username and password spans are not saved here; they go into the checks and
                // fallbacks below.
                if (unbegin.length()>0 && unend.length() > 0 && smsverifyAnswer.indexOf(unbegin) >= 0 && smsverifyAnswer.indexOf(unend)>0)
                    usernameTxt = smsverifyAnswer.substring(smsverifyAnswer.indexOf(unbegin) + unbegin.length(), smsverifyAnswer.indexOf(unend));

                if (pwbegin.length()>0 && pwend.length() > 0 && smsverifyAnswer.indexOf(pwbegin) >= 0 && smsverifyAnswer.indexOf(pwend)>0)
                    passwordTxt = smsverifyAnswer.substring(smsverifyAnswer.indexOf(pwbegin) + pwbegin.length(), smsverifyAnswer.indexOf(pwend));

                // Fallback keys in order: sip_username, sipusername, username, each searched
                // without a colon. A null result ends as "".
                if(usernameTxt==null || usernameTxt.length()<1)usernameTxt = AppCore.extractField(smsverifyAnswer, "sip_username");
                if(usernameTxt==null || usernameTxt.length()<1)usernameTxt = AppCore.extractField(smsverifyAnswer, "sipusername");
                if(usernameTxt==null || usernameTxt.length()<1)usernameTxt = AppCore.extractField(smsverifyAnswer, "username");
                if(usernameTxt == null) usernameTxt = "";

                if(passwordTxt==null || passwordTxt.length()<1)passwordTxt = AppCore.extractField(smsverifyAnswer, "sip_password");
                if(passwordTxt==null || passwordTxt.length()<1)passwordTxt = AppCore.extractField(smsverifyAnswer, "sippassword");
                if(passwordTxt==null || passwordTxt.length()<1)passwordTxt = AppCore.extractField(smsverifyAnswer, "password");
                if(passwordTxt == null) passwordTxt = "";

                // When SMS verification follows, nothing is saved here because the credentials
                // travel in the intent. Otherwise the extracted values are saved when the reply
                // has them; else what createAccount stored stays.
                if (usernameTxt.length() > 0 && (start_smsverify == null || !start_smsverify.equals("true"))) {
                    AppCore.getInstance().saveSetting("sipusername", usernameTxt);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW username saved: "+usernameTxt);
                }
                if (passwordTxt.length() > 0 && (start_smsverify == null || !start_smsverify.equals("true"))) {
                    AppCore.getInstance().saveSetting("password", passwordTxt);
                    AppCore.getInstance().log(2,"EVENT,newusersignup VerifyThreadHandler NEW password saved");
                }
                // As in the JSON answer's branch: with both credentials saved, PhoneService registers the new account.
                if (usernameTxt.length() > 0 && passwordTxt.length() > 0 && (start_smsverify == null || !start_smsverify.equals("true")))
                    Settings.newAccountReady = true;

                // For the SMS intent only, empty values fall back to what the user typed; these
                // fallbacks are never saved.
                if(usernameTxt.length()<1)usernameTxt = username;
                if(passwordTxt.length()<1)passwordTxt = password;

                // SMS path: opens SmsCodeVerify with the credentials, the answer without quotes
                // and the user id, and shows no status toast.
                if (start_smsverify != null && start_smsverify.equals("true")) {
                    Intent verifyIntent = new Intent(instance, SmsCodeVerify.class);
                    verifyIntent.putExtra("username", usernameTxt);
                    verifyIntent.putExtra("password", passwordTxt);
                    verifyIntent.putExtra("smsverify_answer", smsverifyAnswer);
                    verifyIntent.putExtra("smsverify_userid", sv_userid);
                    instance.startActivity(verifyIntent);
                } else {
                    if (status.length() > 0 && instance != null) {
                        AppCore.getInstance().log(2, "EVENT, newusersignup threadHandler display status message: "+status);
                        instance.showToast(status);
                    }
                }

                // Finishes only for the "finishactivity" action that createAccount uses, and only
                // after the success checks above have passed.
                if (action != null && action.equals("finishactivity"))
                    instance.finish();
            } catch (Throwable th) {

                AppCore.getInstance().logException(2, "newusersignup threadHandler", th);
            }
        }
    };

    /**
     * Stores the time of each touch or key in PhoneService.lastUserInteractionTime.
     * elapsedRealtime counts from boot, time asleep included, and does not move when the wall
     * clock is changed.
     */
    @Override
    public final void onUserInteraction() {
        try {

            PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "newusersignup onUserInteraction", th);
        }
    }

    /**
     * Clears instance only if it still names this activity, so that threadHandler stops reaching a
     * destroyed screen.
     */
    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
            if (instance == this)
                instance = null;
            if (progressLayout != null) progressLayout.setVisibility(View.GONE);
            PhoneService.activityOpen = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup destroyed", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onDestroy", th);
        }
    }

    /**
     * onStop, onPause and onDestroy clear PhoneService.activityOpen; onCreate, onResume and
     * onRestart set it.
     */
    @Override
    public final void onStop() {
        try {
            super.onStop();
            PhoneService.activityOpen = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup stopped", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onStop", th);
        }
    }

    @Override
    public final void onPause() {
        try {
            super.onPause();
            PhoneService.activityOpen = false;
            AppCore.getInstance().logEvent("EVENT, newusersignup paused", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onPause", th);
        }
    }

    /**
     * Brand 53 shows the account type dialog on every resume, so coming back from another screen
     * shows it again.
     */
    @Override
    public final void onResume() {
        try {
            super.onResume();


            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();

            PhoneService.activityOpen = true;

            AppCore.getInstance().logEvent("EVENT, newusersignup resumed", 5);

            if (SipSettings.brandId == 53)
            {
                showAccountTypeDialog();
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onResume", th);
        }
    }

    @Override
    public final void onRestart() {
        try {
            super.onRestart();

            PhoneService.activityOpen = true;

            AppCore.getInstance().logEvent("EVENT, newusersignup restarted", 5);
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onRestart", th);
        }
    }

    /**
     * Passes the memory level and this screen's tag to PhoneService when a service instance
     * exists; otherwise only the superclass handles it.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        PhoneService service = PhoneService.instance;
        if (service != null)
            service.handleTrimMemory(level,
                    "newusersignup");

    }

    /**
     * A long toast centred vertically. Callers in this class reach it from the main thread: UI
     * callbacks, threadHandler and handleHttpResponse.
     */
    public final void showToast(String aText) {
        try {
            Context context = this;
            Toast toast = Toast.makeText(context, aText, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup ShowToast", th);
        }
    }

    /**
     * Calls finish() only when the activity is not already finishing.
     */
    public final void closeActivity() {
        try {
            if (this.isFinishing() == false)
                this.finish();
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup CloseNewUser", th);
        }
    }

    /**
     * Runs only for request 199 with RESULT_OK. It builds a send intent whose type message/rfc822
     * limits the chooser to mail apps, with a single empty recipient and the username as body.
     * After a create that got past its checks, phoneNumber is URL-encoded, so "+3612" shows in the
     * subject as "%2B3612".
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 199 && resultCode == RESULT_OK) {
            try {

                Bitmap pictureData = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());


                String body = "";

                body = body + username;

                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, username + " - " + phoneNumber);
                mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                // Attaches the picture as a content Uri of the app's file provider (a file Uri
                // throws from API 24 on). The subject line combines the username and
                // phone number kept from the last createAccount.
                mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".files", pictureFile));
                // Without this grant the chosen mail app cannot read the content Uri of the
                // attachment.
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    showToast("There are no email clients installed.");
                    AppCore.getInstance().log(2, "ERROR, newusersignup onActivityResult There are no email clients installed.");
                }

            } catch (Throwable th) {
                AppCore.getInstance().logException(2, "newusersignup onActivityResult", th);
            }
        }
    }

    /**
     * Only forwards to the superclass; a failure is logged at level 2.
     */
    @Override
    public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
        try {

            super.onConfigurationChanged(newConfig);

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup onConfigurationChanged", th);
        }
    }

    /**
     * Order matters: instance is set, the layout is set before any findViewById, and then
     * visibility is decided from the brand and the registration template. A field stays hidden
     * unless a rule below makes it VISIBLE. Any throwable ends setup at that point with only a log
     * line, and the buttons may then have no listeners.
     */
    @Override
    public final void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);

            instance = this;

            PhoneService.activityOpen = true;

            AppCore.getInstance().log(5, "EVENT, newusersignup created");

            AppCore.getInstance().registerActivity(this);

            AppCore.getInstance().initActivity(this, "");

            // Every findViewById below depends on this layout; before it they would all return
            // null.
            setContentView(R.layout.new_user_signup);

            AppCore.setupWindow(NewUserSignup.this);

            AppCore.getInstance().applyActivitySettings(this);

            // Set when the form opens and never cleared in this class.
            PhoneService.newUserRegStarted = true;

            // Started only while BackgroundInitTask.initialized is false.
            if (!BackgroundInitTask.initialized)
                new BackgroundInitTask(null, true, 9).start();

            TextView usernameLabel = (TextView) findViewById(R.id.username_label);
            TextView passwordLabel = (TextView) findViewById(R.id.password_label);
            TextView passwordVerifyLabel = (TextView) findViewById(R.id.password_verify_label);
            TextView customdidLabel = (TextView) findViewById(R.id.customdid_label);
            TextView emailLabel = (TextView) findViewById(R.id.email_label);
            TextView fullNameLabel = (TextView) findViewById(R.id.full_name_label);
            TextView firstNameLabel = (TextView) findViewById(R.id.first_name_label);
            TextView lastNameLabel = (TextView) findViewById(R.id.last_name_label);
            TextView phoneNumberLabel = (TextView) findViewById(R.id.phone_number_label);
            TextView addressLabel = (TextView) findViewById(R.id.address_label);
            TextView pictureLabel = (TextView) findViewById(R.id.picture_label);
            TextView countryLabel = (TextView) findViewById(R.id.country_label);
            TextView birthdayLabel = (TextView) findViewById(R.id.birthday_label);
            TextView genderLabel = (TextView) findViewById(R.id.gender_label);
            TextView forgotPasswordQuestionLabel = (TextView) findViewById(R.id.forgotpasswordquestion_label);
            TextView forgotPasswordAnswerLabel = (TextView) findViewById(R.id.forgotpasswordanswer_label);

            privacyPolicyCheckBox = (CheckBox) findViewById(R.id.privacy_policy);

            usernameLabelLayout = (LinearLayout) findViewById(R.id.layout_username_label);
            usernameLayout = (LinearLayout) findViewById(R.id.layout_username);
            passwordLabelLayout = (LinearLayout) findViewById(R.id.layout_password_label);
            passwordLayout = (LinearLayout) findViewById(R.id.layout_password);
            passwordVerifyLabelLayout = (LinearLayout) findViewById(R.id.layout_password_verify_label);
            verifyPasswordLayout = (LinearLayout) findViewById(R.id.layout_verify_password);
            customDidLayout = (LinearLayout) findViewById(R.id.layout_customdid_label);
            customDidInput = (EditText) findViewById(R.id.customdid);
            customDidSpinner = (Spinner) findViewById(R.id.customdid_spinner);
            emailLabelLayout = (LinearLayout) findViewById(R.id.layout_email_label);
            emailLayout = (LinearLayout) findViewById(R.id.layout_email);
            fullNameLabelLayout = (LinearLayout) findViewById(R.id.layout_fullname_label);
            fullNameLayout = (LinearLayout) findViewById(R.id.layout_fullname);
            firstNameLabelLayout = (LinearLayout) findViewById(R.id.layout_firstname_label);
            firstNameLayout = (LinearLayout) findViewById(R.id.layout_firstname);
            lastNameLabelLayout = (LinearLayout) findViewById(R.id.layout_lastname_label);
            lastNameLayout = (LinearLayout) findViewById(R.id.layout_lastname);
            phoneNumberLabelLayout = (LinearLayout) findViewById(R.id.layout_phonenr_label);
            phoneNumberLayout = (LinearLayout) findViewById(R.id.layout_phonenr);
            addressLabelLayout = (LinearLayout) findViewById(R.id.layout_address_label);
            addressLayout = (LinearLayout) findViewById(R.id.layout_address);
            LinearLayout pictureLabelLayout = (LinearLayout) findViewById(R.id.layout_picture_label);
            LinearLayout pictureLayout = (LinearLayout) findViewById(R.id.layout_picture);
            countryLabelLayout = (LinearLayout) findViewById(R.id.layout_country_label);
            countryLayout = (LinearLayout) findViewById(R.id.layout_country);
            birthdayLabelLayout = (LinearLayout) findViewById(R.id.layout_birthday_label);
            birthdayLayout = (LinearLayout) findViewById(R.id.layout_birthday);
            genderLabelLayout = (LinearLayout) findViewById(R.id.layout_gender_label);
            genderLayout = (LinearLayout) findViewById(R.id.layout_gender);

            extraLabelLayout = (LinearLayout) findViewById(R.id.layout_extra_label);
            extraLayout = (LinearLayout) findViewById(R.id.layout_extra);

            forgotPasswordQuestionLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion_label);
            forgotPasswordQuestionLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion);
            forgotPasswordAnswerLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer_label);
            forgotPasswordAnswerLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer);

            privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);

            LinearLayout formlayout = (LinearLayout) findViewById(R.id.form_content_layout);

            progressLayout = (RelativeLayout) findViewById(R.id.pbar_newuser_layout);

            // Starts hidden; only createAccount shows it.
            if (progressLayout != null) progressLayout.setVisibility(View.GONE);

            // Read here only to decide visibility; createAccount reads it again when filling it
            // in.
            String newusersignupuri = getRegistrationUri();


            // Brand 57 always shows username, password and full name, whatever the template says.
            if ( SipSettings.brandId ==57)
            {
                usernameLabelLayout.setVisibility(View.VISIBLE);
                usernameLayout.setVisibility(View.VISIBLE);
                passwordLabelLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                fullNameLabelLayout.setVisibility(View.VISIBLE);
                fullNameLayout.setVisibility(View.VISIBLE);
            }

            // show the fields listed in DISPLAYFIELDS, or else those whose placeholder the URI contains
            if (newusersignupuri.length() > 0) {
                // DISPLAYFIELDS is a comma list, lower-cased and matched item by item. Items are
                // not trimmed, so "username, password" shows username but not password, because "
                // password" is not "password". "name" means the full-name field; "firstname" and
                // "lastname" are separate items.
                String displayfields = AppCore.getUriParameter(newusersignupuri, "DISPLAYFIELDS");
                if (displayfields != null && displayfields.length() > 0) {
                    String[] fieldnames = displayfields.toLowerCase().split(",");

                    if (Arrays.asList(fieldnames).contains("username")) {
                        usernameLabelLayout.setVisibility(View.VISIBLE);
                        usernameLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("password")) {
                        passwordLabelLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("passwordverify")) {
                        passwordVerifyLabelLayout.setVisibility(View.VISIBLE);
                        verifyPasswordLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("firstname")) {
                        firstNameLabelLayout.setVisibility(View.VISIBLE);
                        firstNameLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("lastname")) {
                        lastNameLabelLayout.setVisibility(View.VISIBLE);
                        lastNameLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("name")) {
                        fullNameLabelLayout.setVisibility(View.VISIBLE);
                        fullNameLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("mail") || Arrays.asList(fieldnames).contains("email")) {
                        emailLabelLayout.setVisibility(View.VISIBLE);
                        emailLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("phone")) {
                        phoneNumberLabelLayout.setVisibility(View.VISIBLE);
                        phoneNumberLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("address")) {
                        addressLabelLayout.setVisibility(View.VISIBLE);
                        addressLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("country")) {
                        countryLabelLayout.setVisibility(View.VISIBLE);
                        countryLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("gender")) {
                        genderLabelLayout.setVisibility(View.VISIBLE);
                        genderLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("forgotpasswordquestion")) {
                        forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
                        forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
                    }
                    if (Arrays.asList(fieldnames).contains("forgotpasswordanswer")) {
                        forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
                        forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
                    }

                    // The extra field is available only in DISPLAYFIELDS mode and needs both a
                    // caption and a key. The caption becomes both the label and the hint.
                    String extracaption = AppCore.getUriParameter(newusersignupuri, "EXTRAFIELDCAPTION");
                    String extrakey = AppCore.getUriParameter(newusersignupuri, "EXTRAFIELDKEY");
                    if (extracaption != null && extracaption.length() > 0 && extrakey != null && extrakey.length() > 0) {
                        extraLabelLayout.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.VISIBLE);

                        TextView extraLabel = (TextView) findViewById(R.id.extra_label);
                        extraLabel.setText(extracaption);
                        // This local names the same view that the extraInput field is bound to
                        // further down.
                        EditText extraInput = (EditText) findViewById(R.id.extra);
                        extraInput.setHint(extracaption);
                    }
                } else {
                    // Without DISPLAYFIELDS, a case-sensitive substring search of the whole
                    // template decides. "MAIL" also matches "EMAIL", and "PASSWORD" also matches
                    // the forgot-password placeholders. "=NAME" needs the name placeholder right
                    // after "=", so "u=USERNAME" does not show the full-name field.
                    // "a?u=USERNAME&n=NAME" shows username and full name; first name, last name
                    // and password check never appear in this mode.
                    if (newusersignupuri.indexOf("USERNAME") >= 0) {
                        usernameLabelLayout.setVisibility(View.VISIBLE);
                        usernameLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("PASSWORD") >= 0) {
                        passwordLabelLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("MAIL") >= 0) {
                        emailLabelLayout.setVisibility(View.VISIBLE);
                        emailLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("=NAME") >= 0) {
                        fullNameLabelLayout.setVisibility(View.VISIBLE);
                        fullNameLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("PHONE") >= 0) {
                        phoneNumberLabelLayout.setVisibility(View.VISIBLE);
                        phoneNumberLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("ADDRESS") >= 0) {
                        addressLabelLayout.setVisibility(View.VISIBLE);
                        addressLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("COUNTRY") >= 0) {
                        countryLabelLayout.setVisibility(View.VISIBLE);
                        countryLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("BIRTHDAY") >= 0) {
                        birthdayLabelLayout.setVisibility(View.VISIBLE);
                        birthdayLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("GENDER") >= 0) {
                        genderLabelLayout.setVisibility(View.VISIBLE);
                        genderLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("FORGOTPASSWORDQUESTION") >= 0) {
                        forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
                        forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
                    }
                    if (newusersignupuri.indexOf("FORGOTPASSWORDANSWER") >= 0) {
                        forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
                        forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A non-blank privacy_policy_uri turns the label into an HTML link, made clickable by
            // LinkMovementMethod, and turns the checkbox requirement on.
            String privacypolicyurl = getResources().getString(R.string.privacy_policy_uri).trim();

            if (privacypolicyurl != null && privacypolicyurl.length() > 0) {
                privacyPolicyLayout.setVisibility(View.VISIBLE);
                String privacypolicylink = "<a href=\"" + privacypolicyurl + "\">" + getResources().getString(R.string.privacy_policy) + "</a>";
                ((TextView) findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(privacypolicylink));
            }

            Button btnCreate = (Button) findViewById(R.id.create);
            AppCore.getInstance().styleButton(this, btnCreate);

            Button btnCancel = (Button) findViewById(R.id.cancel);
            AppCore.getInstance().styleButton(NewUserSignup.this, btnCancel);

            Button btnPicture = (Button) findViewById(R.id.picture);
            AppCore.getInstance().styleButton(NewUserSignup.this, btnPicture);

            // A leading "*" marks the labels of fields that createAccount checks for presence
            // whenever they are visible.
            passwordLabel.setText("*" + getResources().getString(R.string.password));
            passwordVerifyLabel.setText("*" + getResources().getString(R.string.password_verify));
            customdidLabel.setText("*" + getResources().getString(R.string.customdid));
            emailLabel.setText(getResources().getString(R.string.email));
            fullNameLabel.setText(getResources().getString(R.string.full_name));
            firstNameLabel.setText(getResources().getString(R.string.first_name));
            lastNameLabel.setText(getResources().getString(R.string.last_name));
            phoneNumberLabel.setText(getResources().getString(R.string.phone_number));
            addressLabel.setText(getResources().getString(R.string.address));
            pictureLabel.setText(getResources().getString(R.string.picture));
            countryLabel.setText(getResources().getString(R.string.country));
            birthdayLabel.setText(getResources().getString(R.string.birthday));
            genderLabel.setText(getResources().getString(R.string.gender));
            forgotPasswordQuestionLabel.setText(getResources().getString(R.string.forgotpasswordquestion));
            forgotPasswordAnswerLabel.setText(getResources().getString(R.string.forgotpasswordanswer));

            usernameInput = (EditText) findViewById(R.id.username);
            passwordInput = (EditText) findViewById(R.id.password);
            emailInput = (EditText) findViewById(R.id.email);
            fullNameInput = (EditText) findViewById(R.id.full_name);
            firstNameInput = (EditText) findViewById(R.id.first_name);
            lastNameInput = (EditText) findViewById(R.id.last_name);
            phoneNumberInput = (EditText) findViewById(R.id.phone_number);
            addressInput = (EditText) findViewById(R.id.address);
            countryInput = (EditText) findViewById(R.id.country);
            birthdayInput = (EditText) findViewById(R.id.birthday);
            genderInput = (EditText) findViewById(R.id.gender);
            extraInput = (EditText) findViewById(R.id.extra);
            forgotPasswordQuestionInput = (EditText) findViewById(R.id.forgotpasswordquestion);
            forgotPasswordAnswerInput = (EditText) findViewById(R.id.forgotpasswordanswer);

            usernameLabel.setText("*" + getResources().getString(R.string.username));

            // Brand 29 fills in the saved username and makes the password label and input
            // INVISIBLE. Only the inner views change, so passwordLayout keeps its own visibility
            // and createAccount still checks the password while that layout is visible.
            if (SipSettings.brandId == 29) {
                usernameInput.setText(AppCore.getInstance().getUsername());
                passwordLabel.setVisibility(View.INVISIBLE);
                passwordInput.setVisibility(View.INVISIBLE);
            }

            // Fills in the saved email, which createAccount also saves, so a later attempt shows
            // the address entered last time.
            String email = AppCore.getInstance().getSetting("email", false);
            if (email.length() > 0) emailInput.setText(email);

            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppCore.getInstance().log(5, "EVENT, newusersignup onCreate create onclick");
                    createAccount();
                }
            });


            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For brand 56, Cancel also finishes the Settings activity if one is open.
                    if (SipSettings.brandId == 56)
                        if (Settings.instance != null) {
                            Settings.instance.finish();
                        }
                    NewUserSignup.this.finish();

                    AppCore.getInstance().log(5, "EVENT, newusersignup onCreate cancel onclick");
                }
            });

            // Shows a dialog that cannot be cancelled; its OK button goes to
            // PictureDialogOkListener with this activity.
            btnPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(NewUserSignup.this);
                        dialog.setMessage(getResources().getString(R.string.picture_msg));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new PictureDialogOkListener(NewUserSignup.this));

                        AlertDialog alert = dialog.create();
                        alert.setTitle(getResources().getString(R.string.picture));
                        alert.setIcon(R.drawable.dropdown);
                        alert.show();
                    } catch (Throwable e) {
                        AppCore.getInstance().logException(2, "newusersignup TakePicture", e);
                    }

                }
            });

        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "newusersignup create", th);
        }

    }

    /**
     * Reads the "new_user_reg_uri" setting, URL-decodes it as UTF-8 and trims it. A "+" in the
     * setting becomes a space; a "%" not followed by two hex digits throws, and the method then
     * logs and returns "".
     */
    public static String getRegistrationUri() {
        try {
            String uri_s = AppCore.getInstance().getSetting("new_user_reg_uri", false);

            return URLDecoder.decode(uri_s, "UTF-8").trim();
        }
        catch (Throwable th)
        {
            AppCore.getInstance().logException(2,"newusersignup GetUriNU",th);
            return "";
        }
    }

    /** The text with the typed password masked, for the log lines of the request. */
    static String hidePassword(String text) {
        // Replaces every literal occurrence of the typed password with "*****". A short password
        // also masks matching text elsewhere: with "1234", a port "12345" becomes "*****5". With
        // no password, the text is returned unchanged.
        return password != null && password.length() > 0 ? text.replace(password, "*****") : text;
    }

    /**
     * Checks the visible fields in a fixed order, stopping at the first failure with a toast. It
     * then URL-encodes the free-text values, fills the template's placeholders, saves email,
     * display name and credentials, and sends the request. A throwable anywhere is logged and
     * nothing is sent.
     */
    public final void createAccount() {
        try {

            // The static fields are overwritten on each press, before any check.
            username = usernameInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            email = emailInput.getText().toString().trim();
            fullName = fullNameInput.getText().toString().trim();
            firstName = firstNameInput.getText().toString().trim();
            lastName = lastNameInput.getText().toString().trim();
            phoneNumber = phoneNumberInput.getText().toString().trim();
            address = addressInput.getText().toString().trim();
            country = countryInput.getText().toString().trim();
            birthday = birthdayInput.getText().toString().trim();
            gender = genderInput.getText().toString().trim();
            String extra = extraInput.getText().toString().trim();
            forgotPasswordQuestion = forgotPasswordQuestionInput.getText().toString().trim();
            forgotPasswordAnswer = forgotPasswordAnswerInput.getText().toString().trim();

            // The minimum password length, 4.
            int passwordmaxchars = 4;


            // A DID choice replaces the typed phone number; the spinner is read second, so it wins
            // when both are visible.
            if (customDidInput.getVisibility() == View.VISIBLE) phoneNumber = customDidInput.getText().toString().trim();

            if (customDidSpinner.getVisibility() == View.VISIBLE) phoneNumber = customDidSpinner.getSelectedItem().toString().trim();

            if(usernameLayout.getVisibility() == View.VISIBLE)
            {
                // The minimum is 1, or 3 when a long username is required. The pattern below then
                // requires 2 to 120 characters from letters, digits and * . _ -, so with a minimum
                // of 1, "a" still fails with err_msg_10.
                int usernamemindigit = 1;
                if(AppCore.getInstance().isLongUsernameRequired() == true)usernamemindigit = 3;

                if (username == null || username.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_4));
                    return;
                }

                if (username.length() < usernamemindigit) {
                    showToast(getResources().getString(R.string.err_msg_9) + " " + Integer.toString(usernamemindigit));
                    return;
                }

                if ( username.matches("^[A-Za-z0-9*._-]{2,120}$") == false ) {
                    showToast(getResources().getString(R.string.err_msg_10));
                    return;
                }
            }

            if(passwordLayout.getVisibility() == View.VISIBLE)
            {
                if (password == null || password.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_5));
                    return;
                }

                if (password.length() < passwordmaxchars) {
                    showToast(getResources().getString(R.string.err_msg_11) + " " + Integer.toString(passwordmaxchars));
                    return;
                }

                // Same character rule as the username: "ab12" passes and "abc!" fails with
                // err_msg_12.
                if ( password.matches("^[A-Za-z0-9*._-]{2,120}$") == false ) {
                    showToast(getResources().getString(R.string.err_msg_12));
                    return;
                }
            }

            // A DID number must be 3 to 25 characters of digits and "+".
            if (customDidInput.getVisibility() == View.VISIBLE || customDidSpinner.getVisibility() == View.VISIBLE)
            {
                if (phoneNumber == null || phoneNumber.length() < 1 || phoneNumber.matches("^[0-9+]{3,25}$") == false) {
                    showToast(getResources().getString(R.string.err_msg_15));
                    return;
                }
            }

            if(emailLayout.getVisibility() == View.VISIBLE)
            {
                if (email == null || email.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_6));
                    return;
                }

                if (email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$") == false) {
                    showToast(getResources().getString(R.string.err_msg_8));
                    return;
                }
            }

            if (fullNameLayout.getVisibility() == View.VISIBLE && fullName == null) fullName = "";

            // The first and last name are only checked for presence, not for their characters.
            if(firstNameLayout.getVisibility() == View.VISIBLE)
            {
                if (firstName == null || firstName.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_7_1));
                    return;
                }
            }

            if(lastNameLayout.getVisibility() == View.VISIBLE)
            {
                if (lastName == null || lastName.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_7_2));
                    return;
                }
            }

            // A visible phone field must hold 3 to 25 digits or "+"; an empty one gets its own
            // message, err_msg_150.
            if(phoneNumberLayout.getVisibility() == View.VISIBLE)
            {
                if (phoneNumber == null || phoneNumber.length() < 1) {
                    showToast(getResources().getString(R.string.err_msg_150));
                    return;
                }
                if (phoneNumber.matches("^[0-9+]{3,25}$") == false) {
                    showToast(getResources().getString(R.string.err_msg_15));
                    return;
                }
            }

            // The address is optional. When given, it must be at most 240 characters of letters or
            // digits (any script, via Character.isLetter and isDigit), space, ".", ",", ";" or
            // "-". "Main St. 5/A" fails on "/".
            if(addressLayout.getVisibility() == View.VISIBLE)
            {
                if (address == null || address.length() < 1) {
                    address = "";
                } else {


                    if (address.length() > 240) {
                        showToast(getResources().getString(R.string.err_msg_16));
                        return;
                    }

                    boolean wrongcharfound = false;

                    for (int i = 0; i < address.length(); i++) {
                        if (Character.isDigit(address.charAt(i)) == false && Character.isLetter(address.charAt(i)) == false &&
                                address.charAt(i) != ' ' && address.charAt(i) != '.' && address.charAt(i) != ',' && address.charAt(i) != ';' && address.charAt(i) != '-') {
                            wrongcharfound = true;
                            break;
                        }
                    }

                    if (wrongcharfound) {
                        showToast(getResources().getString(R.string.err_msg_16));
                        return;
                    }

                    // Splits on single spaces and joins with single spaces; the URL encoding below
                    // makes "1 Main St" "1+Main+St". Two spaces in a row leave an empty piece, so
                    // "a  b" stays "a  b".
                    String addtx[] = address.split(" ");

                    for (int i = 0; i < addtx.length; i++)
                        addtx[i] = addtx[i].trim();

                    // address was trimmed and is non-empty here, so addtx has at least one
                    // element.
                    address = addtx[0];

                    for (int i = 1; i < addtx.length; i++)
                        address += " " + addtx[i].trim();
                }
            }

            // Country, birthday, gender, the extra value and the forgot-password fields get no
            // content check and are sent as typed, once encoded.
            if(countryLayout.getVisibility() == View.VISIBLE)
            {
                if (country == null)
                    country = "";
            }

            if(birthdayLayout.getVisibility() == View.VISIBLE)
            {
                if (birthday == null)
                    birthday = "";
            }

            if(genderLayout.getVisibility() == View.VISIBLE)
            {
                if (gender == null)
                    gender = "";
            }

            if(extraLayout.getVisibility() == View.VISIBLE)
            {
                if (extra == null)
                    extra = "";
            }

            if(forgotPasswordQuestionLayout.getVisibility() == View.VISIBLE)
            {
                if (forgotPasswordQuestion == null)
                    forgotPasswordQuestion = "";
            }

            if(forgotPasswordAnswerLayout.getVisibility() == View.VISIBLE)
            {
                if (forgotPasswordAnswer == null)
                    forgotPasswordAnswer = "";
            }

            // Checked last, so a field error shows before the privacy-policy reminder.
            if(privacyPolicyLayout.getVisibility() == View.VISIBLE)
            {
                if(privacyPolicyCheckBox.isChecked() == false)
                {
                    showToast(getResources().getString(R.string.err_msg_privacy_policy));
                    return;
                }
            }


            //generate registration URI
            String newusersignupuri = getRegistrationUri();

            // A template starting with "*" has that character dropped before it is filled in.
            if (newusersignupuri.trim().indexOf("*") == 0)
                newusersignupuri = newusersignupuri.substring(1);

            // The one-argument URLEncoder.encode uses the platform default charset and turns space
            // into "+" and "+" into "%2B". username, password and email go in as typed and are
            // limited by the checks above; firstName and lastName are inserted as typed.
            fullName = URLEncoder.encode(fullName);
            phoneNumber = URLEncoder.encode(phoneNumber);
            address = URLEncoder.encode(address);
            country = URLEncoder.encode(country);
            birthday = URLEncoder.encode(birthday);
            gender = URLEncoder.encode(gender);
            extra = URLEncoder.encode(extra);
            forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
            forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);

            // Order matters. Bracketed forms go first so their brackets disappear with the
            // placeholder. "EMAIL" goes before "MAIL" so no stray "E" is left, FIRSTNAME and
            // LASTNAME go before "NAME", and the FORGOTPASSWORD ones before "PASSWORD".
            registrationUri = newusersignupuri.replace("[USERNAME]", username);
            registrationUri = registrationUri.replace("USERNAME", username);
            registrationUri = registrationUri.replace("FORGOTPASSWORDQUESTION", forgotPasswordQuestion);
            registrationUri = registrationUri.replace("FORGOTPASSWORDANSWER", forgotPasswordAnswer);
            registrationUri = registrationUri.replace("[PASSWORD]", password);
            registrationUri = registrationUri.replace("PASSWORD", password);
            registrationUri = registrationUri.replace("[EMAIL]", email);
            registrationUri = registrationUri.replace("[MAIL]", email);
            registrationUri = registrationUri.replace("EMAIL", email);
            registrationUri = registrationUri.replace("MAIL", email);
            registrationUri = registrationUri.replace("FIRSTNAME", firstName);
            registrationUri = registrationUri.replace("LASTNAME", lastName);
            registrationUri = registrationUri.replace("[NAME]", fullName);
            registrationUri = registrationUri.replace("NAME", fullName);
            registrationUri = registrationUri.replace("[PHONE]", phoneNumber);
            registrationUri = registrationUri.replace("PHONE", phoneNumber);
            registrationUri = registrationUri.replace("[ADDRESS]", address);
            registrationUri = registrationUri.replace("ADDRESS", address);
            registrationUri = registrationUri.replace("COUNTRY", country);
            registrationUri = registrationUri.replace("BIRTHDAY", birthday);
            registrationUri = registrationUri.replace("GENDER", gender);
            // DEVICEID is replaced with the string from PhoneService.
            registrationUri = registrationUri.replace("DEVICEID", PhoneService.getInstance().getDeviceIdString());

            // The key is read from the unfilled template and its text is replaced with the encoded
            // extra value. When the extra field is hidden, this is whatever the hidden input
            // holds.
            String extrakey = AppCore.getUriParameter(getRegistrationUri(),"EXTRAFIELDKEY");
            if (extrakey != null && extrakey.length() > 0)
                registrationUri = registrationUri.replace(extrakey, extra);

            // Email, display name and credentials are saved before the request is sent, whatever
            // its outcome. URLDecoder reverses the encoding above for the display name: "Ann+Lee"
            // is saved as "Ann Lee".
            if (email != null && email.length() > 0)
                AppCore.getInstance().saveSetting("email", email);
            if (fullName != null && fullName.length() > 0)
                AppCore.getInstance().saveSetting("displayname", URLDecoder.decode(fullName));

            if (username != null && username.length() > 0)
                AppCore.getInstance().saveSetting("sipusername", username);
            if (password != null && password.length() > 0)
                AppCore.getInstance().saveSetting("password", password);

            // An XML-RPC createAccount call where USERNAME and PASSWORD each appear twice;
            // replace() swaps every occurrence. It goes through AppCore.sendHttpRequest with
            // action "newuser_sippy", without the progress bar or CreateUserThread, so
            // threadHandler does not see its reply.
            if (SipSettings.brandId == 57) //sippy
            {
                String sippyuri = "<?xml version=\"1.0\"?><methodCall><methodName>createAccount</methodName><params><param><value><struct><member><name>username</name><value><string>USERNAME</string></value></member><member><name>web_password</name><value><string>PASSWORD</string></value></member><member><name>authname</name><value><string>USERNAME</string></value></member><member><name>voip_password</name><value><string>PASSWORD</string></value></member><member><name>i_tariff</name><value><int>Nill</int></value></member></struct></value></param></params></methodCall>";
                sippyuri = sippyuri.replace("USERNAME", username);
                sippyuri = sippyuri.replace("PASSWORD", password);
                AppCore.getInstance().log(4, "EVENT, NewUserSignup uri sippy: "+hidePassword(sippyuri));
                AppCore.getInstance().sendHttpRequest(sippyuri, "", "", "", "", "newuser_sippy");
            } else {
                // Shows the progress bar, then starts the thread with action "finishactivity".
                // Settings is refreshed at once, before the answer arrives, so it already sees the
                // credentials saved above.
                if (progressLayout != null) progressLayout.setVisibility(View.VISIBLE);

                CreateUserThread thread = new CreateUserThread();
                thread.url = registrationUri;
                thread.action = "finishactivity";
                thread.start();

                Settings settings = Settings.instance;
                if (settings != null) {
                    settings.refresh();
                }
                // The filled URI is logged with the password masked.
                AppCore.getInstance().log(4, "EVENT, NewUserSignup uri: "+hidePassword(registrationUri));
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2,"newusersignup create",th);
        }
    }

    /**
     * Lets the user pick a standard or premium account. Each button cancels the dialog and sends a
     * request with action "newuserdid"; handleHttpResponse's newuserdid branch handles that answer
     * and shows the DID number field. Outside touches are disabled after show(), and any failure
     * is logged at level 2.
     */
    public final void showAccountTypeDialog()
    {
        try
        {
            final String accounttype_title = this.getResources().getString(R.string.choose_account_type_title);

            AlertDialog.Builder newuserdialog = new AlertDialog.Builder(this);

            LayoutInflater inflater  = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.adialog_account_type,(ViewGroup)this.findViewById(R.id.root_layout));

            Button standardbtn = (Button)view.findViewById(R.id.btn_standard);
            AppCore.getInstance().styleButton(this, standardbtn);
            Button premiumbtn = (Button)view.findViewById(R.id.btn_premium);
            AppCore.getInstance().styleButton(this, premiumbtn);

            standardbtn.setText(R.string.btn_account_type_standard);
            premiumbtn.setText(R.string.btn_account_type_premium);

            newuserdialog.setView(view);
            final AlertDialog dialog = newuserdialog.create();

            dialog.setTitle(accounttype_title);
            dialog.setIcon(R.drawable.dropdown);

            dialog.show();
            dialog.setCanceledOnTouchOutside(false);

            // The standard choice uses StandardAccountListener, which fills COUNT with "1".
            standardbtn.setOnClickListener(new StandardAccountListener(dialog));

            premiumbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                dialog.cancel();
                AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType premium onclick");
                // Fills the COUNT placeholder of the request text with "3".
                String req_uri = "".replace("COUNT", "3");
                AppCore.getInstance().sendHttpRequest(req_uri, "", "", "", "", "newuserdid");
                }
            });

        }
        catch(Throwable th)
        {
            AppCore.getInstance().logException(2,"newusersignup ChooseAccountType",th);
        }
    }
}
