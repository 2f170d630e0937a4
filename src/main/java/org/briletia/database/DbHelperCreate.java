/*
 * Builds the table and index layout for a newly created database, choosing the set of tables from
 * the database name. create dispatches on that name to per-table methods. Each of those lists
 * column definitions for createTable and then describes zero or more indexes for createIndex. Both
 * general helpers drop the existing table or index first, so calling them on a populated database
 * discards its rows. A leading minus on an index column means descending order and is stripped
 * from names. Progress is written to the debug log through F.debugLog.
 */
package org.briletia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.briletia.utilities.F;

public class DbHelperCreate {

    /**
     * Used in this class only as the first argument of F.debugLog.
     */
    private final Context ctx;

    public DbHelperCreate(Context context) {
        this.ctx = context;
    }

    /**
     * Create database structure.
     * @param db database to create
     * @param databaseName database name
     */
    public void create(SQLiteDatabase db, String databaseName) {
        // All table work runs inside this try. An exception from any step is logged rather than
        // rethrown, so DbHelper.onCreate returns normally even when only part of the layout was
        // built. The finally line is logged on every path.
        try {
            F.debugLog(ctx, "db creating", databaseName);
            // The name passed by DbHelper selects the layout. The language and lookup cases use
            // their class constants, while the others match literal names, so renaming one of
            // those databases requires changing its case here too.
            switch (databaseName) {
                // Each case lists the create methods for one database. A table exists only in the
                // database whose case calls its method; for example, species exists in region9 but
                // not in observation9.
                case LanguageDB.DATABASE_NAME:
                    createTableLanguage(db);
                    break;
                case LookupDB.DATABASE_NAME:
                    createTableLookup(db);
                    break;
                case "poi9":
                    createTablePoiHeader(db);
                    createTablePoi(db);
                    break;
                // region9 gets thirteen tables. No foreign keys or cross-table constraints are
                // declared, so the order of these calls does not change the result.
                case "region9":
                    createTableRegion(db);
                    createTableRegionList(db);
                    createTableRegionSet(db);
                    createTableRegionSetSpecies(db);
                    createTableRegionType(db);
                    createTableSpecies(db);
                    createTableSpeciesGroup(db);
                    createTableActivity(db);
                    createTableLifeStage(db);
                    createTableMethod(db);
                    createTableSubstrate(db);
                    createTableStandardActivities(db);
                    createTableSpeechAlias(db);
                    break;
                case "tracks7":
                    createTableTrackCoordinates(db);
                    createTableTransects(db);
                    createTableSpeciesGroupCountings(db);
                    break;
                case "observation9":
                    createTableObservation(db);
                    createTableComposition(db);
                    break;
                default:
                    // An unknown name creates nothing. Because no exception follows, the success
                    // line is still logged and the database opens with no tables.
                    F.debugLog(ctx, "Unknown database for create: " + databaseName);
            }
            F.debugLog(ctx, "db create succes for " + databaseName);
        } catch (Exception e) {
            F.debugLog(ctx, "db create error", e);
        } finally {
            F.debugLog(ctx, "db create ended for " + databaseName);
        }
    }

