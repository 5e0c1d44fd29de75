/*
 * Runs the new-user sign-up form. onCreate shows the rows whose placeholders appear in the
 * "new_user_reg_uri" setting, plus fixed rows for some brands. The create button validates the
 * visible rows, fills the template into requestUri and saves the entered credentials. Brand 57
 * instead sends an XML createAccount call through AppCore, while the other brands start a
 * CreateUserThread that performs the request and posts its outcome to the static UserRegHandler.
 * That handler reaches the screen through activeInstance to show an error toast or close the form,
 * and the lifecycle methods keep PhoneService.activityOpen in step with the screen's state.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import lib.core.AppCore;
import core.BackgroundInitTask;
import core.PictureDialogOkListener;

/**
 * Most lifecycle overrides wrap their work in a catch-all that logs through AppCore, so a failure
 * in one step is recorded and the rest of that method is skipped instead of crashing the app.
 */
public class NewUserReg extends MyBaseActivity
{
    /**
     * Filled from the trimmed inputs on each create click. After a click that passes validation,
     * fullName, phoneNumber, address, country, birthday, gender and both forgot-password fields
     * hold URL-encoded text, while userName, password and email keep what was typed;
     * UserRegHandler later reads userName and password to pass them on.
     */
    public static String userName = "";
    public static String  password = "";
    public static String  email = "";
    public static String  fullName = "";
    public static String  phoneNumber = "";
    public static String  address = "";
    public static String  country = "";
    public static String  birthday = "";
    public static String  gender = "";
    public static String  forgotPasswordQuestion = "";
    public static String  forgotPasswordAnswer = "";
    /**
     * The template with its placeholders replaced, built by the create click and handed to
     * CreateUserThread as its URL.
     */
    public static String requestUri="";
    /**
     * Set early in onCreate and cleared in onDestroy only while it still refers to the instance
     * being destroyed, so tearing down an older screen cannot clear a newer one; UserRegHandler
     * calls showToast, startActivity and finish on it.
     */
    public static NewUserReg activeInstance=null;
    /**
     * One Handler shared by all instances; the no-argument constructor binds it to the Looper of
     * the thread running this static initializer, so messages posted by CreateUserThread are
     * handled there and not on the worker thread.
     */
    public static UserRegHandler threadHandler=new UserRegHandler();
    /**
     * Must point at the captured image before a result with request code 199 arrives, because
     * onActivityResult attaches it through FileProvider.
     */
    public File pictureFile;
    /**
     * Looked up once in onCreate; the create click reads every input whether or not its row is
     * shown.
     */
    public EditText usernameInput=null;
    public EditText passwordInput=null;
    public EditText emailInput=null;
    public EditText fullNameInput=null;
    public EditText phoneNumberInput=null;
    public EditText addressInput=null;
    public EditText countryInput=null;
    public EditText birthdayInput=null;
    public EditText genderInput=null;
    public EditText forgotPasswordQuestionInput=null;
    public EditText forgotPasswordAnswerInput=null;
    /**
     * Row containers whose visibility, set in onCreate, decides at click time which inputs are
     * validated; a hidden row's value is still copied and substituted if its placeholder is in the
     * template.
     */
    public LinearLayout usernameLabelLayout=null;
    public LinearLayout usernameLayout=null;
    public LinearLayout passwordLabelLayout=null;
    public LinearLayout passwordLayout=null;
    /**
     * If either is visible, its value overwrites the phone number typed in the phone field; the
     * spinner is read second, so it wins when both are shown.
     */
    public EditText customDidInput=null;
    public Spinner customDidSpinner=null;
    public LinearLayout emailLabelLayout=null;
    public LinearLayout emailLayout=null;
    public LinearLayout fullNameLabelLayout=null;
    public LinearLayout fullNameLayout=null;
    public LinearLayout phoneNumberLabelLayout=null;
    public LinearLayout phoneNumberLayout=null;
    public LinearLayout addressLabelLayout=null;
    public LinearLayout addressLayout=null;
    public LinearLayout countryLabelLayout=null;
    public LinearLayout countryLayout=null;
    public LinearLayout birthdayLabelLayout=null;
    public LinearLayout birthdayLayout=null;
    public LinearLayout genderLabelLayout=null;
    public LinearLayout genderLayout=null;
    public LinearLayout forgotPasswordQuestionLabelLayout=null;
    public LinearLayout forgotPasswordQuestionLayout=null;
    public LinearLayout forgotPasswordAnswerLabelLayout=null;
    public LinearLayout forgotPasswordAnswerLayout=null;
    public LinearLayout privacyPolicyLayout=null;
    public CheckBox privacyPolicyCheckBox=null;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // Set before any step that can fail, so a reply posted by a worker thread can still
            // reach this screen even if later setup throws.
            activeInstance=this;
            PhoneService.activityOpen=true;
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initActivity(this,"");

            // Must run before the findViewById calls below, which need the inflated layout.
            setContentView(R.layout.new_user_reg);

            AppCore.setupWindow(this);

            AppCore.getInstance().applyActivitySettings(this);

            AppCore.getInstance().log(5,"EVENT, newusereg created");

            PhoneService.newUserRegStarted=true;

            // Starts background initialization only while its initialized flag is still false;
            // otherwise the screen relies on the earlier run.
            if(!BackgroundInitTask.initialized)
            {
                BackgroundInitTask bg = new BackgroundInitTask(null, true, 8);
                bg.start();
            }

