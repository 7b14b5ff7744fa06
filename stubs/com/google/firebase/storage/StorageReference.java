/*
 * Stand-in for com.google.firebase.storage.StorageReference (firebase-storage, not served here): a
 * path in the bucket of the FirebaseStorage stand-in. putBytes uploads on the main looper (see
 * UploadTask); delete and getBytes act at once and return settled tasks whose listeners run on the
 * main looper; both fail with a FirebaseException when nothing is stored at the path.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandInTask;

public class StorageReference {

    private final FirebaseStorage storage;
    /** The path without a leading "/", "" for the bucket's root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    FirebaseStorage getStorage() {
        return storage;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                p.append(p.length() == 0 ? "" : "/").append(part);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    /** The path from the bucket's root, starting with "/". */
    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(final byte[] bytes) {
        final UploadTask task = new UploadTask();
        StandInTask.postToMain(new Runnable() {
            @Override
            public void run() {
                task.run(StorageReference.this, bytes);
            }
        });
        return task;
    }

    public Task<Void> delete() {
        StandInTask<Void> task = new StandInTask<Void>();
        if (storage.remove(getPath())) {
            task.setResult(null);
        } else {
            task.setException(notFound());
        }
        return task;
    }

    /** The stored bytes; fails when nothing is stored here or there are more than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        StandInTask<byte[]> task = new StandInTask<byte[]>();
        byte[] bytes = storage.load(getPath());
        if (bytes == null) {
            task.setException(notFound());
        } else if (bytes.length > maxDownloadSizeBytes) {
            task.setException(new FirebaseException("The object at " + getPath() + " is larger than "
                    + maxDownloadSizeBytes + " bytes."));
        } else {
            task.setResult(bytes);
        }
        return task;
    }

    private FirebaseException notFound() {
        return new FirebaseException("No object is stored at " + getPath() + ".");
    }

    @Override
    public String toString() {
        return "gs://" + storage.getBucket() + getPath();
    }
}
