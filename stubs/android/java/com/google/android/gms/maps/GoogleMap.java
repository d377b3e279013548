// Stand-in for the Google Maps SDK (a renderer that draws only through Google Play services):
// a map that keeps its camera target, its markers and the my-location flag, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraIdleListener onCameraIdleListener;
    private boolean myLocationEnabled;
    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera at once, then tells the idle listener, as a camera does when it settles. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target);
        // The listener runs inside this call, before animateCamera returns; the Maps SDK calls it
        // later, once the animation ends.
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag is kept, whatever the location permission; the Maps SDK throws
        // SecurityException when it is missing.
        myLocationEnabled = enabled;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** The markers added so far, for a test to read. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
