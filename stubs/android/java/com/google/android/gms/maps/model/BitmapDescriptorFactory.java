// Stand-in for the Google Maps SDK (a renderer that draws only through Google Play services).
// The stand-in map draws no icons, so the resource is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
