/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth, not served here): the
 * exception that fails a sign-in or account-creation task of the FirebaseAuth stand-in. getMessage()
 * says what was wrong; getErrorCode() names it (see FirebaseAuth for the codes).
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
