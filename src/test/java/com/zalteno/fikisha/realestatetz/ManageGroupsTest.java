/*
 * Drives the groups screen through Robolectric against the API from Common.getAPI. Setup registers
 * two groups, puts two contacts in the first, loads a phone book into a content provider, opens
 * the screen from the dashboard, and waits until the summary reads two groups and two contacts.
 * Each test acts through row popup menus, alert dialogs and permission results. Most outcomes are
 * checked by waiting for the toast or summary text the screen shows in reply, because the work
 * completes asynchronously. Helpers find views by walking a dialog's view tree, and answer clears
 * toasts before tapping so an earlier toast cannot end the wait.
 */
package com.zalteno.fikisha.realestatetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.stubs.PhoneBookProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The groups screen, opened from the dashboard behind a trial subscription. */
@RunWith(RobolectricTestRunner.class)
public class ManageGroupsTest {

    private FikishaServiceAPI api;
    private String userid;
    private ManageGroupsActivity screen;

    @Before
    public void openScreen() throws Exception {
        // The user id is element 7 of the array signInWithTrial returns, and every API call below
        // is scoped to it.
        userid = TestSupport.signInWithTrial(RuntimeEnvironment.getApplication())[7];
        api = Common.getAPI();
        // blockingFirst makes each registration finish before the screen opens, so the first load
        // already sees both groups and both Buyers contacts.
        api.registerGroup("Buyers", userid).blockingFirst();
        api.registerGroup("Sellers", userid).blockingFirst();
        api.registerNewContact("255712000001", "Buyers", userid).blockingFirst();
        api.registerNewContact("255712000002", "Buyers", userid).blockingFirst();
        // Registering under ContactsContract.AUTHORITY routes the screen's phone book queries to
        // PhoneBookProvider.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        // Entries are name then number. The picker later shows only 255712000004 and 255754000003,
        // so the 0712 and +255 forms of the same number collapse into one 255 form, and "12345" is
        // left out.
        PhoneBookProvider.setContacts("Zawadi", "0754 000 003", "Amani", "0712 000 004", "Juma", "+255712000004", "Bad", "12345");
        screen = TestSupport.openFromDashboard(R.id.layoutGroups, ManageGroupsActivity.class);
        // Waiting for the summary ensures the first load has finished before any test reads the
        // rows.
        waitForSummary("2 groups • 2 contacts");
    }

