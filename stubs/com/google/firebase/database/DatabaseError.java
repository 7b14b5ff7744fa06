/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served here).
 * The in-memory database never refuses a read or a write, so it never hands one out itself;
 * fromException lets a caller build one (for instance to drive an onCancelled path).
 */
package com.google.firebase.database;

public class DatabaseError {

    /** The code for an error that came from an exception. */
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, "An exception occurred: " + e.getMessage(), String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
