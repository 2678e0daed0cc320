// Stand-in for the Google Maps library, which no registry serves here: holds a MapView's zoom and centre.
package com.google.android.maps;

public class MapController {
    int zoom;
    GeoPoint center;

    /**
     * Unclamped here; the library keeps zoom within 1 to 21.
     */
    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        return zoom;
    }

    public void setCenter(GeoPoint point) {
        center = point;
    }
}
