/*
 * Stand-in for com.google.firebase.storage.StorageTask (firebase-storage, not served here): a task of
 * the Storage stand-in whose listener methods return the StorageTask itself, so that
 * addOnFailureListener(..).addOnSuccessListener(..).addOnProgressListener(..) chains as the app
 * writes it. Progress listeners are told on the main looper while the task runs, before it settles.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.StandInTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class StorageTask<ResultT> extends StandInTask<ResultT> {

    private final List<OnProgressListener<? super ResultT>> progressListeners =
            new CopyOnWriteArrayList<OnProgressListener<? super ResultT>>();

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        super.addOnFailureListener(listener);
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Tells every progress listener; called on the main looper while the task runs. */
    void progress(ResultT snapshot) {
        for (OnProgressListener<? super ResultT> l : progressListeners) {
            l.onProgress(snapshot);
        }
    }
}
