/*
 * Serializable holder for one scheduled ride together with origin and destination country and
 * state, a list of campus entries, a week day, a ride date and a list of location index strings.
 * It is built by one of three constructors: an empty one, one that copies arrays into fresh lists,
 * and one that keeps the given lists as they are. After that every field is read and replaced
 * through plain getters and setters with no validation.
 */
package com.syledor.syledor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SingleScheduleData implements Serializable {

    private ScheduledRide ride;
    private String origLocCountry;
    private String origLocState;
    private String destLocCountry;
    private String destLocState;
    private List<String> campus;
    private int weekDay;
    private String rideDate;
    private List<String> locationIndexes;

    /**
     * Leaves every reference field null and weekDay 0, so callers must set campus and
     * locationIndexes before using the lists.
     */
    public SingleScheduleData(){

    }

    /**
     * Both arrays must be non-null because their length is read; each element, null included, is
     * copied in order into a new ArrayList, so later writes to the arrays do not reach this
     * object.
     */
    public SingleScheduleData(ScheduledRide ride, String origLocCountry, String origLocState, String destLocCountry,
                              String destLocState, String[] campus, int weekDay, String rideDate, String[] locationIndexes) {
        this.ride = ride;
        this.origLocCountry = origLocCountry;
        this.origLocState = origLocState;
        this.destLocCountry = destLocCountry;
        this.destLocState = destLocState;
        this.campus = new ArrayList<>();
        this.weekDay = weekDay;
        this.rideDate = rideDate;
        this.locationIndexes = new ArrayList<>();
        for (int i = 0; i<campus.length; i++) {
            this.campus.add(campus[i]);
        }
        for (int i = 0; i<locationIndexes.length; i++) {
            this.locationIndexes.add(locationIndexes[i]);
        }
    }

    /**
     * Stores the given lists themselves, so the caller and this object share them and a change on
     * either side shows on both; null lists are kept as null.
     */
    public SingleScheduleData(ScheduledRide ride, String origLocCountry, String origLocState, String destLocCountry,
                              String destLocState, List<String> campus, int weekDay, String rideDate, List<String> locationIndexes) {
        this.ride = ride;
        this.origLocCountry = origLocCountry;
        this.origLocState = origLocState;
        this.destLocCountry = destLocCountry;
        this.destLocState = destLocState;
        this.campus = campus;
        this.weekDay = weekDay;
        this.rideDate = rideDate;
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

    /**
     * Returns the live list, not a copy, so adding to it changes this object.
     */
    public List<String> getCampus() {
        return campus;
    }

    public void setCampus(List<String> campus) {
        this.campus = campus;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    public String getRideDate() {
        return rideDate;
    }

    public void setRideDate(String rideDate) {
        this.rideDate = rideDate;
    }

    public List<String> getLocationIndexes() {
        return locationIndexes;
    }

    public void setLocationIndexes(List<String> locationIndexes) {
        this.locationIndexes = locationIndexes;
    }
}
