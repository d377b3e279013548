// Stand-in for the Google Maps SDK (a renderer that draws only through Google Play services).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
