package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.briletia.R;
import org.briletia.WizardActivity;
import org.briletia.classes.Coordinate;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Country names and bounding boxes live in SQLite. Border polygons are read from .gson files and
 * kept in a static map shared by all instances.
 */
public class CountryDB {

    /**
     * DATABASE INFORMATION
     */
    public static final String KEY_ROWID = "_id";
    private static final int DATABASE_VERSION = 20;
    public static final String DATABASE_NAME = "country";

    /**
     * COUNTRY
     */
    public static final String KEY_ISO = "iso";
    public static final String KEY_BOTTOM = "bottom";
    public static final String KEY_LEFT = "left";
    public static final String KEY_RIGHT = "right";
    public static final String KEY_TOP = "top";

    public static final String KEY_NAME_LOCAL = "name_local";

    public static final String DATABASE_TABLE_NAMES = "names";
    public static final String DATABASE_TABLE_BORDERS = "borders";

    public static final String CREATE_TABLE_NAMES =
            "create table if not exists " + DATABASE_TABLE_NAMES
                    + " (_id integer primary key autoincrement, "
                    + "iso text, "
                    + "name_local text)";

    /**
     * Unique on iso, so each country has at most one name row; insertName appends extra names to
     * that row.
     */
    public static final String CREATE_INDEX_NAMES =
            "CREATE UNIQUE INDEX if not exists country_name_iso_key ON "+DATABASE_TABLE_NAMES+"("+KEY_ISO+" ASC)";

    public static final String CREATE_TABLE_BORDERS =
            "create table if not exists " + DATABASE_TABLE_BORDERS
                    + " (_id integer primary key autoincrement, "
                    + "iso text, "
                    + "left real, "
                    + "right real, "
                    + "top real, "
                    + "bottom real)";
    /**
     * Not unique: one iso may have several bounding boxes.
     */
    public static final String CREATE_INDEX_BORDERS =
            "CREATE INDEX if not exists country_border_iso_key ON "+DATABASE_TABLE_BORDERS+"("+KEY_ISO+" ASC)";

    private final DbHelper dbHelper;
    private SQLiteDatabase db;
    private final Context ctx;

    //hashmap with borders (to speedup the database)
    private static final HashMap<String, ArrayList<ArrayList<LatLng>>> borderList = new HashMap<>();

    public CountryDB(Context context) {
        this.dbHelper = new DbHelper(context, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = context;
    }

    /**
     * Delete the database
     *
     * @param context context
     * @return bolean
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean delete(Context context) {
        return context.getDatabasePath(DATABASE_NAME).delete();
    }

    public CountryDB open(boolean write) {
        if (write) {
            this.db = dbHelper.getWritableDatabase();
            // Tables and indexes are created when missing, but only on a writable open; a
            // read-only open assumes they exist.
            this.db.execSQL(CREATE_TABLE_NAMES);
            this.db.execSQL(CREATE_INDEX_NAMES);
            this.db.execSQL(CREATE_TABLE_BORDERS);
            this.db.execSQL(CREATE_INDEX_BORDERS);
        } else {
            this.db = dbHelper.getReadableDatabase();
        }
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * delete names
     */
    public void deleteNames() {
        this.db.delete(DATABASE_TABLE_NAMES, null, null);
    }

    public void deleteBorders() {
        this.db.delete(DATABASE_TABLE_BORDERS, null, null);
    }

    /**
     * run the sql statement
     *
     * @param sql sql statement
     */
    public void executesql(String sql) {
        this.db.execSQL(sql);
    }

    /**
     * This method will just count the number of records in the table countries.
     * Return type is int
     *
     * @return number of records in table countries
     */
    @SuppressWarnings("unused")
    public int count_countries() {
        return (int) DatabaseUtils.queryNumEntries(this.db, DATABASE_TABLE_NAMES);
    }


    /* public int count_borders()
    * This method will just count the number of records in the table borders.
    * Return type is int
    */
    @SuppressWarnings("unused")
    public int count_borders() {
        return (int) DatabaseUtils.queryNumEntries(this.db, DATABASE_TABLE_BORDERS);
    }

    /**
     * get a string[] with location names.
     *
     * @param includeadditions whether or not to include default locations like unknown country
     * @return sorted string with locations
     */
    public String[] getCountriesNames(boolean includeadditions) {
        Cursor cursor = getCountryNameCursor();
        // One slot for the world entry, plus one for "choose country" when includeadditions is
        // set. For example, 50 names give 52 slots: choose, world, then the names.
        int capacity = cursor.getCount();
        if (includeadditions) {
            capacity += 2;
        } else {
            capacity += 1;
        }
        String[] countries = new String[capacity];
        int count = 0;
        if (includeadditions) {
            countries[count] = ctx.getString(R.string.CHOOSE_COUNTRY);
            count++;
        }
        countries[count] = ctx.getString(R.string.SOURCE_WORLD);
        count++;
        while (cursor.moveToNext()) {
            countries[count] = cursor.getString(cursor.getColumnIndex(KEY_NAME_LOCAL));
            count++;
        }
        cursor.close();
        return countries;
    }

    public Cursor getBorderWithoutGeomCursor(String iso) {
        String sql = "SELECT " + KEY_ROWID + "," + KEY_ISO + "," + KEY_LEFT + "," + KEY_RIGHT + "," + KEY_TOP + "," + KEY_BOTTOM + " FROM " + DATABASE_TABLE_BORDERS + " WHERE " + KEY_ISO + "='" + iso + "'";
        return this.db.rawQuery(sql, null);
    }

    /**
     * Get a <b>cursor</b> with the countrynames order by country. Each name is unique.
     *
     * @return a <b>cursor</b> with the countrynames
     */
    public Cursor getCountryNameCursor() {
        String sql = "SELECT DISTINCT(" + KEY_NAME_LOCAL + ") FROM " + DATABASE_TABLE_NAMES + " ORDER BY " + KEY_NAME_LOCAL;
        return this.db.rawQuery(sql, null);
    }

    /**
     * Get a <b>cursor</b> with the iso's order by iso.
     *
     * @return the cursor
     */
    public Cursor getIsoCursor() {
        String sql = "SELECT " + KEY_ISO + " FROM " + DATABASE_TABLE_NAMES + " ORDER BY " + KEY_ISO;
        return this.db.rawQuery(sql, null);
    }

    public String getCountryIso(String country) {
        String sql = "SELECT " + KEY_ISO + " FROM " + DATABASE_TABLE_NAMES + " WHERE " + KEY_NAME_LOCAL + "=" + DatabaseUtils.sqlEscapeString(country);
        String result = "";
        Cursor cur = this.db.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            result = cur.getString(0);
        }
        cur.close();
        return result;
    }

