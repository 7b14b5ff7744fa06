// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): the gesture switches the
// code sets; the plain map takes no gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
