package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Per-group cache of species names and rarity, stored in its own database, which
 * SelectSpeciesActivity queries. A group's rows are built once from SpeciesDB and reused until
 * that group is deleted.
 */
public class CacheDB {

    public static final String DATABASE_NAME = "cache7";
    public static final String DATABASE_TABLE_CACHE = "cache";
    private static final int DATABASE_VERSION = 10;
    public static final String KEY_ROWID = "_id";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_RARITY = "rarity";
    public static final String KEY_LAST_USED = "last_used";
    public static final String KEY_NAME_1 = "name1";
    public static final String KEY_NAME_2 = "name2";
    public static final String KEY_ALIAS_1 = "alias1";
    public static final String KEY_ALIAS_2 = "alias2";
    public static final String KEY_MULTIMEDIA = "multimedia";
    public static final String TABLE_CREATE =
            "create table cache (_id integer primary key autoincrement, "
                    + "group_id integer, "
                    + "species_id integer, "
                    + "rarity integer, "
                    + "last_used integer, "
                    + "multimedia integer, "
                    + "name1 text collate nocase, "
                    + "name2 text collate nocase, "
                    + "alias1 text collate nocase, "
                    + "alias2 text collate nocase)";
    private final Context ctx;
    private final Settings settings;
    private SQLiteDatabase db;
    private final DbHelper dbHelper;



    /**
     * Nothing is opened here; open() or open(boolean) must run before any query, because db stays
     * null until then.
     */
    public CacheDB(Context ctx) {
        this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = ctx;
        settings = new Settings(ctx);

    }

