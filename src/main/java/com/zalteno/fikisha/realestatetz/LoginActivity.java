/*
 * Runs the sign-in and sign-up screen, with both forms in one layout and only their visibility
 * switched. Each form is checked locally, then connectivity is checked, then the credentials go to
 * the service through RxJava on an IO thread, and the reply is handled on the main thread. A login
 * reply of at least eight '#'-separated fields is saved as the session in shared preferences
 * before MainActivity opens, and onResume skips the screen whenever that session exists.
 * setLoading locks every input while a request is in flight, and the subscriptions live in one
 * CompositeDisposable that is disposed in onDestroy. On first launch a one-time language prompt
 * appears shortly after creation and recreates the activity in the chosen language.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * The language prompt flag lives in its own preferences file, apart from the login session, so
     * clearing the session does not bring the prompt back.
     */
    private static final String LANGUAGE_PROMPT_PREFS = "LanguagePromptPreferences";
    private static final String KEY_LANGUAGE_PROMPT_COMPLETED = "language_prompt_completed";
    /**
     * Public, so other classes can open the same session file by name; onResume treats the
     * presence of the "email" key in this file as being logged in.
     */
    public static final String MYPREFERENCES_LOGIN = "MyPreferences_002";

    private EditText editTextPhoneNumber;
    private EditText editTextPassword;
    private EditText editTextRegisterName;
    private EditText editTextRegisterPhone;
    private EditText editTextRegisterEmail;
    private EditText editTextRegisterRegion;
    private EditText editTextRegisterPassword;
    private EditText editTextRegisterConfirmPassword;

    private ImageView imageViewTogglePassword;
    private ImageView imageViewToggleRegisterPassword;
    private ImageView imageViewToggleRegisterConfirmPassword;

    private Button buttonLogin;
    private Button buttonRegister;

    private TextView textViewForgot;
    private TextView textViewGoToRegister;
    private TextView textViewGoToLogin;
    private TextView textViewLoginStatus;
    private TextView textViewOverlayMessage;

    private LinearLayout layoutLoginForm;
    private LinearLayout layoutRegisterForm;
    private LinearLayout layoutLoginOverlay;

    private boolean isPasswordVisible = false;
    private boolean isRegisterPasswordVisible = false;
    private boolean isRegisterConfirmPasswordVisible = false;
    /**
     * True only between setLoading(true, ...) and setLoading(false, ...); onBackPressed reads it
     * to keep the user on the screen while a request runs.
     */
    private boolean isBusy = false;

    /**
     * Reassigned on each use in saveUserSession and onResume; it carries no state that a later
     * call depends on.
     */
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    /**
     * Replaced by a new Dialog on each tap of the forgot link; the OK listener reads this field
     * when clicked, not when it was created.
     */
    private Dialog dialog;

    /**
     * Created in onCreate and disposed in onDestroy; every network subscription is added here so
     * its callbacks stop once the activity is destroyed.
     */
    private CompositeDisposable compositeDisposable;
    private FikishaServiceAPI mService;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is resolved, so every getString in this class
        // returns text in the locale LocaleHelper gives; a language change therefore needs a
        // recreate to show.
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must exist before any click can reach authe or registerUser, both of which add to it.
        compositeDisposable = new CompositeDisposable();
        mService = Common.getAPI();

        // Views are bound before listeners are set because each listener uses the view fields.
        initializeViews();
        initializeClickListeners();

        // Posted to the main looper with a 300 ms delay, so the language dialog opens after
        // onCreate has returned, not during it.
        new Handler(Looper.getMainLooper()).postDelayed(
                this::showLanguageSelectionIfNeeded,
                300
        );
    }

    /**
     * Both forms and the overlay are bound here once; switching between login and registration
     * only changes visibility and never inflates anything again.
     */
    private void initializeViews() {
        layoutLoginForm = findViewById(R.id.layoutLoginForm);
        layoutRegisterForm = findViewById(R.id.layoutRegisterForm);
        layoutLoginOverlay = findViewById(R.id.layoutLoginOverlay);
        textViewOverlayMessage = findViewById(R.id.textViewOverlayMessage);

        editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        editTextPassword = findViewById(R.id.editTextPassword);
        imageViewTogglePassword = findViewById(R.id.imageViewTogglePassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        textViewForgot = findViewById(R.id.textViewForgot);

        editTextRegisterName = findViewById(R.id.editTextRegisterName);
        editTextRegisterPhone = findViewById(R.id.editTextRegisterPhone);
        editTextRegisterEmail = findViewById(R.id.editTextRegisterEmail);
        editTextRegisterRegion = findViewById(R.id.editTextRegisterRegion);
        editTextRegisterPassword = findViewById(R.id.editTextRegisterPassword);
        editTextRegisterConfirmPassword = findViewById(R.id.editTextRegisterConfirmPassword);
        imageViewToggleRegisterPassword = findViewById(R.id.imageViewToggleRegisterPassword);
        imageViewToggleRegisterConfirmPassword = findViewById(R.id.imageViewToggleRegisterConfirmPassword);
        buttonRegister = findViewById(R.id.buttonRegister);

        textViewGoToRegister = findViewById(R.id.textViewGoToRegister);
        textViewGoToLogin = findViewById(R.id.textViewGoToLogin);
        textViewLoginStatus = findViewById(R.id.textViewLoginStatus);

        // The screen starts idle whatever the layout XML says: overlay hidden and status text
        // empty.
        layoutLoginOverlay.setVisibility(View.GONE);
        textViewLoginStatus.setText("");
    }

    private void initializeClickListeners() {
        imageViewTogglePassword.setOnClickListener(v -> togglePasswordVisibility());
        imageViewToggleRegisterPassword.setOnClickListener(v -> toggleRegisterPasswordVisibility());
        imageViewToggleRegisterConfirmPassword.setOnClickListener(v -> toggleRegisterConfirmPasswordVisibility());

        textViewForgot.setOnClickListener(v -> showForgotPasswordDialog());
        buttonLogin.setOnClickListener(v -> validateAndLogin());
        buttonRegister.setOnClickListener(v -> validateAndRegister());

        textViewGoToRegister.setOnClickListener(v -> showRegisterForm());
        textViewGoToLogin.setOnClickListener(v -> showLoginForm());
    }

    /**
     * A missing key reads as false, so a fresh install shows the dialog; after any choice the flag
     * is true and the prompt stays off.
     */
    private void showLanguageSelectionIfNeeded() {
        SharedPreferences languagePrefs = getSharedPreferences(LANGUAGE_PROMPT_PREFS, MODE_PRIVATE);
        boolean languagePromptCompleted = languagePrefs.getBoolean(KEY_LANGUAGE_PROMPT_COMPLETED, false);

        if (!languagePromptCompleted) {
            showLanguageDialog(true);
        }
    }

    /**
     * With firstSelection true the dialog cannot be cancelled by back or an outside touch, so only
     * the two language buttons close it; the only caller passes true.
     */
    private void showLanguageDialog(boolean firstSelection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.language_title));
        builder.setMessage(getString(R.string.language_message));
        builder.setCancelable(!firstSelection);

        // The positive button stores "en" and the negative button stores "sw"; both go through
        // saveLanguageAndReload.
        builder.setPositiveButton(
                getString(R.string.language_english),
                (dialog, which) -> saveLanguageAndReload("en")
        );

        builder.setNegativeButton(
                getString(R.string.language_swahili),
                (dialog, which) -> saveLanguageAndReload("sw")
        );

        builder.show();
    }

    /**
     * apply() updates the in-memory preferences at once, so the recreated instance already reads
     * the flag as true and does not prompt again.
     */
    private void saveLanguageAndReload(String languageCode) {
        SharedPreferences languagePrefs = getSharedPreferences(LANGUAGE_PROMPT_PREFS, MODE_PRIVATE);
        languagePrefs.edit()
                .putBoolean(KEY_LANGUAGE_PROMPT_COMPLETED, true)
                .apply();

        // recreate() runs attachBaseContext again for the new instance, which is where the chosen
        // locale takes effect.
        LocaleHelper.setLocale(this, languageCode);
        recreate();
    }

    /**
     * The status line is cleared first so a message from one form does not stay visible on the
     * other.
     */
    private void showRegisterForm() {
        textViewLoginStatus.setText("");
        layoutLoginForm.setVisibility(View.GONE);
        layoutRegisterForm.setVisibility(View.VISIBLE);
    }

    private void showLoginForm() {
        textViewLoginStatus.setText("");
        layoutRegisterForm.setVisibility(View.GONE);
        layoutLoginForm.setVisibility(View.VISIBLE);
    }

    /**
     * The boolean tracks the state instead of reading the transformation method back: masked gets
     * the ic_visibility icon, shown gets ic_visibility_off.
     */
    private void togglePasswordVisibility() {
        if (isPasswordVisible) {
            editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageViewTogglePassword.setImageResource(R.drawable.ic_visibility);
            isPasswordVisible = false;
        } else {
            editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageViewTogglePassword.setImageResource(R.drawable.ic_visibility_off);
            isPasswordVisible = true;
        }

        // Swapping the transformation method moves the cursor, so it is put back at the end of the
        // text.
        editTextPassword.setSelection(editTextPassword.getText().length());
    }

    /**
     * Same toggle for the registration password, with its own flag so each of the three toggles
     * works on its own.
     */
    private void toggleRegisterPasswordVisibility() {
        if (isRegisterPasswordVisible) {
            editTextRegisterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageViewToggleRegisterPassword.setImageResource(R.drawable.ic_visibility);
            isRegisterPasswordVisible = false;
        } else {
            editTextRegisterPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageViewToggleRegisterPassword.setImageResource(R.drawable.ic_visibility_off);
            isRegisterPasswordVisible = true;
        }

        editTextRegisterPassword.setSelection(editTextRegisterPassword.getText().length());
    }

    /**
     * Same toggle for the confirmation field, also with its own flag.
     */
    private void toggleRegisterConfirmPasswordVisibility() {
        if (isRegisterConfirmPasswordVisible) {
            editTextRegisterConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageViewToggleRegisterConfirmPassword.setImageResource(R.drawable.ic_visibility);
            isRegisterConfirmPasswordVisible = false;
        } else {
            editTextRegisterConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageViewToggleRegisterConfirmPassword.setImageResource(R.drawable.ic_visibility_off);
            isRegisterConfirmPasswordVisible = true;
        }

        editTextRegisterConfirmPassword.setSelection(editTextRegisterConfirmPassword.getText().length());
    }

    /**
     * Checks stop at the first failure, which gets an inline error and focus: phone, then
     * password, then connectivity. Only when all pass is the UI locked and the request sent.
     */
    private void validateAndLogin() {
        String phone = editTextPhoneNumber.getText().toString().trim();
        // The password is not trimmed, so spaces are sent exactly as typed; only the phone is
        // trimmed.
        String password = editTextPassword.getText().toString();

        if (phone.isEmpty()) {
            editTextPhoneNumber.setError(getString(R.string.error_phone_required));
            editTextPhoneNumber.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            editTextPassword.setError(getString(R.string.error_password_required));
            editTextPassword.requestFocus();
            return;
        }

        // When offline, only a toast is shown and loading is never turned on, so nothing needs
        // unlocking.
        if (!haveNetworkConnection()) {
            Toast.makeText(
                    this,
                    getString(R.string.error_no_internet),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Locking first disables the login button, so a second tap cannot start a parallel
        // request.
        setLoading(true, getString(R.string.signing_in));

        authe(phone, password);
    }

    /**
     * The request runs on the IO scheduler and the result comes back on the main thread because
     * both handlers touch views. Any reply goes to handleAuthResponse, which decides from its
     * content whether the login succeeded; only a thrown error reaches the second handler.
     */
    private void authe(String phone, String password) {
        compositeDisposable.add(
                mService.authe(phone, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.e(TAG, "LOGIN RESPONSE: " + response);

                                    handleAuthResponse(
                                            response,
                                            getString(R.string.login_success)
                                    );
                                },
                                throwable -> {
                                    Log.e(TAG, "LOGIN ERROR: " + throwable.getMessage(), throwable);

                                    // setLoading(false, "") blanks the status line, so the error
                                    // text must be set after it; the reverse order would erase the
                                    // message.
                                    setLoading(false, "");

                                    textViewLoginStatus.setText(
                                            getString(R.string.error_unable_login)
                                    );

                                    Toast.makeText(
                                            LoginActivity.this,
                                            getString(R.string.error_unable_login),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                        )
        );
    }

    /**
     * Fields are checked in order: name, phone, optional email, region, password length, then
     * confirmation. The first failure gets the error and focus. For example, password "abc" has
     * length 3 and fails the short check, while "abcd" passes it.
     */
    private void validateAndRegister() {
        String name = editTextRegisterName.getText().toString().trim();
        String phone = editTextRegisterPhone.getText().toString().trim();
        String email = editTextRegisterEmail.getText().toString().trim();
        String region = editTextRegisterRegion.getText().toString().trim();
        String password = editTextRegisterPassword.getText().toString();
        String confirmPassword = editTextRegisterConfirmPassword.getText().toString();

        if (name.isEmpty()) {
            editTextRegisterName.setError(getString(R.string.error_name_required));
            editTextRegisterName.requestFocus();
            return;
        }

        if (phone.isEmpty()) {
            editTextRegisterPhone.setError(getString(R.string.error_phone_required));
            editTextRegisterPhone.requestFocus();
            return;
        }

        // An empty email skips the pattern check, so email is optional; a non-empty one must match
        // Patterns.EMAIL_ADDRESS.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editTextRegisterEmail.setError(getString(R.string.error_email_invalid));
            editTextRegisterEmail.requestFocus();
            return;
        }

        if (region.isEmpty()) {
            editTextRegisterRegion.setError(getString(R.string.error_region_required));
            editTextRegisterRegion.requestFocus();
            return;
        }

        // Only the length is checked, on the untrimmed text, so "   a" counts as four characters
        // and passes.
        if (password.length() < 4) {
            editTextRegisterPassword.setError(getString(R.string.error_password_short));
            editTextRegisterPassword.requestFocus();
            return;
        }

        // The comparison is exact, so case and spaces must match.
        if (!password.equals(confirmPassword)) {
            editTextRegisterConfirmPassword.setError(
                    getString(R.string.error_passwords_do_not_match)
            );
            editTextRegisterConfirmPassword.requestFocus();
            return;
        }

        if (!haveNetworkConnection()) {
            Toast.makeText(
                    this,
                    getString(R.string.error_no_internet),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        setLoading(true, getString(R.string.creating_account));

        registerUser(name, phone, email, region, password);
    }

    /**
     * The reply is a plain string, checked in order: null fails; the trimmed exact codes
     * PHONE_EXISTS, EMAIL_EXISTS and INVALID_EMAIL each map to their own message; "0" or anything
     * starting with "ERROR" fails; everything else goes to handleRegistrationSuccess. For example,
     * " ERROR: db\n" trims to "ERROR: db" and shows the registration-failed message.
     */
    private void registerUser(
            String name,
            String phone,
            String email,
            String region,
            String password
    ) {
        compositeDisposable.add(
                mService.registerUser(name, phone, email, region, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.e(TAG, "REGISTER RESPONSE: " + response);

                                    if (response == null) {
                                        showRegistrationError(
                                                getString(R.string.error_registration_failed)
                                        );
                                        return;
                                    }

                                    // Trimming lets a reply with surrounding whitespace or a
                                    // trailing newline still match the exact codes below.
                                    String cleanResponse = response.trim();

                                    if (cleanResponse.equals("PHONE_EXISTS")) {
                                        showRegistrationError(
                                                getString(R.string.error_phone_exists)
                                        );
                                        return;
                                    }

                                    if (cleanResponse.equals("EMAIL_EXISTS")) {
                                        showRegistrationError(
                                                getString(R.string.error_email_exists)
                                        );
                                        return;
                                    }

                                    if (cleanResponse.equals("INVALID_EMAIL")) {
                                        showRegistrationError(
                                                getString(R.string.error_email_invalid)
                                        );
                                        return;
                                    }

                                    // startsWith is case-sensitive, so a reply such as "error x"
                                    // falls through to the success handler, which then requires
                                    // eight fields.
                                    if (cleanResponse.equals("0") || cleanResponse.startsWith("ERROR")) {
                                        showRegistrationError(
                                                getString(R.string.error_registration_failed)
                                        );
                                        return;
                                    }

                                    // The phone passed on is the one the user typed, not one from
                                    // the reply; it prefills the login form.
                                    handleRegistrationSuccess(cleanResponse, phone);
                                },
                                throwable -> {
                                    // A thrown error gets its own message, unlike the
                                    // server-reported failures above.
                                    Log.e(TAG, "REGISTER ERROR: " + throwable.getMessage(), throwable);

                                    showRegistrationError(
                                            getString(R.string.error_unable_register)
                                    );
                                }
                        )
        );
    }

    /**
     * Registration never logs in: both branches return to the login form with the typed phone
     * filled in and the password cleared, and the reply is only counted, never stored. split with
     * limit -1 keeps trailing empty fields, so "a#b#c#d#e#f#g#" gives 8 parts and succeeds, while
     * "OK" gives 1 and shows the unexpected-reply status.
     */
    private void handleRegistrationSuccess(String response, String registeredPhone) {
        String[] usercredentials =
                response.trim().split("#", -1);

        // On this path the registration fields are not cleared, and the status is set after
        // setLoading so it is not blanked.
        if (usercredentials.length < 8) {
            setLoading(false, "");

            showLoginForm();

            textViewLoginStatus.setText(
                    getString(R.string.error_registration_unexpected)
            );

            editTextPhoneNumber.setText(registeredPhone);
            editTextPassword.setText("");
            return;
        }

        // The registration form is emptied only when the reply has the expected shape.
        clearRegistrationForm();

        setLoading(false, "");

        showLoginForm();
        editTextPhoneNumber.setText(registeredPhone);
        editTextPassword.setText("");
        editTextPassword.requestFocus();

        textViewLoginStatus.setText(
                getString(R.string.registration_success_status)
        );

        Toast.makeText(
                this,
                getString(R.string.registration_success_toast),
                Toast.LENGTH_SHORT
        ).show();
    }

    private void clearRegistrationForm() {
        editTextRegisterName.setText("");
        editTextRegisterPhone.setText("");
        editTextRegisterEmail.setText("");
        editTextRegisterRegion.setText("");
        editTextRegisterPassword.setText("");
        editTextRegisterConfirmPassword.setText("");
    }

    /**
     * A null reply, or one that trims to "0", means the credentials were rejected. Any other reply
     * must split into at least eight fields, and fields beyond the eighth are ignored. Only the
     * success path saves the session and leaves the screen.
     */
    private void handleAuthResponse(String response, String successMessage) {
        if (response == null || response.trim().equals("0")) {
            setLoading(false, "");

            textViewLoginStatus.setText(
                    getString(R.string.error_invalid_login_status)
            );

            Toast.makeText(
                    this,
                    getString(R.string.error_invalid_login),
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The server answers with '#'-separated user fields
        String[] usercredentials =
                response.trim().split("#", -1);

        // Because of the -1 limit, "e#p#n#l#r#d#s#" splits into 8 parts with an empty last one and
        // passes; a default split would drop that trailing empty part, give 7 and fail.
        if (usercredentials.length < 8) {
            setLoading(false, "");

            textViewLoginStatus.setText(
                    getString(R.string.error_unexpected_response)
            );

            Toast.makeText(
                    this,
                    getString(R.string.error_unexpected_response),
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // The session is written before leaving, so any later resume of this screen finds the
        // "email" key and goes straight on.
        saveUserSession(usercredentials);

        textViewLoginStatus.setText(successMessage);

        Toast.makeText(
                this,
                successMessage,
                Toast.LENGTH_SHORT
        ).show();

        // finish() removes this screen from the back stack, so back from MainActivity does not
        // return here.
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * setLoading runs first because it blanks the status line; the message then goes to both the
     * status line and a toast.
     */
    private void showRegistrationError(String message) {
        setLoading(false, "");

        textViewLoginStatus.setText(message);

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Fields map by index: 0 email, 1 phone number, 2 institution name, 3 logo, 4 region, 5
     * subscription date, 6 registration status, 7 user id. Any reader must use exactly these key
     * strings.
     */
    private void saveUserSession(String[] usercredentials) {
        sharedpreferences =
                getSharedPreferences(
                        LoginActivity.MYPREFERENCES_LOGIN,
                        Context.MODE_PRIVATE
                );

        editor = sharedpreferences.edit();

        editor.putString("email", usercredentials[0]);
        editor.putString("phonenumber", usercredentials[1]);
        editor.putString("institutionName", usercredentials[2]);
        editor.putString("institutionLogo", usercredentials[3]);
        editor.putString("institutionRegion", usercredentials[4]);
        editor.putString("institutionSubscrptionDate", usercredentials[5]);
        editor.putString("institutionRegStatus", usercredentials[6]);
        editor.putString("userid", usercredentials[7]);

        // apply() makes the values visible in memory at once, so the contains("email") check in
        // onResume sees them right away even though the disk write is asynchronous.
        editor.apply();
    }

    /**
     * One switch for the busy state. It sets isBusy, enables or disables every input, link and
     * toggle on both forms, swaps both button labels, and sets the status and overlay text. When
     * loading is false the status becomes "", so callers set any message after calling this. An
     * empty message falls back to the please-wait text.
     */
    private void setLoading(boolean loading, String message) {
        isBusy = loading;

        buttonLogin.setEnabled(!loading);
        buttonRegister.setEnabled(!loading);

        editTextPhoneNumber.setEnabled(!loading);
        editTextPassword.setEnabled(!loading);

        editTextRegisterName.setEnabled(!loading);
        editTextRegisterPhone.setEnabled(!loading);
        editTextRegisterEmail.setEnabled(!loading);
        editTextRegisterRegion.setEnabled(!loading);
        editTextRegisterPassword.setEnabled(!loading);
        editTextRegisterConfirmPassword.setEnabled(!loading);

        textViewForgot.setEnabled(!loading);
        textViewGoToRegister.setEnabled(!loading);
        textViewGoToLogin.setEnabled(!loading);

        imageViewTogglePassword.setEnabled(!loading);
        imageViewToggleRegisterPassword.setEnabled(!loading);
        imageViewToggleRegisterConfirmPassword.setEnabled(!loading);

        buttonLogin.setText(
                loading
                        ? getString(R.string.please_wait)
                        : getString(R.string.login_button)
        );

        buttonRegister.setText(
                loading
                        ? getString(R.string.please_wait)
                        : getString(R.string.register_button)
        );

        textViewLoginStatus.setText(
                loading
                        ? getString(R.string.please_wait)
                        : ""
        );

        textViewOverlayMessage.setText(
                message.isEmpty()
                        ? getString(R.string.please_wait)
                        : message
        );

        layoutLoginOverlay.setVisibility(
                loading ? View.VISIBLE : View.GONE
        );
    }

    /**
     * A new title-less Dialog is built on each tap from forget_password_dialog; its OK text only
     * dismisses it.
     */
    private void showForgotPasswordDialog() {
        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.forget_password_dialog);

        TextView textviewOKAY = dialog.findViewById(R.id.textviewOKAY);

        textviewOKAY.setOnClickListener(view -> dialog.dismiss());

        dialog.show();

        // The width is set to MATCH_PARENT after show(), replacing the dialog window's default
        // width; getWindow() is null-checked before use.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Runs on every resume, including right after onCreate. If the session holds an "email" key,
     * the user goes to MainActivity and this screen finishes, so a logged-in user never sees the
     * forms. Only the key's presence is checked, not its value.
     */
    @Override
    protected void onResume() {
        super.onResume();

        sharedpreferences =
                getSharedPreferences(
                        LoginActivity.MYPREFERENCES_LOGIN,
                        Context.MODE_PRIVATE
                );

        if (sharedpreferences.contains("email")) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Scans every network returned by getAllNetworkInfo and reports true if any entry whose type
     * name is WIFI or MOBILE (ignoring case) is connected. Other types do not count, and a null
     * ConnectivityManager is treated as offline.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo[] networkInfo =
                connectivityManager.getAllNetworkInfo();

        for (NetworkInfo info : networkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")) {
                if (info.isConnected()) {
                    haveConnectedWifi = true;
                }
            }

            if (info.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (info.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }

        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Back press: while busy it only shows a toast; from the registration form it returns to the
     * login form; otherwise it falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isBusy) {
            Toast.makeText(
                    this,
                    getString(R.string.processing_wait),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (layoutRegisterForm.getVisibility() == View.VISIBLE) {
            showLoginForm();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops pending subscriptions, so no reply handler runs against the views of a
        // destroyed activity.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }
}