    @Test
    public void listsGroupsAndManagesTheirContacts() throws Exception {
        // Rows keep the order in which the groups were registered, and the count column uses the
        // plural even for zero.
        assertEquals(List.of("Buyers", "Sellers"), column(R.id.textViewGroupName));
        assertEquals(List.of("2 contacts", "0 contacts"), column(R.id.textViewGroupCount));

        // Tapping a group row opens a dialog that lists that group's contacts.
        groupRows().get(0).performClick();
        Dialog contacts = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("the group's contacts", () -> shows(contacts, "2 contacts in this group"));
        RecyclerView list = all(contacts.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertEquals(List.of("255712000001", "255712000002"), ManageContactsTest.texts(ManageContactsTest.rows(list), R.id.textViewContactPhone));
        ManageContactsTest.rows(list).get(0).findViewById(R.id.textViewRemoveContact).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, "Contact removed.");
        // The latest dialog is looked up again after the removal. It must use the singular "1
        // contact", while the page summary keeps "1 contacts".
        Dialog reopened = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("the remaining contact", () -> shows(reopened, "1 contact in this group"));
        waitForSummary("2 groups • 1 contacts");
        withText(reopened, "CLOSE").performClick();
        assertFalse(reopened.isShowing());

        // Row 1 is Sellers. "12345" is refused with the validation toast, so the same menu item is
        // opened again for a valid number.
        rowMenu(1, "Add Single Contact");
        dialogInput().setText("12345");
        answer(DialogInterface.BUTTON_POSITIVE, "Enter valid phone number e.g. 0712345678");
        rowMenu(1, "Add Single Contact");
        // The number with spaces is accepted, and the server check below looks for 255765000111,
        // so it is saved in the 255 form without spaces.
        dialogInput().setText("0765 000 111");
        answer(DialogInterface.BUTTON_POSITIVE, "Contact added.");
        waitForSummary("2 groups • 2 contacts");
        assertEquals("1 contact", column(R.id.textViewGroupCount).get(1));

        rowMenu(1, "Bulk Add From Phone Book");
        // This answers the READ_CONTACTS request that the menu item made, and the picker then
        // opens asynchronously.
        grantContacts(PackageManager.PERMISSION_GRANTED);
        waitForPicker();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        assertEquals("255712000004", picker.getListView().getItemAtPosition(0));
        assertEquals("255754000003", picker.getListView().getItemAtPosition(1));
        // Both entries are checked before confirming, which gives 4 contacts: 1 left in Buyers
        // plus 3 in Sellers.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE, "2 contact(s) added.");
        waitForSummary("2 groups • 4 contacts");
        // getAllTenants returns the saved contacts as a JSON string, so this confirms the numbers
        // reached the server and not only the list.
        String saved = api.getAllTenants("t", userid).blockingFirst();
        assertTrue(saved, saved.contains("255765000111") && saved.contains("255712000004") && saved.contains("255754000003"));

        rowMenu(0, "Edit Group Name");
        EditText name = dialogInput();
        assertEquals("Buyers", name.getText().toString());
        name.setText("My Buyers");
        // The name with a space is refused, so the rename dialog is opened again.
        answer(DialogInterface.BUTTON_POSITIVE, "Group name must be max 25 characters, letters and numbers only.");
        rowMenu(0, "Edit Group Name");
        dialogInput().setText("Wanunuzi");
        answer(DialogInterface.BUTTON_POSITIVE, "Group updated.");
        // The summary does not change on a rename, so the wait reads the name column instead.
        TestSupport.waitUntil("the new name", () -> column(R.id.textViewGroupName).equals(List.of("Wanunuzi", "Sellers")));

        rowMenu(0, "Delete Group");
        answer(DialogInterface.BUTTON_POSITIVE, "Group deleted.");
        // Deleting Wanunuzi also removes its one contact from the total, leaving 1 group and the 3
        // Sellers contacts.
        waitForSummary("1 groups • 3 contacts");

        // A group added directly on the server shows up only after Refresh reloads the list.
        api.registerGroup("Extra", userid).blockingFirst();
        screen.findViewById(R.id.textViewRefresh).performClick();
        waitForSummary("2 groups • 3 contacts");
        screen.findViewById(R.id.textViewBack).performClick();
        // Back finishes the screen once nothing is loading. Compare the refused back press in the
        // next test.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportsWhatCannotBeDone() throws Exception {
        // 0712000001 matches 255712000001, which is already in Buyers.
        rowMenu(0, "Add Single Contact");
        dialogInput().setText("0712000001");
        answer(DialogInterface.BUTTON_POSITIVE, "Contact already in this group.");

        rowMenu(0, "Bulk Add From Phone Book");
        // With READ_CONTACTS denied, bulk add ends with a toast and no picker.
        grantContacts(PackageManager.PERMISSION_DENIED);
        assertEquals("Contacts permission is required for bulk add.", ShadowToast.getTextOfLatestToast());
        // A phone book holding only an invalid number produces a toast instead of an empty picker.
        PhoneBookProvider.setContacts("Bad", "12345");
        rowMenu(0, "Bulk Add From Phone Book");
        grantContacts(PackageManager.PERMISSION_GRANTED);
        TestSupport.waitUntil("no valid numbers", () -> "No valid phone contacts found.".equals(ShadowToast.getTextOfLatestToast()));
        PhoneBookProvider.setContacts("Amani", "0712 000 004");
        // No grantContacts call here, because the permission was granted at application level in
        // the round before.
        rowMenu(0, "Bulk Add From Phone Book");
        waitForPicker();
        answer(DialogInterface.BUTTON_POSITIVE, "No contact selected.");

        screen.findViewById(R.id.textViewRefresh).performClick();
        // While the refresh is still loading, back is refused with a toast and the activity stays
        // open.
        screen.onBackPressed();
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        TestSupport.waitUntil("the refresh", () -> screen.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);

        // The group is removed on the server behind the screen, so the row still shown points at a
        // missing group.
        deleteFirstGroupOnServer();
        rowMenu(0, "Delete Group");
        answer(DialogInterface.BUTTON_POSITIVE, "Group not found.");
        // A second server delete leaves no groups, and after a refresh the empty text replaces the
        // list.
        deleteFirstGroupOnServer();
        screen.findViewById(R.id.textViewRefresh).performClick();
        waitForSummary("No groups available yet");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewEmpty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerViewGroups).getVisibility());
    }

    /**
     * Returns the first EditText in the latest dialog, which is the single input of the dialogs
     * opened from the row menu.
     */
    private EditText dialogInput() {
        return all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
    }

    /**
     * Other dialogs fail the instanceof check, so the wait lasts until the phone book scan has
     * produced the list dialog.
     */
    private void waitForPicker() throws Exception {
        TestSupport.waitUntil("the phone book picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
    }

    /**
     * Reads the user's groups as JSON and deletes the entry at index 0 of "groups" by its id.
     */
    private void deleteFirstGroupOnServer() throws Exception {
        api.deleteGroup(userid, new JSONObject(api.getUserGroups(userid).blockingFirst())
                .getJSONArray("groups").getJSONObject(0).getString("id")).blockingFirst();
    }

    private void waitForSummary(String summary) throws Exception {
        TextView view = screen.findViewById(R.id.textViewSummary);
        // The TextView is re-read on each poll, and contentEquals compares against the
        // CharSequence it holds.
        TestSupport.waitUntil(summary, () -> summary.contentEquals(view.getText()));
    }

    /** Taps a group row's menu and chooses one of its items. */
    private void rowMenu(int row, String title) {
        groupRows().get(row).findViewById(R.id.textViewGroupMenu).performClick();
        // The row click builds the popup, and its listener is then called directly through the
        // shadow to pick the item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // A menu title that does not match fails the test, so a change to the menu wording
        // surfaces here.
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a button of the latest alert dialog and waits for the toast that answers it. */
    private void answer(int button, String toast) throws Exception {
        // Clearing first stops a toast left over from an earlier step from satisfying the wait at
        // once.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void grantContacts(int result) {
        // Takes the screen's last permission request, which must ask for READ_CONTACTS first.
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting at application level makes later permission checks pass too, not only this
            // callback.
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        // The callback is called directly with the request's own code and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private List<View> groupRows() {
        return ManageContactsTest.rows(screen.findViewById(R.id.recyclerViewGroups));
    }

    /**
     * Returns one string per group row, read from the view with the given id.
     */
    private List<String> column(int id) {
        return ManageContactsTest.texts(groupRows(), id);
    }

    private static boolean shows(Dialog dialog, String text) {
        return withText(dialog, text) != null;
    }

    /**
     * Returns the first TextView whose text equals the given text exactly, or null.
     */
    private static View withText(Dialog dialog, String text) {
        for (TextView view : all(dialog.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Depth-first search that includes the root and collects views in tree order, which is why
     * index 0 picks the first list or input.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
