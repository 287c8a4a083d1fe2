/*
 * Drives the account screens under Robolectric while talking to the backend through
 * Common.getAPI(). Setup data such as users, groups and contacts is made with blocking API calls;
 * the screens are then typed into and clicked, and results are read from views, toasts, dialogs,
 * started intents and the session preferences file MyPreferences_002. Replies reach the screens
 * asynchronously, so checks on them wait in TestSupport.waitUntil, and work posted to the main
 * thread runs when its looper is idled. Each user gets a fresh number from TestSupport.newPhone,
 * because a second registration of a phone is refused, as the first test shows.
 */
package com.zalteno.fikisha.realestatetz;

import static com.zalteno.fikisha.realestatetz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** Register, log in, session, forgot password, logout, language, account, guide and about screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The Robolectric application, used for expected strings and for the session preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the register form through three outcomes on one login screen: a local validation
     * error, a server refusal for a taken phone, and success. Success switches back to the login
     * form with the phone filled in.
     */
    @Test
    public void registerShowsErrorsThenReturnsToLoginWithThePhone() throws Exception {
        String taken = TestSupport.newPhone();
        String phone = TestSupport.newPhone();
        Activity login = openLogin();
        // Registers the taken phone straight through the API, so the form's own attempt with it is
        // refused.
        Common.getAPI().registerUser("Old", taken, "", "Arusha", "pw12").blockingFirst();

        click(login, R.id.textViewGoToRegister);
        // Submitting the empty form flags the name field first.
        click(login, R.id.buttonRegister);
        assertEquals(app.getString(R.string.error_name_required),
                ((EditText) login.findViewById(R.id.editTextRegisterName)).getError().toString());

        fillRegisterForm(login, taken, "");
        click(login, R.id.buttonRegister);
        waitForStatus(login, R.string.error_phone_exists);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutRegisterForm).getVisibility());

        // Only the phone changes, and the other fields keep what fillRegisterForm typed.
        type(login, R.id.editTextRegisterPhone, phone);
        click(login, R.id.buttonRegister);
        waitForStatus(login, R.string.registration_success_status);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutLoginForm).getVisibility());
        assertEquals(phone, text(login, R.id.editTextPhoneNumber));
        // The register form is cleared after a successful registration.
        assertEquals("", text(login, R.id.editTextRegisterName));
        // split with limit -1 keeps empty trailing fields, so the count stays 8 even when the last
        // fields are blank.
        String[] record = Common.getAPI().authe(phone, "pw12").blockingFirst().split("#", -1);
        assertEquals(8, record.length);
        assertEquals(phone, record[1]);
        assertEquals("Duka Mpya", record[2]);
    }

    /**
     * An email that differs only in letter case from one already registered is refused, and the
     * button is enabled again for another try.
     */
    @Test
    public void registerWithAnEmailInUseIsRefused() throws Exception {
        TestSupport.standIns();
        Common.getAPI().registerUser("Old", TestSupport.newPhone(), "duka@mfano.co.tz", "Arusha", "pw12").blockingFirst();

        Activity login = openLogin();
        click(login, R.id.textViewGoToRegister);
        fillRegisterForm(login, TestSupport.newPhone(), "DUKA@mfano.co.tz");
        click(login, R.id.buttonRegister);
        waitForStatus(login, R.string.error_email_exists);
        assertTrue(login.findViewById(R.id.buttonRegister).isEnabled());
    }

    /**
     * A wrong password shows both a status line and a toast. The right password finishes the login
     * screen, starts MainActivity and stores the phone, name, region and userid in the session
     * preferences.
     */
    @Test
    public void loginRefusedThenAcceptedOpensMainAndSavesTheSession() throws Exception {
        String phone = TestSupport.newPhone();
        Activity login = openLogin();
        // The eighth '#'-separated field of the register reply is the user id that the session
        // must hold.
        String userid = Common.getAPI().registerUser("Duka", phone, "", "Arusha", "pw12").blockingFirst().split("#")[7];

        type(login, R.id.editTextPhoneNumber, phone);
        type(login, R.id.editTextPassword, "wrong");
        click(login, R.id.buttonLogin);
        waitForStatus(login, R.string.error_invalid_login_status);
        assertEquals(app.getString(R.string.error_invalid_login), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextPassword, "pw12");
        click(login, R.id.buttonLogin);
        TestSupport.waitUntil("login to finish", login::isFinishing);
        assertEquals(MainActivity.class.getName(), lastStarted());
        SharedPreferences session = app.getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);
        assertEquals(phone, session.getString("phonenumber", null));
        assertEquals("Duka", session.getString("institutionName", null));
        assertEquals("Arusha", session.getString("institutionRegion", null));
        assertEquals(userid, session.getString("userid", null));
    }

    /**
     * With a session already stored, LoginActivity finishes during setup and hands over to
     * MainActivity.
     */
    @Test
    public void savedSessionSkipsTheLoginScreen() throws Exception {
        TestSupport.signIn(app, TestSupport.newPhone());
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), lastStarted());
    }

    @Test
    public void forgotPasswordDialogOpensAndCloses() throws Exception {
        Activity login = openLogin();
        click(login, R.id.textViewForgot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textviewOKAY).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Both logout paths go through confirmLogout. The second one signs in again with a trial
     * before opening AccountActivity.
     */
    @Test
    public void logoutFromMainMenuAndFromAccountScreen() throws Exception {
        TestSupport.signIn(app, TestSupport.newPhone());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        confirmLogout(main, R.string.main_user_logout);

        // Registers Picasso's content provider, from which Picasso's default instance takes its
        // context, before the account screen is opened.
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSupport.signInWithTrial(app);
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.id.textviewLogout);
        confirmLogout(account, R.string.account_user_logout);
    }

    /**
     * On a fresh start with no stored language, the prompt cannot be cancelled, and its negative
     * button switches the screen to Swahili.
     */
    @Test
    public void firstStartAsksForTheLanguageOnce() throws Exception {
        TestSupport.standIns();
        TestSupport.setOnline(app, true);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Advances the main looper by 300 ms so that the prompt, which appears after setup, is
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(shadowOf(prompt).isCancelable());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the screen time to come back up in the new language.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(swahili(R.string.login_button), text(controller.get(), R.id.buttonLogin));
        // Exactly one dialog was shown, so the prompt did not appear again after the change.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The language can be changed later from MainActivity's menu, where the negative button picks
     * Swahili, and from the account screen, where the positive button picks English. Each change
     * is checked on text the screen shows afterwards.
     */
    @Test
    public void laterLanguageChangeFromMainMenuAndAccountScreen() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSupport.signInWithTrial(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_change_language);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil("Swahili dashboard", () ->
                swahili(R.string.main_apply_sender_id).equals(text(main.get(), R.id.textViewSenderIdApply)));

        // Opened after the switch, the account screen starts in Swahili because the choice is kept
        // in preferences.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        TestSupport.waitUntil("Swahili account screen", () ->
                swahili(R.string.account_subscription_active).equals(text(account.get(), R.id.textViewSubscriptionStatus)));
        click(account.get(), R.id.textViewLanguageAction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("English account screen", () ->
                app.getString(R.string.account_subscription_active).equals(text(account.get(), R.id.textViewSubscriptionStatus)));
    }

    /**
     * Creates one group with two contacts and reads the subscription end date from the API, then
     * checks the account screen's greeting, profile lines and totals against them.
     */
    @Test
    public void accountScreenShowsSessionAndBackendTotals() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String[] user = TestSupport.signInWithTrial(app);
        FikishaServiceAPI api = Common.getAPI();
        api.registerGroup("Arusha", user[7]).blockingFirst();
        api.registerNewContact(TestSupport.newPhone(), "Arusha", user[7]).blockingFirst();
        api.registerNewContact(TestSupport.newPhone(), "Arusha", user[7]).blockingFirst();
        // Read from checkSubscription so that the expected sentence carries the server's own date.
        String end = new org.json.JSONObject(api.checkSubscription(user[7]).blockingFirst()).getString("subscriptionEndDate");

        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TestSupport.waitUntil("account replies", () -> text(account, R.id.textViewTotalContacts).equals("2")
                && text(account, R.id.textViewTotalGroups).equals("1")
                && text(account, R.id.textViewSubscriptionStatus).equals(app.getString(R.string.account_subscription_active)));
        // The greeting depends on the time of day, so any of the three forms is accepted. user[1]
        // is the signed-in phone.
        assertTrue(text(account, R.id.textViewGreeting).matches("Good (morning|afternoon|evening), Duka " + user[1]));
        assertEquals("Phone: " + user[1], text(account, R.id.textViewPhoneNumbers));
        assertEquals("Email: Not available", text(account, R.id.textViewEmail));
        assertEquals("Region: Arusha", text(account, R.id.textViewRegion));
        assertEquals(app.getString(R.string.account_registration_active), text(account, R.id.textViewStatus));
        // The two contacts in the single group give the count of 2.
        assertEquals("You have 2 recipients ready for SMS.", text(account, R.id.textviewSubscribers));
        assertEquals("Your subscription is active until " + end + ".", text(account, R.id.textViewSubscription));
    }

    /**
     * With no session, the guide says no phone is available. With a session, it shows the user's
     * phone in local form, grouped for reading.
     */
    @Test
    public void guideShowsTheUsersPhoneOrSaysThereIsNone() throws Exception {
        TestSupport.setOnline(app, true);
        Activity empty = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(app.getString(R.string.guide_no_phone_available), text(empty, R.id.textViewGatewayNumber));

        String phone = TestSupport.newPhone();
        TestSupport.signIn(app, phone);
        Activity guide = openFromMainMenu(R.id.menu_guide, GuideActivity.class);
        // Replaces the first three characters with a leading 0 and groups the result as 4, 3 and
        // the rest. For a phone such as 255712345678, the guide would show 0712 345 678.
        String local = "0" + phone.substring(3);
        String shown = local.substring(0, 4) + " " + local.substring(4, 7) + " " + local.substring(7);
        assertEquals(shown, text(guide, R.id.textViewGatewayNumber));
        assertEquals("jiunge arusha", text(guide, R.id.textViewKeywordValue));
        assertTrue(text(guide, R.id.textViewKeywordDescription).contains("\"jiunge arusha\" to " + shown));
    }

    /**
     * The version line is the about_version format filled with BuildConfig.VERSION_NAME, and here
     * it is expected to read "Version " followed by the name.
     */
    @Test
    public void aboutScreenShowsTheVersion() throws Exception {
        TestSupport.signIn(app, TestSupport.newPhone());
        Activity about = openFromMainMenu(R.id.menu_about, AboutActivity.class);
        assertEquals(app.getString(R.string.about_title), text(about, R.id.textViewAbout));
        assertEquals("Version " + BuildConfig.VERSION_NAME, text(about, R.id.textViewVersion));
    }

    /** The login screen of a returning user who already chose English at first start. */
    private Activity openLogin() throws Exception {
        // Robolectric starts each test with empty preferences, so the first-start prompt appears
        // and its positive button picks English.
        TestSupport.standIns();
        TestSupport.setOnline(app, true);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the choice posted to the main thread before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the screen a MainActivity menu item starts, from the intent it started. */
    private Activity openFromMainMenu(int item, Class<? extends Activity> screen) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        // Only the started class is checked. The screen is then built from its class alone,
        // without the intent's extras.
        assertEquals(screen.getName(), lastStarted());
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Taps logout in the confirmation dialog, then checks that the screen finished, the stored
     * userid is gone, the given message was shown as a toast and LoginActivity was started.
     */
    private void confirmLogout(Activity screen, int message) {
        ShadowDialog.getLatestDialog().findViewById(R.id.textviewLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(app.getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE).getString("userid", null));
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), lastStarted());
    }

    private void fillRegisterForm(Activity login, String phone, String email) {
        type(login, R.id.editTextRegisterName, "Duka Mpya");
        type(login, R.id.editTextRegisterPhone, phone);
        type(login, R.id.editTextRegisterEmail, email);
        type(login, R.id.editTextRegisterRegion, "Arusha");
        type(login, R.id.editTextRegisterPassword, "pw12");
        type(login, R.id.editTextRegisterConfirmPassword, "pw12");
    }

    private void waitForStatus(Activity login, int message) throws InterruptedException {
        // Polls until the login status line shows the message, and the same text serves as the
        // waitUntil description.
        TestSupport.waitUntil(app.getString(message), () -> app.getString(message).equals(text(login, R.id.textViewLoginStatus)));
    }

    /** The screen started last (Robolectric hands out the newest intent first); drops the older ones. */
    private String lastStarted() {
        // Takes the newest intent, then empties the queue so that a later call sees only intents
        // started after this one. If nothing was started, last is null and the return line throws.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        return last.getComponent().getClassName();
    }

    /**
     * Resolves the string under a copy of the configuration set to the sw locale, leaving the
     * app's own configuration unchanged, so that it can be compared with what a Swahili screen
     * shows.
     */
    private String swahili(int id) {
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(new Locale("sw"));
        return app.createConfigurationContext(configuration).getString(id);
    }

    /**
     * setText fires the field's text watchers just as typing would.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
