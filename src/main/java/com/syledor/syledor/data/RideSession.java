/*
 * Holds one user's ride session: the ride id, country and state, whether the user is the provider,
 * the chat messages as Model objects, and current and destination coordinates with a search
 * radius. The rideID constructor leaves the coordinates at 0.0 and the coordinate constructor
 * leaves rideID null, so which fields are filled depends on how the session was created. Jackson
 * skips unknown JSON properties, and Java serialization of a session also serializes every Model
 * in chats.
 */
package com.syledor.syledor.data;

import com.syledor.syledor.adapters.Model;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * RideSession save what ride a user and provider matched in, as well all their chat.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class RideSession implements Serializable{

    private String rideID;
    private String locCountry;
    private String locState;
    private boolean provider;
    private ArrayList<Model> chats;
    /**
     * These five fields have no access modifier, so other classes in this package can read and
     * write them directly as well as through the getters and setters.
     */
    double currLat;
    double currLon;
    double destLat;
    double destLon;
    double searchRadius;


    /**
     * Only this constructor creates a chat list; the others store whatever list they are given,
     * which may be null.
     */
    public RideSession() {
        this.rideID = null;
        this.locCountry = null;
        this.locState = null;
        this.provider = false;
        this.chats =  new ArrayList<>();
    }

    public RideSession(String rideID, String locCountry, String locState, boolean provider, ArrayList<Model> chats) {
        this.rideID = rideID;
        this.locCountry = locCountry;
        this.locState = locState;
        this.provider = provider;
        this.chats = chats;
    }


    public RideSession(double currLat, double currLon, double destLat, double destLon, double searchRadius, String locCountry, String locState, boolean provider, ArrayList<Model> chats) {
        this.currLat = currLat;
        this.currLon = currLon;
        this.destLat = destLat;
        this.destLon = destLon;
        this.searchRadius = searchRadius;
        this.locCountry = locCountry;
        this.locState = locState;
        this.provider = provider;
        this.chats = chats;
    }

    public String getRideID() {
        return rideID;
    }

    public void setRideID(String rideID) {
        this.rideID = rideID;
    }

    public boolean isProvider() {
        return provider;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public ArrayList<Model> getChats() {
        return chats;
    }

    public void setChats(ArrayList<Model> chats) {
        this.chats = chats;
    }

    /**
     * True when chats is null or has no elements, so it can be called even after setChats(null).
     */
    public boolean modelsEmpty(){
        return (chats == null || chats.size() == 0)? true:false;
    }


    public String getLocCountry() {
        return locCountry;
    }

    public void setLocCountry(String locCountry) {
        this.locCountry = locCountry;
    }

    public String getLocState() {
        return locState;
    }

    public void setLocState(String locState) {
        this.locState = locState;
    }

    public double getCurrLat() {
        return currLat;
    }

    public void setCurrLat(double currLat) {
        this.currLat = currLat;
    }

    public double getCurrLon() {
        return currLon;
    }

    public void setCurrLon(double currLon) {
        this.currLon = currLon;
    }

    public double getDestLat() {
        return destLat;
    }

    public void setDestLat(double destLat) {
        this.destLat = destLat;
    }

    public double getDestLon() {
        return destLon;
    }

    public void setDestLon(double destLon) {
        this.destLon = destLon;
    }

    public double getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }
}
