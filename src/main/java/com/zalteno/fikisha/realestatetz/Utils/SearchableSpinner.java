package com.zalteno.fikisha.realestatetz.Utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.zalteno.fikisha.realestatetz.R;

import java.util.ArrayList;

/**
 * A spinner that, when tapped, opens a dialog listing its adapter's items under a search box
 * instead of the usual drop-down. Typing filters the list; picking an item selects it in the
 * spinner, so the spinner's OnItemSelectedListener hears of it as usual.
 */
public class SearchableSpinner extends AppCompatSpinner {

    private String title;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean performClick() {
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        SpinnerAdapter spinnerAdapter = getAdapter();
        if (spinnerAdapter == null) {
            return;
        }

        final ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            items.add(String.valueOf(spinnerAdapter.getItem(i)));
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_searchable_spinner, null);
        EditText editText = view.findViewById(R.id.edit_text);
        ListView listView = view.findViewById(R.id.list_view);

        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1,
                new ArrayList<>(items)
        );
        listView.setAdapter(listAdapter);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                listAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is in the filtered list; the spinner needs the item's position in
                // its own adapter.
                int spinnerPosition = items.indexOf(listAdapter.getItem(position));
                if (spinnerPosition >= 0) {
                    // Without animation the spinner lays the selection out at once and posts the
                    // item-selected callback, rather than waiting for the next layout pass.
                    setSelection(spinnerPosition, false);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
