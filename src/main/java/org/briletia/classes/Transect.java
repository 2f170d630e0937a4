/*
 * Models one recorded transect or point count, loaded from a database cursor or built in memory,
 * and tied to the track database by its UUID. Coordinates are never held in the object:
 * getCoordinates queries TrackDB by that UUID on every call. getLengthInMeters,
 * hasCorrectNumberOfCoordinates and toString(Context) each build on it, so each of those calls
 * reads the database again. getLatestTransect and setUploaded are the other places where the class
 * goes through TrackDB.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.database.TrackDB;
import org.briletia.utilities.F;

/**
 * This class represents a transect.
 */
public class Transect {
    /**
     * Stored type codes; only "P" is treated as a point count, and hasCorrectNumberOfCoordinates
     * returns false for any code other than these two.
     */
    public static final String TRANSECT_TYPE_POINT = "P";
    public static final String TRANSECT_TYPE_TRANSECT = "T";
    private int id;
    private long startTimestamp;
    private long stopTimestamp;
    private String transectType;
    private String transectUuid;
    private String notes;

    /**
     * For creating an invalid transect
     */
    public Transect() {
        // Id 0 and zero timestamps mark an object that is not a stored transect; getLatestTransect
        // returns one when the database has none. A fresh UUID is drawn, and getCoordinates looks
        // coordinates up by that value.
        this.id = 0;
        this.startTimestamp = 0;
        this.stopTimestamp = 0;
        this.transectType = "";
        this.transectUuid = F.getUUID();
        this.notes = "";
    }

    /**
     * Takes stopTimestamp before startTimestamp, so callers must pass them in that order; a new
     * UUID is generated rather than taken as an argument.
     */
    public Transect(int id, long stopTimestamp, long startTimestamp, String transectType, String notes) {
        this.id = id;
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
        this.transectType = transectType;
        this.transectUuid = F.getUUID();
        this.notes = notes;
    }

    public Transect(Transect transect) {
        this.id = transect.id;
        this.startTimestamp = transect.startTimestamp;
        this.stopTimestamp = transect.stopTimestamp;
        this.transectType = transect.transectType;
        // Unlike the other in-memory constructors, the copy keeps the source UUID, so both objects
        // resolve to the same stored coordinates.
        this.transectUuid = transect.transectUuid;
        this.notes = transect.notes;
    }

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws if a column is missing, and the
     * stored uuid is used instead of generating a new one.
     */
    public Transect(Cursor c) {
        this.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        this.transectUuid = c.getString(c.getColumnIndexOrThrow("uuid"));
        this.startTimestamp = c.getLong(c.getColumnIndexOrThrow("starttime"));
        this.stopTimestamp = c.getLong(c.getColumnIndexOrThrow("endtime"));
        this.transectType = c.getString(c.getColumnIndexOrThrow("transect_type"));
        this.notes = c.getString(c.getColumnIndexOrThrow("notes"));
    }

    @Override
    public String toString() {
        String result = this.transectType;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.startTimestamp);
        result += " " + Constants.dateFormatDateAndTime.format(cal.getTime());
        cal.setTimeInMillis(this.stopTimestamp);
        result += " " + Constants.dateFormatDateAndTime.format(cal.getTime());
        return result;
    }

    /**
     * A point count transect must have exactly one coordinate. A non-point count transect must
     * consist of at least two coordinates.
     */
    public boolean hasCorrectNumberOfCoordinates(Context ctx) {
        // Each case queries the database afresh; for example a "T" transect with one stored point
        // gives 1 >= 2, which is false.
        switch (getTransectType()) {
            case TRANSECT_TYPE_POINT:
                return getCoordinates(ctx).size() == 1;
            case TRANSECT_TYPE_TRANSECT:
                return getCoordinates(ctx).size() >= 2;
            default:
                return false;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public String toString(Context ctx) {
        // A null type keeps the TRANSECT label, and any non-null type other than "P" gets it as
        // well.
        String type = ctx.getString(R.string.TRANSECT);
        if (getTransectType() != null) {
            if (getTransectType().equals(TRANSECT_TYPE_POINT)) {
                type = ctx.getString(R.string.POINT_COUNT);
            } else {
                type = ctx.getString(R.string.TRANSECT);
            }
        }

        // getLengthInMeters runs a coordinate query every time this label is built.
        return type + " " + F.time(getStartTimestamp()) + " - "
                + F.time(getStopTimestamp()) + " (" + getLengthInMeters(ctx)
                + ctx.getString(R.string.METER_ABBREVIATED) + ")";
    }

    public String getTransectType() {
        return transectType;
    }

    public void setTransectType(String transectType) {
        this.transectType = transectType;
    }

    public String getTransectUuid() {
        return transectUuid;
    }

    public void setTransectUuid(String transectUuid) {
        this.transectUuid = transectUuid;
    }

    public String getNotes() {
        // Null notes, which a null database column can produce, read back as an empty string.
        return (notes == null) ? "" : notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @param ctx Context
     * @return List of all coordinates belonging to this transect
     */
    public ArrayList<Coordinate> getCoordinates(Context ctx) {
        ArrayList<Coordinate> coordinates = new ArrayList<>();
        TrackDB trackDB = new TrackDB(ctx);
        Cursor c = trackDB.getCoordinates(this.transectUuid);
        // Rows are added in cursor order, and getLengthInMeters sums legs between neighbours in
        // that order.
        while (c.moveToNext()) {
            double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));

            coordinates.add(new Coordinate(latitude, longitude));
        }
        c.close();
        return coordinates;
    }

    /**
     * Calculates the length of the transect
     *
     * @param ctx Context
     * @return Length of this transect (point -> 0)
     */
    public int getLengthInMeters(Context ctx) {
        ArrayList<Coordinate> coordinates = getCoordinates(ctx);

        int length = 0;
        // Sums the distance of each consecutive pair; with 0 or 1 coordinates the bound is -1 or
        // 0, the loop never runs and the length is 0. Points A, B, C give AB + BC.
        for (int i = 0; i < coordinates.size() - 1; i++) {
            length += coordinates.get(i).distanceInMeters(coordinates.get(i + 1));
        }
        return length;
    }

    /**
     * Marks this transect as uploaded in the database
     *
     * @param ctx Context
     */
    public void setUploaded(Context ctx) {
        TrackDB trackDB = new TrackDB(ctx);
        trackDB.setTransectUploaded(this);
    }

    public static Transect getLatestTransect(Context ctx) {
        // Starts from the default transect, so an empty result returns id 0 rather than null.
        Transect transect = new Transect();
        TrackDB trackDB = new TrackDB(ctx);
        Cursor c = trackDB.getLatestTransect();
        if (c.moveToFirst()) {
            transect = new Transect(c);
        }
        c.close();
        return transect;
    }
}
