/*
 * Formats a latitude/longitude pair copied from a Coordinate as text, in a notation chosen by the
 * latlong notation setting: "gms" gives degrees, whole minutes and seconds, "gdm" degrees and
 * decimal minutes, and any other value decimal degrees. The two ordinate methods follow the same
 * steps. Each rejects an invalid pair, splits and formats the value, then prefixes a hemisphere
 * letter chosen by whether the formatted text contains a minus sign. toString joins both parts, or
 * shows the invalid-coordinate string.
 */
package org.briletia.classes;

import android.content.Context;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.settings.Settings;

public class WGS84 extends Coordinate implements CoordinateInterface {

    /**
     * Set once in the constructor; the formatting and validity methods read only these two fields.
     */
    private final double longitude;
    private final double latitude;

    public WGS84(Coordinate coord) {
        latitude = coord.getLatitude();
        longitude = coord.getLongitude();
    }

    @Override
    public String toString(Context ctx) {
        if (!isValid()) {
            return ctx.getString(R.string.INVALID_COORD);
        }
        return getFirstOrdinateRepresentation(ctx) + " " + getSecondOrdinateRepresentation(ctx);
    }

    @Override
    public String getFirstOrdinateRepresentation(Context ctx) {

        // NB: don't use '+' prefix for positive latitude
        if (!isValid()) {
            return "";
        }

        // The notation is read from Settings on every call, so a changed setting applies to the
        // next format.
        final String notationFormat = new Settings(ctx).getLatlongNotation();
        String coordinate;

        if (notationFormat.equals("gms")) {

            setDecimalSeperator(Constants.decimalFormat2);

            // Casting truncates toward zero, so 52.5 gives degrees 52, minutes 30.0 and seconds 0;
            // for -52.5 the minutes are -30, so the sign appears in each part.
            String degrees = Integer.toString((int) latitude);
            double minutes = (latitude - (int) latitude) * 60;
            String minutesString = Integer.toString((int) minutes);
            double seconds = (minutes - (int) minutes) * 60;
            String secondsString = Constants.decimalFormat2.format(seconds);
            coordinate = degrees + "°" + minutesString + "'" + secondsString + "\"";

        } else if (notationFormat.equals("gdm")) {
            setDecimalSeperator(Constants.decimalFormat3);
            String degrees = Integer.toString((int) latitude);
            double minutes = (latitude - (int) latitude) * 60;
            String minutesString = Constants.decimalFormat3.format(minutes);
            coordinate = degrees + "° " + minutesString + "'";

        } else {
            // Supposing: DD
            setDecimalSeperator(Constants.decimalFormat6);
            String degrees = Constants.decimalFormat6.format(latitude);
            coordinate = degrees;
        }
        String beginString;
        // Latitude
        if (coordinate.contains("-")) {
            beginString = ctx.getString(R.string.SOUTH_ABBREVIATED) + " ";
        } else {
            beginString = ctx.getString(R.string.NORTH_ABBREVIATED) + " ";
        }
        return beginString + coordinate;
    }

    @Override
    public String getSecondOrdinateRepresentation(Context ctx) {

        // NB: don't use '+' prefix for positive longitude
        if (!isValid()) {
            return "";
        }

        final String notationFormat = new Settings(ctx).getLatlongNotation();
        String coordinate;

        if (notationFormat.equals("gms")) {

            setDecimalSeperator(Constants.decimalFormat2);

            String degrees = Integer.toString((int) longitude);
            double minutes = (longitude - (int) longitude) * 60;
            String minutesString = Integer.toString((int) minutes);
            double seconds = (minutes - (int) minutes) * 60;
            String secondsString = Constants.decimalFormat2.format(seconds);
            coordinate = degrees + "°" + minutesString + "'" + secondsString + "\"";

        } else if (notationFormat.equals("gdm")) {
            setDecimalSeperator(Constants.decimalFormat3);
            String degrees = Integer.toString((int) longitude);
            double minutes = (longitude - (int) longitude) * 60;
            String minutesString = Constants.decimalFormat3.format(minutes);
            coordinate = degrees + "° " + minutesString + "'";

        } else {
            // Supposing: DD
            setDecimalSeperator(Constants.decimalFormat6);
            String degrees = Constants.decimalFormat6.format(longitude);
            coordinate = degrees;
        }
        String beginString;
        // Longitude
        if (coordinate.contains("-")) {
            beginString = ctx.getString(R.string.WEST_ABBREVIATED) + " ";
        } else {
            beginString = ctx.getString(R.string.EAST_ABBREVIATED) + " ";
        }

        return beginString + coordinate;
    }

    @Override
    public String getFirstOrdinateUnit(Context ctx) {
        return ctx.getString(R.string.LATITUDE);
    }

    @Override
    public String getSecondOrdinateUnit(Context ctx) {
        return ctx.getString(R.string.LONGITUDE);
    }

    @Override
    public boolean isValid() {
        // Out-of-range values fail, and so does the exact pair (0, 0); (0, 0.1) passes.
        return isValidLon() && isValidLat() && !(latitude == 0 && longitude == 0);
    }

    private boolean isValidLon() {
        return (longitude >= -180) && (longitude <= 180);
    }

    private boolean isValidLat() {
        return (latitude >= -90) && (latitude <= 90);
    }
}
