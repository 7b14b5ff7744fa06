/*
 * Runs when the instance ID token is refreshed. It only logs the event and starts
 * RegistrationIntentService with an intent that carries no extras.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.util.Log;

import com.syledor.syledor.adapters.RegistrationIntentService;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {
    private static final String TAG = "MyInstanceIDService";

    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "Refreshing GCM Registration Token");

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
