/*
 * Extends Ride with a weekly schedule: a day of the week, an hour window from fromHour to toHour,
 * a radius and a role. Each constructor hands the ride fields to a matching Ride constructor and
 * then sets the same five schedule fields, so Ride's rules on date, datestr and userId apply
 * unchanged. For parcels, writeToParcel writes Ride's fields first and then the five extras, and
 * the Parcel constructor reads them back in that same order after super(in). Its own CREATOR lets
 * Android rebuild the subclass instead of a plain Ride.
 */
package com.syledor.syledor.data;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/*
* ScheduledRide, by using user ID provider can save rides that accepts passengers in a repeating basis
*
*/
@JsonIgnoreProperties(ignoreUnknown = true)

public class ScheduledRide extends Ride {

    /**
     * Android looks up CREATOR on the concrete class, so this field, not Ride's, rebuilds a
     * parcelled ScheduledRide together with its schedule fields.
     */
    public static final Creator<ScheduledRide> CREATOR = new Creator<ScheduledRide>() {
        @Override
        public ScheduledRide createFromParcel(Parcel in) {
            return new ScheduledRide(in);
        }

        @Override
        public ScheduledRide[] newArray(int size) {
            return new ScheduledRide[size];
        }
    };
    /**
     * Stays 0 when the no-argument constructor is used, until it is set through the setter or read
     * from a parcel.
     */
    private int dayOfWeek = 0;
    private String role;
    private int fromHour;
    private int toHour;
    private int radius;


    /**
     * Leaves the schedule fields at their defaults (role null, hours and radius 0) and every Ride
     * field as Ride() does; Jackson can create instances through it and fill them with setters.
     */
    public ScheduledRide() {
    }

    /**
     * The date argument reaches Ride as datestr, so date and userId stay null.
     */
    public ScheduledRide(String id, ArrayList<Point> route, Car car, int availableSpaces, String date, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, route, car, availableSpaces, date, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    /**
     * Passes an empty string as the date, so datestr becomes the empty string while date stays
     * null.
     */
    public ScheduledRide(String id, String userId, ArrayList<Point> route, Car car, int availableSpaces, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, userId, route, car, availableSpaces,"", direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    /**
     * Fills the profile fields, but userId stays null and the date argument is again stored as
     * datestr.
     */
    public ScheduledRide(String id, ArrayList<Point> route, Car car, int availableSpaces, String date, String nickname, String org, int edad, String genero, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, route, car, availableSpaces, date, nickname, org, edad, genero, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    /**
     * Keeps date and datestr apart; userId and the profile fields keep their defaults.
     */
    public ScheduledRide(String id, ArrayList<Point> route, Car car, int availableSpaces, String date, String datestr, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, route, car, availableSpaces, date, datestr, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    public ScheduledRide(String id, String userId, ArrayList<Point> route, Car car, int availableSpaces, String date, String datestr, String nickname, String org, int edad, String genero, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, userId, route, car, availableSpaces, date, datestr, nickname, org, edad, genero, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    /**
     * Takes the same values as the previous constructor, with dayOfWeek moved before the
     * addresses. That parameter order is what tells the two overloads apart, so callers must place
     * the int accordingly.
     */
    public ScheduledRide(String id, String userId, ArrayList<Point> route, Car car, int availableSpaces, String date, String datestr, String nickname, String org, int edad, String genero, int dayOfWeek, String direccionOrigen, String direccionDestino, int fromHour, int toHour, int radius, String role) {
        super(id, userId, route, car, availableSpaces, date, datestr, nickname, org, edad, genero, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    /**
     * Ride copies the array into a new list, so later changes to the array do not alter the route.
     */
    public ScheduledRide(String id, Point[] route, Car car, int availableSpaces, String date, String datestr, String direccionOrigen, String direccionDestino, int dayOfWeek, int fromHour, int toHour, int radius, String role) {
        super(id, route, car, availableSpaces, date, datestr, direccionOrigen, direccionDestino);

        this.dayOfWeek = dayOfWeek;
        this.role = role;
        this.fromHour = fromHour;
        this.toHour = toHour;
        this.radius = radius;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getFromHour() {
        return fromHour;
    }

    public void setFromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    public int getToHour() {
        return toHour;
    }

    public void setToHour(int toHour) {
        this.toHour = toHour;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ride's fields must come first because ScheduledRide(Parcel) calls super(in) before
        // reading the extras. The extras must also be written in the same order that constructor
        // reads them, or they come back with wrong values.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.dayOfWeek);
        dest.writeString(this.role);
        dest.writeInt(this.fromHour);
        dest.writeInt(this.toHour);
        dest.writeInt(this.radius);
    }

    protected ScheduledRide(Parcel in) {
        // super(in) consumes all of Ride's fields, leaving the parcel positioned at dayOfWeek.
        super(in);
        this.dayOfWeek = in.readInt();
        this.role = in.readString();
        this.fromHour = in.readInt();
        this.toHour = in.readInt();
        this.radius = in.readInt();
    }
}
