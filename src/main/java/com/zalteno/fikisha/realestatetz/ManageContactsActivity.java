/*
 * Lets a signed-in user manage phone numbers grouped under named groups on a remote service. It
 * lists the user's numbers, creates groups, adds a single number to a group, or imports several
 * numbers from the device phonebook into a group. onCreate wires the views, then loadInitialData
 * fetches the group names into the spinner and the number list into a RecyclerView. Each remote
 * call reads the user id from shared preferences first, runs through serviceAPI on an io thread,
 * delivers its result on the main thread, and is kept in compositeDisposable so onDestroy can
 * cancel it. The spinner choice lives in tenantSelectedHouse, which both the single-add and
 * bulk-import paths read and which goes back to the "Select Group" placeholder after each success.
 * A bulk import runs a group check, then a READ_CONTACTS request if needed, then a dialog that
 * loads and filters phonebook entries before registerBulkContacts sends the chosen ones as a JSON
 * array.
 */
package com.zalteno.fikisha.realestatetz;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zalteno.fikisha.realestatetz.Adapters.BulkContactsAdapter;
import com.zalteno.fikisha.realestatetz.Adapters.RecyclerViewAdapter_Contacts;
import com.zalteno.fikisha.realestatetz.Adapters.RecyclerViewAdapter_Houses;
import com.zalteno.fikisha.realestatetz.Getters.Getter_Contacts;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.realestatetz.Utils.SearchableSpinner;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two hidden form panels that the options-menu dialog toggles: houseDesign for a new group
 * and tenantDesign for a new number. Result handlers run on the main thread and update views, so
 * their subscriptions are tied to this activity's lifetime.
 */
