/*
 * Carries the two scheduled rides of one week day, a morning ride and an afternoon ride, across
 * Android component boundaries as a Parcelable. Each ride has a ScheduledRide, origin and
 * destination country and state strings, a campus list and a location index list, and the two sets
 * of fields follow the same layout. Callers fill an instance either through the full constructor
 * or through the no-argument constructor plus setters. writeToParcel and the Parcel constructor
 * must read and write the fourteen fields in the same order, because a Parcel holds only a flat
 * sequence of values with no field names.
 */
package com.syledor.syledor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Class that will store data of the rides for a week day
 */

public class WeekDayScheduleData implements Parcelable{
    /**
     * Written as a nested Parcelable, so it may be null; a null ride is written as a null marker
     * and read back as null.
     */
    ScheduledRide morningRide;
    String morningRideOrigLocCountry;
    String morningRideOrigLocState;
    String morningRideDestLocCountry;
    String morningRideDestLocState;
    /**
     * The campus and location index lists may be null: writeStringList records a null list and
     * createStringArrayList returns null for it; any non-null list comes back as an ArrayList,
     * whatever List type was stored.
     */
    List<String> morningRideCampus;
    List<String> morningRideLocationIndexes;
    ScheduledRide afternoonRide;
    String afternoonRideOrigLocCountry;
    String afternoonRideOrigLocState;
    String afternoonRideDestLocCountry;
    String afternoonRideDestLocState;
    List<String> afternoonRideCampus;
    List<String> afternoonRideLocationIndexes;

    /**
     * Leaves every field null until the setters are called, so readers must handle null rides,
     * strings and lists.
     */
    public WeekDayScheduleData() {
    }

    /**
     * Stores the passed list references as they are, without copying, so later changes the caller
     * makes to those lists also show up in this object.
     */
    public WeekDayScheduleData(ScheduledRide morningRide, String morningRideOrigLocCountry, String morningRideOrigLocState, String morningRideDestLocCountry, String morningRideDestLocState, List<String> morningRideCampus, List<String> morningRideLocationIndexes, ScheduledRide afternoonRide, String afternoonRideOrigLocCountry, String afternoonRideOrigLocState, String afternoonRideDestLocCountry, String afternoonRideDestLocState, List<String> afternoonRideCampus, List<String> afternoonRideLocationIndexes) {
        this.morningRide = morningRide;
        this.morningRideOrigLocCountry = morningRideOrigLocCountry;
        this.morningRideOrigLocState = morningRideOrigLocState;
        this.morningRideDestLocCountry = morningRideDestLocCountry;
        this.morningRideDestLocState = morningRideDestLocState;
        this.morningRideCampus = morningRideCampus;
        this.morningRideLocationIndexes = morningRideLocationIndexes;
        this.afternoonRide = afternoonRide;
        this.afternoonRideOrigLocCountry = afternoonRideOrigLocCountry;
        this.afternoonRideOrigLocState = afternoonRideOrigLocState;
        this.afternoonRideDestLocCountry = afternoonRideDestLocCountry;
        this.afternoonRideDestLocState = afternoonRideDestLocState;
        this.afternoonRideCampus = afternoonRideCampus;
        this.afternoonRideLocationIndexes = afternoonRideLocationIndexes;
    }

    /**
     * Reads back in exactly the order writeToParcel writes: morning ride, its four location
     * strings and two lists, then the same seven values for the afternoon. Moving, adding or
     * removing one read here without the matching write would shift every later value into the
     * wrong field. ScheduledRide's class loader is passed so the nested ride class can be found
     * while unparcelling.
     */
    protected WeekDayScheduleData(Parcel in) {
        morningRide = in.readParcelable(ScheduledRide.class.getClassLoader());
        morningRideOrigLocCountry = in.readString();
        morningRideOrigLocState = in.readString();
        morningRideDestLocCountry = in.readString();
        morningRideDestLocState = in.readString();
        morningRideCampus = in.createStringArrayList();
        morningRideLocationIndexes = in.createStringArrayList();
        afternoonRide = in.readParcelable(ScheduledRide.class.getClassLoader());
        afternoonRideOrigLocCountry = in.readString();
        afternoonRideOrigLocState = in.readString();
        afternoonRideDestLocCountry = in.readString();
        afternoonRideDestLocState = in.readString();
        afternoonRideCampus = in.createStringArrayList();
        afternoonRideLocationIndexes = in.createStringArrayList();
    }

    /**
     * Android finds this public static field by name to rebuild instances from a Parcel;
     * createFromParcel goes through the protected Parcel constructor.
     */
    public static final Creator<WeekDayScheduleData> CREATOR = new Creator<WeekDayScheduleData>() {
        @Override
        public WeekDayScheduleData createFromParcel(Parcel in) {
            return new WeekDayScheduleData(in);
        }

        @Override
        public WeekDayScheduleData[] newArray(int size) {
            // Returns an array of nulls of the requested size; the framework fills it in.
            return new WeekDayScheduleData[size];
        }
    };

