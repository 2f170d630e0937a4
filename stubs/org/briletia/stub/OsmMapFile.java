/*
 * Writes a small offline map in the mapsforge binary format (version 3), for the portal stand-in's
 * /files/osm/<country>.map: one sub-file (base zoom 10, zooms 0-21) over the country's box; around each place
 * of the country a named city point, a forest, a lake, a river and two crossing roads, stored in every
 * base tile they reach, so each tile draws them whole.
 */
package org.briletia.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class OsmMapFile {
    private static final int BASE_ZOOM = 10;
    private static final List<String> POI_TAGS = Arrays.asList("place=city");
    private static final List<String> WAY_TAGS = Arrays.asList("landuse=forest", "natural=water", "waterway=river", "highway=primary", "highway=secondary");

    private OsmMapFile() {
    }

    /** places: {name, lat, lon} each. */
    static byte[] build(double minLat, double minLon, double maxLat, double maxLon, List<Object[]> places) {
        int left = tileX(minLon), right = tileX(maxLon), top = tileY(maxLat), bottom = tileY(minLat);
        int blocks = (right - left + 1) * (bottom - top + 1);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        long[] offsets = new long[blocks];
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // Offsets count from the sub-file start, past the index of 5 bytes per tile; no
                // tile is flagged as all water.
                offsets[(y - top) * (right - left + 1) + (x - left)] = 5L * blocks + tiles.size();
                byte[] t = tile(x, y, places);
                tiles.write(t, 0, t.length);
            }
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        for (long o : offsets) for (int i = 4; i >= 0; i--) sub.write((int) (o >>> (8 * i)));
        sub.write(tiles.toByteArray(), 0, tiles.size());

        ByteArrayOutputStream h = new ByteArrayOutputStream();
        writeInt(h, 3);                                               // file version
        int fileSizeAt = h.size();
        h.write(new byte[8], 0, 8);                                   // file size, set below
        // The creation date is the build time, so two builds of one country differ in bytes;
        // PortalStub keeps the first one it builds.
        writeLong(h, System.currentTimeMillis());
        writeInt(h, micro(minLat)); writeInt(h, micro(minLon)); writeInt(h, micro(maxLat)); writeInt(h, micro(maxLon));
        h.write(1); h.write(0);                                       // tile size 256
        string(h, "Mercator");
        h.write(0);                                                   // no optional fields
        tags(h, POI_TAGS);
        tags(h, WAY_TAGS);
        h.write(1);                                                   // one sub-file
        h.write(BASE_ZOOM); h.write(0); h.write(21);
        int startAt = h.size();
        h.write(new byte[16], 0, 16);                                 // start and size, set below
        byte[] header = h.toByteArray();
        long start = 20 + 4 + header.length, size = start + sub.size();
        ByteBuffer.wrap(header, fileSizeAt, 8).putLong(size);
        ByteBuffer.wrap(header, startAt, 16).putLong(start).putLong(sub.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII), 0, 20);
        writeInt(out, header.length);
        out.write(header, 0, header.length);
        out.write(sub.toByteArray(), 0, sub.size());
        return out.toByteArray();
    }

    private static byte[] tile(int x, int y, List<Object[]> places) {
        double tileLat = tileLat(y), tileLon = tileLon(x);
        ByteArrayOutputStream pois = new ByteArrayOutputStream(), ways = new ByteArrayOutputStream();
        int n = 0;
        for (Object[] p : places) {
            double lat = (Double) p[1], lon = (Double) p[2];
            // A place is kept if it lies within 0.035 degrees of the tile; its farthest drawn
            // point is 5 × 0.006 = 0.03 away, so every tile its shapes reach gets them.
            if (lat - 0.035 > tileLat || lat + 0.035 < tileLat(y + 1) || lon + 0.035 < tileLon || lon - 0.035 > tileLon(x + 1)) continue;
            n++;
            vbeS(pois, micro(lat - tileLat)); vbeS(pois, micro(lon - tileLon));
            pois.write((5 << 4) | 1); vbeU(pois, 0);                 // layer 0, one tag: place=city
            pois.write(0x80); string(pois, (String) p[0]);            // name
            double d = 0.006;
            way(ways, 0, tileLat, tileLon, square(lat + d, lon - 2.5 * d, d));          // forest
            way(ways, 1, tileLat, tileLon, square(lat - 2 * d, lon + d, d * 0.8));       // lake
            way(ways, 2, tileLat, tileLon, new double[]{lat - 4 * d, lon - 4 * d, lat - 1.2 * d, lon - d, lat + 4 * d, lon + 3 * d}); // river
            way(ways, 3, tileLat, tileLon, new double[]{lat, lon - 5 * d, lat, lon + 5 * d});  // roads
            way(ways, 4, tileLat, tileLon, new double[]{lat - 5 * d, lon, lat + 5 * d, lon});
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Every POI and way is counted in the first row (zoom 0), so a reader shows them at all 22
        // zooms.
        for (int z = 0; z <= 21; z++) { vbeU(t, z == 0 ? n : 0); vbeU(t, z == 0 ? n * 5 : 0); }
        vbeU(t, pois.size());
        t.write(pois.toByteArray(), 0, pois.size());
        t.write(ways.toByteArray(), 0, ways.size());
        return t.toByteArray();
    }

    private static double[] square(double lat, double lon, double d) {
        return new double[]{lat, lon, lat, lon + 2 * d, lat - d, lon + 2 * d, lat - d, lon, lat, lon};
    }

    private static void way(ByteArrayOutputStream out, int tag, double tileLat, double tileLon, double[] latLons) {
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.write(0xFF); w.write(0xFF);                                 // in every sub-tile
        w.write((5 << 4) | 1); vbeU(w, tag);
        w.write(0);                                                   // no name, one data block, single delta
        vbeU(w, 1);                                                   // one coordinate block
        vbeU(w, latLons.length / 2);
        int prevLat = micro(tileLat), prevLon = micro(tileLon);
        for (int i = 0; i < latLons.length; i += 2) {
            int la = micro(latLons[i]), lo = micro(latLons[i + 1]);
            // The first coordinate is a delta from the tile's top-left corner, and each later one
            // is a delta from the previous point.
            vbeS(w, la - prevLat); vbeS(w, lo - prevLon);
            prevLat = la; prevLon = lo;
        }
        vbeU(out, w.size());
        out.write(w.toByteArray(), 0, w.size());
    }

    private static int tileX(double lon) { return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM)); }

    private static int tileY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << BASE_ZOOM));
    }

    private static double tileLon(int x) { return x * 360.0 / (1 << BASE_ZOOM) - 180; }

    private static double tileLat(int y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << BASE_ZOOM))))); }

    private static int micro(double degrees) { return (int) Math.round(degrees * 1e6); }

    private static void tags(ByteArrayOutputStream out, List<String> tags) {
        out.write(tags.size() >>> 8); out.write(tags.size());
        for (String t : tags) string(out, t);
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        vbeU(out, b.length);
        out.write(b, 0, b.length);
    }

    private static void vbeU(ByteArrayOutputStream out, long v) {
        while (v > 0x7F) { out.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
        out.write((int) v);
    }

    private static void vbeS(ByteArrayOutputStream out, int v) {
        int sign = v < 0 ? 0x40 : 0;
        long a = Math.abs((long) v);
        while (a > 0x3F) { out.write((int) ((a & 0x7F) | 0x80)); a >>>= 7; }
        out.write((int) a | sign);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) { for (int i = 3; i >= 0; i--) out.write(v >>> (8 * i)); }

    private static void writeLong(ByteArrayOutputStream out, long v) { for (int i = 7; i >= 0; i--) out.write((int) (v >>> (8 * i))); }
}
