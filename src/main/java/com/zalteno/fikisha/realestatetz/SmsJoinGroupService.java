/*
 * Handles each intent on the IntentService worker thread; the intent carries a phone and a
 * groupName extra. The phone is normalized and the stored userid is looked up. The user's groups
 * are then fetched, and the number is added to the first group whose name matches ignoring case.
 * The two service calls block one after the other on that thread, and every failure ends in a log
 * line only.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the phone number passed in the intent to the logged-in user's
 * existing group whose name matches the given group name.
 *
 * It does not create groups.
 */
public class SmsJoinGroupService extends IntentService {

    private static final String TAG = "SmsJoinGroupService";

    public SmsJoinGroupService() {
        super("SmsJoinGroupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String phone = intent.getStringExtra("phone");
        String groupName = intent.getStringExtra("groupName");

        phone = normalizePhone(phone);

        // The phone is checked after normalizing, so a null extra becomes "" and stops here. The
        // group name is trimmed before matching.
        if (phone.equals("") || groupName == null || groupName.trim().equals("")) {
            Log.e(TAG, "Missing phone or group name.");
            return;
        }

        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            Log.e(TAG, "Unable to add SMS contact. No logged-in userid found.");
            return;
        }

        addSmsSenderToGroup(userid, phone, groupName.trim());
    }

    /**
     * Continues only if the groups reply is JSON with success true and a non-empty groups array.
     * Each earlier exit just logs.
     */
    private void addSmsSenderToGroup(String userid, String phone, String requestedGroupName) {
        try {
            FikishaServiceAPI fikishaServiceAPI = Common.getAPI();

            // IntentService already runs in a background worker thread,
            // so blockingFirst() is acceptable here.
            String groupsResponse = fikishaServiceAPI.getUserGroups(userid).blockingFirst();

            Log.e(TAG, "getUserGroups response: " + groupsResponse);

            JSONObject groupsResponseJson = new JSONObject(groupsResponse);

            boolean success = groupsResponseJson.optBoolean("success", false);

            if (!success) {
                Log.e(TAG, "Unable to load groups.");
                return;
            }

            JSONArray groupsArray = groupsResponseJson.optJSONArray("groups");

            if (groupsArray == null || groupsArray.length() == 0) {
                Log.e(TAG, "No groups found.");
                return;
            }

            String groupId = "";
            String actualGroupName = "";

            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject groupObject = groupsArray.getJSONObject(i);

                String id = groupObject.optString("id", "");
                String name = groupObject.optString("groupname", "");

                // The first case-insensitive match wins. A request for "tenants" matches a group
                // stored as "Tenants", and that stored spelling is what gets sent.
                if (name.equalsIgnoreCase(requestedGroupName)) {
                    groupId = id;
                    actualGroupName = name;
                    break;
                }
            }

            if (groupId.equals("")) {
                Log.e(TAG, "SMS group not found: " + requestedGroupName);
                return;
            }

            String addResponse = fikishaServiceAPI.addContactToGroup(
                    userid,
                    groupId,
                    actualGroupName,
                    phone
            ).blockingFirst();

            // The add reply is only logged and does not change what happens next.
            Log.e(TAG, "addContactToGroup response: " + addResponse);

        } catch (Exception exception) {
            // Any network or JSON failure ends handling of this intent with no retry.
            Log.e(TAG, "Unable to add SMS sender to group: " + exception.getMessage(), exception);
        }
    }

    private String getLoggedInUserid() {
        SharedPreferences sharedpreferences = getSharedPreferences(
                "MyPreferences_002",
                Context.MODE_PRIVATE
        );

        return sharedpreferences.getString("userid", "");
    }

    /**
     * Removes every plus sign, not only a leading one, then turns a leading 0 into 255. "+255 756
     * 909 090" gives "255756909090". No format check is made.
     */
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }

        String cleaned = phone.replaceAll("\\s+", "").replace("+", "");

        if (cleaned.startsWith("0")) {
            cleaned = "255" + cleaned.substring(1);
        }

        return cleaned;
    }
}
