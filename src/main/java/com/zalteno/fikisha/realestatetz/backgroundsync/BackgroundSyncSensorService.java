package com.zalteno.fikisha.realestatetz.backgroundsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The app's background sync service, a placeholder: MainActivity starts it when resumed and
 * stops it when paused or destroyed, and it does no work of its own. It asks to be restarted if
 * the system stops it, and it cannot be bound.
 */
public class BackgroundSyncSensorService extends Service {

    private static final String TAG = "BackgroundSyncService";

    public BackgroundSyncSensorService() {
        super();
    }

    /**
     * Used by MainActivity only to name this class in its start and stop intents.
     */
    public BackgroundSyncSensorService(Context applicationContext) {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStartCommand");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
