/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage, a file server, not
 * served here): the bytes of each stored object held in the process by path, in the one bucket that
 * FirebaseApp.getInstance().getOptions().getStorageBucket() names. Uploads (putBytes) and deletes go
 * through StorageReference; FirebaseImageLoader reads the bytes for Glide.
 * FirebaseApp.resetForTests() (or resetForTests() here) forgets every stored object.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Forgets every stored object. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.objects.clear();
        }
    }

    String getBucket() {
        return FirebaseApp.getInstance().getOptions().getStorageBucket();
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** "gs://<bucket>" or "gs://<bucket>/<path>"; the bucket must be the app's. */
    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://" + getBucket();
        if (url == null || !(url.equals(prefix) || url.startsWith(prefix + "/"))) {
            throw new IllegalArgumentException("The URL " + url + " does not name the bucket " + getBucket());
        }
        return getReference().child(url.substring(prefix.length()));
    }

    synchronized void store(String path, byte[] bytes) {
        objects.put(path, bytes.clone());
    }

    synchronized byte[] load(String path) {
        byte[] bytes = objects.get(path);
        return bytes == null ? null : bytes.clone();
    }

    synchronized boolean remove(String path) {
        return objects.remove(path) != null;
    }
}
