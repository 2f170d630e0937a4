package org.briletia.classes;

import android.content.Context;

import java.text.DecimalFormat;

import org.briletia.R;

/**
 * A German Gauss-Krüger coordinate on the DHDN datum (Bessel 1841 ellipsoid) in 3-degree zones,
 * in meters. x is the easting (Rechtswert) with the zone number in front, e.g. 3500000 is the
 * central meridian of zone 3 (9 degrees east); y is the northing (Hochwert) from the equator.
 * Only zones 2 to 5 (central meridians 6, 9, 12 and 15 degrees east) over Germany's latitudes are
 * valid.
 */
public class GaussKrueger extends Coordinate implements CoordinateInterface {

    public double x; // easting with zone prefix, in meters
    public double y; // northing, in meters
    public int zone;

    // WGS84 ellipsoid
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;
    // Bessel 1841 ellipsoid
    private static final double BESSEL_A = 6377397.155;
    private static final double BESSEL_F = 1 / 299.1528128;

    // Helmert parameters DHDN -> WGS84 (position vector convention, mean values for Germany).
    // The conversion here goes the other way, so they are applied with the opposite sign.
    private static final double DX = 598.1;
    private static final double DY = 73.7;
    private static final double DZ = 418.2;
    private static final double RX = 0.202;    // arc seconds
    private static final double RY = 0.045;    // arc seconds
    private static final double RZ = -2.455;   // arc seconds
    private static final double SCALE = 6.7;   // ppm

    @Override
    public String toString(final Context ctx) {
        return isValid()
                ? getFirstOrdinateRepresentation(ctx) + " " + getSecondOrdinateRepresentation(ctx)
                : ctx.getString(R.string.INVALID_GAUSSKRUEGER_COORD);
    }

    @Override
    public String getFirstOrdinateRepresentation(final Context ctx) {
        // whole meters, e.g. "3500000"
        return isValid() ? new DecimalFormat("0").format(x) : "";
    }

    @Override
    public String getSecondOrdinateRepresentation(final Context ctx) {
        // whole meters, e.g. "5800000"
        return isValid() ? new DecimalFormat("0").format(y) : "";
    }

    @Override
    public String getFirstOrdinateUnit(final Context ctx) {
        return "R";
    }

    @Override
    public String getSecondOrdinateUnit(final Context ctx) {
        return "H";
    }

    @Override
    public boolean isValid() {
        // Zones 2-5 cover Germany; northings 5200000-6200000 run from about 47 to 56 degrees
        // north. The easting must lie within 1.5 degrees (a generous 250 km) of the zone's
        // central meridian. The point (0, 0), used for "no location", lands in zone 0.
        if (zone < 2 || zone > 5) {
            return false;
        }
        double offset = x - zone * 1000000.0 - 500000.0;
        return Math.abs(offset) <= 250000 && y >= 5200000 && y <= 6200000;
    }

    /**
     * Converts a WGS84 latitude/longitude to Gauss-Krüger: a Helmert transformation to the DHDN
     * datum, then the transverse Mercator projection on the Bessel ellipsoid with scale 1 on the
     * central meridian of the nearest 3-degree zone.
     *
     * @param coordinate WGS84 coordinate
     */
    public GaussKrueger(Coordinate coordinate) {
        double[] dhdn = wgs84ToDhdn(coordinate.getLatitude(), coordinate.getLongitude());
        double lat = dhdn[0];
        double lon = dhdn[1];

        zone = (int) Math.round(lon / 3.0);
        double lon0 = zone * 3.0;

        double e2 = BESSEL_F * (2 - BESSEL_F);
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double ep2 = e2 / (1 - e2);

        double phi = Math.toRadians(lat);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = Math.tan(phi);

        double n = BESSEL_A / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        double t = tanPhi * tanPhi;
        double c = ep2 * cosPhi * cosPhi;
        double a = Math.toRadians(lon - lon0) * cosPhi;

        // meridian arc length from the equator
        double m = BESSEL_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));

        double a2 = a * a;
        double a3 = a2 * a;
        double a4 = a3 * a;
        double a5 = a4 * a;
        double a6 = a5 * a;

        double easting = n * (a + (1 - t + c) * a3 / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a5 / 120);
        double northing = m + n * tanPhi * (a2 / 2
                + (5 - t + 9 * c + 4 * c * c) * a4 / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a6 / 720);

        x = zone * 1000000.0 + 500000.0 + easting;
        y = northing;
    }

    /**
     * WGS84 latitude/longitude (height 0) to DHDN latitude/longitude, in degrees, through
     * earth-centred cartesian coordinates.
     */
    private static double[] wgs84ToDhdn(double lat, double lon) {
        // geodetic -> cartesian on WGS84
        double e2 = WGS84_F * (2 - WGS84_F);
        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lon);
        double n = WGS84_A / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double x1 = n * Math.cos(phi) * Math.cos(lambda);
        double y1 = n * Math.cos(phi) * Math.sin(lambda);
        double z1 = n * (1 - e2) * Math.sin(phi);

        // inverse Helmert transformation (small angles: the signs are simply reversed)
        double arcSec = Math.PI / (180.0 * 3600.0);
        double rx = -RX * arcSec;
        double ry = -RY * arcSec;
        double rz = -RZ * arcSec;
        double s = 1 - SCALE * 1e-6;
        double x2 = -DX + s * (x1 - rz * y1 + ry * z1);
        double y2 = -DY + s * (rz * x1 + y1 - rx * z1);
        double z2 = -DZ + s * (-ry * x1 + rx * y1 + z1);

        // cartesian -> geodetic on Bessel
        double be2 = BESSEL_F * (2 - BESSEL_F);
        double p = Math.sqrt(x2 * x2 + y2 * y2);
        double phi2 = Math.atan2(z2, p * (1 - be2));
        for (int i = 0; i < 10; i++) {
            double sin = Math.sin(phi2);
            double nb = BESSEL_A / Math.sqrt(1 - be2 * sin * sin);
            phi2 = Math.atan2(z2 + be2 * nb * sin, p);
        }
        double lambda2 = Math.atan2(y2, x2);
        return new double[]{Math.toDegrees(phi2), Math.toDegrees(lambda2)};
    }
}
