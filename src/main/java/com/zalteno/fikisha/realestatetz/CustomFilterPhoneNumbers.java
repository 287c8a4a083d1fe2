/*
 * Filters a contact list for RecyclerViewAdapter_Contacts by matching the search text against each
 * contact's phone number in raw, stripped and spaced forms and against the value of getHouseName.
 * performFiltering builds a new list from the list given at construction, and publishResults
 * passes it to the adapter's updateFilteredContacts, so the filter itself does not change the
 * source list.
 */
package com.zalteno.fikisha.realestatetz;

import android.widget.Filter;

import com.zalteno.fikisha.realestatetz.Adapters.RecyclerViewAdapter_Contacts;
import com.zalteno.fikisha.realestatetz.Getters.Getter_Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomFilterPhoneNumbers extends Filter {

    private RecyclerViewAdapter_Contacts adapter;
    /**
     * Full source list; each search starts from it, so narrowing and then widening the text brings
     * contacts back.
     */
    private List<Getter_Contacts> filterList;

    public CustomFilterPhoneNumbers(List<Getter_Contacts> filterList, RecyclerViewAdapter_Contacts adapter) {
        this.adapter = adapter;
        this.filterList = filterList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        if (filterList == null) {
            results.count = 0;
            results.values = new ArrayList<Getter_Contacts>();
            return results;
        }

        // Null or blank text returns a copy of the whole list rather than the source list itself.
        if (constraint != null && constraint.toString().trim().length() > 0) {
            String searchValue = constraint.toString().toLowerCase(Locale.ROOT).trim();

            List<Getter_Contacts> filteredContacts = new ArrayList<>();

            for (int i = 0; i < filterList.size(); i++) {
                Getter_Contacts contact = filterList.get(i);

                String phoneNumber = contact.getPhonenumber() == null ? "" : contact.getPhonenumber();
                String groupName = contact.getHouseName() == null ? "" : contact.getHouseName();

                String cleanPhoneForSearch = cleanPhoneForSearch(phoneNumber);
                String formattedPhone = formatPhoneForDisplay(phoneNumber);

                // A match in any form counts; e.g. "712 345" matches "+255712345678" in the
                // stripped form, since spaces are removed from the search for that check.
                boolean contactMatched =
                        phoneNumber.toLowerCase(Locale.ROOT).contains(searchValue)
                                || cleanPhoneForSearch.toLowerCase(Locale.ROOT).contains(
                                searchValue.replace(" ", "")
                        )
                                || formattedPhone.toLowerCase(Locale.ROOT).contains(searchValue)
                                || groupName.toLowerCase(Locale.ROOT).contains(searchValue);

                if (contactMatched) {
                    filteredContacts.add(contact);
                }
            }

            results.count = filteredContacts.size();
            results.values = filteredContacts;

        } else {
            results.count = filterList.size();
            results.values = new ArrayList<>(filterList);
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast holds because each branch of performFiltering stores a List.
        List<Getter_Contacts> filteredContacts = (List<Getter_Contacts>) results.values;
        adapter.updateFilteredContacts(filteredContacts);
    }

    private String cleanPhoneForSearch(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        return phoneNumber
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "")
                .trim();
    }

    /**
     * Same grouping rules as the activity's version, e.g. "0712345678" gives "255 712 345678";
     * used here only for matching.
     */
    private String formatPhoneForDisplay(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        String cleanNumber = cleanPhoneForSearch(phoneNumber);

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

        if (cleanNumber.length() == 9) {
            return "255 " + cleanNumber.substring(0, 3) + " " + cleanNumber.substring(3);
        }

        return cleanNumber;
    }
}
