package com.syledor.syledor.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

/**
 * Hands GCM intents to GcmIntentService while holding a wake lock. The notification body is also
 * shown as a toast.
 */
public class GcmBroadcastReceiver  extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                com.syledor.syledor.data.GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled successfully.
        setResultCode(Activity.RESULT_OK);

        Toast.makeText(context, intent.getStringExtra("gcm.notification.body"), Toast.LENGTH_LONG).show();
    }
}
