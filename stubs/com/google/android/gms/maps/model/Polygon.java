/* Stand-in (see com.google.android.gms.maps.GoogleMap): a polygon on the stand-in map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }

    public int getFillColor() { return options.getFillColor(); }

    public int getStrokeColor() { return options.getStrokeColor(); }

    public float getStrokeWidth() { return options.getStrokeWidth(); }

    public void remove() { map.removed(this); }
}