public class ManageContactsActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ManageContacts";
    /**
     * Upper bound used by validateAndRegisterGroup. The error text there repeats the number 20, so
     * changing this value also means changing that message.
     */
    private static final int MAX_GROUP_NAME_LENGTH = 20;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * reopen the bulk import dialog once READ_CONTACTS is granted.
     */
    private static final int REQUEST_READ_CONTACTS = 9001;

    /**
     * Collects the network and phonebook subscriptions started here. onDestroy disposes it, which
     * cancels pending callbacks that would otherwise update views of a finished activity.
     */
    private CompositeDisposable compositeDisposable;
    private FikishaServiceAPI serviceAPI;

    private LinearLayout houseDesign;
    private LinearLayout tenantDesign;

    private EditText editTextGroupName;
    private EditText editTextTenantPhoneNumber;

    private TextView textviewHouse;
    private TextView textviewAddNewContacts;
    private TextView textviewPickContacts;
    private TextView textviewHouseClose;
    private TextView textviewTenantClose;

    private ProgressBar progressBar;
    private RecyclerView recyclerListContacts;
    private RecyclerViewAdapter_Contacts recyclerViewAdapterTenants;

    private RecyclerView recyclerViewHouses;
    private RecyclerViewAdapter_Houses recyclerViewAdapterHouses;

    private SearchableSpinner spinnerHouses;
    /**
     * Spinner entries. Index 0 is the "Select Group" placeholder here, after
     * handleSelectableGroupsResponse rebuilds the array, and after a load failure resets it, so
     * spinner positions map straight onto this array.
     */
    private String[] houseNames = {"Select Group"};
    /**
     * Current spinner choice. The placeholder value means no group is chosen, and the single-add
     * and bulk-import checks refuse to proceed while it holds that string.
     */
    private String tenantSelectedHouse = "Select Group";
    /**
     * Filled by validateAndRegisterGroup and read by registerGroup, so the validation method must
     * run first.
     */
    private String groupName;
    /**
     * Filled by validateAndRegisterTenant and read by registerNewContact, which relies on it
     * having been trimmed and checked as non-empty.
     */
    private String tenantPhoneNumber;
    /**
     * Set by the date picker in year-month-day form, with the picker's zero-based month shifted by
     * one.
     */
    private String tenantDateFrom;

    private SearchView searchView;
    private Snackbar snackbar;
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private TextView textViewDateFrom;

    /**
     * Phonebook entries chosen in the bulk dialog. The same list instance is handed to
     * BulkContactsAdapter and later read by the confirm button and by registerBulkContacts. It is
     * cleared whenever the dialog opens and after a successful bulk upload.
     */
    private ArrayList<BulkPhoneContact> selectedBulkContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contacts);

        // The disposable container and the API client are created before the init helpers because
        // loadInitialData, called last, starts requests through both.
        compositeDisposable = new CompositeDisposable();
        serviceAPI = Common.getAPI();

        // Order matters: views must be found before the spinner, lists, search and listeners use
        // them, and loadInitialData needs the spinner and RecyclerViews ready to receive results.
        initializeViews();
        initializeSpinner();
        initializeRecyclerViews();
        initializeSearchView();
        initializeClickListeners();
        loadInitialData();
    }

    private void initializeViews() {
        houseDesign = findViewById(R.id.house_design);
        tenantDesign = findViewById(R.id.tenant_design);

        editTextGroupName = findViewById(R.id.editTextHouseName);
        editTextTenantPhoneNumber = findViewById(R.id.editTextTenantPhoneNumber);

        textviewHouse = findViewById(R.id.textviewHouse);
        textviewAddNewContacts = findViewById(R.id.textviewAddNewContacts);
        textviewPickContacts = findViewById(R.id.textviewPickContacts);
        textviewHouseClose = findViewById(R.id.textviewHouseClose);
        textviewTenantClose = findViewById(R.id.textviewTenantClose);

        progressBar = findViewById(R.id.my_progressBar);
        searchView = findViewById(R.id.mSearch);

        // Starts with the progress bar hidden; the request methods show it only while a call is in
        // flight.
        hideProgressBar();
    }

    private void initializeSpinner() {
        spinnerHouses = findViewById(R.id.spinnerHouses);
        spinnerHouses.setTitle("Select Group");
        // Fills the spinner with the one-item placeholder array until the group names arrive from
        // the server.
        setSpinnerItems(houseNames);

        spinnerHouses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a stale position from reading past the array when
                // houseNames has been replaced by a shorter one.
                if (position >= 0 && position < houseNames.length) {
                    tenantSelectedHouse = houseNames[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falling back to the placeholder makes the single-add and bulk-import checks
                // treat this as no group chosen.
                tenantSelectedHouse = "Select Group";
            }
        });
    }

    private void initializeRecyclerViews() {
        recyclerListContacts = findViewById(R.id.recyclerListContacts);
        recyclerListContacts.setHasFixedSize(false);
        recyclerListContacts.setNestedScrollingEnabled(false);
        recyclerListContacts.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewHouses = findViewById(R.id.recyclerListHouses);
        recyclerViewHouses.setHasFixedSize(false);
        recyclerViewHouses.setNestedScrollingEnabled(false);
        recyclerViewHouses.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initializeSearchView() {
        // Expanding and then iconifying leaves the search view in its collapsed icon state. The
        // icon and query text are then tinted with the primary color.
        searchView.onActionViewExpanded();
        searchView.setIconified(true);

        // The search button and text field are looked up by library view ids. If a lookup returns
        // null, the tint step is skipped instead of failing.
        ImageView searchIcon = searchView.findViewById(com.google.android.material.R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            searchEditText.setTextSize(14f);
        }

        // Half a second after setup the search view drops focus, so the query field does not keep
        // focus once the screen has appeared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
            }
        }, 500);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because filtering already happened as the text
                // changed.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The tenant adapter exists only after loadTenants has drawn a list, so typing
                // before that does nothing. Each change passes the full current query to the
                // adapter's Filter.
                if (recyclerViewAdapterTenants != null) {
                    recyclerViewAdapterTenants.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    private void initializeClickListeners() {
        // The close labels only hide their panel; any text already typed in that form stays.
        textviewHouseClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                houseDesign.setVisibility(View.GONE);
            }
        });

        textviewTenantClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tenantDesign.setVisibility(View.GONE);
            }
        });

        // textviewHouse submits the new-group form, textviewAddNewContacts submits one number, and
        // textviewPickContacts starts the phonebook import for the chosen group.
        textviewHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndRegisterGroup();
            }
        });

        textviewAddNewContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndRegisterTenant();
            }
        });

        textviewPickContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateGroupBeforeBulkImport();
            }
        });

        if (textViewDateFrom != null) {
            textViewDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
        }
    }

    private void loadInitialData() {
        // Without a connection nothing is requested, and a persistent snackbar offers a retry that
        // calls this method again.
        if (!haveNetworkConnection()) {
            hideProgressBar();
            showNoInternetSnackbar();
            return;
        }

        // The two loads run independently; neither waits for the other, and either may finish
        // first.
        loadSelectableGroups();
        loadTenants();
    }

    /**
     * Returns an empty string when no user id has been stored. Every caller treats that as an
     * unidentified user and stops.
     */
    private String getLoggedInUserid() {
        return getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE)
                .getString("userid", "");
    }

    /**
     * Refreshes the spinner from the server. It is also called after a group is created and each
     * time the new-number form opens, so the list picks up recent changes.
     */
    private void loadSelectableGroups() {
        String userid = getLoggedInUserid();

        // Without a user id the spinner is reset to just the placeholder, so no stale group can
        // stay selected.
        if (userid.equals("")) {
            tenantSelectedHouse = "Select Group";
            houseNames = new String[]{"Select Group"};
            setSpinnerItems(houseNames);
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike loadTenants, this request does not show the progress bar.
        compositeDisposable.add(
                serviceAPI.getallgroupNames(userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                handleSelectableGroupsResponse(response);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure the spinner is reduced to the placeholder, so the add
                                // and import checks block until groups load again.
                                Log.e(LOG_TAG, "Unable to load selectable groups: " + throwable.getMessage(), throwable);
                                tenantSelectedHouse = "Select Group";
                                houseNames = new String[]{"Select Group"};
                                setSpinnerItems(houseNames);
                                Toast.makeText(ManageContactsActivity.this, "Unable to load groups.", Toast.LENGTH_SHORT).show();
                            }
                        })
        );
    }

    private void handleSelectableGroupsResponse(String response) {
        String completedData;

        // The server reply is a '#'-separated list of group names; an empty reply, "0" or "0
        // results" means the user has no groups. Prefixing the placeholder keeps it at index 0.
        // For example, a reply "A#B" becomes "Select Group#A#B" and splits into three entries,
        // while "0" leaves just the placeholder.
        if (response == null || response.trim().isEmpty() || response.trim().equals("0") || response.trim().equals("0 results")) {
            completedData = "Select Group";
        } else {
            completedData = "Select Group#" + response.trim();
        }

        houseNames = completedData.split("#");
        // The choice is reset together with the list because positions in the old array no longer
        // point at the same names.
        tenantSelectedHouse = "Select Group";
        setSpinnerItems(houseNames);
        spinnerHouses.setSelection(0);
    }

    /**
     * Builds a new ArrayAdapter around the given array on every call, binding each item to the
     * textViewDealerName view inside row_spinner.
     */
    private void setSpinnerItems(String[] spinnerItems) {
        ArrayAdapter<String> adapterHouses = new ArrayAdapter<>(
                this,
                R.layout.row_spinner,
                R.id.textViewDealerName,
                spinnerItems
        );

        spinnerHouses.setAdapter(adapterHouses);
    }

    /**
     * Fetches the user's numbers and replaces the list. It is also called after each successful
     * single or bulk add.
     */
    private void loadTenants() {
        if (!haveNetworkConnection()) {
            hideProgressBar();
            showNoInternetSnackbar();
            return;
        }

        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            hideProgressBar();
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        // Each call sends a fresh random token from generateTimestamp along with the user id.
        compositeDisposable.add(
                serviceAPI.getAllTenants(generateTimestamp(), userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                // If parsing throws, RxJava passes the exception from this success
                                // consumer to the error consumer below, which hides the progress
                                // bar and shows the failure toast.
                                List<Getter_Contacts> tenantList = parseTenantList(response);
                                drawTenantList(tenantList);
                                hideProgressBar();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(LOG_TAG, "Unable to load tenants: " + throwable.getMessage(), throwable);
                                hideProgressBar();
                                Toast.makeText(ManageContactsActivity.this, "Unable to load phone numbers.", Toast.LENGTH_SHORT).show();
                            }
                        })
        );
    }

    /**
     * Expects an object with a tenants_jsondata array whose items carry id, phonenumber and
     * clusterName. An empty reply or a missing array yields an empty list, while text that is not
     * a JSON object throws.
     */
    private List<Getter_Contacts> parseTenantList(String response) throws Exception {
        List<Getter_Contacts> tenantList = new ArrayList<>();

        if (response == null || response.trim().isEmpty()) {
            return tenantList;
        }

        JSONObject jsonrootObject = new JSONObject(response);
        JSONArray jsonArray = jsonrootObject.optJSONArray("tenants_jsondata");

        if (jsonArray == null) {
            return tenantList;
        }

        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject item = jsonArray.getJSONObject(index);

            // optString returns an empty string for a missing key, so an item lacking a field
            // still produces an entry with that field blank.
            String id = item.optString("id");
            String phoneNumber = item.optString("phonenumber");
            String groupName = item.optString("clusterName");

            tenantList.add(new Getter_Contacts(id, phoneNumber, groupName));
        }

        return tenantList;
    }

    private void drawTenantList(List<Getter_Contacts> tenantList) {
        // A new adapter is built on each load, with the same list passed as both of its list
        // arguments. The search listener filters whichever adapter is current.
        recyclerViewAdapterTenants = new RecyclerViewAdapter_Contacts(
                tenantList,
                tenantList,
                this
        );

        recyclerListContacts.setAdapter(recyclerViewAdapterTenants);
    }

    private void validateAndRegisterGroup() {
        // Checks run in order: empty, longer than MAX_GROUP_NAME_LENGTH, then characters. For
        // example, "Block7" passes, "Block 7" fails the pattern because of the space, and a
        // 21-character name fails on length before the pattern is tried.
        groupName = editTextGroupName.getText().toString().trim();

        if (groupName.isEmpty()) {
            editTextGroupName.setError("Group Name is required!");
            editTextGroupName.requestFocus();
            return;
        }

        if (groupName.length() > MAX_GROUP_NAME_LENGTH) {
            editTextGroupName.setError("Group name must not exceed 20 characters");
            editTextGroupName.requestFocus();
            return;
        }

        // The pattern admits only ASCII letters and digits, so no group can carry the placeholder
        // text, which contains a space.
        if (!groupName.matches("^[A-Za-z0-9]+$")) {
            editTextGroupName.setError("Use letters and numbers only. No spaces allowed");
            editTextGroupName.requestFocus();
            return;
        }

        // The network check comes after the field checks, so input errors show even when offline.
        if (!haveNetworkConnection()) {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            return;
        }

        registerGroup();
    }

    /**
     * Sends groupName with the user id. The reply "1" means created and "exist" means the name is
     * taken; anything else is reported as a failure.
     */
    private void registerGroup() {
        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        compositeDisposable.add(
                serviceAPI.registerGroup(groupName, userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                hideProgressBar();

                                String cleanResponse = response == null ? "" : response.trim();

                                // On success the form is hidden and cleared, and the spinner is
                                // reloaded so the new group can be chosen right away.
                                if ("1".equals(cleanResponse)) {
                                    Toast.makeText(ManageContactsActivity.this, "Group created successfully.", Toast.LENGTH_SHORT).show();
                                    houseDesign.setVisibility(View.GONE);
                                    editTextGroupName.setText("");
                                    loadSelectableGroups();
                                } else if ("exist".equals(cleanResponse)) {
                                    Toast.makeText(ManageContactsActivity.this, "Group already exists.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ManageContactsActivity.this, "Unable to create group.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(LOG_TAG, "Unable to create group: " + throwable.getMessage(), throwable);
                                hideProgressBar();
                                Toast.makeText(ManageContactsActivity.this, "Unable to create group. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * Requires a non-empty number and a real group choice. The number is sent as typed after
     * trimming, with no format check here.
     */
    private void validateAndRegisterTenant() {
        tenantPhoneNumber = editTextTenantPhoneNumber.getText().toString().trim();

        if (tenantPhoneNumber.isEmpty()) {
            editTextTenantPhoneNumber.setError("Phone Number is required!");
            editTextTenantPhoneNumber.requestFocus();
            return;
        }

        // The null and blank tests come before the string comparison; the placeholder itself means
        // no group is chosen.
        if (tenantSelectedHouse == null || tenantSelectedHouse.trim().isEmpty() || "Select Group".equals(tenantSelectedHouse)) {
            Toast.makeText(this, "Please select a group!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!haveNetworkConnection()) {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            return;
        }

        registerNewContact();
    }

    /**
     * Replies: "1" means added, "exist" means a duplicate number, and "group_not_found" means the
     * chosen group no longer exists on the server. Anything else is a general failure.
     */
    private void registerNewContact() {
        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar();

        compositeDisposable.add(
                serviceAPI.registerNewContact(tenantPhoneNumber, tenantSelectedHouse, userid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String response) throws Exception {
                                hideProgressBar();

                                String cleanResponse = response == null ? "" : response.trim();

                                if ("1".equals(cleanResponse)) {
                                    Toast.makeText(ManageContactsActivity.this, "Phone Number Added", Toast.LENGTH_SHORT).show();
                                    editTextTenantPhoneNumber.setText("");
                                    // Both the spinner position and tenantSelectedHouse go back to
                                    // the placeholder, so the next add needs a fresh group choice.
                                    spinnerHouses.setSelection(0);
                                    tenantSelectedHouse = "Select Group";
                                    tenantDesign.setVisibility(View.GONE);
                                    loadTenants();
                                } else if ("exist".equals(cleanResponse)) {
                                    Toast.makeText(ManageContactsActivity.this, "Phone Number already exists.", Toast.LENGTH_LONG).show();
                                } else if ("group_not_found".equals(cleanResponse)) {
                                    Toast.makeText(ManageContactsActivity.this, "Selected group was not found.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ManageContactsActivity.this, "Unable to add phone number.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(LOG_TAG, "Unable to add phone number: " + throwable.getMessage(), throwable);
                                hideProgressBar();
                                Toast.makeText(ManageContactsActivity.this, "Unable to add phone number. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        })
        );
    }

    /**
     * A group must be chosen before permission is asked, so the dialog always has a group to show
     * and send.
     */
    private void validateGroupBeforeBulkImport() {
        if (tenantSelectedHouse == null || tenantSelectedHouse.trim().isEmpty() || "Select Group".equals(tenantSelectedHouse)) {
            Toast.makeText(this, "Please select a group first!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The request returns at once. The dialog opens later from onRequestPermissionsResult
            // if the user grants access.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            return;
        }

        showBulkContactsDialog();
    }

    private void showBulkContactsDialog() {
        // Earlier picks are dropped, so each dialog starts with nothing selected.
        selectedBulkContacts.clear();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bulk_contacts_dialog);

        RecyclerView recyclerBulkContacts = dialog.findViewById(R.id.recyclerBulkContacts);
        final ProgressBar progressBulkContacts = dialog.findViewById(R.id.progressBulkContacts);
        final EditText editTextSearchBulkContacts = dialog.findViewById(R.id.editTextSearchBulkContacts);
        final TextView textviewBulkContactSubtitle = dialog.findViewById(R.id.textviewBulkContactSubtitle);
        final TextView textviewSelectedBulkCount = dialog.findViewById(R.id.textviewSelectedBulkCount);
        TextView textviewConfirmBulkContacts = dialog.findViewById(R.id.textviewConfirmBulkContacts);
        TextView textviewCloseBulkContacts = dialog.findViewById(R.id.textviewCloseBulkContacts);

        textviewBulkContactSubtitle.setText("Selected group: " + tenantSelectedHouse);
        textviewSelectedBulkCount.setText("0 contact(s) selected");

        recyclerBulkContacts.setHasFixedSize(true);
        recyclerBulkContacts.setLayoutManager(new LinearLayoutManager(this));

        // Until the phonebook loads, the list is hidden and search and confirm are disabled.
        progressBulkContacts.setVisibility(View.VISIBLE);
        recyclerBulkContacts.setVisibility(View.GONE);
        editTextSearchBulkContacts.setEnabled(false);
        textviewConfirmBulkContacts.setEnabled(false);

        dialog.show();

        // The window size is set after show(): the dialog spans the screen width and wraps its
        // content height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // The phonebook query runs on an io thread, and the result comes back on the main thread
        // to fill the dialog.
        compositeDisposable.add(
                Observable.fromCallable(new Callable<ArrayList<BulkPhoneContact>>() {
                    @Override
                    public ArrayList<BulkPhoneContact> call() throws Exception {
                        return getPhoneContacts();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ArrayList<BulkPhoneContact>>() {
                            @Override
                            public void accept(ArrayList<BulkPhoneContact> phoneContacts) throws Exception {
                                progressBulkContacts.setVisibility(View.GONE);
                                recyclerBulkContacts.setVisibility(View.VISIBLE);
                                editTextSearchBulkContacts.setEnabled(true);
                                textviewConfirmBulkContacts.setEnabled(true);

                                // With no contacts, no adapter or search listener is attached.
                                // Confirm then only shows the select-at-least-one toast, since the
                                // selection is empty.
                                if (phoneContacts.size() == 0) {
                                    Toast.makeText(ManageContactsActivity.this, "No phone contacts found.", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The adapter receives the activity's selectedBulkContacts list
                                // and reports the selection count through the listener, which
                                // rewrites the counter label.
                                final BulkContactsAdapter adapter = new BulkContactsAdapter(
                                        ManageContactsActivity.this,
                                        phoneContacts,
                                        selectedBulkContacts,
                                        new BulkContactsAdapter.BulkContactSelectionListener() {
                                            @Override
                                            public void onSelectionChanged(int selectedCount) {
                                                textviewSelectedBulkCount.setText(selectedCount + " contact(s) selected");
                                            }
                                        }
                                );

                                recyclerBulkContacts.setAdapter(adapter);

                                // Each text change filters the adapter by the current text. The
                                // listener is added once per dialog because a new dialog and
                                // search field are created each time.
                                editTextSearchBulkContacts.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                        adapter.getFilter().filter(charSequence);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure the controls are re-enabled as on success, so the
                                // user can still close the dialog. The list stays without an
                                // adapter.
                                progressBulkContacts.setVisibility(View.GONE);
                                recyclerBulkContacts.setVisibility(View.VISIBLE);
                                editTextSearchBulkContacts.setEnabled(true);
                                textviewConfirmBulkContacts.setEnabled(true);

                                Log.e(LOG_TAG, "Unable to load phone contacts: " + throwable.getMessage(), throwable);
                                Toast.makeText(ManageContactsActivity.this, "Unable to load phone contacts.", Toast.LENGTH_SHORT).show();
                            }
                        })
        );

        textviewConfirmBulkContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm needs at least one pick. The dialog is dismissed before the upload
                // starts, so upload feedback appears on the activity.
                if (selectedBulkContacts.size() == 0) {
                    Toast.makeText(ManageContactsActivity.this, "Please select at least one contact.", Toast.LENGTH_SHORT).show();
                    return;
                }

                dialog.dismiss();
                registerBulkContacts();
            }
        });

        textviewCloseBulkContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the display name and number of every phone entry, sorted by name, cleans each number,
     * and keeps the first entry for each cleaned number. It runs off the main thread from
     * showBulkContactsDialog and needs READ_CONTACTS.
     */
    private ArrayList<BulkPhoneContact> getPhoneContacts() {
        ArrayList<BulkPhoneContact> contacts = new ArrayList<>();
        HashSet<String> existingPhoneNumbers = new HashSet<>();

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
        );

        // A null cursor gives an empty list, which the dialog reports as no contacts found.
        if (cursor == null) {
            return contacts;
        }

        // A missing column gives index -1. The loop then substitutes "Unknown" or an empty number,
        // and an empty number is skipped.
        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        while (cursor.moveToNext()) {
            String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "Unknown";
            String phoneNumber = numberIndex >= 0 ? cursor.getString(numberIndex) : "";

            // Cleaning happens before the duplicate test, so "012-345" and "012 345" count as the
            // same number, and the entry earliest in name order keeps its name.
            phoneNumber = cleanPhoneNumber(phoneNumber);

            // Skip empty numbers and numbers already collected
            if (phoneNumber.length() > 0 && !existingPhoneNumbers.contains(phoneNumber)) {
                existingPhoneNumbers.add(phoneNumber);
                contacts.add(new BulkPhoneContact(name, phoneNumber));
            }
        }

        cursor.close();
        return contacts;
    }

    /**
     * Removes spaces, hyphens and parentheses and keeps other characters such as a leading plus.
     * For example, "(012) 345-6789" becomes "0123456789", and null becomes empty.
     */
    private String cleanPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        return phoneNumber.replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .trim();
    }

    /**
     * Sends all selected contacts in one request as a JSON array of objects with name and
     * phoneNumber, together with the chosen group and the user id.
     */
    private void registerBulkContacts() {
        String userid = getLoggedInUserid();

        if (userid.equals("")) {
            Toast.makeText(this, "Unable to identify user.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!haveNetworkConnection()) {
            Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            return;
        }

        // JSONObject.put declares JSONException, so the JSON building sits in this try. The catch
        // hides the progress bar and reports a preparation error.
        try {
            JSONArray contactsArray = new JSONArray();

            for (BulkPhoneContact contact : selectedBulkContacts) {
                JSONObject item = new JSONObject();
                item.put("name", contact.name);
                item.put("phoneNumber", contact.phoneNumber);
                contactsArray.put(item);
            }

            showProgressBar();

            compositeDisposable.add(
                    serviceAPI.registerBulkContacts(contactsArray.toString(), tenantSelectedHouse, userid)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String response) throws Exception {
                                    hideProgressBar();

                                    String cleanResponse = response == null ? "" : response.trim();

                                    // Success is any reply starting with "1", whether "1" alone or
                                    // "1" followed by more text. On success the form closes, the
                                    // group choice and selection are cleared, and the list
                                    // reloads.
                                    if (cleanResponse.startsWith("1")) {
                                        Toast.makeText(ManageContactsActivity.this, "Selected contacts added successfully.", Toast.LENGTH_SHORT).show();
                                        tenantDesign.setVisibility(View.GONE);
                                        spinnerHouses.setSelection(0);
                                        tenantSelectedHouse = "Select Group";
                                        selectedBulkContacts.clear();
                                        loadTenants();
                                    } else if ("group_not_found".equals(cleanResponse)) {
                                        Toast.makeText(ManageContactsActivity.this, "Selected group was not found.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(ManageContactsActivity.this, "Unable to add selected contacts.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Log.e(LOG_TAG, "Unable to add bulk contacts: " + throwable.getMessage(), throwable);
                                    hideProgressBar();
                                    Toast.makeText(ManageContactsActivity.this, "Unable to add selected contacts. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            })
            );
        } catch (Exception exception) {
            hideProgressBar();
            Log.e(LOG_TAG, "Bulk contact JSON error: " + exception.getMessage(), exception);
            Toast.makeText(this, "Unable to prepare selected contacts.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a picker preset to the day before today. The chosen date is kept in tenantDateFrom and
     * shown on the label.
     */
    private void showDatePicker() {
        if (textViewDateFrom == null) {
            return;
        }

        // Calendar.getInstance uses the default time zone and locale; subtracting one day makes
        // the preset date yesterday.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, so month + 1 is written and month 0 becomes
                // "01". The stored value is year-month-day, while the label shows day-month-year.
                tenantDateFrom = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day);
                textViewDateFrom.setText(String.format(Locale.getDefault(), "Payment start date: %02d-%02d-%04d", day, month + 1, year));
            }
        }, year, month, day);

        datePickerDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.managemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menuNewEntry is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.menuNewEntry) {
            showCreateEntryDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers three choices: show the new-number form and reload groups for its spinner, show the
     * new-group form, or open ManageGroupsActivity. Each form handler hides the other form, so at
     * most one is shown at a time.
     */
    private void showCreateEntryDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.newentry_manage_dialog);

        TextView textviewNewNumber = dialog.findViewById(R.id.textviewNewNumber);
        TextView textviewNewGroup = dialog.findViewById(R.id.textviewNewGroup);
        TextView textviewManageGroups = dialog.findViewById(R.id.textviewManageGroups);
        TextView textviewDialogClose = dialog.findViewById(R.id.textviewDialogClose);

        textviewNewNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                houseDesign.setVisibility(View.GONE);
                tenantDesign.setVisibility(View.VISIBLE);
                // Groups are fetched again each time the number form opens, so a group created
                // elsewhere can appear in the spinner.
                loadSelectableGroups();
                dialog.dismiss();
            }
        });

        textviewNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tenantDesign.setVisibility(View.GONE);
                houseDesign.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });

        textviewManageGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ManageGroupsActivity.class));
                dialog.dismiss();
            }
        });

        textviewDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    // Random request token of the form "70timestamp<n>"
    private String generateTimestamp() {
        // nextInt(50000000) gives 0 to 49999999, so the suffix ranges from 1 to 50000000, for
        // example "70timestamp42".
        int number = new Random().nextInt(50000000) + 1;
        return "70timestamp" + number;
    }

    /**
     * Reports a connection only when the active network has the internet capability and runs over
     * Wi-Fi, cellular or Ethernet. Any null step, or a different transport alone such as
     * Bluetooth, gives false.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();

        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        if (capabilities == null) {
            return false;
        }

        boolean hasInternetCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean hasSupportedTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

        return hasInternetCapability && hasSupportedTransport;
    }

    /**
     * Indeterminate mode is on only while the bar is visible; hideProgressBar turns it off as it
     * hides the bar.
     */
    private void showProgressBar() {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Any snackbar already on screen is dismissed first, so only one is shown. It stays until the
     * user taps RETRY, which reruns loadInitialData and may raise a new snackbar if the device is
     * still offline.
     */
    private void showNoInternetSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(android.R.id.content), "No internet. Check Network Settings!", Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                loadInitialData();
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // The text and action views are looked up by library ids and turned white against the
        // primary-colored background when present.
        TextView snackbarText = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbarText != null) {
            snackbarText.setTextColor(Color.WHITE);
        }

        TextView snackbarAction = snackbarView.findViewById(com.google.android.material.R.id.snackbar_action);
        if (snackbarAction != null) {
            snackbarAction.setTextColor(Color.WHITE);
        }

        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant for the contacts request reopens the bulk dialog, which uses the group
        // still held in tenantSelectedHouse. A denial or an empty result array shows an
        // explanation instead.
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBulkContactsDialog();
            } else {
                Toast.makeText(this, "Contacts permission is required to import phonebook contacts.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels every pending request and phonebook load, so no callback touches this
        // activity's views afterwards.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Holds one phonebook entry; its public fields are read directly when the bulk JSON is built.
     * A null name becomes "Unknown" and a null number becomes empty.
     */
    public static class BulkPhoneContact {
        public String name;
        public String phoneNumber;

        public BulkPhoneContact(String name, String phoneNumber) {
            this.name = name == null ? "Unknown" : name;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
        }
    }
}
