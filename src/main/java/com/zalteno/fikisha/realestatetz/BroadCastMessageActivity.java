/*
 * A screen that sends one typed text to every phone number the server returns. A click on Send
 * checks that the text is not empty, fetches a '#'-separated number list on an I/O thread and
 * shows a dialog with the recipient count. Confirming hides input, shows a progress card, then
 * alternates sendResultsSMS and broadcastNowSMS: each contact waits six seconds, gets one API send
 * request and moves the shared sentCount index forward. Past the last index it opens MainActivity.
 * The message, idz, resultid and sentCount fields carry state between these callbacks, and
 * onDestroy cancels pending steps and replies.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class BroadCastMessageActivity extends AppCompatActivity {

    String php_response_idz;
    /**
     * Recipient numbers from the latest fetch, indexed by sendResultsSMS; each fetch replaces the
     * array.
     */
    String[] idz;
    String php_response_student;
    String classNameSelected;

    FikishaServiceAPI mService;
    /**
     * Holds every network subscription so onDestroy can dispose all of them at once.
     */
    CompositeDisposable compositeDisposable;

    CardView cardViewBroadcast;
    TextView textViewnumber, textViewStatus;
    EditText editTextMessages;
    Button buttonSendMessage;
    String message;
    /**
     * Number of the contact being sent to, set by sendResultsSMS just before each delayed send.
     */
    String resultid;
    String contacts_tosent;
    String message_tosent;
    /**
     * Index of the next contact, which is also the count already sent; the chain starts from its
     * current value when a broadcast is confirmed.
     */
    int sentCount = 0;
    /**
     * Created on the UI thread during construction, so its delayed tasks run on the main thread.
     */
    Handler smsHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broad_cast_message);

        mService = Common.getAPI();//init service
        compositeDisposable = new CompositeDisposable();

        cardViewBroadcast = findViewById(R.id.cardViewBroadcast);
        textViewnumber = findViewById(R.id.textViewnumber);
        textViewStatus = findViewById(R.id.textViewStatus);
        buttonSendMessage = findViewById(R.id.buttonSendMessage);
        editTextMessages = findViewById(R.id.editTextMessage);

        buttonSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message = editTextMessages.getText().toString();
                // Only a truly empty field is rejected; text of just spaces still goes on to the
                // fetch.
                if (message.isEmpty()){
                    editTextMessages.setError("Message is required!");
                }else{
                    broadcastmessage_getNames();
                }

            }
        });


    }
    private void broadcastmessage_getNames() {
        // Work is subscribed on the I/O scheduler and observed on the main thread, so accept can
        // build a Dialog and touch views.
        compositeDisposable.add(mService.broadcastmessage_getNames("custerName")
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Log.e("sdj84300", "MESSSAGE BAADA YAKUTUMAAAA: " + s);
                        // The server response is a '#'-separated list of phone numbers; split
                        // drops trailing empty entries, and an empty reply gives no numbers.
                        idz=s.trim().isEmpty() ? new String[0] : s.split("#");
                        //Dialog
                        final Dialog rDialog = new Dialog(BroadCastMessageActivity.this);
                        rDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        rDialog.setContentView(R.layout.sendsms_dialog);
                        // Full width but only as tall as its content.
                        rDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        TextView textviewCancel = rDialog.findViewById(R.id.textviewCancel);
                        TextView textviewSubmit = rDialog.findViewById(R.id.textviewSubmit);
                        TextView textViewMessage = rDialog.findViewById(R.id.tvAcc);
                        TextView textViewReportType = rDialog.findViewById(R.id.textViewReportType);

                        textViewReportType.setText("Broadcast SMS");
                        // A reply "a#b#" splits to two entries, so the dialog asks about 2 people;
                        // an empty reply asks about 0.
                        textViewMessage.setText("Pressing Send will send SMS to "+idz.length +" people in your community. Do you wish to continue?");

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
                                // A broadcast confirmed in an earlier dialog is already running.
                                if (!buttonSendMessage.isEnabled()) {
                                    return;
                                }
                                // Disabling the button blocks new fetches and makes the guard
                                // above stop any other open dialog from starting a second chain.
                                cardViewBroadcast.setVisibility(View.VISIBLE);
                                editTextMessages.setEnabled(false);
                                buttonSendMessage.setEnabled(false);
                                // Starts the chain at sentCount. Each step schedules the next,
                                // so contacts are sent one at a time.
                                sendResultsSMS(sentCount);//start with the current contact
                            }
                        });
                        rDialog.show();

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("sdj84300", "Error YAKUTUMAAAA: " + throwable.getMessage(), throwable);
                        // On a failed fetch no dialog appears and the controls stay enabled, so
                        // the user can press Send again.
                        Toast.makeText(BroadCastMessageActivity.this, "Unable to load recipients.", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
    /**
     * With three numbers, indexes 0, 1 and 2 each trigger a send and index 3 reaches the
     * completion branch; a list of zero goes straight to completion.
     */
    public void sendResultsSMS(final int number) {

        if (number < idz.length) {
            resultid = idz[number];
            broadcastNowSMS();//start sending sms
        } else {
            // Completion opens MainActivity without finishing this screen, so it stays on the back
            // stack with its controls disabled.
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            Toast.makeText(this, "Broadcast Completed to "+idz.length+" people.", Toast.LENGTH_SHORT).show();

        }

    }
    public void broadcastNowSMS() {
        // smsHandler is created with the activity on the UI thread, so it uses the main looper.
        // The delayed code then updates views directly.
        runOnUiThread(new Runnable() {
            public void run() {
                // Each contact waits 6000 ms, so three contacts send at about 6, 12 and 18
                // seconds, with completion right after the last.
                smsHandler.postDelayed(new Runnable() {
                    public void run() {

                        //send to current contact
                        //trim the phone to remove "+" characters
                        contacts_tosent = resultid;
                        message_tosent = message+" Kutoka kwa Mr & Mrs Baraka Tumaini.Asante";
                        // Removes every '+' anywhere in the number, not only a leading one.
                        contacts_tosent = contacts_tosent.replace("+", "");

                        textViewnumber.setText(""+resultid);
                        // sentCount has not been incremented yet here, so this shows how many were
                        // sent before the current contact.
                        textViewStatus.setText("Message sent to "+sentCount+" out of "+idz.length+" people.");
                        Log.e("kokoooo", "send to " +resultid+sentCount+"out of "+idz.length);
                        // The send is asynchronous and its reply is not awaited, so pacing comes
                        // only from the delay and a failed send still moves on to the next
                        // contact.
                        SendSMS(contacts_tosent, message_tosent);
                        // Pre-increment passes the new value, so the next index and the sent count
                        // grow together.
                        sendResultsSMS(++sentCount);//next contact
                    }

                }, 6000);
            }
        });
    }

    /**
     * Fire-and-forget request; the server reply and any error are only logged.
     */
    public void SendSMS(String phoneNumber, String txtmessage) {
        compositeDisposable.add(mService.SendSMSBULK(phoneNumber, txtmessage)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(String s) throws Exception {
                                   Log.d("yaMessage", "MESSAGE: " + s);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   Log.d("yaMessage", "ERROR MESSAGE: " + throwable.getMessage());
                               }
                           }
                ));
    }

    @Override
    protected void onDestroy() {
        // Ends the broadcast with the screen: no further sends and no replies touch its views.
        smsHandler.removeCallbacksAndMessages(null);
        // Disposing cancels outstanding fetch and send requests, so no late callback builds a
        // dialog or reaches the views of a destroyed screen.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
