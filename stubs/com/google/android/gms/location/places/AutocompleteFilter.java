// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (play-services-places): the
// code only declares a field of this type and never makes one.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
