/*
 * Stand-in for com.google.firebase.FirebaseOptions (firebase-common), which is not served here.
 * It holds the one setting the app reads: the name of the Storage bucket, which
 * FirebaseStorage.getReferenceFromUrl("gs://" + bucket) accepts.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String storageBucket;

    FirebaseOptions(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public String getStorageBucket() {
        return storageBucket;
    }
}
