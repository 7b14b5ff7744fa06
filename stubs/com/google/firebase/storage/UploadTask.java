/*
 * Stand-in for com.google.firebase.storage.UploadTask (firebase-storage, not served here): the upload
 * started by StorageReference.putBytes. It runs on the main looper right after the call that started
 * it (so the listeners the caller chains on at once are all there): it stores the bytes at the
 * reference's path, tells the progress listeners that all bytes are sent, then succeeds.
 */
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;
        private final Uri downloadUrl;

        TaskSnapshot(long bytesTransferred, long totalByteCount, Uri downloadUrl) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.downloadUrl = downloadUrl;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }

    /** Stores the bytes and reports; StorageReference.putBytes posts this to the main looper. */
    void run(StorageReference ref, byte[] bytes) {
        ref.getStorage().store(ref.getPath(), bytes);
        TaskSnapshot done = new TaskSnapshot(bytes.length, bytes.length,
                Uri.parse("https://" + ref.getStorage().getBucket() + ref.getPath()));
        progress(done);
        setResult(done);
    }
}
