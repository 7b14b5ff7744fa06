// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker the plain map
// stand-in keeps; it draws no info window.
package com.google.android.gms.maps.model;

public final class Marker {
    public void showInfoWindow() {
    }
}