    public ScheduledRide getMorningRide() {
        return morningRide;
    }

    public void setMorningRide(ScheduledRide morningRide) {
        this.morningRide = morningRide;
    }

    public String getMorningRideOrigLocCountry() {
        return morningRideOrigLocCountry;
    }

    public void setMorningRideOrigLocCountry(String morningRideOrigLocCountry) {
        this.morningRideOrigLocCountry = morningRideOrigLocCountry;
    }

    public String getMorningRideOrigLocState() {
        return morningRideOrigLocState;
    }

    public void setMorningRideOrigLocState(String morningRideOrigLocState) {
        this.morningRideOrigLocState = morningRideOrigLocState;
    }

    public String getMorningRideDestLocCountry() {
        return morningRideDestLocCountry;
    }

    public void setMorningRideDestLocCountry(String morningRideDestLocCountry) {
        this.morningRideDestLocCountry = morningRideDestLocCountry;
    }

    public String getMorningRideDestLocState() {
        return morningRideDestLocState;
    }

    public void setMorningRideDestLocState(String morningRideDestLocState) {
        this.morningRideDestLocState = morningRideDestLocState;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object's state.
     */
    public List<String> getMorningRideCampus() {
        return morningRideCampus;
    }

    public void setMorningRideCampus(List<String> morningRideCampus) {
        this.morningRideCampus = morningRideCampus;
    }

    public List<String> getMorningRideLocationIndexes() {
        return morningRideLocationIndexes;
    }

    public void setMorningRideLocationIndexes(List<String> morningRideLocationIndexes) {
        this.morningRideLocationIndexes = morningRideLocationIndexes;
    }

    public ScheduledRide getAfternoonRide() {
        return afternoonRide;
    }

    public void setAfternoonRide(ScheduledRide afternoonRide) {
        this.afternoonRide = afternoonRide;
    }

    public String getAfternoonRideOrigLocCountry() {
        return afternoonRideOrigLocCountry;
    }

    public void setAfternoonRideOrigLocCountry(String afternoonRideOrigLocCountry) {
        this.afternoonRideOrigLocCountry = afternoonRideOrigLocCountry;
    }

    public String getAfternoonRideOrigLocState() {
        return afternoonRideOrigLocState;
    }

    public void setAfternoonRideOrigLocState(String afternoonRideOrigLocState) {
        this.afternoonRideOrigLocState = afternoonRideOrigLocState;
    }

    public String getAfternoonRideDestLocCountry() {
        return afternoonRideDestLocCountry;
    }

    public void setAfternoonRideDestLocCountry(String afternoonRideDestLocCountry) {
        this.afternoonRideDestLocCountry = afternoonRideDestLocCountry;
    }

    public String getAfternoonRideDestLocState() {
        return afternoonRideDestLocState;
    }

    public void setAfternoonRideDestLocState(String afternoonRideDestLocState) {
        this.afternoonRideDestLocState = afternoonRideDestLocState;
    }

    public List<String> getAfternoonRideCampus() {
        return afternoonRideCampus;
    }

    public void setAfternoonRideCampus(List<String> afternoonRideCampus) {
        this.afternoonRideCampus = afternoonRideCampus;
    }

    public List<String> getAfternoonRideLocationIndexes() {
        return afternoonRideLocationIndexes;
    }

    public void setAfternoonRideLocationIndexes(List<String> afternoonRideLocationIndexes) {
        this.afternoonRideLocationIndexes = afternoonRideLocationIndexes;
    }

    /**
     * Zero means the parcelled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract read by the Parcel constructor, and any new field has to be
     * appended at the same position on both sides. The flags are passed on to each nested
     * ScheduledRide.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(morningRide, flags);
        parcel.writeString(morningRideOrigLocCountry);
        parcel.writeString(morningRideOrigLocState);
        parcel.writeString(morningRideDestLocCountry);
        parcel.writeString(morningRideDestLocState);
        parcel.writeStringList(morningRideCampus);
        parcel.writeStringList(morningRideLocationIndexes);
        // The afternoon block mirrors the morning block field for field.
        parcel.writeParcelable(afternoonRide, flags);
        parcel.writeString(afternoonRideOrigLocCountry);
        parcel.writeString(afternoonRideOrigLocState);
        parcel.writeString(afternoonRideDestLocCountry);
        parcel.writeString(afternoonRideDestLocState);
        parcel.writeStringList(afternoonRideCampus);
        parcel.writeStringList(afternoonRideLocationIndexes);
    }
}
