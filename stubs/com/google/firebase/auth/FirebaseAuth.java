/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, a sign-in service, not served
 * here): e-mail and password accounts held in the process, and the signed-in user.
 *
 * - createUserWithEmailAndPassword makes an account with a new uid and signs it in;
 *   signInWithEmailAndPassword signs an existing account in. The account and the current user change
 *   at once; the returned task is already settled and its listeners run on the main looper.
 * - A task fails with a FirebaseAuthException whose message says why, and the current user stays as
 *   it was: e-mail or password empty, no name before or no domain after "@" in the e-mail, a password
 *   of fewer than 6 characters (on creation), an e-mail already in use (on creation), no account for
 *   the e-mail, a wrong password. E-mail addresses are compared and kept in lower case.
 * - Auth-state listeners are called on the main looper once when added, then after every change of
 *   the signed-in user (sign-in of another user, sign-out), until removeAuthStateListener drops them.
 * - FirebaseApp.resetForTests() (or resetForTests() here) forgets accounts, user and listeners.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTask;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Accounts by lower-case e-mail; each holds the user and its password. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<AuthStateListener>();

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets every account, signs out and drops the auth-state listeners. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.accounts.clear();
            INSTANCE.currentUser = null;
            INSTANCE.listeners.clear();
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        StandInTask<AuthResult> task = new StandInTask<AuthResult>();
        FirebaseAuthException error = checkFields(email, password);
        FirebaseUser user = null;
        if (error == null && password.length() < 6) {
            error = new FirebaseAuthException("The password is too weak: it needs at least 6 characters.");
        }
        if (error == null) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            synchronized (this) {
                if (accounts.containsKey(key)) {
                    error = new FirebaseAuthException("The e-mail address is already used by another account.");
                } else {
                    user = new FirebaseUser(newUid(), key);
                    accounts.put(key, new Account(user, password));
                }
            }
        }
        return finish(task, user, error);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        StandInTask<AuthResult> task = new StandInTask<AuthResult>();
        FirebaseAuthException error = checkFields(email, password);
        FirebaseUser user = null;
        if (error == null) {
            Account account;
            synchronized (this) {
                account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
            }
            if (account == null) {
                error = new FirebaseAuthException("There is no account with this e-mail address.");
            } else if (!account.password.equals(password)) {
                error = new FirebaseAuthException("The password is wrong.");
            } else {
                user = account.user;
            }
        }
        return finish(task, user, error);
    }

    private static FirebaseAuthException checkFields(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return new FirebaseAuthException("The e-mail address and the password must not be empty.");
        }
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+")) {
            return new FirebaseAuthException("The e-mail address is badly formatted.");
        }
        return null;
    }

    private Task<AuthResult> finish(StandInTask<AuthResult> task, FirebaseUser user, FirebaseAuthException error) {
        if (error != null) {
            task.setException(error);
            return task;
        }
        setCurrentUser(user);
        task.setResult(new AuthResult() {
        });
        return task;
    }

    private void setCurrentUser(FirebaseUser user) {
        FirebaseUser before;
        synchronized (this) {
            before = currentUser;
            currentUser = user;
        }
        if (before != user) {
            for (AuthStateListener l : listeners) {
                notifyListener(l);
            }
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        StandInTask.postToMain(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
