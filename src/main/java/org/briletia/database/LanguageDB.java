/*
 * Wraps the language9 database at version 3, whose single language table holds iso, name and
 * name_en columns. Reads go straight to the shared SQLiteDatabase from BaseDB, and reloading is
 * handed to DownloadDatabase together with this instance.
 */
package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.briletia.download.DownloadDatabase;

public class LanguageDB extends BaseDB {

    public static final String DATABASE_NAME = "language9";
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_TABLE_LANGUAGE = "language";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ISO = "iso";
    public static final String KEY_NAME = "name";
    public static final String KEY_NAME_EN = "name_en";

    // constructor
    public LanguageDB(Context context) {
        super(context,DATABASE_NAME,DATABASE_VERSION);
    }

    public int count() {
        // queryNumEntries runs a COUNT(*) on the table, and the long result is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getDb(),LanguageDB.DATABASE_TABLE_LANGUAGE);
    }

    public Cursor getLanguages() {
        // The caller must close the returned cursor. With no ORDER BY, row order is not
        // guaranteed.
        return getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_LANGUAGE, null);
    }

    /**
     * Download the language table.
     */
    public String reloadTableLanguage() {
        return DownloadDatabase.downloadLanguages(ctx, this);
    }
}
