/*
 * Shows the signed-in account's dashboard: profile details read from shared preferences, plus
 * contact count, group count and subscription status fetched from the service API through RxJava.
 * onCreate fills the views from local storage first, then starts the network calls only if a Wi-Fi
 * or mobile network is connected; onResume and a tap on the summary line repeat those calls.
 * checkSubscriptionStatus sets the subscriptionChecked and subscriptionActive flags, which
 * openProtectedActivity reads to decide whether to open the contacts and broadcast screens or send
 * the user to the subscription screen. Every request joins one CompositeDisposable that onDestroy
 * disposes, and logout clears the preferences file and starts the login screen.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    private static final String TAG = "AccountActivity";

    /**
     * Holds every subscription started by the three fetch methods so onDestroy can cancel them
     * together; it is created in onCreate before any fetch runs.
     */
    private CompositeDisposable compositeDisposable;

    private FikishaServiceAPI mService;
    /**
     * Only meaningful once subscriptionChecked is true; both flags start false, so a tap on a
     * protected card before the first answer shows a wait message instead of opening anything.
     */
    private boolean subscriptionActive = false;
    private boolean subscriptionChecked = false;
    /**
     * Both are overwritten from each subscription response; the end date is placed into the
     * active-subscription message.
     */
    private String subscriptionEndDate = "";
    private String subscriptionAmount = "0";
    private AppControlManager appControlManager;
    /**
     * Makes initializeAppControl run at most once per activity instance; recreate after a language
     * change builds a new instance, so the fields reset and it runs again.
     */
    private boolean appControlInitialized = false;

    private TextView textViewGreeting;
    private TextView textViewName;
    private TextView textViewPhoneNumbers;
    private TextView textViewEmail;
    private TextView textViewRegion;
    private TextView textViewSubscription;
    private TextView textViewSubscriptionStatus;
    private TextView textViewStatus;
    private TextView textviewSubscribers;
    private TextView textViewTotalContacts;
    private TextView textViewTotalGroups;
    private TextView textViewRenewSubscription;
    private TextView textViewSenderIdApply;
    private TextView textviewLogout;
    private TextView textViewLanguageAction;
    private ImageView imageViewLogo;
    private CardView cardManageContacts;
    private CardView cardBroadcastSms;
    private CardView cardSenderIdPromo;
    /**
     * Pattern "#,###" groups thousands with the default locale's separator, e.g. 12345 becomes
     * "12,345" in an English locale, and 7 stays "7".
     */
    private DecimalFormat decimalFormat;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper's result before the activity attaches, so
        // resources are looked up through that context; recreate in saveLanguageAndReload passes
        // through here again.
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Reactive
        compositeDisposable = new CompositeDisposable();

        // Api
        mService = Common.getAPI();
        // Must be built before any fetch callback runs, since the count handlers format with it.
        decimalFormat = new DecimalFormat("#,###");

        // Init views
        initializeViews();

        // Click listeners
        initializeClickListeners();

        // Load account details immediately from SharedPreferences
        loadLocalAccountDetails();

        // Local details are already on screen at this point, so the profile stays visible even
        // when this branch finds no network.
        if (haveNetworkConnection()) {
            // Runs only when online at creation; onResume never calls it, so starting offline
            // leaves appControlManager null for this instance.
            initializeAppControl();

            // Fetch dashboard summary
            getSubscriberCounts();
            getGroupCounts();

            // Check SMS subscription before allowing bulk SMS actions
            checkSubscriptionStatus();
        } else {
            // Puts "-" and offline messages in place of the loading placeholders set by
            // initializeViews.
            showOfflineState();
            Toast.makeText(this, getString(R.string.error_no_internet_short), Toast.LENGTH_SHORT).show();
        }
    }
    private void initializeAppControl() {
        if (appControlInitialized) {
            return;
        }

        appControlInitialized = true;

        appControlManager = new AppControlManager(
                this,
                mService,
                compositeDisposable
        );

        appControlManager.checkAppVersion();
        appControlManager.fetchNotifications();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also follows onCreate on first launch, so the counts and subscription check are
        // requested twice then; whichever response arrives last sets the views. It also refreshes
        // the dashboard when returning from the subscription screen.
        if (mService != null && compositeDisposable != null && haveNetworkConnection()) {
            getSubscriberCounts();
            getGroupCounts();
            checkSubscriptionStatus();
        }
    }

    private void initializeViews() {

        // Profile views
        textViewGreeting = findViewById(R.id.textViewGreeting);
        textViewName = findViewById(R.id.textViewName);
        textViewPhoneNumbers = findViewById(R.id.textViewPhoneNumbers);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewRegion = findViewById(R.id.textViewRegion);
        textViewSubscription = findViewById(R.id.textViewSubscription);
        textViewSubscriptionStatus = findViewById(R.id.textViewSubscriptionStatus);
        textViewStatus = findViewById(R.id.textViewStatus);

        // Summary views
        textviewSubscribers = findViewById(R.id.textviewSubscribers);
        textViewTotalContacts = findViewById(R.id.textViewTotalContacts);
        textViewTotalGroups = findViewById(R.id.textViewTotalGroups);

        // Action views
        textViewRenewSubscription = findViewById(R.id.textViewRenewSubscription);
        textViewSenderIdApply = findViewById(R.id.textViewSenderIdApply);
        textviewLogout = findViewById(R.id.textviewLogout);
        textViewLanguageAction = findViewById(R.id.textViewLanguageAction);

        // Cards/logo
        imageViewLogo = findViewById(R.id.imageViewLogo);
        cardManageContacts = findViewById(R.id.cardManageContacts);
        cardBroadcastSms = findViewById(R.id.cardBroadcastSms);
        cardSenderIdPromo = findViewById(R.id.cardSenderIdPromo);

        // Initial loading placeholders
        textViewGreeting.setText(getString(R.string.account_welcome));
        // Placeholders are set before any request is sent; loadLocalAccountDetails, which runs
        // after this, replaces the subscription text when a stored date exists.
        textViewTotalContacts.setText("0");
        textViewTotalGroups.setText("0");
        textviewSubscribers.setText(getString(R.string.account_loading_summary));
        textViewSubscriptionStatus.setText(getString(R.string.account_checking_subscription));
        textViewSubscription.setText(getString(R.string.account_subscription_details_placeholder));
    }

    private void initializeClickListeners() {

        // The summary line doubles as a manual refresh that reruns all three requests.
        textviewSubscribers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAccountSummary();
            }
        });

        textViewRenewSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, SubscriptionActivity.class);
                startActivity(intent);
            }
        });

        cardManageContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts and broadcast screens go through the subscription gate; the sender ID
                // actions below open their screen without any check.
                openProtectedActivity(ManageContactsActivity.class);
            }
        });

        cardBroadcastSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProtectedActivity(BroadcastGroupMessageActivity.class);
            }
        });

        textViewSenderIdApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSenderIdAction();
            }
        });

        cardSenderIdPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSenderIdAction();
            }
        });

        // Only this view is null-checked, so a layout without the language action still loads;
        // every other view here is used directly.
        if (textViewLanguageAction != null) {
            textViewLanguageAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLanguageDialog();
                }
            });
        }

        textviewLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    // Reads the account details stored locally in SharedPreferences.
    private void loadLocalAccountDetails() {
        // The same preferences file is read by getLoggedInUserid and wiped by the logout handler.
        SharedPreferences sharedpreferences =
                getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);

        String email = sharedpreferences.getString("email", "");
        String phonenumber = sharedpreferences.getString("phonenumber", "");
        String institutionName = sharedpreferences.getString("institutionName", "");
        String institutionLogo = sharedpreferences.getString("institutionLogo", "");
        String institutionRegion = sharedpreferences.getString("institutionRegion", "");
        String institutionSubscrptionDate = sharedpreferences.getString("institutionSubscrptionDate", "");
        String institutionRegStatus = sharedpreferences.getString("institutionRegStatus", "");

        // An empty stored name falls back to a localized default, and setGreeting receives that
        // same text.
        if (TextUtils.isEmpty(institutionName)) {
            institutionName = getString(R.string.account_user);
        }

        setGreeting(institutionName);
        textViewName.setText(institutionName);
        textViewPhoneNumbers.setText(getString(R.string.account_phone_label) + ": "
                + safeText(phonenumber, getString(R.string.account_not_available)));
        textViewEmail.setText(getString(R.string.account_email_label) + ": "
                + safeText(email, getString(R.string.account_not_available)));
        textViewRegion.setText(getString(R.string.account_region_label) + ": "
                + safeText(institutionRegion, getString(R.string.account_not_available)));

        // Only the exact string "1" counts as active; anything else, including the empty default
        // when nothing was saved, shows pending.
        if ("1".equals(institutionRegStatus)) {
            textViewStatus.setText(getString(R.string.account_registration_active));
        } else {
            textViewStatus.setText(getString(R.string.account_registration_pending));
        }

        if (!TextUtils.isEmpty(institutionLogo)) {
            // Picasso loads the stored logo address asynchronously, showing the bundled logo while
            // loading and again if the load fails.
            Picasso.get()
                    .load(institutionLogo)
                    .placeholder(R.drawable.fikishalogotrans)
                    .error(R.drawable.fikishalogotrans)
                    .into(imageViewLogo);
        } else {
            imageViewLogo.setImageResource(R.drawable.fikishalogotrans);
        }

        // The placeholder is replaced only when the result is non-empty; an unparseable stored
        // date is still shown, unchanged.
        String formattedDate = formatLocalSubscriptionDate(institutionSubscrptionDate);
        if (!TextUtils.isEmpty(formattedDate)) {
            textViewSubscription.setText(getString(R.string.account_registered_subscription_date) + ": " + formattedDate);
        }
    }

    private void setGreeting(String institutionName) {
        String displayName = safeText(institutionName, getString(R.string.account_user));
        // Uses the device clock's 0–23 hour: 5–11 gives morning, 12–16 afternoon, and everything
        // else, e.g. 17 or 4, evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;

        if (hour >= 5 && hour < 12) {
            greeting = getString(R.string.account_good_morning);
        } else if (hour >= 12 && hour < 17) {
            greeting = getString(R.string.account_good_afternoon);
        } else {
            greeting = getString(R.string.account_good_evening);
        }

        textViewGreeting.setText(greeting + ", " + displayName);
    }

    private void refreshAccountSummary() {
        if (haveNetworkConnection()) {
            getSubscriberCounts();
            getGroupCounts();
            checkSubscriptionStatus();
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet_short), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order network, then checked, then active. A first tap before the check returns
     * shows the wait toast and starts another check; a later tap after an active response opens
     * the target screen.
     */
    private void openProtectedActivity(final Class<?> targetActivity) {
        if (!haveNetworkConnection()) {
            Toast.makeText(this, getString(R.string.account_subscription_verification_required), Toast.LENGTH_LONG).show();
            return;
        }

        if (!subscriptionChecked) {
            Toast.makeText(this, getString(R.string.account_wait_subscription_check), Toast.LENGTH_SHORT).show();
            // Starts a fresh check so a later tap can pass the gate, even if the first request was
            // never made.
            checkSubscriptionStatus();
            return;
        }

        if (subscriptionActive) {
            Intent intent = new Intent(AccountActivity.this, targetActivity);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.account_renew_to_continue), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(AccountActivity.this, SubscriptionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the sender ID screen directly, with no network or subscription check.
     */
    private void handleSenderIdAction() {

        Intent intent = new Intent(this, SenderIdActivity.class);
        startActivity(intent);
    }

    private void checkSubscriptionStatus() {
        String userid = getLoggedInUserid();

        // With no stored user id the check is marked done and inactive, so protected cards send
        // the user to the subscription screen instead of waiting forever.
        if (userid.equals("")) {
            subscriptionActive = false;
            subscriptionChecked = true;
            textViewSubscriptionStatus.setText(getString(R.string.account_subscription_unknown));
            textViewSubscription.setText(getString(R.string.account_unable_verify_login_again));
            textViewRenewSubscription.setText(getString(R.string.account_renew_subscription));
            return;
        }

        compositeDisposable.add(
                mService.checkSubscription(userid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                // If the response is not valid JSON this throws; RxJava then
                                // routes the exception to the error consumer below, which marks
                                // the subscription unverified.
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing status is read as "expired", and only "active", in any
                                // letter case, opens the gate.
                                String status = jsonObject.optString("status", "expired");
                                subscriptionAmount = jsonObject.optString("amount", "0");
                                subscriptionEndDate = jsonObject.optString("subscriptionEndDate", "");
                                subscriptionActive = "active".equalsIgnoreCase(status);
                                subscriptionChecked = true;

                                if (subscriptionActive) {
                                    textViewSubscriptionStatus.setText(getString(R.string.account_subscription_active));

                                    // A literal "null" end date from the server is treated as
                                    // absent, so the message without a date is shown.
                                    if (!TextUtils.isEmpty(subscriptionEndDate) && !"null".equalsIgnoreCase(subscriptionEndDate)) {
                                        textViewSubscription.setText(getString(R.string.account_monthly_subscription_active_until) + " " + subscriptionEndDate + ".");
                                    } else {
                                        textViewSubscription.setText(getString(R.string.account_monthly_subscription_active));
                                    }

                                    textViewRenewSubscription.setText(getString(R.string.account_manage_subscription));
                                } else {
                                    textViewSubscriptionStatus.setText(getString(R.string.account_subscription_expired));
                                    textViewSubscription.setText(getString(R.string.account_subscription_expired_message));
                                    textViewRenewSubscription.setText(getString(R.string.account_renew_subscription));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A failed request still counts as checked but inactive, so
                                // protected cards lead to the subscription screen until a later
                                // check succeeds.
                                subscriptionActive = false;
                                subscriptionChecked = true;
                                textViewSubscriptionStatus.setText(getString(R.string.account_subscription_not_verified));
                                textViewSubscription.setText(getString(R.string.account_unable_verify_subscription));
                                textViewRenewSubscription.setText(getString(R.string.account_retry_renew));
                                Log.e(TAG, "Unable to check subscription: " + throwable.getMessage(), throwable);
                            }
                        })
        );
    }

    private void getSubscriberCounts() {
        // nextInt(1000) plus 0 gives 0 to 999, e.g. 417 becomes "CH-GW417", so successive requests
        // usually carry different values.
        int min = 0;
        int max = 1000;
        Random r = new Random();
        int randomNumber = r.nextInt(max - min) + min;
        String cachepreventer = "CH-GW" + randomNumber;
        final String userid = getLoggedInUserid();

        // Without a user id no request is sent and the contact total stays "0".
        if (userid.equals("")) {
            textviewSubscribers.setText(getString(R.string.account_unable_identify_user));
            textViewTotalContacts.setText("0");
            return;
        }

        compositeDisposable.add(
                mService.getcount(cachepreventer, userid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                // A null body is read as "0", and surrounding whitespace is
                                // removed before the comparisons below.
                                String cleanResponse = response == null ? "0" : response.trim();

                                if (cleanResponse.equals("") || cleanResponse.equals("0")) {
                                    textViewTotalContacts.setText("0");
                                    textviewSubscribers.setText(getString(R.string.account_no_recipient_yet));
                                } else {
                                    // parseInteger turns non-numeric text into 0, so a body such
                                    // as "abc" shows "0" with the plural message; "1500" shows
                                    // "1,500".
                                    int count = parseInteger(cleanResponse);
                                    textViewTotalContacts.setText(decimalFormat.format(count));

                                    // Exactly one contact gets the singular message; zero only
                                    // reaches the plural branch through a body that fails to
                                    // parse.
                                    if (count == 1) {
                                        textviewSubscribers.setText(getString(R.string.account_one_recipient_ready));
                                    } else {
                                        textviewSubscribers.setText(
                                                getString(R.string.account_you_have) + " "
                                                        + decimalFormat.format(count) + " "
                                                        + getString(R.string.account_recipients_ready)
                                        );
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "Unable to load contact count: " + throwable.getMessage(), throwable);
                                textviewSubscribers.setText(getString(R.string.account_unable_load_contacts_summary));
                                // "-" rather than "0" marks the count as unknown, matching the
                                // offline state.
                                textViewTotalContacts.setText("-");
                            }
                        })
        );
    }

    private void getGroupCounts() {
        int min = 0;
        int max = 1000;
        Random r = new Random();
        int randomNumber = r.nextInt(max - min) + min;
        String cachepreventer = "CH-GW" + randomNumber;
        final String userid = getLoggedInUserid();

        // Without a user id the group total shows "0" and no request is sent.
        if (userid.equals("")) {
            textViewTotalGroups.setText("0");
            return;
        }

        compositeDisposable.add(
                mService.getallgroups(cachepreventer, userid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                int groupCount = countGroupsFromResponse(response);
                                textViewTotalGroups.setText(decimalFormat.format(groupCount));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "Unable to load group count: " + throwable.getMessage(), throwable);
                                textViewTotalGroups.setText("-");
                            }
                        })
        );
    }

    /**
     * Counts non-blank segments of a "#"-separated body: "A#B##C#" splits into A, B, empty, C
     * (split drops trailing empties), giving 3. Text without any "#" counts as 1, and a blank body
     * or "0" gives 0.
     */
    private int countGroupsFromResponse(String response) {
        if (response == null || response.trim().equals("") || response.trim().equals("0")) {
            return 0;
        }

        String[] groups = response.trim().split("#");
        int count = 0;

        for (int i = 0; i < groups.length; i++) {
            String group = groups[i] == null ? "" : groups[i].trim();
            if (!group.equals("")) {
                count++;
            }
        }

        return count;
    }

    /**
     * Uses "-" for both counts so offline is shown as unknown, not as zero contacts or groups.
     */
    private void showOfflineState() {
        textviewSubscribers.setText(getString(R.string.account_offline_summary));
        textViewTotalContacts.setText("-");
        textViewTotalGroups.setText("-");
        textViewSubscriptionStatus.setText(getString(R.string.account_subscription_offline));
        textViewSubscription.setText(getString(R.string.account_internet_required_verify_subscription));
    }



    /**
     * English sits on the positive button and Swahili on the negative; dismissing the dialog any
     * other way changes nothing.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.language_title));
        builder.setMessage(getString(R.string.language_message));

        builder.setPositiveButton(getString(R.string.language_english),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveLanguageAndReload("en");
                    }
                });

        builder.setNegativeButton(getString(R.string.language_swahili),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveLanguageAndReload("sw");
                    }
                });

        builder.show();
    }

    private void saveLanguageAndReload(String languageCode) {
        // Hands the code to LocaleHelper; recreate then rebuilds the activity, which goes through
        // attachBaseContext again and reloads every string.
        LocaleHelper.setLocale(this, languageCode);

        Toast.makeText(this, getString(R.string.language_changed), Toast.LENGTH_SHORT).show();

        recreate();
    }

    /**
     * Returns "" when no id is stored; every fetch method compares with "" to skip its network
     * call.
     */
    private String getLoggedInUserid() {
        SharedPreferences sharedpreferences =
                getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);
        return sharedpreferences.getString("userid", "");
    }

    /**
     * Any failure, including overflow such as "99999999999", yields 0 rather than an exception.
     */
    private int parseInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private String safeText(String value, String fallback) {
        // Null, blank, or the literal "null" in any case all give the fallback; a real value is
        // returned untrimmed.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) {
            return fallback;
        }

        return value;
    }

    private String formatLocalSubscriptionDate(String dateValue) {
        if (TextUtils.isEmpty(dateValue) || "null".equalsIgnoreCase(dateValue)) {
            return "";
        }

        // Stored date is expected as dd-MM-yyyy; unparseable values are returned unchanged.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Output uses the device language: full weekday name, day without leading zero, full month
        // name, four-digit year.
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());

        try {
            Date parsedDate = inputFormat.parse(dateValue);
            // Only a successful parse is reformatted; otherwise control falls through to return
            // the stored text.
            if (parsedDate != null) {
                return outputFormat.format(parsedDate);
            }
        } catch (ParseException exception) {
            Log.e(TAG, "Unable to parse local subscription date: " + dateValue, exception);
        }

        return dateValue;
    }

    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no connectivity service the device is treated as offline.
        if (cm == null) {
            return false;
        }

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // Only networks named WIFI or MOBILE count, so a device connected through any other
        // network type is reported offline; isConnected reflects link state, not whether the
        // server is reachable.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    private void showLogoutDialog() {

        // Uses a plain Dialog with a custom layout and no title; its cancel and logout views are
        // looked up inside the dialog, not the activity.
        final Dialog rDialog = new Dialog(this);
        rDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rDialog.setContentView(R.layout.logout_dialog);
        final TextView textviewCancel = rDialog.findViewById(R.id.textviewCancel);
        final TextView textviewLogout = rDialog.findViewById(R.id.textviewLogout);

        textviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rDialog.dismiss();
            }
        });

        textviewLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rDialog.dismiss();

                // Clear saved login details
                SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // clear removes every key in the file, including userid, so after logout
                // getLoggedInUserid returns "" and all fetches are skipped.
                editor.clear();
                editor.apply();

                // Clear saved login details
                sharedpreferences = getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);
                editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();

                // The activity is sent back and finished before the login screen starts; the
                // intent is started from the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK.
                moveTaskToBack(true);
                AccountActivity.this.finish();
                Toast.makeText(AccountActivity.this, getString(R.string.account_user_logout), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        rDialog.show();

        // Sizes the dialog window to full width and content height after showing it; the window is
        // null-checked first.
        if (rDialog.getWindow() != null) {
            rDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending requests so their callbacks never update views of a destroyed
        // activity; a disposed CompositeDisposable also disposes anything added to it later.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }
}
