/*
 * Gives access to the lookup9 database at version 6, whose single lookup table DbHelperCreate lays
 * out with no index beyond _id. The KEY_ constants name its columns, and reloading is handed to
 * DownloadDatabase together with this instance.
 */
package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.briletia.download.DownloadDatabase;

public class LookupDB extends BaseDB {

    // database
    public static final String DATABASE_NAME = "lookup9";
    public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_TABLE_LOOKUP = "lookup";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "lookup_type";
    public static final String KEY_NAME = "name";
    public static final String KEY_IS_ACTIVE = "is_active";
    public static final String KEY_LAST_USED = "last_used";

    public LookupDB(Context context) {
        super(context,LookupDB.DATABASE_NAME, LookupDB.DATABASE_VERSION);
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getDb(),DATABASE_TABLE_LOOKUP);
    }

    public String reloadTableLookups() {
        return DownloadDatabase.downloadLookups(ctx, this);
    }

    public Cursor getLookups() {
        // id is a text column, so ORDER BY id sorts as strings: "10" comes before "9". The caller
        // must close the cursor.
        return getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_LOOKUP + " ORDER BY " + KEY_ID,null);
    }

    public long getLastUsed(int type, String name) {
        // type is written into the SQL as a number, while lookup_type is a text column. SQLite
        // applies the column's text affinity, so 3 matches a stored "3". name is bound as a
        // parameter instead.
        String sql = "SELECT " + LookupDB.KEY_LAST_USED + " FROM " + DATABASE_TABLE_LOOKUP +
                " WHERE " + LookupDB.KEY_TYPE + "=" + type +
                " AND " + LookupDB.KEY_NAME + "=?";
        // String.valueOf turns a null name into the text "null", which only matches a row
        // literally named "null".
        Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(name)});
        // Returns 0 when no row matches. If several rows match, only the first one returned is
        // read.
        long returnValue = 0;
        if (cursor.moveToNext()) {
            returnValue = cursor.getLong(0);
        }
        cursor.close();
        return returnValue;
    }

}
