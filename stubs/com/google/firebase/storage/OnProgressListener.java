/*
 * Stand-in for com.google.firebase.storage.OnProgressListener (firebase-storage, not served here):
 * told, on the main looper, how far an upload of the Storage stand-in has gone.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
