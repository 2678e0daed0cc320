// Stand-in for the Google Maps library, which no registry serves here: a View that keeps its
// overlays, zoom and centre. It renders no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here; the library's MapView shows built-in zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return controller.zoom;
    }

    public GeoPoint getMapCenter() {
        return controller.center;
    }
}
