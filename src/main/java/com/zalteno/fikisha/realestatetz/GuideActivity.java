/*
 * Shows a guide screen that tells users which number to text and what keyword to send. onCreate
 * binds four text views, then loadGuideDetails fills them. It reads the phone number saved in
 * private shared preferences and reformats it for local display. It pairs that number with a fixed
 * join keyword and an example group name. attachBaseContext passes the base context through
 * LocaleHelper.setLocale, so the resources read here come from the context it returns.
 */
package com.zalteno.fikisha.realestatetz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GuideActivity extends AppCompatActivity {

    private static final String LOGIN_PREFS = "MyPreferences_002";
    private static final String KEY_PHONE = "phonenumber";

    private static final String GROUP_EXAMPLE = "arusha";
    private static final String JOIN_KEYWORD = "jiunge";

    private TextView textViewGatewayNumber;
    private TextView textViewGatewayDescription;
    private TextView textViewKeywordValue;
    private TextView textViewKeywordDescription;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every getString call in loadGuideDetails resolves through the
        // context returned here.
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        textViewGatewayNumber = findViewById(R.id.textViewGatewayNumber);
        textViewGatewayDescription = findViewById(R.id.textViewGatewayDescription);
        textViewKeywordValue = findViewById(R.id.textViewKeywordValue);
        textViewKeywordDescription = findViewById(R.id.textViewKeywordDescription);

        // Must follow the findViewById calls, because loadGuideDetails writes to the four view
        // fields.
        loadGuideDetails();
    }

    private void loadGuideDetails() {
        String loggedInPhone = getLoggedInUserPhone();
        String displayPhone = formatPhoneForDisplay(loggedInPhone);
        // Yields "jiunge arusha", the keyword-then-group form MessageReceiver accepts: it matches
        // the keyword case-insensitively and needs a group of 1 to 10 letters or digits.
        String keywordValue = JOIN_KEYWORD + " " + GROUP_EXAMPLE;

        textViewGatewayNumber.setText(displayPhone);

        // The resource string must hold one placeholder, which receives the formatted phone
        // number.
        textViewGatewayDescription.setText(
                getString(R.string.guide_gateway_description, displayPhone)
        );

        textViewKeywordValue.setText(keywordValue);

        // Arguments fill the resource's placeholders in order: keyword text, phone number, group
        // name.
        textViewKeywordDescription.setText(
                getString(
                        R.string.guide_keyword_description,
                        keywordValue,
                        displayPhone,
                        GROUP_EXAMPLE
                )
        );
    }

    private String getLoggedInUserPhone() {
        SharedPreferences preferences = getSharedPreferences(
                LOGIN_PREFS,
                Context.MODE_PRIVATE
        );

        // Returns an empty string when no phone is stored, which formatPhoneForDisplay replaces
        // with the no-phone message.
        return preferences.getString(KEY_PHONE, "");
    }

    private String formatPhoneForDisplay(String rawPhone) {
        // Null or whitespace-only input shows the localized fallback text instead of a number.
        if (rawPhone == null || rawPhone.trim().equals("")) {
            return getString(R.string.guide_no_phone_available);
        }

        // Removes spaces and the plus sign, e.g. "+255 712 345 678" becomes "255712345678".
        String cleanedPhone = rawPhone.replaceAll("\\s+", "");
        cleanedPhone = cleanedPhone.replace("+", "");

        /*
         * Convert international format 255xxxxxxxxx
         * into local format 0xxxxxxxxx.
         */
        if (cleanedPhone.startsWith("255") && cleanedPhone.length() == 12) {
            // "255712345678" has 12 characters, so it becomes "0712345678".
            cleanedPhone = "0" + cleanedPhone.substring(3);
        }

        // Ten characters are grouped 4-3-3, e.g. "0712345678" becomes "0712 345 678". Any other
        // length is returned cleaned but ungrouped.
        if (cleanedPhone.length() == 10) {
            return cleanedPhone.substring(0, 4)
                    + " "
                    + cleanedPhone.substring(4, 7)
                    + " "
                    + cleanedPhone.substring(7);
        }

        return cleanedPhone;
    }
}
