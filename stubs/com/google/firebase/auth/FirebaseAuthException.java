/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth, not served here): the
 * exception that fails a sign-in or account-creation task of the FirebaseAuth stand-in. getMessage()
 * says what was wrong (see FirebaseAuth for the cases).
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String message) {
        super(message);
    }
}
