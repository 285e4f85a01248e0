// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
// The in-memory tree never cancels a listener, so no error is ever made; FirebaseUI names the type.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
