/*
 * Holds one campus record: its id, centre coordinates, radius and map offset and zoom values, as
 * plain get and set pairs with no logic. The empty constructor leaves every Double null and the
 * zoom at 0.
 */
package com.syledor.syledor.data;

public class CompanyCampus {
    String id;
    /**
     * Boxed Doubles stay null until set, so unboxing a missing value from a getter into a double
     * throws a NullPointerException.
     */
    Double centerLat, centerLon, mapsOffsetLat, mapsOffsetLon, radius;
    int mapsZoom;

    public CompanyCampus(){

    }

    /**
     * The zoom comes before the radius in the argument order, unlike the field order.
     */
    public CompanyCampus(String id, Double centerLat, Double centerLon, Double mapsOffsetLat, Double mapsOffsetLon, int mapsZoom, Double radius){
        this.id = id;
        this.centerLat = centerLat;
        this.centerLon = centerLon;
        this.mapsOffsetLat = mapsOffsetLat;
        this.mapsOffsetLon = mapsOffsetLon;
        this.mapsZoom = mapsZoom;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(Double centerLat) {
        this.centerLat = centerLat;
    }

    public Double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(Double centerLon) {
        this.centerLon = centerLon;
    }

    public Double getMapsOffsetLat() {
        return mapsOffsetLat;
    }

    public void setMapsOffsetLat(Double mapsOffsetLat) {
        this.mapsOffsetLat = mapsOffsetLat;
    }

    public Double getMapsOffsetLon() {
        return mapsOffsetLon;
    }

    public void setMapsOffsetLon(Double mapsOffsetLon) {
        this.mapsOffsetLon = mapsOffsetLon;
    }

    public int getMapsZoom() {
        return mapsZoom;
    }

    public void setMapsZoom(int mapsZoom) {
        this.mapsZoom = mapsZoom;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }
}
