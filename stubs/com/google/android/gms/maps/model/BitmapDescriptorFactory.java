/*
 * Stand-in (see com.google.android.gms.maps.GoogleMap): the real factory needs Play services. Descriptors
 * are the real BitmapDescriptor class, and remember their source (resource id, bitmap or file path) for
 * the stand-in map to draw.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class BitmapDescriptorFactory {
    private static final Map<BitmapDescriptor, Object> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) { return make(resourceId); }

    public static BitmapDescriptor fromBitmap(Bitmap image) { return make(image); }

    public static BitmapDescriptor fromPath(String absolutePath) { return make(absolutePath); }

    private static BitmapDescriptor make(Object source) {
        BitmapDescriptor d = new BitmapDescriptor(ObjectWrapper.wrap(source));
        SOURCES.put(d, source);
        return d;
    }

    /** Stand-in only: the resource id (Integer), Bitmap or path (String) a descriptor was made from. */
    public static Object sourceOf(BitmapDescriptor descriptor) { return descriptor == null ? null : SOURCES.get(descriptor); }
}