            TextView usernameLabel = findViewById(R.id.username_label);
            TextView passwordLabel = findViewById(R.id.password_label);
            TextView customDidLabel = findViewById(R.id.customdid_label);
            TextView emailLabel = findViewById(R.id.email_label);
            TextView fullNameLabel = findViewById(R.id.full_name_label);
            TextView phoneNumberLabel = findViewById(R.id.phone_number_label);
            TextView addressLabel = findViewById(R.id.address_label);
            TextView pictureLabel = findViewById(R.id.picture_label);
            TextView countryLabel = findViewById(R.id.country_label);
            TextView birthdayLabel = findViewById(R.id.birthday_label);
            TextView genderLabel = findViewById(R.id.gender_label);
            TextView forgotPasswordQuestionLabel = findViewById(R.id.forgotpasswordquestion_label);
            TextView forgotPasswordAnswerLabel = findViewById(R.id.forgotpasswordanswer_label);
            privacyPolicyCheckBox = findViewById(R.id.privacy_policy);

            usernameLabelLayout = findViewById(R.id.layout_username_label);
            usernameLayout = findViewById(R.id.layout_username);
            passwordLabelLayout = findViewById(R.id.layout_password_label);
            passwordLayout = findViewById(R.id.layout_password);
            LinearLayout customDidLabelLayout = findViewById(R.id.layout_customdid_label);

            customDidInput = findViewById(R.id.customdid);
            customDidSpinner = findViewById(R.id.customdid_spinner);

            emailLabelLayout = findViewById(R.id.layout_email_label);
            emailLayout = findViewById(R.id.layout_email);

            fullNameLabelLayout = findViewById(R.id.layout_fullname_label);
            fullNameLayout = findViewById(R.id.layout_fullname);

            phoneNumberLabelLayout = findViewById(R.id.layout_phonenr_label);
            phoneNumberLayout = findViewById(R.id.layout_phonenr);

            addressLabelLayout = findViewById(R.id.layout_address_label);
            addressLayout = findViewById(R.id.layout_address);

            LinearLayout pictureLabelLayout = findViewById(R.id.layout_picture_label);
            LinearLayout pictureLayout = findViewById(R.id.layout_picture);

            countryLabelLayout = findViewById(R.id.layout_country_label);
            countryLayout = findViewById(R.id.layout_country);

            birthdayLabelLayout = findViewById(R.id.layout_birthday_label);
            birthdayLayout = findViewById(R.id.layout_birthday);

            genderLabelLayout = findViewById(R.id.layout_gender_label);
            genderLayout = findViewById(R.id.layout_gender);

            forgotPasswordQuestionLabelLayout = findViewById(R.id.layout_forgotpasswordquestion_label);
            forgotPasswordQuestionLayout = findViewById(R.id.layout_forgotpasswordquestion);

            forgotPasswordAnswerLabelLayout = findViewById(R.id.layout_forgotpasswordanswer_label);
            forgotPasswordAnswerLayout = findViewById(R.id.layout_forgotpasswordanswer);

            privacyPolicyLayout = findViewById(R.id.layout_privacy_policy);

            final LinearLayout formContentLayout = findViewById(R.id.form_content_layout);

            // Read again when create is pressed, so a change to the setting alters the request
            // sent but not which rows this screen shows.
            String uri = AppCore.getInstance().getSetting("new_user_reg_uri", false);

            // Brand 57 shows username, password and full name whatever the template holds, since
            // for it the create click builds an XML createAccount call from the username and
            // password.
            if (SipSettings.brandId == 57) {
                usernameLabelLayout.setVisibility(View.VISIBLE);
                usernameLayout.setVisibility(View.VISIBLE);

                passwordLabelLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);

