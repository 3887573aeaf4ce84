// Stand-in for com.google.firebase.database.DatabaseError (firebase-database is not served). The
// in-process database never fails, so none is ever made; listeners receive null.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
