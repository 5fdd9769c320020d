// Stand-in for the Firebase Realtime Database SDK, whose server can't be had here: it keeps the
// whole tree as JSON in "firebase-database.json" under the running app's own files folder.
package com.google.firebase.database;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseDatabase {

    private final File file;

    private FirebaseDatabase(File file) {
        this.file = file;
    }

    /**
     * Builds a new object on each call, unlike Firebase, which returns one shared instance.
     */
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-database.json"));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(file, path);
    }
}
