/*
 * Holds a point as integer x/y metres in the RD grid, formats it for display, and converts it to
 * and from latitude/longitude using fixed polynomial approximations. Building an RD from a
 * Coordinate runs the forward polynomial and falls back to 0,0 outside an accepted box.
 * toCoordinate runs the inverse polynomial and then a datum correction. The formatting methods
 * check isValid first, so an out-of-range point prints as empty strings or the INVALID_RD_COORD
 * resource text.
 */
package org.briletia.classes;

import android.content.Context;

import java.text.DecimalFormat;

import org.briletia.R;

public class RD extends Coordinate implements CoordinateInterface
{
    public int x; // in meters
    public int y; // in meters

    /**
     * Stores the values as given without range checks, so isValid decides later whether they are
     * usable.
     */
    public RD(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    @Override
    public String toString(final Context context)
    {
        // The two ordinates are joined by one space only when the point is valid; otherwise the
        // localized invalid text is returned.
        return ((isValid()) ? getFirstOrdinateRepresentation(context) + " " + getSecondOrdinateRepresentation(context) :
                context.getString(R.string.INVALID_RD_COORD));
    }

    @Override
    public String getFirstOrdinateRepresentation(final Context context)
    {
        // Shows kilometres with three integer and three decimal digits, e.g. x=1234 gives
        // "001.234" and x=155000 gives "155.000"; DecimalFormat follows the default locale, so a
        // decimal comma is swapped for a dot.
        return isValid() ? new DecimalFormat("000.000").format(x / 1000.0).replace(",", ".") : "";
    }

    @Override
    public String getSecondOrdinateRepresentation(final Context context)
    {
        return isValid() ? new DecimalFormat("000.000").format(y / 1000.0).replace(",", ".") : "";
    }

    @Override
    public String getFirstOrdinateUnit(final Context context)
    {
        return "X";
    }

    @Override
    public String getSecondOrdinateUnit(final Context context)
    {
        return "Y";
    }

    @Override
    public boolean isValid()
    {
        // Bounds are inclusive; the 0,0 fallback set by the Coordinate constructor fails here
        // because y must be at least 290000.
        return (x >= 0 && x <= 290000 && y >= 290000 && y <= 630000);
    }

    /**
     * The input offset from the origin latitude/longitude is scaled by 0.36 before the polynomial,
     * and the result is added to the grid origin 155000/463000.
     */
    public RD(Coordinate coordinate)
    {
        // polynomial approximation from WGS84 latitude/longitude to RD x/y
        final double lat0 = 52.1551744;
        final double lon0 = 5.38720621;
        final double d_lat = (coordinate.getLatitude() - lat0) * 0.36;
        final double d_lon = (coordinate.getLongitude() - lon0) * 0.36;
        final double x0 = 155000;
        final double y0 = 463000;
        // At the origin itself d_lat and d_lon are 0, every term vanishes and the point becomes
        // exactly x=155000, y=463000.
        final double d_x = 190094.945 * d_lon + -11832.228 * d_lat * d_lon + -114.221 * d_lat * d_lat * d_lon +
                -32.391 * d_lon * d_lon * d_lon + -0.705 * d_lat + -2.34 * d_lat * d_lat * d_lat * d_lon +
                -0.608 * d_lat * d_lon * d_lon * d_lon + -0.008 * d_lon * d_lon +
                0.148 * d_lat * d_lat * d_lon * d_lon * d_lon;
        final double d_y = 309056.544 * d_lat + 3638.893 * d_lon * d_lon + 73.077 * d_lat * d_lat +
                -157.984 * d_lat * d_lon * d_lon + 59.788 * d_lat * d_lat * d_lat + 0.433 * d_lon +
                -6.439 * d_lat * d_lat * d_lon * d_lon + -0.032 * d_lat * d_lon + 0.092 * d_lon * d_lon * d_lon * d_lon +
                d_lat * -0.054 * d_lon * d_lon * d_lon * d_lon;
        final double xTmp = x0 + d_x;
        final double yTmp = y0 + d_y;
        // Results outside this box are replaced by 0,0 rather than stored.
        if (xTmp < 0 || xTmp > 300000 || yTmp < 300000 || yTmp > 629000)
        {
            x = 0;
            y = 0;
        }
        else
        {
            // The cast truncates toward zero, dropping the sub-metre part, e.g. 155000.9 becomes
            // 155000.
            x = (int) xTmp;
            y = (int) yTmp;
        }
    }

    /**
     * Returns a default Coordinate for points outside the same inclusive bounds isValid uses, and
     * also when any exception occurs during the arithmetic.
     */
    public Coordinate toCoordinate()
    {
        // polynomial approximation from RD x/y to latitude/longitude
        try
        {
            if (x < 0 || x > 290000 || y < 290000 || y > 630000)
                return new Coordinate();
            final double x0 = 155000;
            final double y0 = 463000;
            final double lat0 = 52.156160556;
            final double lon0 = 5.387638889;
            // Offsets are scaled by 1e-5, so x=255000 gives d_x=1.0 and x=155000 gives 0.
            final double d_x = (x - x0) * Math.pow(10, -5);
            final double d_y = (y - y0) * Math.pow(10, -5);
            // Each polynomial sum is divided by 3600 before being added to the origin degrees; at
            // x=155000, y=463000 every term is zero and lat equals lat0.
            final double lat = lat0 + (
                    3236.0331637 * d_y +
                            -32.5915821 * d_x * d_x +
                            -0.2472814 * d_y * d_y +
                            -0.8501341 * d_x * d_x * d_y +
                            -0.0655238 * d_y * d_y * d_y +
                            0.0052771 * d_x * d_x * d_x * d_x +
                            -0.0171137 * d_x * d_x * d_y * d_y +
                            3.71e-05 * d_y * d_y * d_y * d_y +
                            0.0003314 * d_x * d_x * d_x * d_x * d_y +
                            -0.0003859 * d_x * d_x * d_y * d_y * d_y +
                            1.43e-05 * d_x * d_x * d_x * d_x * d_y * d_y +
                            -9e-06 * d_x * d_x * d_y * d_y * d_y * d_y
            ) / 3600.0;
            final double lon = lon0 + (
                    5261.3028966 * d_x +
                            105.9780241 * d_x * d_y +
                            -0.8192156 * d_x * d_x * d_x +
                            2.4576469 * d_x * d_y * d_y +
                            -0.0560092 * d_x * d_x * d_x * d_y +
                            0.0560089 * d_x * d_y * d_y * d_y +
                            0.0002574 * d_x * d_x * d_x * d_x * d_x +
                            -0.0025614 * d_x * d_x * d_x * d_y * d_y +
                            0.001277 * d_x * d_y * d_y * d_y * d_y +
                            2.93e-05 * d_x * d_x * d_x * d_x * d_x * d_y +
                            -9.73e-05 * d_x * d_x * d_x * d_y * d_y * d_y +
                            d_x * 2.91e-05 * d_y * d_y * d_y * d_y * d_y
            ) / 3600.0;

            // now apply d_lat/d_lon correction required to convert Amersfoort to WGS84
            final double amersfoortLat = 52.0;
            final double amersfoortLon = 5.0;
            // The correction terms depend on the distance from 52 N, 5 E and are scaled by 1e-5
            // before being added to the polynomial result.
            final double d_lat = lat - amersfoortLat;
            final double d_lon = lon - amersfoortLon;
            final double wgs84Lat = lat + (-96.862 - 11.714 * d_lat - 0.125 * d_lon) * 1e-05;
            final double wgs84Lon = lon + (d_lat * 0.329 - 37.902 - d_lon * 14.667) * 1e-05;
            return new Coordinate(wgs84Lat, wgs84Lon);
        }
        catch (Exception e)
        {
            return new Coordinate();
        }
    }
}
