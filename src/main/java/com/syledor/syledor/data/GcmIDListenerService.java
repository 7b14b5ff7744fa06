package com.syledor.syledor.data;

import com.syledor.syledor.R;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;

public class GcmIDListenerService extends InstanceIDListenerService{
    @Override
    public void onTokenRefresh() {
        // Request a new token for the configured sender id
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            // The new token is stored at notifIds/<uid> of the signed-in member, where the chat and
            // the feed read it to send pushes. An IOException is only printed and is not retried.
            String token = instanceID.getToken(getApplicationContext().getString(R.string.gcm_MydefaultSenderId),
                    "GCM", null);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                FirebaseDatabase.getInstance().getReference().child("notifIds").child(user.getUid()).setValue(token);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
