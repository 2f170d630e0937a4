/* Stand-in (see com.google.android.gms.maps.GoogleMap): a marker on the stand-in map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private LatLng position;
    private boolean draggable;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) { position = latLng; map.invalidate(); }

    /**
     * Read from the options on each call, so later edits to them show here, unlike the real
     * Marker, which keeps its own copy.
     */
    public String getTitle() { return options.getTitle(); }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public boolean isDraggable() { return draggable; }

    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public void remove() { map.removed(this); }

    /** Stand-in only: the icon and anchor it was added with. */
    public BitmapDescriptor getIcon() { return options.getIcon(); }

    public float getAnchorU() { return options.getAnchorU(); }

    public float getAnchorV() { return options.getAnchorV(); }
}
