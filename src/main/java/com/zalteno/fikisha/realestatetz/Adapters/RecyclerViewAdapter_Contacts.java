/*
 * Each row shows a formatted number and a group label, with a delete icon. A tap on the icon opens
 * a confirmation dialog. If the device has a connection and a stored user id, the adapter sends a
 * delete request on an IO thread and handles the reply on the main thread. The row is removed
 * locally only when the server returns "1". Pending requests are held in compositeDisposable, and
 * the owner should call dispose to end them. Numbers are normalised to the 255 country prefix for
 * display.
 */
package com.zalteno.fikisha.realestatetz.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.CustomFilterPhoneNumbers;
import com.zalteno.fikisha.realestatetz.Getters.Getter_Contacts;
import com.zalteno.fikisha.realestatetz.R;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Shows contacts with their number and group name, and deletes them on the server after
 * confirmation. contactList is what is displayed. filterList is the source for
 * CustomFilterPhoneNumbers, whose results arrive through updateFilteredContacts.
 */
public class RecyclerViewAdapter_Contacts extends RecyclerView.Adapter<RecyclerViewAdapter_Contacts.StockViewHolder>
        implements Filterable {

    private List<Getter_Contacts> contactList;
    private List<Getter_Contacts> filterList;
    private final Context context;

    /**
     * Created on the first getFilter call and reused after that.
     */
    private CustomFilterPhoneNumbers filter;
    private FikishaServiceAPI serviceAPI;
    /**
     * Collects each delete request so that dispose can end any still in flight.
     */
    private CompositeDisposable compositeDisposable;

    public RecyclerViewAdapter_Contacts(List<Getter_Contacts> contactList,
                                        List<Getter_Contacts> filterList,
                                        Context context) {
        this.contactList = contactList;
        this.filterList = filterList;
        this.context = context;
        this.serviceAPI = Common.getAPI();
        this.compositeDisposable = new CompositeDisposable();
    }

    @Override
    public int getItemCount() {
        // Follows contactList, which holds the filtered results once a filter has run.
        return contactList.size();
    }

    @Override
    public StockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_contacts, parent, false);

        return new StockViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StockViewHolder holder, int position) {
        final Getter_Contacts contact = contactList.get(position);

        // The stored number is kept unformatted. Only the display text goes through
        // formatPhoneForDisplay.
        final String rawPhoneNumber = contact.getPhonenumber();
        final String groupName = contact.getHouseName();

        holder.txt_phonenumber.setText(formatPhoneForDisplay(rawPhoneNumber));

        // A null or blank group name shows as "No Group".
        holder.txt_house.setText(
                groupName == null || groupName.trim().isEmpty()
                        ? "No Group"
                        : groupName
        );

        holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at tap time. It may no longer match by the time the server
                // replies; removeItem checks the row before using it.
                showDeleteDialog(contact, holder.getAdapterPosition());

            }
        });
    }

    /**
     * Captures both the contact and its position, so the later reply can still find the row.
     */
    private void showDeleteDialog(final Getter_Contacts contact, final int position) {

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_tenant);

        TextView textviewDelete = dialog.findViewById(R.id.textviewDelete);
        TextView textviewCancel = dialog.findViewById(R.id.textviewCancel);

        textviewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection no request is made and only a message is shown. The dialog
                // closes in both cases.
                if (haveNetworkConnection()) {

                    deleteContact(contact, position);

                } else {

                    Toast.makeText(context,
                            "No Internet Connection.",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                dialog.dismiss();

            }
        });

        textviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        // The size is set after show(), once the window has been created, so the dialog spans the
        // full width and wraps its content.
        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Sends the delete with the contact id and the stored user id. The row changes only in the
     * success branch below.
     */
    private void deleteContact(final Getter_Contacts contact, final int position) {

        String userid = getLoggedInUserid();

        // With no stored user id (the default at the lookup), no request is sent.
        if (userid.equals("")) {

            Toast.makeText(context,
                    "Unable to identify user.",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        String contactId = contact.getId();

        compositeDisposable.add(
                serviceAPI.deleteTenant(
                                contactId,
                                userid
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<String>() {
                                    @Override
                                    public void accept(String response) throws Exception {

                                        // A null reply is treated as empty text, and surrounding
                                        // whitespace is ignored. Only "1" counts as success, and
                                        // any other text shows the failure message.
                                        String cleanResponse = response == null
                                                ? ""
                                                : response.trim();

                                        if ("1".equals(cleanResponse)) {

                                            removeItem(position, contact);

                                            Toast.makeText(context,
                                                    "Contact removed successfully.",
                                                    Toast.LENGTH_SHORT
                                            ).show();

                                        } else {

                                            Toast.makeText(context,
                                                    "Failed. Try again.",
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    // Network or parsing errors leave the list unchanged and show
                                    // a message.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {

                                        Toast.makeText(context,
                                                "Unable to remove contact. Please try again.",
                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }
                                }
                        )
        );
    }

    private void removeItem(int position, Getter_Contacts contact) {

        // Removes by position when that row still holds the contact. Otherwise it removes by
        // object equality and refreshes every row.
        if (position >= 0 && position < contactList.size() && contactList.get(position) == contact) {

            contactList.remove(position);

            notifyItemRemoved(position);
            // Rows after the removed one move up a position, so they are rebound.
            notifyItemRangeChanged(position, contactList.size());

        } else {

            contactList.remove(contact);
            notifyDataSetChanged();
        }

        // The contact is also taken out of the filter's source, so a later search cannot bring it
        // back.
        if (filterList != null) {

            filterList.remove(contact);

        }
    }

    /**
     * Reads the id from private shared preferences and returns an empty string when none is
     * stored.
     */
    private String getLoggedInUserid() {

        return context.getSharedPreferences(
                "MyPreferences_002",
                Context.MODE_PRIVATE
        ).getString(
                "userid",
                ""
        );
    }

    /**
     * Strips spaces, dashes, brackets and plus signs, then groups the digits. For example, "+255
     * 712-345-678" and "0712345678" both become "255 712 345678".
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

        // A ten-digit local number starting with 0 has its 0 replaced by 255. For example,
        // "0712345678" becomes "255712345678".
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

        // A nine-digit number without a prefix is shown with 255 in front. For example,
        // "712345678" gives "255 712 345678".
        if (cleanNumber.length() == 9) {

            return "255 "
                    + cleanNumber.substring(0, 3)
                    + " "
                    + cleanNumber.substring(3);
        }

        // Any other length is returned cleaned but ungrouped.
        return cleanNumber;
    }

    /**
     * Returns the last two digits after the same cleaning. For example, "+255 712 345 678" gives
     * "78". Null or a single character gives "##".
     */
    private String getPhoneIconText(String phoneNumber) {

        if (phoneNumber == null) {
            return "##";
        }

        String cleanNumber = phoneNumber
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "")
                .trim();

        if (cleanNumber.length() >= 2) {
            return cleanNumber.substring(cleanNumber.length() - 2);
        }

        return "##";
    }

    /**
     * Picks one of six colours from the string's hash, so the same text always maps to the same
     * colour. Null or blank text gets the first colour.
     */
    private int getStableColor(String value) {

        if (value == null || value.trim().isEmpty()) {
            return Color.parseColor("#10B759");
        }

        int[] colors = new int[]{
                Color.parseColor("#10B759"),
                Color.parseColor("#2563EB"),
                Color.parseColor("#F97316"),
                Color.parseColor("#7C3AED"),
                Color.parseColor("#DC2626"),
                Color.parseColor("#0891B2")
        };

        int index = Math.abs(value.hashCode()) % colors.length;

        return colors[index];
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Built over filterList, not contactList, so each search runs on the full set even
            // after contactList has been replaced by earlier results.
            filter = new CustomFilterPhoneNumbers(filterList, this);
        }

        return filter;
    }

    public static class StockViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView txt_Name;
        TextView txt_phonenumber;
        TextView txt_house;
        ImageView imageViewDelete;

        StockViewHolder(View itemView) {
            super(itemView);

            cv = itemView.findViewById(R.id.c_view);
            txt_Name = itemView.findViewById(R.id.txt_Name);
            txt_phonenumber = itemView.findViewById(R.id.txt_phonenumber);
            txt_house = itemView.findViewById(R.id.txt_house);

            imageViewDelete = itemView.findViewById(R.id.imageViewDelete);
        }
    }

    /**
     * True when any network of type WIFI or MOBILE reports itself connected. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean haveNetworkConnection() {

        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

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
     * Ends all pending delete requests, after which their replies no longer reach the adapter.
     * Repeat calls do nothing once it has been disposed.
     */
    public void dispose() {
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Takes the given list by reference. Later deletions remove items from this list, and
     * filterList is updated separately in removeItem.
     */
    public void updateFilteredContacts(List<Getter_Contacts> filteredContacts) {

        this.contactList = filteredContacts;

        notifyDataSetChanged();

    }
}
