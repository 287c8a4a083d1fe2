/*
 * Screen where a user applies for a custom SMS sender ID and pays for it by mobile payment. It
 * prefills contact fields from stored account details and lets the user send a test SMS first
 * through the service API. On submit, the form values are checked and copied into fields. A
 * payment request for a fixed fee then goes to a separate payment gateway. Once the gateway
 * accepts, those same fields, the payment reference and the raw gateway reply are posted as the
 * application. Each network call runs on an IO thread and reports back on the main thread, and all
 * of them are collected in one CompositeDisposable. An overlay stays up from the payment request
 * until the application reply arrives, and it blocks back navigation.
 */
package com.zalteno.fikisha.realestatetz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Retrofit.PaymentAPI;
import com.zalteno.fikisha.realestatetz.Retrofit.PaymentRetrofitClient;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.adapter.rxjava2.HttpException;

public class SenderIdActivity extends AppCompatActivity {

    private static final String TAG = "SenderIdActivity";

    /**
     * Fee sent to the gateway as the amount and, as a string, with the application. The submit
     * label in setPaymentLoading writes the same figure as literal text, so both must change
     * together.
     */
    private static final int SENDER_ID_APPLICATION_FEE = 150000;

    private FikishaServiceAPI fikishaAPI;
    private PaymentAPI paymentAPI;
    /**
     * Holds every subscription started here so onDestroy can dispose them all at once, which stops
     * results from reaching the views of a destroyed screen.
     */
    private CompositeDisposable compositeDisposable;

    private TextView textViewBack;
    private TextView textViewSendTestSms;
    private TextView textViewSubmitApplication;
    private TextView textViewPaymentProgress;
    private TextView textViewPaymentOverlay;

    private EditText editTextTestPhone;
    private EditText editTextBusinessName;
    private EditText editTextRequestedSenderId;
    private EditText editTextContactPerson;
    private EditText editTextApplicationPhone;
    private EditText editTextApplicationEmail;
    private EditText editTextBusinessType;
    private EditText editTextReason;

    private LinearLayout layoutPaymentOverlay;

    /**
     * An empty string means no logged-in user. Both the test SMS path and the application path
     * check it before making any network call.
     */
    private String userid = "";
    /**
     * Form values captured by validateApplicationAndPay and read later by
     * submitSenderIdApplication when the payment reply arrives. The submit call reads these fields
     * rather than the views, so they must be filled first.
     */
    private String businessName = "";
    private String requestedSenderId = "";
    private String contactPerson = "";
    private String applicationPhone = "";
    private String applicationEmail = "";
    private String businessType = "";
    private String reason = "";

