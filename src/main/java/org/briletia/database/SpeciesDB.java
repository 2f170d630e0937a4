/*
 * Gives access to one SQLite database of species reference data: species with their names per
 * language, groups (a speciesgroup tied to a country and a name language) with their member
 * elements and aliases, and the activity, plumage, method, standard-activity and life-list tables.
 * A caller constructs the object, calls open() before any other method because every query goes
 * through the db field set there, and ends with close(). Most methods concatenate SQL, run
 * rawQuery or query, read the first row or loop over all rows, then close the cursor; methods that
 * return a Cursor leave closing to the caller. Group ids -100 and -101 are handled in code rather
 * than stored: -100 covers every group flagged collection_group_ind=1 and -101 covers the whole
 * species set.
 */
package org.briletia.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesgroupPreSelectionClass;
import org.briletia.classes.StandardActivity;
import org.briletia.download.DownloadDatabase;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Table and column names are public static constants; several column names, such as name,
 * ordering, active, last_used and speciesgroup_id, are reused across the activity, plumage, method
 * and speciesgroup tables, so one constant serves queries on all of them.
 */
public class SpeciesDB {

    // Database fields
    public final static String KEY_ROWID = "_id";
    /**
     * Column of the groups table; getFirstGroupId sorts on it to choose between several groups
     * holding the same species, and getSourceFromGroupId returns it.
     */
    public final static String KEY_SOURCE = "source";

    // Groelementen
    public static final String DATABASE_TABLE_GROUPELEMENT = "groupelement";
    /**
     * Column of groupelement pointing at groups._id; this link is how a species becomes a member
     * of a group.
     */
    public static final String KEY_GROUP_ID = "group_id";

    public static final String KEY_SPEECH_ALIAS = "speechalias";
    public static final String KEY_TAXO_ID = "taxo_id";
    public static final String KEY_FAV_IND_VERVALLEN = "fav_ind";

    // Rarity
    public static final String KEY_RARITY = "rarity";
    /**
     * Groupelement flag: multiGroup excludes rows whose value is '1' when the exotic setting is
     * off, isExotic treats exactly 1 as exotic, and getSpeciesFromGroupId keeps only 0 when
     * exotics are not wanted.
     */
    public static final String KEY_EXOTIC_IND = "exotic_ind";
    /**
     * Groups flag; a value of 1 puts the group into the -100 collection pseudo-group, which
     * getCollectionGroupCursor, selectSpeciesList and countGroupSpecies read.
     */
    public static final String KEY_COLLECTION_GROUP_IND = "collection_group_ind";

    //DomainNames
    public static final String KEY_DOMAIN_NL = "nl";
    public static final String KEY_DOMAIN_BE = "be";
    public static final String KEY_DOMAIN_XX = "xx";

    // Groepen
    public static final String DATABASE_TABLE_GROUPS = "groups";
    /**
     * Groups column; addGroup inserts it as an empty string and setGroupChecksum overwrites it
     * later.
     */
    public static final String KEY_CHECKSUM = "checksum";

    //Alias
    public static final String DATABASE_TABLE_ALIAS = "alias";
    public static final String KEY_ALIAS_VERVALLEN = "alias";
    /**
     * Holds System.currentTimeMillis values, with 0 meaning never used; the select methods sort on
     * it descending when the matching sort setting equals "recent".
     */
    public static final String KEY_LAST_USED = "last_used";

    //SpeciesName - Alias
    public static final String DATABASE_TABLE_SPECIESNAME = "speciesname";
    /**
     * Same string as the alias table name; getSpeciesIdsFromAlias writes the column as the literal
     * a.alias rather than through this constant.
     */
    public static final String KEY_ALIAS = "alias";
    /**
     * Alias column holding a speciesname._id, so an alias belongs to one name row and through it
     * to one species.
     */
    public static final String KEY_SPECIESNAME_ID = "speciesname_id";

    //Life List
    public static final String DATABASE_TABLE_LIFE_LIST = "life_list";

    //Plumage
    public static final String KEY_PLUMAGE_ID = "plumage_id";
    public static final String DATABASE_TABLE_PLUMAGE = "plumage";

    //Method
    public static final String KEY_METHOD_ID = "method_id";
    public static final String DATABASE_TABLE_METHOD = "method";

    //Species
    public static final String KEY_ACTIVE = "active";
    /**
     * Ascending sort key shared by speciesgroup, activity, plumage and method; ties are broken by
     * speciesgroup_id or method_id where a query adds that.
     */
    public static final String KEY_ORDERING = "ordering";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_SCI_NAME = "sci_name";
    /**
     * Activity column set to "1" or "0" by reloadTableActivities; two parallel activity sets live
     * in one table and most activity queries filter on this flag.
     */
    public static final String KEY_BMP_IND = "bmp_ind";

    //Activity
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_SPECIESGROUP_ID = "speciesgroup_id";
    public final static String KEY_NAME = "name";
    public static final String DATABASE_TABLE_ACTIVITY = "activity";

    //Names, Lang
    public static final String DATABASE_TABLE_SPECIES = "species";
    /**
     * lang_id belongs to speciesname rows while species_lang_id belongs to groups; joining
     * sn.lang_id = g.species_lang_id picks the name in the group's own language.
     */
    public final static String KEY_LANG_ID = "lang_id";
    public final static String KEY_SPECIES_LANG_ID = "species_lang_id";
    /**
     * One-letter code on groupelement rows; 'S' is the plain species case, and multiGroup can
     * exclude 'H', 'M', 'Y', 'V' and 'I' one by one from settings.
     */
    public static final String KEY_SPECIESTYPE = "speciestype";
    /**
     * Groups column compared in getSpeciesByIdAndIso with the capitalized country name from
     * CountryDB, so the match is exact on both text and case.
     */
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String DATABASE_TABLE_SPECIESGROUP = "speciesgroup";

    public static final String KEY_SORT_SPEC = "spec_sort";
    public static final String KEY_SORT_FAMILY = "familiy_sort";

    /**
     * Speciesgroup column filled from the "hostplant" JSON key; getGroupCursor and usesHost treat
     * the value 1 as set.
     */
    public static final String KEY_HOST_IND = "host_ind";


    //Standaard Activiteiten
    public static final String DATABASE_TABLE_STANDARD_ACTIVITY = "standardactivity";
    /**
     * Stored through F.boolean2string and read back through F.string2boolean; the reload fills it
     * from the "aantalinvoer" key with REVERSE_BOOLEAN conversion.
     */
    public static final String KEY_NUMBER_ALWAYS_ONE_IND = "number_always_one_ind";


    /**
     * Stays null until open(); every query method dereferences it, so calling one before open()
     * throws a NullPointerException.
     */
    private SQLiteDatabase db;

    /**
     * Used for string resources, Settings and the other database helpers; addToLifeList casts it
     * to Activity when showing a dialog.
     */
    private final Context ctx;
    public DbHelper dbHelper;
    /**
     * Static, so each constructor call overwrites it for every instance in the process.
     */
    public static String DATABASE_NAME;
    private static final int DATABASE_VERSION = 26;

    /**
     * Only builds the helper; no connection exists until open() is called.
     */
    public SpeciesDB(Context ctx) {
        DATABASE_NAME = F.getSpeciesDatabasePath(ctx);
        this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = ctx;
    }

    /**
     * Returns true when there is no file to delete, otherwise the result of File.delete, so false
     * means the file still exists.
     */
    public static boolean deleteDatabase(Context context) {
        String databaseName = F.getSpeciesDatabasePath(context);
        File fileToDelete;
        // A name containing a slash is treated as a full path; a bare name is resolved against the
        // app's database directory through Context.getDatabasePath.
        if (databaseName.indexOf('/') >= 0) {
            fileToDelete = new File(databaseName);
        } else {
            fileToDelete = new File(context.getDatabasePath(databaseName).toString());
        }
        if (!fileToDelete.exists())
            return true;
        return fileToDelete.delete();
    }

