/*
 * Hands out Firebase Realtime Database references under one root reference taken once when the
 * class loads. Each getter builds a child path from that root, such as users or comments/userId,
 * and returns null instead of a reference when the root is null.
 */
package com.syledor.syledor.services;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Static class to store all refs by using statics.
 */

public class FirebaseService {
    /**
     * Obtained during class initialisation, so the first use of this class needs the default
     * Firebase app already set up.
     */
    private static DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    private static String FirebaseServiceName = "FirebaseService";

    public static DatabaseReference getRootRef(){
        if (ref != null){
            return ref;
        }
        else {
            Log.wtf(FirebaseServiceName, "Ref is null");
        }

        return null;
    }

    public static DatabaseReference getUsers(){
        if (ref != null){
            return ref.child("users");
        }
        else {
            Log.wtf(FirebaseServiceName, "Ref is null");
        }

        return null;
    }

    /**
     * For a userID of u1 this returns the reference at comments/u1.
     */
    public static DatabaseReference getComments(String userID){
        if (ref != null){
            return ref.child("comments").child(userID);
        }
        else {
            Log.wtf(FirebaseServiceName, "Ref is null");
        }

        return null;
    }


    /**
     * userId must not be null, since isEmpty is called on it. An empty id is logged and gives
     * null; a null root with a non-empty id also gives null, without a log entry.
     */
    public static DatabaseReference getUser(String userId){
        if (ref != null && !userId.isEmpty()){
            return ref.child("users").child(userId);
        }
        else if(userId.isEmpty()) {
            Log.wtf("FirebaseService", "The ID is empty");
        }

        return null;
    }

    public static DatabaseReference getUsersData(){
        if (ref != null){
            return ref.child("usersdata");
        }
        else {
            Log.wtf(FirebaseServiceName, "Ref is null");
        }

        return null;
    }

    /**
     * Builds userdata/userId, a separate node name from usersdata used by getUsersData.
     */
    public static DatabaseReference getUserData(String userId){
        if(ref != null){
            return ref.child("userdata").child(userId);
        }
        else{
            Log.wtf(FirebaseServiceName, "");
        }

        return null;
    }

}
