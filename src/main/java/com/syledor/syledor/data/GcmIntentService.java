/*
 * Turns a push handed over by GcmBroadcastReceiver into a notification. For a non-null intent,
 * onHandleIntent reads the body extra, registers the channel first on Android O and later, posts
 * the notification, and then releases the receiver's wake lock.
 */
package com.syledor.syledor.data;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syledor.syledor.R;
import com.syledor.syledor.app.GcmBroadcastReceiver;

/**
 * Shows a push handed over by GcmBroadcastReceiver as a notification, with the text in
 * "gcm.notification.body", then releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {
    static final String CHANNEL_ID = "syledor_push";
    /**
     * With one fixed id, each new push replaces the notification still on screen instead of adding
     * another.
     */
    static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String body = intent.getStringExtra("gcm.notification.body");
        if (body != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating one that already exists is harmless, so
            // this runs on every push.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setAutoCancel(true);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        // Runs even when the body is missing, so the wake lock is released for every non-null
        // intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
