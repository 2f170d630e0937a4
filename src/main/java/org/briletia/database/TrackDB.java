/*
 * Stores GPS track points, transects (timed survey sessions with a uuid, a type and an upload
 * flag) and per-species-group countings tied to a transect by its uuid. A transect is opened by
 * startTransect with a null end time and closed by endTransect, which also writes its countings.
 * getCurrentTransectUuid picks the newest open transect that is not uploaded. Track points hold no
 * transect reference; a point belongs to a transect when its timestamp falls between that
 * transect's start and end. Every track insert passes through the private insertTrack, which
 * applies the point-count, accuracy and validity rules. Uploading goes getTransectsToUpload, then
 * setTransectUploaded.
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.briletia.Constants;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Counting;
import org.briletia.classes.ThreeStateBoolean;
import org.briletia.classes.Transect;
import org.briletia.utilities.F;

public class TrackDB extends BaseDB {

    public static final String DATABASE_TABLE_TRACK_COORDINATES = "tracks";
    public static final String DATABASE_TABLE_TRANSECTS = "transects";
    public static final String DATABASE_TABLE_SPECIES_GROUP_COUNTING = "counting";
    public static final String DATABASE_NAME = "tracks7";
    public static final int DATABASE_VERSION = 20;
    public static final String KEY_ROWID = "_id";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LON = "longitude";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_UNIXTIME = "unixtime";

    public static final String KEY_TRANSECT_TYPE = "transect_type";

    public static final String KEY_TRANSECT_UUID = "uuid";

    public static final String KEY_SPECIES_GROUP_ID = "speciesgroup_id";

    public static final String KEY_START_TIME = "starttime";
    public static final String KEY_END_TIME = "endtime";

    public static final String KEY_NAME = "name";

    public static final String KEY_UPLOAD = "upload";

    public static final String KEY_ALL_SPECIES = "all_species";
    public static final String KEY_ALL_INDIVIDUALS = "all_individuals";
    public static final String KEY_NOTES = "notes";



    /**
     * Gives every open transect an end equal to its start, a zero-length span.
     * getCurrentTransectUuid then skips them, getTransects can match them, and getCoordinates
     * matches only points stamped exactly at the start.
     */
    public void closeOpenTransects() {
        String sql = "UPDATE " + DATABASE_TABLE_TRANSECTS +
                " SET " + KEY_END_TIME + "=" + KEY_START_TIME +
                " WHERE " + KEY_END_TIME + " IS NULL"
                ;
        getDb().execSQL(sql);
    }

    /**
     * Returns "" when no open, non-uploaded transect exists or the query throws; exceptions are
     * only logged.
     */
    public String getCurrentTransectUuid() {
        String transectUuid = "";
        String query;
        Cursor cursor;
        try {
            query = "SELECT " + KEY_TRANSECT_UUID +
                    " FROM " + DATABASE_TABLE_TRANSECTS +
                    " WHERE " + KEY_END_TIME + " IS NULL AND " + KEY_UPLOAD + "!=1 ORDER BY " + KEY_START_TIME + " DESC LIMIT 1";
            cursor = getDb().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                transectUuid = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            F.debugLog(ctx, "getCurrentTransectId", e);
        }
        return transectUuid;
    }

    /**
     * Returns "" when no transect has this row id.
     */
    public String getTransectUuid(int id) {
        String transectUuid = "";
        Cursor cursor;
        String query = "SELECT " + KEY_TRANSECT_UUID + " FROM " + DATABASE_TABLE_TRANSECTS +
                 " WHERE " + KEY_ROWID + "=" + id;
        cursor = getDb().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            transectUuid = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TRANSECT_UUID));
        }
        cursor.close();
        return transectUuid;
    }

    /**
     * A transect must start at or after startDate and end by endDate. Open transects have a NULL
     * end, which fails the comparison, so they are left out. On an exception the rows read so far
     * are still returned.
     */
    public List<Transect> getTransects(long startDate, long endDate) {
        List<Transect> transectList = new ArrayList<>();
        try {
            Cursor cursor;
            Transect transect;
            String query = "SELECT * FROM " + DATABASE_TABLE_TRANSECTS +
                    " WHERE " + KEY_START_TIME + ">=" + startDate +
                    " AND " + KEY_END_TIME + "<=" + endDate +
                    " ORDER BY " + KEY_START_TIME + " DESC"
                    ;
            cursor = getDb().rawQuery(query, null);
            while (cursor.moveToNext()) {
                transect = new Transect();
                transect.setTransectUuid(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TRANSECT_UUID)));
                transect.setStartTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_START_TIME)));
                transect.setStopTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_END_TIME)));
                transect.setTransectType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TRANSECT_TYPE)));
                transectList.add(transect);
            }
            cursor.close();
        } catch (Exception e) {
            F.debugLog(ctx, "getTransects", e);
        }
        return transectList;
    }


    public TrackDB(Context ctx) {
        super(ctx, DATABASE_NAME, DATABASE_VERSION);

    }

    /**
     * Requires accuracy strictly below 25, while the private insertTrack still accepts exactly 25.
     */
    public void insertTrack(Coordinate c) {
        if (c.isReliable(ctx) && c.getAccuracy() < 25) {
            insertTrack(c.getLatitude(), c.getLongitude(), c.getAccuracy(), c.getAltitude(), false);
        }
    }

    /**
     * Stores the saved point-count location only when no track point exists since the current
     * transect began, so a point count always leaves at least one point.
     */
    public void insertPointCountLocation() {
        // Start time of the current transect
        String transectUuid = getCurrentTransectUuid();
        Cursor cursor = getDb().rawQuery("SELECT " + KEY_START_TIME +
                " FROM " + DATABASE_TABLE_TRANSECTS +
                " WHERE " + KEY_TRANSECT_UUID + "='" + transectUuid + "'", null);
        cursor.moveToFirst();
        long firstTimestamp = cursor.getLong(0);
        cursor.close();
        // Count track points stored since that start time
        Cursor cursorCount = getDb().rawQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE_TRACK_COORDINATES +
                         " WHERE " + KEY_UNIXTIME + ">=" + firstTimestamp, null);
        cursorCount.moveToFirst();
        int locationsCount = cursorCount.getInt(0);
        if (locationsCount < 1) {
            Coordinate coordinate = settings.getDoPointCountLocation();
            insertTrack(coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAccuracy(), coordinate.getAltitude(), true);
        }
        cursorCount.close();
    }

    /**
     * The checks run in this order, so a point-count location gets past the point-count gate but
     * still must pass the accuracy and validity checks. Each stored row is stamped with the
     * current time, not a time carried by the coordinate.
     */
    private void insertTrack(double latitude, double longitude, double accuracy, double height, boolean isPointCountLocation) {
        // During an ongoing point count only the point count location is stored
        if (settings.getDoPointCount() && !isPointCountLocation) {
            return;
        }
        // Do not allow track coordinates with low accuracy
        if (accuracy > 25) {
            return;
        }
        Coordinate coordinate = new Coordinate(latitude, longitude);
        if (!coordinate.isValid(ctx)) {
            return;
        }
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(KEY_LAT, latitude);
        values.put(KEY_LON, longitude);
        values.put(KEY_HEIGHT, height);
        values.put(KEY_UNIXTIME, time);
        getDb().insertOrThrow(DATABASE_TABLE_TRACK_COORDINATES, null, values);
    }

    /**
     * Only acts while a transect is running. The timestamp is used only for the duplicate check
     * against existing unixtime values. During a point count, insertTrack drops the point because
     * it is not flagged as a point-count location.
     */
    public void insertFromObservation(double latitude, double longitude, double altitude, double accuracy, long timestamp) {
        if (!settings.getDoTransect()) {
            return;
        }
        // Validate coordinate
        Coordinate coordinate = new Coordinate(latitude, longitude);
        if (!coordinate.isValid(ctx)) {
            return;
        }
        // Check whether the track for this timestamp exists already
        String q = "SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_TRACK_COORDINATES + " WHERE " + KEY_UNIXTIME + "=" + timestamp;
        Cursor cursor = getDb().rawQuery(q, null);
        boolean timestampExists = cursor.moveToFirst();
        cursor.close();
        if (timestampExists) {
            return;
        }
        insertTrack(latitude, longitude, accuracy, altitude, false);
    }

    /**
     * Joins points to the transect by time. A NULL end means the transect is still open, so every
     * point from its start onward is returned. Rows are sorted by time, and the caller closes the
     * cursor.
     */
    public Cursor getCoordinates(String transectUuid) {
        String query = "SELECT track." + KEY_LAT + ", track." + KEY_LON +
               " FROM " + DATABASE_TABLE_TRACK_COORDINATES + " track, " +
               DATABASE_TABLE_TRANSECTS + " transect" +
               " WHERE transect." + KEY_TRANSECT_UUID + "='" + transectUuid + "'" +
               " AND track." + KEY_UNIXTIME + ">= transect." +  KEY_START_TIME +
                " AND (track." + KEY_UNIXTIME + "<= transect." + KEY_END_TIME + " OR transect." + KEY_END_TIME + " IS NULL)" +
                " ORDER BY " + KEY_UNIXTIME;
        F.debugLog(ctx, "getCoordinates query", query);
        Cursor cursor = getDb().rawQuery(query, null);
        return cursor;
    }

    /**
     * Newest transect by start time, whether it is open, closed or uploaded.
     */
    public Cursor getLatestTransect() {
        String query = "SELECT * FROM " + DATABASE_TABLE_TRANSECTS + " ORDER BY " + KEY_START_TIME + " DESC LIMIT 1";
        Cursor cursor = getDb().rawQuery(query, null);
        return cursor;
    }

    /**
     * Both bounds are inclusive and rows are sorted by unixtime, which trackList relies on.
     */
    public Cursor trackCursor(long startTime, long endTime) {
        String[] columns = {KEY_ROWID, KEY_UNIXTIME, KEY_LON, KEY_LAT, KEY_HEIGHT};
        String sel = KEY_UNIXTIME + ">=" + startTime + " AND " + KEY_UNIXTIME + "<=" + endTime;
        return getDb().query(DATABASE_TABLE_TRACK_COORDINATES, columns, sel, null, null, null, KEY_UNIXTIME);
    }

    /**
     * 24*60*60*1000 = 86,400,000 ms after day. Because the end bound is inclusive, a point stamped
     * exactly one day later is also counted.
     */
    private Cursor trackCursor(Date day) {
        long offset = day.getTime();
        return trackCursor(offset, offset + 24 * 60 * 60 * 1000);
    }

    public int count(Date day) {
        Cursor cursor = trackCursor(day);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Splits time-ordered points into segments. A jump of more than 1000 m between neighbours
     * closes the current segment. Within a segment, a point is kept only when the next point lies
     * more than 10 m from it, which thins clusters. Example: P, then Q 5 m away, then R 50 m from
     * Q: P is dropped and Q is kept when R arrives. Segments with fewer than two points are
     * discarded. lastTrackPoint is one object overwritten through set, so kept entries are taken
     * with copy().
     */
    private ArrayList<ArrayList<Coordinate>> trackList(long startDate, long endDate) {
        ArrayList<ArrayList<Coordinate>> trackList = new ArrayList<>();
        ArrayList<Coordinate> countTrack = new ArrayList<>();
        Coordinate lastTrackPoint = new Coordinate();
        Coordinate thisTrackPoint = new Coordinate();
        
        Cursor cursor = trackCursor(startDate, endDate);
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LAT));
            double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LON));
            thisTrackPoint = new Coordinate(latitude, longitude);
            if (lastTrackPoint.distanceInMeters(thisTrackPoint) > 1000.0f) {
                // Not the same track; put previous track in trackList and start a new one
                if (lastTrackPoint.isValid(ctx)) {
                    countTrack.add(lastTrackPoint.copy());
                }
                if (countTrack.size() > 1) {
                    trackList.add(countTrack);
                }
                countTrack = new ArrayList<>();
            } else {
                if (lastTrackPoint.isValid(ctx)) {
                    if (thisTrackPoint.distanceInMeters(lastTrackPoint) > 10.0) {
                        countTrack.add(lastTrackPoint.copy());
                    }
                }
            }
            lastTrackPoint.set(thisTrackPoint);
        }
        // After the loop, the final point has no successor to test against, so it is kept if it
        // lies more than 10 m from the last kept point.
        if (!countTrack.isEmpty() && thisTrackPoint.isValid(ctx) && thisTrackPoint.distanceInMeters(countTrack.get(countTrack.size() - 1)) > 10.0) {
            // Add the last point with a distance of at least 10 meters from the last point kept
            countTrack.add(thisTrackPoint.copy());
        }
        if (countTrack.size() > 1) {
            trackList.add(countTrack);
        }
        cursor.close();
        return trackList;
    }

    /**
     * Both strings are parsed with Constants.dateFormatDate, and the window then runs from the
     * start date to the end date plus one day, with both bounds inclusive.
     */
    public ArrayList<ArrayList<Coordinate>> trackList(String startDateString, String endDateString) {
        try {
            Date startDate = Constants.dateFormatDate.parse(startDateString);
            Date endDate = Constants.dateFormatDate.parse(endDateString);
            if (startDate != null && endDate != null) {
                // One calendar day is added so the whole end date is included. Equal start and end
                // strings give a one-day window. A parse failure gives an empty list.
                Calendar end = Calendar.getInstance();
                end.setTime(endDate);
                end.add(Calendar.DAY_OF_MONTH, 1);
                return trackList(startDate.getTime(), end.getTimeInMillis());
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * The new row has a null end and upload 0, so as the newest open transect it becomes the one
     * getCurrentTransectUuid returns. Insert failures are logged and not thrown.
     */
    public void startTransect(String transectType) {
        long startTime = System.currentTimeMillis();
        F.debugLog(ctx, "startTransect", Long.toString(startTime));
        ContentValues values = new ContentValues();
        values.put(KEY_START_TIME, startTime);
        values.put(KEY_TRANSECT_TYPE, transectType);
        values.put(KEY_UPLOAD, 0);
        values.put(KEY_TRANSECT_UUID, F.getUUID());
        try {
            if (getDb().insertOrThrow(DATABASE_TABLE_TRANSECTS, null, values) == -1) {
                F.debugLog(ctx, "startTransect failed (-1)", true);
            }
        }
        catch (SQLException e) {
            F.debugLog(ctx, "startTransect failed", e);
        }
    }

    /**
     * In point-count mode with a negative minutes setting, the end becomes start + |minutes| *
     * 60000; for -5 minutes that is start + 300,000 ms. The uuid is read before the update because
     * the transect stops counting as current once its end is set. If no transect is open, the uuid
     * is "" and no row is updated. Each list is read at every index of speciesGroupIds, so each
     * must be at least that long.
     */
    public void endTransect(ArrayList<Integer> speciesGroupIds, ArrayList<ThreeStateBoolean> allSpeciesCounted, ArrayList<ThreeStateBoolean> allIndividualsCounted, ArrayList<String> notes, ArrayList<Integer> projectIds, String transectNotes) {
        long endTime = System.currentTimeMillis();
        if (settings.getDoPointCount() && settings.getDoPointCountMinutes() < 0) {
            endTime = settings.getDoPointCountStarttime() + -1 * settings.getDoPointCountMinutes() * 60000L;
        }
        F.debugLog(ctx, "endTransect", Long.toString(endTime));
        String transectUuid = getCurrentTransectUuid();
        ContentValues values = new ContentValues();
        values.put(KEY_END_TIME, endTime);
        values.put(KEY_NOTES, transectNotes);
        getDb().update(DATABASE_TABLE_TRANSECTS, values, KEY_TRANSECT_UUID + "='" + transectUuid + "'", null);

        if (speciesGroupIds == null) {
            return;
        }
        F.debugLog(ctx, "speciesGroupIds", speciesGroupIds.toString());

        for (int i = 0; i < speciesGroupIds.size(); i++) {
            F.debugLog(ctx, "insertOrUpdateCounting", transectUuid + " / " + speciesGroupIds.get(i) + " / " + allSpeciesCounted.get(i) + " / " + allIndividualsCounted.get(i) + " / " + notes.get(i) + " / " + projectIds.get(i));
            insertOrUpdateCounting(new Counting(transectUuid, speciesGroupIds.get(i), allSpeciesCounted.get(i), allIndividualsCounted.get(i), notes.get(i), projectIds.get(i)));
        }
    }

    /**
     * Selects transects not yet uploaded that have at least one counting row. A transect ended
     * with null speciesGroupIds gets no countings and is never selected here.
     */
    public Cursor getTransectsToUpload() {
        String query = "SELECT * FROM " + DATABASE_TABLE_TRANSECTS + " t" +
                        " WHERE t." + KEY_UPLOAD + "=0" +
                        " AND (SELECT COUNT(*) FROM " + DATABASE_TABLE_SPECIES_GROUP_COUNTING + " c WHERE c." + KEY_TRANSECT_UUID + "=t." + KEY_TRANSECT_UUID + ")>0";
        Cursor cursor = getDb().rawQuery(query, null);
        return cursor;
    }

    /**
     * Setting upload to 1 removes the transect from getTransectsToUpload and from
     * getCurrentTransectUuid.
     */
    public void setTransectUploaded(Transect transect) {
        F.debugLog(ctx, "setTransectUploaded");
        ContentValues values = new ContentValues();
        values.put(KEY_UPLOAD, 1);
        getDb().update(DATABASE_TABLE_TRANSECTS, values, KEY_TRANSECT_UUID + "='" + transect.getTransectUuid() + "'", null);
    }

    /**
     * Removes only track points stamped strictly before startTime; transects and countings stay.
     * VACUUM then rebuilds the database file after the delete.
     */
    public void delete(long startTime) {
        getDb().delete(DATABASE_TABLE_TRACK_COORDINATES, KEY_UNIXTIME + "<" + startTime, null);
        getDb().execSQL("VACUUM");
    }

    private void insertCounting(Counting counting) {
        ContentValues values = new ContentValues();
        values.put(KEY_TRANSECT_UUID, counting.getTransectUuid());
        values.put(KEY_SPECIES_GROUP_ID, counting.getSpeciesGroupId());
        values.put(KEY_ALL_SPECIES, counting.getAllSpeciesCounted().getState());
        values.put(KEY_ALL_INDIVIDUALS, counting.getAllIndividualsCounted().getState());
        values.put(KEY_PROJECT_ID, counting.getProjectId());
        values.put(KEY_NOTES, counting.getNotes());

        getDb().insertOrThrow(DATABASE_TABLE_SPECIES_GROUP_COUNTING, null, values);
    }

    /**
     * Updates the row for this transect and species group, and inserts one only when no row
     * matched. Repeated calls for the same pair therefore change one row instead of adding more.
     */
    private void insertOrUpdateCounting(Counting counting) {
        ContentValues values = new ContentValues();
        values.put(KEY_ALL_SPECIES, counting.getAllSpeciesCounted().getState());
        values.put(KEY_ALL_INDIVIDUALS, counting.getAllIndividualsCounted().getState());
        values.put(KEY_PROJECT_ID, counting.getProjectId());
        values.put(KEY_NOTES, counting.getNotes());

        int rowsAffected = getDb().update(DATABASE_TABLE_SPECIES_GROUP_COUNTING, values, KEY_TRANSECT_UUID + "='" + counting.getTransectUuid() + "'" +
                " AND " + KEY_SPECIES_GROUP_ID + "=" + counting.getSpeciesGroupId(), null);
         if (rowsAffected == 0) {
            insertCounting(counting);
         }
    }

    /**
     * Each row is turned into a Counting by its cursor constructor; an unknown uuid gives an empty
     * list.
     */
    public ArrayList<Counting> getCountings(String transectUuid) {
        ArrayList<Counting> countings = new ArrayList<>();
        String sql = "SELECT * FROM " + DATABASE_TABLE_SPECIES_GROUP_COUNTING + " WHERE " + KEY_TRANSECT_UUID + "='" + transectUuid + "'";
        Cursor cursor = getDb().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            countings.add(new Counting(cursor));
        }
        cursor.close();
        return countings;
    }

}
