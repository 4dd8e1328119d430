// Stand-in for firebase-database's DatabaseError (not served here); the in-memory tree never cancels a read.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) { this.message = message; }

    public DatabaseException toException() { return new DatabaseException(message); }
}
