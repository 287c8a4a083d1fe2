package com.zalteno.fikisha.stubs;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the phone's radio delivering an incoming SMS: it builds a GSM SMS-DELIVER PDU
 * (3GPP TS 23.040; text in UCS-2, at most 70 characters) from a sender number and a text, and
 * sends the ordered android.provider.Telephony.SMS_RECEIVED broadcast with "pdus" and
 * "format" = "3gpp", as the telephony stack does.
 */
public class SmsRadioStandIn {

    public static void deliver(Context context, String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        intent.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(intent, null);
    }

    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00);                                  // no SMSC address
        out.write(0x04);                                  // SMS-DELIVER, no more messages
        out.write(digits.length());                       // address length in digits
        out.write(from.startsWith("+") ? 0x91 : 0x81);    // international or unknown numbering
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {    // semi-octets, low nibble first
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00);                                  // protocol identifier
        out.write(0x08);                                  // data coding: UCS-2
        out.writeBytes(new byte[]{0x52, 0x10, 0x71, 0x21, 0x43, 0x00, 0x00}); // time stamp
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }
}