    /**
     * Check if a location is within the border of a specific country
     * @param coord
     *              a coordinate
     * @param iso
     *              the country iso code
     * @return
     *              <br/>0 the location is outside the country
     *              <br/>1 the location is within the country
     */
    private int isInCountry(Coordinate coord, String iso) {
        // An invalid coordinate counts as outside every country.
        if (!coord.isValid()) {
            return 0;
        }
        double longitude = coord.getLongitude();
        double latitude = coord.getLatitude();
        int result = 0;
        Cursor curBorders = getBorderWithoutGeomCursor(iso);
        while (curBorders.moveToNext()) {
            //check bounding box first
            double left = curBorders.getDouble(curBorders.getColumnIndex(KEY_LEFT));
            double right = curBorders.getDouble(curBorders.getColumnIndex(KEY_RIGHT));
            double bottom = curBorders.getDouble(curBorders.getColumnIndex(KEY_BOTTOM));
            double top = curBorders.getDouble(curBorders.getColumnIndex(KEY_TOP));
            // A cheap bounding-box test comes first. Once a box matches, every polygon of the iso
            // is tested, not only those inside that box.
            if ((longitude >= left) && (longitude <= right)) {
                if ((latitude >= bottom) && (latitude <= top)) {
                    //the coordinate is within the bounding box.
                    //now we need to check the geometery for every part/island
                    for (ArrayList<LatLng> geometry : getBorderGeoms(iso)) {
                        //now determine if the location is within the border
                        boolean geodesic = true; // Set geodesic to true to consider spherical distance.
                        // geodesic=true treats polygon edges as great-circle segments rather than
                        // straight lines on the map.
                        if (PolyUtil.containsLocation(latitude, longitude, geometry, geodesic)) {
                            result = 1;
                            // break leaves only the polygon loop; the remaining border rows are
                            // still read.
                            break;
                        }
                    }
                }
            }
        }
        curBorders.close();
        return result;
    }


    /**
     * returns the countrycode (iso) of a coordinate
     * @param coord
     *              Location-object
     * @return
     *              the country iso or:
     *              "XX" = undefined
     */
    public String getIso(Coordinate coord, Handler handler) {
        // To avoid unnecessary work, first check the last found iso
        Settings s = new Settings(ctx);
        // The last found iso is tried first. A null or invalid coordinate returns it unchanged.
        String previousIso = s.getLastFoundIso();
        if (coord == null || !coord.isValid()) {
            //no coordinate is available: return previous
            return previousIso;
        }else if (isInCountry(coord, previousIso)==1){
            return previousIso;
        }else{
            Cursor countries = getIsoCursor();
            while (countries.moveToNext()) {
                String iso = countries.getString(countries.getColumnIndex(KEY_ISO));
                if (handler!=null){
                    // The iso is published and message 91 sent before each test, once per
                    // candidate.
                    WizardActivity.iso = iso;
                    handler.sendEmptyMessage(91);
                }
                if (isInCountry(coord, iso)==1){
                    //the iso has been found
                    countries.close();
                    //save to settings
                    s.setLastFoundIso(iso);
                    return iso;
                }
            }
            countries.close();
            F.debugLog(ctx, "Coordinates without country: "+ coord.toString(ctx, false));
            return "XX";
        }
    }


