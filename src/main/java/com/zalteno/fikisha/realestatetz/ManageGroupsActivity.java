/*
 * Lets a logged-in user view, rename and delete contact groups on a remote service, and add or
 * remove phone numbers in those groups. The group list is fetched through the RxJava-based
 * service, held in groupList and shown by GroupsAdapter. The adapter's row actions call back into
 * the dialog and request methods here. Every change request shows the shared loading overlay and,
 * when the JSON reply carries a success flag, calls loadGroups to refetch the list. Bulk add reads
 * the device phone book on a background thread once the contacts permission is granted, then
 * normalizes and dedupes the numbers before sending the chosen ones as one comma-joined string.
 * All subscriptions go into one CompositeDisposable, which is disposed in onDestroy.
 */
package com.zalteno.fikisha.realestatetz;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.Adapters.GroupContactsAdapter;
import com.zalteno.fikisha.realestatetz.Adapters.GroupsAdapter;
import com.zalteno.fikisha.realestatetz.Getters.GroupContactItem;
import com.zalteno.fikisha.realestatetz.Getters.GroupItem;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageGroupsActivity extends AppCompatActivity {

    private static final String TAG = "ManageGroupsActivity";
    /**
     * Request code passed to requestPermissions for the contacts permission;
     * onRequestPermissionsResult only acts on a result that carries this same code.
     */
    private static final int REQUEST_READ_CONTACTS = 8501;
    /**
     * Upper bound used both by the edit field's length filter and by isValidGroupName. The dialog
     * and toast texts spell out 25 on their own, so they must be changed together with this value.
     */
    private static final int MAX_GROUP_NAME_LENGTH = 25;

    private TextView textViewBack;
    private TextView textViewSummary;
    private TextView textViewRefresh;
    private TextView textViewEmpty;
    private TextView textViewLoading;
    private RecyclerView recyclerViewGroups;
    private LinearLayout layoutLoading;

    private FikishaServiceAPI mService;
    private CompositeDisposable compositeDisposable;

    private GroupsAdapter groupsAdapter;
    /**
     * Shared with groupsAdapter and replaced as a whole on each successful load; updateSummary
     * derives its counts from this field.
     */
    private ArrayList<GroupItem> groupList;

    /**
     * Empty means no user is stored. onCreate closes the screen in that case, so every request
     * below runs with a non-empty id.
     */
    private String userid = "";
    /**
     * Remembers which group asked for bulk add while the permission prompt is open, because the
     * permission result callback carries no group. It is overwritten each time bulk add starts and
     * is never cleared.
     */
    private GroupItem pendingBulkGroupItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_groups);

        mService = Common.getAPI();
        compositeDisposable = new CompositeDisposable();
        groupList = new ArrayList<>();

        userid = getLoggedInUserid();

        // Finishing here returns before the views are bound, which leaves layoutLoading null;
        // onBackPressed guards against that.
        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Views must be bound before the adapter and listeners use them. loadGroups runs last
        // because it shows the loading overlay.
        initializeViews();
        initializeRecyclerView();
        initializeClickListeners();
        loadGroups();
    }

    private void initializeViews() {
        textViewBack = findViewById(R.id.textViewBack);
        textViewSummary = findViewById(R.id.textViewSummary);
        textViewRefresh = findViewById(R.id.textViewRefresh);
        textViewEmpty = findViewById(R.id.textViewEmpty);
        textViewLoading = findViewById(R.id.textViewLoading);
        recyclerViewGroups = findViewById(R.id.recyclerViewGroups);
        layoutLoading = findViewById(R.id.layoutLoading);

        // Both start hidden; setLoading and updateSummary toggle them later.
        layoutLoading.setVisibility(View.GONE);
        textViewEmpty.setVisibility(View.GONE);
    }

    private void initializeRecyclerView() {
        // Each row action of the adapter routes to the matching dialog or flow here. The same
        // GroupItem instance is passed on, so later requests use its id and groupName.
        groupsAdapter = new GroupsAdapter(groupList, new GroupsAdapter.GroupActionListener() {
            @Override
            public void onOpenGroup(GroupItem groupItem) {
                showGroupContactsDialog(groupItem);
            }

            @Override
            public void onEditGroup(GroupItem groupItem) {
                showEditGroupDialog(groupItem);
            }

            @Override
            public void onDeleteGroup(GroupItem groupItem) {
                confirmDeleteGroup(groupItem);
            }

            @Override
            public void onAddSingleContact(GroupItem groupItem) {
                showAddSingleContactDialog(groupItem);
            }

            @Override
            public void onBulkAddContacts(GroupItem groupItem) {
                startBulkAddContacts(groupItem);
            }
        });

        recyclerViewGroups.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewGroups.setAdapter(groupsAdapter);
    }

    /**
     * The back link finishes directly, and refresh reruns the full group fetch.
     */
    private void initializeClickListeners() {
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textViewRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGroups();
            }
        });
    }

    private void loadGroups() {
        // The overlay is hidden again in both the success consumer and the error consumer.
        setLoading(true, "Loading groups...");

        compositeDisposable.add(
                mService.getUserGroups(userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "getUserGroups response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                // A missing success field counts as failure. The current list then
                                // stays on screen, and only the server message or the fallback
                                // text is shown.
                                boolean success = jsonObject.optBoolean("success", false);

                                if (!success) {
                                    Toast.makeText(
                                            ManageGroupsActivity.this,
                                            jsonObject.optString("message", "Unable to load groups."),
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                // A missing groups array yields an empty list, which updateSummary
                                // then shows as the empty state.
                                JSONArray groupsArray = jsonObject.optJSONArray("groups");

                                ArrayList<GroupItem> freshList = new ArrayList<>();

                                if (groupsArray != null) {
                                    for (int i = 0; i < groupsArray.length(); i++) {
                                        JSONObject item = groupsArray.getJSONObject(i);

                                        // Missing fields fall back to an empty id or name and a
                                        // zero count instead of failing the whole parse.
                                        String id = item.optString("id", "");
                                        String groupName = item.optString("groupname", "");
                                        int totalContacts = item.optInt("totalContacts", 0);

                                        freshList.add(new GroupItem(id, groupName, totalContacts));
                                    }
                                }

                                // groupList must be reassigned before updateSummary runs, because
                                // it counts from this field rather than from the adapter.
                                groupList = freshList;
                                groupsAdapter.updateData(groupList);

                                updateSummary();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "getUserGroups ERROR: " + throwable.getMessage(), throwable);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        "Unable to load groups.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        })
        );
    }

    /**
     * Sums contactCount over all groups and switches between the empty view and the list. For two
     * groups with counts 3 and 5 the summary reads "2 groups • 8 contacts"; with no groups the
     * list is hidden and the empty view is shown.
     */
    private void updateSummary() {
        int totalGroups = groupList.size();
        int totalContacts = 0;

        for (int i = 0; i < groupList.size(); i++) {
            totalContacts += groupList.get(i).contactCount;
        }

        if (totalGroups == 0) {
            textViewSummary.setText("No groups available yet");
            textViewEmpty.setVisibility(View.VISIBLE);
            recyclerViewGroups.setVisibility(View.GONE);
        } else {
            textViewSummary.setText(totalGroups + " groups • " + totalContacts + " contacts");
            textViewEmpty.setVisibility(View.GONE);
            recyclerViewGroups.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the contacts dialog in code: a title, a status line, two add buttons, a fixed-height
     * list and a close link. The adapter starts with an empty list, and loadGroupContacts fills it
     * once the request returns, using the subtitle as its status and error line.
     */
    private void showGroupContactsDialog(GroupItem groupItem) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(this);
        title.setText(groupItem.groupName + " Contacts");
        title.setTextSize(20);
        title.setTextColor(0xFF111827);
        title.setTypeface(null, Typeface.BOLD);

        TextView subtitle = new TextView(this);
        subtitle.setText("Loading contacts...");
        subtitle.setTextSize(13);
        subtitle.setTextColor(0xFF6B7280);
        subtitle.setPadding(0, 8, 0, 12);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView addSingle = buildDialogButton("ADD SINGLE");
        TextView bulkAdd = buildDialogButton("BULK ADD");

        // These layout sizes are raw pixels. Zero width with weight 1 on both buttons splits the
        // row evenly, and the bulk button is offset by a 12 pixel left margin.
        actionRow.addView(addSingle, new LinearLayout.LayoutParams(0, 46, 1));
        LinearLayout.LayoutParams bulkParams = new LinearLayout.LayoutParams(0, 46, 1);
        bulkParams.setMargins(12, 0, 0, 0);
        actionRow.addView(bulkAdd, bulkParams);

        RecyclerView recyclerViewContacts = new RecyclerView(this);
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(this));

        TextView close = new TextView(this);
        close.setText("CLOSE");
        close.setTextColor(0xFFB91C1C);
        close.setTextSize(13);
        close.setTypeface(null, Typeface.BOLD);
        close.setGravity(Gravity.END);
        close.setPadding(0, 18, 0, 4);

        root.addView(title);
        root.addView(subtitle);
        root.addView(actionRow);
        // A fixed 620 pixel height makes long contact lists scroll inside the dialog instead of
        // stretching it.
        root.addView(recyclerViewContacts, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                620
        ));
        root.addView(close);

        dialog.setContentView(root);

        ArrayList<GroupContactItem> contacts = new ArrayList<>();

        // Removal receives the dialog itself, so that a successful removal can dismiss it and open
        // a fresh one.
        GroupContactsAdapter contactsAdapter = new GroupContactsAdapter(contacts, new GroupContactsAdapter.ContactActionListener() {
            @Override
            public void onRemoveContact(GroupContactItem contactItem) {
                confirmRemoveContact(contactItem, groupItem, dialog);
            }
        });

        recyclerViewContacts.setAdapter(contactsAdapter);

        addSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddSingleContactDialog(groupItem);
            }
        });

        bulkAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBulkAddContacts(groupItem);
            }
        });

        // Closing refetches the groups, because contacts may have been added or removed while the
        // dialog was open, which changes the counts.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadGroups();
            }
        });

        dialog.show();

        // Widens the shown dialog to full width, with its height following the content; getWindow
        // can return null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // Called after show, so the dialog is visible with "Loading contacts..." while the request
        // runs.
        loadGroupContacts(groupItem, contactsAdapter, subtitle);
    }

    /**
     * Shared style for the two action buttons in the contacts dialog; the background comes from
     * the round drawable.
     */
    private TextView buildDialogButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(12);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.round);
        return button;
    }

    /**
     * Fetches one group's contacts and hands a fresh list to the adapter. No loading overlay is
     * used here; progress and errors appear only in the subtitle.
     */
    private void loadGroupContacts(GroupItem groupItem, GroupContactsAdapter contactsAdapter, TextView subtitle) {
        compositeDisposable.add(
                mService.getGroupContacts(userid, groupItem.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                Log.e(TAG, "getGroupContacts response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.optBoolean("success", false);

                                // On a failure flag the list keeps whatever it already held, and
                                // the subtitle shows the server message or the fallback.
                                if (!success) {
                                    subtitle.setText(jsonObject.optString("message", "Unable to load contacts."));
                                    return;
                                }

                                JSONArray contactsArray = jsonObject.optJSONArray("contacts");

                                ArrayList<GroupContactItem> contacts = new ArrayList<>();

                                if (contactsArray != null) {
                                    for (int i = 0; i < contactsArray.length(); i++) {
                                        JSONObject item = contactsArray.getJSONObject(i);

                                        // As with groups, missing fields become empty strings
                                        // rather than skipping the entry.
                                        String id = item.optString("id", "");
                                        String phone = item.optString("phone", "");

                                        contacts.add(new GroupContactItem(id, phone));
                                    }
                                }

                                // Only exactly one gets the singular wording. 1 gives "1 contact
                                // in this group", while 0 or 3 give "0 contacts in this group" or
                                // "3 contacts in this group".
                                if (contacts.size() == 1) {
                                    subtitle.setText("1 contact in this group");
                                } else {
                                    subtitle.setText(contacts.size() + " contacts in this group");
                                }

                                contactsAdapter.updateData(contacts);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(TAG, "getGroupContacts ERROR: " + throwable.getMessage(), throwable);
                                subtitle.setText("Unable to load contacts.");
                            }
                        })
        );
    }

    /**
     * Opens a rename dialog prefilled with the current name. The filter and key listener limit
     * input to MAX_GROUP_NAME_LENGTH ASCII letters and digits, and the cursor is placed at the end
     * of the existing name.
     */
    private void showEditGroupDialog(GroupItem groupItem) {
        final EditText input = new EditText(this);
        input.setText(groupItem.groupName);
        input.setSingleLine(true);
        input.setHint("Group name");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_GROUP_NAME_LENGTH)});
        input.setKeyListener(DigitsKeyListener.getInstance("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
        input.setPadding(20, 20, 20, 20);
        input.setSelection(input.getText().length());
        // The raw form sets the keyboard type and keeps the letters-and-digits key listener.
        input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        new AlertDialog.Builder(this)
                .setTitle("Edit Group Name")
                .setMessage("Group name must be maximum 25 characters and no spaces.")
                .setView(input)
                .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is checked again before sending, so an empty name is
                        // rejected with a toast instead of a request. The AlertDialog button
                        // closes the dialog regardless, so a rejected name means reopening the
                        // dialog to retry.
                        String groupName = input.getText().toString().trim();

                        if (!isValidGroupName(groupName)) {
                            Toast.makeText(
                                    ManageGroupsActivity.this,
                                    "Group name must be max 25 characters, letters and numbers only.",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        updateGroupName(groupItem, groupName);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Sends the new name for the group id. The server message is shown whether or not the change
     * succeeded, and only a success flag triggers a reload of the list.
     */
    private void updateGroupName(GroupItem groupItem, String groupName) {
        setLoading(true, "Updating group...");

        compositeDisposable.add(
                mService.updateGroupName(userid, groupItem.id, groupName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "updateGroupName response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        jsonObject.optString("message", "Request completed."),
                                        Toast.LENGTH_LONG
                                ).show();

                                if (jsonObject.optBoolean("success", false)) {
                                    loadGroups();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");
                                Log.e(TAG, "updateGroupName ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageGroupsActivity.this, "Unable to update group.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Deletion needs a confirmation first; only the DELETE button reaches deleteGroup, and CANCEL
     * does nothing.
     */
    private void confirmDeleteGroup(GroupItem groupItem) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Group")
                .setMessage("Are you sure you want to delete " + groupItem.groupName + "? This will also remove all contacts under this group.")
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup(groupItem);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Same request-and-reload pattern as updateGroupName, keyed by the group id alone.
     */
    private void deleteGroup(GroupItem groupItem) {
        setLoading(true, "Deleting group...");

        compositeDisposable.add(
                mService.deleteGroup(userid, groupItem.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "deleteGroup response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        jsonObject.optString("message", "Request completed."),
                                        Toast.LENGTH_LONG
                                ).show();

                                if (jsonObject.optBoolean("success", false)) {
                                    loadGroups();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");
                                Log.e(TAG, "deleteGroup ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageGroupsActivity.this, "Unable to delete group.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * The phone keyboard is requested, but this only shapes input; validity is decided when ADD is
     * pressed.
     */
    private void showAddSingleContactDialog(GroupItem groupItem) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Phone e.g. 0712345678");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setPadding(20, 20, 20, 20);

        new AlertDialog.Builder(this)
                .setTitle("Add Contact")
                .setMessage("Add one phone number to " + groupItem.groupName)
                .setView(input)
                .setPositiveButton("ADD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = input.getText().toString().trim();

                        // Validation runs on the trimmed raw text and normalization runs after it.
                        // So "0712 345 678" passes, because spaces are ignored, and is sent as
                        // "255712345678". isValidPhone does not strip dashes or brackets, so
                        // "0712-345-678" is rejected here.
                        if (!isValidPhone(phone)) {
                            Toast.makeText(ManageGroupsActivity.this, "Enter valid phone number e.g. 0712345678", Toast.LENGTH_LONG).show();
                            return;
                        }

                        addSingleContact(groupItem, normalizePhone(phone));
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Sends one number that is already normalized, along with both the group id and the group
     * name. A success flag reloads the list so the count updates.
     */
    private void addSingleContact(GroupItem groupItem, String phone) {
        setLoading(true, "Adding contact...");

        compositeDisposable.add(
                mService.addContactToGroup(userid, groupItem.id, groupItem.groupName, phone)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "addContactToGroup response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        jsonObject.optString("message", "Request completed."),
                                        Toast.LENGTH_LONG
                                ).show();

                                if (jsonObject.optBoolean("success", false)) {
                                    loadGroups();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");
                                Log.e(TAG, "addContactToGroup ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageGroupsActivity.this, "Unable to add contact.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * The group is stored before the permission check, so the asynchronous permission result can
     * resume with it. If permission is already granted, the picker flow starts directly.
     */
    private void startBulkAddContacts(GroupItem groupItem) {
        pendingBulkGroupItem = groupItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            return;
        }

        loadPhoneContactsAndShowPicker(groupItem);
    }

    /**
     * The phone book query runs on a plain thread, which keeps the content resolver call off the
     * main thread. Results come back through runOnUiThread before any view or dialog is touched.
     * The overlay is hidden on every path, including an empty result.
     */
    private void loadPhoneContactsAndShowPicker(GroupItem groupItem) {
        setLoading(true, "Loading phone book...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> phones = getPhoneContacts();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false, "");

                        // An empty list covers a phone book with no matching numbers as well as a
                        // failed query, since getPhoneContacts returns an empty list in both
                        // cases.
                        if (phones.size() == 0) {
                            Toast.makeText(
                                    ManageGroupsActivity.this,
                                    "No valid phone contacts found.",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        showBulkContactsPicker(groupItem, phones);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads every phone number from the device contacts, ordered by display name, normalizes each
     * one and keeps only those that isValidPhone accepts. The LinkedHashSet drops repeats while
     * keeping first-seen order, so a number saved under two contacts appears once. Any exception
     * is logged, and the numbers gathered up to that point are returned, possibly none.
     */
    private ArrayList<String> getPhoneContacts() {
        LinkedHashSet<String> uniquePhones = new LinkedHashSet<>();

        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            );

            if (cursor != null) {
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                while (cursor.moveToNext()) {
                    String phone = cursor.getString(phoneIndex);
                    // Normalizing before adding makes "0712 345 678" and "+255 712-345-678" both
                    // become "255712345678", so they collapse into one entry.
                    phone = normalizePhone(phone);

                    if (isValidPhone(phone)) {
                        uniquePhones.add(phone);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPhoneContacts ERROR: " + e.getMessage(), e);
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ArrayList<>(uniquePhones);
    }

    /**
     * checkedItems is shared with the dialog. It supplies the initial all-unchecked state, and the
     * click listener keeps it in step with the ticks. The positive button then reads selections by
     * index into phoneArray, which holds the numbers in the same order.
     */
    private void showBulkContactsPicker(GroupItem groupItem, ArrayList<String> phones) {
        final boolean[] checkedItems = new boolean[phones.size()];
        final String[] phoneArray = phones.toArray(new String[0]);

        new AlertDialog.Builder(this)
                .setTitle("Select Contacts")
                .setMultiChoiceItems(phoneArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton("ADD SELECTED", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> selectedPhones = new ArrayList<>();

                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                selectedPhones.add(phoneArray[i]);
                            }
                        }

                        // No request is sent when no box is ticked.
                        if (selectedPhones.size() == 0) {
                            Toast.makeText(ManageGroupsActivity.this, "No contact selected.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        bulkAddContacts(groupItem, selectedPhones);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Joins the numbers with commas and no spaces, so ["255712345678", "255612345678"] becomes
     * "255712345678,255612345678". The whole selection goes out in a single request.
     */
    private void bulkAddContacts(GroupItem groupItem, ArrayList<String> selectedPhones) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < selectedPhones.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(selectedPhones.get(i));
        }

        setLoading(true, "Adding selected contacts...");

        compositeDisposable.add(
                mService.bulkAddContactsToGroup(userid, groupItem.id, groupItem.groupName, builder.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "bulkAddContactsToGroup response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        jsonObject.optString("message", "Bulk upload completed."),
                                        Toast.LENGTH_LONG
                                ).show();

                                if (jsonObject.optBoolean("success", false)) {
                                    loadGroups();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");
                                Log.e(TAG, "bulkAddContactsToGroup ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageGroupsActivity.this, "Unable to bulk add contacts.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Confirms before removal. The contacts dialog is passed through so it can be replaced after a
     * success.
     */
    private void confirmRemoveContact(GroupContactItem contactItem, GroupItem groupItem, Dialog parentDialog) {
        new AlertDialog.Builder(this)
                .setTitle("Remove Contact")
                .setMessage("Remove " + contactItem.phone + " from " + groupItem.groupName + "?")
                .setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeContactFromGroup(contactItem, groupItem, parentDialog);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Removes by contact id alone. On success it dismisses the open contacts dialog and opens a
     * new one for the same group, which refetches that group's contacts, and it also reloads the
     * groups list for the updated counts. On a failure flag or an error, the old dialog stays as
     * it was.
     */
    private void removeContactFromGroup(GroupContactItem contactItem, GroupItem groupItem, Dialog parentDialog) {
        setLoading(true, "Removing contact...");

        compositeDisposable.add(
                mService.removeContactFromGroup(userid, contactItem.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                setLoading(false, "");

                                Log.e(TAG, "removeContactFromGroup response: " + response);

                                JSONObject jsonObject = new JSONObject(response);

                                Toast.makeText(
                                        ManageGroupsActivity.this,
                                        jsonObject.optString("message", "Request completed."),
                                        Toast.LENGTH_LONG
                                ).show();

                                if (jsonObject.optBoolean("success", false)) {
                                    // The isShowing check skips dismissing a dialog the user
                                    // already closed while the request ran.
                                    if (parentDialog != null && parentDialog.isShowing()) {
                                        parentDialog.dismiss();
                                    }

                                    showGroupContactsDialog(groupItem);
                                    loadGroups();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                setLoading(false, "");
                                Log.e(TAG, "removeContactFromGroup ERROR: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageGroupsActivity.this, "Unable to remove contact.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Accepts 1 to MAX_GROUP_NAME_LENGTH ASCII letters or digits. "Plot12" passes, while "Plot
     * 12", "" and a 26-character name fail.
     */
    private boolean isValidGroupName(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return false;
        }

        if (groupName.length() > MAX_GROUP_NAME_LENGTH) {
            return false;
        }

        return groupName.matches("^[A-Za-z0-9]+$");
    }

    /**
     * Removes whitespace only, then requires a 0, 255 or +255 prefix, then a 6 or 7, then exactly
     * eight more digits. "0712345678" and "255612345678" pass; "0812345678" and "071234567" fail.
     * Numbers that began with 0, 255 or +255 come out of normalizePhone starting with 255, which
     * this pattern also accepts.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        String cleanPhone = phone.replaceAll("\\s+", "");

        return cleanPhone.matches("^(\\+255|255|0)[67]\\d{8}$");
    }

    /**
     * Strips whitespace, dashes, brackets and plus signs, then replaces a leading 0 with 255; null
     * becomes "". For example, "+255 (712) 345-678" becomes "255712345678", and "0712345678" also
     * becomes "255712345678". Other prefixes are left unchanged.
     */
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }

        phone = phone.replaceAll("\\s+", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "");

        if (phone.startsWith("0")) {
            phone = "255" + phone.substring(1);
        }

        return phone;
    }

    /**
     * Reads the user id saved in app-private shared preferences and returns "" when none is
     * stored.
     */
    private String getLoggedInUserid() {
        return getSharedPreferences("MyPreferences_002", MODE_PRIVATE).getString("userid", "");
    }

    /**
     * A null or blank message falls back to "Loading...". Callers pass "" when hiding the overlay,
     * so the label is reset each time it closes.
     */
    private void setLoading(boolean loading, String message) {
        layoutLoading.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (message != null && !message.trim().isEmpty()) {
            textViewLoading.setText(message);
        } else {
            textViewLoading.setText("Loading...");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_CONTACTS) {
            // Only one permission is requested, so only the first result is checked. An empty
            // result array, which Android returns when the prompt is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingBulkGroupItem != null) {
                    loadPhoneContactsAndShowPicker(pendingBulkGroupItem);
                }
            } else {
                Toast.makeText(this, "Contacts permission is required for bulk add.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a toast while the overlay is showing. layoutLoading is
        // null-checked because onCreate returns before binding views when no user id is stored.
        if (layoutLoading != null && layoutLoading.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels every pending request, so no consumer runs against the views of this
        // destroyed activity. The isDisposed check skips a second dispose.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }
}
