/*
 * Checks two push flows under Robolectric. An incoming push broadcast must end in one
 * notification, and the wake lock taken for it must be released. A token refresh must write the
 * install's token under notifIds/<uid> for the signed-in member. Robolectric only records the
 * services the app starts, so run() and buildService drive them by hand. Results are polled
 * through waitFor and stored().
 */
package com.syledor.syledor.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.syledor.syledor.AppFlows;
import com.syledor.syledor.adapters.RegistrationIntentService;
import com.syledor.syledor.app.MyInstanceIDService;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.GcmIDListenerService;
import com.syledor.syledor.data.GcmIntentService;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Callable;

/** Issue 10's push jobs: a push shown as a notification, and the token stored at notifIds/<uid>. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app;

    @Before
    public void setUp() {
        AppFlows.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Tries up to 2000 times, calling AppFlows.idle() before each check and sleeping 10 ms after a
     * false one, so it fails only after at least 20 seconds of sleeping.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            AppFlows.idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs an IntentService the way the system would for a started intent. */
    static <T extends IntentService> void run(Class<T> type, Intent started) {
        // getNextStartedService hands back whatever start came next, so this makes the test fail
        // on an unexpected service instead of running the wrong class on it.
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(type, started).create().startCommand(0, 1);
    }

    @Test
    public void aPushIsShownAsANotificationAndTheWakeLockReleased() throws Exception {
        // The package category and setPackage keep the broadcast within this app's own receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("gcm.notification.body", "Beto aceptó tu ride");
        // Exactly one receiver must match, so only one handler gets the push.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(push, 0).size());
        app.sendOrderedBroadcast(push, null);
        AppFlows.idle();
        // The receiver is expected to hold a wake lock by now; it is kept so that its release can
        // be awaited.
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        run(GcmIntentService.class, shadowOf(app).getNextStartedService());
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting on the lock rather than on the notification ties the check to the end of the
        // service's work.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !wakeLock.isHeld();
            }
        });
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Beto aceptó tu ride", shadowOf(shown).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
    }

    /**
     * Reads notifIds/<uid> once; the array carries the value out of the listener. A missing value
     * or a cancelled read leaves null.
     */
    static String stored(String uid) {
        final String[] stored = new String[1];
        FirebaseDatabase.getInstance().getReference().child("notifIds").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored[0] = (String) snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        AppFlows.idle();
        return stored[0];
    }

    @Test
    public void aRefreshedTokenIsStoredForTheSignedInMember() throws Exception {
        final String uid = AppFlows.signUp("ana@tec.mx", "secreto1");
        // Signing up is expected to start the registration service; consuming that intent here
        // keeps it from being returned at the later getNextStartedService.
        Intent atSignIn = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), atSignIn.getComponent().getClassName());
        // The test relies on every later request with this sender id giving this same token.
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_MydefaultSenderId), "GCM", null);

        Robolectric.buildService(GcmIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        assertEquals(token, stored(uid));
        // With the first write removed, the wait below passes only if the second path writes the
        // token again.
        FirebaseDatabase.getInstance().getReference().child("notifIds").child(uid).removeValue();
        Robolectric.buildService(MyInstanceIDService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        run(RegistrationIntentService.class, shadowOf(app).getNextStartedService());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return token.equals(stored(uid));
            }
        });
    }
}
