package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.android.gms.maps.model.LatLngBounds;

import org.briletia.utilities.F;

public class PoiDB extends BaseDB {

    public static final String DATABASE_TABLE_POI = "poi";
    public static final String DATABASE_TABLE_POI_HEADER = "poiheader";

    public static final String DATABASE_NAME = "poi9";


    public static final int DATABASE_VERSION = 4;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_HEADER_ID = "header_id";
    public static final String KEY_KEY = "poi_key";
    public static final String KEY_ICON = "icon";
    public static final String KEY_COPYRIGHT = "copyright";

    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_TEXT = "tekst";



    public PoiDB(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * One row per header, sorted by key; the caller must close the cursor.
     */
    public Cursor getPoiKeys() {
        Cursor cursor = getDb().rawQuery("SELECT " +
                  KEY_ROWID + ", "
                + KEY_KEY + ", "
                + KEY_ICON + ", "
                + KEY_COPYRIGHT
                + " FROM " + DATABASE_TABLE_POI_HEADER
                + " ORDER BY " + KEY_KEY,
                null);
        return cursor;
    }

    /**
     * Counts poi rows across every key; the long result from queryNumEntries is narrowed to int.
     */
    public int count() {
        long count = DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_POI);
        return (int) count;
    }

    /**
     * A key with no header row gives id -1, so this counts rows whose header_id is -1, which is
     * normally none, giving 0.
     */
    public int count(String key) {
        int htId = getId(key);
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_POI + " WHERE " + KEY_HEADER_ID + "=" + htId, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Keeps points of the given key inside the box, with both edges included. If west is greater
     * than east, no longitude passes both tests and no rows come back. At most 501 rows are
     * returned; the caller must close the cursor.
     */
    public Cursor getPoiCursor(String poiType, LatLngBounds bounds) {
        double west = bounds.southwest.longitude;
        double south = bounds.southwest.latitude;
        double east = bounds.northeast.longitude;
        double north = bounds.northeast.latitude;
        String query = "SELECT " + KEY_ROWID + ", " + KEY_LAT +  ", " + KEY_LON + ", " + KEY_TEXT +
                " FROM " + DATABASE_TABLE_POI +
                " WHERE " + KEY_HEADER_ID + "=" + getId(poiType) +
                " AND " + KEY_LON + ">=" + west +
                " AND " + KEY_LON + "<=" + east +
                " AND " + KEY_LAT + ">=" + south +
                " AND " + KEY_LAT + "<=" + north +
                " LIMIT 501"
                ;
        Cursor cursor = getDb().rawQuery(query, null);
        return cursor;

    }

    /**
     * Point rows are removed before the header row because their header_id is found through that
     * header row. A key with no header row gives -1 and nothing is deleted.
     */
    public void deletePOIs(String key) {
        int htId = getId(F.capitalize(key));
        if (htId >= 0) {
            getDb().delete(DATABASE_TABLE_POI, KEY_HEADER_ID + "=" + htId, null);
            getDb().delete(DATABASE_TABLE_POI_HEADER, KEY_KEY + "=?", new String[]{F.capitalize(key)});
        }

    }

    /**
     * Returns the _id of the first matching header row, or -1 when none matches.
     */
    public int getId(String key) {
        String query = "SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_POI_HEADER +
                " WHERE " + KEY_KEY + "=?";
        Cursor cursor = getDb().rawQuery(query, new String[]{F.capitalize(key)});
        int id = -1;
        if (cursor.moveToFirst()) {
            id =  cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

}
