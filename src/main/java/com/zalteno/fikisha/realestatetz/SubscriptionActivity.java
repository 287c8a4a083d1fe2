package com.zalteno.fikisha.realestatetz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.JsonObject;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Retrofit.PaymentAPI;
import com.zalteno.fikisha.realestatetz.Retrofit.PaymentRetrofitClient;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.adapter.rxjava2.HttpException;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Tag shared by every Log.e call here, including request bodies and raw gateway and backend
     * replies.
     */
    private static final String TAG = "SUBSCRIPTION_PAYMENT";

    /**
     * Plan codes sent to the backend as selectedPlanCode, and compared case-insensitively with the
     * server's subscriptionPlan value in getPlanLabel.
     */
    private static final String PLAN_TRIAL = "trial";
    private static final String PLAN_WEEKLY = "weekly";
    private static final String PLAN_MONTHLY = "monthly";

    /**
     * The trial costs nothing and never reaches the gateway; validateAndPay sends it to
     * activateTrialSubscription instead.
     */
    private static final int TRIAL_AMOUNT = 0;
    private static final int TRIAL_DAYS = 1;

    /**
     * Amount shown with a "TZS " prefix and sent to the gateway as an integer; validateAndPay
     * accepts only this value or MONTHLY_AMOUNT.
     */
    private static final int WEEKLY_AMOUNT = 18000;
    private static final int WEEKLY_DAYS = 7;

    private static final int MONTHLY_AMOUNT = 70000;
    private static final int MONTHLY_DAYS = 30;

    /**
     * Upper bound on gateway polls for one payment. Each poll waits 5000 ms first, so a payment
     * that never settles times out after 20 checks, at least about 100 seconds after the request.
     */
    private static final int MAX_STATUS_CHECKS = 20;

    /**
     * Backend client for checking, starting and recording subscriptions.
     */
    private FikishaServiceAPI fikishaAPI;
    /**
     * Gateway client for creating transactions and reading their status.
     */
    private PaymentAPI paymentAPI;
    /**
     * Holds every network subscription made here so that onDestroy can dispose them all at once.
     */
    private CompositeDisposable compositeDisposable;

    private TextView textViewSubscriptionInfo;
    private TextView textViewSubscriptionAmount;
    private TextView textViewSubscriptionStatus;
    private TextView textViewPayNow;
    private TextView textViewPaymentProgress;
    private TextView textViewPaymentOverlay;

    private EditText editTextPayerPhone;

    private LinearLayout layoutPaymentOverlay;

    private CardView cardTrialPlan;
    private CardView cardWeeklyPlan;
    private CardView cardMonthlyPlan;

    private TextView textViewTrialTitle;
    private TextView textViewTrialAmount;
    private TextView textViewTrialDesc;

    /**
     * Empty means no logged-in user; onCreate finishes the activity in that case before any
     * request uses it.
     */
    private String userid = "";
    /**
     * String copy of selectedPlanAmount, sent to the backend on activation; selectPlan updates
     * both together.
     */
    private String amount = String.valueOf(WEEKLY_AMOUNT);
    /**
     * Filled first from the phone the backend has stored, then replaced by the normalized input in
     * validateAndPay just before the gateway request.
     */
    private String payerPhone = "";
    /**
     * Order reference from the gateway, or a generated fallback. It is the key for status polling
     * and is passed to the backend on activation.
     */
    private String referenceNumber = "";
    private String transactionId = "";
    /**
     * These defaults match the weekly branch of selectPlan, so the state agrees before that method
     * first runs.
     */
    private String selectedPlanCode = PLAN_WEEKLY;

    private int selectedPlanAmount = WEEKLY_AMOUNT;
    private int selectedPlanDays = WEEKLY_DAYS;
    /**
     * Comes from the server in loadSubscriptionDetails and stays false until that reply arrives.
     */
    private boolean trialUsed = false;

    /**
     * Created while the activity is constructed on the main thread, so polling runnables run there
     * and may touch views directly.
     */
    private Handler paymentHandler = new Handler();
    /**
     * Polls made for the current payment; reset to 0 just before the first poll of each new
     * transaction.
     */
    private int statusCheckCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen by LocaleHelper before any resources are
        // loaded for this activity.
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // The clients and the disposable must exist before loadSubscriptionDetails or any click
        // handler can use them.
        fikishaAPI = Common.getAPI();
        paymentAPI = PaymentRetrofitClient.getClient().create(PaymentAPI.class);
        compositeDisposable = new CompositeDisposable();

        // Views are bound first because listeners, selectPlan and the network callbacks all write
        // to them.
        initializeViews();
        initializeClickListeners();

        userid = getLoggedInUserid();

        // Without a stored id nothing can be loaded or paid, so the activity closes; the return
        // stops the rest of onCreate from running.
        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Weekly is selected before the server replies, so amount, labels and button are set at
        // once. The trial card looks normal until the reply sets trialUsed and repaints it.
        selectPlan(PLAN_WEEKLY);
        loadSubscriptionDetails();
    }

    private void initializeViews() {
        textViewSubscriptionInfo = findViewById(R.id.textViewSubscriptionInfo);
        textViewSubscriptionAmount = findViewById(R.id.textViewSubscriptionAmount);
        textViewSubscriptionStatus = findViewById(R.id.textViewSubscriptionStatus);
        textViewPayNow = findViewById(R.id.textViewPayNow);
        textViewPaymentProgress = findViewById(R.id.textViewPaymentProgress);
        textViewPaymentOverlay = findViewById(R.id.textViewPaymentOverlay);

        editTextPayerPhone = findViewById(R.id.editTextPayerPhone);

        layoutPaymentOverlay = findViewById(R.id.layoutPaymentOverlay);

        cardTrialPlan = findViewById(R.id.cardTrialPlan);
        cardWeeklyPlan = findViewById(R.id.cardWeeklyPlan);
        cardMonthlyPlan = findViewById(R.id.cardMonthlyPlan);

        textViewTrialTitle = findViewById(R.id.textViewTrialTitle);
        textViewTrialAmount = findViewById(R.id.textViewTrialAmount);
        textViewTrialDesc = findViewById(R.id.textViewTrialDesc);

        // The overlay starts hidden, so onBackPressed works normally until a payment or trial
        // request begins.
        layoutPaymentOverlay.setVisibility(View.GONE);
        textViewPaymentProgress.setText("");
    }

    private void initializeClickListeners() {
        cardTrialPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refuses the trial before it is selected; activateTrialSubscription repeats this
                // check as a second guard.
                if (trialUsed) {
                    Toast.makeText(SubscriptionActivity.this,
                            "Your free trial has already been used.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                selectPlan(PLAN_TRIAL);
            }
        });

        cardWeeklyPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPlan(PLAN_WEEKLY);
            }
        });

        cardMonthlyPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPlan(PLAN_MONTHLY);
            }
        });

        textViewPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndPay();
            }
        });
    }

    /**
     * Shows the current subscription and decides whether this page is needed. Besides onCreate, it
     * is called after a rejected trial activation to refresh trialUsed and the status text.
     */
    private void loadSubscriptionDetails() {
        textViewSubscriptionStatus.setText("Loading subscription details...");

        compositeDisposable.add(
                fikishaAPI.checkSubscription(userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                Log.e(TAG, "checkSubscription response: " + response);

                                // A reply that is not valid JSON throws here, and RxJava passes
                                // that to the error consumer below, which shows the load-failure
                                // message.
                                JSONObject jsonObject = new JSONObject(response);

                                payerPhone = jsonObject.optString("payerPhone", "");

                                // A missing status counts as expired, so the user is shown the
                                // plans rather than redirected.
                                String status = jsonObject.optString("status", "expired");
                                String endDate = jsonObject.optString("subscriptionEndDate", "");
                                String activePlan = jsonObject.optString("subscriptionPlan", "");

                                trialUsed = jsonObject.optBoolean("trialUsed", false);

                                // The server may send the literal text "null". A stored phone is
                                // shown normalized, e.g. "0756909090" becomes "255756909090".
                                if (!TextUtils.isEmpty(payerPhone) && !payerPhone.equalsIgnoreCase("null")) {
                                    editTextPayerPhone.setText(normalizePhone(payerPhone));
                                }

                                // Only relabels the trial card. Its click handler reads trialUsed
                                // and refuses the trial.
                                if (trialUsed) {
                                    textViewTrialTitle.setText("1 Day Trial (Used)");
                                    textViewTrialAmount.setText("USED");
                                    textViewTrialDesc.setText("Your free trial has already been used on this account.");
                                }

                                // Repaints the cards now that trialUsed is known, which greys out
                                // a used trial card.
                                updatePlanCards();

                                // An active subscription makes this screen unnecessary. The status
                                // text is set briefly, with endDate exactly as the server sent it,
                                // and then the user is moved on.
                                if ("active".equalsIgnoreCase(status)) {
                                    String label = getPlanLabel(activePlan);

                                    textViewSubscriptionStatus.setText(
                                            label + " subscription active until " + endDate + "."
                                    );

                                    Toast.makeText(SubscriptionActivity.this,
                                            "Subscription is already active.",
                                            Toast.LENGTH_SHORT).show();

                                    // Starts MainActivity without the task flags that
                                    // openDashboard uses.
                                    startActivity(new Intent(SubscriptionActivity.this, MainActivity.class));
                                    finish();
                                } else {
                                    textViewSubscriptionStatus.setText("Subscription expired. Choose a plan to continue.");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "Unable to load subscription details: " + throwable.getMessage(), throwable);

                                textViewSubscriptionStatus.setText("Unable to load subscription details.");

                                Toast.makeText(SubscriptionActivity.this,
                                        "Unable to load subscription.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
        );
    }

    /**
     * Keeps selectedPlanCode, selectedPlanAmount, selectedPlanDays, amount and the visible labels
     * in step. Any code other than trial or monthly falls into the weekly branch, which also
     * rewrites selectedPlanCode to weekly.
     */
    private void selectPlan(String planCode) {
        selectedPlanCode = planCode;

        if (PLAN_TRIAL.equals(planCode)) {
            selectedPlanAmount = TRIAL_AMOUNT;
            selectedPlanDays = TRIAL_DAYS;
            amount = String.valueOf(TRIAL_AMOUNT);

            textViewSubscriptionAmount.setText("FREE");
            textViewSubscriptionStatus.setText("1 day trial. No payment required.");
            textViewPayNow.setText("START 1 DAY TRIAL");
            // The trial needs no payer, so the phone field is hidden; validateAndPay never reads
            // it for the trial.
            editTextPayerPhone.setVisibility(View.GONE);
        } else if (PLAN_MONTHLY.equals(planCode)) {
            selectedPlanAmount = MONTHLY_AMOUNT;
            selectedPlanDays = MONTHLY_DAYS;
            amount = String.valueOf(MONTHLY_AMOUNT);

            textViewSubscriptionAmount.setText("TZS " + formatAmount(amount));
            textViewSubscriptionStatus.setText("Monthly access for 30 days.");
            textViewPayNow.setText("PAY MONTHLY SUBSCRIPTION");
            editTextPayerPhone.setVisibility(View.VISIBLE);
        } else {
            selectedPlanCode = PLAN_WEEKLY;
            selectedPlanAmount = WEEKLY_AMOUNT;
            selectedPlanDays = WEEKLY_DAYS;
            amount = String.valueOf(WEEKLY_AMOUNT);

            textViewSubscriptionAmount.setText("TZS " + formatAmount(amount));
            textViewSubscriptionStatus.setText("Weekly access for 7 days.");
            textViewPayNow.setText("PAY WEEKLY SUBSCRIPTION");
            editTextPayerPhone.setVisibility(View.VISIBLE);
        }

        // Repaints the cards so the highlight follows the new selection.
        updatePlanCards();
    }

    /**
     * Colours the three plan cards. For the trial card, trialUsed wins over selection: a used
     * trial is shown disabled even if it is the selected plan.
     */
    private void updatePlanCards() {
        int selectedColor = Color.parseColor("#E8F5E9");
        int normalColor = Color.parseColor("#FFFFFF");
        int disabledColor = Color.parseColor("#F3F4F6");

        cardTrialPlan.setCardBackgroundColor(
                trialUsed ? disabledColor :
                        (PLAN_TRIAL.equals(selectedPlanCode) ? selectedColor : normalColor)
        );

        cardWeeklyPlan.setCardBackgroundColor(
                PLAN_WEEKLY.equals(selectedPlanCode) ? selectedColor : normalColor
        );

        cardMonthlyPlan.setCardBackgroundColor(
                PLAN_MONTHLY.equals(selectedPlanCode) ? selectedColor : normalColor
        );
    }

    /**
     * Entry point for the pay button. The trial goes to its own backend call. Paid plans need a
     * valid phone and an amount from the whitelist before the gateway is contacted.
     */
    private void validateAndPay() {
        if (PLAN_TRIAL.equals(selectedPlanCode)) {
            activateTrialSubscription();
            return;
        }

        String inputPhone = editTextPayerPhone.getText().toString().trim();

        if (!isValidPhone(inputPhone)) {
            Toast.makeText(this,
                    "Enter valid phone number e.g. 0756909090 or 255756909090",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Checks selectedPlanAmount against the two paid amounts, so only 18000 or 70000 ever
        // reach the gateway.
        int amountValue = selectedPlanAmount;

        if (amountValue != WEEKLY_AMOUNT && amountValue != MONTHLY_AMOUNT) {
            Toast.makeText(this, "Invalid subscription amount.", Toast.LENGTH_LONG).show();
            return;
        }

        // The normalized number goes into the shared field because both the gateway body and the
        // later backend activation read it from there.
        payerPhone = normalizePhone(inputPhone);

        createClickPesaTransaction(amountValue);
    }

    /**
     * Starts the free trial on the backend without any gateway step. On success it opens the
     * dashboard; on rejection it reloads the subscription details.
     */
    private void activateTrialSubscription() {
        if (trialUsed) {
            Toast.makeText(this, "Your free trial has already been used.", Toast.LENGTH_LONG).show();
            return;
        }

        // Shows the overlay and disables the button, which also blocks back presses until the
        // reply arrives.
        setPaymentLoading(true, "Activating 1 day trial...");
        textViewPaymentProgress.setText("Activating your free trial.");

        compositeDisposable.add(
                fikishaAPI.activateTrialSubscription(userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                Log.e(TAG, "activateTrialSubscription response: " + response);

                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.optBoolean("success", false);

                                // The overlay is hidden before branching, so both outcomes leave
                                // the screen usable.
                                setPaymentLoading(false, "");

                                if (success) {
                                    Toast.makeText(SubscriptionActivity.this,
                                            "Trial activated successfully.",
                                            Toast.LENGTH_LONG).show();
                                    openDashboard();
                                } else {
                                    Toast.makeText(SubscriptionActivity.this,
                                            jsonObject.optString("message", "Unable to activate trial."),
                                            Toast.LENGTH_LONG).show();

                                    // Reloading picks up the server's current view, for example
                                    // trialUsed now true, or an already active subscription that
                                    // redirects to MainActivity.
                                    loadSubscriptionDetails();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "activateTrialSubscription ERROR: " + throwable.getMessage(), throwable);

                                setPaymentLoading(false, "");

                                Toast.makeText(SubscriptionActivity.this,
                                        "Unable to activate trial.",
                                        Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Asks the gateway to send a payment request to payerPhone. The call succeeds only if the
     * reply has success true and status 200. Then it records the transaction id and order
     * reference and starts polling; otherwise it hides the overlay and shows the gateway's text.
     */
    private void createClickPesaTransaction(int amountValue) {
        setPaymentLoading(true, "Sending payment request...");

        // For a weekly plan paid from 0756909090 the body is
        // {"phone":"255756909090","amount":18000}.
        final JsonObject body = new JsonObject();
        body.addProperty("phone", payerPhone);
        body.addProperty("amount", amountValue);

        Log.e(TAG, "createTransaction body: " + body.toString());

        compositeDisposable.add(
                paymentAPI.createTransaction(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject res) throws Exception {
                                Log.e(TAG, "ClickPesa raw response: " + (res == null ? "null" : res.toString()));

                                // A null or empty JSON object carries no outcome, so the flow
                                // stops here with the overlay hidden.
                                if (res == null || res.entrySet() == null || res.entrySet().isEmpty()) {
                                    setPaymentLoading(false, "");
                                    Toast.makeText(SubscriptionActivity.this,
                                            "Empty response from gateway",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // A missing or null success counts as false, and a missing status
                                // counts as 0. Either one fails the check below, e.g.
                                // {"success":true} alone is treated as a failure.
                                boolean success = res.has("success")
                                        && !res.get("success").isJsonNull()
                                        && res.get("success").getAsBoolean();

                                int status = res.has("status")
                                        && !res.get("status").isJsonNull()
                                        ? res.get("status").getAsInt()
                                        : 0;

                                String message = res.has("message")
                                        && !res.get("message").isJsonNull()
                                        ? res.get("message").getAsString()
                                        : "Payment request failed";

                                String description = res.has("description")
                                        && !res.get("description").isJsonNull()
                                        ? res.get("description").getAsString()
                                        : "";

                                if (!success || status != 200) {
                                    setPaymentLoading(false, "");

                                    // The gateway's description is preferred over its message when
                                    // it is not empty, matching extractPaymentErrorMessage.
                                    String errMsg = !TextUtils.isEmpty(description)
                                            ? description
                                            : message;

                                    Toast.makeText(SubscriptionActivity.this,
                                            errMsg,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                JsonObject data = null;

                                // Only an object-valued data field is read; any other shape leaves
                                // data null and triggers the fallbacks below.
                                if (res.has("data") && res.get("data").isJsonObject()) {
                                    data = res.getAsJsonObject("data");
                                }

                                // Cleared first so ids from an earlier attempt in this activity
                                // never carry over to this one.
                                transactionId = "";
                                referenceNumber = "";

                                if (data != null) {
                                    if (data.has("id") && !data.get("id").isJsonNull()) {
                                        transactionId = data.get("id").getAsString();
                                    }

                                    if (data.has("orderReference") && !data.get("orderReference").isJsonNull()) {
                                        referenceNumber = data.get("orderReference").getAsString();
                                    }
                                }

                                // Fallback id built from the current time in milliseconds, e.g.
                                // "CP-" followed by that number, when the gateway returned none.
                                if (TextUtils.isEmpty(transactionId)) {
                                    transactionId = "CP-" + System.currentTimeMillis();
                                }

                                // If the gateway sent no orderReference, polling asks about this
                                // generated "ORD-..." value instead.
                                if (TextUtils.isEmpty(referenceNumber)) {
                                    referenceNumber = "ORD-" + System.currentTimeMillis();
                                }

                                // On success the gateway's own message is shown; if it sent none,
                                // the text is the "Payment request failed" default from above.
                                Toast.makeText(SubscriptionActivity.this,
                                        message,
                                        Toast.LENGTH_LONG).show();

                                textViewPaymentProgress.setText("Payment request sent. Please approve on your phone.");
                                textViewPaymentOverlay.setText("Waiting for payment approval...");

                                // The counter is reset so this payment gets the full 20 checks,
                                // and the first check runs 5000 ms from now.
                                statusCheckCount = 0;
                                checkPaymentStatus();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable err) throws Exception {
                                Log.e(TAG, "ClickPesa createTransaction ERROR: " + err.getMessage(), err);

                                // Turns the error into text a user can read, taken from the
                                // gateway's error body when there is one.
                                String serverMsg = extractPaymentErrorMessage(err);

                                setPaymentLoading(false, "");

                                Toast.makeText(SubscriptionActivity.this,
                                        serverMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    // Polls the gateway every 5 seconds until a final status or MAX_STATUS_CHECKS attempts.
    private void checkPaymentStatus() {
        // Each run is posted with a 5000 ms delay, and the next one is posted only from this run's
        // callbacks. So a payment has one chain of polls at a time, and onDestroy can cancel it by
        // clearing the handler.
        paymentHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Incremented before the request, so the first run shows "1/20" and the twentieth
                // reaches the cap.
                statusCheckCount++;

                textViewPaymentOverlay.setText("Checking payment status...");
                textViewPaymentProgress.setText("Checking payment status " + statusCheckCount + "/" + MAX_STATUS_CHECKS);

                compositeDisposable.add(
                        paymentAPI.checkTransactionStatus(referenceNumber)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<JsonObject>() {
                                    @Override
                                    public void accept(JsonObject response) throws Exception {
                                        Log.e(TAG, "checkTransactionStatus response: " + response.toString());

                                        String rawResponse = response.toString();
                                        // Already trimmed and lower-cased by extractPaymentStatus;
                                        // anything unrecognized, including "pending" and
                                        // "unknown", falls to the retry branch.
                                        String paymentStatus = extractPaymentStatus(response);

                                        // Any of these four success words ends polling and hands
                                        // the raw reply to the backend as proof of payment.
                                        if (paymentStatus.equalsIgnoreCase("paid")
                                                || paymentStatus.equalsIgnoreCase("completed")
                                                || paymentStatus.equalsIgnoreCase("successful")
                                                || paymentStatus.equalsIgnoreCase("success")) {

                                            activateSubscription(rawResponse);

                                        } else if (paymentStatus.equalsIgnoreCase("failed")
                                                || paymentStatus.equalsIgnoreCase("cancelled")
                                                || paymentStatus.equalsIgnoreCase("canceled")
                                                || paymentStatus.equalsIgnoreCase("expired")) {

                                            // A final failure stops polling without retrying and
                                            // leaves the user free to pay again.
                                            setPaymentLoading(false, "");

                                            textViewPaymentProgress.setText("Payment failed or cancelled.");

                                            Toast.makeText(SubscriptionActivity.this,
                                                    "Payment failed or cancelled.",
                                                    Toast.LENGTH_LONG).show();

                                        } else {
                                            // Still pending: poll again while below the cap. An
                                            // inconclusive twentieth check ends in a timeout.
                                            if (statusCheckCount < MAX_STATUS_CHECKS) {
                                                checkPaymentStatus();
                                            } else {
                                                setPaymentLoading(false, "");

                                                textViewPaymentProgress.setText("Payment confirmation timed out. Please try again.");

                                                Toast.makeText(SubscriptionActivity.this,
                                                        "Payment confirmation timed out. Please try again.",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Log.e(TAG, "checkTransactionStatus ERROR: " + throwable.getMessage(), throwable);

                                        // Network or HTTP errors use up attempts just like pending
                                        // replies, so a flaky connection can still reach the cap.
                                        if (statusCheckCount < MAX_STATUS_CHECKS) {
                                            checkPaymentStatus();
                                        } else {
                                            setPaymentLoading(false, "");

                                            textViewPaymentProgress.setText("Unable to confirm payment.");

                                            Toast.makeText(SubscriptionActivity.this,
                                                    "Unable to confirm payment.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                );
            }
        }, 5000);
    }

    /**
     * Finds the status string wherever the gateway put it. It checks data.status,
     * data.paymentStatus and data.transactionStatus in that order, then the same three keys at the
     * top level, and returns the first non-null one trimmed and lower-cased.
     */
    private String extractPaymentStatus(JsonObject response) {
        try {
            // A null reply gives "unknown", which checkPaymentStatus treats like pending.
            if (response == null) {
                return "unknown";
            }

            // Nested values win, so {"status":200,"data":{"status":"PAID"}} yields "paid", not
            // "200".
            if (response.has("data") && response.get("data").isJsonObject()) {
                JsonObject data = response.getAsJsonObject("data");

                if (data.has("status") && !data.get("status").isJsonNull()) {
                    return data.get("status").getAsString().trim().toLowerCase();
                }

                if (data.has("paymentStatus") && !data.get("paymentStatus").isJsonNull()) {
                    return data.get("paymentStatus").getAsString().trim().toLowerCase();
                }

                if (data.has("transactionStatus") && !data.get("transactionStatus").isJsonNull()) {
                    return data.get("transactionStatus").getAsString().trim().toLowerCase();
                }
            }

            if (response.has("status") && !response.get("status").isJsonNull()) {
                return response.get("status").getAsString().trim().toLowerCase();
            }

            if (response.has("paymentStatus") && !response.get("paymentStatus").isJsonNull()) {
                return response.get("paymentStatus").getAsString().trim().toLowerCase();
            }

            if (response.has("transactionStatus") && !response.get("transactionStatus").isJsonNull()) {
                return response.get("transactionStatus").getAsString().trim().toLowerCase();
            }

        } catch (Exception exception) {
            // A value that cannot be read as a string, such as a nested object, ends up here and
            // is treated as pending.
            Log.e(TAG, "Unable to extract payment status: " + exception.getMessage(), exception);
        }

        // No status field found means the payment is still treated as pending, so polling
        // continues.
        return "pending";
    }

    /**
     * Reports a confirmed payment to the backend so it can start the subscription for the selected
     * plan. It then opens the dashboard on success, or shows the backend's message and stays on
     * this screen.
     */
    private void activateSubscription(String rawResponse) {
        textViewPaymentOverlay.setText("Activating subscription...");
        // The label comes from selectedPlanCode, so the user must not change plan mid-payment; the
        // disabled button and overlay help keep it fixed.
        textViewPaymentProgress.setText("Payment confirmed. Activating " + getPlanLabel(selectedPlanCode) + " subscription...");

        // Sends the user, the order reference used for polling, the amount string, the normalized
        // phone, the gateway's full status reply and the plan code.
        compositeDisposable.add(
                fikishaAPI.activateSubscription(
                                userid,
                                referenceNumber,
                                amount,
                                payerPhone,
                                rawResponse,
                                selectedPlanCode
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                Log.e(TAG, "activateSubscription response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.optBoolean("success", false);

                                if (success) {
                                    setPaymentLoading(false, "");

                                    Toast.makeText(SubscriptionActivity.this,
                                            "Subscription activated successfully.",
                                            Toast.LENGTH_LONG).show();

                                    openDashboard();
                                } else {
                                    // The overlay is hidden either way; on a rejection the user
                                    // stays here with the backend's reason shown.
                                    setPaymentLoading(false, "");

                                    Toast.makeText(SubscriptionActivity.this,
                                            jsonObject.optString("message", "Unable to activate subscription."),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "activateSubscription ERROR: " + throwable.getMessage(), throwable);

                                setPaymentLoading(false, "");

                                // Reached when the backend call itself fails after the gateway
                                // reported payment, so the message says the payment went through.
                                Toast.makeText(SubscriptionActivity.this,
                                        "Payment confirmed but subscription activation failed.",
                                        Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Builds the message shown when the transaction request errors. An HTTP error body is used
     * first, preferring description, then message, then "Server rejected request". A body that is
     * not JSON is shown raw. A missing or unreadable body gives "Gateway HTTP error: " plus the
     * status code. A non-HTTP error uses its own message, and anything else keeps the default.
     */
    private String extractPaymentErrorMessage(Throwable err) {
        String serverMsg = "Gateway error. Please try again.";

        if (err instanceof HttpException) {
            HttpException httpEx = (HttpException) err;

            try {
                ResponseBody errorBody = httpEx.response().errorBody();

                if (errorBody != null) {
                    // The body can be read only once, so its text is kept in errorText for both
                    // logging and parsing.
                    String errorText = errorBody.string();

                    Log.e(TAG, "ClickPesa ERROR BODY: " + errorText);

                    try {
                        JSONObject obj = new JSONObject(errorText);

                        String msg = obj.optString("message", "");
                        String desc = obj.optString("description", "");

                        if (!TextUtils.isEmpty(desc)) {
                            serverMsg = desc;
                        } else if (!TextUtils.isEmpty(msg)) {
                            serverMsg = msg;
                        } else {
                            serverMsg = "Server rejected request";
                        }

                    } catch (Exception ignored) {
                        // Non-JSON error text, such as a plain HTML page, is shown to the user
                        // exactly as received.
                        serverMsg = errorText;
                    }

                } else {
                    // Example: a 502 response with no body gives "Gateway HTTP error: 502".
                    serverMsg = "Gateway HTTP error: " + httpEx.code();
                }

            } catch (Exception ex) {
                serverMsg = "Gateway HTTP error: " + httpEx.code();
            }

        } else if (err != null && err.getMessage() != null && !err.getMessage().trim().isEmpty()) {
            // Non-HTTP failures such as timeouts or missing connectivity show the exception's own
            // message when it is not blank.
            serverMsg = err.getMessage();
        }

        return serverMsg;
    }

    /**
     * Switches the screen between its busy and idle states. The overlay's visibility is also what
     * onBackPressed checks.
     */
    private void setPaymentLoading(boolean loading, String message) {
        // A disabled button stops a second tap from starting another transaction or trial while
        // one is in progress.
        textViewPayNow.setEnabled(!loading);

        if (loading) {
            textViewPayNow.setText("PROCESSING...");
        } else {
            // Restores the label for the plan that is still selected, which must match the text
            // selectPlan sets.
            textViewPayNow.setText(getPayButtonText());
        }

        layoutPaymentOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);

        // A blank message falls back to "Processing payment...", so every call that hides the
        // overlay with "" leaves that text for the next time it shows.
        if (message != null && !message.trim().isEmpty()) {
            textViewPaymentOverlay.setText(message);
        } else {
            textViewPaymentOverlay.setText("Processing payment...");
        }
    }

    /**
     * Must return the same labels that selectPlan writes, because this is what the button shows
     * after loading ends.
     */
    private String getPayButtonText() {
        if (PLAN_TRIAL.equals(selectedPlanCode)) {
            return "START 1 DAY TRIAL";
        }

        if (PLAN_MONTHLY.equals(selectedPlanCode)) {
            return "PAY MONTHLY SUBSCRIPTION";
        }

        return "PAY WEEKLY SUBSCRIPTION";
    }

    /**
     * Compares case-insensitively because it also receives the plan name from the server.
     * "MONTHLY" gives "Monthly", and an unknown or empty value gives "Active".
     */
    private String getPlanLabel(String planCode) {
        if (PLAN_TRIAL.equalsIgnoreCase(planCode)) {
            return "Trial";
        }

        if (PLAN_MONTHLY.equalsIgnoreCase(planCode)) {
            return "Monthly";
        }

        if (PLAN_WEEKLY.equalsIgnoreCase(planCode)) {
            return "Weekly";
        }

        return "Active";
    }

    /**
     * Reads the id saved at login. An absent key returns "", which onCreate treats as no user.
     */
    private String getLoggedInUserid() {
        SharedPreferences sharedPreferencesLogin =
                getSharedPreferences("MyPreferences_002", MODE_PRIVATE);

        return sharedPreferencesLogin.getString("userid", "");
    }

    /**
     * Rounds a decimal string to the nearest whole number, e.g. "18000.6" gives 18001, and returns
     * 0 for text that is not a number.
     */
    private int parseAmountToInteger(String value) {
        try {
            double amountValue = Double.parseDouble(value);
            return (int) Math.round(amountValue);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Accepts a Tanzanian-format mobile number after removing all whitespace: a prefix of +255,
     * 255 or 0, then 6 or 7, then exactly eight digits.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        String p = phone.replaceAll("\\s+", "");

        // For example "0756909090" and "+255 756 909 090" pass, while "075690909" fails because it
        // has only seven digits after the 7.
        return p.matches("^(\\+255|255|0)[67]\\d{8}$");
    }

    /**
     * Converts a number to the 255-prefixed form without validating it. Whitespace is removed, a
     * leading + is dropped, and a leading 0 is replaced by 255. Null gives "".
     */
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }

        String p = phone.replaceAll("\\s+", "");

        if (p.startsWith("+")) {
            p = p.substring(1);
        }

        // "0756909090" becomes "255756909090", and "+255756909090" has already become
        // "255756909090" by this point and is returned unchanged.
        if (p.startsWith("0")) {
            return "255" + p.substring(1);
        }

        return p;
    }

    /**
     * Formats with US grouping and no decimals, e.g. "70000" gives "70,000". Text that is not a
     * number is returned unchanged.
     */
    private String formatAmount(String value) {
        try {
            double amountValue = Double.parseDouble(value);
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMaximumFractionDigits(0);
            return formatter.format(amountValue);
        } catch (Exception ignored) {
            return value;
        }
    }

    private void openDashboard() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops any activities above an existing MainActivity in the task, and finish()
        // removes this screen so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While a payment or trial request is in progress, back is refused so the user cannot
        // leave before the outcome is known.
        if (layoutPaymentOverlay != null && layoutPaymentOverlay.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Please wait while payment is being processed.", Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes any poll still waiting in the handler, so no check runs after the activity is
        // gone.
        if (paymentHandler != null) {
            paymentHandler.removeCallbacksAndMessages(null);
        }

        // Disposing stops pending callbacks from updating views or starting activities on a
        // destroyed activity.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }
}
