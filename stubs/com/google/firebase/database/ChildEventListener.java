/*
 * Stand-in for com.google.firebase.database.ChildEventListener (firebase-database, not served here).
 * Called by the in-memory database stand-in on the main looper; previousChildName is the key of the
 * child before this one in the listened order, or null for the first. See FirebaseDatabase.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
