package com.zalteno.fikisha.realestatetz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.zalteno.fikisha.realestatetz.Utils.Common;
import com.zalteno.fikisha.stubs.PaymentGatewayStandIn.Transaction;
import com.zalteno.fikisha.stubs.StandIns;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Test helpers: the stand-ins the app talks to, a signed-in user, and waiting for replies. */
final class TestSupport {

    private static StandIns standIns;
    static Path appControlFile;
    private static final AtomicInteger NEXT_PHONE = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private TestSupport() {
    }

    /** Starts the backend and gateway stand-ins once, on free ports, and points the app at them. */
    static synchronized StandIns standIns() throws Exception {
        if (standIns == null) {
            appControlFile = Files.createTempFile("app-control", ".json");
            Files.copy(StandIns.DEFAULT_APP_CONTROL, appControlFile, StandardCopyOption.REPLACE_EXISTING);
            standIns = StandIns.start(0, 0, appControlFile);
        }
        System.setProperty(Common.API_URL_PROPERTY, standIns.backend.url());
        System.setProperty(Common.PAYMENT_URL_PROPERTY, standIns.gateway.url());
        return standIns;
    }

    /** A phone number no other test has used: 2557 followed by eight digits. */
    static String newPhone() {
        return String.format("2557%08d", NEXT_PHONE.incrementAndGet() % 100000000);
    }

    /** Registers a new account with the backend and saves its session as LoginActivity does. */
    static String[] signIn(Context context, String phone) throws Exception {
        standIns();
        setOnline(context, true);
        String record = Common.getAPI().registerUser("Duka " + phone, phone, "", "Arusha", "secret1").blockingFirst();
        String[] fields = record.split("#", -1);
        context.getSharedPreferences("MyPreferences_002", Context.MODE_PRIVATE).edit()
                .putString("email", fields[0])
                .putString("phonenumber", fields[1])
                .putString("institutionName", fields[2])
                .putString("institutionLogo", fields[3])
                .putString("institutionRegion", fields[4])
                .putString("institutionSubscrptionDate", fields[5])
                .putString("institutionRegStatus", fields[6])
                .putString("userid", fields[7])
                .commit();
        return fields;
    }

    /** Signs a new account in and starts its free trial, so protected screens open. */
    static String[] signInWithTrial(Context context) throws Exception {
        String[] fields = signIn(context, newPhone());
        Common.getAPI().activateTrialSubscription(fields[7]).blockingFirst();
        return fields;
    }

    /**
     * The device's network as a phone reports it: one connected Wi-Fi network (Robolectric's own
     * entries have no type name, which a phone always gives), or none when offline.
     */
    static void setOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.clearAllNetworks();
        if (!online) {
            shadow.setActiveNetworkInfo(null);
            return;
        }
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(1);
        shadow.addNetwork(network, wifi);
        shadow.setActiveNetworkInfo(wifi);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.setNetworkCapabilities(network, capabilities);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens a protected screen as a user does: taps the dashboard view once the subscription reply has landed. */
    static <T extends android.app.Activity> T openFromDashboard(int viewId, Class<T> screen) throws Exception {
        android.app.Activity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        String checking = main.getString(R.string.main_checking_subscription_status);
        android.widget.TextView status = main.findViewById(R.id.textViewSenderIdStatus);
        waitUntil("the subscription check", () -> !checking.contentEquals(status.getText()));
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(viewId).performClick();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text a screen's TextView or EditText shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The payment requests the gateway stand-in has recorded for that phone. */
    static List<Transaction> paymentsFrom(String phone) {
        return standIns.gateway.transactions.values().stream().filter(t -> t.phone.equals(phone)).collect(Collectors.toList());
    }
}
