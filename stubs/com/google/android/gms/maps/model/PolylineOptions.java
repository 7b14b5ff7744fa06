// Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps): the points,
// width and colour of a line; the plain map draws none of them.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
