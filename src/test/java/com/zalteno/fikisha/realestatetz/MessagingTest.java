/*
 * Covers three SMS paths against the API from Common.getAPI and the backend object from
 * TestSupport.standIns. A group broadcast goes out through the phone's SmsManager, one message
 * every five seconds. A community broadcast delivers its messages to the backend outbox. An
 * incoming SMS starts SmsJoinGroupService to add the sender to a group. Time is advanced by idling
 * the main looper for set durations, so the tests pin the delays between sends. setUp installs
 * SmsServiceStandIn before each test.
 */
package com.zalteno.fikisha.realestatetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;
import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.stubs.BackendStandIn;
import com.zalteno.fikisha.stubs.SmsRadioStandIn;
import com.zalteno.fikisha.stubs.SmsServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** SMS: broadcast to a group, community broadcast, and joining a group by SMS. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FikishaServiceAPI api;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The backend's outbox records messages sent through the server, and outboxFor reads it.
        backend = TestSupport.standIns().backend;
        SmsServiceStandIn.install();
        api = Common.getAPI();
    }

    @Test
    public void broadcastToGroupSendsOneSmsPerRecipientEveryFiveSeconds() throws Exception {
        String userid = TestSupport.signInWithTrial(app)[7];
        // The user id suffix makes the group names unique to this sign-in. The search below must
        // still match only the first group.
        String group = "Wapangaji" + userid, first = TestSupport.newPhone(), second = TestSupport.newPhone();
        api.registerGroup(group, userid).blockingFirst();
        // A second group makes the picker show three entries: "All" plus both groups.
        api.registerGroup("Majirani" + userid, userid).blockingFirst();
        api.registerNewContact(first, group, userid).blockingFirst();
        api.registerNewContact(second, group, userid).blockingFirst();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.textViewSenderIdStatus);
        String checking = main.getString(R.string.main_checking_subscription_status);
        // The dashboard shows the checking text first, so waiting for it to change means the
        // subscription check ended before the card is tapped.
        TestSupport.waitUntil("the subscription check", () -> !status.getText().toString().equals(checking));
        main.findViewById(R.id.cardBroadcastSms).performClick();
        // The recorded intent is used to build the broadcast screen, because Robolectric does not
        // start activities on its own.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastGroupMessageActivity.class.getName(), opened.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(BroadcastGroupMessageActivity.class, opened).setup().get();
        TextView picker = screen.findViewById(R.id.textViewspinnerGroups);
        EditText message = screen.findViewById(R.id.editTextMessage);
        TestSupport.waitUntil("the groups", () -> picker.getText().toString().equals("Select Group"));
        screen.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals("Please select a group.", ShadowToast.getTextOfLatestToast());

        picker.performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView list = pick.findViewById(R.id.list_view);
        assertEquals("All", list.getAdapter().getItem(0));
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) pick.findViewById(R.id.edit_text)).setText("wapan");
        TestSupport.waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(group, picker.getText().toString());

        screen.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals("Message is required!", String.valueOf(message.getError()));
        message.setText("Mkutano kesho saa nne");
        screen.findViewById(R.id.buttonSendMessage).performClick();
        // The confirmation replaces the group picker as the latest dialog.
        TestSupport.waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != pick);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("You are about to send SMS to 2 recipient(s) in " + group + ". Do you wish to continue?",
                ((TextView) confirm.findViewById(R.id.tvAcc)).getText().toString());
        confirm.findViewById(R.id.textviewSubmit).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TextView progress = screen.findViewById(R.id.textViewStatus);
        // Nothing is sent at the moment of confirmation, so the progress line shows 0 of 2.
        assertEquals("Broadcast started. 0 out of 2 sent.", progress.getText().toString());
        // Idling 4900 ms sends nothing. The next 100 ms reaches 5000 ms and sends the first SMS,
        // which places it exactly at five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Recipients are sent to in the order their contacts were registered.
        assertEquals(first, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The short text fits in one part, so the part list holds the message unchanged.
        assertEquals(List.of("Mkutano kesho saa nne"), sms.getLastSentMultipartTextMessageParams().getParts());
        assertEquals("Message sent to 1 out of 2 recipient(s).", progress.getText().toString());
        // Another five seconds sends the last SMS, and completion shows both in the progress text
        // and in a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(second, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Broadcast completed to 2 recipient(s).", progress.getText().toString());
        assertEquals("Broadcast completed to 2 recipient(s).", ShadowToast.getTextOfLatestToast());
        // The lock overlay is hidden within two seconds of completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutBroadcastLockOverlay).getVisibility());
    }

    @Test
    public void communityBroadcastSendsEachMessageThroughTheBackend() throws Exception {
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        String first = TestSupport.newPhone(), second = TestSupport.newPhone();
        // Only the two custerName contacts count as the community, and the Wageni contact is left
        // out, so the confirmation says 2 people.
        api.registerGroup("custerName", userid).blockingFirst();
        api.registerNewContact(first, "custerName", userid).blockingFirst();
        api.registerNewContact(second, "custerName", userid).blockingFirst();
        api.registerGroup("Wageni", userid).blockingFirst();
        api.registerNewContact(TestSupport.newPhone(), "Wageni", userid).blockingFirst();

        Activity screen = Robolectric.buildActivity(BroadCastMessageActivity.class).setup().get();
        EditText message = screen.findViewById(R.id.editTextMessage);
        screen.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals("Message is required!", String.valueOf(message.getError()));
        message.setText("Maji yatakatika kesho");
        screen.findViewById(R.id.buttonSendMessage).performClick();
        TestSupport.waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Pressing Send will send SMS to 2 people in your community. Do you wish to continue?",
                ((TextView) confirm.findViewById(R.id.tvAcc)).getText().toString());
        confirm.findViewById(R.id.textviewSubmit).performClick();

        // The backend receives the typed message followed by a sender signature, which this
        // expected string fixes word for word.
        String text = "Maji yatakatika kesho Kutoka kwa Mr & Mrs Baraka Tumaini.Asante";
        // waitUntil still polls after the idle, because the outbox entry may arrive after the
        // looper returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.waitUntil("the first message in the outbox", () -> outboxFor(first, second).size() == 1);
        assertEquals(List.of(first + ": " + text), outboxFor(first, second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.waitUntil("the second message in the outbox", () -> outboxFor(first, second).size() == 2);
        assertEquals(List.of(first + ": " + text, second + ": " + text), outboxFor(first, second));
        // After the last message, the screen opens MainActivity and toasts the count.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Broadcast Completed to 2 people.", ShadowToast.getTextOfLatestToast());

        // A second screen confirms a broadcast and is destroyed before any message goes out.
        ActivityController<BroadCastMessageActivity> left = Robolectric.buildActivity(BroadCastMessageActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.editTextMessage)).setText("Kikao kimeahirishwa");
        left.get().findViewById(R.id.buttonSendMessage).performClick();
        TestSupport.waitUntil("the second confirmation", () -> ShadowDialog.getLatestDialog() != confirm);
        ShadowDialog.getLatestDialog().findViewById(R.id.textviewSubmit).performClick();
        left.pause().stop().destroy();
        // 13 seconds covers two 6-second gaps. Nothing new reaches the same two phones, and no
        // navigation follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        assertEquals(2, outboxFor(first, second).size());
    }

    @Test
    public void joinSmsAddsTheSenderToTheNamedGroup() throws Exception {
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        api.registerGroup("Arusha", userid).blockingFirst();
        String member = TestSupport.newPhone();

        // The leading "+" is dropped from the saved phonenumber, and the extra spaces and
        // upper-case name still match group "Arusha".
        SmsRadioStandIn.deliver(app, "+" + member, "Jiunge   ARUSHA");
        shadowOf(Looper.getMainLooper()).idle();
        // Receiving the SMS only starts the service, and its work is run here by hand through
        // handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsJoinGroupService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(SmsJoinGroupService.class, started).create().handleIntent();

        // tenants_jsondata lists the user's contacts, and the new contact's clusterName holds the
        // group's stored spelling.
        JSONArray contacts = new JSONObject(api.getAllTenants("t", userid).blockingFirst()).getJSONArray("tenants_jsondata");
        assertEquals(1, contacts.length());
        assertEquals(member, contacts.getJSONObject(0).getString("phonenumber"));
        assertEquals("Arusha", contacts.getJSONObject(0).getString("clusterName"));
    }

    @Test
    public void joinSmsIgnoresOtherMessagesBadNamesAndUnknownGroups() throws Exception {
        String userid = TestSupport.signIn(app, TestSupport.newPhone())[7];
        api.registerGroup("Arusha", userid).blockingFirst();
        String member = TestSupport.newPhone();

        // Wrong first word, no name, a name with a hyphen, and a name that only begins with an
        // existing group's name each start no service.
        for (String text : new String[]{"Habari ARUSHA", "Jiunge", "Jiunge dar-es", "Jiunge ARUSHAMJINI"}) {
            SmsRadioStandIn.deliver(app, "+" + member, text);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(text, shadowOf(app).getNextStartedService());
        }
        // A valid name for a group that does not exist still starts the service, but the service
        // adds no one.
        SmsRadioStandIn.deliver(app, "+" + member, "Jiunge Mbeya");
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(SmsJoinGroupService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        assertEquals("{\"tenants_jsondata\":[]}", api.getAllTenants("t", userid).blockingFirst());
    }

    /**
     * Keeps outbox entries for the given phones as "phone: text" strings in outbox order, dropping
     * all other numbers, such as the Wageni contact.
     */
    private List<String> outboxFor(String... phones) {
        List<String> wanted = List.of(phones);
        return backend.outbox.stream().filter(sms -> wanted.contains(sms.phone))
                .map(BackendStandIn.Sms::toString).collect(Collectors.toList());
    }
}
