/*
 * Keeps an in-memory copy of a query's children in step with the database and feeds it to a list
 * view. The listener registered in the constructor inserts, replaces and removes entries in two
 * parallel lists, models and keys, which always change together at the same index, and each change
 * calls notifyDataSetChanged so the view redraws. getView reuses a recycled row when one is given,
 * otherwise inflates the layout, and hands the model at that position to the subclass's
 * populateView.
 */
package com.syledor.syledor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that mirrors the children of a database reference: each child is read as a
 * modelClass instance, kept in the reference's order, and shown in a row inflated from layout.
 * Subclasses bind a row in populateView.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private final Class<T> modelClass;
    private final int layout;
    private final LayoutInflater inflater;
    /**
     * The key at index i names the child whose value is at models index i; keys is how the change
     * and removal callbacks find a child's slot.
     */
    private final List<T> models = new ArrayList<T>();
    private final List<String> keys = new ArrayList<String>();

    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity) {
        this.modelClass = modelClass;
        this.layout = layout;
        this.inflater = activity.getLayoutInflater();

        ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                T model = dataSnapshot.getValue(FirebaseListAdapter.this.modelClass);
                // previousChildName is the key of the sibling just before the new child, or null
                // when it comes first, so the child goes right after that sibling: with keys [a,
                // b] and previous "a" the index is 1, giving [a, new, b]. A previous key not in
                // the list makes indexOf return -1, so the index becomes 0.
                int index = previousChildName == null ? 0 : keys.indexOf(previousChildName) + 1;
                models.add(index, model);
                keys.add(index, dataSnapshot.getKey());
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // A key that is not in the list gives -1, and the event is ignored.
                int index = keys.indexOf(dataSnapshot.getKey());
                if (index >= 0) {
                    models.set(index, dataSnapshot.getValue(FirebaseListAdapter.this.modelClass));
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = keys.indexOf(dataSnapshot.getKey());
                if (index >= 0) {
                    models.remove(index);
                    keys.remove(index);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it shifts whenever rows are inserted or removed above
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing parent with false gives the row the parent's layout params without adding
            // it, because the list view attaches it.
            view = inflater.inflate(layout, parent, false);
        }
        populateView(view, models.get(position));
        return view;
    }

    /**
     * Binds one model to a row inflated from the layout given to the constructor.
     */
    protected abstract void populateView(View view, T model);
}
