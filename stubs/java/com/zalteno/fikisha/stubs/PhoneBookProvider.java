package com.zalteno.fikisha.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * STAND-IN for the device's phone book (the com.android.contacts provider), which Robolectric
 * lacks. It answers only what the app asks: phone rows at Phone.CONTENT_URI with the columns
 * display_name and data1 (the number), sorted by display name. Its rows are the ones a test or a
 * try gives it through setContacts. Register it with
 * Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY).
 */
public class PhoneBookProvider extends ContentProvider {

    private static final List<String[]> ROWS = new ArrayList<>();

    /** Replaces the phone book: name, number, name, number, ... */
    public static synchronized void setContacts(String... nameThenNumber) {
        ROWS.clear();
        for (int i = 0; i + 1 < nameThenNumber.length; i += 2) {
            ROWS.add(new String[]{nameThenNumber[i], nameThenNumber[i + 1]});
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!Phone.CONTENT_URI.equals(uri)) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        List<String[]> rows = new ArrayList<>(ROWS);
        if (sortOrder != null && sortOrder.startsWith(Phone.DISPLAY_NAME)) {
            rows.sort(Comparator.comparing((String[] row) -> row[0]));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = Phone.DISPLAY_NAME.equals(columns[i]) ? row[0] : Phone.NUMBER.equals(columns[i]) ? row[1] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The phone book stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phone book stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phone book stand-in is read-only");
    }
}
