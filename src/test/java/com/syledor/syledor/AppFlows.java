package com.syledor.syledor;

import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.authentication.IntroLoginActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the tests: clean stand-ins, the main looper, and a member made through the sign-in screen. */
public final class AppFlows {

    private AppFlows() {
    }

    public static void reset() {
        FirebaseApp.resetForTests();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account on IntroLoginActivity as a member would; returns the new member's uid. */
    public static String signUp(String email, String password) {
        FirebaseAuth.getInstance().signOut();
        IntroLoginActivity login = Robolectric.buildActivity(IntroLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_create_account).performClick();
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** What the database holds at the path, read once as the app reads it. */
    public static DataSnapshot snap(String path) {
        final DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }
}