    /**
     * Gateway order reference, or a generated SID- value when the reply has none. It is set just
     * before submitSenderIdApplication sends it.
     */
    private String paymentReference = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_id);

        fikishaAPI = Common.getAPI();
        // The payment gateway uses its own client, separate from the service API that handles test
        // SMS and applications.
        paymentAPI = PaymentRetrofitClient.getClient().create(PaymentAPI.class);
        compositeDisposable = new CompositeDisposable();

        // Read before the listeners are attached so every handler sees the id.
        userid = getLoggedInUserid();

        initializeViews();
        prefillAccountDetails();
        initializeClickListeners();
    }

    private void initializeViews() {
        textViewBack = findViewById(R.id.textViewBack);
        textViewSendTestSms = findViewById(R.id.textViewSendTestSms);
        textViewSubmitApplication = findViewById(R.id.textViewSubmitApplication);
        textViewPaymentProgress = findViewById(R.id.textViewPaymentProgress);
        textViewPaymentOverlay = findViewById(R.id.textViewPaymentOverlay);

        editTextTestPhone = findViewById(R.id.editTextTestPhone);

        editTextBusinessName = findViewById(R.id.editTextBusinessName);
        editTextRequestedSenderId = findViewById(R.id.editTextRequestedSenderId);
        editTextContactPerson = findViewById(R.id.editTextContactPerson);
        editTextApplicationPhone = findViewById(R.id.editTextApplicationPhone);
        editTextApplicationEmail = findViewById(R.id.editTextApplicationEmail);
        editTextBusinessType = findViewById(R.id.editTextBusinessType);
        editTextReason = findViewById(R.id.editTextReason);

        layoutPaymentOverlay = findViewById(R.id.layoutPaymentOverlay);

        // The overlay starts hidden. Only setPaymentLoading toggles it, and onBackPressed uses its
        // visibility as the in-progress flag.
        layoutPaymentOverlay.setVisibility(View.GONE);
    }

    private void prefillAccountDetails() {
        // Missing keys come back as empty strings, which safeText and normalizePhone turn into
        // blank fields.
        SharedPreferences sharedpreferences = getSharedPreferences(
                "MyPreferences_002",
                Context.MODE_PRIVATE
        );

        String email = sharedpreferences.getString("email", "");
        String phone = sharedpreferences.getString("phonenumber", "");
        String institutionName = sharedpreferences.getString("institutionName", "");

        editTextBusinessName.setText(safeText(institutionName, ""));
        // The institution name fills both business name and contact person, and the user can edit
        // either before submitting.
        editTextContactPerson.setText(safeText(institutionName, ""));
        editTextApplicationEmail.setText(safeText(email, ""));
        // A stored "0756909090" is shown as "255756909090".
        editTextApplicationPhone.setText(normalizePhone(phone));
        editTextTestPhone.setText(normalizePhone(phone));
    }

    private void initializeClickListeners() {
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textViewSendTestSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTestSms();
            }
        });

        textViewSubmitApplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateApplicationAndPay();
            }
        });
    }

    /**
     * Checks the test number, sends it in 255 form together with the userid, and shows the
     * server's message. The button is disabled while the call runs and re-enabled in both
     * callbacks, so repeated taps cannot start parallel requests.
     */
    private void sendTestSms() {
        final String phone = editTextTestPhone.getText().toString().trim();

        if (!isValidPhone(phone)) {
            Toast.makeText(this, "Enter valid phone number e.g. 0756909090 or 255756909090", Toast.LENGTH_LONG).show();
            return;
        }

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_LONG).show();
            return;
        }

        // Example: "0756 909 090" passes isValidPhone and is sent as "255756909090".
        final String normalizedPhone = normalizePhone(phone);

        textViewSendTestSms.setEnabled(false);
        textViewSendTestSms.setText("SENDING TEST SMS...");

        compositeDisposable.add(
                fikishaAPI.sendSenderIdTestSms(userid, normalizedPhone)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                textViewSendTestSms.setEnabled(true);
                                textViewSendTestSms.setText("SEND TEST SMS");

                                Log.e(TAG, "sendSenderIdTestSms response: " + response);

                                // A reply that is not JSON throws here. RxJava then passes the
                                // exception to the error consumer below, which shows the generic
                                // failure toast.
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.optBoolean("success", false);
                                String message = jsonObject.optString("message", "Request completed.");

                                Toast.makeText(SenderIdActivity.this, message, Toast.LENGTH_LONG).show();

                                if (success) {
                                    textViewPaymentProgress.setText("Test SMS sent successfully. You can now apply for your own Sender ID.");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                textViewSendTestSms.setEnabled(true);
                                textViewSendTestSms.setText("SEND TEST SMS");

                                Log.e(TAG, "sendSenderIdTestSms ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(SenderIdActivity.this, "Unable to send test SMS.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Copies every field into the members, then checks them in screen order. It stops at the first
     * failure with an inline error and focus on that field, and only a fully valid form reaches
     * createPaymentRequest.
     */
    private void validateApplicationAndPay() {
        businessName = editTextBusinessName.getText().toString().trim();
        // Upper-cased before checking, so "fikisha1" is accepted and stored as "FIKISHA1".
        requestedSenderId = editTextRequestedSenderId.getText().toString().trim().toUpperCase();
        contactPerson = editTextContactPerson.getText().toString().trim();
        applicationPhone = editTextApplicationPhone.getText().toString().trim();
        applicationEmail = editTextApplicationEmail.getText().toString().trim();
        businessType = editTextBusinessType.getText().toString().trim();
        reason = editTextReason.getText().toString().trim();

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_LONG).show();
            return;
        }

        if (businessName.equals("")) {
            editTextBusinessName.setError("Business name is required");
            editTextBusinessName.requestFocus();
            return;
        }

        if (requestedSenderId.equals("")) {
            editTextRequestedSenderId.setError("Requested Sender ID is required");
            editTextRequestedSenderId.requestFocus();
            return;
        }

        // Length is checked before characters. "AB" fails here, while "MY SHOP" has 7 characters,
        // passes this check and fails the next one because of the space.
        if (requestedSenderId.length() < 3 || requestedSenderId.length() > 11) {
            editTextRequestedSenderId.setError("Sender ID should be 3 to 11 characters");
            editTextRequestedSenderId.requestFocus();
            return;
        }

        if (!requestedSenderId.matches("^[A-Z0-9]+$")) {
            editTextRequestedSenderId.setError("Use letters and numbers only, no spaces");
            editTextRequestedSenderId.requestFocus();
            return;
        }

        if (contactPerson.equals("")) {
            editTextContactPerson.setError("Contact person is required");
            editTextContactPerson.requestFocus();
            return;
        }

        if (!isValidPhone(applicationPhone)) {
            editTextApplicationPhone.setError("Enter valid phone number");
            editTextApplicationPhone.requestFocus();
            return;
        }

        if (!isValidEmail(applicationEmail)) {
            editTextApplicationEmail.setError("Enter valid email address");
            editTextApplicationEmail.requestFocus();
            return;
        }

        if (businessType.equals("")) {
            editTextBusinessType.setError("Business type is required");
            editTextBusinessType.requestFocus();
            return;
        }

        if (reason.equals("")) {
            editTextReason.setError("Please describe usage");
            editTextReason.requestFocus();
            return;
        }

        // The 255 form is both the number charged and the number submitted with the application.
        applicationPhone = normalizePhone(applicationPhone);

        createPaymentRequest();
    }

    /**
     * Shows the overlay, disables submit and asks the gateway to charge the application phone.
     * Acceptance needs success true and status 200 together. In that case the application is
     * submitted while the overlay stays up. Any other reply, or a network error, hides the overlay
     * and shows the gateway's text.
     */
    private void createPaymentRequest() {
        setPaymentLoading(true, "Sending payment request...");

        // Normalizing again leaves an already normalized number unchanged, so "255756909090" stays
        // as it is.
        applicationPhone = normalizePhone(applicationPhone);

        JsonObject body = new JsonObject();
        body.addProperty("phone", applicationPhone);
        body.addProperty("amount", SENDER_ID_APPLICATION_FEE);

        Log.e(TAG, "Sender ID payment body: " + body.toString());

        compositeDisposable.add(
                paymentAPI.createTransaction(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject response) throws Exception {
                                Log.e(TAG, "Sender ID payment response: " + response.toString());

                                // Each reply field is read only when present and non-null. A
                                // missing key therefore yields false, 0, the default message or an
                                // empty description instead of an exception.
                                boolean success = response.has("success")
                                        && !response.get("success").isJsonNull()
                                        && response.get("success").getAsBoolean();

                                int status = response.has("status")
                                        && !response.get("status").isJsonNull()
                                        ? response.get("status").getAsInt()
                                        : 0;

                                String message = response.has("message")
                                        && !response.get("message").isJsonNull()
                                        ? response.get("message").getAsString()
                                        : "Payment request failed";

                                String description = response.has("description")
                                        && !response.get("description").isJsonNull()
                                        ? response.get("description").getAsString()
                                        : "";

                                // Example: a reply with success true but status 202 takes the
                                // failure branch.
                                if (success && status == 200) {
                                    JsonObject data = response.has("data") && response.get("data").isJsonObject()
                                            ? response.getAsJsonObject("data")
                                            : null;

                                    if (data != null && data.has("orderReference") && !data.get("orderReference").isJsonNull()) {
                                        paymentReference = data.get("orderReference").getAsString();
                                    } else {
                                        // Fallback reference built from the current time in
                                        // milliseconds, so a submission still carries a reference.
                                        paymentReference = "SID-" + System.currentTimeMillis();
                                    }

                                    textViewPaymentProgress.setText("Payment request sent. Please approve on your phone.");
                                    textViewPaymentOverlay.setText("Waiting for payment approval...");

                                    Toast.makeText(SenderIdActivity.this, message, Toast.LENGTH_LONG).show();

                                    // The application is submitted once the payment request is accepted.
                                    submitSenderIdApplication(response.toString());

                                } else {
                                    // Brings back the submit button and hides the overlay so the
                                    // user can correct the input and retry.
                                    setPaymentLoading(false, "");

                                    // A non-empty description is shown in preference to the
                                    // message.
                                    String finalMessage = !TextUtils.isEmpty(description) ? description : message;

                                    textViewPaymentProgress.setText(finalMessage);
                                    Toast.makeText(SenderIdActivity.this, finalMessage, Toast.LENGTH_LONG).show();

                                    Log.e(TAG, "Payment rejected by gateway. Message: " + message);
                                    Log.e(TAG, "Payment rejected by gateway. Description: " + description);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setPaymentLoading(false, "");

                                String errorMessage = extractPaymentErrorMessage(throwable);

                                Log.e(TAG, "Sender ID payment ERROR: " + errorMessage, throwable);

                                textViewPaymentProgress.setText(errorMessage);
                                Toast.makeText(SenderIdActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Sends the validated fields, payment reference, fee and full gateway reply to the service
     * API. The overlay is hidden on either outcome. Only a success reply clears the sender ID,
     * business type and reason fields, which keeps the contact details for another application.
     */
    private void submitSenderIdApplication(String rawPaymentResponse) {
        textViewPaymentOverlay.setText("Submitting application...");
        textViewPaymentProgress.setText("Submitting Sender ID application...");

        compositeDisposable.add(
                fikishaAPI.submitSenderIdApplication(
                        userid,
                        businessName,
                        requestedSenderId,
                        contactPerson,
                        applicationPhone,
                        applicationEmail,
                        businessType,
                        reason,
                        paymentReference,
                        String.valueOf(SENDER_ID_APPLICATION_FEE),
                        rawPaymentResponse
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setPaymentLoading(false, "");

                                Log.e(TAG, "submitSenderIdApplication response: " + response);

                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.optBoolean("success", false);
                                String message = jsonObject.optString("message", "Application submitted.");

                                Toast.makeText(SenderIdActivity.this, message, Toast.LENGTH_LONG).show();

                                if (success) {
                                    textViewPaymentProgress.setText("Application submitted successfully. Our team will contact you for the next steps.");
                                    clearFormAfterSubmission();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setPaymentLoading(false, "");

                                Log.e(TAG, "submitSenderIdApplication ERROR: " + throwable.getMessage(), throwable);

                                // This call runs only after the gateway accepted the payment
                                // request, so the text tells the user the payment part already
                                // went through.
                                Toast.makeText(
                                        SenderIdActivity.this,
                                        "Payment accepted but application submission failed.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        })
        );
    }

    private void clearFormAfterSubmission() {
        editTextRequestedSenderId.setText("");
        editTextBusinessType.setText("");
        editTextReason.setText("");
    }

    /**
     * Sets the button state, the button label and the overlay together. A null or blank message
     * falls back to the default overlay text, which is visible only while loading.
     */
    private void setPaymentLoading(boolean loading, String message) {
        textViewSubmitApplication.setEnabled(!loading);
        textViewSubmitApplication.setText(loading ? "PROCESSING..." : "SUBMIT AND PAY TZS 150,000");

        layoutPaymentOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (message != null && !message.trim().isEmpty()) {
            textViewPaymentOverlay.setText(message);
        } else {
            textViewPaymentOverlay.setText("Processing payment...");
        }
    }

    /**
     * Picks the most specific text available. For HTTP errors it uses the body's description, then
     * its message, then the raw body. Example: a body of
     * {"message":"Failed","description":"Insufficient balance"} gives "Insufficient balance". A
     * missing or unreadable body gives the status code. Other errors use their message if it is
     * non-blank, else the default.
     */
    private String extractPaymentErrorMessage(Throwable err) {
        String serverMsg = "Gateway error. Please try again.";

        if (err instanceof HttpException) {
            HttpException httpEx = (HttpException) err;
            try {
                ResponseBody errorBody = httpEx.response().errorBody();
                if (errorBody != null) {
                    // An OkHttp body can be read only once, so its text is kept and every return
                    // below reuses it.
                    String errorText = errorBody.string();
                    try {
                        JSONObject obj = new JSONObject(errorText);
                        String msg = obj.optString("message", "");
                        String desc = obj.optString("description", "");
                        if (!TextUtils.isEmpty(desc)) return desc;
                        if (!TextUtils.isEmpty(msg)) return msg;
                        return errorText;
                    } catch (Exception ignored) {
                        return errorText;
                    }
                } else {
                    return "Gateway HTTP error: " + httpEx.code();
                }
            } catch (Exception ignored) {
                return "Gateway HTTP error: " + httpEx.code();
            }
        } else if (err != null && err.getMessage() != null && !err.getMessage().trim().isEmpty()) {
            return err.getMessage();
        }

        return serverMsg;
    }

    private String getLoggedInUserid() {
        SharedPreferences sharedpreferences = getSharedPreferences(
                "MyPreferences_002",
                Context.MODE_PRIVATE
        );

        return sharedpreferences.getString("userid", "");
    }

    /**
     * Spaces are ignored. The number needs a +255, 255 or 0 prefix, then 6 or 7, then exactly
     * eight digits. "0756909090" and "+255756909090" pass, while "0856909090" and "075690909"
     * fail.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        String cleaned = phone.replaceAll("\\s+", "");
        return cleaned.matches("^(\\+255|255|0)[67]\\d{8}$");
    }

    /**
     * Removes spaces and one leading plus, then turns a leading 0 into 255. "+255 756 909090" and
     * "0756909090" both give "255756909090". Any other input comes back with only its spaces
     * removed.
     */
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }

        String cleaned = phone.replaceAll("\\s+", "");

        if (cleaned.startsWith("+")) {
            cleaned = cleaned.substring(1);
        }

        if (cleaned.startsWith("0")) {
            return "255" + cleaned.substring(1);
        }

        return cleaned;
    }

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Treats null, blank and the literal text "null" in any letter case as missing and returns the
     * fallback in those cases.
     */
    private String safeText(String value, String fallback) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) {
            return fallback;
        }

        return value;
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible, back only shows a toast, so the screen is not left
        // mid-payment or mid-submission.
        if (layoutPaymentOverlay != null && layoutPaymentOverlay.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Please wait while payment is being processed.", Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending calls so their callbacks never touch views after the activity
        // is gone.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }
}
