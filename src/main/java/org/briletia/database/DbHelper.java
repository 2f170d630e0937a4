/*
 * Keeps one open SQLiteOpenHelper per database name for the life of the process. getInstance
 * searches a static list by name; on a miss it builds a helper on the application context, opens
 * the writable database at once and caches the helper. Opening a new file runs onCreate, which
 * hands the schema to DbHelperCreate. A lower stored version instead runs onUpgrade, which passes
 * both versions to DbHelperUpdate.
 */
package org.briletia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Helper class om databases aan te maken/updaten/upgraden
 */

public class DbHelper extends SQLiteOpenHelper {

    private static final ArrayList<DbHelper> dbHelperInstances = new ArrayList<>();
    private final String DATABASE_NAME;
    protected SQLiteDatabase db;
    private final Context ctx;

    //singleton
    public synchronized static DbHelper getInstance(Context context, String databaseName, int databaseVersion) {
        // The version argument only matters on the first call for a name; later calls get the
        // cached helper whatever version they pass.
        for (DbHelper dbHelper : dbHelperInstances) {
            if (dbHelper.DATABASE_NAME.equals(databaseName)) {
                return dbHelper;
            }
        }
        DbHelper dbHelper = new DbHelper(context.getApplicationContext(), databaseName, databaseVersion);
        // getWritableDatabase runs onCreate or onUpgrade before it returns, so the cached helper
        // is always ready to use.
        dbHelper.db = dbHelper.getWritableDatabase();
        dbHelperInstances.add(dbHelper);
        return dbHelper;
    }

    private DbHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
        DATABASE_NAME = databaseName;
        ctx = context;
    }

    /** Deze methode wordt aangeroepen als db wordt aangemaakt en toegekend aan db variabele */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name decides which tables are built, because DbHelperCreate switches on it.
        DbHelperCreate dbHelperCreate = new DbHelperCreate(ctx);
        dbHelperCreate.create(db, DATABASE_NAME);
    }

    /** Dit wordt aangeroepen als de databaseversion van onder onCreate hierboven is gewijzigd */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DbHelperUpdate dbHelperUpdate = new DbHelperUpdate(ctx);
        dbHelperUpdate.upgrade(ctx, db, DATABASE_NAME, oldVersion, newVersion);
    }

}
