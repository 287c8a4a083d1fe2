/*
 * Tests the contacts screen end to end. Before each test, a trial user gets the group Sellers with
 * one number on the server, a phone book provider is filled with three names, and the screen is
 * opened from the dashboard. Tests act through the menu's new-entry dialog, the group spinner's
 * search dialog, the import dialog and the delete confirmation. They wait on toasts and check both
 * the rendered list rows and what the API returns. Rows are read by forcing a layout of the
 * RecyclerView, so each adapter position that fits has a bound view.
 */
package com.zalteno.fikisha.realestatetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.stubs.PhoneBookProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The contacts screen, opened from the dashboard behind a trial subscription. */
@RunWith(RobolectricTestRunner.class)
public class ManageContactsTest {

    /**
     * Set in openScreen before each test; one test replaces screen with a fresh build.
     */
    private FikishaServiceAPI api;
    private String userid;
    private ManageContactsActivity screen;

    @Before
    public void openScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Element 7 of the sign-in result is the user id that the API calls take.
        userid = TestSupport.signInWithTrial(app)[7];
        api = Common.getAPI();
        api.registerGroup("Sellers", userid).blockingFirst();
        // Seeded on the server, so the screen starts with exactly one number, in Sellers.
        api.registerNewContact("0765000111", "Sellers", userid).blockingFirst();
        // Registered under the contacts authority, so contact queries reach PhoneBookProvider.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        // Name and number pairs in mixed formats and out of name order; the import dialog later
        // lists them sorted by name.
        PhoneBookProvider.setContacts("Zawadi", "0754 000 003", "Amani", "+255 712-000-001", "Baraka", "0712000002");
        screen = TestSupport.openFromDashboard(R.id.cardManageContacts, ManageContactsActivity.class);
        // One row for the seeded number, and two spinner entries.
        TestSupport.waitUntil("the numbers", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber).size() == 1);
        TestSupport.waitUntil("the groups", () -> spinner().getCount() == 2);
    }

    @Test
    public void createsGroupAddsNumberImportsFromPhoneBookSearchesAndDeletes() throws Exception {
        assertEquals(List.of("Sellers"), column(R.id.recyclerListContacts, R.id.txt_house));

        // Tapping new group reveals the group form; creating the group hides it again and adds a
        // third spinner entry.
        newEntry(R.id.textviewNewGroup);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.house_design).getVisibility());
        type(R.id.editTextHouseName, "Buyers");
        clickAndWaitForToast(screen.findViewById(R.id.textviewHouse), "Group created successfully.");
        assertEquals(View.GONE, screen.findViewById(R.id.house_design).getVisibility());
        TestSupport.waitUntil("the new group", () -> spinner().getCount() == 3);

        newNumberForm();
        // The search "bu" narrows the spinner list to Buyers alone.
        pickGroup("bu", "Buyers");
        type(R.id.editTextTenantPhoneNumber, "0712 000 009");
        clickAndWaitForToast(screen.findViewById(R.id.textviewAddNewContacts), "Phone Number Added");
        TestSupport.waitUntil("the new number", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber).size() == 2);
        // Numbers display with 255 in place of the leading 0, grouped 3, 3 and 6: 0712 000 009
        // shows as 255 712 000009.
        assertEquals(List.of("255 765 000111", "255 712 000009"), column(R.id.recyclerListContacts, R.id.txt_phonenumber));

        newNumberForm();
        // "b" matches Buyers but not Sellers, so pickGroup still finds a single item.
        pickGroup("b", "Buyers");
        Dialog dialog = importDialog();
        RecyclerView phoneBook = dialog.findViewById(R.id.recyclerBulkContacts);
        TestSupport.waitUntil("the phone book", () -> rows(phoneBook).size() == 3);
        assertEquals("Selected group: Buyers", text(dialog, R.id.textviewBulkContactSubtitle));
        // Sorted by name, although the contacts were set as Zawadi, Amani, Baraka.
        assertEquals(List.of("Amani", "Baraka", "Zawadi"), texts(rows(phoneBook), R.id.textviewBulkContactName));
        ((EditText) dialog.findViewById(R.id.editTextSearchBulkContacts)).setText("bar");
        TestSupport.waitUntil("the phone book filter", () -> rows(phoneBook).size() == 1);
        rows(phoneBook).get(0).performClick();
        ((EditText) dialog.findViewById(R.id.editTextSearchBulkContacts)).setText("");
        TestSupport.waitUntil("the whole phone book", () -> rows(phoneBook).size() == 3);
        rows(phoneBook).get(0).performClick();
        assertEquals("2 contact(s) selected", text(dialog, R.id.textviewSelectedBulkCount));
        clickAndWaitForToast(dialog.findViewById(R.id.textviewConfirmBulkContacts), "Selected contacts added successfully.");
        assertFalse(dialog.isShowing());
        // Four rows: the seeded number, the typed number and the two imported ones.
        TestSupport.waitUntil("the imported numbers", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber).size() == 4);
        String saved = api.getAllTenants("t", userid).blockingFirst();
        // Imported numbers are saved without spaces or dashes, so +255 712-000-001 becomes
        // +255712000001; Zawadi, who was never selected, is absent.
        assertTrue(saved, saved.contains("\"+255712000001\"") && saved.contains("\"0712000002\"") && !saved.contains("0754000003"));

        SearchView search = screen.findViewById(R.id.mSearch);
        // "0712 000 00" keeps the typed 255 712 000009 and the imported 255 712 000002, in that
        // order.
        search.setQuery("0712 000 00", false);
        TestSupport.waitUntil("numbers matching", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber)
                .equals(List.of("255 712 000009", "255 712 000002")));
        // Searching by group text leaves only the single Sellers row.
        search.setQuery("sell", false);
        TestSupport.waitUntil("numbers of the group", () -> column(R.id.recyclerListContacts, R.id.txt_house).equals(List.of("Sellers")));

        // The delete icon opens a confirmation dialog. Confirming empties the filtered list and
        // removes the number from the server.
        rows(screen.findViewById(R.id.recyclerListContacts)).get(0).findViewById(R.id.imageViewDelete).performClick();
        clickAndWaitForToast(ShadowDialog.getLatestDialog().findViewById(R.id.textviewDelete), "Contact removed successfully.");
        assertEquals(List.of(), column(R.id.recyclerListContacts, R.id.txt_phonenumber));
        assertFalse(api.getAllTenants("t", userid).blockingFirst().contains("0765000111"));

        // The close item dismisses the menu dialog, and the manage groups item starts
        // ManageGroupsActivity.
        Dialog menu = newEntry(R.id.textviewDialogClose);
        assertFalse(menu.isShowing());
        newEntry(R.id.textviewManageGroups);
        assertEquals(ManageGroupsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesBadGroupNamesAndReportsExistingGroups() throws Exception {
        newEntry(R.id.textviewNewGroup);
        EditText name = screen.findViewById(R.id.editTextHouseName);
        // Each pair is an input and its expected field error: empty, then 21 characters (ten
        // letters, ten digits and X), past the 20 limit, then a name with a space.
        String[][] refused = {{"", "Group Name is required!"},
                {"Abcdefghij0123456789X", "Group name must not exceed 20 characters"},
                {"My Buyers", "Use letters and numbers only. No spaces allowed"}};
        for (String[] each : refused) {
            name.setText(each[0]);
            screen.findViewById(R.id.textviewHouse).performClick();
            // String.valueOf turns a missing error into "null", and the input doubles as the
            // failure message.
            assertEquals(each[0], each[1], String.valueOf(name.getError()));
        }
        // Lowercase "sellers" still counts as the existing Sellers, and the server keeps that
        // single group name.
        type(R.id.editTextHouseName, "sellers");
        clickAndWaitForToast(screen.findViewById(R.id.textviewHouse), "Group already exists.");
        assertEquals("Sellers", api.getallgroupNames(userid).blockingFirst());
    }

    @Test
    public void refusesNumbersWithoutGroupAndReportsServerRefusals() throws Exception {
        // With no group chosen, both adding and importing are refused with a toast.
        newNumberForm();
        type(R.id.editTextTenantPhoneNumber, "0765000111");
        clickAndWaitForToast(screen.findViewById(R.id.textviewAddNewContacts), "Please select a group!");
        clickAndWaitForToast(screen.findViewById(R.id.textviewPickContacts), "Please select a group first!");

        pickGroup("sell", "Sellers");
        // The seeded number in Sellers is reported as already existing.
        clickAndWaitForToast(screen.findViewById(R.id.textviewAddNewContacts), "Phone Number already exists.");

        screen.findViewById(R.id.textviewPickContacts).performClick();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A denied permission answer yields the explanatory toast.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Contacts permission is required to import phonebook contacts.", ShadowToast.getTextOfLatestToast());

        // The group is deleted on the server while the screen still has it selected, so both add
        // and import report it missing.
        JSONArray groups = new JSONObject(api.getUserGroups(userid).blockingFirst()).getJSONArray("groups");
        api.deleteGroup(userid, groups.getJSONObject(0).getString("id")).blockingFirst();
        clickAndWaitForToast(screen.findViewById(R.id.textviewAddNewContacts), "Selected group was not found.");

        Dialog dialog = importDialog();
        RecyclerView phoneBook = dialog.findViewById(R.id.recyclerBulkContacts);
        TestSupport.waitUntil("the phone book", () -> rows(phoneBook).size() == 3);
        dialog.findViewById(R.id.textviewConfirmBulkContacts).performClick();
        // Confirming with nothing selected is refused with a toast.
        assertEquals("Please select at least one contact.", ShadowToast.getTextOfLatestToast());
        // Row 2 of the sorted list is Zawadi.
        rows(phoneBook).get(2).performClick();
        clickAndWaitForToast(dialog.findViewById(R.id.textviewConfirmBulkContacts), "Selected group was not found.");
    }

    @Test
    public void deletesConfirmedBeforeTheRepliesRemoveTheirOwnRows() throws Exception {
        api.registerNewContact("0765000222", "Sellers", userid).blockingFirst();
        api.registerNewContact("0765000333", "Sellers", userid).blockingFirst();
        // Rebuilt with the same intent so the two extra numbers load, three rows in all.
        screen = Robolectric.buildActivity(ManageContactsActivity.class, screen.getIntent()).setup().get();
        TestSupport.waitUntil("the numbers", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber).size() == 3);
        // The third row is the one that neither delete touches.
        String kept = column(R.id.recyclerListContacts, R.id.txt_phonenumber).get(2);
        for (int row = 0; row < 2; row++) {
            // Rows 0 and 1 are tapped while the replies are still queued, so the list has not
            // shrunk and both indices still point at the original rows.
            rows(screen.findViewById(R.id.recyclerListContacts)).get(row).findViewById(R.id.imageViewDelete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.textviewDelete).performClick();
            // The main looper is left alone, so both replies wait in the order they came.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && new JSONObject(api.getAllTenants("t", userid).blockingFirst()).getJSONArray("tenants_jsondata").length() > 2 - row; ) {
                Thread.sleep(20);
            }
        }
        // Running the queued replies must remove exactly the two deleted rows, leaving the kept
        // number.
        TestSupport.waitUntil("both replies", () -> column(R.id.recyclerListContacts, R.id.txt_phonenumber).size() == 1);
        assertEquals(List.of(kept), column(R.id.recyclerListContacts, R.id.txt_phonenumber));
    }

    /** Opens the menu's "new entry" dialog and taps one of its items. */
    private Dialog newEntry(int item) {
        shadowOf(screen).clickMenuItem(R.id.menuNewEntry);
        // The latest dialog is the one the menu item just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(item).performClick();
        return dialog;
    }

    /** The menu's "new number" item; the form reloads the groups into the spinner. */
    private void newNumberForm() throws Exception {
        // Keeps the current adapter object; the wait below ends once the spinner holds a different
        // one.
        Object before = spinner().getAdapter();
        newEntry(R.id.textviewNewNumber);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tenant_design).getVisibility());
        TestSupport.waitUntil("the groups", () -> spinner().getAdapter() != before);
    }

    private Spinner spinner() {
        return screen.findViewById(R.id.spinnerHouses);
    }

    /** Picks a group through the spinner's search dialog. */
    private void pickGroup(String search, String group) throws Exception {
        spinner().performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.edit_text)).setText(search);
        ListView list = picker.findViewById(R.id.list_view);
        // The search must leave exactly one item, and that item must be the wanted group.
        TestSupport.waitUntil("the group " + group, () -> list.getAdapter().getCount() == 1);
        assertEquals(group, list.getAdapter().getItem(0));
        // Position 0 is the single match, and no row view is passed.
        list.performItemClick(null, 0, 0);
        TestSupport.waitUntil("the group to be chosen", () -> !picker.isShowing());
    }

    /** Taps the import button and grants the contacts permission it asks for. */
    private Dialog importDialog() {
        screen.findViewById(R.id.textviewPickContacts).performClick();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Granting in the application shadow before passing the result means the screen's own
        // permission checks also pass.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return ShadowDialog.getLatestDialog();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void clickAndWaitForToast(View view, String toast) throws Exception {
        // Reset first, so an earlier toast with the same text can't end the wait before this
        // click's toast.
        ShadowToast.reset();
        view.performClick();
        TestSupport.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> column(int listId, int textId) {
        return texts(rows(screen.findViewById(listId)), textId);
    }

    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // With no adapter set yet, there are no rows.
        if (list.getAdapter() == null) {
            return rows;
        }
        // Measuring and laying out at 1000 by 4000 pixels makes the list bind a holder for each
        // position that fits. findViewHolderForAdapterPosition gives null for any position that
        // was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Row order is kept, so the lists compare position by position with the expected ones.
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
