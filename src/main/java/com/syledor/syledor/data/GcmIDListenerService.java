package com.syledor.syledor.data;

import android.content.Intent;

import com.syledor.syledor.adapters.RegistrationIntentService;
import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmIDListenerService extends InstanceIDListenerService{
    /**
     * Same job as app/MyInstanceIDService, the listener the manifest registers: the new token for
     * the configured sender id is fetched and stored by RegistrationIntentService.
     */
    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
