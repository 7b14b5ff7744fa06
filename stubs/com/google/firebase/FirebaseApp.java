/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common), which is not served here.
 * One app per process; getOptions() names the Storage bucket that the Storage stand-in serves.
 *
 * Tests: Robolectric keeps static state between tests, and the Database, Auth and Storage stand-ins
 * each hold their data in one instance per process. FirebaseApp.resetForTests() empties all three
 * (the database tree and its listeners, the accounts, the signed-in user and the auth-state
 * listeners, the stored bytes) and drops every callback still waiting on the main looper. The
 * instances themselves stay, so references kept in static fields (FirebaseService) keep working.
 */
package com.google.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private final FirebaseOptions options = new FirebaseOptions("syledor-app.appspot.com");

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    /** Empties the Database, Auth and Storage stand-ins and drops pending callbacks (see the header). */
    public static void resetForTests() {
        StandInTask.dropPendingCallbacks();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        FirebaseStorage.resetForTests();
    }
}