    /**
     * Always replaces db with a readable handle, even when one is already open.
     */
    public CacheDB open() {
        db = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new instance of
     * the database. If it cannot be created, throw an exception to signal the
     * failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public CacheDB open(boolean write) throws SQLException {
        // An already open handle is kept as it is, so a later call with write=true does not reopen
        // the database.
        if (db==null || !db.isOpen()){
            if (write) {
                db = dbHelper.getWritableDatabase();
            }else{
                db = dbHelper.getReadableDatabase();
            }
        }
        return this;
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * This method will count the number of species in the cache.
     * @return
     *      the number of species of the group in the cache. 0 is returned on error
     */
    public int count(int groupId) {
        // -100 sums the per-group counts of the collection's groups, -101 counts every row
        // whatever its group, and any other value counts one group. Any exception yields 0, so an
        // error looks the same as an empty group.
        int nbr = 0;
        try {
            String sel;
            if (groupId==-100) {
                SpeciesDB speciesDB = new SpeciesDB(ctx).open();
                //a cursor of only the groups of the collection
                Cursor grouporder_cursor = speciesDB.getCollectionGroupCursor();
                while(grouporder_cursor.moveToNext())
                {
                    int g = grouporder_cursor.getInt(0);
                    nbr += count(g);
                }
                grouporder_cursor.close();
                speciesDB.close();
            }else if (groupId==-101){
                sel = "select count(*) from " + DATABASE_TABLE_CACHE;
                Cursor cur = db.rawQuery(sel, null);
                cur.moveToFirst();
                nbr = cur.getInt(0);
                cur.close();
            }else{
                sel = "select count(*) from " + DATABASE_TABLE_CACHE + " WHERE "+KEY_GROUP_ID+"=" + groupId;
                Cursor cur = db.rawQuery(sel, null);
                cur.moveToFirst();
                nbr = cur.getInt(0);
                cur.close();
            }
        } catch (Exception e) {
            return 0;
        }
        return nbr;
    }

    /**
     * This method will add all species to the cache. The species are filtered by selection)
     */
    public int addGroupToTable(int groupId, Handler handler) {
        // Returns a record count for every id. -100 and -101 fill each of their groups. -200 to
        // -202 and -102 only report a count and insert nothing.
        switch (groupId) {
            case -100:
            case -101: {
                SpeciesDB speciesDB = new SpeciesDB(ctx).open();
                Cursor c;
                if (groupId==-100) {
                    //a cursor of only the groups of the collection
                    c = speciesDB.getCollectionGroupCursor();
                }else{
                    c = speciesDB.getGroupCursor(true, false);
                }
                int records = 0;
                while (c.moveToNext()) {
                    int gId = c.getInt(c.getColumnIndex("_id"));
                    // Each group goes through the default branch, so groups that are already
                    // cached are counted, not rebuilt.
                    records += addGroupToTable(gId, handler);
                }
                c.close();
                speciesDB.close();
                return records;
            }
            case -200: {
                return getNumberOfLifeList("nl");
            }
            case -201: {
                return getNumberOfLifeList("be");
            }
            case -202: {
                return getNumberOfLifeList("xx");
            }
            case -102: {
               return Constants.speciesUnknownIds.size();
            }
            default: {
                // A group with at least one row counts as complete; its rows are not refreshed
                // here.
                if (count(groupId)>0){
                    //already in cache
                    return count(groupId);
                }else {
                    return addNonSpecialGroupToTable(groupId, handler);
                }
            }
        }
    }

    /**
     * Get the number of species that occur in the life list
     * @param iso
     *      the iso code that identifies the life list
     * @return
     *      the number of species of this life list
     */
    private int getNumberOfLifeList(String iso){
        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        Cursor c = speciesDB.getLifeList(iso, true);
        int records = c.getCount();
        c.close();
        speciesDB.close();
        return records;
    }

    private int addNonSpecialGroupToTable(int groupId, Handler handler){
        // The delete runs before the transaction starts. It therefore stays in effect even when
        // the inserts below are rolled back.
        delete(groupId);
        StringBuilder sql = new StringBuilder();
        //get the cursor with species
        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
        Cursor cursor = speciesDB.selectSpeciesList(groupId);
        int records_tot = cursor.getCount();
        //get the language of the species
        int speciesgroupId = speciesDB.getSpeciesgroupIdByGroupId(groupId);
        String lang = settings.getPrimarySpeciesName(speciesgroupId);
        // With "local", name1 holds the local name and name2 the scientific name; otherwise the
        // two are swapped. alias1 and alias2 follow the same order without diacritics.
        boolean primaryLocal = lang.equals("local");
        List<Integer> multimedia_list = getMultiMediaList(speciesgroupId);

        //start inserts
        int count = 0;
        // Rows go in as one INSERT ... SELECT ... UNION SELECT ... statement per 250 species, all
        // inside one transaction. For example, 600 species give statements of 250 and 250 rows in
        // the loop, and the last 100 rows after it.
        this.beginTransaction();
        try{
            while (cursor.moveToNext()){
                if (count % 250 == 0) {
                    sql.append("INSERT INTO ").append(DATABASE_TABLE_CACHE).append("(").append(KEY_GROUP_ID).append(", ").append(KEY_SPECIES_ID).append(", ").append(KEY_RARITY).append(", ").append(KEY_MULTIMEDIA).append(", ").append(KEY_NAME_1).append(", ").append(KEY_NAME_2).append(", ").append(KEY_ALIAS_1).append(", ").append(KEY_ALIAS_2).append(", ").append(KEY_LAST_USED).append(") ");
                } else {
                    // UNION drops identical rows within a batch, while count still counts every
                    // row read.
                    sql.append(" UNION ");
                }
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Adds surrounding quotes and doubles inner quotes so the name becomes an SQL
                // literal. removeDiacritics later works on this quoted text.
                name = DatabaseUtils.sqlEscapeString(name);
                String scientificName = cursor.getString(cursor.getColumnIndex("sci_name"));
                scientificName = DatabaseUtils.sqlEscapeString(scientificName);
                // rarity and last_used are appended unquoted, so they must be numeric text. A null
                // becomes the word null, which SQLite reads as NULL.
                String rarity = cursor.getString(cursor.getColumnIndex("rarity"));
                int speciesId = cursor.getInt(cursor.getColumnIndex("species_id"));
                int isMultimedia =0;
                if (multimedia_list.contains(speciesId)){
                    isMultimedia = 1;
                }
                sql.append(" SELECT ").append(groupId).append(",")
                        .append(speciesId).append(",")
                        .append(rarity).append(",")
                        .append(isMultimedia).append(",")
                        .append(primaryLocal ? name : scientificName).append(",")
                        .append(primaryLocal ? scientificName : name).append(",")
                        .append(primaryLocal ? F.removeDiacritics(name) : F.removeDiacritics(scientificName)).append(",")
                        .append(primaryLocal ? F.removeDiacritics(scientificName) : F.removeDiacritics(name)).append(",")
                        .append(cursor.getString(cursor.getColumnIndex(KEY_LAST_USED))).append(" ");
                count++;
                // The first nine rows each send a progress message; after that, one is sent every
                // 250 rows.
                if (count<10){
                    SelectSpeciesActivity.message = count+" "+ctx.getString(R.string.OF)+" "+records_tot;
                    handler.sendEmptyMessage(95);
                }
                if (count % 250 == 0) {
                    // display a progress message
                    SelectSpeciesActivity.message = count+" "+ctx.getString(R.string.OF)+" "+records_tot;
                    handler.sendEmptyMessage(95);
                    //run the sql
                    executesql(sql.toString());
                    //start a new sql query
                    sql = new StringBuilder();
                }
            }
            //add the last lines to the table
            if (sql.length()>0) {
                // display a progress message
                SelectSpeciesActivity.message = records_tot+" "+ctx.getString(R.string.OF)+" "+records_tot;
                handler.sendEmptyMessage(95);
                // When the total is an exact multiple of 250, sql is empty here and nothing is
                // run.
                executesql(sql.toString());
            }
            this.setTransactionSuccessful();
        }catch(Exception e){
            // The exception is only logged. The transaction stays unmarked, so endTransaction
            // rolls back every batch, and 0 is returned as no rows are cached.
            F.debugLog(ctx,"addGroupToTable",e.toString());
            count = 0;
        }finally{
            this.endTransaction();
        }

        cursor.close();
        speciesDB.close();
        return count;
    }

    /**
     * Collects species ids from the first 8 characters of each file name in the media folder.
     * Several files for one species yield a single entry.
     */
    private List<Integer> getMultiMediaList(int groupId){
        List<Integer>result = new ArrayList<>();
        //Determine the species for which an image or audio clip is stored in the custom folder
        File myDir = new File(F.getMediaDir(ctx, groupId));
        File[] filelist = myDir.listFiles();
        int speciesId, startIndex, stopIndex;
        if (filelist != null) {
            for (File file : filelist) {
                String filestring = file.toString();
                // the file name starts with the 8 digit species id
                startIndex = filestring.lastIndexOf('/') + 1;
                stopIndex = startIndex + 8;
                try {
                    speciesId = F.toIntSafe(filestring.substring(startIndex, stopIndex));
                    if (!result.contains(speciesId)) {
                        result.add(speciesId);
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        return result;
    }

    /**
     * Returns a cursor of the species that match the parameters.
     * This cursor is used to display in SelectSpeciesActivity
     *
     * @param groupId                       The group id
     * @param criterium         The search criterium
     * @param ownlistpath       Own-list path
     * @param onlyWithMultimedia    only species with multimedia
     * @return cursor
     */
    public Cursor getSpecies(int groupId, String criterium, String ownlistpath, boolean onlyWithMultimedia) {
        // Matches the criterium against the alias columns, which hold names without diacritics.
        criterium = F.removeDiacritics(criterium);
        String sql;
        // -101 and the life lists -200 to -202 all build the query with 0 and -101. Any other id
        // uses groupId for both arguments.
        if (groupId==-101) {
            sql = SpeciesSelectClass.speciesSelectClauseString(ctx, 0, -101, criterium, ownlistpath, onlyWithMultimedia);
        }else{
            // LIFE LISTS (-200 = nl, -201=be, -202=xx)
            switch (groupId) {
                case -200:
                case -201:
                case -202:
                    sql = SpeciesSelectClass.speciesSelectClauseString(ctx, 0, -101, criterium, ownlistpath, onlyWithMultimedia);
                    break;
                default:
                    sql = SpeciesSelectClass.speciesSelectClauseString(ctx, groupId, groupId, criterium, ownlistpath, onlyWithMultimedia);
                    break;
            }
        }
        return this.db.rawQuery(sql, null);
    }

    public void updateLastUsed(int speciesId) {
        ContentValues args = new ContentValues();
        // Milliseconds since the epoch. Every cached row of this species is updated, whichever
        // group it belongs to.
        args.put(KEY_LAST_USED, System.currentTimeMillis());
        String where = KEY_SPECIES_ID + "=" + speciesId;
        this.db.update(DATABASE_TABLE_CACHE, args, where, null);
    }


    /**
     * Delete the database
     *
     * @return whether the database was deleted
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean delete(Context ctx) {
        // Removes only the database file; an open helper is not closed here.
        return ctx.getDatabasePath(DATABASE_NAME).delete();
    }

    public void delete(int groupId){
        // Removes only this group's rows; the next addGroupToTable for the group rebuilds them.
        this.db.delete(DATABASE_TABLE_CACHE, KEY_GROUP_ID + "=" + groupId, null);
    }

    public boolean isOpen() {
        // Before open(), db is null; the exception is caught and this returns false.
        try {
            return this.db.isOpen();
        } catch (Exception e) {
            F.debugLog(ctx, "open cache error", e);
            return false;
        }
    }

    public void executesql(String sql){
        this.db.execSQL(sql);
    }

    public void beginTransaction(){
        this.db.beginTransaction();
    }

    public void setTransactionSuccessful(){
        this.db.setTransactionSuccessful();
    }

    public void endTransaction(){
        this.db.endTransaction();
    }
}
