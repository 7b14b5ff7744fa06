/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served here).
 * The in-memory database never refuses a read or a write, so it never hands one out itself.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