    //---opens the database---
    public SpeciesDB open() throws SQLException {
        // Reuses a handle that is still open, so repeated open() calls are cheap and only reopen
        // after the handle reports closed.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * Opens writable when the flag is true, readable otherwise; if a handle is already open the
     * flag is not looked at and that handle is kept as it is.
     */
    public SpeciesDB open(boolean readKeyboardInput) throws SQLException {
        if (db == null || !this.db.isOpen()) {
            if (readKeyboardInput)
                db = dbHelper.getWritableDatabase();
            else
                db = dbHelper.getReadableDatabase();
        }
        return this;
    }

    //---closes the database---
    public void close() {
        // Closes through the helper and leaves the db field set; open() checks isOpen, so a later
        // open() can fetch a fresh handle.
        dbHelper.close();
    }

    /**
     * Runs one SQL statement that returns no rows; errors surface as the SQLException from
     * execSQL.
     */
    public void executesql(String sql) {

        db.execSQL(sql);

    }

    /**
     * Refills the activity table from a JSON feed in the device language, selecting either the bmp
     * or the non-bmp set with the flag, and returns whatever reloadTable returns.
     */
    public String reloadTableActivities(boolean bmp) {

        String table = DATABASE_TABLE_ACTIVITY;
        int langID = F.apparaatTaalId(ctx);
        String urlString = "https://observation.org/pda/briletia/behaviours_json.php?lang=" + langID +
                "&bmp=" + (bmp ? "1" : "0");

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        // Each FieldClass pairs a local column, the JSON key it is read from, and the conversion
        // to apply.
        fields.add(new DownloadDatabase.FieldClass(KEY_ACTIVITY_ID, "id", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_NAME, "value", DownloadDatabase.FIELD_TYPE.TEXT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ORDERING, "sort_order", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIESGROUP_ID, "species_group", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ACTIVE, "active", DownloadDatabase.FIELD_TYPE.INT));
        // FIXED passes the constant "1" or "0" instead of a JSON key, so every row loaded in this
        // call carries the same bmp_ind.
        fields.add(new DownloadDatabase.FieldClass(KEY_BMP_IND, bmp ? "1" : "0", DownloadDatabase.FIELD_TYPE.FIXED));
        // The final argument, bmp_ind=1 or bmp_ind=0, matches the fixed value written above; the
        // other reload methods pass null there.
        return DownloadDatabase.reloadTable(ctx, urlString, db, table, fields, KEY_BMP_IND + "=" + (bmp ? "1" : "0"));
    }

    /**
     * Refills the standard-activity table, which maps a species to a default activity and the
     * number flag; the URL carries no language parameter.
     */
    public String reloadTableStandardActivities() {

        String table = DATABASE_TABLE_STANDARD_ACTIVITY;

        String urlString = "https://portal.sovon.nl/soorten/defaultbroedcodes";

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIES_ID, "soortid", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ACTIVITY_ID, "gedragid", DownloadDatabase.FIELD_TYPE.INT));
        // REVERSE_BOOLEAN is the only conversion of its kind here; the stored flag comes from the
        // "aantalinvoer" key converted that way.
        fields.add(new DownloadDatabase.FieldClass(KEY_NUMBER_ALWAYS_ONE_IND, "aantalinvoer", DownloadDatabase.FIELD_TYPE.REVERSE_BOOLEAN));
        return DownloadDatabase.reloadTable(ctx, urlString, db, table, fields, null);
    }

    /**
     * Refills the method table in the device language with id, speciesgroup, name and ordering.
     */
    public String reloadTableMethods() {

        String table = DATABASE_TABLE_METHOD;
        int langID = F.apparaatTaalId(ctx);
        String urlString = "https://observation.org/pda/briletia/methods_json.php?lang=" + langID;

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        fields.add(new DownloadDatabase.FieldClass(KEY_METHOD_ID, "id", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIESGROUP_ID, "species_group", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_NAME, "value", DownloadDatabase.FIELD_TYPE.TEXT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ORDERING, "sort_order", DownloadDatabase.FIELD_TYPE.INT));
        return DownloadDatabase.reloadTable(ctx, urlString, db, table, fields, null);

    }

    /**
     * Refills the plumage table in the device language.
     */
    public String reloadTablePlumages() {

        String table = DATABASE_TABLE_PLUMAGE;
        int langID = F.apparaatTaalId(ctx);
        String urlString = "https://observation.org/pda/briletia/appearances_json.php?lang=" + langID;

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        fields.add(new DownloadDatabase.FieldClass(KEY_PLUMAGE_ID, "id", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ACTIVE, "active", DownloadDatabase.FIELD_TYPE.INT));
        // ordering is filled from the same "id" key as plumage_id, so plumages sort by their id
        // unless ordering is changed later.
        fields.add(new DownloadDatabase.FieldClass(KEY_ORDERING, "id", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_NAME, "value", DownloadDatabase.FIELD_TYPE.TEXT));
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIESGROUP_ID, "species_group", DownloadDatabase.FIELD_TYPE.INT));
        return DownloadDatabase.reloadTable(ctx, urlString, db, table, fields, null);

    }


    /**
     * Refills the speciesgroup table, including host_ind from the "hostplant" key, in the device
     * language.
     */
    public String reloadTableSpeciesgroups() {

        String table = DATABASE_TABLE_SPECIESGROUP;
        int langID = F.apparaatTaalId(ctx);
        String urlString = "https://observation.org/pda/briletia/speciesgroups_json.php?lang=" + langID;

        List<DownloadDatabase.FieldClass> fields = new ArrayList<>();
        fields.add(new DownloadDatabase.FieldClass(KEY_SPECIESGROUP_ID, "id", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_NAME, "value", DownloadDatabase.FIELD_TYPE.TEXT));
        fields.add(new DownloadDatabase.FieldClass(KEY_ORDERING, "sort_order", DownloadDatabase.FIELD_TYPE.INT));
        fields.add(new DownloadDatabase.FieldClass(KEY_HOST_IND, "hostplant", DownloadDatabase.FIELD_TYPE.INT));
        return DownloadDatabase.reloadTable(ctx, urlString, db, table, fields, null);

    }

    /**
     * Reads the group row and builds its display name through the private overload; an unknown id
     * yields "".
     */
    public String extendedGroupName(int groupId) {
        String groupname = "";
        String sql = "SELECT * FROM "
                + DATABASE_TABLE_GROUPS
                + " WHERE "
                + KEY_ROWID
                + "=" + groupId;
        Cursor groupCursor = db.rawQuery(sql, null);
        if (groupCursor.moveToFirst()) {
            // Column indexes are looked up by name because the query selects every column.
            groupname = extendedGroupName(groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIESGROUP_ID)), groupCursor.getString(groupCursor.getColumnIndex(KEY_COUNTRY_NAME)), groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIES_LANG_ID)));
        }
        groupCursor.close();
        return groupname;
    }

    /**
     * Opens and closes a LangDB on every call to turn the language id into its iso code, then
     * joins the parts, e.g. speciesgroup "Birds", country "Belgium", iso "fr" gives "Birds Belgium
     * (fr)".
     */
    private String extendedGroupName(int speciesgroupId, String countryName, int langID) {
        LangDB langDB = new LangDB(ctx);
        langDB.open();
        String lang = langDB.getIsoById(langID);
        langDB.close();
        // This exact string is what getGroupIdFromExtendedName and getGroupIdFromGroupname compare
        // against, so any change to the format changes how groups are matched by name.
        return getSpeciesgroupName(speciesgroupId) + " " + countryName + " (" + lang + ")";
    }

    /**
     * Deletes a group, its elements, and then any species and species names no longer referenced
     * by any element, all in one transaction.
     */
    public void deleteGroupById(int id) {
        db.beginTransaction();
        try {
            String where = KEY_ROWID + "=" + id;
            int deletedRows = db.delete(DATABASE_TABLE_GROUPS, where, null);
            // The transaction is marked successful only when the group row existed; for an unknown
            // id nothing is deleted and endTransaction finishes without committing.
            if (deletedRows > 0) {
                where = KEY_GROUP_ID + "=" + id;
                // The same where string is reused for species and speciesname because both tables
                // carry species_id; it selects species absent from every remaining group.
                db.delete(DATABASE_TABLE_GROUPELEMENT, where, null);
                where = KEY_SPECIES_ID + " NOT IN " + "(SELECT " + KEY_SPECIES_ID + " FROM " + DATABASE_TABLE_GROUPELEMENT + ")";
                deletedRows = db.delete(DATABASE_TABLE_SPECIES, where, null);
                // Names are only removed when at least one species row was removed in the step
                // before.
                if (deletedRows > 0) {
                    db.delete(DATABASE_TABLE_SPECIESNAME, where, null);
                }
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Exceptions are caught and not rethrown; because success was not set, endTransaction
            // in finally rolls every delete back.
            F.debugLog(ctx, "deleteGroupById", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Lists groups joined to their speciesgroup, ordered by speciesgroup ordering then id;
     * filterElements keeps only groups with at least one element and host_ind keeps only
     * speciesgroups with host_ind=1.
     */
    public Cursor getGroupCursor(boolean filterElements, boolean host_ind) {
        String sql = "SELECT g." + KEY_ROWID + ", g." + KEY_COLLECTION_GROUP_IND + ", g." + KEY_SOURCE + ", " +
                "sg." + KEY_NAME + ", g." + KEY_SPECIES_LANG_ID + ", g." + KEY_CHECKSUM + ", " +
                "g." + KEY_SPECIESGROUP_ID + " AS " + KEY_SPECIESGROUP_ID +
                " FROM " + DATABASE_TABLE_GROUPS + " g, " + DATABASE_TABLE_SPECIESGROUP + " sg WHERE sg." + KEY_SPECIESGROUP_ID + "=g." + KEY_SPECIESGROUP_ID +
                // only add groups with at least one element
                (filterElements ? " AND (SELECT COUNT(*) FROM " + DATABASE_TABLE_GROUPELEMENT + " ge WHERE ge." + KEY_GROUP_ID + "=g." + KEY_ROWID + ") > 0" : "") +
                // hostplants only
                (host_ind ? " AND sg." + KEY_HOST_IND + "=1" : "") +
                " ORDER BY sg." + KEY_ORDERING + " ASC, sg." + KEY_SPECIESGROUP_ID + " ASC";
        F.debugLog(ctx, sql);
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(sql, null);

    }

    /**
     * simple return the groupId with the lower speciesgroupId
     *
     * @return the group id, or 1 if there are no groups
     */
    public int getGroupWithLowestSpeciesgroupId() {
        // Column 0 is _id; the value 1 is returned untouched when the groups table is empty.
        int result = 1;
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS +
                " ORDER BY " + KEY_SPECIESGROUP_ID;
        Cursor speciesgroupCursor = db.rawQuery(sql, null);
        if (speciesgroupCursor.moveToFirst()) {
            result = speciesgroupCursor.getInt(0);
        }
        speciesgroupCursor.close();
        return result;
    }

    /**
     * The pseudo ids -100 and -101 map to fixed string resources; any other id is looked up and
     * formatted by extendedGroupName, or "" when the group or its speciesgroup is missing.
     */
    public String getGroupName(int groupId) {

        String groupname = "";
        if (groupId == -100) {
            groupname = ctx.getString(R.string.VERZAMELGROEP);
        } else if (groupId == -101) {
            groupname = ctx.getString(R.string.ALL_SPECIES);
        } else {
            // Joining speciesgroup means a group whose speciesgroup row is missing gives no row
            // and therefore an empty name.
            String sql = "SELECT g." + KEY_SOURCE + ", g." + KEY_COUNTRY_NAME + ", g." + KEY_SPECIES_LANG_ID
                    + ", sg." + KEY_SPECIESGROUP_ID + " FROM "
                    + DATABASE_TABLE_GROUPS + " g, " +
                    DATABASE_TABLE_SPECIESGROUP + " sg " +
                    " WHERE sg." + KEY_SPECIESGROUP_ID + "=g." +
                    KEY_SPECIESGROUP_ID +
                    " AND g." + KEY_ROWID + "=" + groupId +
                    " ORDER BY sg." + KEY_ORDERING + " ASC, sg." + KEY_SPECIESGROUP_ID + " ASC";
            Cursor groupCursor = db.rawQuery(sql, null);
            if (groupCursor.moveToFirst()) {
                groupname = extendedGroupName(groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIESGROUP_ID)), groupCursor.getString(groupCursor.getColumnIndex(KEY_COUNTRY_NAME)), groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIES_LANG_ID)));

            }
            groupCursor.close();
        }
        return groupname;
    }

    /**
     * Returns the id of the first group containing the species when groups are sorted by source
     * text, or 0 when it is in no group.
     */
    public int getFirstGroupId(int speciesId) {
        int groupId = 0;
        String sql = "SELECT ge." + KEY_GROUP_ID + " FROM " + DATABASE_TABLE_GROUPELEMENT + " ge, " + DATABASE_TABLE_GROUPS + " g"
                + " WHERE ge." + KEY_SPECIES_ID + "=" + speciesId
                + " AND ge." + KEY_GROUP_ID + "=" + "g." + KEY_ROWID
                + " ORDER BY g." + KEY_SOURCE;
        Cursor groupidCursor = db.rawQuery(sql, null);
        if (groupidCursor.moveToFirst()) {
            groupId = groupidCursor.getInt(0);
        }
        groupidCursor.close();
        return groupId;
    }

    /**
     * Reverse of getGroupName: walks every group and formats each name until one equals the input,
     * which opens a LangDB per row; -1 is returned when nothing matches.
     */
    public int getGroupIdFromGroupname(String groupname) {
        int groupId = -1;
        Cursor groupIdCursor = db.rawQuery("SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_GROUPS, null);
        while (groupIdCursor.moveToNext()) {
            int count = groupIdCursor.getInt(0);
            if (getGroupName(count).equals(groupname)) {
                groupId = count;
                break;
            }
        }
        // Stored groups are tried before the pseudo names, so a stored group whose formatted name
        // equals a pseudo name wins.
        if (groupId == -1) {
            if (groupname.equals(ctx.getString(R.string.VERZAMELGROEP))) {
                groupId = -100;
            } else if (groupname.equals(ctx.getString(R.string.ALL_SPECIES))) {
                groupId = -101;
            }
        }
        groupIdCursor.close();
        return groupId;
    }

    /**
     * Builds the list shown for choosing a group: the all-species entry first, the collection
     * entry only when at least one group is flagged, then every group from getGroupCursor in its
     * sort order.
     */
    public String[] getGroupNames(boolean filterEmptyGroups, boolean host_ind) {
        ArrayList<String> groupsList = new ArrayList<>();
        groupsList.add(getGroupName(-101));
        Cursor collectionCursor = getCollectionGroupCursor();
        if (collectionCursor.getCount() > 0) {
            groupsList.add(getGroupName(-100));
        }
        collectionCursor.close();
        Cursor groupCursor = getGroupCursor(filterEmptyGroups, host_ind);
        while (groupCursor.moveToNext()) {
            groupsList.add(getGroupName(groupCursor.getInt(groupCursor.getColumnIndex(KEY_ROWID))));
        }
        groupCursor.close();
        return groupsList.toArray(new String[0]);
    }

    /**
     * Index 0 is the CHOOSE_GROUP prompt, followed by names of non-empty groups whose
     * speciesgroup_id is 1, in getGroupCursor order.
     */
    public String[] getBirdGroupNames() {
        ArrayList<String> speciesList = new ArrayList<>();
        speciesList.add(ctx.getString(R.string.CHOOSE_GROUP));
        Cursor groupCursor = getGroupCursor(true, false);
        while (groupCursor.moveToNext()) {
            int spgr = groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIESGROUP_ID));
            if (spgr ==1)
                speciesList.add(getGroupName(groupCursor.getInt(groupCursor.getColumnIndex(KEY_ROWID))));
        }
        groupCursor.close();
        return speciesList.toArray(new String[0]);
    }

    /**
     * Returns the sci_name of the species, or "" when the species row is missing.
     */
    public String getScientificName(int speciesId) {
        String sciName = "";
        String where = KEY_SPECIES_ID + " = '" + speciesId + "'";
        String cols[] = {KEY_SCI_NAME};
        Cursor mCursor = db.query(DATABASE_TABLE_SPECIES, cols, where, null, null, null, null);
        if (mCursor.moveToFirst()) {
            sciName = mCursor.getString(0);
        }
        mCursor.close();
        return sciName;
    }


    /**
     * Tries the name in the requested language first and falls back to any language; when neither
     * query finds a row, the plain Species(ctx) is returned.
     */
    public Species getSpeciesByLangId(int speciesId, int langId) {
        F.debugLog(ctx, "getSpeciesByLangId");
        Species species = new Species(ctx);
        String name;
        String sciName;
        String sql = "SELECT sn." + KEY_NAME + ", s." + KEY_SCI_NAME + " FROM " + DATABASE_TABLE_SPECIESNAME + " sn, " + DATABASE_TABLE_SPECIES + " s" +
                " WHERE sn." + KEY_SPECIES_ID + "=" + speciesId +
                " AND s." + KEY_SPECIES_ID + "=" + speciesId +
                " AND sn." + KEY_LANG_ID + "=" + langId;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            name = c.getString(0);
            sciName = c.getString(1);
            // Rarity is passed as 0 because this query does not read groupelement.
            species = new Species(ctx, speciesId, name, sciName, 0);
        } else {
            // The fallback drops the language condition and has no ORDER BY, so which language's
            // name is used is up to SQLite.
            sql = "SELECT sn." + KEY_NAME + ", s." + KEY_SCI_NAME + " FROM " + DATABASE_TABLE_SPECIESNAME + " sn, " + DATABASE_TABLE_SPECIES + " s" +
                    " WHERE sn." + KEY_SPECIES_ID + "=" + speciesId +
                    " AND s." + KEY_SPECIES_ID + "=" + speciesId;
            Cursor c1 = db.rawQuery(sql, null);
            if (c1.moveToFirst()) {
                name = c1.getString(0);
                sciName = c1.getString(1);
                species = new Species(ctx, speciesId, name, sciName, 0);
            }
            c1.close();
        }
        c.close();
        return species;
    }

    /**
     * Starts from the device language id and replaces it with the group's species_lang_id when the
     * group exists.
     */
    public int getGroupLangId(int groupId) {
        int langId = F.apparaatTaalId(ctx);
        String sql = "SELECT " + KEY_SPECIES_LANG_ID + " FROM "
                + DATABASE_TABLE_GROUPS
                + " WHERE "
                + KEY_ROWID
                + "=" + groupId;
        Cursor groupCursor = db.rawQuery(sql, null);
        if (groupCursor.moveToFirst()) {
            langId = groupCursor.getInt(0);
        }
        groupCursor.close();
        return langId;
    }

    /**
     * Columns _id, speciesgroup_id and name, sorted by ordering then id; the caller closes the
     * cursor.
     */
    public Cursor getSpeciesgroupsInOrder() {
        String sql = "SELECT sg." + KEY_ROWID + ", sg." + KEY_SPECIESGROUP_ID + ", sg." + KEY_NAME + " FROM "
                + DATABASE_TABLE_SPECIESGROUP + " sg "
                + " ORDER BY sg." + KEY_ORDERING + " ASC, sg." + KEY_SPECIESGROUP_ID + " ASC";
        return db.rawQuery(sql, null);
    }

    /**
     * Returns every column of the matching speciesgroup row; the caller closes the cursor.
     */
    public Cursor getSpeciesgroup(int speciesgroupId) {
        String sql = "SELECT * FROM " + DATABASE_TABLE_SPECIESGROUP + " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        return db.rawQuery(sql, null);
    }

    /**
     * Get Spcst Id's, in defined sort order
     *
     * @param preSelectedSpeciesgroupIds speciesgroup ids that come first, marked as preselected
     * @param includeOtherSpgrs          also add the other existing speciesgroups, not preselected
     * @return list of speciesgroups
     */
    public List<SpeciesgroupPreSelectionClass> getSpeciesgroupsInOrder(List<Integer> preSelectedSpeciesgroupIds, boolean includeOtherSpgrs) {
        // With nothing preselected and no others requested there is nothing to query, so an empty
        // list is returned.
        if (preSelectedSpeciesgroupIds.isEmpty() && !includeOtherSpgrs)
            return new ArrayList<>();
        List<SpeciesgroupPreSelectionClass> speciesgroupList = new ArrayList<>();
        if (!preSelectedSpeciesgroupIds.isEmpty()) {
            // Each id gets a leading comma and substring(1) drops the first one, e.g. [3, 7] gives
            // ",3,7" and then "3,7" for the IN list.
            StringBuilder spgrIdsSelected = new StringBuilder();
            for (int spgr : preSelectedSpeciesgroupIds) {
                spgrIdsSelected.append("," + spgr);
            }
            // preSelection
            String sql = "SELECT sg." + KEY_ROWID + ", sg." + KEY_SPECIESGROUP_ID + ", sg." + KEY_NAME + " FROM "
                    + DATABASE_TABLE_SPECIESGROUP + " sg "
                    + " WHERE " + KEY_SPECIESGROUP_ID + " IN (" + spgrIdsSelected.substring(1) + ") "
                    + " ORDER BY sg." + KEY_ORDERING + " ASC, sg." + KEY_SPECIESGROUP_ID + " ASC";
            Cursor presetCursor = db.rawQuery(sql, null);
            while (presetCursor.moveToNext()) {
                // Preselected entries come back in speciesgroup ordering, not in the order of the
                // input list, and ids with no speciesgroup row are dropped.
                speciesgroupList.add(new SpeciesgroupPreSelectionClass(presetCursor.getInt(presetCursor.getColumnIndex(KEY_SPECIESGROUP_ID)), true));
            }
            presetCursor.close();
        }
        if (includeOtherSpgrs) {
            // complete the list
            Cursor spgrCursor = getSpeciesgroupsInOrder();
            while (spgrCursor.moveToNext()) {
                int spgrId = spgrCursor.getInt(spgrCursor.getColumnIndex(KEY_SPECIESGROUP_ID));
                // speciesgroupExists checks the groups table, so only speciesgroups that own at
                // least one group are appended.
                if (speciesgroupExists(spgrId)) {
                    boolean spgrAlreadyIncluded = false;
                    // Linear scan over the list built so far keeps each speciesgroup once, so a
                    // preselected one is not added again as unselected.
                    for (SpeciesgroupPreSelectionClass spc : speciesgroupList) {
                        if (spc.getSpeciesgroupId() == spgrId) {
                            spgrAlreadyIncluded = true;
                            break;
                        }
                    }
                    if (!spgrAlreadyIncluded)
                        speciesgroupList.add(new SpeciesgroupPreSelectionClass(spgrId, false));
                }
            }
        }
        return speciesgroupList;
    }

    /**
     * Names follow getSpeciesgroupsInOrder, so array index i matches row i of that cursor.
     */
    public String[] getSpeciesgroupsArray() {
        Cursor speciesgroupCursor = getSpeciesgroupsInOrder();
        String[] speciesgroupArray = new String[speciesgroupCursor.getCount()];
        int i = 0;
        while (speciesgroupCursor.moveToNext()) {
            speciesgroupArray[i] = speciesgroupCursor.getString(speciesgroupCursor.getColumnIndex(KEY_NAME));
            ++i;
        }
        speciesgroupCursor.close();
        return speciesgroupArray;
    }

    /**
     * Exact, case-sensitive name match with the name escaped by sqlEscapeString; returns 0 when no
     * speciesgroup has that name.
     */
    public int getSpeciesgroupId(String spc) {
        int speciesgroupId = 0;
        String sql = "SELECT " + KEY_SPECIESGROUP_ID + " FROM "
                + DATABASE_TABLE_SPECIESGROUP
                + " WHERE "
                + KEY_NAME
                + "=" + DatabaseUtils.sqlEscapeString(spc);
        Cursor speciesgroupCursor = db.rawQuery(sql, null);
        if (speciesgroupCursor.moveToFirst()) {
            speciesgroupId = speciesgroupCursor.getInt(0);
        }
        speciesgroupCursor.close();
        return speciesgroupId;
    }

    /**
     * Goes from species to groupelement to group; with no ORDER BY, a species in groups of several
     * speciesgroups gets whichever row SQLite returns first, and 0 when it is in no group.
     */
    public int getSpeciesgroupIdBySpeciesId(int speciesId) {
        int speciesgroupId = 0;
        String sql = "SELECT g." + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS + " g, " + DATABASE_TABLE_GROUPELEMENT + " ge "
                + " WHERE ge." + KEY_GROUP_ID + "= g." + KEY_ROWID
                + " AND ge." + KEY_SPECIES_ID + "=" + speciesId;
        Cursor groupCursor = db.rawQuery(sql, null);
        if (groupCursor.moveToFirst()) {
            speciesgroupId = groupCursor.getInt(0);
        }
        groupCursor.close();
        return speciesgroupId;
    }

    /**
     * Results: -101 gives -1, -100 gives the single speciesgroup shared by all collection groups
     * or -1 when there are zero or several, a stored group gives its speciesgroup, and an unknown
     * id gives 0.
     */
    public int getSpeciesgroupIdByGroupId(int groupId) {
        int speciesgroupId = -1;
        if (groupId == -101)
            speciesgroupId = -1;
        else if (groupId == -100) {
            // myCollection; if only one speciesgroup inside
            Cursor spgrCursor = db.rawQuery("SELECT DISTINCT " + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS + " WHERE " + KEY_COLLECTION_GROUP_IND + "=1", null);
            // DISTINCT makes getCount the number of different speciesgroups, e.g. two collection
            // groups both in speciesgroup 4 give a count of 1 and the result 4.
            if (spgrCursor.getCount() == 1) {
                spgrCursor.moveToFirst();
                speciesgroupId = spgrCursor.getInt(0);
            }
            spgrCursor.close();
        } else {
            // normal group
            String sql = "SELECT " + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS
                    + " WHERE "
                    + KEY_ROWID
                    + "=" + groupId;
            Cursor groupCursor = db.rawQuery(sql, null);
            if (groupCursor.moveToFirst()) {
                speciesgroupId = groupCursor.getInt(0);
            } else {
                speciesgroupId = 0;
            }
            groupCursor.close();
        }
        return speciesgroupId;
    }

    /**
     * @param groupId groupId
     * @return Array of speciesgroupId
     */
    public Integer[] getSpeciesgroupIdsByGroupId(int groupId) {
        // For -101 the distinct speciesgroups of all non-empty groups are collected in
        // getGroupCursor order; contains keeps the first occurrence only.
        if (groupId == -101) {
            Cursor groupCursor = getGroupCursor(true, false);
            ArrayList<Integer> groupSpeciesgroups = new ArrayList<>();
            while (groupCursor.moveToNext()) {
                int groupspecisgroupId = groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIESGROUP_ID));
                if (groupSpeciesgroups.contains(groupspecisgroupId))
                    continue;
                groupSpeciesgroups.add(groupspecisgroupId);
            }
            groupCursor.close();
            return groupSpeciesgroups.toArray(new Integer[groupSpeciesgroups.size()]);
        } else if (groupId == -100) {
            // myCollection
            ArrayList<Integer> collectionspecisgroups = new ArrayList<>();
            Cursor collectionCursor = getCollectionGroupCursor();
            while (collectionCursor.moveToNext()) {
                // Each collection group id is a stored id, so the recursive call takes the
                // single-group branch and returns one element.
                Integer[] groupSpgrs = getSpeciesgroupIdsByGroupId(collectionCursor.getInt(0));
                for (int i : groupSpgrs) {
                    if (!collectionspecisgroups.contains(i))
                        collectionspecisgroups.add(i);
                }
            }
            collectionCursor.close();
            return collectionspecisgroups.toArray(new Integer[collectionspecisgroups.size()]);
        } else {
            // group
            Integer[] spgrList = new Integer[1];
            // A stored group always yields a one-element array, holding 0 when the group is
            // unknown.
            spgrList[0] = getSpeciesgroupIdByGroupId(groupId);
            return spgrList;
        }
    }

    /**
     * Returns the speciesgroup name, or "" when the id has no row.
     */
    public String getSpeciesgroupName(int speciesgroupId) {
        String speciesgroupname = "";
        String sql = "SELECT " + KEY_NAME + " FROM "
                + DATABASE_TABLE_SPECIESGROUP
                + " WHERE "
                + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId;
        Cursor speciesgroupCursor = db.rawQuery(sql, null);
        if (speciesgroupCursor.moveToFirst()) {
            speciesgroupname = speciesgroupCursor.getString(0);
        }
        speciesgroupCursor.close();
        return speciesgroupname;
    }

    /**
     * Looks the species up through the group whose country matches the last found country first,
     * and when that fails by name in the user interface language.
     */
    public Species getSpecies(int speciesId) {
        F.debugLog(ctx, "getSpecies");
        Species spc;
        Settings settings = new Settings(ctx);

        spc = getSpeciesByIdAndIso(speciesId, settings.getLastFoundIso());
        // An id of 0 is taken as the not-found result of the country lookup, which triggers the
        // language-based fallback.
        if (spc.getSpeciesid() == 0) {
            String lang = settings.getUIlang();
            LangDB langDB = new LangDB(ctx);
            langDB.open();
            int langId = langDB.getIdByIso(lang);
            langDB.close();
            spc = getSpeciesByLangId(speciesId, langId);
        }
        return spc;
    }

    /**
     * Returns the raw species row or an empty cursor; the caller closes it.
     */
    public Cursor getSpeciesBasic(int speciesId) {
        String sql = "SELECT * FROM " + DATABASE_TABLE_SPECIES + " WHERE " + KEY_SPECIES_ID + "=" + speciesId;
        return db.rawQuery(sql, null);
    }

    /**
     * Joins species, names, elements and groups limited to groups whose country_name equals the
     * capitalized country name for the given iso, which gives the species a rarity from that
     * country's group.
     */
    private Species getSpeciesByIdAndIso(int speciesId, String iso) {
        F.debugLog(ctx, "getSpeciesByIdAndIso");
        String nameSci;
        String name;
        int rarity;
        CountryDB countryDB = new CountryDB(ctx);
        countryDB.open(false);
        // Capitalizing is needed because the comparison with g.country_name below is exact and
        // case-sensitive.
        String countryName = F.capitalize(countryDB.getCountrynameByIso(iso));
        countryDB.close();
        Species species = new Species(ctx);
        String sql = "SELECT sn." + KEY_NAME + ", s." + KEY_SCI_NAME + ", ge." + KEY_RARITY + " FROM " + DATABASE_TABLE_SPECIESNAME + " sn, " + DATABASE_TABLE_SPECIES + " s, " + DATABASE_TABLE_GROUPELEMENT + " ge, " + DATABASE_TABLE_GROUPS + " g " +
                " WHERE sn." + KEY_SPECIES_ID + "=" + speciesId +
                " AND s." + KEY_SPECIES_ID + "=" + speciesId +
                " AND ge." + KEY_SPECIES_ID + "=" + speciesId +
                " AND ge." + KEY_GROUP_ID + "= g." + KEY_ROWID +
                " AND g." + KEY_COUNTRY_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(countryName));
        // Without an ORDER BY or language filter, a species with several names in that country's
        // groups gets the first row SQLite returns.
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            name = c.getString(0);
            nameSci = c.getString(1);
            rarity = c.getInt(2);
            species = new Species(ctx, speciesId, name, nameSci, rarity);
        }
        c.close();
        return species;
    }

    /**
     * COLLATE NOCASE makes the match case-insensitive for ASCII letters; returns the first
     * matching species id, or 0.
     */
    public int getSpeciesIdFromSpeciesName(String spc) {
        int speciesId = 0;
        String sql = "SELECT " + KEY_SPECIES_ID + " FROM " + DATABASE_TABLE_SPECIESNAME
                + " WHERE "
                + KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(spc)
                + " COLLATE "
                + "NOCASE";
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            speciesId = speciesCursor.getInt(0);
        }
        speciesCursor.close();
        return speciesId;
    }

    /**
     * Resolves an alias to species ids, dropping non-'S' entries whose name also appears among the
     * 'S' entries for the same alias.
     */
    public ArrayList<Integer> getSpeciesIdsFromAlias(String alias) {
        // Local holder for one joined row: species id, name and speciestype.
        class AliasClass {
            public final int id;
            public final String name;
            public final String type;

            public AliasClass(int id, String name, String type) {
                this.id = id;
                this.name = name;
                this.type = type;
            }
        }

        String columns = "sn." + KEY_SPECIES_ID + ", sn." + KEY_NAME + ", ge." + KEY_SPECIESTYPE;
        // There is one row per groupelement, so a species in several groups shows up several times
        // and its id can repeat in the result.
        String sql = "SELECT " + columns +
                " FROM "
                + DATABASE_TABLE_SPECIESNAME + " sn, "
                + DATABASE_TABLE_ALIAS + " a, "
                + DATABASE_TABLE_GROUPELEMENT + " ge "
                + " WHERE sn." + KEY_ROWID + "=a." + KEY_SPECIESNAME_ID
                + " AND ge." + KEY_SPECIES_ID + "= sn." + KEY_SPECIES_ID
                + " AND a.alias=" + DatabaseUtils.sqlEscapeString(alias);
        ArrayList<AliasClass> aliases = new ArrayList<>();

        Cursor aliasCursor = db.rawQuery(sql, null);
        while (aliasCursor.moveToNext()) {
            aliases.add(new AliasClass(aliasCursor.getInt(0), aliasCursor.getString(1), aliasCursor.getString(2)));
        }
        aliasCursor.close();
        ArrayList<Integer> finalAliases = new ArrayList<>();
        // e.g. rows (10, "X", "S") and (11, "X", "H") return [10] only; a lone (11, "X", "H")
        // returns [11].
        for (AliasClass al : aliases) {
            boolean found = false;
            // if it is a 'S'pecies, we add it directly
            if (!al.type.equals("S")) {
                // search for the same name with 'S'
                for (AliasClass al2 : aliases) {
                    if (al2.type.equals("S") && al.name.equals(al2.name)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
                finalAliases.add(al.id);
        }
        return finalAliases;
    }

    /**
     * Columns _id and speciesgroup_id of every group flagged as a collection member; callers read
     * column 0 as the group id and must close the cursor.
     */
    public Cursor getCollectionGroupCursor() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS
                + " WHERE " + KEY_COLLECTION_GROUP_IND + "=1";
        return db.rawQuery(sql, null);
    }

    /**
     * The two pseudo ids always count as existing; a stored id exists when its groups row is
     * found.
     */
    public boolean groupExists(int groupId) {
        if (groupId == -100)
            // myCollection
            return true;
        else if (groupId == -101)
            return true;
        else {
            // normal group
            String sql = "SELECT * FROM "
                    + DATABASE_TABLE_GROUPS
                    + " WHERE "
                    + KEY_ROWID
                    + "=" + groupId;
            Cursor groupCursor = db.rawQuery(sql, null);
            boolean res = groupCursor.moveToFirst();
            groupCursor.close();
            return res;
        }
    }

    /**
     * Checks the groups table rather than speciesgroup, so it is true only when some group uses
     * the speciesgroup.
     */
    public boolean speciesgroupExists(int speciesgroupId) {
        String sql = "SELECT * FROM "
                + DATABASE_TABLE_GROUPS
                + " WHERE "
                + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId;
        Cursor groupCursor = db.rawQuery(sql, null);
        boolean res = groupCursor.moveToFirst();
        groupCursor.close();
        return res;
    }

    /**
     * True when the species table has a row for the id.
     */
    public boolean speciesExists(int speciesId) {
        String sql = "SELECT * FROM " + DATABASE_TABLE_SPECIES + " WHERE " + KEY_SPECIES_ID + "=" + speciesId;
        Cursor groupCursor = db.rawQuery(sql, null);
        boolean res = groupCursor.moveToFirst();
        groupCursor.close();
        return res;
    }

    /**
     * For a group id of 0 or more the name is taken in the group's language and only when the
     * species is an element of that group; a negative id takes the first name of the species in
     * any language.
     */
    public String getLocalNameByGroupId(int speciesId, int groupId) {
        String localName = "";

        if (groupId >= 0) {
            // The join on g._id carries g.species_lang_id into the WHERE clause, which selects the
            // name in the group's language.
            String sql = "SELECT sn." + KEY_NAME + " FROM " + DATABASE_TABLE_SPECIESNAME + " sn" +
                    " INNER JOIN " + DATABASE_TABLE_SPECIES + " s ON" +
                    " s." + KEY_SPECIES_ID + "=sn." + KEY_SPECIES_ID +
                    " INNER JOIN " + DATABASE_TABLE_GROUPS + " g ON" +
                        " g." + KEY_ROWID + "=" +  groupId +
                    " INNER JOIN " + DATABASE_TABLE_GROUPELEMENT + " ge ON" +
                    " ge." + KEY_SPECIES_ID + "=" +  "s." + KEY_SPECIES_ID +
                    " WHERE" +
                    " sn." + KEY_SPECIES_ID + "=" + speciesId +
                    " AND ge." + KEY_GROUP_ID + "=" + groupId +
                    " AND sn." + KEY_LANG_ID + "=" + "g." + KEY_SPECIES_LANG_ID;
            Cursor speciesCursor = db.rawQuery(sql, null);
            if (speciesCursor.moveToFirst()) {
                localName = speciesCursor.getString(0);
            }
            speciesCursor.close();
        } else {
            String sql = "SELECT " + KEY_NAME + " FROM " + DATABASE_TABLE_SPECIESNAME + " WHERE " + KEY_SPECIES_ID + "=" + speciesId;
            Cursor speciesCursor = db.rawQuery(sql, null);
            if (speciesCursor.moveToFirst()) {
                localName = speciesCursor.getString(0);
            }
            speciesCursor.close();
        }
        return localName;
    }

    /**
     * Tries the name in the given language and falls back to the scientific name from getSpecies
     * when none is found or the stored name is empty.
     */
    public String getLocalNameByIdAndLang(int speciesId, int langID) {

        String name = "";
        String sql = "SELECT " + KEY_NAME +
                " FROM " + DATABASE_TABLE_SPECIESNAME +
                " WHERE " + KEY_SPECIES_ID + "=" + speciesId +
                " AND " + KEY_LANG_ID + "=" + langID;
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            name = speciesCursor.getString(0);
        }
        speciesCursor.close();
        if (name.isEmpty())
            name = getSpecies(speciesId).getNameSci();
        return name;
    }

    /**
     * Builds one parenthesised condition per speciesgroup from the user's filter settings and
     * joins them with OR; the text uses the aliases g, ge and s, so the surrounding query must
     * define them.
     */
    private StringBuilder multiGroup(int[] speciesgroupIds) {
        int rare;
        boolean exo, hyb, col, syno, vari, ssp;

        Settings settings = new Settings(ctx);
        StringBuilder clauses = new StringBuilder();
        boolean isFirst = true;
        // Each iteration appends roughly " ((g.speciesgroup_id=4 AND ge.rarity<=3 AND
        // ge.speciestype != 'H') OR s.species_id IN (..))", e.g. for speciesgroup 4 with rarity 3
        // and only hybrids switched off.
        for (int speciesgroup : speciesgroupIds) {
            // No " OR " goes before the first clause. isFirst is only set to false after a
            // clause has been appended.
            if (!isFirst) {
                clauses.append(" OR ");
            }
            // A rarity setting of 0 or less adds no rarity bound; every boolean that is false
            // excludes one speciestype or the exotic flag.
            rare = settings.getRarity(speciesgroup);
            exo = settings.getExotic(speciesgroup);
            hyb = settings.getHybrids(speciesgroup);
            col = settings.getMultiSpecies(speciesgroup);
            syno = settings.getSynonyms(speciesgroup);
            vari = settings.getVariants(speciesgroup);
            ssp = settings.getSubspecies(speciesgroup);

            clauses.append(" ((g." + KEY_SPECIESGROUP_ID + "=").append(speciesgroup);
            if (rare > 0) {
                clauses.append(" AND ge." + KEY_RARITY + "<=").append(rare);
            }
            if (!exo) {
                clauses.append(" AND ge." + KEY_EXOTIC_IND + " != '1'");
            }
            if (!hyb) {
                clauses.append(" AND ge." + KEY_SPECIESTYPE + " != 'H'");
            }
            if (!col) {
                clauses.append(" AND ge." + KEY_SPECIESTYPE + " != 'M'");
            }
            if (!syno) {
                clauses.append(" AND ge." + KEY_SPECIESTYPE + " != 'Y'");
            }
            if (!vari) {
                clauses.append(" AND ge." + KEY_SPECIESTYPE + " != 'V'");
            }
            if (!ssp) {
                clauses.append(" AND ge." + KEY_SPECIESTYPE + " != 'I'");
            }
            clauses.append(") ");

            // Species listed for this speciesgroup in Constants.speciesUnknownIds are OR-ed in, so
            // they pass whatever the filters above excluded.
            try {
                // Onbekend toevoegen
                StringBuilder sb2 = new StringBuilder("(");
                boolean boolBuilder = true;
                for (int id : Constants.speciesUnknownIds.get(speciesgroup)) {
                    if (!boolBuilder)
                        sb2.append(",");
                    sb2.append(id);
                    boolBuilder = false;
                }
                sb2.append(")");
                clauses.append(" OR s." + KEY_SPECIES_ID + " IN ").append(sb2);
            } catch (Exception e) {
                // If fetching or iterating the id list throws, the exception is caught and this
                // speciesgroup simply gets no OR part.
                F.debugLog(ctx, "unknown species", e);
            }
            // Closes the parenthesis opened before g.speciesgroup_id, so the clause stays balanced
            // whether or not the unknown-species part was added.
            clauses.append(")");
            isFirst = false;
        }
        return clauses;
    }


    /**
     * Makes species names unique by appending a suffix in three passes, committing each pass
     * separately so earlier passes stay even if a later one fails.
     */
    public void adjustSpeciesNames() {
        beginTransaction();
        try {
            // Names with different speciesgroup
            String sql = "SELECT s1." + KEY_SPECIES_ID + ", g1." + KEY_SPECIESGROUP_ID + ", sn1." + KEY_NAME + ", sn1." + KEY_LANG_ID +
                    " FROM " + DATABASE_TABLE_SPECIESNAME + " sn1 " +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_SPECIES + " s1 ON" +
                    " s1." + KEY_SPECIES_ID + "=sn1." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPELEMENT + " ge1 ON" +
                    " s1." + KEY_SPECIES_ID + "=ge1." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPS + " g1 ON" +
                    " ge1." + KEY_GROUP_ID + "=g1." + KEY_ROWID +
                    " WHERE sn1." + KEY_NAME + " NOT LIKE '%(%'" +
                    " AND (" +
                    "          SELECT count(*) FROM " + SpeciesDB.DATABASE_TABLE_SPECIESNAME + " sn2 " +
                    "          INNER JOIN " + SpeciesDB.DATABASE_TABLE_SPECIES + " s2 ON" +
                    "          s2." + KEY_SPECIES_ID + "=sn2." + KEY_SPECIES_ID +
                    "          INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPELEMENT + " ge2 ON" +
                    "          s2." + KEY_SPECIES_ID + "=ge2." + KEY_SPECIES_ID +
                    "          INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPS + " g2 ON" +
                    "          ge2." + KEY_GROUP_ID + "=g2." + KEY_ROWID +
                    "   WHERE sn2." + KEY_NAME + "=sn1." + KEY_NAME +
                    "   AND sn2." + KEY_LANG_ID + "=sn1." + KEY_LANG_ID +
                    "   AND g1." + KEY_SPECIESGROUP_ID + "<>g2." + KEY_SPECIESGROUP_ID +
                    " ) > 0" +
                    " ORDER BY " + KEY_NAME;
            // First pass: a name shared, in the same language, by species in different
            // speciesgroups gets " (speciesgroup name)" appended, e.g. "Pearl" in groups A and B
            // becomes "Pearl (A)" and "Pearl (B)"; NOT LIKE '%(%' skips names already carrying a
            // suffix, so a rerun adds nothing.
            Cursor namesCursor = db.rawQuery(sql, null);
            while (namesCursor.moveToNext()) {
                int speciesId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_SPECIES_ID));
                String name = namesCursor.getString(namesCursor.getColumnIndex(KEY_NAME));
                int speciesgroupId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_SPECIESGROUP_ID));
                int langId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_LANG_ID));
                name = name + " (" + getSpeciesgroupName(speciesgroupId) + ")";
                ContentValues args = new ContentValues();
                args.put(KEY_NAME, name);
                String where = KEY_SPECIES_ID + "=" + speciesId +
                        " AND " + KEY_LANG_ID + "=" + langId;
                // The update covers every speciesname row of that species and language, not only
                // the row that was read.
                db.update(DATABASE_TABLE_SPECIESNAME, args, where, null);
            }
            namesCursor.close();
            // Commits the first pass and starts a fresh transaction for the next one.
            setTransactionSuccessful();
            endTransaction();
            beginTransaction();

            // Names with different sciName
            // and the same name, numbers of different scinames
            sql = "SELECT s." + KEY_SPECIES_ID + ", g." + KEY_SPECIESGROUP_ID + ", sn." + KEY_NAME + ", " +
                    "s." + KEY_SCI_NAME + ", sn." + KEY_LANG_ID + ", ge." + KEY_SPECIESTYPE +
                    " FROM " + SpeciesDB.DATABASE_TABLE_SPECIESNAME + " sn " +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_SPECIES + " s ON" +
                    " sn." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPELEMENT + " ge ON" +
                    " s." + KEY_SPECIES_ID + "=ge." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPS + " g ON" +
                    " ge." + KEY_GROUP_ID + "=g." + KEY_ROWID +
                    " WHERE sn." + KEY_NAME + " NOT LIKE '%(%'" +
                    " GROUP BY sn." + KEY_NAME + ", sn." + KEY_LANG_ID + ", ge." + KEY_GROUP_ID +
                    " HAVING count(sn." + KEY_NAME + ")>1";
            // Second pass: each result row stands for a name repeated in one language within one
            // group; when that row's speciestype is not 'S', its species gets " (scientific name)"
            // appended while plain species keep the bare name.
            namesCursor = db.rawQuery(sql, null);
            while (namesCursor.moveToNext()) {
                if (!namesCursor.getString(namesCursor.getColumnIndex(KEY_SPECIESTYPE)).equals("S")) {
                    int speciesId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_SPECIES_ID));
                    String name = namesCursor.getString(namesCursor.getColumnIndex(KEY_NAME));
                    name = name + " (" + namesCursor.getString(namesCursor.getColumnIndex(KEY_SCI_NAME)) + ")";
                    int langId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_LANG_ID));
                    ContentValues args = new ContentValues();
                    args.put(KEY_NAME, name);
                    String where = KEY_SPECIES_ID + "=" + speciesId +
                            " AND " + KEY_LANG_ID + "=" + langId;
                    db.update(DATABASE_TABLE_SPECIESNAME, args, where, null);
                }
            }
            namesCursor.close();
            setTransactionSuccessful();
            endTransaction();
            beginTransaction();

            // Eekhoorn
            sql = "SELECT sn." + KEY_SPECIES_ID + ", g." + KEY_SPECIESGROUP_ID + ", sn." + KEY_NAME + " FROM " + DATABASE_TABLE_SPECIESNAME + " sn " +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_SPECIES + " s ON" +
                    " sn." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPELEMENT + " ge ON" +
                    " s." + KEY_SPECIES_ID + "=ge." + KEY_SPECIES_ID +
                    " INNER JOIN " + SpeciesDB.DATABASE_TABLE_GROUPS + " g ON" +
                    " ge." + KEY_GROUP_ID + "=g." + KEY_ROWID +
                    " WHERE sn." + KEY_LANG_ID + "=1" +
                    " AND sn." + KEY_NAME + "='Eekhoorn'";
            // Third pass: the fixed name 'Eekhoorn' with lang_id 1 gets its speciesgroup name
            // appended; only the first matching row is handled.
            namesCursor = db.rawQuery(sql, null);
            if (namesCursor.moveToFirst()) {
                int speciesId = namesCursor.getInt(namesCursor.getColumnIndex(KEY_SPECIES_ID));
                String name = namesCursor.getString(namesCursor.getColumnIndex(KEY_NAME));
                name = name + " (" + getSpeciesgroupName(namesCursor.getInt(namesCursor.getColumnIndex(KEY_SPECIESGROUP_ID))) + ")";
                ContentValues args = new ContentValues();
                args.put(KEY_NAME, name);
                String where = KEY_SPECIES_ID + "=" + speciesId +
                        " AND " + KEY_LANG_ID + "=1";
                db.update(DATABASE_TABLE_SPECIESNAME, args, where, null);
            }
            namesCursor.close();
            setTransactionSuccessful();
            endTransaction();
            // An empty transaction is begun and marked successful so that the endTransaction in
            // finally has a transaction to close.
            beginTransaction();
            setTransactionSuccessful();
        } catch (Exception e) {
            // On an exception the finally block ends the pass in progress without success, which
            // rolls back only that pass.
            F.debugLog(ctx, "adjustSpeciesNames", e);
        } finally {
            endTransaction();
        }
        // Runs after the try block on every path, including after a caught failure.
        CacheDB.delete(ctx);
    }

    /**
     * @param groupId groupId
     * @return cursor with basic species info
     */
    public Cursor selectSpeciesList(int groupId) {
        // Builds the species list query for a group: -101 covers everything, -100 the collection
        // groups, and any other id one stored group, each filtered through multiGroup.
        int i;
        StringBuilder sql = new StringBuilder();
        if (groupId == -101) {
            // min(rarity) together with the GROUP BY added at the end collapses a species found in
            // several groups into one row per species and name, keeping its lowest rarity.
            sql.append("SELECT s." + KEY_ROWID + ", s." + KEY_SPECIES_ID + ", sn." + KEY_NAME + ", s." + KEY_SCI_NAME
                    + ", min(ge." + KEY_RARITY + ") as rarity"
                    + ", s." + KEY_LAST_USED
                    + ", ge." + KEY_EXOTIC_IND + " as " + KEY_EXOTIC_IND);
            sql.append(" FROM " +
                    DATABASE_TABLE_GROUPELEMENT + " ge INNER JOIN " +
                    DATABASE_TABLE_GROUPS + " g ON ge." + KEY_GROUP_ID + "=" + "g." + KEY_ROWID +
                    " INNER JOIN " + DATABASE_TABLE_SPECIES + " s ON s." + KEY_SPECIES_ID + "=ge." + KEY_SPECIES_ID +
                    " INNER JOIN " + DATABASE_TABLE_SPECIESNAME + " sn ON sn." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID +
                    " " +
                    "WHERE "
            );
            // Every speciesgroup in the speciesgroup table feeds multiGroup, so each one's
            // settings apply to its own species.
            Cursor spgrCursor = db.rawQuery("SELECT DISTINCT " +
                            KEY_SPECIESGROUP_ID +
                            " FROM " + DATABASE_TABLE_SPECIESGROUP,
                    null);
            // add spgrs
            int dCount = spgrCursor.getCount();
            int[] spgrAll = new int[dCount];
            i = 0;
            while (spgrCursor.moveToNext()) {
                spgrAll[i] = spgrCursor.getInt(0);
                i++;
            }
            spgrCursor.close();
            // One speciesgroup needs no extra parentheses; several OR-ed clauses are wrapped so
            // they form a single condition.
            if (dCount == 1) {
                sql.append(" ").append(multiGroup(spgrAll)).append(" ");
            } else if (dCount > 1) {
                sql.append(" (");
                sql.append(multiGroup(spgrAll)).append(") ");
            }
        } else {
            if (groupId == -100) {
                // Only groups flagged as collection members are read, and names are taken in each
                // group's own language.
                sql.append("SELECT s._id, s.").append(KEY_SPECIES_ID).append(", sn.").append(KEY_NAME).append(", s.").append(KEY_SCI_NAME).append(", min(ge.").append(KEY_RARITY).append(") as rarity, s." +
                        KEY_LAST_USED + ", ge." + KEY_EXOTIC_IND + " as " + KEY_EXOTIC_IND);
                sql.append(" FROM " + DATABASE_TABLE_GROUPELEMENT + " ge INNER JOIN " + DATABASE_TABLE_GROUPS + " g ON ge." + KEY_GROUP_ID + "=g." + KEY_ROWID +
                        " INNER JOIN " + DATABASE_TABLE_SPECIES + " s ON s." + KEY_SPECIES_ID + "=ge." + KEY_SPECIES_ID +
                        " INNER JOIN " + DATABASE_TABLE_SPECIESNAME + " sn ON sn." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID +
                        " " +
                        "WHERE " +
                        "g." + KEY_COLLECTION_GROUP_IND + "=1");
                // set localName
                sql.append(" AND sn.").append(KEY_LANG_ID).append("=g.").append(KEY_SPECIES_LANG_ID);

                // Filter by speciesgroup
                // add extra sql for excluded items
                ArrayList<Integer> spgrQuery = new ArrayList<>();
                // Collects the distinct speciesgroups of all collection groups so multiGroup
                // filters each of them.
                Cursor collectionCursor = getCollectionGroupCursor();
                while (collectionCursor.moveToNext()) {
                    Integer[] spgrs = getSpeciesgroupIdsByGroupId(collectionCursor.getInt(0));
                    for (int b : spgrs) {
                        if (!spgrQuery.contains(b))
                            spgrQuery.add(b);
                    }
                }
                int spcst = spgrQuery.size();
                int[] spgrSelectedMyCollection = new int[spcst];
                i = 0;
                for (int spgrSelectedMyCollectionItem : spgrQuery) {
                    spgrSelectedMyCollection[i] = spgrSelectedMyCollectionItem;
                    i++;
                }
                collectionCursor.close();

                // Same wrapping rule as for -101; with no collection groups no speciesgroup filter
                // is appended at all.
                if (spcst == 1) {
                    sql.append(" AND ").append(multiGroup(spgrSelectedMyCollection)).append(" ");
                } else if (spcst > 1) {
                    sql.append(" AND (");
                    sql.append(multiGroup(spgrSelectedMyCollection)).append(") ");
                }
            } else {
                // A single group uses DISTINCT instead of GROUP BY and reports the element's own
                // rarity.
                sql.append("SELECT DISTINCT s._id, s." + KEY_SPECIES_ID + ", sn." +
                        KEY_NAME + ", s." + KEY_SCI_NAME + ", ge." +
                        KEY_RARITY + ", s." + KEY_LAST_USED + ", " +
                        "ge." + KEY_EXOTIC_IND + " as " + KEY_EXOTIC_IND
                );
                sql.append(" FROM " +    DATABASE_TABLE_GROUPS + " g INNER JOIN " +
                        DATABASE_TABLE_GROUPELEMENT + " ge ON ge." +
                        KEY_GROUP_ID + "=" + "g." +KEY_ROWID +
                        " INNER JOIN " + DATABASE_TABLE_SPECIES +
                        " s ON s." + KEY_SPECIES_ID + "=ge." +
                        KEY_SPECIES_ID +
                        " INNER JOIN " + DATABASE_TABLE_SPECIESNAME +
                        " sn ON sn." + KEY_SPECIES_ID + "=s." +
                        KEY_SPECIES_ID +
                        " WHERE "
                );
                sql.append(" g." + KEY_ROWID + "=").append(groupId);

                // set localName
                sql.append(" AND sn.").append(KEY_LANG_ID).append("=g.").append(KEY_SPECIES_LANG_ID);
                // Reads the group's speciesgroup so only that speciesgroup's filter settings are
                // applied.
                String query = "SELECT " + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS + " WHERE " + KEY_ROWID + "=" + groupId;
                Cursor cur = db.rawQuery(query, null);
                cur.moveToFirst();
                // without a speciesgroup for the group no speciesgroup filter is added
                try {
                    int[] z = new int[1];
                    z[0] = cur.getInt(0);
                    sql.append(" AND ").append(multiGroup(z)).append(" ");
                } catch (Exception e) {
                    sql.append(" ");
                }
                cur.close();
            }
        }
        // Only the pseudo groups combine several groups, so only they need grouping per species
        // and name.
        if (groupId == -101 || groupId == -100) {
            sql.append(" GROUP BY s.").append(KEY_SPECIES_ID).append(", sn.").append(KEY_NAME);
        }
        String finalSql = sql.toString();
        F.debugLog(ctx, "selectSpeciesList", finalSql);
        // The cursor has the columns _id, species_id, name, sci_name, rarity, last_used and
        // exotic_ind; the caller must close it.
        return db.rawQuery(finalSql, null);
    }

    /**
     * Writes collection_group_ind as 1 or 0 for one group; an unknown id updates nothing.
     */
    public void setCollectionGroup(int groupId, boolean onOff) {
        ContentValues args = new ContentValues();
        args.put(KEY_COLLECTION_GROUP_IND, onOff ? 1 : 0);
        String where = KEY_ROWID + "=" + groupId;
        db.update(DATABASE_TABLE_GROUPS, args, where, null);
    }

    /**
     * count(*) always yields exactly one row, so reading column 0 after moveToFirst is safe; true
     * when the group is flagged.
     */
    public boolean isInCollectionGroup(long groupId) {
        int aantal = 0;
        String query = "SELECT count(*) FROM " +
                DATABASE_TABLE_GROUPS + " g " +
                "WHERE " +
                "g." + KEY_COLLECTION_GROUP_IND + "=1 AND " +
                "g." + KEY_ROWID + "=" + groupId;
        Cursor cur = db.rawQuery(query, null);
        cur.moveToFirst();
        aantal = cur.getInt(0);
        cur.close();
        return (aantal > 0);
    }

    /**
     * Reads the flag and writes its opposite, two separate statements with no transaction around
     * them.
     */
    public void toggleCollectionGroup(int groupId) {
        boolean res = (isInCollectionGroup(groupId));
        setCollectionGroup(groupId, !res);
    }

    /**
     * set order of a species group
     *
     * @param speciesgroupId speciesgroupId
     * @param order          order
     */
    public void setOrder(int speciesgroupId, int order) {
        // Changes the ordering that the speciesgroup queries sort on, such as getGroupCursor and
        // getSpeciesgroupsInOrder.
        ContentValues args = new ContentValues();
        args.put(KEY_ORDERING, order);
        String where = KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        db.update(DATABASE_TABLE_SPECIESGROUP, args, where, null);
    }

    /**
     * -101 counts the whole species table, -100 adds up the element counts of each collection
     * group (a species in two such groups adds 2), and a stored group counts its groupelement
     * rows.
     */
    public int countGroupSpecies(int groupId) {
        int aantal = 0;
        String query;
        if (groupId == -101) {
            aantal = countSpecies();
        } else {
            if (groupId == -100) {
                // Count collectionItems
                Cursor cur = getCollectionGroupCursor();
                while (cur.moveToNext()) {
                    int groupIdCount = cur.getInt(cur.getColumnIndex(KEY_ROWID));
                    aantal = aantal + countGroupSpecies(groupIdCount);
                }
                cur.close();
            } else {
                query = "SELECT count(*) FROM " +
                        DATABASE_TABLE_GROUPELEMENT + " ge " +
                        "WHERE " +
                        "ge." + KEY_GROUP_ID + "=" + groupId;
                Cursor cur = db.rawQuery(query, null);
                cur.moveToFirst();
                aantal = cur.getInt(0);
                cur.close();

            }
        }
        return aantal;
    }

    /**
     * Get number of available speciesgroups
     *
     * @return number
     */
    public int countSpeciesgroups() {
        // Number of rows in the speciesgroup table; count(*) always returns one row.
        int count = 0;
        String countQuery = "select count(*) from " + DATABASE_TABLE_SPECIESGROUP;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        count = mCursor.getInt(0);
        mCursor.close();
        return count;
    }

    public int countSpecies() {
        // Number of rows in the species table, used for the -101 count.
        int count = 0;
        String countQuery = "select count(*) from " + DATABASE_TABLE_SPECIES;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        count = mCursor.getInt(0);
        mCursor.close();
        return count;
    }


    /**
     * Stamps the species and the chosen activity, plumage and method with the current time, and
     * stamps the first-ordered entry of each kind in the species' speciesgroup 10000 ms later so
     * that entry sorts first under a "recent" order.
     */
    public void updateLastUsed(int speciesId, int activityId, int appearanceId, int methodId) {
        ContentValues updateSpeciesValues = new ContentValues();
        updateSpeciesValues.put(KEY_LAST_USED, System.currentTimeMillis());
        String where = KEY_SPECIES_ID + "=" + speciesId;
        db.update(DATABASE_TABLE_SPECIES, updateSpeciesValues, where, null);

        // Speciesgroup of the species taken from its first group row, 0 when it is in no group,
        // which decides which entries count as first-ordered.
        int speciesgroupId = getSpeciesgroupIdBySpeciesId(speciesId);

        // Activities
        ContentValues updateActivityValues = new ContentValues();
        updateActivityValues.put(KEY_LAST_USED, System.currentTimeMillis());
        where = KEY_ACTIVITY_ID + "=" + activityId;
        db.update(DATABASE_TABLE_ACTIVITY, updateActivityValues, where, null);
        // De laagst genummerde
        updateActivityValues = new ContentValues();
        // e.g. the chosen activity gets T and the first-ordered one T+10000, so sorting last_used
        // DESC lists the first-ordered one, then the chosen one; when both are the same activity
        // this later update leaves it at T+10000.
        updateActivityValues.put(KEY_LAST_USED, System.currentTimeMillis() + 10000);
        db.update(DATABASE_TABLE_ACTIVITY, updateActivityValues, KEY_ACTIVITY_ID + "=" + getlowestActivityId(speciesgroupId), null);

        // Plumages
        ContentValues updatePlumageValues = new ContentValues();
        updatePlumageValues.put(KEY_LAST_USED, System.currentTimeMillis());
        where = KEY_PLUMAGE_ID + "=" + appearanceId;
        db.update(DATABASE_TABLE_PLUMAGE, updatePlumageValues, where, null);
        // De laagst genummerde
        updatePlumageValues = new ContentValues();
        updatePlumageValues.put(KEY_LAST_USED, System.currentTimeMillis() + 10000);
        db.update(DATABASE_TABLE_PLUMAGE, updatePlumageValues, KEY_PLUMAGE_ID + "=" + getlowestPlumageId(speciesgroupId), null);

        // Methods
        ContentValues updateMethodValues = new ContentValues();
        updateMethodValues.put(KEY_LAST_USED, System.currentTimeMillis());
        where = KEY_METHOD_ID + "=" + methodId;
        db.update(DATABASE_TABLE_METHOD, updateMethodValues, where, null);
        // De laagst genummerde
        updateMethodValues = new ContentValues();
        updateMethodValues.put(KEY_LAST_USED, System.currentTimeMillis() + 10000);
        db.update(DATABASE_TABLE_METHOD, updateMethodValues, KEY_METHOD_ID + "=" + getlowestMethodId(speciesgroupId), null);

    }

    /**
     * "Lowest" means smallest ordering within the speciesgroup, not smallest id, and bmp_ind is
     * not filtered; returns 0 when the speciesgroup has no activities.
     */
    private int getlowestActivityId(int speciesgroupId) {
        int id = 0;
        String sql = "SELECT " + KEY_ACTIVITY_ID + " FROM "
                + DATABASE_TABLE_ACTIVITY
                + " WHERE "
                + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId
                + " ORDER BY " + KEY_ORDERING + " ASC";
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            id = speciesCursor.getInt(0);
        }
        speciesCursor.close();
        return id;
    }

    /**
     * Plumage with the smallest ordering in the speciesgroup, or 0 when there is none.
     */
    private int getlowestPlumageId(int speciesgroupId) {
        int id = 0;
        String sql = "SELECT " + KEY_PLUMAGE_ID + " FROM "
                + DATABASE_TABLE_PLUMAGE
                + " WHERE "
                + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId
                + " ORDER BY " + KEY_ORDERING + " ASC";
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            id = speciesCursor.getInt(0);
        }
        speciesCursor.close();
        return id;
    }

    /**
     * Method with the smallest ordering in the speciesgroup, or 0 when there is none;
     * setMethodsFromDB also returns this value.
     */
    public int getlowestMethodId(int speciesgroupId) {
        int id = 0;
        String sql = "SELECT " + KEY_METHOD_ID + " FROM "
                + DATABASE_TABLE_METHOD
                + " WHERE "
                + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId
                + " ORDER BY " + KEY_ORDERING + " ASC";
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            id = speciesCursor.getInt(0);
        }
        speciesCursor.close();
        return id;
    }


    // LAST_USED
    public void updateLastUsedSpecies(int speciesId, long lastUsed) {
        // Writes a given timestamp rather than the current time, which is what setAllLastUseds
        // relies on to restore saved values.
        ContentValues updateSpeciesValues = new ContentValues();
        updateSpeciesValues.put(KEY_LAST_USED, lastUsed);
        String where = KEY_SPECIES_ID + "=" + speciesId;
        db.update(DATABASE_TABLE_SPECIES, updateSpeciesValues, where, null);
    }

    /**
     * Finds a group by rebuilding each group's extended name and comparing it exactly; each row
     * opens a LangDB, and -1 is returned when nothing matches.
     */
    public int getGroupIdFromExtendedName(String groupname) {

        String sql = "SELECT g." + KEY_ROWID + ", g." + KEY_SPECIES_LANG_ID + ", g." + KEY_SOURCE + ", g." + KEY_COUNTRY_NAME + ", sg." + KEY_SPECIESGROUP_ID + " FROM " + DATABASE_TABLE_GROUPS + " g, " + DATABASE_TABLE_SPECIESGROUP + " sg WHERE g." + KEY_SPECIESGROUP_ID + "=sg." + KEY_SPECIESGROUP_ID;
        int groupId = -1;
        Cursor groupCursor = db.rawQuery(sql, null);
        while (groupCursor.moveToNext()) {
            int spgrId = groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIESGROUP_ID));
            int langId = groupCursor.getInt(groupCursor.getColumnIndex(KEY_SPECIES_LANG_ID));
            String cName = groupCursor.getString(groupCursor.getColumnIndex(KEY_COUNTRY_NAME));

            String extgroupname = extendedGroupName(spgrId, cName, langId);
            if (groupname.equals(extgroupname)) {
                groupId = groupCursor.getInt(groupCursor.getColumnIndex(KEY_ROWID));
                break;
            }
        }
        groupCursor.close();
        return groupId;
    }

    /**
     * Adds a group unless one with the same extended name (speciesgroup, country and language)
     * exists; source is not part of that name, so a second source for the same triple reuses the
     * existing id.
     */
    public int addGroup(int langId, int speciesgroupId, String source, String country) {
        String extgroupname = extendedGroupName(speciesgroupId, country, langId);
        long groupId = getGroupIdFromExtendedName(extgroupname);
        if (groupId < 0) {
            ContentValues addValues = new ContentValues();
            addValues.put(KEY_SPECIES_LANG_ID, langId);
            addValues.put(KEY_COLLECTION_GROUP_IND, 0);
            addValues.put(KEY_SOURCE, source);
            addValues.put(KEY_COUNTRY_NAME, country);
            addValues.put(KEY_SPECIESGROUP_ID, speciesgroupId);
            addValues.put(KEY_CHECKSUM, "");
            // SQLiteDatabase.insert returns the new row id or -1 on failure, and the long is
            // narrowed to int on return.
            groupId = db.insert(DATABASE_TABLE_GROUPS, null, addValues);
        }
        return (int) groupId;

    }


    /**
     * Counts every activity row regardless of speciesgroup or bmp flag.
     */
    public int countActivities() {
        int aantal;
        String countQuery = "select count(*) from " + DATABASE_TABLE_ACTIVITY;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }

    /**
     * Only speciesgroup 1 can use the bmp set; for any other speciesgroup the flag is forced off
     * before building the query, and only active activities are listed.
     */
    public Cursor selectActivities(int speciesgroupId, boolean useBmp) {
        String sql;
        if (speciesgroupId != 1) {
            useBmp = false;
        }
        // The activities sort setting decides whether last_used DESC comes before ordering.
        Settings settings = new Settings(ctx);
        sql = "SELECT _id," +
                KEY_ACTIVITY_ID + "," +
                KEY_NAME + " FROM " + DATABASE_TABLE_ACTIVITY +
                " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId +
                " AND " + KEY_BMP_IND + "=" + (useBmp ? "1" : "0") +
                " AND " + KEY_ACTIVE + "=1 " +
                " ORDER BY " + (settings.getActivitiesSortOrder().equals("recent") ? KEY_LAST_USED + " DESC, " : "") + KEY_ORDERING + " ASC";
        return db.rawQuery(sql, null);
    }

    /**
     * Column names are written as literals here: bmp activities of speciesgroup 1 other than
     * activity_id 1, ordered by ordering.
     */
    public Cursor selectNonDefaultBirdActivities() {
        String[] columns = {KEY_ROWID, KEY_ACTIVITY_ID, KEY_NAME};
        return db.query(DATABASE_TABLE_ACTIVITY, columns, "speciesgroup_id = 1 AND bmp_ind = 1 AND activity_id!=1", null, null, null, KEY_ORDERING);
    }

    /**
     * Converts the id to a string and uses the string overload.
     */
    public String getActivityById(int id) {
        return getActivityById(Integer.toString(id));

    }

    public String getMethodById(int id) {
        return getMethodById(Integer.toString(id));

    }

    /**
     * The bmp flag comes from settings.useBmp(), not from a speciesgroup, so the same id can
     * resolve to a different name when that setting changes; returns "" when nothing matches.
     */
    public String getActivityById(String id) {

        Settings settings = new Settings(ctx);

        String[] columns = {KEY_NAME};
        String where = KEY_ACTIVITY_ID + " = '" + id + "'" + " AND " +
                KEY_BMP_IND + " = '" + (settings.useBmp() ? "1" : "0") + "'";
        Cursor c = db.query(DATABASE_TABLE_ACTIVITY, columns, where, null, null, null, null);
        String value = "";
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(KEY_NAME));
        }
        c.close();
        return value;
    }

    /**
     * Returns the method name, or "" when the id is unknown.
     */
    public String getMethodById(String id) {
        String[] columns = {KEY_NAME};
        String where = KEY_METHOD_ID + "=" + id;
        Cursor c = db.query(DATABASE_TABLE_METHOD, columns, where, null, null, null, null);
        String value = "";
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(KEY_NAME));
        }
        c.close();
        return value;
    }

    /**
     * Case-insensitive name lookup within one speciesgroup and the bmp set chosen in settings;
     * returns 0 when nothing matches.
     */
    public int getActivityId(String name, int speciesgroupId) {

        Settings settings = new Settings(ctx);

        String fw = DatabaseUtils.sqlEscapeString(name);
        String[] columns = {KEY_ACTIVITY_ID};
        String where = KEY_NAME + " = " + fw + " COLLATE NOCASE"  + " AND " + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId
                + " AND " + KEY_BMP_IND + " = '" + (settings.useBmp() ? "1" : "0") + "'";
        Cursor c = db.query(DATABASE_TABLE_ACTIVITY, columns, where, null, null, null, null);
        int id = 0;
        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex(KEY_ACTIVITY_ID));
        }
        c.close();
        return id;
    }

    /**
     * Case-insensitive plumage lookup by name within one speciesgroup; 0 when nothing matches.
     */
    public int getLifestageId(String name, int speciesgroupId) {
        String fw = DatabaseUtils.sqlEscapeString(name);
        String[] columns = {KEY_PLUMAGE_ID};
        String where = KEY_NAME + "=" + fw + " COLLATE NOCASE" + " AND " + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId;
        Cursor c = db.query(DATABASE_TABLE_PLUMAGE, columns, where, null, null, null, null);
        int id = 0;
        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex(KEY_PLUMAGE_ID));
        }
        c.close();
        return id;
    }

    /**
     * Case-insensitive method lookup by name within one speciesgroup; 0 when nothing matches.
     */
    public int getMethodId(String name, int speciesgroupId) {
        String fw = DatabaseUtils.sqlEscapeString(name);
        String[] columns = {KEY_METHOD_ID};
        String where = KEY_NAME + "=" + fw + " COLLATE NOCASE" + " AND " + KEY_SPECIESGROUP_ID
                + "=" + speciesgroupId;
        Cursor c = db.query(DATABASE_TABLE_METHOD, columns, where, null, null, null, null);
        int id = 0;
        if (c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex(KEY_METHOD_ID));
        }
        c.close();
        return id;
    }

    /**
     * Returns either ids or names of the speciesgroup's activities in the bmp set from settings,
     * ordered by ordering, so an ids call and a names call give arrays aligned index by index.
     */
    public CharSequence[] getActivities(boolean getIds, int speciesgroupId) {

        Settings settings = new Settings(ctx);

        String columns;
        if (getIds) {
            columns = KEY_ACTIVITY_ID;
        } else {
            columns = KEY_NAME;
        }
        // The array is sized by a count with the same conditions as the query below, so every row
        // has a slot.
        CharSequence[] entries = new CharSequence[countActivities(speciesgroupId)];
        String where = KEY_SPECIESGROUP_ID +
                "='" + speciesgroupId + "'" +
                " AND " + KEY_BMP_IND + " = '" + (settings.useBmp() ? "1" : "0") + "'";
        Cursor c = db.query(DATABASE_TABLE_ACTIVITY, new String[]{columns}, where, null, null, null, KEY_ORDERING);
        int i = 0;
        while (c.moveToNext()) {
            entries[i] = c.getString(0);
            ++i;
        }
        c.close();
        return entries;
    }

    /**
     * Uses the same speciesgroup and bmp conditions as getActivities so the array size matches its
     * rows.
     */
    private int countActivities(int speciesgroupId) {
        int aantal;
        Settings settings = new Settings(ctx);
        String sql = "select count(*) from " + DATABASE_TABLE_ACTIVITY +
                " WHERE " + KEY_SPECIESGROUP_ID + "='" + speciesgroupId + "'" +
                " AND " + KEY_BMP_IND + " = '" + (settings.useBmp() ? "1" : "0") + "'";
        Cursor mCursor = db.rawQuery(sql, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }


    /**
     * Counts all plumage rows regardless of speciesgroup.
     */
    public int countPlumages() {
        int aantal;
        String countQuery = "select count(*) from " + DATABASE_TABLE_PLUMAGE;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }

    /**
     * Counts all method rows regardless of speciesgroup.
     */
    public int countMethods() {
        int aantal;
        String countQuery = "select count(*) from " + DATABASE_TABLE_METHOD;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }

    /**
     * Active plumages of the speciesgroup, optionally most recently used first, then by ordering;
     * the caller closes the cursor.
     */
    public Cursor selectLifestages(int speciesgroupId) {
        String sql;
        Settings settings = new Settings(ctx);
        sql = "SELECT _id," +
                KEY_PLUMAGE_ID + "," +
                KEY_NAME + " FROM " + DATABASE_TABLE_PLUMAGE +
                " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId +
                " AND " + KEY_ACTIVE + "=1 " +
                " ORDER BY " + (settings.getPlumagesSortOrder().equals("recent")?KEY_LAST_USED+" DESC, ":"") + KEY_ORDERING + " ASC";

        return db.rawQuery(sql, null);
    }

    /**
     * Methods of the speciesgroup with no active filter, optionally recent first, then ordering
     * and method_id as final tie-break.
     */
    public Cursor selectMethods(int speciesgroupId) {
        String sql;
        Settings settings = new Settings(ctx);
        sql = "SELECT _id," +
                KEY_METHOD_ID + "," +
                KEY_NAME + " FROM " + DATABASE_TABLE_METHOD +
                " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId +
                " ORDER BY " + (settings.getMethodsSortOrder().equals("recent")?KEY_LAST_USED+" DESC, ":"") + KEY_ORDERING + " ASC, "+KEY_METHOD_ID+" ASC";

        return db.rawQuery(sql, null);
    }



    /**
     * Converts the id to a string and uses the string overload.
     */
    public String getLifestageById(int id) {
        return getLifestageById(Integer.toString(id));

    }

    /**
     * Returns the plumage name, or "" when the id is unknown.
     */
    public String getLifestageById(String id) {
        String[] columns = {KEY_NAME};
        String where = KEY_PLUMAGE_ID + "=" + id;
        Cursor c = db.query(DATABASE_TABLE_PLUMAGE, columns, where, null, null, null, null);
        String value = "";
        if (c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(KEY_NAME));
        }
        c.close();
        return value;
    }

    /**
     * Ids or names of the speciesgroup's plumages sorted by plumage_id, so the two variants align
     * index by index.
     */
    public CharSequence[] getPlumages(boolean getIds, int speciesgroupId) {
        String columns;
        if (getIds) {
            columns = KEY_PLUMAGE_ID;
        } else {
            columns = KEY_NAME;
        }
        CharSequence[] entries = new CharSequence[countPlumages(speciesgroupId)];
        String where = KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        Cursor c = db.query(DATABASE_TABLE_PLUMAGE, new String[]{columns}, where, null, null, null, KEY_PLUMAGE_ID);
        int i = 0;
        while (c.moveToNext()) {
            entries[i] = c.getString(0);
            ++i;
        }
        c.close();
        return entries;
    }

    /**
     * Ids or names of the speciesgroup's methods sorted by ordering, so the two variants align
     * index by index.
     */
    public CharSequence[] getMethods(boolean getIds, int speciesgroupId) {
        String columns;
        if (getIds) {
            columns = KEY_METHOD_ID;
        } else {
            columns = KEY_NAME;
        }
        CharSequence[] entries = new CharSequence[countMethods(speciesgroupId)];
        String where = KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        Cursor c = db.query(DATABASE_TABLE_METHOD, new String[]{columns}, where, null, null, null, KEY_ORDERING);
        int i = 0;
        while (c.moveToNext()) {
            entries[i] = c.getString(0);
            ++i;
        }
        c.close();
        return entries;
    }

    /**
     * Returns distinct names from the given table except one name, normalized for matching against
     * spoken text: trimmed, " / " replaced by a space and lowercased, e.g. "Adult / Juvenile "
     * becomes "adult juvenile".
     */
    public ArrayList<String> getElementsForSpeech(String table, String elementGelijkEkster) {
        ArrayList<String> elements = new ArrayList<>();
        String sql = "SELECT DISTINCT(" + KEY_NAME + ") FROM " + table +
                " WHERE " +
                KEY_NAME + "!=" + DatabaseUtils.sqlEscapeString(String.valueOf(elementGelijkEkster));
        Cursor fetchCursor = db.rawQuery(sql, null);
        while (fetchCursor.moveToNext()) {
            // DISTINCT runs before this normalization, so names that differ only in case or
            // spacing can appear more than once in the list.
            elements.add(fetchCursor.getString(0).trim().replace(" / ", " ").toLowerCase(Locale.US));
        }
        fetchCursor.close();
        return elements;
    }

    /**
     * Number of plumages in one speciesgroup, used to size the getPlumages array.
     */
    private int countPlumages(int speciesgroupId) {
        int aantal;
        String sql = "select count(*) from " + DATABASE_TABLE_PLUMAGE +
                " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        Cursor mCursor = db.rawQuery(sql, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }

    /**
     * Number of methods in one speciesgroup, used to size the getMethods array.
     */
    private int countMethods(int speciesgroupId) {
        int aantal;
        String sql = "select count(*) from " + DATABASE_TABLE_METHOD +
                " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesgroupId;
        Cursor mCursor = db.rawQuery(sql, null);
        mCursor.moveToFirst();
        aantal = mCursor.getInt(0);
        mCursor.close();
        return aantal;
    }


    /**
     * Species with a standard activity, showing names with lang_id 1 and only activities with
     * bmp_ind=1, sorted by name; columns are species_id, name, activity_id, activity name and the
     * number flag.
     */
    public Cursor getStandardActivitiesSpecies() {

        String sql;
        sql = "SELECT s." + KEY_SPECIES_ID + ", sn." + KEY_NAME + ", sa." + KEY_ACTIVITY_ID + ", a." + KEY_NAME + ", sa." + KEY_NUMBER_ALWAYS_ONE_IND +
                " FROM " + DATABASE_TABLE_SPECIES + " s" +
                " INNER JOIN " + DATABASE_TABLE_STANDARD_ACTIVITY + " sa ON" +
                " sa." + KEY_SPECIES_ID + " = s." + KEY_SPECIES_ID + "" +
                " INNER JOIN " + DATABASE_TABLE_ACTIVITY + " a ON" +
                " a." + KEY_ACTIVITY_ID + " = sa." + KEY_ACTIVITY_ID + "" +
                " INNER JOIN " + DATABASE_TABLE_SPECIESNAME + " sn ON" +
                " sn." + KEY_SPECIES_ID + " = s." + KEY_SPECIES_ID +
                " WHERE sn." + KEY_LANG_ID + "=1" +
                " AND a." + KEY_BMP_IND + "=1" +
                " ORDER BY sn." + KEY_NAME;

        return db.rawQuery(sql, null);

    }

    /**
     * Turns each row of getStandardActivitiesSpecies into a StandardActivity, passing all five
     * columns as strings in select order.
     */
    public ArrayList<StandardActivity> getStandardActivitiesSpeciesList() {

        ArrayList<StandardActivity> standardActivityArrayList = new ArrayList<StandardActivity>();

        Cursor speciesCursor = getStandardActivitiesSpecies();

        while (speciesCursor.moveToNext()) {
            StandardActivity standardActivity = new StandardActivity(speciesCursor.getString(0), speciesCursor.getString(1), speciesCursor.getString(2), speciesCursor.getString(3), speciesCursor.getString(4));
            standardActivityArrayList.add(standardActivity);
        }
        speciesCursor.close();
        return standardActivityArrayList;

    }

    /**
     * Updates every standard-activity row of the species; when the species has no row yet nothing
     * changes, while insertStandardactivity creates one.
     */
    public void updateStandardactivity(int speciesId, int activityId, boolean numberAlwaysOne) {

        ContentValues updateActivityValues = new ContentValues();
        updateActivityValues.put(KEY_ACTIVITY_ID, activityId);
        updateActivityValues.put(KEY_NUMBER_ALWAYS_ONE_IND, F.boolean2string(numberAlwaysOne));
        String where = KEY_SPECIES_ID + "=" + speciesId;
        db.update(DATABASE_TABLE_STANDARD_ACTIVITY, updateActivityValues, where, null);

    }

    /**
     * Inserts a new standard-activity row without checking for an existing one for the species.
     */
    public void insertStandardactivity(int speciesId, int activityId, boolean numberAlwaysOne) {

        ContentValues updateActivityValues = new ContentValues();
        updateActivityValues.put(KEY_SPECIES_ID, speciesId);
        updateActivityValues.put(KEY_ACTIVITY_ID, activityId);
        updateActivityValues.put(KEY_NUMBER_ALWAYS_ONE_IND, F.boolean2string(numberAlwaysOne));
        db.insert(DATABASE_TABLE_STANDARD_ACTIVITY, null, updateActivityValues);
    }

    /**
     * Uses a bound argument and returns the first activity id found, or -1 when the species has
     * none.
     */
    public int getStandardActivity(int speciesID) {
        String[] selectionArgs = new String[]{Integer.toString(speciesID)};
        String[] columns = {KEY_ACTIVITY_ID};
        Cursor c = db.query(DATABASE_TABLE_STANDARD_ACTIVITY, columns, KEY_SPECIES_ID + "=?", selectionArgs, null, null, null);
        int i = -1;
        if (c.moveToFirst()) {
            i = c.getInt(0);
        }
        c.close();
        return i;
    }

    /**
     * Returns the stored flag decoded by F.string2boolean, or false when the species has no row.
     */
    public boolean getNumberAlwaysOne(int speciesID) {
        String[] selectionArgs = new String[]{Integer.toString(speciesID)};
        String[] columns = {KEY_NUMBER_ALWAYS_ONE_IND};
        Cursor c = db.query(DATABASE_TABLE_STANDARD_ACTIVITY, columns, KEY_SPECIES_ID + "=?", selectionArgs, null, null, null);
        boolean numberAlwaysOne = false;
        if (c.moveToFirst()) {
            numberAlwaysOne = F.string2boolean(c.getString(0));
        }
        c.close();
        return numberAlwaysOne;

    }

    /**
     * Distinct name languages used by groups of speciesgroup 1; the array is sized from getCount,
     * so it holds exactly one entry per row.
     */
    public int[] getBirdLanguages() {
        Cursor dCursor = db.rawQuery("SELECT DISTINCT " + KEY_SPECIES_LANG_ID + " FROM " + DATABASE_TABLE_GROUPS + " " +
                "WHERE " + KEY_SPECIESGROUP_ID + "=1", null);
        int dCount = dCursor.getCount();
        int[] resultArray = new int[dCount];
        int i = 0;
        while (dCursor.moveToNext()) {
            resultArray[i] = dCursor.getInt(0);
            ++i;
        }
        dCursor.close();
        return resultArray;
    }

    /**
     * Sets last_used to 0 in the species, activity and plumage tables, so recent-first sorting on
     * them falls back to ordering.
     */
    public void resetLastUsed() {
        ContentValues lastUsedValues = new ContentValues();
        lastUsedValues.put(KEY_LAST_USED, 0);
        db.update(DATABASE_TABLE_SPECIES, lastUsedValues, null, null);
        db.update(DATABASE_TABLE_ACTIVITY, lastUsedValues, null, null);
        db.update(DATABASE_TABLE_PLUMAGE, lastUsedValues, null, null);
    }

    /**
     * Returns the scientific name at index 0 followed by each local name as "name;langId", e.g.
     * {"Sci name", "Name;1", "Name2;3"}; an unknown species gives an empty array.
     */
    public String[] speciesNames(int speciesId) {
        // Scientific name
        int index = 0;
        String sql = "SELECT " + KEY_SCI_NAME + " FROM " + DATABASE_TABLE_SPECIES
                + " WHERE "
                + KEY_SPECIES_ID
                + "=" + speciesId;
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (!speciesCursor.moveToFirst()) {
            speciesCursor.close();
            return new String[]{};
        }
        // Local Names
        sql = "SELECT " + KEY_NAME + ", " + KEY_LANG_ID + " FROM " + DATABASE_TABLE_SPECIESNAME
                + " WHERE "
                + KEY_SPECIES_ID
                + "=" + speciesId;
        Cursor speciesNameCursor = db.rawQuery(sql, null);

        // One slot more than the number of names leaves index 0 free for the scientific name.
        String[] results = new String[speciesNameCursor.getCount() + 1];
        results[0] = speciesCursor.getString(0);
        // index is incremented before writing, so names fill slots 1 through count.
        while (index < speciesNameCursor.getCount()) {
            speciesNameCursor.moveToNext();
            ++index;
            results[index] = speciesNameCursor.getString(0) + ";" + speciesNameCursor.getString(1);
        }
        speciesCursor.close();
        speciesNameCursor.close();
        return results;
    }

    /**
     * Highest speciesgroup_id in the speciesgroup table, starting from 0.
     */
    public int getMaxSpeciesgroupId() {
        int speciesgroupId = 0;

        // Get maxId
        String sql = "SELECT MAX(" + KEY_SPECIESGROUP_ID + ") FROM " + DATABASE_TABLE_SPECIESGROUP;
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            speciesgroupId = speciesCursor.getInt(0);
        }
        speciesCursor.close();
        return speciesgroupId;
    }

    /**
     * For the pseudo ids the species' first group by source is used; returns the element's
     * speciestype, or "" when the species is not an element of that group.
     */
    public String getSpeciestype(int groupId, int speciesId) {
        String speciestype = "";
        int realGroupId;
        if (groupId == -100 || groupId == -101) {
            realGroupId = getFirstGroupId(speciesId);
        } else {
            realGroupId = groupId;
        }
        String sql = "SELECT " + KEY_SPECIESTYPE + " FROM " + DATABASE_TABLE_GROUPELEMENT
                + " WHERE " + KEY_SPECIES_ID + " = " + speciesId
                + " AND " + KEY_GROUP_ID
                + "=" + realGroupId;
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            speciestype = speciesCursor.getString(0);

        }
        speciesCursor.close();
        return speciestype;
    }

    /**
     * Same group resolution as getSpeciestype; true only when exotic_ind of that element is
     * exactly 1.
     */
    public boolean isExotic(int groupId, int speciesId) {
        int isExotic = 0;
        int realGroupId;
        if (groupId == -100 || groupId == -101) {
            realGroupId = getFirstGroupId(speciesId);
        } else {
            realGroupId = groupId;
        }
        String sql = "SELECT " + KEY_EXOTIC_IND + " FROM " + DATABASE_TABLE_GROUPELEMENT
                + " WHERE " + KEY_SPECIES_ID + " = " + speciesId
                + " AND " + KEY_GROUP_ID
                + "=" + realGroupId;
        Cursor speciesCursor = db.rawQuery(sql, null);
        if (speciesCursor.moveToFirst()) {
            isExotic = speciesCursor.getInt(0);

        }
        speciesCursor.close();
        return isExotic == 1;
    }

    /**
     * Distinct language ids present in speciesname; the caller closes the cursor.
     */
    public Cursor getUsedLanguages() {
        String sql = "SELECT DISTINCT(" + KEY_LANG_ID + ") FROM " + DATABASE_TABLE_SPECIESNAME;
        return db.rawQuery(sql, null);
    }


    /**
     * True only when the speciesgroup exists and its host_ind equals 1.
     */
    public boolean usesHost(int speciesGroupId) {
        String sql = "SELECT " + KEY_HOST_IND + " FROM " + DATABASE_TABLE_SPECIESGROUP
                + " WHERE " + KEY_SPECIESGROUP_ID + "=" + speciesGroupId;
        Cursor speciesGroupCursor = db.rawQuery(sql, null);
        boolean hostIsUsed = false;
        if (speciesGroupCursor.moveToFirst()) {
            if (speciesGroupCursor.getInt(0) == 1) {
                hostIsUsed = true;
            }

        }
        speciesGroupCursor.close();
        return hostIsUsed;
    }


    /**
     * Source text of the group, or "" when the id is unknown.
     */
    public String getSourceFromGroupId(int groupID) {
        String source = "";
        String sql = "SELECT " + KEY_SOURCE + " FROM " +
                DATABASE_TABLE_GROUPS +
                " WHERE " + KEY_ROWID + "=" + groupID;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToNext()) {
            source = c.getString(0);
        }
        c.close();
        return source;
    }

    /**
     * Fills a list preference with activity names as entries and ids as values from the same
     * ordered query, then returns the numerically smallest id even when the preference is null.
     */
    public int setActivitiesFromDB(ListPreference menuDefaultActivityPref, int speciesgroup) {
        if (menuDefaultActivityPref != null) {
            menuDefaultActivityPref.setEntries(getActivities(false, speciesgroup));
            menuDefaultActivityPref.setEntryValues(getActivities(true, speciesgroup));
        }
        return lowestActivtyId(speciesgroup);
    }

    /**
     * Smallest numeric activity id for the speciesgroup, e.g. values "5", "2", "9" give 2; 0 when
     * there are none.
     */
    public int lowestActivtyId(int speciesgroup) {
        CharSequence[] entryValues = getActivities(true, speciesgroup);
        int id = 0;
        if (entryValues.length > 0) {
            id = Integer.MAX_VALUE;
            for (CharSequence entryValue : entryValues) {
                if (Integer.parseInt(entryValue.toString()) < id) {
                    id = Integer.parseInt(entryValue.toString());
                }
            }

        }
        return id;
    }

    /**
     * Fills a plumage list preference from two aligned getPlumages calls and returns the
     * numerically smallest plumage id.
     */
    public int setPlumagesFromDB(ListPreference menuDefaultPlumagePref, int speciesgroupId) {
        if (menuDefaultPlumagePref != null) {
            menuDefaultPlumagePref.setEntries(getPlumages(false, speciesgroupId));
            menuDefaultPlumagePref.setEntryValues(getPlumages(true, speciesgroupId));
        }
        return lowestPlumageId(speciesgroupId);
    }

    /**
     * Fills a method list preference and returns the method with the smallest ordering, unlike the
     * two methods above which take the smallest id.
     */
    public int setMethodsFromDB(ListPreference menuDefaultMethodPref, int speciesgroupId) {
        if (menuDefaultMethodPref != null) {
            menuDefaultMethodPref.setEntries(getMethods(false, speciesgroupId));
            menuDefaultMethodPref.setEntryValues(getMethods(true,speciesgroupId));
        }
        return getlowestMethodId(speciesgroupId);
    }


    /**
     * Smallest numeric plumage id for the speciesgroup, or 0 when there are none.
     */
    public int lowestPlumageId(int speciesgroupId) {
        CharSequence[] entryValues = getPlumages(true, speciesgroupId);
        int id = 0;
        if (entryValues.length > 0) {
            id = Integer.MAX_VALUE;
            for (CharSequence entryValue : entryValues) {
                if (Integer.parseInt(entryValue.toString()) < id) {
                    id = Integer.parseInt(entryValue.toString());
                }
            }

        }
        return id;
    }


    /**
     * Maps species id to last_used for every species used at least once; paired with
     * setAllLastUseds to carry these values across a table rebuild.
     */
    public Map<Integer, Long> getAllLastUseds() {
        Map<Integer, Long> result = new HashMap<>();
        String sql = "SELECT " + KEY_SPECIES_ID + "," + KEY_LAST_USED + " FROM " + DATABASE_TABLE_SPECIES + " WHERE " + KEY_LAST_USED + ">0";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            result.put(cursor.getInt(0), cursor.getLong(1));
        }
        cursor.close();
        return result;
    }

    /**
     * Writes all saved timestamps back in one transaction; on any exception the whole batch rolls
     * back, and ids with no species row update nothing.
     */
    public void setAllLastUseds(Map<Integer, Long> lastUsedMap){
        beginTransaction();
        try {
            for (Map.Entry<Integer, Long> e : lastUsedMap.entrySet()) {
                updateLastUsedSpecies(e.getKey(), e.getValue());
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(ctx, "setAllLastUseds", e);
        } finally {
            endTransaction();
        }
    }

    /**
     * Species of one group with names in the group's language, sorted by name, one row per
     * species; rarity is capped at 3, or 4 when extraRare is set.
     */
    public Cursor getSpeciesFromGroupId(int groupId, boolean exo, boolean hybrids, boolean extraRare){
        int maxRare = extraRare? 4:3;
        String sql = "SELECT sn."+ KEY_NAME + "," +
                "s."+KEY_SCI_NAME + "," +
                "s."+KEY_SPECIES_ID +
                " FROM " +
                DATABASE_TABLE_SPECIES + " s, " +
                DATABASE_TABLE_GROUPELEMENT + " ge, " +
                DATABASE_TABLE_SPECIESNAME + " sn, " +
                DATABASE_TABLE_GROUPS + " g " +
                " WHERE g."+ SpeciesDB.KEY_ROWID + "="+groupId+
                " AND ge." + SpeciesDB.KEY_GROUP_ID + "=" + groupId +
                " AND ge." + SpeciesDB.KEY_RARITY+ "<=" +maxRare+
                " AND ge." + SpeciesDB.KEY_SPECIES_ID + "= s." + SpeciesDB.KEY_SPECIES_ID +
                (exo ? "":" AND ge."+ SpeciesDB.KEY_EXOTIC_IND +"=0")+
                ((hybrids) ? "": " AND ge."+ SpeciesDB.KEY_SPECIESTYPE +"='S'")+
                " AND s." + SpeciesDB.KEY_SPECIES_ID + "=sn." + SpeciesDB.KEY_SPECIES_ID +
                " AND sn." + SpeciesDB.KEY_LANG_ID + "= g." + SpeciesDB.KEY_SPECIES_LANG_ID +
                " GROUP BY s." + SpeciesDB.KEY_SPECIES_ID +
                " ORDER BY sn." + KEY_NAME;

        return db.rawQuery(sql, null);
    }

    /**
     * Inserts or updates the species' life-list row; the iso is lowercased and anything other than
     * nl or be counts as xx.
     */
    public void addLifeList(int speciesId, String iso) {
        String sql = "SELECT * FROM " + DATABASE_TABLE_LIFE_LIST + " WHERE " +
                KEY_SPECIES_ID + "=" + speciesId;
        Cursor cursor = db.rawQuery(sql, null);
        boolean recordExist = false;
        if (cursor.moveToFirst()) {
            recordExist = true;
        }
        if (recordExist) {
            // An existing row gets only the matching flag set to 1; flags set earlier for other
            // countries stay as they are.
            ContentValues values = new ContentValues();
            iso = iso.toLowerCase();
            switch (iso) {
                case "nl":
                    values.put(KEY_DOMAIN_NL, 1);
                    break;
                case "be":
                    values.put(KEY_DOMAIN_BE, 1);
                    break;
                default:
                    values.put(KEY_DOMAIN_XX, 1);
                    break;
            }

            String where = KEY_SPECIES_ID + "=" + speciesId;
            db.update(DATABASE_TABLE_LIFE_LIST, values, where, null);
        } else {
            // A new row sets the matching flag to 1 and the other two to 0.
            ContentValues values = new ContentValues();
            values.put(KEY_SPECIES_ID, speciesId);
            iso = iso.toLowerCase();
            switch (iso) {
                case "nl":
                    values.put(KEY_DOMAIN_NL, 1);
                    values.put(KEY_DOMAIN_BE, 0);
                    values.put(KEY_DOMAIN_XX, 0);
                    break;
                case "be":
                    values.put(KEY_DOMAIN_NL, 0);
                    values.put(KEY_DOMAIN_BE, 1);
                    values.put(KEY_DOMAIN_XX, 0);
                    break;
                default:
                    values.put(KEY_DOMAIN_NL, 0);
                    values.put(KEY_DOMAIN_BE, 0);
                    values.put(KEY_DOMAIN_XX, 1);
                    break;
            }
            db.insert(DATABASE_TABLE_LIFE_LIST, null, values);
        }
        cursor.close();
    }

    /**
     * A species counts as seen for nl or be only when that country's flag is 1; for any other iso
     * an existing row is enough.
     */
    public boolean speciesAlreadySeen(int speciesId, String iso) {
        iso = iso.toLowerCase();
        String sql = "SELECT * FROM " + DATABASE_TABLE_LIFE_LIST + " WHERE " +
                KEY_SPECIES_ID + "=" + speciesId;
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = false;
        if (cursor.moveToFirst()) {
            switch (iso) {
                case "nl":
                    result = (cursor.getInt(cursor.getColumnIndex(KEY_DOMAIN_NL))==1);
                    break;
                case "be":
                    result = (cursor.getInt(cursor.getColumnIndex(KEY_DOMAIN_BE))==1);
                    break;
                default:
                    // other countries: any life list entry counts as seen
                    result = true;
                    break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Number of species on the life list.
     */
    public int countLifeList() {
        int count = 0;
        String countQuery = "SELECT count(*) FROM " + DATABASE_TABLE_LIFE_LIST;
        Cursor mCursor = db.rawQuery(countQuery, null);
        mCursor.moveToFirst();
        count = mCursor.getInt(0);
        mCursor.close();
        return count;
    }

    /**
     * Adds a species to the life list when it is a plain, non-exotic species not yet seen in the
     * given country, and shows a congratulation dialog when the life-list setting allows it for
     * that country.
     */
    public void addToLifeList(int groupId, int speciesId, String shortIso, boolean showCongrats) {
        Settings settings = new Settings(ctx);

        boolean talkNewSpecies;
        // Any negative group id, not only the pseudo ids, is replaced by the species' first group
        // before its type and exotic flag are read.
        if (groupId < 0)
            groupId = getFirstGroupId(speciesId);
        talkNewSpecies = getSpeciestype(groupId, speciesId).equals("S");
        talkNewSpecies = talkNewSpecies && !isExotic(groupId, speciesId);
        // an empty life list is not extended
        talkNewSpecies = talkNewSpecies && countLifeList() > 0;
        // only species not yet seen in this country
        talkNewSpecies = talkNewSpecies && !speciesAlreadySeen(speciesId, shortIso);
        boolean countForMsg = false;
        // Enable or disable counting
        switch (settings.getShowLifeList()) {
            case 0: {
                countForMsg = false;
                break;
            }
            case 1: {
                countForMsg = true;
                break;
            }
            case 2: {
                countForMsg = shortIso.toLowerCase().equals("nl");
                break;
            }
            case 3: {
                countForMsg = shortIso.toLowerCase().equals("be");
                break;
            }
            default: {
                countForMsg = false;
                break;
            }
        }
        if (talkNewSpecies && countForMsg){
            if (showCongrats) {
                // The dialog needs an Activity, so ctx must be one whenever this is reached; with
                // another Context the cast throws ClassCastException.
                Dialogs.messageDialog((Activity) ctx, R.string.CONGRATULATIONS, R.string.NEW_SPECIES);
            }
        }

        // Recording happens whenever the species qualifies, whether or not the message was shown.
        if (talkNewSpecies) {
            addLifeList(speciesId, shortIso);
        }

    }

    /**
     * Lists scientific and local names of life-list species; iso must be exactly "nl", "be" or
     * "xx" to filter on a flag, any other value lists every entry.
     */
    public Cursor getLifeList(String iso, boolean filterElements) {
        String sql = "SELECT s.sci_name, sn." + KEY_NAME +
                " FROM " + DATABASE_TABLE_LIFE_LIST + " ll, " + DATABASE_TABLE_SPECIES + " s, " + DATABASE_TABLE_SPECIESNAME + " sn " +
                " WHERE ll." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID +
                " AND s." + KEY_SPECIES_ID + "=sn." + KEY_SPECIES_ID;
        switch (iso) {
            case "nl":
                sql = sql + " AND " + KEY_DOMAIN_NL + "=1";
                break;
            case "be":
                sql = sql + " AND " + KEY_DOMAIN_BE + "=1";
                break;
            case "xx":
                sql = sql + " AND " + KEY_DOMAIN_XX + "=1";
                break;
        }

        // filterElements adds a subquery keeping only species that still have a row in the species
        // table.
        if (filterElements)
            sql += " AND ((SELECT COUNT(*) FROM "
                    + DATABASE_TABLE_SPECIES
                    + " s2 WHERE s2." + KEY_SPECIES_ID + "=s." + KEY_SPECIES_ID + ")>0)";

        return db.rawQuery(sql, null);

    }

    /**
     * True only when exactly one group row was updated, so an unknown id returns false.
     */
    public boolean setGroupChecksum(long groupId, String checksum) {
        ContentValues values = new ContentValues();
        values.put(KEY_CHECKSUM, checksum);
        return db.update(DATABASE_TABLE_GROUPS, values, KEY_ROWID + "=" + groupId, null) == 1;
    }

    /**
     * Every column of one group row, or an empty cursor; the caller closes it.
     */
    public Cursor getGroup(int groupId) {
        String sql = "SELECT * FROM "
                + DATABASE_TABLE_GROUPS
                + " WHERE "
                + KEY_ROWID
                + "=" + groupId;

        return db.rawQuery(sql, null);
    }

    /**
     * Row id of the species' name in the given language, or 0 when there is no such name.
     */
    public int getSpeciesNameId(int speciesId, int lanId) {

        String sql = "SELECT " + KEY_ROWID + " FROM "
                + DATABASE_TABLE_SPECIESNAME
                + " WHERE "
                + KEY_SPECIES_ID
                + "=" + speciesId
                + " AND "
                + KEY_LANG_ID
                + "=" + lanId;
        Cursor fetchCursor = db.rawQuery(sql, null);
        int resultId = 0;
        if (fetchCursor.moveToFirst()) {
            resultId = fetchCursor.getInt(0);
        }
        fetchCursor.close();
        return resultId;
    }


    /**
     * Removes every life-list row; nothing else is touched.
     */
    public void deleteLifeList() {
        db.delete(DATABASE_TABLE_LIFE_LIST, null, null);
    }


    /**
     * Passes through to the database; each begin needs a matching endTransaction, and only a
     * preceding setTransactionSuccessful makes that end commit.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Marks the current transaction for commit at the next endTransaction.
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Commits when marked successful, otherwise rolls back the transaction.
     */
    public void endTransaction() {
        db.endTransaction();
    }

}
