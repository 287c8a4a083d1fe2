/*
 * Shows contact groups with a name, a contact count and a one-letter badge. Every action is handed
 * to a GroupActionListener. A tap on the row opens the group, and the overflow control opens a
 * popup menu whose five entries each map to one listener method. Data is replaced only through
 * updateData, which redraws the whole list.
 */
package com.zalteno.fikisha.realestatetz.Adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.Getters.GroupItem;
import com.zalteno.fikisha.realestatetz.R;

import java.util.ArrayList;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

    private ArrayList<GroupItem> groupList;
    private GroupActionListener listener;

    public GroupsAdapter(ArrayList<GroupItem> groupList, GroupActionListener listener) {
        this.groupList = groupList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_group_item, parent, false);

        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupViewHolder holder, int position) {
        final GroupItem groupItem = groupList.get(position);

        holder.textViewGroupName.setText(groupItem.groupName);

        // Uses the singular only for exactly one. For example, 0 gives "0 contacts" and 3 gives "3
        // contacts".
        if (groupItem.contactCount == 1) {
            holder.textViewGroupCount.setText("1 contact");
        } else {
            holder.textViewGroupCount.setText(groupItem.contactCount + " contacts");
        }

        // The default badge letter, used when the name is null or only spaces.
        String firstLetter = "G";

        if (groupItem.groupName != null && groupItem.groupName.trim().length() > 0) {
            // Leading spaces are skipped before taking the letter. For example, "  kariakoo" gives
            // "K".
            firstLetter = groupItem.groupName.trim().substring(0, 1).toUpperCase();
        }

        holder.textViewGroupIcon.setText(firstLetter);

        // A row tap and the "View Contacts" entry both lead to onOpenGroup.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenGroup(groupItem);
            }
        });

        holder.textViewGroupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh menu is built on every tap, anchored to the overflow control, so it
                // always refers to this row's groupItem.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), holder.textViewGroupMenu);

                popupMenu.getMenu().add("View Contacts");
                popupMenu.getMenu().add("Add Single Contact");
                popupMenu.getMenu().add("Bulk Add From Phone Book");
                popupMenu.getMenu().add("Edit Group Name");
                popupMenu.getMenu().add("Delete Group");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Entries are told apart by their title text, so each string here must
                        // match the one added above exactly. Renaming one without the other leaves
                        // that entry doing nothing.
                        String title = item.getTitle().toString();

                        if (title.equals("View Contacts")) {
                            listener.onOpenGroup(groupItem);
                            return true;
                        }

                        if (title.equals("Add Single Contact")) {
                            listener.onAddSingleContact(groupItem);
                            return true;
                        }

                        if (title.equals("Bulk Add From Phone Book")) {
                            listener.onBulkAddContacts(groupItem);
                            return true;
                        }

                        if (title.equals("Edit Group Name")) {
                            listener.onEditGroup(groupItem);
                            return true;
                        }

                        if (title.equals("Delete Group")) {
                            listener.onDeleteGroup(groupItem);
                            return true;
                        }

                        // Returning false tells the menu that this click was not handled here.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupList == null ? 0 : groupList.size();
    }

    /**
     * Replaces the list reference and redraws everything, so the caller owns the list from then
     * on.
     */
    public void updateData(ArrayList<GroupItem> newList) {
        groupList = newList;
        notifyDataSetChanged();
    }

    public interface GroupActionListener {
        void onOpenGroup(GroupItem groupItem);

        void onAddSingleContact(GroupItem groupItem);

        void onBulkAddContacts(GroupItem groupItem);

        void onEditGroup(GroupItem groupItem);

        void onDeleteGroup(GroupItem groupItem);
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView textViewGroupIcon;
        TextView textViewGroupName;
        TextView textViewGroupCount;
        TextView textViewGroupMenu;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewGroupIcon = itemView.findViewById(R.id.textViewGroupIcon);
            textViewGroupName = itemView.findViewById(R.id.textViewGroupName);
            textViewGroupCount = itemView.findViewById(R.id.textViewGroupCount);
            textViewGroupMenu = itemView.findViewById(R.id.textViewGroupMenu);
        }
    }
}
