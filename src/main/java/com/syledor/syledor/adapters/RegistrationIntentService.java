package com.syledor.syledor.adapters;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.syledor.syledor.R;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;

/**
 * Gets this install's push token for the app's sender id and stores it at notifIds/<uid>, where
 * the chat and the feed read it to send pushes to the signed-in member.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_MydefaultSenderId), "GCM", null);
            FirebaseDatabase.getInstance().getReference().child("notifIds").child(currentUser.getUid()).setValue(token);
        } catch (IOException e) {
            Log.e(TAG, "No push token", e);
        }
    }
}
