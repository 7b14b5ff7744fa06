/*
 * Stand-in for com.google.firebase.database.ValueEventListener (firebase-database, not served here).
 * Called by the in-memory database stand-in on the main looper; see FirebaseDatabase.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
