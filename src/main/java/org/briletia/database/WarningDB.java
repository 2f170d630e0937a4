/*
 * Stores species warnings in a local SQLite database as two tables: each distinct warning text
 * once in waarschuwing_tekst, and species_warning rows that link a species id to a text id.
 * reloadTableWarnings has DownloadDatabase fill warning_temp, then rebuilds both tables from it
 * inside one transaction, reusing a text row when the same text occurs again. getWarning joins the
 * two tables to return every text for one species. open() must run before any other database
 * method, since the handle stays null until then.
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.briletia.download.DownloadDatabase;
import org.briletia.utilities.F;

public class WarningDB {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_WARNING_ID = "warning_id";
    public static final String KEY_TEXT = "text";
    public static final String DATABASE_TABLE_WARNING_TEXT = "waarschuwing_tekst";
    public static final String DATABASE_TABLE_SPECIES_WARNING = "species_warning";
    public static final String DATABASE_TABLE_TEMP = "warning_temp";
    public static final String DATABASE_NAME = "warning7";
    private static final int DATABASE_VERSION = 2;
    private final Context ctx;
    private SQLiteDatabase db;
    private final DbHelper dbHelper;

    public WarningDB(Context ctx) {
        this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = ctx;
    }

    /**
     * Opens the database for writing and returns this, so construction and opening can be chained;
     * close() releases it again through the helper.
     */
    public WarningDB open() {
        this.db = this.dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        this.dbHelper.close();
    }

    public long count() {
        Cursor c = this.db.rawQuery("SELECT count(*) FROM waarschuwing_tekst", null);
        // An empty result set gives 0.
        long count = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return count;
    }

    public String getWarning(int soortId){
        // Joins the link table to the text table on warning_id, so a species with no links yields
        // an empty string. Each text is followed by a newline: two warnings A and B give A,
        // newline, B, newline.
        String sql = "SELECT " + KEY_TEXT + " FROM waarschuwing_tekst wt, species_warning sw " +
                " WHERE sw.species_id=" + soortId + " AND sw.warning_id=wt._id";

        Cursor c = this.db.rawQuery(sql, null);
        StringBuilder warningText = new StringBuilder();
        while (c.moveToNext()){
            warningText.append(c.getString(0));
            warningText.append("\n");
        }
        c.close();

        return warningText.toString();
    }

    public String reloadTableWarnings(){
        int language = F.apparaatTaalId(ctx);

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        // Each field pairs a warning_temp column (species_id, then text) with the name id_species
        // or value; the rebuild loop below reads the rows back by these column names.
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIES_ID, "id_species", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_TEXT, "value", DownloadDatabase.FIELD_TYPE.TEXT));

        String result = DownloadDatabase.reloadTable(ctx, "https://observation.org/pda/briletia/soort_warnings_json.php?lang=" + language, this.db, WarningDB.DATABASE_TABLE_TEMP, fields, null);
        // A non-empty result from the download is handed back unchanged, before anything is
        // deleted; only an empty string lets the rebuild run.
        if (!result.isEmpty())
            return result;

        // Both tables are emptied only after a successful download. A non-empty result returns
        // above and keeps the old warnings.
        // omdat de waarschuwingen vaak hetzelfde zijn, worden de teksten gegroepeerd via een cache,
        // zodat elke tekst maar een keer in de database wordt opgeslagen.
        Cursor c = null;
        this.beginTransaction();
        try
        {
            this.db.delete(WarningDB.DATABASE_TABLE_SPECIES_WARNING, null, null);
            this.db.delete(WarningDB.DATABASE_TABLE_WARNING_TEXT, null, null);
            HashMap<String, Object> warningMap = new HashMap<>();
            // alle waarschuwing ophalen
            c = this.db.rawQuery("SELECT * FROM " + WarningDB.DATABASE_TABLE_TEMP, null);
            while (c.moveToNext()){
                int species_id = c.getInt(c.getColumnIndex(KEY_SPECIES_ID));
                // The quoted text is the map key, so equal texts share one waarschuwing_tekst
                // row. insert() removes the surrounding quotes added here.
                String warningText = "'" + c.getString(c.getColumnIndex(KEY_TEXT)) + "'";
                // warningId starts at 0 and keeps that value only when the map holds null for a
                // known text; the map stores ids as Object, hence F.toIntSafe.
                int warningId = 0;
                if (warningMap.containsKey(warningText)) {
                    // warningText gevonden, id ophalen uit warningMap
                    Object object = warningMap.get(warningText);
                    if (object != null)
                        warningId = F.toIntSafe(object);
                } else {
                    // warningText nog niet gevonden, opslaan naar waarschuwing_tekst en id in warningMap
                    warningId = (int) insert(warningText);
                    warningMap.put(warningText, warningId);
                }
                // koppeling tussen species_id en warningId opslaan
                ContentValues values = new ContentValues();
                values.put(KEY_SPECIES_ID, species_id);
                values.put(KEY_WARNING_ID, warningId);
                this.db.insert(WarningDB.DATABASE_TABLE_SPECIES_WARNING, null, values);
            }
            c.close();
            // The temp table is cleared only after every row was copied, just before the commit.
            this.db.delete(WarningDB.DATABASE_TABLE_TEMP, null, null);
            this.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged: endTransaction without setTransactionSuccessful rolls
            // back the deletes and inserts, so the previous warnings stay, and the method still
            // returns an empty string.
            F.debugLog(ctx, "reloadTableWarnings", e.toString());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            this.endTransaction();
        }
        return "";
    }

    /**
     * Expects the text wrapped in one character on each side, as reloadTableWarnings builds it,
     * and stores it without them: 'ab' is stored as ab. A string shorter than two characters makes
     * substring throw. Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long insert(String sqText){
        ContentValues values = new ContentValues();
        String s = sqText.substring(1);
        values.put(KEY_TEXT, s.substring(0, s.length() - 1));
        return this.db.insert(WarningDB.DATABASE_TABLE_WARNING_TEXT, null, values);
    }

    public void executesql(String sql) {
        this.db.execSQL(sql);
    }

    /**
     * These wrap the database's own transaction calls; each beginTransaction needs a matching
     * endTransaction, and only a setTransactionSuccessful between them commits.
     */
    public void beginTransaction() {
        this.db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.db.endTransaction();
    }

}
