/* Stand-in (see com.google.android.gms.maps.GoogleMap): a polygon on the stand-in map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    /**
     * Points stay as added; the real Polygon also has setPoints.
     */
    public List<LatLng> getPoints() { return options.getPoints(); }

    public int getFillColor() { return options.getFillColor(); }

    public int getStrokeColor() { return options.getStrokeColor(); }

    public float getStrokeWidth() { return options.getStrokeWidth(); }
}
