// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps): a line the plain map
// stand-in keeps.
package com.google.android.gms.maps.model;

public final class Polyline {
}
