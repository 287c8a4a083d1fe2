/*
 * Shows the phone numbers of one group as a numbered list, each with a remove control. The adapter
 * only displays the list. Removal is handed to the listener, and new data arrives through
 * updateData, which swaps the whole list and redraws it.
 */
package com.zalteno.fikisha.realestatetz.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.Getters.GroupContactItem;
import com.zalteno.fikisha.realestatetz.R;

import java.util.ArrayList;

public class GroupContactsAdapter extends RecyclerView.Adapter<GroupContactsAdapter.ContactViewHolder> {

    private ArrayList<GroupContactItem> contactList;
    private ContactActionListener listener;

    public GroupContactsAdapter(ArrayList<GroupContactItem> contactList, ContactActionListener listener) {
        this.contactList = contactList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_group_contact_item, parent, false);

        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        final GroupContactItem contactItem = contactList.get(position);

        holder.textViewContactPhone.setText(contactItem.phone);
        // The badge shows the row's 1-based place in the current list, so numbers shift whenever
        // the list changes.
        holder.textViewContactIcon.setText(String.valueOf(position + 1));

        holder.textViewRemoveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the tapped item. Removing it and supplying the new list through
                // updateData is left to the listener.
                listener.onRemoveContact(contactItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the adapter can be built or updated before data
        // exists.
        return contactList == null ? 0 : contactList.size();
    }

    /**
     * Swaps in the caller's list by reference and redraws every row, since no per-item changes are
     * tracked.
     */
    public void updateData(ArrayList<GroupContactItem> newList) {
        contactList = newList;
        notifyDataSetChanged();
    }

    public interface ContactActionListener {
        void onRemoveContact(GroupContactItem contactItem);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView textViewContactIcon;
        TextView textViewContactPhone;
        TextView textViewRemoveContact;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewContactIcon = itemView.findViewById(R.id.textViewContactIcon);
            textViewContactPhone = itemView.findViewById(R.id.textViewContactPhone);
            textViewRemoveContact = itemView.findViewById(R.id.textViewRemoveContact);
        }
    }
}
