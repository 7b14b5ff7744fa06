// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps): the camera
// changes the code asks for, in Web Mercator terms (256-pixel tiles, zoom 0 to 21).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> {
            double xSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double ySpan = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
            double fitW = Math.max(1, w - 2 * padding) / 256.0;
            double fitH = Math.max(1, h - 2 * padding) / 256.0;
            double zoom = MAX_ZOOM;
            if (xSpan > 0) zoom = Math.min(zoom, Math.log(fitW / xSpan) / Math.log(2));
            if (ySpan > 0) zoom = Math.min(zoom, Math.log(fitH / ySpan) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, zoom), 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
