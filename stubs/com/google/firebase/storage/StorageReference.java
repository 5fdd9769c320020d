// Stand-in for Firebase Storage's StorageReference: a path under the stand-in's storage folder.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    final Context context;
    final File root;
    final String path;

    StorageReference(Context context, File root, String path) {
        this.context = context;
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(context, root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    /** The file that holds this reference's object. */
    File file() {
        return new File(root, path);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // Completes at once with a file URI, unlike Firebase, which asks the server and yields an
        // https download URL.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.<Uri>forException(new FileNotFoundException("Object does not exist at location: " + path));
    }
}
