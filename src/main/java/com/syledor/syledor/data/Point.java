package com.syledor.syledor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A coordinate in degrees, stored as {lat, lon}. Routes are lists of these. Ride writes them to a
 * Parcel with writeList, which takes Serializable values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class Point implements Serializable {

    private double lat;
    private double lon;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields.
     */
    public Point() {
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * "lat,lon", as Ride.getRouteString lists the route.
     */
    @Override
    public String toString() {
        return lat + "," + lon;
    }
}
