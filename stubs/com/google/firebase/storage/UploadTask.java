// Stand-in for Firebase Storage's UploadTask: after the caller has returned, it copies the URI's
// bytes into the stand-in's storage folder on the main looper, then completes a real Task.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a Task here, unlike Firebase, whose UploadTask is one and can be paused or cancelled.
 */
public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final StorageReference reference, final Uri uri) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot snapshot = new TaskSnapshot(reference);
                File file = reference.file();
                file.getParentFile().mkdirs();
                try (InputStream in = reference.context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
                            listener.onProgress(snapshot);
                        }
                    }
                } catch (Exception e) {
                    file.delete();
                    source.setException(e);
                    return;
                }
                source.setResult(snapshot);
            }
        });
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /**
     * Carries only the reference, unlike Firebase's snapshot, which also reports bytes transferred
     * and total bytes.
     */
    public class TaskSnapshot {

        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }
}
