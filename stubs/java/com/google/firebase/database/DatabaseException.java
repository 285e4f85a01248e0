// Stand-in for Firebase's Realtime Database client (in-memory), written for this project.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
