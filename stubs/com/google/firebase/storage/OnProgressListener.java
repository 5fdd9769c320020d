// Stand-in for Firebase Storage's OnProgressListener: hears an upload's transfer as it goes.
package com.google.firebase.storage;

public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
