/*
 * Checks the Sender ID screen and the app control data read at startup. The first test sends a
 * test SMS, then submits an application and matches the form stored by the backend against the
 * payment made from the user's phone. The second rewrites the app control file with a newer
 * version and one notification. It checks the update dialog and the posted notification, then
 * checks that a second screen shows the missing-link toast and leaves the notification count at
 * one. The file is restored in finally.
 */
package com.zalteno.fikisha.realestatetz;

import static com.zalteno.fikisha.realestatetz.TestSupport.paymentsFrom;
import static com.zalteno.fikisha.realestatetz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.zalteno.fikisha.stubs.PaymentGatewayStandIn.Transaction;
import com.zalteno.fikisha.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;

/** The Sender ID screen and the app control (update dialog, backend notifications). */
@RunWith(RobolectricTestRunner.class)
public class SenderIdAppControlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void testSmsReachesTheOutboxAndTheApplicationIsPaidForAndRecorded() throws Exception {
        String phone = TestSupport.newPhone();
        String userid = TestSupport.signIn(app, phone)[7];
        StandIns standIns = TestSupport.standIns();
        SenderIdActivity screen = Robolectric.buildActivity(SenderIdActivity.class).setup().get();

        screen.findViewById(R.id.textViewSendTestSms).performClick();
        // The test SMS goes to the signed-in user's own phone in the backend outbox before the
        // screen confirms with a toast.
        TestSupport.waitUntil("the test SMS", () -> standIns.backend.outbox.stream().anyMatch(sms -> sms.phone.equals(phone)));
        TestSupport.waitUntil("its reply", () -> "Test SMS sent.".equals(ShadowToast.getTextOfLatestToast()));

        EditText senderId = screen.findViewById(R.id.editTextRequestedSenderId);
        senderId.setText("DUKA 1");
        screen.findViewById(R.id.textViewSubmitApplication).performClick();
        // The space fails validation before any payment starts, which is why paymentsFrom stays
        // empty.
        assertEquals("Use letters and numbers only, no spaces", senderId.getError().toString());
        assertTrue(paymentsFrom(phone).isEmpty());

        senderId.setText("duka1");
        ((EditText) screen.findViewById(R.id.editTextApplicationEmail)).setText("duka@example.com");
        ((EditText) screen.findViewById(R.id.editTextBusinessType)).setText("Retail");
        ((EditText) screen.findViewById(R.id.editTextReason)).setText("Rent reminders");
        screen.findViewById(R.id.textViewSubmitApplication).performClick();
        // The form is found by its userid field, and the screen's success message is awaited after
        // it.
        TestSupport.waitUntil("the application", () -> standIns.backend.applications.stream()
                .anyMatch(form -> userid.equals(form.get("userid"))));
        TestSupport.waitUntil("its reply", () -> text(screen, R.id.textViewPaymentProgress).startsWith("Application submitted successfully"));

        Transaction payment = paymentsFrom(phone).get(0);
        // The charge and the form's amount field must agree as 150000.
        assertEquals(150000, payment.amount);
        Map<String, String> form = standIns.backend.applications.stream()
                .filter(f -> userid.equals(f.get("userid"))).findFirst().get();
        // The lower-case input is stored in upper case.
        assertEquals("DUKA1", form.get("senderId"));
        // The form is linked to the payment through its order reference.
        assertEquals(payment.orderReference, form.get("paymentReference"));
        assertEquals("150000", form.get("amount"));
        // The Sender ID field is cleared after a successful submission.
        assertEquals("", text(screen, R.id.editTextRequestedSenderId));
    }

    @Test
    public void newerVersionOffersTheUpdateAndNotificationsArePosted() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSupport.signIn(app, TestSupport.newPhone());
        // The original bytes are kept so that finally can restore the file for later tests.
        byte[] saved = Files.readAllBytes(TestSupport.appControlFile);
        // The file offers version 4.0 and a notification with id 41.
        Files.writeString(TestSupport.appControlFile, "{\"version\": {\"latestVersionCode\": 4, \"latestVersionName\": \"4.0\","
                + " \"updateUrl\": \"\", \"message\": \"Faster sending\"},"
                + " \"notifications\": [{\"id\": 41, \"title\": \"Karibu\", \"message\": \"New plans are out\"}]}");
        try {
            Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) update.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains("Latest version: 4.0") && message.contains("Faster sending"));
            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.waitUntil("the dialog to close", () -> !update.isShowing());

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id from the JSON becomes the notification id.
            TestSupport.waitUntil("the notification", () -> shadowOf(manager).getNotification(41) != null);
            Notification posted = shadowOf(manager).getNotification(41);
            assertEquals("Karibu", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("New plans are out", posted.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(1, shadowOf(manager).size());

            AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
            // The account screen opens its own update dialog.
            TestSupport.waitUntil("the account screen's dialog", () -> ShadowDialog.getLatestDialog() != update);
            Dialog second = ShadowDialog.getLatestDialog();
            ((AlertDialog) second).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String missing = account.getString(R.string.update_link_missing);
            TestSupport.waitUntil("the missing link toast", () -> missing.equals(ShadowToast.getTextOfLatestToast()));
            // The count is still one after the account screen opens.
            assertEquals(1, shadowOf(manager).size());
        } finally {
            Files.write(TestSupport.appControlFile, saved);
        }
    }
}
