/*
 * Bundles a ScheduledRide with the place data attached to it: origin and destination country and
 * state, a list of campus values, a part-of-day value and a list of location indexes. It only
 * stores these values. The array constructor copies both arrays into new lists. The list
 * constructor and the setters keep the lists they are given, and the getters return the stored
 * lists themselves, so changes made through any of those references show in the object.
 */
package com.syledor.syledor.data;

import java.util.ArrayList;
import java.util.List;

public class IndexControlComponent {
    private ScheduledRide ride;
    private String origLocCountry, origLocState, destLocCountry, destLocState;
    private List<String> campus;
    private String partOfDay;
    private List<String> locationIndexes;

    /**
     * Leaves every field null, for code that fills the object through setters.
     */
    public IndexControlComponent(){}

    /**
     * Neither array may be null, since their lengths are read; an empty array gives an empty list.
     */
    public IndexControlComponent(ScheduledRide ride, String origLocCountry, String origLocState, String destLocCountry, String destLocState, String[] campus, String partOfDay, String[] locationIndexes){
        this.ride = ride;
        this.origLocCountry = origLocCountry;
        this.origLocState = origLocState;
        this.destLocCountry = destLocCountry;
        this.destLocState = destLocState;
        this.campus = new ArrayList<>();
        this.partOfDay = partOfDay;
        this.locationIndexes = new ArrayList<>();
        // Here campus and locationIndexes are the array parameters, which hide the fields of the
        // same names; the copies go into this.campus and this.locationIndexes.
        for(int i=0; i < campus.length; i++){
            this.campus.add(campus[i]);
        }
        for(int i=0; i < locationIndexes.length; i++){
            this.locationIndexes.add(locationIndexes[i]);
        }
    }

    /**
     * Stores the given lists without copying, so the caller's later changes to them show up here,
     * and a null list stays null.
     */
    public IndexControlComponent(ScheduledRide ride, String origLocCountry, String origLocState, String destLocCountry, String destLocState, List<String> campus, String partOfDay, List<String> locationIndexes){
        this.ride = ride;
        this.origLocCountry = origLocCountry;
        this.origLocState = origLocState;
        this.destLocCountry = destLocCountry;
        this.destLocState = destLocState;
        this.campus = campus;
        this.partOfDay = partOfDay;
        this.locationIndexes = locationIndexes;
    }

    public ScheduledRide getRide() {
        return ride;
    }

    public void setRide(ScheduledRide ride) {
        this.ride = ride;
    }

    public String getOrigLocCountry() {
        return origLocCountry;
    }

    public void setOrigLocCountry(String origLocCountry) {
        this.origLocCountry = origLocCountry;
    }

    public String getOrigLocState() {
        return origLocState;
    }

    public void setOrigLocState(String origLocState) {
        this.origLocState = origLocState;
    }

    public String getDestLocCountry() {
        return destLocCountry;
    }

    public void setDestLocCountry(String destLocCountry) {
        this.destLocCountry = destLocCountry;
    }

    public String getDestLocState() {
        return destLocState;
    }

    public void setDestLocState(String destLocState) {
        this.destLocState = destLocState;
    }

    public List<String> getCampus() {
        return campus;
    }

    public void setCampus(List<String> campus) {
        this.campus = campus;
    }

    public String getPartOfDay() {
        return partOfDay;
    }

    public void setPartOfDay(String partOfDay) {
        this.partOfDay = partOfDay;
    }

    public List<String> getLocationIndexes() {
        return locationIndexes;
    }

    public void setLocationIndexes(List<String> locationIndexes) {
        this.locationIndexes = locationIndexes;
    }
}
