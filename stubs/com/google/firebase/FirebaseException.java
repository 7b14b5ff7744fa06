/*
 * Stand-in for com.google.firebase.FirebaseException (firebase-common), which is not served here:
 * the checked exception with which the Auth and Storage stand-ins fail their tasks.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
