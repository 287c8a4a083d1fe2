/*
 * Drives the dashboard and subscription screens against the API from Common.getAPI(). Each test
 * signs in a new phone, sets or changes server state with blocking API calls, then builds screens
 * with Robolectric and reads their views and toasts. Server state links the steps: activating a
 * trial or marking a gateway transaction paid changes what checkSubscription returns. Screens pick
 * this up when they are built or when their subscriber count is tapped. Navigation is checked
 * through the intents a screen started, and background sync through the application shadow's
 * started and stopped service queues.
 */
package com.zalteno.fikisha.realestatetz;

import static com.zalteno.fikisha.realestatetz.TestSupport.paymentsFrom;
import static com.zalteno.fikisha.realestatetz.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;
import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.realestatetz.backgroundsync.BackgroundSyncSensorService;
import com.zalteno.fikisha.stubs.PaymentGatewayStandIn.Transaction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The dashboard (MainActivity), its subscription gate and the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardSubscriptionTest {

    /**
     * Every built activity shares this Robolectric application, so started services are read from
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardShowsTotalsSubscriptionRefreshAndOfflineState() throws Exception {
        // Element 7 of the sign-in result serves as the user id for the API calls below.
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        FikishaServiceAPI api = Common.getAPI();
        // Two groups and three numbers, two in Arusha and one in Moshi, so the totals must read 3
        // contacts and 2 groups.
        api.registerGroup("Arusha", userid).blockingFirst();
        api.registerGroup("Moshi", userid).blockingFirst();
        api.registerNewContact("255711000001", "Arusha", userid).blockingFirst();
        api.registerNewContact("255711000002", "Arusha", userid).blockingFirst();
        api.registerNewContact("255711000003", "Moshi", userid).blockingFirst();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil("the totals", () -> text(main, R.id.textViewTotalContacts).equals("3")
                && text(main, R.id.textViewTotalGroups).equals("2"));
        // The subscriber line formats the contact count, here "3", into the ready message.
        assertEquals(main.getString(R.string.main_recipients_count_ready, "3"), text(main, R.id.textviewSubscribers));
        // A newly signed-in user has no active subscription yet, so the status shows the expired
        // message.
        TestSupport.waitUntil("the expired status", () -> text(main, R.id.textViewSenderIdStatus)
                .equals(main.getString(R.string.main_subscription_expired_message)));

        // The trial is activated directly on the server, and the dashboard only shows it after the
        // tap on the subscriber line that follows.
        api.activateTrialSubscription(userid).blockingFirst();
        // The end date is taken from the server's answer, so the expected status text carries
        // exactly that value.
        String endDate = new JSONObject(api.checkSubscription(userid).blockingFirst()).getString("subscriptionEndDate");
        main.findViewById(R.id.textviewSubscribers).performClick();
        TestSupport.waitUntil("the active status", () -> text(main, R.id.textViewSenderIdStatus)
                .equals(main.getString(R.string.main_subscription_active_until_sender_optional, endDate)));

        // Offline, tapping the count only shows the short no-internet toast. A dashboard built
        // while offline shows dashes and offline messages instead of totals.
        TestSupport.setOnline(app, false);
        main.findViewById(R.id.textviewSubscribers).performClick();
        assertEquals(main.getString(R.string.error_no_internet_short), ShadowToast.getTextOfLatestToast());
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("-", text(offline, R.id.textViewTotalContacts));
        assertEquals("-", text(offline, R.id.textViewTotalGroups));
        assertEquals(offline.getString(R.string.main_offline_dashboard), text(offline, R.id.textviewSubscribers));
        assertEquals(offline.getString(R.string.main_subscription_internet_required), text(offline, R.id.textViewSenderIdStatus));
        // A gated card tapped without a verified subscription answers with the verification toast.
        offline.findViewById(R.id.cardManageContacts).performClick();
        assertEquals(offline.getString(R.string.main_subscription_verification_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protectedScreensOpenOnlyWhileTheSubscriptionIsActive() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both screens are built before any subscription exists, so both must report expired
        // before any gate is tried.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TestSupport.waitUntil("both expired answers", () -> text(main, R.id.textViewSenderIdStatus)
                .equals(main.getString(R.string.main_subscription_expired_message))
                && text(account, R.id.textViewSubscriptionStatus).equals(account.getString(R.string.account_subscription_expired)));

        // Views that must lead to the subscription screen while expired. Once active, the same
        // order is paired with mainTargets.
        int[] mainGates = {R.id.cardManageContacts, R.id.cardBroadcastSms, R.id.layoutGroups, R.id.navigation_account};
        int[] accountGates = {R.id.cardManageContacts, R.id.cardBroadcastSms};
        for (int gate : mainGates) {
            assertEquals(SubscriptionActivity.class, tapAndSeeWhatOpens(main, gate));
        }
        for (int gate : accountGates) {
            assertEquals(SubscriptionActivity.class, tapAndSeeWhatOpens(account, gate));
        }

        // After activation on the server, each screen refreshes through a tap on its own
        // subscriber count.
        Common.getAPI().activateTrialSubscription(userid).blockingFirst();
        main.findViewById(R.id.textviewSubscribers).performClick();
        account.findViewById(R.id.textviewSubscribers).performClick();
        TestSupport.waitUntil("both active answers", () -> text(main, R.id.textViewSenderIdStatus).startsWith("Subscription active")
                && text(account, R.id.textViewSubscriptionStatus).equals(account.getString(R.string.account_subscription_active)));

        // mainTargets[i] is the screen that mainGates[i] must open; for example, the navigation
        // account item opens AccountActivity.
        Class<?>[] mainTargets = {ManageContactsActivity.class, BroadcastGroupMessageActivity.class,
                ManageGroupsActivity.class, AccountActivity.class};
        for (int i = 0; i < mainGates.length; i++) {
            assertEquals(mainTargets[i], tapAndSeeWhatOpens(main, mainGates[i]));
        }
        assertEquals(ManageContactsActivity.class, tapAndSeeWhatOpens(account, R.id.cardManageContacts));
        assertEquals(BroadcastGroupMessageActivity.class, tapAndSeeWhatOpens(account, R.id.cardBroadcastSms));
    }

    @Test
    public void trialStartsOnceAndASecondTryShowsItUsed() throws Exception {
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        // Two screens for one user, both loaded while expired, so the second still offers the
        // trial after the first has used it.
        SubscriptionActivity first = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        SubscriptionActivity second = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        TestSupport.waitUntil("both screens loaded", () -> text(first, R.id.textViewSubscriptionStatus).startsWith("Subscription expired")
                && text(second, R.id.textViewSubscriptionStatus).startsWith("Subscription expired"));

        // The default plan shows TZS 18,000, the monthly card TZS 70,000, and the trial card FREE
        // with the payer phone field hidden.
        assertEquals("TZS 18,000", text(first, R.id.textViewSubscriptionAmount));
        first.findViewById(R.id.cardMonthlyPlan).performClick();
        assertEquals("TZS 70,000", text(first, R.id.textViewSubscriptionAmount));
        first.findViewById(R.id.cardTrialPlan).performClick();
        assertEquals("FREE", text(first, R.id.textViewSubscriptionAmount));
        assertEquals(View.GONE, first.findViewById(R.id.editTextPayerPhone).getVisibility());
        // Paying for the trial shows a success toast and starts the dashboard.
        first.findViewById(R.id.textViewPayNow).performClick();
        TestSupport.waitUntil("the trial to start", () -> "Trial activated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // The second screen's trial attempt is refused, and that screen then marks its trial card
        // as used.
        second.findViewById(R.id.cardTrialPlan).performClick();
        second.findViewById(R.id.textViewPayNow).performClick();
        TestSupport.waitUntil("the refusal", () -> text(second, R.id.textViewTrialAmount).equals("USED"));
        assertEquals("1 Day Trial (Used)", text(second, R.id.textViewTrialTitle));
        // The server keeps the trial plan and flags trialUsed as true.
        JSONObject subscription = new JSONObject(Common.getAPI().checkSubscription(userid).blockingFirst());
        assertEquals("trial", subscription.getString("subscriptionPlan"));
        assertTrue(subscription.getBoolean("trialUsed"));
    }

    /**
     * Checks the payer number first, then runs two payment rounds: one left unpaid until it times
     * out, and one marked paid that activates the plan.
     */
    @Test
    public void paidPlanNeedsAGoodPhoneAndActivatesOnlyOnceTheGatewaySaysPaid() throws Exception {
        String phone = TestSupport.newPhone();
        String userid = TestSupport.signIn(app, phone)[7];
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        TestSupport.waitUntil("the screen to load", () -> text(screen, R.id.textViewSubscriptionStatus).startsWith("Subscription expired"));
        EditText payer = screen.findViewById(R.id.editTextPayerPhone);

        // 0812345678 is refused on the screen with the format toast, and no payment request for
        // this phone reaches the gateway.
        payer.setText("0812345678");
        screen.findViewById(R.id.textViewPayNow).performClick();
        assertEquals("Enter valid phone number e.g. 0756909090 or 255756909090", ShadowToast.getTextOfLatestToast());
        assertTrue(paymentsFrom(phone).isEmpty());

        // Local form of the signed-in phone: the first three characters are dropped and a 0 is put
        // in front, so 255756909090 would become 0756909090.
        payer.setText("0" + phone.substring(3));
        screen.findViewById(R.id.textViewPayNow).performClick();
        TestSupport.waitUntil("the payment request", () -> paymentsFrom(phone).size() == 1);
        Transaction unpaid = paymentsFrom(phone).get(0);
        // The charge is the default plan's 18000, the same figure the screen shows as TZS 18,000.
        assertEquals(18000, unpaid.amount);
        // Each check advances the main looper clock by five seconds, so the screen's delayed work
        // comes due without real waiting. The wait ends on the timeout text while the transaction
        // is still unpaid.
        TestSupport.waitUntil("20 unpaid checks", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return text(screen, R.id.textViewPaymentProgress).equals("Payment confirmation timed out. Please try again.");
        });
        // After the timeout the overlay is hidden and the server still reports expired.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutPaymentOverlay).getVisibility());
        assertEquals("expired", new JSONObject(Common.getAPI().checkSubscription(userid).blockingFirst()).getString("status"));

        // A second tap creates a second transaction, and only that one is marked PAID; the
        // comparison is by reference, so the first stays untouched.
        screen.findViewById(R.id.textViewPayNow).performClick();
        TestSupport.waitUntil("a second payment request", () -> paymentsFrom(phone).size() == 2);
        paymentsFrom(phone).stream().filter(t -> t != unpaid).forEach(t -> t.status = "PAID");
        // The same clock stepping as above runs until the success toast; after it the dashboard is
        // started and the server holds an active weekly plan.
        TestSupport.waitUntil("the activation", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return "Subscription activated successfully.".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        JSONObject subscription = new JSONObject(Common.getAPI().checkSubscription(userid).blockingFirst());
        assertEquals("active", subscription.getString("status"));
        assertEquals("weekly", subscription.getString("subscriptionPlan"));
    }

    @Test
    public void dashboardStartsBackgroundSyncStopsItWhenPausedAndStartsItAgainOnReturn() throws Exception {
        TestSupport.signIn(app, TestSupport.newPhone());
        // setup() includes resume, and by then the dashboard has started the sync service without
        // stopping any service.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundSyncSensorService.class.getName(), started.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStoppedService());
        // Pausing must stop the same service class that was started.
        controller.pause();
        assertEquals(BackgroundSyncSensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Clearing the started queue makes sure the service read next was started by the resume.
        shadowOf(app).clearStartedServices();
        controller.resume();
        assertEquals(BackgroundSyncSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Taps the view and returns the screen it started, or fails if it started none. */
    private static Class<?> tapAndSeeWhatOpens(Activity activity, int id) throws ClassNotFoundException {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so consecutive taps don't see the
        // same intent twice.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertFalse("nothing opened", next == null);
        // The class name is resolved to a Class, so callers compare directly against activity
        // classes.
        return Class.forName(next.getComponent().getClassName());
    }
}
