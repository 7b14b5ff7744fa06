/*
 * Stand-in for com.firebase.ui.storage.images.FirebaseImageLoader (firebase-ui-storage before 3.0,
 * the Glide 3 form, not served here): a Glide 3 StreamModelLoader<StorageReference> whose fetcher
 * streams the bytes that the FirebaseStorage stand-in holds at the reference's path, so
 * Glide.with(..).using(new FirebaseImageLoader()).load(ref).into(view) shows a stored picture.
 * When nothing is stored there, loadData throws and Glide reports the load as failed.
 */
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference reference, int width, int height) {
        return new StorageFetcher(reference);
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;
        private InputStream stream;

        StorageFetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            // The stand-in's getBytes settles at once, so its result can be read on Glide's thread.
            Task<byte[]> bytes = reference.getBytes(Long.MAX_VALUE);
            if (!bytes.isSuccessful()) {
                FileNotFoundException e = new FileNotFoundException(bytes.getException().getMessage());
                e.initCause(bytes.getException());
                throw e;
            }
            stream = new ByteArrayInputStream(bytes.getResult());
            return stream;
        }

        @Override
        public void cleanup() {
            stream = null;
        }

        @Override
        public String getId() {
            return reference.toString();
        }

        @Override
        public void cancel() {
        }
    }
}
