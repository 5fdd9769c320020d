// Stand-in for the Firebase Storage SDK, whose server can't be had here: it keeps the objects as
// files under the running app's own files folder, in "firebase-storage".
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class FirebaseStorage {

    private final Application app;

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    /**
     * Builds a new object on each call, unlike Firebase, which returns one shared instance.
     */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(ActivityThread.currentApplication());
    }

    public StorageReference getReference() {
        return new StorageReference(app, new File(app.getFilesDir(), "firebase-storage"), "");
    }
}
