// Stand-in for firebase-database's DatabaseException (not served here).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) { super(message); }
}
