/*
 * Both buttons lead to authenticate, which checks the fields and calls Firebase Auth to sign in or
 * to create an account. On success, loadOrCreateUser reads users/<uid> once and writes a new
 * record if none exists. It then starts RegistrationIntentService and replaces this activity with
 * NewMainActivity. setBusy brackets the whole path: it turns on before the auth call and turns off
 * only after an auth failure or a cancelled read, since success ends the activity.
 */
package com.syledor.syledor.app.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syledor.syledor.adapters.RegistrationIntentService;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opened by NewMainActivity when nobody is signed in. The member signs in with e-mail and
 * password, or creates an account. A member without a users/<uid> record gets one with the
 * defaults ScheduledRideEditActivity gives a new record, then NewMainActivity opens again, since
 * it finished itself.
 */
public class IntroLoginActivity extends AppCompatActivity {

    EditText emailField;
    EditText passwordField;
    Button signInButton;
    Button createAccountButton;
    ProgressBar progress;
    FirebaseAuth auth;
    /**
     * Root reference; member records are read and written under its users child.
     */
    DatabaseReference ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_login);

        auth = FirebaseAuth.getInstance();
        ref = FirebaseDatabase.getInstance().getReference();

        emailField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
        signInButton = (Button) findViewById(R.id.login_sign_in);
        createAccountButton = (Button) findViewById(R.id.login_create_account);
        progress = (ProgressBar) findViewById(R.id.login_progress);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate(false);
            }
        });
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate(true);
            }
        });
    }

    /**
     * An empty field is marked and nothing is sent.
     */
    private void authenticate(final boolean newAccount) {
        // The e-mail is trimmed, but the password is sent exactly as typed, so leading or trailing
        // spaces count.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty()) {
            emailField.setError(getString(R.string.login_empty_field));
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.login_empty_field));
            return;
        }

        // Disables both buttons while the request runs, so a second tap can't start a parallel
        // sign-in or sign-up.
        setBusy(true);
        Task<AuthResult> task = newAccount
                ? auth.createUserWithEmailAndPassword(email, password)
                : auth.signInWithEmailAndPassword(email, password);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Besides a successful task, a current user is required, because its uid addresses
                // the record read next.
                if (task.isSuccessful() && auth.getCurrentUser() != null) {
                    loadOrCreateUser(auth.getCurrentUser());
                } else {
                    setBusy(false);
                    // The toast names the action that failed: creating an account or signing in.
                    Toast.makeText(IntroLoginActivity.this, getString(newAccount ? R.string.login_create_failed : R.string.login_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadOrCreateUser(final FirebaseUser authUser) {
        // A single read: the record is checked once per sign-in, not watched.
        ref.child("users").child(authUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    List<String> mails = new ArrayList<>();
                    mails.add(authUser.getEmail());
                    // The fixed en-US locale and the UTC calendar give the same yyyy-MM-dd
                    // registration date whatever the device's locale or time zone.
                    SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    String regdate = dateformatter.format(date.getTime());
                    User newuser = new User(authUser.getUid(), 0, "syledor", 0, "", "",
                            mails, 0f, 0, 0, regdate, null);
                    // The write is not awaited; the service start and navigation below go ahead at
                    // once.
                    ref.child("users").child(authUser.getUid()).setValue(newuser);
                }
                // The member's push token is stored at notifIds/<uid>, where the chat and the feed read it.
                startService(new Intent(IntroLoginActivity.this, RegistrationIntentService.class));
                startActivity(new Intent(IntroLoginActivity.this, NewMainActivity.class));
                // Finishing takes the login off the back stack, so Back from the main screen does
                // not return here.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Turns the buttons back on so the member can try again after the read is
                // cancelled.
                setBusy(false);
            }
        });
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!busy);
        createAccountButton.setEnabled(!busy);
    }
}