    // Language
    private void createTableLanguage(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "iso text",
                "name text",
                "name_en text"
        ));
        // Produces CREATE TABLE language (_id integer primary key autoincrement,iso text,name
        // text,name_en text). The table name comes from LanguageDB, so the queries there and this
        // definition share one constant.
        createTable(db, LanguageDB.DATABASE_TABLE_LANGUAGE, columns);
    }

    //Lookup
    private void createTableLookup(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "lookup_type text",
                "id text",
                "name text",
                "is_active integer",
                "last_used integer"
        ));
        // No index is created here, so queries filtering on lookup_type and name, such as
        // LookupDB.getLastUsed, scan the whole table.
        createTable(db, LookupDB.DATABASE_TABLE_LOOKUP, columns);
    }

    //poiHeader
    private void createTablePoiHeader(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "poi_key text",
                "icon text",
                "copyright text"
        ));
        // poiheader gets no index besides the implicit one on _id.
        createTable(db, "poiheader", columns);
    }

    // poi table
    private void createTablePoi(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "header_id integer",
                "lon real",
                "lat real",
                "tekst text"
        ));
        createTable(db, "poi", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "header_id",
                "lon"
        ));
        // Creates index poi_header_id_lon on (header_id ASC, lon ASC). It can answer equality on
        // header_id combined with a range on lon; the next index covers lat the same way.
        createIndex(db, "poi", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "header_id",
                "lat"
        ));
        createIndex(db, "poi", false, indexList);
    }

    /**
     * ***** REGIE *****
     */
    // Region
    private void createTableRegion(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "region_id integer",
                "region_type_id integer",
                "region_continent_id integer",
                "name text",
                "country_iso text"
        ));
        createTable(db, "region", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "region_id"
        ));
        // region_region_id is UNIQUE, so inserting a second row with an existing region_id fails
        // with a constraint error. The name index below is an ordinary one named region_name.
        createIndex(db, "region", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "name"
        ));
        createIndex(db, "region", false, indexList);
    }

    // RegionList
    private void createTableRegionList(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "region_id integer",
                "region_list_id integer",
                "species_group_id integer",
                "name text"
        ));
        createTable(db, "region_list", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "region_list_id"
        ));
        // region_list_id is unique in this table, so each list id can appear in only one row.
        createIndex(db, "region_list", true, indexList);
    }

    // RegionSet
    private void createTableRegionSet(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "region_list_id integer",
                "sort_order_region_list integer",
                "region_id integer",
                "favorite integer",
                "language_iso text",
                "checksum text",
                "species_group_id integer"
        ));
        createTable(db, "region_set", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "region_list_id",
                "language_iso"
        ));
        // Uniqueness is on the pair. (5,'nl') and (5,'en') can both be inserted, but a second
        // (5,'nl') is rejected.
        createIndex(db, "region_set", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "sort_order_region_list",
                "species_group_id",
                "language_iso"
        ));
        // This index is named region_set_sort_order_region_list_species_group_id_language_iso,
        // because every column name is appended to the table name.
        createIndex(db, "region_set", false, indexList);

    }

    // RegionSetSpecies
    private void createTableRegionSetSpecies(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "region_list_id integer",
                "species_id integer",
                "name text",
                "sanitized_name text",
                "language_iso text",
                "rarity integer",
                "exotic integer",
                "is_alt_name integer"
        ));
        createTable(db, "region_set_species", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "region_list_id",
                "language_iso",
                "species_id"
        ));
        // None of the four indexes on this table is unique, so the same species_id may appear
        // several times for one list and language.
        createIndex(db, "region_set_species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "rarity"
        ));
        createIndex(db, "region_set_species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "sanitized_name"
        ));
        createIndex(db, "region_set_species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "name"
        ));
        createIndex(db, "region_set_species", false, indexList);
    }

    // RegionType
    private void createTableRegionType(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "region_type_id integer",
                "name text"
        ));
        createTable(db, "region_type", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "region_type_id"
        ));
        createIndex(db, "region_type", true, indexList);
    }

    // Species
    private void createTableSpecies(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_id integer",
                "species_group_id integer",
                "sci_name text",
                "sanitized_scientific_name text",
                "speciestype text",
                "last_used integer",
                "taxo_id integer",
                "sort_order_rank integer",
                "sort_order_taxo integer",
                "determination_requirements text"
        ));
        createTable(db, "species", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "species_id"
        ));
        // species_id is enforced unique. The other species indexes are plain lookups on names and
        // ordering columns.
        createIndex(db, "species", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "sanitized_scientific_name"
        ));
        createIndex(db, "species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "sci_name"
        ));
        createIndex(db, "species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "-last_used"
        ));
        // "-last_used" becomes index species_last_used ON species(last_used DESC).
        createIndex(db, "species", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "sort_order_rank",
                "sort_order_taxo",
                "sci_name"
        ));
        // The column order matches a sort by sort_order_rank, then sort_order_taxo, then sci_name,
        // all ascending.
        createIndex(db, "species", false, indexList);
    }

    // SpeciesGroup
    private void createTableSpeciesGroup(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_group_id integer",
                "ordering integer",
                "name text"
        ));
        createTable(db, "species_group", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "species_group_id"
        ));
        // species_group_id must be unique, so there is one row per group id.
        createIndex(db, "species_group", true, indexList);
    }

    /**
     * ***** Tracks *****
     */
    // Trackpoints in TrackDb
    private void createTableTrackCoordinates(SQLiteDatabase db) {
        // All four columns are text, including unixtime, so comparisons and the descending index
        // below sort as strings; for example, "999" sorts above "1000".
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "latitude text",
                "longitude text",
                "height text",
                "unixtime text"
        ));
        createTable(db, "tracks", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "-unixtime"
        ));
        createIndex(db, "tracks", false, indexList);
    }

    // transects
    private void createTableTransects(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "starttime text",
                "endtime text",
                "name text",
                "transect_type text",
                "uuid text",
                "notes text",
                "upload integer"
        ));
        createTable(db, "transects", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "-starttime"
        ));
        // starttime is text, so index transects_starttime orders it descending by string
        // comparison, not by number.
        createIndex(db, "transects", false, indexList);
    }

    //countings
    public void createTableSpeciesGroupCountings(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "uuid text",
                "speciesgroup_id integer",
                "notes text",
                "all_species integer",
                "project_id integer",
                "all_individuals integer"
        ));
        createTable(db, "counting", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "uuid"
        ));
        // The uuid index is not unique, so several counting rows can share one uuid.
        createIndex(db, "counting", false, indexList);
    }

    /**
     * ****** REGIE *******
     */
    private void createTableActivity(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_group_id integer",
                "activity_id integer",
                "name text",
                "ordering integer",
                "last_used integer",
                "active integer",
                "is_default integer",
                "bmp_ind integer"
        ));
        createTable(db, "activity", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "activity_id"
        ));
        // activity_id is unique across the whole table, not per species_group_id.
        createIndex(db, "activity", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "last_used"
        ));
        // Both composite indexes lead with species_group_id. They suit filtering by group and then
        // ordering by last_used or by ordering.
        createIndex(db, "activity", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "ordering"
        ));
        createIndex(db, "activity", false, indexList);

    }

    /**
     * Same layout as activity apart from the bmp_ind column, with the same unique id and the same
     * two composite indexes.
     */
    private void createTableLifeStage(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_group_id integer",
                "life_stage_id integer",
                "ordering integer",
                "last_used integer",
                "active integer",
                "is_default integer",
                "name text"
        ));
        createTable(db, "life_stage", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "life_stage_id"
        ));
        createIndex(db, "life_stage", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "last_used"
        ));
        createIndex(db, "life_stage", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "ordering"
        ));
        createIndex(db, "life_stage", false, indexList);
    }

    /**
     * Same shape as life_stage, keyed by method_id, with a unique id index and group/last_used and
     * group/ordering indexes.
     */
    public void createTableMethod(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_group_id integer",
                "method_id integer",
                "ordering integer",
                "last_used integer",
                "active integer",
                "is_default integer",
                "name text"
        ));
        createTable(db, "method", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "method_id"
        ));
        createIndex(db, "method", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "last_used"
        ));
        createIndex(db, "method", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "ordering"
        ));
        createIndex(db, "method", false, indexList);
    }

    /**
     * Same shape as method, keyed by substrate_id.
     */
    public void createTableSubstrate(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_group_id integer",
                "substrate_id integer",
                "ordering integer",
                "last_used integer",
                "active integer",
                "is_default integer",
                "name text"
        ));
        createTable(db, "substrate", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "substrate_id"
        ));
        createIndex(db, "substrate", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "last_used"
        ));
        createIndex(db, "substrate", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_group_id",
                "ordering"
        ));
        createIndex(db, "substrate", false, indexList);
    }

    private void createTableStandardActivities(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "species_id integer",
                "activity_id integer",
                "number_always_one_ind integer"
        ));
        createTable(db, "standard_activity", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "species_id"
        ));
        // The unique index on species_id allows at most one standard_activity row per species.
        createIndex(db, "standard_activity", true, indexList);
    }

    public void createTableSpeechAlias(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "name text",
                "alias text"
        ));
        createTable(db, "speech_alias", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "name"
        ));
        createIndex(db, "speech_alias", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "alias"
        ));
        // Many rows may share a name, but each alias value can occur only once; a duplicate alias
        // insert fails.
        createIndex(db, "speech_alias", true, indexList);
    }

    /**
     ****** OBSERVATION ******
     */
    // Observations
    public void createTableObservation(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "accuracy real",
                "activity_id integer",
                "is_certain integer",
                "countmethod_id integer",
                "country_iso text",
                "date text",
                "embargo_date text",
                "gender text",
                "has_embargo integer",
                "host_language_iso text",
                "host_region_list_id integer",
                "host_species_id integer",
                "is_escape integer",
                "is_uploaded integer",
                "language_iso text",
                "lat real",
                "life_stage_id integer",
                "location_name text",
                "lon real",
                "method_id integer",
                "month integer",
                "number integer",
                "obscure integer",
                "observer_accuracy real",
                "observer_lat real",
                "observer_lon real",
                "region_list_id integer",
                "remarks text",
                "species_group_id integer",
                "species_id integer",
                "species_name_local text",
                "species_name_scientific text",
                "time text",
                "transect_uuid text",
                "uuid text",
                "year integer"
        ));

        createTable(db, "observation", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "date",
                "time"
        ));
        createIndex(db, "observation", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "species_name_local",
                "activity_id"
        ));
        createIndex(db, "observation", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "uuid"
        ));
        // uuid is unique here, so inserting an observation whose uuid already exists fails.
        createIndex(db, "observation", true, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "is_uploaded"
        ));
        createIndex(db, "observation", false, indexList);
        indexList = new ArrayList<>(Arrays.asList(
                "-year",
                "-month",
                "-date"
        ));
        // Creates observation_year_month_date on (year DESC, month DESC, date DESC). date is text,
        // so within one month it orders by string comparison.
        createIndex(db, "observation", false, indexList);
    }

    // Composition
    public void createTableComposition(SQLiteDatabase db) {
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(
                "uuid text",
                "number integer",
                "gender text",
                "life_stage_id integer",
                "activity_id integer"
        ));

        createTable(db, "composition", columns);
        ArrayList<String> indexList = new ArrayList<>(Arrays.asList(
                "uuid"
        ));
        // Unlike observation, uuid here is not unique, so several composition rows may carry the
        // same uuid.
        createIndex(db, "composition", false, indexList);
    }

    /**
     * ***** GENERAL *******
     */
    private void createTable(SQLiteDatabase db, String databaseTable, ArrayList<String> columns) {
        F.debugLog(ctx, "create table " + databaseTable);
        // Dropping first lets the method run against an existing database. It also removes that
        // table's rows and its indexes.
        db.execSQL("DROP TABLE IF EXISTS " + databaseTable);
        StringBuilder sql = new StringBuilder("CREATE TABLE " + databaseTable + " (");
        // Every table gets this _id column ahead of the listed ones. AUTOINCREMENT keeps SQLite
        // from reusing ids of deleted rows.
        sql.append("_id integer primary key autoincrement,");
        for (String column : columns) {
            sql.append(column).append(",");
        }
        String end = ")";
        // Each column was followed by a comma, so the last character is always a comma, and
        // replacing it with ")" closes the list. With an empty column list the comma after the _id
        // definition is replaced, which still gives valid SQL.
        sql.replace(sql.length() - 1, sql.length(), end);
        db.execSQL(sql.toString());
        F.debugLog(ctx,"table created");
    }

    public void createIndex(SQLiteDatabase db, String databaseTable, boolean unique, ArrayList<String> columns) {
        // The name is the table plus each column with minus signs removed, joined by underscores:
        // observation with -year, -month, -date gives observation_year_month_date. Direction and
        // uniqueness are not part of the name, so two calls differing only there share a name, and
        // the second replaces the first through the DROP below.
        StringBuilder index = new StringBuilder(databaseTable);
        for (String column : columns) {
            index.append("_").append(column.replace("-" ,""));
        }
        F.debugLog(ctx,"create index " + index);
        db.execSQL("DROP INDEX IF EXISTS " + index);

        // When the index is not unique the statement reads "CREATE  INDEX" with two spaces, which
        // SQLite accepts.
        String sIsUnique = unique ? "UNIQUE" : "";
        StringBuilder sql = new StringBuilder("CREATE " + sIsUnique + " INDEX " + index + " ON " + databaseTable + "(");
        for (String column : columns) {
            sql.append(column.replace("-" ,""));
            // replace removes every minus in the string, not only a leading one. startsWith then
            // picks DESC for names given with a leading minus, so -unixtime becomes unixtime DESC.
            sql.append(column.startsWith("-") ? " DESC" : " ASC");
            sql.append(",");
        }
        String end = ")";
        // This is the same trailing-comma trim as in createTable. With an empty list it would
        // replace the opening parenthesis and execSQL would throw, so at least one column is
        // required.
        sql.replace(sql.length() - 1, sql.length(), end);
        db.execSQL(sql.toString());
        F.debugLog(ctx,"index created");
    }



}
