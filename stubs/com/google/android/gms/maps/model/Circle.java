/* Stand-in (see com.google.android.gms.maps.GoogleMap): a circle on the stand-in map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;
    private LatLng center;
    private double radius;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) { this.center = center; map.invalidate(); }

    public double getRadius() { return radius; }

    public void setRadius(double radius) { this.radius = radius; map.invalidate(); }

    /**
     * The fill colour keeps its added value; unlike the real Circle, there is no setFillColor.
     */
    public int getFillColor() { return options.getFillColor(); }
}
