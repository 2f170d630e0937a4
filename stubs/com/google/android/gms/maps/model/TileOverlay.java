/*
 * Stand-in (see com.google.android.gms.maps.GoogleMap): a tile layer on the stand-in map. Tiles are asked
 * of the provider on one worker thread, as the map view needs them, and kept; the map redraws when one
 * arrives. awaitTiles lets a run wait for the tiles asked so far.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TileOverlay {
    private static final Bitmap NONE = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final GoogleMap map;
    private final TileProvider provider;
    private final Map<String, Bitmap> tiles = new ConcurrentHashMap<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tile-overlay");
        t.setDaemon(true);
        return t;
    });
    private float zIndex;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.provider = options.getTileProvider();
        this.zIndex = options.getZIndex();
    }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; map.invalidate(); }

    public float getZIndex() { return zIndex; }

    public void remove() {
        map.removed(this);
        worker.shutdownNow();
    }

    public TileProvider getTileProvider() { return provider; }

    /** The tile's bitmap when it has arrived, else null (and it is asked for once). */
    public Bitmap tile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Bitmap b = tiles.get(key);
        if (b == null && tiles.putIfAbsent(key, NONE) == null && !worker.isShutdown()) {
            pending.incrementAndGet();
            worker.execute(() -> {
                try {
                    Tile t = provider.getTile(x, y, zoom);
                    Bitmap got = t == null || t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
                    if (got != null) {
                        tiles.put(key, got);
                        map.invalidate();
                    }
                } finally {
                    pending.decrementAndGet();
                }
            });
        }
        return b == NONE ? null : b;
    }

    /** Number of tiles that have arrived. */
    public int getTileCount() {
        int n = 0;
        for (Bitmap b : tiles.values()) if (b != NONE) n++;
        return n;
    }

    /** Waits until every tile asked for so far has been answered (or the time is up). */
    public void awaitTiles(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (pending.get() > 0 && System.currentTimeMillis() < end) TimeUnit.MILLISECONDS.sleep(20);
    }
}
