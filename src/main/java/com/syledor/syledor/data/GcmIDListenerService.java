package com.syledor.syledor.data;

import com.syledor.syledor.R;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class GcmIDListenerService extends InstanceIDListenerService{
    @Override
    public void onTokenRefresh() {
        // Request a new token for the configured sender id
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            // The new token is not kept or sent anywhere here. An IOException is only printed and
            // is not retried.
            instanceID.getToken(getApplicationContext().getString(R.string.gcm_MydefaultSenderId),
                    "GCM", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
