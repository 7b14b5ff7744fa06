// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps): what a marker
// is made from; the plain map draws none of it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