    /**
     * return the countryname for an iso
     *
     * @param iso the country iso
     * @return country name
     */
    public String getCountrynameByIso(String iso) {
        // "" maps to the world entry and "XX" to unknown country, and so does any iso missing from
        // the table.
        switch (iso) {
            case "":
                return ctx.getString(R.string.SOURCE_WORLD);
            case "XX":
                return ctx.getString(R.string.UNKNOWN_COUNTRY);
            default:
                String sql = "SELECT * FROM " + DATABASE_TABLE_NAMES + " WHERE iso='" + iso + "'";
                Cursor cursor = this.db.rawQuery(sql, null);
                //XX will be unknown country
                String result = ctx.getString(R.string.UNKNOWN_COUNTRY);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(KEY_NAME_LOCAL));
                }
                cursor.close();
                return result;
        }
    }

    /**
     * returns the 2 letter iso from a name
     * If nothing is found, then XX is returned
     *
     * @param name name to search iso for
     * @return iso
     */
    public String getIsoByCountryname(String name) {
        // The match on name_local is exact, so a name merged by insertName, such as "A/B", matches
        // only as the whole string.
        if (name.equals(ctx.getString(R.string.UNKNOWN_COUNTRY))) {
            return "XX";
        }
        String iso = "XX";
        name = DatabaseUtils.sqlEscapeString(name);
        String sql = "SELECT " + KEY_ISO + " FROM " + DATABASE_TABLE_NAMES + " WHERE " + KEY_NAME_LOCAL + "=" + name;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            iso = cursor.getString(cursor.getColumnIndex(KEY_ISO));
        }
        cursor.close();
        return iso;
    }

    public boolean inBelgium(Coordinate coord) {
        return isInCountry(coord, "BE") == 1;
    }

    public void beginTransaction() {
        this.db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.db.endTransaction();
    }

    /**
     * insert a new name of a country
     *
     * @param iso  country iso
     * @param name name of the country
     */
    public void insertName(String iso, String name) {
        //first check if the iso exists
        String sql = "SELECT * FROM " + DATABASE_TABLE_NAMES + " WHERE iso='" + iso + "'";
        Cursor cursor = this.db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            //iso exists already. So append the name to the existing name
            name = cursor.getString(cursor.getColumnIndex(KEY_NAME_LOCAL)) + "/" + name;
            ContentValues args = new ContentValues();
            args.put(KEY_ISO, iso);
            args.put(KEY_NAME_LOCAL, name);
            this.db.update(DATABASE_TABLE_NAMES, args, KEY_ISO + "='" + iso + "'", null);
        } else {
            //countryName doesn't exist yet
            ContentValues args = new ContentValues();
            args.put(KEY_ISO, iso);
            args.put(KEY_NAME_LOCAL, name);
            this.db.insert(DATABASE_TABLE_NAMES, null, args);
        }
        cursor.close();
    }

    public void insertBorder(String iso, double left, double right, double top, double bottom){
        ContentValues args = new ContentValues();
        args.put(KEY_ISO, iso);
        args.put(KEY_LEFT, left);
        args.put(KEY_RIGHT, right);
        args.put(KEY_TOP, top);
        args.put(KEY_BOTTOM, bottom);
        this.db.insert(DATABASE_TABLE_BORDERS, null, args);
    }

    /**
     * get border gemetry
     * @param iso
     *          the iso code
     * @return
     *          ArrayList with polygons
     */
    private ArrayList<ArrayList<LatLng>> getBorderGeoms(String iso) {
        ArrayList<ArrayList<LatLng>> result;
        // A result is cached even when it is empty, so an iso without files is not searched again.
        if (borderList.containsKey(iso)) {
            //the array list is already cached
            result = borderList.get(iso);
        } else {
            //create the hashmap for this iso
            String fileend = ".gson";
            Gson gson = new Gson();
            result = new ArrayList<>();
            File myDir = new File(F.getDir(ctx, "geoms"));
            File[] filelist = myDir.listFiles();
            if (filelist != null) {
                for (File file : filelist) {
                    // Only files named "<iso>_*.gson" match; the underscore keeps "B" from
                    // matching "BE_1.gson". Each file holds one polygon as a list of LatLng.
                    if ((file.getName().startsWith(iso + "_")) && (file.getName().endsWith(fileend))) {
                        //read one polygon and add it to the arraylist
                        Type type = new TypeToken<ArrayList<LatLng>>(){}.getType();
                        result.add(
                                gson.fromJson(F.readFile(file.getAbsolutePath()), type)
                        );
                    }
                }
            }
            borderList.put(iso, result);
        }
        return result;
    }

}
