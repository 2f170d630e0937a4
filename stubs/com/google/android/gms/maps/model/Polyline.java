/* Stand-in (see com.google.android.gms.maps.GoogleMap): a line on the stand-in map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    /**
     * No setPoints here, unlike the real Polyline.
     */
    public List<LatLng> getPoints() { return options.getPoints(); }

    public int getColor() { return options.getColor(); }

    public float getWidth() { return options.getWidth(); }
}
