/*
 * Drives the home dashboard. On create it requests the SMS and storage permissions and binds the
 * views and listeners. When a network is present it asks the API for the contact count, the group
 * count and the subscription state, and writes each result into its own views on the main thread.
 * The subscription result is cached in subscriptionActive and subscriptionChecked, which
 * openProtectedActivity reads to decide whether a tapped card or navigation item opens its screen
 * or the subscription screen. All requests share one CompositeDisposable that onDestroy disposes,
 * and a separate chain, sendResultsSMS and broadcastNowSMS, walks idz sending one SMS per entry
 * six seconds apart.
 */
package com.zalteno.fikisha.realestatetz;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.realestatetz.backgroundsync.BackgroundSyncSensorService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    private static final String TAG = "MainActivity";
    /**
     * Set to this in onCreate, so getCtx returns null if called before onCreate.
     */
    private Context ctx;
    public Context getCtx() {
        return ctx;
    }

    /**
     * In this class the instance is used only for its class, which names the service in the intent
     * and in the running-service check.
     */
    private BackgroundSyncSensorService _backsync;
    /**
     * Kept so onPause and onDestroy stop the same service that startBackgroundService started; it
     * stays null until the first onResume.
     */
    private Intent mServiceIntent_backsync;

    private FikishaServiceAPI mService;

    private String php_response_idz;
    /**
     * Entries read in order by sendResultsSMS; each is split on "/" in broadcastNowSMS, with part
     * 0 as the phone number and parts 1 and 2 fed into the message text.
     */
    private String[] idz;
    private String contacts_tosent;
    private String message_tosent;
    /**
     * The idz entry currently scheduled for sending; broadcastNowSMS reads it when its delayed
     * task runs.
     */
    private String resultid;

    private TextView textViewClusterName;
    private TextView textviewSubscribers;
    private TextView textViewTotalContacts;
    private TextView textViewTotalGroups;
    private TextView textViewSenderIdStatus;
    private TextView textViewSenderIdApply;

    private CardView cardManageContacts;
    private CardView cardBroadcastSms;
    private CardView cardSenderIdPromo;
    private LinearLayout layoutContacts;
    private LinearLayout layoutGroups;

    private AppControlManager appControlManager;

    /**
     * String lookups in this activity go through the context that LocaleHelper.setLocale returns
     * here, which is why saveLanguageAndReload recreates the activity after a change.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }


    /**
     * Request code passed with the permission request.
     */
    private int PERMISSION_ALL = 1;
    /**
     * Checked together by hasPermissions: if any one is missing, the whole array is requested
     * again.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS
    };

    private CompositeDisposable compositeDisposable;
    /**
     * Groups thousands, e.g. 12345 is shown as "12,345" in an English locale.
     */
    private DecimalFormat decimalFormat;

    /**
     * Index of the next idz entry; incremented after each send and passed back to sendResultsSMS.
     */
    private int sentCount = 0;
    private boolean subscriptionActive = false;
    /**
     * Stays false until the first subscription check finishes, fails, or finds no user id;
     * openProtectedActivity refuses to navigate while it is false.
     */
    private boolean subscriptionChecked = false;
    private String subscriptionAmount = "0";
    private String subscriptionEndDate = "";
    /**
     * Makes initializeAppControl run at most once per activity instance.
     */
    private boolean appControlInitialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before startBackgroundService, which builds its intent from getCtx.
        ctx = this;
        setContentView(R.layout.activity_main);

        // Created before any network call, because every request below is added to it.
        compositeDisposable = new CompositeDisposable();
        mService = Common.getAPI();
        decimalFormat = new DecimalFormat("#,###");

        // Requested only when at least one is missing; the system shows the prompt while setup
        // continues.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        initializeViews();
        // setSelectedItemId goes through the item-selected listener, so openProtectedActivity
        // already runs here. With subscriptionChecked still false it shows the wait message and
        // starts a check, which is why compositeDisposable and mService are set up first.
        initializeBottomNavigation();
        initializeClickListeners();

        // Offline, nothing is requested and the subscription flags stay false, so protected
        // screens stay closed until an online resume or refresh.
        if (haveNetworkConnection()) {
            initializeAppControl();
            loadDashboardSummary();
            checkSubscriptionStatus();
        } else {
            showOfflineDashboard();
            Toast.makeText(this, getString(R.string.error_no_internet_short), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onCreate calls this, so an offline first launch skips the version check and
     * notification fetch for this instance.
     */
    private void initializeAppControl() {
        if (appControlInitialized) {
            return;
        }

        appControlInitialized = true;
        appControlManager = new AppControlManager(this, mService, compositeDisposable);
        appControlManager.checkAppVersion();
        appControlManager.fetchNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started here rather than in onCreate, so it runs again after onPause has stopped it.
        startBackgroundService();

        // On a fresh start onCreate and onResume both run, so online the summary and subscription
        // requests are each sent twice.
        if (mService != null && compositeDisposable != null && haveNetworkConnection()) {
            loadDashboardSummary();
            checkSubscriptionStatus();
        }
    }

    private void initializeViews() {
        textViewClusterName = findViewById(R.id.textViewClusterName);
        textviewSubscribers = findViewById(R.id.textviewSubscribers);
        textViewTotalContacts = findViewById(R.id.textViewTotalContacts);
        textViewTotalGroups = findViewById(R.id.textViewTotalGroups);
        textViewSenderIdStatus = findViewById(R.id.textViewSenderIdStatus);
        textViewSenderIdApply = findViewById(R.id.textViewSenderIdApply);

        cardManageContacts = findViewById(R.id.cardManageContacts);
        cardBroadcastSms = findViewById(R.id.cardBroadcastSms);
        cardSenderIdPromo = findViewById(R.id.cardSenderIdPromo);
        layoutContacts = findViewById(R.id.layoutContacts);
        layoutGroups = findViewById(R.id.layoutGroups);

        // Placeholders shown until the responses arrive and overwrite them.
        textViewTotalContacts.setText("0");
        textViewTotalGroups.setText("0");
        textviewSubscribers.setText(getString(R.string.main_loading_dashboard_summary));
        textViewSenderIdStatus.setText(getString(R.string.main_checking_subscription_status));
        textViewSenderIdApply.setText(getString(R.string.main_apply_sender_id));
    }

    private void initializeBottomNavigation() {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.setSelectedItemId(R.id.navigation_Manage);
    }

    private void initializeClickListeners() {
        // Tapping the summary line reloads counts and subscription state.
        textviewSubscribers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDashboard();
            }
        });

        cardManageContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProtectedActivity(ManageContactsActivity.class);
            }
        });

        cardBroadcastSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProtectedActivity(BroadcastGroupMessageActivity.class);
            }
        });

        textViewSenderIdApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSenderIdAction();
            }
        });

        cardSenderIdPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSenderIdAction();
            }
        });

        layoutContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProtectedActivity(ManageContactsActivity.class);
            }
        });

        layoutGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProtectedActivity(ManageGroupsActivity.class);
            }
        });
    }

    /**
     * Opens the sender-id screen directly, with no network or subscription check, unlike
     * openProtectedActivity.
     */
    private void handleSenderIdAction() {
        Intent intent = new Intent(MainActivity.this, SenderIdActivity.class);
        startActivity(intent);
    }

    /**
     * Applies three gates in order: network present, subscription check finished, subscription
     * active. Only when all pass does targetActivity open; an inactive subscription redirects to
     * SubscriptionActivity.
     */
    private void openProtectedActivity(Class<?> targetActivity) {
        if (!haveNetworkConnection()) {
            Toast.makeText(this, getString(R.string.main_subscription_verification_required), Toast.LENGTH_LONG).show();
            return;
        }

        // A tap before the first result only starts a new check; the user has to tap again once it
        // completes.
        if (!subscriptionChecked) {
            Toast.makeText(this, getString(R.string.main_wait_subscription_check), Toast.LENGTH_SHORT).show();
            checkSubscriptionStatus();
            return;
        }

        if (subscriptionActive) {
            startActivity(new Intent(MainActivity.this, targetActivity));
        } else {
            Toast.makeText(this, getString(R.string.main_renew_to_continue), Toast.LENGTH_LONG).show();
            startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
        }
    }

    /**
     * Sets subscriptionActive and subscriptionChecked and updates the two sender-id texts. An
     * empty user id settles as inactive without a request. Otherwise the response must be JSON,
     * and only a "status" equal to "active" in any case counts as active: "Active" passes, while
     * "pending" or a missing field, which defaults to "expired", does not.
     */
    private void checkSubscriptionStatus() {
        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            subscriptionActive = false;
            subscriptionChecked = true;
            textViewSenderIdStatus.setText(getString(R.string.main_unable_verify_login_again));
            textViewSenderIdApply.setText(getString(R.string.main_renew_subscription));
            return;
        }

        compositeDisposable.add(
                mService.checkSubscription(userid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                // Malformed JSON throws here, and RxJava routes that exception to
                                // the error consumer below.
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.optString("status", "expired");
                                subscriptionAmount = jsonObject.optString("amount", "0");
                                subscriptionEndDate = jsonObject.optString("subscriptionEndDate", "");

                                subscriptionActive = "active".equalsIgnoreCase(status);
                                subscriptionChecked = true;

                                if (subscriptionActive) {
                                    // optString returns the text "null" for a JSON null, so that
                                    // literal is treated as no end date, the same as blank.
                                    if (subscriptionEndDate == null || subscriptionEndDate.trim().isEmpty() || subscriptionEndDate.equals("null")) {
                                        textViewSenderIdStatus.setText(getString(R.string.main_subscription_active_sender_optional));
                                    } else {
                                        textViewSenderIdStatus.setText(getString(R.string.main_subscription_active_until_sender_optional, subscriptionEndDate));
                                    }
                                    textViewSenderIdApply.setText(getString(R.string.main_apply_sender_id));
                                } else {
                                    textViewSenderIdStatus.setText(getString(R.string.main_subscription_expired_message));
                                    textViewSenderIdApply.setText(getString(R.string.main_renew_subscription));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A failed check counts as checked and inactive, so protected taps
                                // go to SubscriptionActivity instead of waiting.
                                subscriptionActive = false;
                                subscriptionChecked = true;

                                textViewSenderIdStatus.setText(getString(R.string.main_unable_verify_subscription));
                                textViewSenderIdApply.setText(getString(R.string.main_renew_subscription));

                                Log.e("MainSubscription", "Unable to check subscription: " + throwable.getMessage(), throwable);
                            }
                        })
        );
    }

    private void refreshDashboard() {
        if (haveNetworkConnection()) {
            loadDashboardSummary();
            checkSubscriptionStatus();
        } else {
            Toast.makeText(this, getString(R.string.error_no_internet_short), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a fresh instance on each resume but starts the service only if one of that class is
     * not already listed as running.
     */
    private void startBackgroundService() {
        _backsync = new BackgroundSyncSensorService(getCtx());
        mServiceIntent_backsync = new Intent(getCtx(), _backsync.getClass());

        if (!isMyServiceRunning(_backsync.getClass())) {
            startService(mServiceIntent_backsync);
        }
    }

    /**
     * Sends two independent requests; each writes only its own views, and the contact-count result
     * replaces the refreshing text.
     */
    private void loadDashboardSummary() {
        textviewSubscribers.setText(getString(R.string.main_refreshing_dashboard_summary));
        getSubscriberCounts();
        getGroupCounts();
    }

    private void showOfflineDashboard() {
        textviewSubscribers.setText(getString(R.string.main_offline_dashboard));
        textViewTotalContacts.setText("-");
        textViewTotalGroups.setText("-");
        textViewSenderIdStatus.setText(getString(R.string.main_subscription_internet_required));
        textViewSenderIdApply.setText(getString(R.string.main_retry_when_online));
    }

    private void getSubscriberCounts() {
        // A random value from 0 to 999 is appended to "CH-GW", e.g. "CH-GW437", so the first
        // request argument usually differs between calls.
        final Random r = new Random();
        int RandomNumber = r.nextInt(1000);
        final String cachepreventer = "CH-GW" + RandomNumber;
        final String userid = getLoggedInUserid();

        // With no stored user id nothing is requested.
        if (userid.equals("")) {
            textviewSubscribers.setText(getString(R.string.main_unable_identify_user));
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
                                // A null response counts as "0"; blank and "0" both show the
                                // no-recipients message.
                                String cleanResponse = response == null ? "0" : response.trim();

                                if (cleanResponse.equals("") || cleanResponse.equals("0")) {
                                    textViewTotalContacts.setText("0");
                                    textviewSubscribers.setText(getString(R.string.main_no_recipient_yet));
                                    return;
                                }

                                // Non-numeric text parses to 0 and shows "0" with the count
                                // message. A response of "1" takes the singular message, while
                                // "1500" shows "1,500".
                                int count = parseInteger(cleanResponse);
                                textViewTotalContacts.setText(decimalFormat.format(count));

                                if (count == 1) {
                                    textviewSubscribers.setText(getString(R.string.main_one_recipient_ready));
                                } else {
                                    textviewSubscribers.setText(getString(R.string.main_recipients_count_ready, decimalFormat.format(count)));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("MainDashboard", "Unable to load contact count: " + throwable.getMessage(), throwable);
                                textviewSubscribers.setText(getString(R.string.main_unable_load_contacts_summary));
                                textViewTotalContacts.setText("-");
                            }
                        })
        );
    }

    private void getGroupCounts() {
        final Random r = new Random();
        int RandomNumber = r.nextInt(1000);
        final String cachepreventer = "CH-GW" + RandomNumber;
        final String userid = getLoggedInUserid();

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
                                // The group list arrives as text, and only its entries are
                                // counted.
                                int groupCount = countGroupsFromResponse(response);
                                textViewTotalGroups.setText(decimalFormat.format(groupCount));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("MainDashboard", "Unable to load group count: " + throwable.getMessage(), throwable);
                                textViewTotalGroups.setText("-");
                            }
                        })
        );
    }

    /**
     * Counts the non-blank segments between '#' separators. For "A#B##C#", split gives "A", "B",
     * "", "C" (trailing empty strings are dropped), so the result is 3. Null, blank or "0" gives
     * 0.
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
     * Returns "" when no id is stored; every caller treats that as not logged in. Logout clears
     * this same preferences file.
     */
    private String getLoggedInUserid() {
        SharedPreferences sp = getSharedPreferences("MyPreferences_002", MODE_PRIVATE);
        return sp.getString("userid", "");
    }

    /**
     * Any failure, including overflow such as "3000000000", yields 0.
     */
    private int parseInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Compares fully qualified class names against the running-service list and logs the outcome
     * at error level either way.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("isMyServiceRunning?", "true");
                return true;
            }
        }

        Log.e("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for each handled item; other ids fall through to the superclass.
        int id = item.getItemId();

        if (id == R.id.menu_guide) {
            startActivity(new Intent(MainActivity.this, GuideActivity.class));
            return true;
        }

        if (id == R.id.menu_about) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
            return true;
        }

        if (id == R.id.menu_logout) {
            showLogoutDialog();
            return true;
        }

        if (id == R.id.action_change_language) {
            showLanguageDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLanguageDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.language_title))
                .setMessage(getString(R.string.language_message))
                .setPositiveButton(getString(R.string.language_english), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Button order matches the labels: positive saves "en", negative saves
                        // "sw".
                        saveLanguageAndReload("en");
                    }
                })
                .setNegativeButton(getString(R.string.language_swahili), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        saveLanguageAndReload("sw");
                    }
                })
                .show();
    }

    /**
     * After LocaleHelper stores the code, recreate reruns attachBaseContext and onCreate in the
     * new language. The toast text is still resolved in the current language.
     */
    private void saveLanguageAndReload(String languageCode) {
        LocaleHelper.setLocale(this, languageCode);
        Toast.makeText(this, getString(R.string.language_changed), Toast.LENGTH_SHORT).show();
        recreate();
    }

    private void showLogoutDialog() {
        final Dialog rDialog = new Dialog(MainActivity.this);
        rDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Custom layout without a title bar; its two text views act as buttons.
        rDialog.setContentView(R.layout.logout_dialog);

        TextView textviewCancel = rDialog.findViewById(R.id.textviewCancel);
        TextView textviewLogout = rDialog.findViewById(R.id.textviewLogout);

        textviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rDialog.dismiss();
            }
        });

        textviewLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rDialog.dismiss();

                // clear removes every key in this file, the user id included, so later calls to
                // getLoggedInUserid return "" until the next login.
                SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();

                // Hides the task and finishes this activity, then opens login in a new task with
                // CLEAR_TOP. NEW_TASK is needed because the start comes from the application
                // context.
                moveTaskToBack(true);
                finish();

                Toast.makeText(MainActivity.this, getString(R.string.main_user_logout), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        rDialog.show();

        if (rDialog.getWindow() != null) {
            // Applied after show() so the dialog spans the screen width and wraps its height.
            rDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * True if any network whose type name is WIFI or MOBILE, compared case-insensitively, reports
     * connected; other types are ignored, so only those two count.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }

            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }

        return haveConnectedWifi || haveConnectedMobile;
    }

    public void sendResultsSMS(int number) {
        // Ends the run when there is no list or the index is past its end. With three entries,
        // indexes 0, 1 and 2 are sent and the call with 3 reopens MainActivity and shows the
        // completion toast.
        if (idz == null || number >= idz.length) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            Toast.makeText(this, getString(R.string.main_broadcast_completed), Toast.LENGTH_SHORT).show();
            return;
        }

        resultid = idz[number];
        broadcastNowSMS();
    }

    /**
     * Schedules the send for resultid, then advances to the next entry. Running on the UI thread
     * means the Handler binds to the main looper, so each send happens after 6000 ms on the main
     * thread; a list of N entries takes about 6N seconds.
     */
    public void broadcastNowSMS() {
        runOnUiThread(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Each entry must have at least three '/'-separated parts. Part 2 and then
                        // part 1 are passed, in that order, as the format arguments of the
                        // reminder text.
                        String[] resultParts = resultid.split("/");
                        contacts_tosent = resultParts[0];

                        String resultSMS = getString(R.string.sms_rent_reminder_message, resultParts[2], resultParts[1]);
                        message_tosent = resultSMS;

                        sendFeedbackSMS(contacts_tosent, message_tosent);
                        // Incremented only after the send call returns, so the next call reads the
                        // following entry.
                        sentCount++;
                        sendResultsSMS(sentCount);
                    }
                }, 6000);
            }
        });
    }

    /**
     * divideMessage splits long text into SMS-sized parts sent as one multipart message. Null sent
     * and delivery intents mean no confirmation comes back, so the log line only records the
     * handoff to SmsManager.
     */
    public void sendFeedbackSMS(String phoneNo, String msg) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(msg);
            smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);

            Log.e("MainSMS", "Message sent successfully");
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        Log.i("MAINACT", "onPause");

        // The background service is stopped on every pause; onResume starts it again.
        if (mServiceIntent_backsync != null) {
            stopService(mServiceIntent_backsync);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mServiceIntent_backsync != null) {
            stopService(mServiceIntent_backsync);
        }

        // Disposing cancels pending requests so no callback updates views after destruction; a
        // disposed container also disposes anything added later.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        Log.i("MAINACT", "onDestroy!");
        super.onDestroy();
    }

    /**
     * Every item goes through openProtectedActivity; returning true marks it selected, and unknown
     * ids return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_Manage:
                    openProtectedActivity(ManageContactsActivity.class);
                    return true;

                case R.id.navigation_broadcast:
                    openProtectedActivity(BroadcastGroupMessageActivity.class);
                    return true;

                case R.id.navigation_account:
                    openProtectedActivity(AccountActivity.class);
                    return true;
            }

            return false;
        }
    };
}
