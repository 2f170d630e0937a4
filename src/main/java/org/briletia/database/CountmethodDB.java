package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.List;

import org.briletia.download.DownloadDatabase;
import org.briletia.utilities.F;

/**
 * Lookup table of count methods with a numeric id and a name, refilled from a download.
 */
public class CountmethodDB {

    /**
     * DATABASE INFORMATION
     */
    public static final String KEY_ROWID = "_id";
    public static final String DATABASE_TABLE_COUNTMETHOD = "countmethod";
    public static final String DATABASE_NAME = "countmethod7";
    private static final int DATABASE_VERSION = 2;
    public static final String TABLE_CREATE =
            "create table " + DATABASE_TABLE_COUNTMETHOD + " (_id integer primary key autoincrement, "
                    + "id integer, "
                    + "name text)";
    private final Context ctx;
    private final DbHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * COUNTMETHOD
     */
    public static final String KEY_COUNTMETHOD_ID = "id";
    public static final String KEY_COUNTMETHOD_NAME = "name";

    public CountmethodDB(Context ctx) {
        this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = ctx;
    }

    public CountmethodDB open() {
        // Always asks for a writable handle, because reloadTableCountMethod and executesql write
        // through it.
        this.db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /* public int count()
    * This method will just count the number of records in the table.
    * Return type is int
    */
    public int count() {
        Cursor cur = this.db.rawQuery("select count(*) from " + DATABASE_TABLE_COUNTMETHOD, null);
        cur.moveToFirst();
        int nbr = cur.getInt(0);
        cur.close();
        return nbr;
    }

    /* public Cursor select()
    * This method will select all records from the table
    */
    public Cursor select() {
        String[] args = new String[]{KEY_ROWID, KEY_COUNTMETHOD_ID, KEY_COUNTMETHOD_NAME};
        // Sorted on the id column, not on _id, the same order getCountMethods uses.
        return this.db.query(DATABASE_TABLE_COUNTMETHOD, args, null, null, null, null, KEY_COUNTMETHOD_ID);
    }

    /**
     * counts the number of countMethods
     *
     * @return number of records
     */
    private int countCountMethods() {
        Cursor cur = db.rawQuery("select count(*) from " + DATABASE_TABLE_COUNTMETHOD, null);
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();
        return count;
    }

    /**
     * Returns "" when no row has this id.
     */
    public String getCountmethod(int id) {
        String sql = "SELECT " + KEY_COUNTMETHOD_NAME +
                " FROM " + DATABASE_TABLE_COUNTMETHOD +
                " WHERE " + KEY_COUNTMETHOD_ID + "=" + id;
        Cursor cur = db.rawQuery(sql, null);
        String result = "";
        if (cur.moveToFirst()) {
            result = cur.getString(0);
        }
        cur.close();
        return result;
    }

    /**
     * get the countMethods,
     *
     * @param ids true for the id's and false for the descriptions
     * @return a array list with countmethods
     */
    public CharSequence[] getCountMethods(boolean ids) {
        String[] args;
        if (ids) {
            args = new String[]{KEY_COUNTMETHOD_ID};
        } else {
            args = new String[]{KEY_COUNTMETHOD_NAME};
        }
        // The array is sized by a separate count query, so the table must not grow between that
        // query and the fill.
        CharSequence[] countMethods = new CharSequence[countCountMethods()];
        int count = 0;
        Cursor c = db.query(DATABASE_TABLE_COUNTMETHOD, args, null, null, null, null, KEY_COUNTMETHOD_ID);
        while (c.moveToNext()) {
            countMethods[count] = c.getString(0);
            count++;
        }
        c.close();
        return countMethods;
    }

    /**
     * Read countmethods from the table countmethod
     * @return an error message if any error is returned otherwise it will be empty
     */
    public String reloadTableCountMethod() {
        // The device language id goes to the server as the lang parameter, so names come back in
        // that language.
        int languageid = F.apparaatTaalId(ctx);
        String webaddress = "https://observation.org/pda/briletia/tel_methods_json.php?lang="+languageid;
        List<DownloadDatabase.FieldClass> fieldsCountmethod = new ArrayList<>();
        // JSON field "id" fills the id column, and "value" fills the name column.
        fieldsCountmethod.add(new DownloadDatabase.FieldClass(KEY_COUNTMETHOD_ID, "id", DownloadDatabase.FIELD_TYPE.INT));
        fieldsCountmethod.add(new DownloadDatabase.FieldClass(KEY_COUNTMETHOD_NAME, "value", DownloadDatabase.FIELD_TYPE.TEXT));
        // Returns an error message, or an empty string on success.
        return DownloadDatabase.reloadTable(ctx, webaddress, db, DATABASE_TABLE_COUNTMETHOD,fieldsCountmethod, null );
    }

    /**
     * fill listPreference with the counttypes that are available in the database.
     * it returns the id of the lowest countmethod
     *
     * @param preferencelist preference list
     * @return lowest countmethod
     */
    public int setCountMethodFromDB(ListPreference preferencelist) {
        // The two calls run the same ordered query, so entries and entry values line up by
        // position. A null list skips filling, but the lowest id is still returned.
        if (preferencelist != null) {
            //set the countmethods
            preferencelist.setEntries(getCountMethods(false));
            preferencelist.setEntryValues(getCountMethods(true));
        }
        return lowestCountMethodId();

    }

    /**
     * returns the id of the lowest countmethod
     *
     * @return lowest countmethod
     */
    private int lowestCountMethodId() {
        // An empty table returns 0. Otherwise this returns the minimum of the parsed ids; for
        // example, {3, 1, 7} gives 1.
        int lowestId = 0;
        CharSequence[] ids = getCountMethods(true);
        if (ids.length > 0) {
            int newId;
            lowestId = Integer.MAX_VALUE;
            for (CharSequence s : ids) {
                // Throws NumberFormatException if an id is not integer text.
                newId = Integer.parseInt(s.toString());
                if (newId < lowestId) {
                    lowestId = newId;
                }
            }
        }
        return lowestId;
    }

    /**
     * executes an sql statement
     *
     * @param sql sql statement
     */
    public void executesql(String sql) {
        db.execSQL(sql);
    }

}
