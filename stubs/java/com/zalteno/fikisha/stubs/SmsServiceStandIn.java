package com.zalteno.fikisha.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * STAND-IN for the device's SMS service ("isms"), which Robolectric's host lacks: without it
 * SmsManager.getDefault().divideMessage throws "Sms is not supported". With it installed the app's
 * own SmsManager calls run unchanged and Robolectric's ShadowSmsManager records what is sent.
 */
public class SmsServiceStandIn extends ISms.Default {

    /** Registers the service; call it in each test that sends SMS (Robolectric resets services). */
    public static void install() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStandIn());
    }

    /** One SIM, subscription 1. */
    @Override
    public int getPreferredSmsSubscription() {
        return 1;
    }

    @Override
    public IBinder asBinder() {
        return ServiceManager.getService("isms");
    }
}
