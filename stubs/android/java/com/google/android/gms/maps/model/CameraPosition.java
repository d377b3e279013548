// Stand-in for the Google Maps SDK (a renderer that draws only through Google Play services).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    /**
     * Takes only a target, where the Maps SDK's constructor also takes zoom, tilt and bearing.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
