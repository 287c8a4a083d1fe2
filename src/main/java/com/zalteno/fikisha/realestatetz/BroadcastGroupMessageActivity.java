/*
 * Lets the user pick one of their contact groups, write a message and send it by SMS from the
 * device to each number in that group, with a five-second wait before each send. On create it
 * loads the group names for the user id kept in shared preferences, and picking one in the
 * searchable dialog sets selectedGroup. Pressing send checks the group, the message and the
 * network, fetches the group's numbers as a '#'-separated reply and asks for confirmation.
 * startBroadcast then locks the form, and sendNextSMS chains delayed sends on smsHandler until
 * finishBroadcast shows the totals and recreates the activity. onDestroy stops that chain, cancels
 * pending requests and closes the group dialog.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Random;

public class BroadcastGroupMessageActivity extends AppCompatActivity {

    /**
     * Tag shared by every log call here, so send results and request errors can be filtered
     * together.
     */
    private static final String LOG_TAG = "BroadcastSMS";

    /**
     * Wait before each send, including the first; for example, 10 recipients take about 50 s, plus
     * the 1.8 s pause in finishBroadcast.
     */
    private static final int SMS_DELAY_MS = 5000;

    /**
     * Progress card, hidden until startBroadcast shows it.
     */
    private CardView cardViewBroadcast;

    private TextView textViewnumber;
    private TextView textViewStatus;

    private TextView textViewspinnerGroups;
    private TextView textViewSelectedGroupHint;
    private TextView textViewCharacterCounter;
    private TextView textViewOverlayProgress;

    private ProgressBar progressBarBroadcast;

    /**
     * Covers the form during a broadcast; freezeBroadcastUi shows it and brings it to the front.
     */
    private LinearLayout layoutBroadcastLockOverlay;

    /**
     * Both group requests go through this client, and their subscriptions are added to
     * compositeDisposable so onDestroy can cancel them.
     */
    private FikishaServiceAPI mService;
    private CompositeDisposable compositeDisposable;

    /**
     * Group picker; kept as a field so the item click and onDestroy can dismiss it, and each
     * showGroupsDialog call replaces it.
     */
    private Dialog dialog;

    private Button buttonSendMessage;
    private EditText editTextMessages;

    /**
     * Set only by a click in the group picker; while empty, validateBeforeFetchingRecipients
     * refuses to go on.
     */
    private String selectedGroup = "";
    /**
     * Trimmed text taken when send is pressed; the delayed sends read this field, not the edit
     * box, so later edits don't change a running broadcast.
     */
    private String message = "";

    /**
     * Recipients of the current broadcast as returned by cleanRecipientsResponse, holding trimmed,
     * non-empty entries only; its length sets the progress maximum and every count shown.
     */
    private String[] idz = new String[]{};

    /**
     * Index of the next recipient; the send runnable increments it after each attempt, and
     * sendNextSMS stops once it reaches idz.length.
     */
    private int currentIndex = 0;

    /**
     * Sends of the current broadcast that threw; they are not counted as sent.
     */
    private int failedCount = 0;

    /**
     * Runs the delayed sends and the closing recreate; built with the no-argument constructor, so
     * it uses the looper of the thread that creates the activity.
     */
    private Handler smsHandler = new Handler();

    /**
     * True from startBroadcast until finishBroadcast or onDestroy; sendNextSMS returns at once
     * when it is false, and back presses are refused while it is true.
     */
    private boolean isBroadcasting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_group_message);

        mService = Common.getAPI();
        compositeDisposable = new CompositeDisposable();

        initializeViews();
        initializeListeners();

        // Groups are requested only here, so with no connection at start the group field keeps its
        // placeholder toast listener.
        if (haveNetworkConnection()) {
            getallgroupsNames();
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeViews() {

        cardViewBroadcast = findViewById(R.id.cardViewBroadcast);

        textViewnumber = findViewById(R.id.textViewnumber);
        textViewStatus = findViewById(R.id.textViewStatus);

        textViewspinnerGroups = findViewById(R.id.textViewspinnerGroups);
        textViewSelectedGroupHint = findViewById(R.id.textViewSelectedGroupHint);
        textViewCharacterCounter = findViewById(R.id.textViewCharacterCounter);

        textViewOverlayProgress = findViewById(R.id.textViewOverlayProgress);

        progressBarBroadcast = findViewById(R.id.progressBarBroadcast);
        layoutBroadcastLockOverlay = findViewById(R.id.layoutBroadcastLockOverlay);

        buttonSendMessage = findViewById(R.id.buttonSendMessage);
        editTextMessages = findViewById(R.id.editTextMessage);

        // Both start hidden; startBroadcast shows the card, and freezeBroadcastUi shows the
        // overlay.
        cardViewBroadcast.setVisibility(View.GONE);
        layoutBroadcastLockOverlay.setVisibility(View.GONE);
    }

    private void initializeListeners() {

        // Placeholder until the groups arrive; getallgroupsNames swaps in a listener that opens
        // the picker, so after an empty or failed reply this toast stays.
        textViewspinnerGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toast.makeText(
                        BroadcastGroupMessageActivity.this,
                        "Loading groups...",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });

        editTextMessages.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Counts characters only; divideMessage in sendFeedbackSMS decides how many SMS
                // parts the text needs.
                int length = charSequence == null ? 0 : charSequence.length();
                textViewCharacterCounter.setText(length + " characters");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        buttonSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                validateBeforeFetchingRecipients();
            }
        });
    }

    /**
     * Checks the group, then the message, then the network; the first failure shows its hint and
     * stops, and recipients are fetched only when all three pass.
     */
    private void validateBeforeFetchingRecipients() {

        message = editTextMessages.getText().toString().trim();

        // Rejects an empty choice and the picker's own label text.
        if (selectedGroup == null
                || selectedGroup.trim().isEmpty()
                || selectedGroup.equalsIgnoreCase("Select Group")) {

            Toast.makeText(this, "Please select a group.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (message.isEmpty()) {

            editTextMessages.setError("Message is required!");
            editTextMessages.requestFocus();
            return;
        }

        if (!haveNetworkConnection()) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }

        getGroupNumbers();
    }

    private void getGroupNumbers() {

        // Disabled while the request runs so repeated taps can't start parallel fetches; both
        // callbacks restore the button before anything else.
        buttonSendMessage.setEnabled(false);
        buttonSendMessage.setText("CHECKING RECIPIENTS...");

        // The request runs on the io scheduler and both callbacks on the main thread, so they can
        // update views directly.
        compositeDisposable.add(
                mService.getGroupNumbers(selectedGroup)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {

                                buttonSendMessage.setEnabled(true);
                                buttonSendMessage.setText("REVIEW AND SEND");

                                // Replaces the previous broadcast's list; an empty result ends
                                // here with a toast and no dialog.
                                idz = cleanRecipientsResponse(response);

                                if (idz.length == 0) {

                                    Toast.makeText(
                                            BroadcastGroupMessageActivity.this,
                                            "No contacts found in selected group.",
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                showSendConfirmationDialog();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                                buttonSendMessage.setEnabled(true);
                                buttonSendMessage.setText("REVIEW AND SEND");

                                Log.e(LOG_TAG, "Unable to get group numbers: " + throwable.getMessage(), throwable);

                                Toast.makeText(
                                        BroadcastGroupMessageActivity.this,
                                        "Unable to load recipients.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        })
        );
    }

    /**
     * Turns the '#'-separated reply into numbers, e.g. " 0712 # #0755 " gives ["0712", "0755"]; a
     * blank reply, "0" or "0 results" gives an empty array, which getGroupNumbers reports as no
     * contacts.
     */
    private String[] cleanRecipientsResponse(String response) {

        if (response == null
                || response.trim().isEmpty()
                || response.trim().equals("0")
                || response.trim().equalsIgnoreCase("0 results")) {

            return new String[]{};
        }

        String[] rawNumbers = response.trim().split("#");

        ArrayList<String> cleanNumbers = new ArrayList<>();

        for (int i = 0; i < rawNumbers.length; i++) {

            String number = rawNumbers[i] == null ? "" : rawNumbers[i].trim();

            if (!number.isEmpty()) {
                cleanNumbers.add(number);
            }
        }

        return cleanNumbers.toArray(new String[cleanNumbers.size()]);
    }

    /**
     * Shows the recipient count and group; only the submit view starts the broadcast, while cancel
     * just closes the dialog and leaves idz for the next fetch to replace.
     */
    private void showSendConfirmationDialog() {

        Dialog rDialog = new Dialog(this);
        rDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rDialog.setContentView(R.layout.sendsms_dialog);

        TextView textviewCancel = rDialog.findViewById(R.id.textviewCancel);
        TextView textviewSubmit = rDialog.findViewById(R.id.textviewSubmit);
        TextView textViewMessage = rDialog.findViewById(R.id.tvAcc);
        TextView textViewHeader = rDialog.findViewById(R.id.textViewReportType);

        textViewHeader.setText("Broadcast SMS");
        textViewMessage.setText(
                "You are about to send SMS to " + idz.length + " recipient(s) in " +
                        selectedGroup +
                        ". Do you wish to continue?"
        );

        textviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rDialog.dismiss();
            }
        });

        textviewSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                rDialog.dismiss();
                startBroadcast();
            }
        });

        rDialog.show();

        // Widens the shown dialog to full width, with height fitted to its content.
        if (rDialog.getWindow() != null) {
            rDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Resets both counters so a later broadcast in the same activity starts from zero, then shows
     * progress, locks the form and queues the first send.
     */
    private void startBroadcast() {

        currentIndex = 0;
        failedCount = 0;
        isBroadcasting = true;

        cardViewBroadcast.setVisibility(View.VISIBLE);

        progressBarBroadcast.setMax(idz.length);
        progressBarBroadcast.setProgress(0);

        freezeBroadcastUi();

        textViewStatus.setText("Broadcast started. 0 out of " + idz.length + " sent.");
        textViewnumber.setText("Current number: -");
        textViewOverlayProgress.setText("Sending 0 out of " + idz.length + " recipient(s)");

        sendNextSMS();
    }

    /**
     * Each call posts one delayed send whose runnable calls back here, so only one send is pending
     * at a time; the flag check lets onDestroy break the chain, and reaching the end hands off to
     * finishBroadcast.
     */
    private void sendNextSMS() {

        if (!isBroadcasting) {
            return;
        }

        if (currentIndex >= idz.length) {

            finishBroadcast();
            return;
        }

        // Captured now, so the runnable sends to this recipient even though currentIndex moves on.
        final String phoneNumber = idz[currentIndex];

        smsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs synchronously; a thrown exception is caught inside and already added to
                // failedCount before the counts below are read.
                sendFeedbackSMS(phoneNumber, message);

                // Advanced after the send attempt, so the progress includes failed sends too;
                // the sent count leaves out those sendFeedbackSMS counted as failed.
                currentIndex++;

                progressBarBroadcast.setProgress(currentIndex);

                textViewnumber.setText("Current number: " + formatPhoneForDisplay(phoneNumber));
                // E.g. 10 recipients, third attempt done with one failure: currentIndex 3 and
                // failedCount 1 show "Message sent to 2 out of 10 recipient(s)."
                textViewStatus.setText(
                        "Message sent to " +
                                (currentIndex - failedCount) +
                                " out of " +
                                idz.length +
                                " recipient(s)."
                );

                textViewOverlayProgress.setText(
                        "Sending " +
                                currentIndex +
                                " out of " +
                                idz.length +
                                " recipient(s)"
                );

                sendNextSMS();
            }
        }, SMS_DELAY_MS);
    }

    /**
     * Fills the bar and reports idz.length minus failedCount, e.g. 10 recipients with 1 failure
     * gives "Broadcast completed to 9 recipient(s)."
     */
    private void finishBroadcast() {

        isBroadcasting = false;

        progressBarBroadcast.setProgress(idz.length);

        textViewStatus.setText("Broadcast completed to " + (idz.length - failedCount) + " recipient(s).");
        textViewnumber.setText("Current number: Completed");
        textViewOverlayProgress.setText("Broadcast completed");

        Toast.makeText(
                this,
                "Broadcast completed to " + (idz.length - failedCount) + " recipient(s).",
                Toast.LENGTH_LONG
        ).show();

        // Waits 1.8 s so the result can be read. recreate() then resets the group, message and
        // list. On smsHandler, so onDestroy cancels it.
        smsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                unfreezeBroadcastUi();
                recreate();
            }
        }, 1800);
    }

    /**
     * Disables input and covers the form so the group and message can't be changed or sent again
     * mid-broadcast.
     */
    private void freezeBroadcastUi() {

        editTextMessages.setEnabled(false);

        textViewspinnerGroups.setEnabled(false);

        buttonSendMessage.setEnabled(false);
        buttonSendMessage.setText("BROADCASTING...");

        if (layoutBroadcastLockOverlay != null) {

            layoutBroadcastLockOverlay.setVisibility(View.VISIBLE);
            layoutBroadcastLockOverlay.bringToFront();
        }
    }

    /**
     * Undoes each change made by freezeBroadcastUi; recreate runs right after and rebuilds the
     * views anyway.
     */
    private void unfreezeBroadcastUi() {

        editTextMessages.setEnabled(true);

        textViewspinnerGroups.setEnabled(true);

        buttonSendMessage.setEnabled(true);
        buttonSendMessage.setText("REVIEW AND SEND");

        if (layoutBroadcastLockOverlay != null) {
            layoutBroadcastLockOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Strips '+' and spaces, splits the text into SMS-sized parts and passes them to the default
     * SmsManager with no sent or delivery intents, so a send only counts as failed when the call
     * throws.
     */
    public void sendFeedbackSMS(String phoneNo, String msg) {

        // E.g. "+255 712 345 678" becomes "255712345678"; a null number becomes empty, which the
        // send call rejects, so it is counted as failed.
        String cleanPhone = phoneNo == null ? "" : phoneNo.replace("+", "").replace(" ", "").trim();

        try {

            SmsManager smsManager = SmsManager.getDefault();

            ArrayList<String> parts = smsManager.divideMessage(msg);

            smsManager.sendMultipartTextMessage(cleanPhone, null, parts, null, null);

            // Logged at error level like the failure, so both show under the same filter.
            Log.e(LOG_TAG, "SMS sent to " + cleanPhone);

        } catch (Exception ex) {

            // Logged and counted; the caller's counter still advances.
            failedCount++;
            Log.e(LOG_TAG, "SMS failed to " + cleanPhone + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * No request is made without the user id saved under "userid"; the random 0–999 suffix varies
     * the first request argument on each call.
     */
    private void getallgroupsNames() {

        final Random r = new Random();
        int randomNumber = r.nextInt(1000);
        String cachepreventer = "CH-GW" + randomNumber;

        SharedPreferences customerpreferences = getSharedPreferences("MyPreferences_002", MODE_PRIVATE);
        String userid = customerpreferences.getString("userid", "");

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        compositeDisposable.add(
                mService.getallgroups(cachepreventer, userid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {

                                if (response == null
                                        || response.trim().equals("")
                                        || response.trim().equals("0")) {

                                    textViewspinnerGroups.setText("No groups available");
                                    textViewSelectedGroupHint.setText("Create a group first before broadcasting.");

                                    return;
                                }

                                // Puts "All" first, e.g. reply "Block A#Block B" gives ["All",
                                // "Block A", "Block B"] and the hint "3 group option(s)
                                // available".
                                final String[] groupNames = ("All#" + response.trim()).split("#");

                                textViewspinnerGroups.setText("Select Group");
                                textViewSelectedGroupHint.setText(groupNames.length + " group option(s) available");

                                // Replaces the placeholder listener, so the picker now opens with
                                // this array on each tap.
                                textViewspinnerGroups.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        showGroupsDialog(groupNames);
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                                Log.e(LOG_TAG, "Unable to load groups: " + throwable.getMessage(), throwable);

                                textViewspinnerGroups.setText("Unable to load groups");
                                textViewSelectedGroupHint.setText("Please check your connection and try again.");
                            }
                        })
        );
    }

    /**
     * Builds a new dialog on each call and stores it in dialog; typing filters the adapter, and a
     * click reads from the adapter, so the choice matches the filtered list shown.
     */
    private void showGroupsDialog(final String[] groupNames) {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_searchable_spinner);

        EditText editText = dialog.findViewById(R.id.edit_text);
        ListView listView = dialog.findViewById(R.id.list_view);

        final ArrayAdapter<String> arrayAdapter;

        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groupNames);

        listView.setAdapter(arrayAdapter);

        editText.setHint("Search group");

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                arrayAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Position counts within the filtered list, so the value comes from the adapter
                // rather than from groupNames.
                String selectedValue = arrayAdapter.getItem(position);

                if (selectedValue == null) {
                    return;
                }

                selectedGroup = selectedValue;

                textViewspinnerGroups.setText(selectedValue);
                textViewSelectedGroupHint.setText("Selected group: " + selectedValue);

                dialog.dismiss();
            }
        });

        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Strips spacing and punctuation, then groups numbers 3-3-6: "0712 345 678" becomes
     * "255712345678" and then "255 712 345678", and a 9-digit "712345678" gives the same; other
     * lengths come back stripped but not grouped.
     */
    private String formatPhoneForDisplay(String phoneNumber) {

        if (phoneNumber == null) {
            return "";
        }

        String cleanNumber = phoneNumber
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "")
                .trim();

        if (cleanNumber.startsWith("0") && cleanNumber.length() == 10) {
            cleanNumber = "255" + cleanNumber.substring(1);
        }

        if (cleanNumber.length() == 12 && cleanNumber.startsWith("255")) {
            return cleanNumber.substring(0, 3)
                    + " "
                    + cleanNumber.substring(3, 6)
                    + " "
                    + cleanNumber.substring(6);
        }

        if (cleanNumber.length() == 9) {
            return "255 " + cleanNumber.substring(0, 3) + " " + cleanNumber.substring(3);
        }

        return cleanNumber;
    }

    /**
     * True if any network whose type name is WIFI or MOBILE reports connected; other types are
     * ignored, and a missing connectivity service gives false.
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

    /**
     * Refused during a broadcast, because closing the activity would let onDestroy cut the send
     * chain.
     */
    @Override
    public void onBackPressed() {

        if (isBroadcasting) {
            Toast.makeText(this, "Please wait until broadcast is completed.", Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Clearing the flag and all handler callbacks stops both the next send and the pending
     * recreate, and disposing drops replies that would reach destroyed views.
     */
    @Override
    protected void onDestroy() {

        isBroadcasting = false;

        if (smsHandler != null) {
            smsHandler.removeCallbacksAndMessages(null);
        }

        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }
}
