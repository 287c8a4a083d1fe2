/*
 * Lists phone book contacts with a checkbox each and lets the user search and multi-select them.
 * fullList is the unchanging source and filteredList holds the rows on screen. The Filter rebuilds
 * filteredList from fullList on every query. Selection lives in the caller's selectedList, and the
 * adapter edits that list in place. Each tap flips one contact in or out of it, redraws that row
 * and reports the new count to the listener. A contact counts as selected when any entry in
 * selectedList has the same phone number, so the checkmarks survive filtering and row recycling.
 */
package com.zalteno.fikisha.realestatetz.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.ManageContactsActivity.BulkPhoneContact;
import com.zalteno.fikisha.realestatetz.R;

import java.util.ArrayList;

public class BulkContactsAdapter extends RecyclerView.Adapter<BulkContactsAdapter.BulkContactViewHolder>
        implements Filterable {

    private Context context;
    /**
     * Kept by reference and only read here; it is the pool every query searches.
     */
    private ArrayList<BulkPhoneContact> fullList;
    /**
     * Copied at construction because publishResults clears this list. If it shared fullList, the
     * first search would empty the source.
     */
    private ArrayList<BulkPhoneContact> filteredList;
    /**
     * The caller's own list, added to and removed from directly, so the caller sees the current
     * selection without a callback payload.
     */
    private ArrayList<BulkPhoneContact> selectedList;
    private BulkContactSelectionListener listener;

    public BulkContactsAdapter(Context context,
                               ArrayList<BulkPhoneContact> fullList,
                               ArrayList<BulkPhoneContact> selectedList,
                               BulkContactSelectionListener listener) {
        this.context = context;
        this.fullList = fullList;
        this.filteredList = new ArrayList<>(fullList);
        this.selectedList = selectedList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BulkContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_bulk_contact, parent, false);
        return new BulkContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BulkContactViewHolder holder, int position) {
        BulkPhoneContact contact = filteredList.get(position);

        holder.textviewName.setText(contact.name);
        holder.textviewPhone.setText(contact.phoneNumber);

        holder.textviewName.setTextColor(Color.parseColor("#1F2937"));
        holder.textviewPhone.setTextColor(Color.parseColor("#6B7280"));

        // Detaches any listener a recycled row may still carry before setChecked, so restoring the
        // checkmark does not trigger another row's handler.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected(contact));

        // Tapping anywhere on the row and tapping the checkbox run the same toggle. The row is
        // redrawn so the checkmark matches selectedList rather than the checkbox's own click
        // state.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(contact);
                notifyItemChanged(holder.getAdapterPosition());

                if (listener != null) {
                    listener.onSelectionChanged(selectedList.size());
                }
            }
        });

        // The checkbox flips itself on click. Rebinding through notifyItemChanged then sets it
        // from isSelected, so both stay consistent.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(contact);
                notifyItemChanged(holder.getAdapterPosition());

                if (listener != null) {
                    listener.onSelectionChanged(selectedList.size());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Matches on phone number, not object identity, so a separate object for the same number still
     * shows as selected.
     */
    private boolean isSelected(BulkPhoneContact contact) {
        for (BulkPhoneContact selectedContact : selectedList) {
            if (selectedContact.phoneNumber.equals(contact.phoneNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the first entry with a matching phone number and returns. It adds the contact only
     * when no entry matched, so the same number never appears twice.
     */
    private void toggleSelection(BulkPhoneContact contact) {
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i).phoneNumber.equals(contact.phoneNumber)) {
                selectedList.remove(i);
                return;
            }
        }

        selectedList.add(contact);
    }

    @Override
    public Filter getFilter() {
        return bulkFilter;
    }

    private Filter bulkFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<BulkPhoneContact> filtered = new ArrayList<>();

            // A null or blank query restores every contact. For example, "   " shows the full
            // list.
            if (constraint == null || constraint.toString().trim().isEmpty()) {
                filtered.addAll(fullList);
            } else {
                // Trimmed and lower-cased, so " ALI " becomes "ali" and matches the name "Alice".
                // A query such as "0712" matches any number containing those digits.
                String searchValue = constraint.toString().toLowerCase().trim();

                for (BulkPhoneContact contact : fullList) {
                    // Missing names or numbers are treated as empty text so contains() can run and
                    // simply fails to match.
                    String name = contact.name == null ? "" : contact.name.toLowerCase();
                    String phone = contact.phoneNumber == null ? "" : contact.phoneNumber.toLowerCase();

                    if (name.contains(searchValue) || phone.contains(searchValue)) {
                        filtered.add(contact);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filtered;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible rows in place and redraws all of them, since the result can
            // differ from the old list at any position.
            filteredList.clear();

            if (results.values != null) {
                filteredList.addAll((ArrayList<BulkPhoneContact>) results.values);
            }

            notifyDataSetChanged();
        }
    };

    public static class BulkContactViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView textviewName;
        TextView textviewPhone;

        public BulkContactViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBoxBulkContact);
            textviewName = itemView.findViewById(R.id.textviewBulkContactName);
            textviewPhone = itemView.findViewById(R.id.textviewBulkContactPhone);
        }
    }

    public interface BulkContactSelectionListener {
        void onSelectionChanged(int selectedCount);
    }
}