                fullNameLabelLayout.setVisibility(View.VISIBLE);
                fullNameLayout.setVisibility(View.VISIBLE);
            }

            // show only the fields that the registration uri template refers to
            if (uri.length() > 0) {
                // Each check is a case-sensitive substring match on the raw template; rows whose
                // placeholder is absent keep the visibility the layout gives them.
                if (uri.indexOf("USERNAME") >= 0) {
                    usernameLabelLayout.setVisibility(View.VISIBLE);
                    usernameLayout.setVisibility(View.VISIBLE);
                }

                // FORGOTPASSWORDQUESTION and FORGOTPASSWORDANSWER both contain PASSWORD, so a
                // template using either one also shows the password row.
                if (uri.indexOf("PASSWORD") >= 0) {
                    passwordLabelLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }

                // Matches MAIL anywhere, so both [MAIL] and an uppercase EMAIL in the template
                // show the email row.
                if (uri.indexOf("MAIL") >= 0) {
                    emailLabelLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                }

                // The leading '=' keeps the NAME inside USERNAME from matching: "user=USERNAME"
                // alone leaves the row hidden, "user=USERNAME&name=NAME" shows it, and a bracketed
                // "name=[NAME]" does not match because '[' follows the '='.
                if (uri.indexOf("=NAME") >= 0) {
                    fullNameLabelLayout.setVisibility(View.VISIBLE);
                    fullNameLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("PHONE") >= 0) {
                    phoneNumberLabelLayout.setVisibility(View.VISIBLE);
                    phoneNumberLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("ADDRESS") >= 0) {
                    addressLabelLayout.setVisibility(View.VISIBLE);
                    addressLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("COUNTRY") >= 0) {
                    countryLabelLayout.setVisibility(View.VISIBLE);
                    countryLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("BIRTHDAY") >= 0) {
                    birthdayLabelLayout.setVisibility(View.VISIBLE);
                    birthdayLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("GENDER") >= 0) {
                    genderLabelLayout.setVisibility(View.VISIBLE);
                    genderLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("FORGOTPASSWORDQUESTION") >= 0) {
                    forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
                    forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
                }

                if (uri.indexOf("FORGOTPASSWORDANSWER") >= 0) {
                    forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
                    forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
                }
            }

            // The row, and with it the mandatory checkbox check at submit, appears only when this
            // resource is non-blank after trimming.
            String privacyPolicyUri = getResources().getString(R.string.privacy_policy_uri).trim();


            if (privacyPolicyUri != null && privacyPolicyUri.length() > 0) {
                privacyPolicyLayout.setVisibility(View.VISIBLE);

                // Html.fromHtml turns the anchor into a clickable span, and LinkMovementMethod is
                // what lets taps on that span open the link.
                String privacyPolicyStr = "<a href=\"" + privacyPolicyUri + "\">" + getResources().getString(R.string.privacy_policy) + "</a>";
                ((TextView)findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView)findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(privacyPolicyStr));
            }


            Button create = findViewById(R.id.create);
            final Button cancel = findViewById(R.id.cancel);
            final Button picture = findViewById(R.id.picture);
            AppCore.getInstance().styleButton(this, create);
            AppCore.getInstance().styleButton(this, cancel);
            AppCore.getInstance().styleButton(this, picture);

            // The asterisk marks username, password and custom DID, the fields that validation
            // rejects when empty; the other labels carry none.
            passwordLabel.setText("*" + getResources().getString(R.string.password));
            customDidLabel.setText("*" + getResources().getString(R.string.customdid));

            emailLabel.setText(getResources().getString(R.string.email));
            fullNameLabel.setText(getResources().getString(R.string.full_name));
            phoneNumberLabel.setText(getResources().getString(R.string.phone_number));
            addressLabel.setText(getResources().getString(R.string.address));
            pictureLabel.setText(getResources().getString(R.string.picture));
            countryLabel.setText(getResources().getString(R.string.country));
            birthdayLabel.setText(getResources().getString(R.string.birthday));
            genderLabel.setText(getResources().getString(R.string.gender));
            forgotPasswordQuestionLabel.setText(getResources().getString(R.string.forgotpasswordquestion));
            forgotPasswordAnswerLabel.setText(getResources().getString(R.string.forgotpasswordanswer));

            usernameInput = findViewById(R.id.username);
            passwordInput = findViewById(R.id.password);
            emailInput = findViewById(R.id.email);
            fullNameInput = findViewById(R.id.full_name);
            phoneNumberInput = findViewById(R.id.phone_number);
            addressInput = findViewById(R.id.address);
            countryInput = findViewById(R.id.country);
            birthdayInput = findViewById(R.id.birthday);
            genderInput = findViewById(R.id.gender);
            forgotPasswordQuestionInput = findViewById(R.id.forgotpasswordquestion);
            forgotPasswordAnswerInput = findViewById(R.id.forgotpasswordanswer);

            usernameLabel.setText("*" + getResources().getString(R.string.username));

            // Brand 29 prefills the username from AppCore and hides the password label and input
            // with INVISIBLE, which keeps their space; validation checks passwordLayout, which
            // this leaves unchanged, so a visible password row still demands a password.
            if(SipSettings.brandId == 29)
            {
                usernameInput.setText(AppCore.getInstance().getUsername());
                passwordLabel.setVisibility(View.INVISIBLE);
                passwordInput.setVisibility(View.INVISIBLE);
            }

            AppCore.getInstance().getSetting("email", false);
            // Prefills the address that an earlier create click saved under the "email" setting
            // once its validation passed.
            if(AppCore.getInstance().getSetting("email",false).length()>0) emailInput.setText( AppCore.getInstance().getSetting("email",false) );


            // Copies every input into the static fields, runs the checks, and either shows the
            // first error as a toast or builds and sends the request; any Throwable is logged and
            // nothing is shown to the user.
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, newusereg onCreate create onclick");

                        // Values are trimmed, so " alice " is checked and sent as "alice".
                        userName = usernameInput.getText().toString().trim();

			            password = passwordInput.getText().toString().trim();
                        email = emailInput.getText().toString().trim();
                        fullName = fullNameInput.getText().toString().trim();

                        phoneNumber = phoneNumberInput.getText().toString().trim();
                        address = addressInput.getText().toString().trim();
                        country = countryInput.getText().toString().trim();
                        birthday = birthdayInput.getText().toString().trim();
                        gender = genderInput.getText().toString().trim();
                        forgotPasswordQuestion = forgotPasswordQuestionInput.getText().toString().trim();
                        forgotPasswordAnswer = forgotPasswordAnswerInput.getText().toString().trim();

                        if (customDidInput.getVisibility() == View.VISIBLE) {
                            phoneNumber = customDidInput.getText().toString().trim();
                        }

                        if (customDidSpinner.getVisibility() == View.VISIBLE) {
                            phoneNumber = customDidSpinner.getSelectedItem().toString().trim();
                        }

                        // The do-while(false) below runs once; every failed check sets error and
                        // breaks, so later checks are skipped and only the first message is shown,
                        // in the order username, password, DID, email, address, privacy policy.
                        String error = null;

                        //validations
                        do {
                            if (usernameLayout.getVisibility() == View.VISIBLE) {
                            	// With long usernames required minlength is 3, else 1. Since the
                            	// pattern below needs at least 2 characters, "a" passes this
                            	// length test when minlength is 1 but fails the pattern with
                            	// err_msg_10, while with minlength 3 "ab" fails here with
                            	// err_msg_9 plus " 3".
                            	int minlength = AppCore.getInstance().isLongUsernameRequired()?3:1;

                                if (userName == null || userName.length() < 1) {
                                    error = getResources().getString(R.string.err_msg_4);
                                    break;
                                }

                                if(userName.length()<minlength)
                                {
                                    error = getResources().getString(R.string.err_msg_9)+" "+String.valueOf(minlength);
                                    break;
                                }

                                // Only letters, digits and '*', '.', '_', '-' are allowed, 2 to
                                // 120 of them: "john.doe" passes, "john doe" fails on the space.
                                if(!userName.matches("^[A-Za-z0-9*._-]{2,120}$"))
                                {
                                    error = getResources().getString(R.string.err_msg_10);
                                    break;
                                }
                            }

                            if (passwordLayout.getVisibility() == View.VISIBLE) {
                                // Applies only while the password row is visible; a hidden row
                                // skips both password checks.
                                if (password == null || password.length() < 1) {
                                    error = getResources().getString(R.string.err_msg_5);
                                    break;
                                }

                                // At least 4 characters after trimming: "abc" fails with
                                // err_msg_11 followed by " 4", "abcd" passes.
                                if(password.length()<4)
                                {
                                    error = getResources().getString(R.string.err_msg_11)+" "+String.valueOf(4);
                                    break;
                                }
                            }

                            // A visible custom DID input or spinner makes the number mandatory: 3
                            // to 25 characters, each a digit or '+', so "+4930123" passes and
                            // "030-123" fails on the '-'.
                            if (customDidInput.getVisibility() == View.VISIBLE || customDidSpinner.getVisibility() == View.VISIBLE) {
                                if(phoneNumber==null || phoneNumber.length()<1 || !phoneNumber.matches("^[0-9+]{3,25}$"))
                                {
                                    error = getResources().getString(R.string.err_msg_15);
                                    break;
                                }
                            }

                            if (emailLayout.getVisibility() == View.VISIBLE) {
                                if (email != null && email.length() >= 1) {
                                    if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                                        error = getResources().getString(R.string.err_msg_8);
                                        break;
                                    }
                                }
                            }

                            if (fullNameLayout.getVisibility() == View.VISIBLE) {
                                if (fullName == null) {
                                    fullName = "";
                                }
                            }

                            // Unlike the DID check, a bad number here is not an error; it is
                            // blanked, so "12" or "030-123" is sent as an empty value.
                            if (phoneNumberLayout.getVisibility() == View.VISIBLE) {
                                if(phoneNumber==null || phoneNumber.length()<1 || !phoneNumber.matches("^[0-9+]{3,25}$"))
                                {
                                    phoneNumber = "";
                                }
                            }

                            if (addressLayout.getVisibility() == View.VISIBLE) {
                                if (address != null && address.length() > 0) {
                                    // More than 240 characters, or any character the loop below
                                    // rejects, gives the same err_msg_16.
                                    if(address.length()>240)
                                    {
                                        error = getResources().getString(R.string.err_msg_16);
                                        break;
                                    }

                                    // check if address format is ok
                                    boolean addressCompliance = true;
                                    // Accepts letters and digits in any script, plus space, '.',
                                    // ',', ';' and '-': "Main St. 5, Apt-2" passes, "No/5" fails
                                    // on the '/'.
                                    for (int i = 0; i < address.length(); i++) {
                                        if (! (Character.isDigit(address.charAt(i)) || Character.isLetter(address.charAt(i))
                                                    || address.charAt(i) == ' ' || address.charAt(i) == '.'
                                                    || address.charAt(i) == ',' || address.charAt(i) == ';' || address.charAt(i) == '-' )
                                        ) {
                                            addressCompliance = false;
                                            break;
                                        }
                                    }

                                    if (!addressCompliance) {
                                        error = getResources().getString(R.string.err_msg_16);
                                        break;
                                    }
                                    else {
                                        // join the address's words with single spaces (URL-encoded below)
                                        String[] addressParts = address.split(" ");
                                        for(int i=0;i<addressParts.length;i++) addressParts[i] = addressParts[i].trim();

                                        address = addressParts[0];
                                        for(int i=1;i<addressParts.length;i++) {
                                            address += " " + addressParts[i].trim();
                                        }
                                    }
                                }
                                else address = "";
                            }

                            if (countryLayout.getVisibility() == View.VISIBLE) {
                                if (country == null) {
                                    country = "";
                                }
                            }

                            if (birthdayLayout.getVisibility() == View.VISIBLE) {
                                if (birthday == null) {
                                    birthday = "";
                                }
                            }

                            if (genderLayout.getVisibility() == View.VISIBLE) {
                                if (gender == null) {
                                    gender = "";
                                }
                            }

                            if (forgotPasswordQuestionLayout.getVisibility() == View.VISIBLE) {
                                if (forgotPasswordQuestion == null) {
                                    forgotPasswordQuestion = "";
                                }
                            }

                            if (forgotPasswordAnswerLayout.getVisibility() == View.VISIBLE) {
                                if (forgotPasswordAnswer == null) {
                                    forgotPasswordAnswer = "";
                                }
                            }

                            // Checked last, so field errors are reported before an unticked
                            // privacy box.
                            if (privacyPolicyLayout.getVisibility() == View.VISIBLE) {
                                if (!privacyPolicyCheckBox.isChecked()) {
                                    error = getResources().getString(R.string.err_msg_privacy_policy);
                                    break;
                                }
                            }
                        } while (false);

                        // error is non-null only if a check broke out early; then nothing is sent
                        // or saved, and the form stays filled for another attempt.
                        if (error != null) {
                            showToast(error);

                        }
                        else
                        {
            				// Re-read here instead of reusing the value from onCreate.
            				String uri = AppCore.getInstance().getSetting("new_user_reg_uri", false);

                            if(uri.trim().indexOf("*")==0) uri = uri.substring(1); //remove leading *

            				// The one-argument URLEncoder.encode uses the platform default charset
            				// and turns a space into '+', so "Jane Doe" becomes "Jane+Doe";
            				// userName and email are substituted without encoding.
            				fullName = URLEncoder.encode(fullName);
            				phoneNumber = URLEncoder.encode(phoneNumber);
            				address = URLEncoder.encode(address);
            				country = URLEncoder.encode(country);
            				birthday = URLEncoder.encode(birthday);
            				gender = URLEncoder.encode(gender);
            				forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
            				forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);

                            // Order matters: bracketed forms go before bare ones so "[USERNAME]"
                            // loses its brackets, USERNAME goes before NAME so the NAME inside it
                            // is not taken for the full name, and both forgot-password
                            // placeholders go before PASSWORD so their embedded PASSWORD is not
                            // replaced by the password.
                            requestUri = uri.replace("[USERNAME]", userName).replace("USERNAME", userName);
                            requestUri = requestUri.replace("FORGOTPASSWORDQUESTION", forgotPasswordQuestion);
                            requestUri = requestUri.replace("FORGOTPASSWORDANSWER", forgotPasswordAnswer);
                            // The password is encoded only here and not stored encoded, because
                            // the plain value is saved below, put into the XML call and passed on
                            // by UserRegHandler.
                            requestUri = requestUri.replace("[PASSWORD]", URLEncoder.encode(password)).replace("PASSWORD", URLEncoder.encode(password));
                            requestUri = requestUri.replace("[MAIL]", email).replace("MAIL", email);
                            requestUri = requestUri.replace("[NAME]", fullName).replace("NAME", fullName);
                            requestUri = requestUri.replace("[PHONE]", phoneNumber).replace("PHONE", phoneNumber);
                            requestUri = requestUri.replace("[ADDRESS]", address).replace("ADDRESS", address);
                            requestUri = requestUri.replace("COUNTRY", country);
                            requestUri = requestUri.replace("BIRTHDAY", birthday);
                            requestUri = requestUri.replace("GENDER", gender);

                            // DEVICEID is the one placeholder filled from PhoneService rather than
                            // from the form.
                            String deviceID = PhoneService.getInstance().getDeviceIdString();
                            requestUri = requestUri.replace("DEVICEID", deviceID);

                            // These settings are saved as soon as validation passes, before any
                            // reply, so a rejected request still leaves them stored.
                            if(email != null && email.length() > 0) {
                                AppCore.getInstance().saveSetting("email", email);
                            }

                            if(fullName != null && fullName.length() > 0) {
                                // fullName is URL-encoded by now, so it is decoded before saving:
                                // "Jane+Doe" is stored as "Jane Doe".
                                AppCore.getInstance().saveSetting("displayname", URLDecoder.decode(fullName));
                            }

                            if(userName != null && userName.length() > 0) {
                                AppCore.getInstance().saveSetting("sipusername", userName);
                            }

                            if(password != null && password.length() > 0) {
                                AppCore.getInstance().saveSetting("password", password);
                            }

                            if (SipSettings.brandId == 57)
                            {
                                // For brand 57 this XML-RPC body replaces requestUri; USERNAME and
                                // PASSWORD each appear twice, and replace below swaps every
                                // occurrence.
                                String postReq = "<?xml version=\"1.0\"?>" +
                                        "<methodCall><methodName>createAccount</methodName><params>" +
                                        "<param><value>" +
                                        "<struct>" +
                                        "<member><name>username</name><value><string>USERNAME</string></value></member>" +
                                        "<member><name>web_password</name><value><string>PASSWORD</string></value></member>" +
                                        "<member><name>authname</name><value><string>USERNAME</string></value></member>" +
                                        "<member><name>voip_password</name><value><string>PASSWORD</string></value></member>" +
                                        "<member><name>i_tariff</name><value><int>Nill</int></value></member>" +
                                        "</struct>" +
                                        "</value></param>" +
                                        "</params></methodCall>";

                                // The username goes in unescaped, the password with '&' escaped
                                // first so the '&' of "&lt;" and "&gt;" is not escaped again:
                                // "a<b&c" becomes "a&lt;b&amp;c".
                                postReq = postReq.replace("USERNAME", userName);
                                postReq = postReq.replace("PASSWORD", password.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));

                                AppCore.getInstance().log(4, "EVENT, NewUserReg uri sippy");

                                final String xml = postReq;
                                // Sent through AppCore with the tag "newuser_sippy"; this path
                                // neither starts CreateUserThread nor closes the screen.
                                AppCore.getInstance().sendHttpRequest(xml, "", "", "", "",  "newuser_sippy");

		                    }
                            else
                            {
	                            //normal request
	                            CreateUserThread thread = new CreateUserThread();
	                            // The action is echoed back in the handler message, where
	                            // "finishactivity" closes this screen after a result not starting
	                            // with ERROR.
	                            thread.requestUrl = requestUri;
	                            thread.action = "finishactivity";
	                            thread.start();

                                // Runs right after the thread starts, before any reply has
                                // arrived.
                                if(Settings.instance!=null) Settings.instance.refresh();
                                AppCore.getInstance().log(4, "EVENT, NewUserReg uri sent");
                            }

                        }

                    }
                    catch(Throwable e)
                    {
                        AppCore.getInstance().logException(2, "newusereg create", e);
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
						// Brand 56 also closes the open Settings screen when the form is
						// cancelled.
						if(SipSettings.brandId == 56)
                        {
                            if(Settings.instance!=null) Settings.instance.finish();
                        }
                        finish();
                        AppCore.getInstance().log(5, "EVENT, newusereg onCreate cancel onclick");
                    } catch(Throwable ex) {
        				AppCore.getInstance().logException(3,"set onclick for view gg61",ex);
                    }
                }
            });

            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Not cancelable, so the dialog closes only through its OK button, whose
                        // listener receives this activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewUserReg.this);
                        builder.setMessage(getResources().getString(R.string.picture_msg));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new PictureDialogOkListener(NewUserReg.this));

                        AlertDialog alert = builder.create();
                        alert.setTitle(getResources().getString(R.string.picture));
                        alert.setIcon(R.drawable.dropdown);
                        alert.show();

                    } catch(Throwable ex) {
                        AppCore.getInstance().logException(2, "newusereg TakePicture", ex);
                    }
                }
            });
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg create", e);
        }
    }

    @Override
    public final void onResume()
    {
        try
        {
            super.onResume();
            PhoneService.activityOpen=true;

            // elapsedRealtime counts from boot including deep sleep, so the stored time stays
            // comparable after the device sleeps.
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
            PhoneService.lastResumeTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().logEvent("EVENT, newusereg resumed", 5);

            // Runs on every resume, not only the first, so coming back to this screen from another
            // one shows the account-type dialog again.
            if (SipSettings.brandId == 53)
            {
                showAccountTypeDialog();
            }
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onResume", e);
        }
    }


    @Override
    public final void onUserInteraction()
    {
        try
        {
            // Stamped on every touch, key or trackball event reaching this activity, on the same
            // clock as lastResumeTime.
            PhoneService.lastUserInteractionTime = SystemClock.elapsedRealtime();
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "newusereg onUserInteraction", e);
        }

    }


    /**
     * Shows a dialog with standard and premium buttons; each one closes it and sends a
     * "newuserdid" request through AppCore, the standard one via AccountTypeStandardListener.
     */
    public final void showAccountTypeDialog() {
        try {
        	String title = getResources().getString(R.string.choose_account_type_title);
        	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        final LayoutInflater layInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View dialogView = layInflater.inflate(R.layout.adialog_account_type, (ViewGroup)findViewById(R.id.root_layout));
	
	        final Button btn_standard = dialogView.findViewById(R.id.btn_standard);
	        AppCore.getInstance().styleButton(this,btn_standard);
	
	        final Button btn_premium = dialogView.findViewById(R.id.btn_premium);
	        AppCore.getInstance().styleButton(this,btn_premium);
	        
	        btn_standard.setText(R.string.btn_account_type_standard);
	        btn_premium.setText(R.string.btn_account_type_premium);
	
	        builder.setView(dialogView);
	
	        final AlertDialog dialog = builder.create();
	        dialog.setTitle(title);
	        dialog.setIcon(R.drawable.dropdown);
	        dialog.show();
	        // Set after show; outside touches no longer close the dialog, but the back key still
	        // can since it remains cancelable.
	        dialog.setCanceledOnTouchOutside(false);
	
	        btn_standard.setOnClickListener(new AccountTypeStandardListener(dialog));

	        btn_premium.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	try {
				        dialog.cancel();
	                    AppCore.getInstance().log(5, "EVENT, newusereg ChooseAccountType premium onclick");
	
	                    String did = "".replace("COUNT", "3");
	
	                    AppCore.getInstance().sendHttpRequest(did, "", "", "", "",  "newuserdid");
	            	} catch(Throwable ex) {
        				AppCore.getInstance().logException(3,"set onclick for view fr",ex);
	                }
	            }
	        });
        } catch(Throwable ex) {
            AppCore.getInstance().logException(2, "newusereg ChooseAccountType", ex);
        }
    }
    
    
    /**
     * A long toast centred vertically; UserRegHandler also uses it to show error results.
     */
    public final void showToast(String msg)
    {
        try
        {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        catch(Throwable ex)
        {
            AppCore.getInstance().logException(2,"newusereg ShowToast",ex);
        }
    }



    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 199 with RESULT_OK is the only result handled; a cancelled capture or any
        // other code is ignored.
        if (requestCode == 199 && resultCode == RESULT_OK)
        {
            try
            {
                BitmapFactory.decodeFile(pictureFile.getAbsolutePath());

                String bodyText = "" +userName;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
                // Subject and body come from the static fields, so they reflect the last create
                // click: after one, phoneNumber is URL-encoded and "+4930" appears as "%2B4930".
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, userName + " - " + phoneNumber);
                emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                // The authority getPackageName() + ".files" must match a FileProvider declared for
                // this app and the file must lie under one of its configured paths; otherwise
                // getUriForFile throws IllegalArgumentException and the outer catch logs it.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".files", pictureFile));
                // Lets the chosen mail app read the content URI without holding storage permission
                // itself.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try
                {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
                catch (ActivityNotFoundException ex)
                {
                    // ActivityNotFoundException means no installed app handles the send intent;
                    // the user gets a toast and the error is logged.
                    showToast("There are no email clients installed.");
                    AppCore.getInstance().log(2,"ERROR, newusereg onActivityResult There are no email clients installed.");
                }
            }
            catch(Throwable ex)
            {
                AppCore.getInstance().logException(2,"newusereg onActivityResult",ex);
            }
        }
    }


    @Override
    public final void onConfigurationChanged(Configuration config) {
        try
        {
            // Called instead of recreating the activity only for the changes the manifest
            // declares; here it only delegates.
            super.onConfigurationChanged(config);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onConfigurationChanged", e);
        }
    }


    @Override
    public final void onDestroy()
    {
        try
        {
            super.onDestroy();
            if(activeInstance==this) activeInstance=null;
            // Part of the shared flag kept by the lifecycle methods: true in onCreate, onResume
            // and onRestart, false in onPause, onStop and onDestroy.
            PhoneService.activityOpen=false;
            AppCore.getInstance().logEvent("EVENT, newusereg destroyed",5);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onDestroy", e);
        }
    }


    @Override
    public final void onPause() {
        try
        {
            super.onPause();
            PhoneService.activityOpen =false;
            AppCore.getInstance().logEvent("EVENT, newusereg paused",5);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onPause", e);
        }
    }


    @Override
    public final void onRestart()
    {
        try
        {
            super.onRestart();
            PhoneService.activityOpen =true;
            AppCore.getInstance().logEvent("EVENT, newusereg restarted",5);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onRestart", e);
        }
    }


    @Override
    public final void onStop()
    {
        try
        {
            super.onStop();
            PhoneService.activityOpen =false;
            AppCore.getInstance().logEvent("EVENT, newusereg stopped",5);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "newusereg onStop", e);
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        // Unlike the other callbacks this has no try; it forwards the level with the "newusereg"
        // tag only when a PhoneService instance exists.
        super.onTrimMemory(level);

        if(PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "newusereg");
    }

    /**
     * An inner class, so each thread keeps a reference to the activity that created it; requestUrl
     * and action must be set before start(), since run reads them afterwards.
     */
    public final class CreateUserThread extends Thread
    {
        public String requestUrl = "";
        public String action = "";

        /** Hands a failed request to the screen as its result, which the screen shows. */
        private void sendError(String result)
        {
            try {
                Message msg = new Message();
                Bundle data = new Bundle();
                // what is 0 for success too; the handler tells failures apart only by the "ERROR"
                // prefix of result, and an exception while posting is swallowed, leaving the
                // screen without any reply.
                msg.what = 0;
                data.putString("result", result);
                data.putString("action", action);
                msg.setData(data);
                threadHandler.sendMessage(msg);
            } catch (Throwable e) { }
        }

        @Override
        public final void run()
        {
            // Chooses the HTTPS branch when "https:" appears anywhere in the lowercased URL, not
            // only as its scheme.
            if(requestUrl.toLowerCase().indexOf("https:")>=0)
            {
	            setName("CreateUserHttps");
	        	// step records progress for the exception log, so a failure inside connect() logs
	        	// "newuser CreateUserHttp (7)".
	        	int step=2;
	        	BufferedReader in=null;
	            HttpsURLConnection connection = null;
		        try
		        {
		            AppCore.getInstance().log(2, "EVENT, newuser HttpRequest secure https");
		
		            String username = userName;

		            URL url = new URL(requestUrl);
		            step=3;
		            connection = (HttpsURLConnection)url.openConnection();
		            step=4;
		            // Gives up connecting after 12 s and waiting on any single read after 25 s.
		            connection.setConnectTimeout(12000);
		            step=5;
		            connection.setReadTimeout(25000);
		            step=7;
		            connection.connect();
		            // getInputStream throws for an HTTP error status such as 404, so such replies
		            // land in the catch and reach the screen as an ERROR message.
		            step=8;
		            
		            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            step=9;

		            StringBuffer sb = new StringBuffer("");
		            String line = "";
		            String NL = System.getProperty("line.separator");
	                int rowCount=0;
		            step=10;
		            while ((line = in.readLine()) != null)
	                {
	                    // Stops after one million lines; empty lines are dropped and each kept
	                    // line gets the platform line separator ("\n" on Android), so "ok\n\nid=5"
	                    // is stored as "ok\nid=5\n".
	                    if(++rowCount>1000000) { step=23; AppCore.getInstance().log(5,"EVENT, newuser CreateUserHttp max read exceeded"); break; }
		             	if(line.length()>0) sb.append( line + NL);
		            }
		            step=11;
		            in.close();
		            in=null;
		            connection.disconnect();
		            connection=null;
		            step=13;

				    // The response is also stored in the shared Settings.httpAnswer before being
				    // posted to the handler.
				    synchronized (Settings.httpAnswer) {
				        Settings.httpAnswer = sb.toString();
			        }

		            // The handler runs on its own Looper thread, so the reply reaches the UI only
		            // through this message.
		            Message msg = new Message();
		            Bundle data = new Bundle();
		            msg.what = 0;
		            data.putString("action",action);
		            data.putString("result", sb.toString());
		            step=17;

		            msg.setData(data);
		            threadHandler.sendMessage(msg);
		
                } catch (Throwable e) {
                    AppCore.getInstance().logException(3, "newuser CreateUserHttp (" + step + ")", e);
                    sendError("ERROR, newuser CreateUserHttp exception");
                }

	            // After a success both were nulled above, so these blocks close only what an
	            // exception left open, and their own failures are ignored.
	            if(in!=null)
	            { 
	            	try {
	            	in.close();
	            	} catch (Throwable e) { }
	            }
	            
	            if(connection!=null) 
	            { 
	            	try {
	            		connection.disconnect();
	            		} catch (Throwable e) { }
	            }

            }
            else{
	            // Plain-HTTP branch, used whenever "https:" is absent; same timeouts, line limit
	            // and reply message as the HTTPS branch, but a different thread name and other
	            // step numbers.
	            setName("CreateUserHttp");
	        	int step=0;
	            HttpURLConnection connection = null;
	            BufferedReader in = null;
	
	            try {
	                AppCore.getInstance().log(3, "EVENT, userRegRequesUri");
		            step=3;
		            URL url = new URL(requestUrl);
		            step=4;
		            connection = (HttpURLConnection) url.openConnection();
		            step=5;
		            connection.setConnectTimeout(12000);
		            connection.setReadTimeout(25000);
		            step=6;
		            connection.setDefaultUseCaches(false);
		            connection.setUseCaches(false);
		            step=8;
		            connection.setAllowUserInteraction(false);
		            step=9;
		            // HttpURLConnection follows redirects only within the same protocol, so a
		            // redirect from http to https is not followed and the redirect's own body is
		            // what gets read.
		            connection.setInstanceFollowRedirects(true);
		            step=10;
		            connection.setDoOutput(false);
		            connection.setDoInput(true);
		            step=12;
		            connection.setRequestMethod("GET");
		            step=13;
		            // Sends the request and reads the status line; the status itself is discarded,
		            // and the connect() below has no further effect on an already open connection.
		            connection.getResponseCode();
		            step=15;
		            in = null;
		            connection.connect();
		            // For a status of 400 or more getInputStream throws, so the reply becomes an
		            // ERROR toast instead of a result.
		            step=16;
		            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		
		            StringBuffer sb = new StringBuffer("");
		            String line = "";
		            String NL = System.getProperty("line.separator");
		            int rowCount=0;
		
		            while ((line = in.readLine()) != null)
		            {
		                if(++rowCount>1000000) { step=23; AppCore.getInstance().log(5,"EVENT,userRegRequesUri max read exceeded"); break; }
		                if(line.length()>0) sb.append( line + NL);
		            }
		
		            // Each is nulled only after a successful close or disconnect, so the cleanup
		            // after the catch retries just what failed here.
		            try {
		                in.close();
		                in = null;
		            } catch(Throwable e) {}
		            try {
		                connection.disconnect();
		                connection=null;
		            } catch(Throwable e) {}
		
				    synchronized (Settings.httpAnswer) {
				        Settings.httpAnswer = sb.toString();
			        }
		            // The full response text goes to the log at level 4.
		            AppCore.getInstance().log(4, "EVENT, NewUserReg request result: " + sb.toString());

		            Message msg = new Message();
		            Bundle data = new Bundle();
		            msg.what = 0;
		            data.putString("action",action);
		            data.putString("result", sb.toString());
		            msg.setData(data);
		            threadHandler.sendMessage(msg);
		            
			    } catch (Throwable e) {
			        // The step in the log shows how far the request got, e.g. 13 when
			        // getResponseCode fails.
			        AppCore.getInstance().logException(2, "newusereg CreateUser HTTP request (" + step + ")", e);
                    sendError("ERROR, newusereg CreateUserHttp exception");
			    }

			    if(connection!=null) {
			        try {
			            connection.disconnect();
			            connection = null;
			        } catch(Throwable e){}
			    }


			    if (in != null) {
			        try {
			            in.close();
			        } catch(Throwable e) {
			        }
			    }
            }
        }
    }
    
    
    /**
     * Static, so it holds no reference to any one screen; it reaches the current form through
     * activeInstance and reads the static userName and password.
     */
    public static class UserRegHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                Bundle data = msg.getData();
                if (data == null)
                {
                    AppCore.getInstance().log(3,"ERROR, newusereg threadHandler Bundle is NULL");
                    return;
                }

                String action = data.getString("action");
                String smsverify_answer = data.getString("result");
                // CreateUserThread never puts start_smsverify, so its messages skip the
                // SmsCodeVerify branch; only a sender that sets it to "true" opens that screen.
                String start_smsverify = data.getString("start_smsverify");
                // A failed request or a refused sign-up is shown, and the screen stays open for another try.
                if(smsverify_answer!=null && smsverify_answer.startsWith("ERROR"))
                {
                    // The whole result, ERROR prefix included, becomes the toast text, e.g.
                    // "ERROR, newusereg CreateUserHttp exception".
                    activeInstance.showToast(smsverify_answer);
                    return;
                }
                if(start_smsverify!=null && start_smsverify.equals("true"))
                {
                    // The verification screen gets the plain username and password and the raw
                    // server reply.
                    Intent intent = new Intent(activeInstance, SmsCodeVerify.class);
                    intent.putExtra("username", userName);
                    intent.putExtra("password", password);
                    intent.putExtra("smsverify_answer", smsverify_answer);

                    activeInstance.startActivity(intent);
                }
                
                // Any result not starting with ERROR, even an empty body, counts as success here,
                // and with "finishactivity" the form closes.
                if (action != null && action.equals("finishactivity")) {
                    activeInstance.finish();
                }
             }
            catch(Throwable ex)
            {
                AppCore.getInstance().logException(2,"newusereg threadHandler",ex);
            }
        }
    }

}
