/*
 * Stand-in for com.google.firebase.database.DatabaseException (firebase-database, not served here):
 * thrown by the in-memory database stand-in for a path with a forbidden character and for a value
 * that cannot be mapped to or from the requested class.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
