/*
 * Holds a point in the Belgian Lambert 1972 system as public x (easting) and y (northing), formats
 * it for display and checks it against a 0 to 300000 box. It can be built from raw values, or from
 * a Coordinate's latitude and longitude through a Lambert conic projection on the Hayford 1909
 * ellipsoid, with all constants recomputed on each call. Every formatter gives an error text or an
 * empty string when isValid fails.
 */
package org.briletia.classes;

import android.content.Context;

import java.text.DecimalFormat;

import org.briletia.R;
import org.briletia.utilities.F;

public class Lambert1972 extends Coordinate implements CoordinateInterface {

    public double x;
    public double y;

    /**
     * Constructor class for easting coordinate in Belgian Lambert system
     *
     * @param x Easting coordinate (X)
     * @param y Northing coordinate (Y)
     */
    public Lambert1972(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString(Context ctx) {
        // A valid point prints as both ordinates joined by a space, e.g. "123456.700 98765.400";
        // otherwise the INVALID_LAMBERT_COORD string.
        return this.isValid()
                ? this.getFirstOrdinateRepresentation(ctx) + " " + this.getSecondOrdinateRepresentation(ctx)
                : ctx.getString(R.string.INVALID_LAMBERT_COORD);
    }

    @Override
    public String getFirstOrdinateRepresentation(Context ctx) {
        // Output in the format 000000.000
        return this.isValid()
                ? new DecimalFormat("0.000").format(x).replace(",", ".")
                : "";
    }

    @Override
    public String getSecondOrdinateRepresentation(Context ctx) {
        // Output in the format 000000.000
        return this.isValid()
                ? new DecimalFormat("0.000").format(y).replace(",", ".")
                : "";
    }

    @Override
    public String getFirstOrdinateUnit(Context ctx) {
        return "X";
    }

    @Override
    public String getSecondOrdinateUnit(Context ctx) {
        return "Y";
    }

    @Override
    public boolean isValid() {
        // All bounds are inclusive: (0, 300000) is valid, while x = -0.5 or y = 300000.1 is not.
        return x >= 0 && x <= 300000 && y >= 0 && y <= 300000;
    }

    /**
     * Converts coordinates of the wgs84 type to Lambert 1972.
     *
     * @param coordinate Wgs84 type coordinate
     */
    public Lambert1972(Coordinate coordinate) {

        /*
          Ellipsoid parameters for Hayford 1909, Lambert ED50 projection
         */
        final double A = 6378388; // Hayford 1909 ellipsoid
        final double F2 = 297;
        // B is the semi-minor axis, derived from A with flattening 1/F2, so A·296/297; E is the
        // first eccentricity computed from A and B.
        final double B = A * (F2 - 1) / F2; // Hayford 1909 ellipsoid
        final double E = Math.sqrt((A * A - B * B) / (A * A));
        final double LAMBDA0GG = 49.83333367;
        final double LAMBDA0G = 51.166664006;
        final double PHI0G = 4.367158666;
        final double PHI1G = 90;
        final double X0 = 150000.013;
        final double Y0 = 5400088.438;
        final double LAMBDA0 = F.grd2rad(LAMBDA0GG);
        final double LAMBDA1 = F.grd2rad(LAMBDA0G);
        final double PHI0 = F.grd2rad(PHI0G);
        final double PHI1 = F.grd2rad(PHI1G);
        // M0, M1, TTT0 and TTT1 apply to LAMBDA0 and LAMBDA1 the same formulas used for the input
        // latitude below, and N, the cone constant, is the ratio of their log differences.
        final double M0 = Math.cos(LAMBDA0) / Math.sqrt(1 - E * E * Math.sin(LAMBDA0) * Math.sin(LAMBDA0));
        final double M1 = Math.cos(LAMBDA1) / Math.sqrt(1 - E * E * Math.sin(LAMBDA1) * Math.sin(LAMBDA1));
        final double TTT0 = Math.tan(Math.PI / 4 - LAMBDA0 / 2) /
                Math.pow(((1 - (E * Math.sin(LAMBDA0))) / (1 + (E * Math.sin(LAMBDA0)))), (E / 2));
        final double TTT1 = Math.tan(Math.PI / 4 - LAMBDA1 / 2) /
                Math.pow(((1 - (E * Math.sin(LAMBDA1))) / (1 + (E * Math.sin(LAMBDA1)))), (E / 2));
        final double TTTP1 = Math.tan(Math.PI / 4 - PHI1 / 2) / Math.pow(((1 - (E * Math.sin(PHI1))) /
                (1 + (E * Math.sin(PHI1)))), (E / 2));
        final double N = (Math.log(M0) - Math.log(M1)) / (Math.log(TTT0) - Math.log(TTT1));
        // LAMBDAN scales radii by A; GSIGMA is the radius this gives at PHI1 and is added to y as
        // an offset.
        final double LAMBDAN = (M0 / (N * Math.pow(TTT0, N))) * A;
        final double GSIGMA = (LAMBDAN) * Math.pow(TTTP1, N);

        final double PHIWGS84 = F.grd2rad(coordinate.getLatitude());
        final double LAMBDAWGS84 = F.grd2rad(coordinate.getLongitude());

        final double TTTWGS84 = Math.tan(Math.PI / 4 - PHIWGS84 / 2) / Math.pow(((1 - (E * Math.sin(PHIWGS84))) /
                (1 + (E * Math.sin(PHIWGS84)))), (E / 2));
        // Radius and angle of the point in the projection plane
        double R = LAMBDAN * Math.pow(TTTWGS84, N);
        // diff is N times the longitude's offset from PHI0, so a longitude equal to PHI0G gives
        // sin(diff) = 0 and puts x exactly at X0.
        double diff = N * ((LAMBDAWGS84) - PHI0);

        // The point lies R from the cone apex: x moves from X0 by R·sin(diff), and y is measured
        // down from GSIGMA + Y0 by R·cos(diff).
        this.x = X0 + R * Math.sin(diff);
        this.y = GSIGMA + Y0 - R * Math.cos(diff);
    }
}
