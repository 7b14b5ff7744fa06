/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served here): the result of
 * the sign-in and account-creation tasks of the FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
