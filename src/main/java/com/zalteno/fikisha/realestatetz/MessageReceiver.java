/*
 * Watches incoming SMS broadcasts and rebuilds each message from its PDUs. It accepts only
 * messages of the form "jiunge <group>". For a match with a valid group name, it aborts the
 * broadcast and starts SmsJoinGroupService with "phone" and "groupName" extras. Other text, a
 * missing sender, or an invalid group returns early and leaves the broadcast untouched.
 */
package com.zalteno.fikisha.realestatetz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class MessageReceiver extends BroadcastReceiver
{

    private static final String TAG = "MessageReceiver";
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /*
     * Join keyword.
     *
     * User sends:
     * Jiunge ARUSHA
     */
    private static final String JOIN_KEYWORD = "jiunge";

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null || intent.getAction() == null) {
            return;
        }

        // Any action other than SMS received is ignored.
        if(!SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        Bundle bundle=intent.getExtras();

        if (bundle == null) {
            return;
        }

        // The "pdus" extra carries one raw PDU for each part of a multi-part message.
        Object[] PDUs=(Object[])bundle.get("pdus");

        if(PDUs==null||PDUs.length==0){return;}

        String phone="";
        StringBuilder wholeMessageBuilder = new StringBuilder();

        for (Object obj : PDUs) {
            // The "format" extra tells createFromPdu how to decode the PDU bytes.
            String format = bundle.getString("format");
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) obj, format);

            if (sms == null) {
                continue;
            }

            // The sender is taken from the first part that decodes. Later parts do not overwrite
            // it.
            if (phone.equals("")) {
                phone = sms.getOriginatingAddress();
            }

            //If larger than 160 characters
            if (sms.getMessageBody() != null) {
                // Parts are appended in array order, so a long message split across several PDUs
                // is rebuilt whole.
                wholeMessageBuilder.append(sms.getMessageBody());
            }
        }

        String smsMessage = wholeMessageBuilder.toString().trim();
        // Collapses runs of whitespace so split(" ") yields no empty words, e.g. "Jiunge
        // ARUSHA\n" becomes "Jiunge ARUSHA".
        smsMessage = smsMessage.replaceAll("\\s+", " ");

        if (phone == null || phone.trim().equals("")) {
            return;
        }

        if (smsMessage.equals("")) {
            return;
        }

        String[] messageParts = smsMessage.split(" ");

        // Words after the second are ignored, so "jiunge arusha now" still joins arusha.
        if (messageParts.length < 2) {
            return;
        }

        String keyword = messageParts[0].trim();
        String groupName = messageParts[1].trim();

        /*
         * The first word must be the join keyword.
         */
        if (!JOIN_KEYWORD.equalsIgnoreCase(keyword)) {
            return;
        }

        if (!isValidGroupName(groupName)) {
            Log.e(TAG, "Invalid SMS group name: " + groupName);
            return;
        }

        Log.e(TAG, "Join SMS detected. Phone: " + phone + ", Group: " + groupName);

        /*
         * Stop this SMS from being delivered to other receivers.
         */
        abortBroadcast();

        // The group is passed exactly as typed, with case preserved, e.g. "ARUSHA".
        Intent theIntent = new Intent(context, SmsJoinGroupService.class);
        theIntent.putExtra("phone", phone);
        theIntent.putExtra("groupName", groupName);

        context.startService(theIntent);
    }

    /**
     * matches needs the whole string to fit the pattern, so "arusha1" passes, while "arusha-2" or
     * an 11-character name fails.
     */
    private boolean isValidGroupName(String groupName) {
        if(groupName == null || groupName.trim().equals("")) {
            return false;
        }

        /*
         * Accept letters and numbers only, up to 10 characters.
         */
        return groupName.matches("^[A-Za-z0-9]{1,10}$");
    }
}
