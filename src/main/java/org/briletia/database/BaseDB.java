/*
 * Shared base for the per-database classes. The constructor fetches the single DbHelper for a
 * database name, which opens the file and creates or upgrades it on first use. Every query method
 * goes through getDb, and subclasses also share ctx and a Settings instance.
 */
package org.briletia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.briletia.settings.Settings;

/**
 * Algemene database functies
 */
public class BaseDB {

    // database
    protected DbHelper dbHelper;
    protected final Context ctx;
    // settings
    protected Settings settings;

    protected BaseDB (Context context, String databaseName, int version) {
        this.ctx = context;
        settings = new Settings(ctx);
        dbHelper = DbHelper.getInstance(ctx, databaseName, version);
    }

    public SQLiteDatabase getDb() {
        return dbHelper.db;
    }

    /**
     * Call beginTransaction, then setTransactionSuccessful, then endTransaction in a finally
     * block; ending without the success call rolls the work back.
     */
    public void beginTransaction() {
        getDb().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDb().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDb().endTransaction();
    }

    public void executesql(String sql) {
        getDb().execSQL(sql);
    }
}
