/*
 * Reads and writes the app's SQLite region data: region sets, the localized species names in each
 * set, the shared species rows, lookup tables for activities, life stages and methods, and speech
 * aliases. A set is stored by insertRegionSetWithSpecies, which clears the old set and then writes
 * the set row plus one name row and one species row per species; renameDuplicateSpeciesNames later
 * suffixes clashing names in place. Readers choose a region set with country and language
 * fallbacks, build filtered and ordered species lists in up to three disjoint search passes, and
 * resolve a sanitized name through exact lookup, an FTS3 name table and aliases. All methods share
 * the database handle, ctx and settings inherited from BaseDB, and the FTS3 table is only filled
 * while empty, so clearFTS3Table has to run before fillFTS3Table for new names to appear.
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.briletia.classes.Activity;
import org.briletia.classes.Diacritics;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Method;
import org.briletia.classes.RegionList;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.download.DownloadDatabase;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * Instance methods work on the handle returned by getDb(), and the ctx and settings fields plus
 * the transaction helpers used below are inherited from BaseDB, since none is declared here.
 */
public class RegionDB extends BaseDB {

    /**
     * Name and version are handed to BaseDB in the constructor; what a change of version triggers
     * is decided there.
     */
    public static final String DATABASE_NAME = "region9";
    public static final int DATABASE_VERSION = 61;

    public static final String DATABASE_TABLE_REGION = "region";
    public static final String DATABASE_TABLE_REGION_TYPE = "region_type";
    public static final String DATABASE_TABLE_REGION_LIST = "region_list";
    public static final String DATABASE_TABLE_REGION_SET = "region_set";
    public static final String DATABASE_TABLE_REGION_SET_SPECIES = "region_set_species";
    public static final String DATABASE_TABLE_SPECIES = "species";
    public static final String DATABASE_TABLE_SPECIES_GROUP = "species_group";
    public static final String DATABASE_TABLE_SUBSTRATE = "substrate";
    public static final String DATABASE_TABLE_STANDARD_ACTIVITY = "standard_activity";
    public static final String DATABASE_TABLE_ACTIVITY = "activity";
    public static final String DATABASE_TABLE_LIFE_STAGE = "life_stage";
    public static final String DATABASE_TABLE_METHOD = "method";
    public static final String DATABASE_TABLE_SPEECH_ALIAS = "speech_alias";

    /**
     * Full-text table with a single name column; fillFTS3Table copies the sanitized names into it
     * and _getSpeciesFromSanitizedName queries it with MATCH.
     */
    public static final String VIRTUAL_DATABASE_TABLE_NAMES = "fts3_names";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_REGION_ID = "region_id";
    public static final String KEY_REGION_LIST_ID = "region_list_id";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_LIFE_STAGE_ID = "life_stage_id";
    public static final String KEY_METHOD_ID = "method_id";
    public static final String KEY_TAXO_ID = "taxo_id";
    public static final String KEY_SUBSTRATE_ID = "substrate_id";
    public static final String KEY_REGION_CONTINENT_ID = "region_continent_id";
    public static final String KEY_REGION_TYPE_ID = "region_type_id";
    public static final String KEY_CHECKSUM = "checksum";
    public static final String KEY_SPECIES_GROUP_ID = "species_group_id";
    public static final String KEY_SORT_ORDER_RANK = "sort_order_rank";
    public static final String KEY_SORT_ORDER_TAXO = "sort_order_taxo";
    public static final String KEY_SORT_ORDER_REGION_LIST = "sort_order_region_list";
    public static final String KEY_RARITY = "rarity";
    public static final String KEY_NAME = "name";
    public static final String KEY_SANITIZED_NAME = "sanitized_name";
    public static final String KEY_LANGUAGE_ISO = "language_iso";
    public static final String KEY_COUNTRY_ISO = "country_iso";
    public static final String KEY_EXOTIC = "exotic";
    public static final String KEY_IS_ALTERNATIVE_NAME = "is_alt_name";
    public static final String KEY_IS_DEFAULT = "is_default";
    public static final String KEY_ORDERING = "ordering";
    public static final String KEY_SCI_NAME = "sci_name";
    public static final String KEY_SANITIZED_SCIENTIFIC_NAME = "sanitized_scientific_name";
    public static final String KEY_LAST_USED = "last_used";
    public static final String KEY_SPECIES_TYPE = "speciestype";
    public static final String KEY_DETERMINATION_REQUIREMENTS = "determination_requirements";
    public static final String KEY_BMP_IND = "bmp_ind";
    public static final String KEY_NUMBER_ALWAYS_ONE_IND = "number_always_one_ind";
    public static final String KEY_ACTIVE = "active";
    /**
     * The stored column is called "favorite" although the constant speaks of combined groups; rows
     * holding 1 are the ones getCombinedGroupRegionSets returns and that list id -100 in
     * getSpeciesList combines.
     */
    public static final String KEY_PART_OF_COMBINED_GROUPS = "favorite";

    /**
     * Not a stored column: it is the alias given to MIN(rarity) in getRegionSetsSpecies.
     */
    public static final String KEY_MIN_RARITY = "min_rarity";

    public RegionDB(Context ctx) {
        super(ctx, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * A region set is keyed by the pair of region list id and language, so both tables are cleared
     * with the same condition; rows in the species table are left in place, because
     * insertSingleSpecies replaces them one by one.
     */
    public void deleteRegionSet(RegionSet regionSet) {
        int regionListId = regionSet.getRegionListId();
        String languageIso = regionSet.getLanguageIso();

        // delete the region set
        String where = KEY_REGION_LIST_ID + "=" + regionListId +
                " AND " + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
        getDb().delete(DATABASE_TABLE_REGION_SET, where, null);

        // delete the species in the region set
        where = KEY_REGION_LIST_ID + "=" + regionListId +
                " AND " + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
        getDb().delete(DATABASE_TABLE_REGION_SET_SPECIES, where, null);
    }

    /**
     * Writes only the set row and does not remove an existing one first;
     * insertRegionSetWithSpecies calls deleteRegionSet before it so that a set is never stored
     * twice.
     */
    public boolean insertRegionSet(RegionSet regionSet) {
        ContentValues values = new ContentValues();
        values.put(KEY_REGION_LIST_ID, regionSet.getRegionListId());
        values.put(KEY_REGION_ID, regionSet.getRegionId());
        values.put(KEY_SPECIES_GROUP_ID, regionSet.getSpeciesGroupOrRegionListId());
        values.put(KEY_LANGUAGE_ISO, regionSet.getLanguageIso());
        values.put(KEY_PART_OF_COMBINED_GROUPS, regionSet.isPartOfCombinedGroup());
        values.put(KEY_CHECKSUM, regionSet.getChecksum());

        long insertId = getDb().insert(DATABASE_TABLE_REGION_SET, null, values);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the row id is the
        // only failure signal here.
        if (insertId < 0) {
            F.debugLog(ctx, "Insert DATABASE_TABLE_REGION_SET failed");
            return false;
        }

        return true;
    }

    /**
     * Writes two rows per species: the per-set row with the local name, language, rarity and
     * flags, and the species row shared by all sets with scientific name, sort keys and type.
     * Returns false at the first failed insert; if the second insert fails the name row is already
     * written.
     */
    public boolean insertSingleSpecies(RegionSet regionSet, Species species) {
        ContentValues values = new ContentValues();
        values.put(KEY_REGION_LIST_ID, regionSet.getRegionListId());
        values.put(KEY_SPECIES_ID, species.getSpeciesId());
        values.put(KEY_NAME, species.getNameLocal());
        // The sanitized form is stored next to the name so searches can match without diacritics,
        // and fillFTS3Table later copies exactly this column.
        values.put(KEY_SANITIZED_NAME, Diacritics.getSanitizedName(ctx, species.getNameLocal()));
        values.put(KEY_LANGUAGE_ISO, species.getLanguageIso());
        values.put(KEY_RARITY, species.getRarity());
        values.put(KEY_EXOTIC, species.isExotic());
        values.put(KEY_IS_ALTERNATIVE_NAME, species.isAlternativeName());

        long insertId = getDb().insert(DATABASE_TABLE_REGION_SET_SPECIES, null, values);
        if (insertId < 0) {
            F.debugLog(ctx, "Insert DATABASE_TABLE_REGION_LIST_SPECIES failed");
            return false;
        }

        String keySpeciesIdWhere = KEY_SPECIES_ID + "=?";
        String[] selectionArgs = new String[]{Integer.toString(species.getSpeciesId())};
        // Removing the old row first leaves one species row per id, holding the values of the set
        // written last. Example: species 42 stored for set A in group 3 and then for set B in
        // group 5 ends with species_group_id 5.
        getDb().delete(DATABASE_TABLE_SPECIES, keySpeciesIdWhere, selectionArgs);

        ContentValues speciesValues = new ContentValues();
        speciesValues.put(KEY_SPECIES_ID, species.getSpeciesId());
        // The species group comes from the region set, not from the species object.
        speciesValues.put(KEY_SPECIES_GROUP_ID, regionSet.getSpeciesGroupOrRegionListId());
        speciesValues.put(KEY_SCI_NAME, species.getNameScientific());
        speciesValues.put(KEY_SANITIZED_SCIENTIFIC_NAME, Diacritics.getSanitizedName(ctx, species.getNameScientific()));
        speciesValues.put(KEY_LAST_USED, species.getLastUsed());
        speciesValues.put(KEY_TAXO_ID, species.getTaxoId());
        speciesValues.put(KEY_SORT_ORDER_RANK, species.getSortOrderRank());
        speciesValues.put(KEY_SORT_ORDER_TAXO, species.getSortOrderTaxo());
        speciesValues.put(KEY_SPECIES_TYPE, species.getSpeciesType());
        speciesValues.put(KEY_DETERMINATION_REQUIREMENTS, species.getDeterminationRequirements());

        insertId = getDb().insert(DATABASE_TABLE_SPECIES, null, speciesValues);
        if (insertId < 0) {
            F.debugLog(ctx, "Insert DATABASE_TABLE_SPECIES failed");
            return false;
        }

        return true;
    }

    /**
     * Replaces a whole set: old rows are deleted, then the set row and every species are written.
     * The loop stops at the first failed insert and returns false; rows written before that point
     * stay, since no transaction is opened here.
     */
    public boolean insertRegionSetWithSpecies(RegionSet regionSet, ArrayList<Species> recommendedSpecies) {
        deleteRegionSet(regionSet);

        boolean success = insertRegionSet(regionSet);
        if (!success) {
            return false;
        }

        for (Species singleSpecies : recommendedSpecies) {
            success = insertSingleSpecies(regionSet, singleSpecies);
            if (!success) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches on list id and language only, so every row of that set pair is updated, whatever its
     * species group.
     */
    public void setRegionSetAsPartOfCombinedGroup(RegionSet regionSet, boolean partOfCombinedGroup) {
        ContentValues values = new ContentValues();
        values.put(KEY_PART_OF_COMBINED_GROUPS, partOfCombinedGroup ? 1 : 0);

        String where = KEY_REGION_LIST_ID + "=?" +
                " AND " + KEY_LANGUAGE_ISO + "=?";
        String[] selectionArgs = new String[]{Integer.toString(regionSet.getRegionListId()), regionSet.getLanguageIso()};

        getDb().update(DATABASE_TABLE_REGION_SET, values, where, selectionArgs);
    }

    /**
     * regionSetId is compared with region_list_id. Returns false both when the flag is 0 and when
     * no row matches.
     */
    public boolean regionSetIsPartOfCombinedGroup(int regionSetId, int speciesGroupId, String languageIso) {
        String query = "SELECT " + KEY_PART_OF_COMBINED_GROUPS +
                " FROM " + DATABASE_TABLE_REGION_SET +
                " WHERE " + KEY_REGION_LIST_ID + "=" + regionSetId +
                " AND " + KEY_SPECIES_GROUP_ID + "=" + speciesGroupId +
                " AND " + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
        Cursor mCursor = getDb().rawQuery(query, null);
        // && short-circuits, so getInt is never called on an empty cursor.
        boolean partOfCombinedGroup = mCursor.moveToFirst() && mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_PART_OF_COMBINED_GROUPS)) == 1;
        mCursor.close();
        return partOfCombinedGroup;
    }

    /**
     * getSpeciesList uses this list to build the OR condition for list id -100.
     */
    public ArrayList<RegionSet> getCombinedGroupRegionSets() {
        ArrayList<RegionSet> regionSets = new ArrayList<>();
        String query = "SELECT * " +
                " FROM " + DATABASE_TABLE_REGION_SET +
                " WHERE " + KEY_PART_OF_COMBINED_GROUPS + "=1";
        Cursor mCursor = getDb().rawQuery(query, null);
        while (mCursor.moveToNext()) {
            RegionSet regionSet = new RegionSet(ctx, mCursor);
            regionSets.add(regionSet);
        }
        mCursor.close();
        return regionSets;
    }

    public ArrayList<RegionSet> getAllRegionSets() {
        ArrayList<RegionSet> regionSets = new ArrayList<>();
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_SET;
        Cursor mCursor = getDb().rawQuery(query, null);
        while (mCursor.moveToNext()) {
            RegionSet regionSet = new RegionSet(ctx, mCursor);
            regionSets.add(regionSet);
        }
        mCursor.close();
        return regionSets;
    }

    /**
     * The position in the list becomes the stored sort order: [A, B, C] gives A=0, B=1, C=2. All
     * updates run in one transaction; an exception is logged and the transaction is ended without
     * being marked successful, so none of the new orders is kept.
     */
    public void setRegionSetSortOrder(ArrayList<RegionSet> regionSets) {
        beginTransaction();

        try {
            int sortOrder = 0;
            for (RegionSet regionSet : regionSets) {
                ContentValues values = new ContentValues();
                values.put(KEY_SORT_ORDER_REGION_LIST, sortOrder);

                String where = KEY_REGION_LIST_ID + "=" + regionSet.getRegionListId() +
                        " AND " + KEY_LANGUAGE_ISO + "='" + regionSet.getLanguageIso() + "'";
                getDb().update(DATABASE_TABLE_REGION_SET, values, where, null);
                sortOrder++;
            }

            setTransactionSuccessful();
        } catch (Exception ex) {
            F.debugLog(ctx, "setRegionListSortOrder", ex);
        } finally {
            endTransaction();
        }
    }

    /**
     * DatabaseUtils.queryNumEntries returns a long; the count methods cast it to int.
     */
    public int countRegions() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_REGION);
    }

    public int countRegionLists() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_REGION_LIST);
    }

    public int countRegionSets() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_REGION_SET);
    }

    public int countRegionListSpecies() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_REGION_SET_SPECIES);
    }

    /**
     * The reload methods hand the download and storage to DownloadDatabase with this instance as
     * target and return its String result unchanged.
     */
    public String reloadTableRegions() {
        return DownloadDatabase.downloadRegions(ctx, this);
    }

    public String reloadTableRegionTypes() {
        return DownloadDatabase.downloadRegionTypes(ctx, this);
    }

    public String reloadTableRegionsLists() {
        return DownloadDatabase.downloadRegionLists(ctx, this);
    }

    /**
     * Cursor getters like this one leave the cursor open; the caller has to close it.
     */
    public Cursor getRegions() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION +
                " ORDER BY " + KEY_NAME;
        return getDb().rawQuery(query, null);
    }

    public Cursor getRegionLists() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_LIST;
        return getDb().rawQuery(query, null);
    }

    public Cursor getRegionSets() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_SET;
        return getDb().rawQuery(query, null);
    }

    /**
     * Column list shared by the union branches and the outer query of getRegionSetsSpecies. With 0
     * the names are bare, for selecting from the union's result; with n they are qualified by the
     * rssn. and spn. aliases, e.g. 2 gives "rss2.species_id,…,sp2.species_group_id". Both forms
     * list the same columns in the same order, which UNION ALL needs to line columns up.
     */
    private String regionSetSpeciesQueryFields(int prefixNumber) {
        String prefix1 = prefixNumber == 0 ? "" : "rss" + prefixNumber + ".";
        String prefix2 = prefixNumber == 0 ? "" :"sp" + prefixNumber + ".";

        return prefix1 + KEY_SPECIES_ID + "," +
                prefix1 + KEY_NAME + "," +
                prefix1 + KEY_LANGUAGE_ISO + "," +
                prefix1 + KEY_RARITY + "," +
                prefix1 + KEY_EXOTIC + "," +
                prefix1 + KEY_IS_ALTERNATIVE_NAME + "," +
                prefix1 + KEY_REGION_LIST_ID + "," +
                prefix2 + KEY_SCI_NAME + "," +
                prefix2 + KEY_LAST_USED + "," +
                prefix2 + KEY_TAXO_ID + "," +
                prefix2 + KEY_SORT_ORDER_RANK + "," +
                prefix2 + KEY_SORT_ORDER_TAXO + "," +
                prefix2 + KEY_SPECIES_TYPE + "," +
                prefix2 + KEY_DETERMINATION_REQUIREMENTS + "," +
                prefix2 + KEY_SPECIES_GROUP_ID;
    }

    /**
     * One union branch: the species of one set, joined to their species rows, filtered by list id
     * and language. The number suffix makes each branch's table aliases match what
     * regionSetSpeciesQueryFields(number) expects.
     */
    private String getRegionSetSpeciesQuery(int regionSetId, String languageIso, int number) {
        String tableName1 = "rss" + number;
        String tableName2 = "sp" + number;

        return "SELECT " + regionSetSpeciesQueryFields(number) +
                " FROM " + DATABASE_TABLE_REGION_SET_SPECIES + " " + tableName1 +
                " INNER JOIN " + DATABASE_TABLE_SPECIES + " " + tableName2 +
                " ON " + tableName2 + "." + KEY_SPECIES_ID + "=" + tableName1 + "." + KEY_SPECIES_ID +
                " WHERE " + tableName1 + "." + KEY_REGION_LIST_ID + "=" + regionSetId +
                " AND " + tableName1 + "." + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
    }

    /**
     * The two lists are read in parallel: languageIsos.get(i) belongs to regionSetIds.get(i), so
     * languageIsos needs at least as many entries as regionSetIds. The caller closes the returned
     * cursor.
     */
    public Cursor getRegionSetsSpecies(ArrayList<Integer> regionSetIds, ArrayList<String> languageIsos) {
        ArrayList<String> unions = new ArrayList<>();
        for (int i = 0; i < regionSetIds.size(); ++i) {
            String regionSetSpeciesQuery = getRegionSetSpeciesQuery(regionSetIds.get(i), languageIsos.get(i), i + 1);
            unions.add(regionSetSpeciesQuery);
        }

        // GROUP BY name and sci_name turns a species found in several sets into one row, and
        // min_rarity is its lowest rarity. With a single MIN() aggregate SQLite takes the bare
        // columns from the row holding that minimum: rarity 3 in set 1 and 1 in set 2 gives one
        // row with min_rarity 1 and set 2's values. ORDER BY is_alt_name puts main names (0)
        // before alternative ones (1).
        String query = "SELECT " + regionSetSpeciesQueryFields(0) + ", MIN(" + KEY_RARITY + ") AS " + KEY_MIN_RARITY +
                " FROM (" + TextUtils.join(" UNION ALL ", unions) + ")" +
                " GROUP BY " + KEY_NAME + "," + KEY_SCI_NAME +
                " ORDER BY " + KEY_IS_ALTERNATIVE_NAME;
        return getDb().rawQuery(query, null);
    }

    /**
     * Exactly one of speciesGroupId and speciesId must be non-zero, otherwise null is returned.
     * Lookups then drop criteria one at a time: for country "NL" and language "fr" the tries are
     * (NL, fr), ("", fr), (NL, "") and ("", ""), where "" means no filter. When nothing matches,
     * or noFallback is set and the first try fails, an empty RegionSet comes back rather than
     * null.
     */
    public RegionSet getRegionSet(String countryIso, String languageIso, int speciesGroupId, int speciesId, boolean noFallback) {
        if ((speciesGroupId == 0 && speciesId == 0)
                || (speciesGroupId != 0 && speciesId != 0)) {
            F.debugLog(ctx, "getRegionSets", "Species id OR species group id should be 0: " + speciesGroupId + "/" + speciesId);
            return null;
        }

        // A species id is turned into its species group because region set rows are filtered by
        // group; the species id still goes to _getRegionSet to require that species in the set.
        if (speciesId > 0) {
            speciesGroupId = getSpeciesGroupId(speciesId);
        }

        // Null is mapped to "" so the isEmpty checks below and in _getRegionSet treat a missing
        // value as no filter.
        if (countryIso == null) {
            countryIso = "";
        }
        if (languageIso == null) {
            languageIso = "";
        }

        RegionSet match = _getRegionSet(countryIso, languageIso, speciesGroupId, speciesId);
        if (match != null) {
            return match;
        }

        if (noFallback) {
            return new RegionSet(ctx);
        }

        if (!countryIso.isEmpty()) {
            match = _getRegionSet("", languageIso, speciesGroupId, speciesId);
            if (match != null) {
                return match;
            }
        }

        if (!languageIso.isEmpty()) {
            match = _getRegionSet(countryIso, "", speciesGroupId, speciesId);
            if (match != null) {
                return match;
            }
        }

        // Only needed when both values were given; if just one was set, the step above has already
        // run with both empty.
        if (!countryIso.isEmpty() && !languageIso.isEmpty()) {
            match = _getRegionSet("", "", speciesGroupId, speciesId);
            if (match != null) {
                return match;
            }
        }

        return new RegionSet(ctx);
    }

    /**
     * Builds one query from the filters: a species id joins the set's species rows, a country
     * joins region rows of that country and ties them to the set through region_id, and a language
     * restricts the set's language. Returns a RegionSet from the first row, or null when no row
     * matches; without ORDER BY, which of several matches comes first is up to SQLite.
     */
    private RegionSet _getRegionSet(String countryIso, String languageIso, int speciesGroupId, int speciesId) {
        String query;

        if (speciesId > 0) {
            query = "SELECT *" +
                    " FROM " + DATABASE_TABLE_REGION_SET + " rs" +
                    " INNER JOIN " + DATABASE_TABLE_REGION_SET_SPECIES + " rss" +
                    " ON rss." + KEY_REGION_LIST_ID + "= rs." + KEY_REGION_LIST_ID +
                    " AND rss." + KEY_LANGUAGE_ISO + "= rs." + KEY_LANGUAGE_ISO;
        } else {
            query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_SET + " rs";
        }

        // The join condition only selects regions of the country; the link to the set's region is
        // added in the WHERE clause below.
        if (!countryIso.isEmpty()) {
            query += " INNER JOIN " + DATABASE_TABLE_REGION + " r" +
                    " ON r." + KEY_COUNTRY_ISO + "='" + countryIso + "'";
        }

        query += " WHERE rs." + KEY_SPECIES_GROUP_ID + "=" + speciesGroupId;

        if (!countryIso.isEmpty()) {
            query += " AND rs." + KEY_REGION_ID + "=r." + KEY_REGION_ID;
        }

        if (!languageIso.isEmpty()) {
            query += " AND rs." + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
        }

        if (speciesId > 0) {
            query += " AND rss." + KEY_SPECIES_ID + "=" + speciesId;
        }

        Cursor mCursor = getDb().rawQuery(query, null);

        RegionSet regionSet = null;
        if (mCursor.moveToFirst()) {
            regionSet = new RegionSet(ctx, mCursor);
        }

        mCursor.close();
        return regionSet;
    }

    /**
     * Static and given the database handle directly, so it can run without a RegionDB instance.
     * Unlike deleteRegionSet it removes only the set row, not its region_set_species rows.
     */
    public static void removeRegionSet(SQLiteDatabase db, int regionListId, String languageIso) {
        // delete the region set
        String where = KEY_REGION_LIST_ID + "=" + regionListId +
                " AND " + KEY_LANGUAGE_ISO + "='" + languageIso + "'";
        db.delete(DATABASE_TABLE_REGION_SET, where, null);
    }

    public String reloadTableStandardActivities() {
        return DownloadDatabase.downloadSovonStandardActivities(ctx, this);
    }

    public String reloadTableSpeciesGroups() {
        return DownloadDatabase.downloadSpeciesGroupsAndAttributes(ctx, this);
    }

    public Cursor getActivities() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_ACTIVITY;

        return getDb().rawQuery(query, null);
    }

    public Cursor getLifeStages() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_LIFE_STAGE;

        return getDb().rawQuery(query, null);
    }

    public Cursor getMethods() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_METHOD;

        return getDb().rawQuery(query, null);
    }

    public Cursor getSpeciesGroups() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_SPECIES_GROUP +
                " ORDER BY " + KEY_ORDERING;

        return getDb().rawQuery(query, null);
    }

    /**
     * The last-used setters store the value passed in; getSpeciesList orders by last_used
     * descending when the species sort order is "recent", and resetLastUsed puts 0 back.
     */
    public void updateActivityLastUsed(int activityId, long lastUsed) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_USED, lastUsed);

        String where = KEY_ACTIVITY_ID + "=" + activityId;

        getDb().update(DATABASE_TABLE_ACTIVITY, values, where, null);
    }

    public void updateLifeStageLastUsed(int lifeStageId, long lastUsed) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_USED, lastUsed);

        String where = KEY_LIFE_STAGE_ID + "=" + lifeStageId;

        getDb().update(DATABASE_TABLE_LIFE_STAGE, values, where, null);
    }

    public void updateMethodLastUsed(int methodId, long lastUsed) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_USED, lastUsed);

        String where = KEY_METHOD_ID + "=" + methodId;

        getDb().update(DATABASE_TABLE_METHOD, values, where, null);
    }

    public void updateSpeciesLastUsed(int speciesId, long lastUsed) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_USED, lastUsed);

        String where = KEY_SPECIES_ID + "=" + speciesId;

        getDb().update(DATABASE_TABLE_SPECIES, values, where, null);
    }

    /**
     * Writes 0 rather than null, so reset species fall out of getSpeciesLastUseds, which keeps
     * only last_used > 0. After the tables are updated, the reset methods of Activity, LifeStage
     * and Method are called; their effect is defined in those classes.
     */
    public void resetLastUsed() {
        ContentValues nullValue = new ContentValues();
        nullValue.put(KEY_LAST_USED, 0);
        getDb().update(DATABASE_TABLE_SPECIES, nullValue, null, null);
        getDb().update(DATABASE_TABLE_ACTIVITY, nullValue, null, null);
        getDb().update(DATABASE_TABLE_LIFE_STAGE, nullValue, null, null);
        getDb().update(DATABASE_TABLE_METHOD, nullValue, null, null);

        Activity.resetActivities();
        LifeStage.resetLifeStages();
        Method.resetMethods();
    }

    public int countSpecies() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_SPECIES);
    }

    public int countSpeciesGroups() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_SPECIES_GROUP);
    }

    public int countSubstrates() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_SUBSTRATE);
    }

    public int countStandardActivities() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_STANDARD_ACTIVITY);
    }

    public int countActivities() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_ACTIVITY);
    }

    public int countLifeStages() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_LIFE_STAGE);
    }

    public int countMethods() {
        return (int) DatabaseUtils.queryNumEntries(getDb(), DATABASE_TABLE_METHOD);
    }

    public Cursor getStandardActivities() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_STANDARD_ACTIVITY;

        return getDb().rawQuery(query, null);
    }

    /**
     * Returns each distinct pair of name and language for the species across all region sets,
     * ordered by language; the caller closes the cursor.
     */
    public Cursor getNameAndIso(int speciesId) {
        String where = KEY_SPECIES_ID + "=" + speciesId;
        String iso = KEY_LANGUAGE_ISO;
        return getDb().rawQuery("SELECT DISTINCT " + KEY_NAME + "," + iso +
                " FROM " + DATABASE_TABLE_REGION_SET_SPECIES +
                " WHERE " + where +
                " ORDER BY " + iso, null);
    }

    /**
     * Returns the list id of the first matching row, or 0 when none matches. An empty language
     * matches rows of any language. languageIso must not be null, since isEmpty is called on it.
     */
    public int getRegionListId(int speciesId, String languageIso, boolean noFallback) {
        int result = 0;

        Cursor mCursor;
        if (languageIso.isEmpty()) {
            String where = KEY_SPECIES_ID + "= ?";
            String[] selectionArgs = new String[]{Integer.toString(speciesId)};
            // may return multiple rows when a species occurs in several region sets
            mCursor = getDb().rawQuery("SELECT " + KEY_REGION_LIST_ID +
                    " FROM " + DATABASE_TABLE_REGION_SET_SPECIES +
                    " WHERE " + where, selectionArgs);
        } else {
            String where = KEY_SPECIES_ID + "= ? AND " + KEY_LANGUAGE_ISO + "= ?";
            String[] selectionArgs = new String[]{Integer.toString(speciesId), languageIso};

            mCursor = getDb().rawQuery("SELECT " + KEY_REGION_LIST_ID +
                    " FROM " + DATABASE_TABLE_REGION_SET_SPECIES +
                    " WHERE " + where, selectionArgs);
        }

        if (mCursor.moveToFirst()) {
            result = mCursor.getInt(0);
        } else {
            // With a language given and no row found, the lookup is repeated for any language with
            // noFallback true, so the recursion is at most one level deep: species 10 missing in
            // "de" returns its list id in whichever language a row is found first.
            if (!noFallback) {
                if (!languageIso.isEmpty()) {
                    result = getRegionListId(speciesId, "", true);
                }
            }
        }

        mCursor.close();
        return result;
    }

    /**
     * The order matters: both queries skip names that already contain "(", so names given a group
     * suffix by the first pass are left alone by the second, and the fixed renames at the end only
     * apply to rows still carrying the exact old name.
     */
    public void renameDuplicateSpeciesNames() {
        renameOverallDuplicateSpeciesNames();
        renameDuplicateSpeciesNamesInsideSpeciesGroup();
        renameEekhoorn();
    }

    /**
     * The three lists are parallel: entry i renames species id i from old name i to new name i.
     * Only region_set_species rows are changed, with the sanitized name recomputed, and all
     * updates share one transaction, so an exception keeps none of them.
     */
    private void renameSpecies(ArrayList<Integer> speciesIds,
                               ArrayList<String> oldNames, ArrayList<String> newNames) {
        try {
            beginTransaction();
            int i = 0;
            while (i < speciesIds.size()) {
                int speciesId = speciesIds.get(i);
                String oldName = oldNames.get(i);
                String newName = newNames.get(i);
                String sanitizedName = Diacritics.getSanitizedName(ctx, newName);

                ContentValues values = new ContentValues();
                values.put(KEY_NAME, newName);
                values.put(KEY_SANITIZED_NAME, sanitizedName);
                // Matching on the old name as well keeps other names of the same species, such as
                // alternative names, unchanged. A repeated entry does nothing the second time,
                // because the row no longer carries the old name.
                String where = KEY_SPECIES_ID + "=" + speciesId +
                        " AND " + KEY_NAME + "='" + F.makeSqlFriendly(oldName) + "'";

                getDb().update(DATABASE_TABLE_REGION_SET_SPECIES, values, where, null);
                i = i + 1;
            }
            setTransactionSuccessful();
        } catch (Exception ex) {
            F.debugLog(ctx, "adjustSpeciesNames", ex);
        } finally {
            endTransaction();
        }
    }

    /**
     * Picks every name row without "(" whose name also occurs for a species in a different species
     * group, in any language, and appends the group name. Example: "X" in groups 1 and 2 becomes
     * "X (name of group 1)" and "X (name of group 2)". A species listed in several sets yields
     * several identical entries, which renameSpecies handles as described there.
     */
    private void renameOverallDuplicateSpeciesNames() {
        ArrayList<Integer> speciesIds = new ArrayList<>();
        ArrayList<String> oldNames = new ArrayList<>();
        ArrayList<String> newNames = new ArrayList<>();

        String query = "SELECT s1.species_id, s1.species_group_id" +
                ", rss1.name, rss1.language_iso" +
                " FROM region_set_species rss1" +
                " INNER JOIN species s1" +
                " ON s1.species_id=rss1.species_id" +
                " WHERE rss1.name NOT LIKE '%(%'" +
                " AND (SELECT count(*) as number" +
                " FROM region_set_species rss2" +
                " INNER JOIN species s2" +
                " ON s2.species_id=rss2.species_id" +
                " WHERE rss1.name=rss2.name" +
                " AND s1.species_group_id<>s2.species_group_id) > 0";
        Cursor mCursor = getDb().rawQuery(query, null);
        while (mCursor.moveToNext()) {
            int speciesId = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_SPECIES_ID));
            String oldName = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_NAME));

            int speciesGroupId = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_SPECIES_GROUP_ID));
            // The suffix is the string form of the species group that getSpeciesGroup returns for
            // this id.
            String rubrieknaam = SpeciesGroup.getSpeciesGroup(ctx, speciesGroupId).toString();
            String newName = oldName + " (" + rubrieknaam + ")";

            speciesIds.add(speciesId);
            oldNames.add(oldName);
            newNames.add(newName);
        }
        mCursor.close();

        renameSpecies(speciesIds, oldNames, newNames);
    }

    /**
     * Picks name rows without "(" whose name also belongs to another species of the same group and
     * appends the scientific name, so two species named "X" in one group become "X (sci name 1)"
     * and "X (sci name 2)".
     */
    private void renameDuplicateSpeciesNamesInsideSpeciesGroup() {
        ArrayList<Integer> speciesIds = new ArrayList<>();
        ArrayList<String> oldNames = new ArrayList<>();
        ArrayList<String> newNames = new ArrayList<>();

        String query = "SELECT s1.species_id, s1.sci_name" +
                ", rss1.name, rss1.language_iso" +
                " FROM region_set_species rss1" +
                " INNER JOIN species s1" +
                " ON s1.species_id=rss1.species_id" +
                " WHERE rss1.name NOT LIKE '%(%'" +
                " AND (SELECT count(*) FROM region_set_species rss2" +
                " INNER JOIN species s2" +
                " ON s2.species_id=rss2.species_id" +
                " WHERE rss1.name=rss2.name" +
                " AND s1.species_id<>s2.species_id" +
                " AND s1.species_group_id=s2.species_group_id) > 0";
        Cursor mCursor = getDb().rawQuery(query, null);
        while (mCursor.moveToNext()) {
            int speciesId = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_SPECIES_ID));
            String oldName = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_NAME));

            String scientificName = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_SCI_NAME));
            String newName = oldName + " (" + scientificName + ")";

            speciesIds.add(speciesId);
            oldNames.add(oldName);
            newNames.add(newName);
        }
        mCursor.close();

        renameSpecies(speciesIds, oldNames, newNames);
    }

    /**
     * Fixed renames for species 1996 and 389, both stored as "Eekhoorn": each gets the string form
     * of species group 8 or 2 appended. Rows already renamed by the earlier passes no longer match
     * the old name and stay as they are.
     */
    private void renameEekhoorn() {
        ArrayList<Integer> speciesIds = new ArrayList<>();
        ArrayList<String> oldNames = new ArrayList<>();
        ArrayList<String> newNames = new ArrayList<>();

        speciesIds.add(1996);
        oldNames.add("Eekhoorn");
        newNames.add("Eekhoorn (" + SpeciesGroup.getSpeciesGroup(ctx, 8) + ")");

        speciesIds.add(389);
        oldNames.add("Eekhoorn");
        newNames.add("Eekhoorn (" + SpeciesGroup.getSpeciesGroup(ctx, 2) + ")");

        renameSpecies(speciesIds, oldNames, newNames);
    }

    /**
     * Emptying the table makes the next fillFTS3Table call rebuild it, because filling is skipped
     * while rows exist.
     */
    public void clearFTS3Table() {
        String sqlTables = "DELETE FROM " + VIRTUAL_DATABASE_TABLE_NAMES;
        getDb().execSQL(sqlTables);
    }

    /**
     * IF NOT EXISTS lets this run before every fill without failing when the table is already
     * there.
     */
    public void createFTS3Table() {
        String sqlTables = "CREATE VIRTUAL TABLE IF NOT EXISTS " + VIRTUAL_DATABASE_TABLE_NAMES +
                " USING fts3(" + KEY_NAME + ")";
        getDb().execSQL(sqlTables);
    }

    /**
     * Copies the sanitized name of every region_set_species row into the FTS3 table, duplicates
     * included, but only when the table is empty. Creation, counting and inserts share one
     * transaction; an exception is logged and nothing from this call is kept.
     */
    public void fillFTS3Table() {
        beginTransaction();
        try {
            createFTS3Table();

            // count entries in fts3_names table
            String query = "SELECT * FROM " + VIRTUAL_DATABASE_TABLE_NAMES;
            Cursor mCursor = getDb().rawQuery(query, null);
            // getCount runs the whole query to count rows; only zero versus non-zero matters here.
            int number = mCursor.getCount();
            mCursor.close();

            if (number == 0) {
                // fill fts3_names table
                query = "SELECT * FROM " + DATABASE_TABLE_REGION_SET_SPECIES;
                mCursor = getDb().rawQuery(query, null);
                while (mCursor.moveToNext()) {
                    String sanitizedName = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_SANITIZED_NAME));

                    ContentValues nameValues = new ContentValues();
                    nameValues.put(KEY_NAME, sanitizedName);

                    long insertId = getDb().insert(VIRTUAL_DATABASE_TABLE_NAMES, null, nameValues);
                    if (insertId < 0) {
                        // insert signals failure with -1, so an exception is thrown to reach the
                        // catch block, which skips setTransactionSuccessful so that earlier
                        // inserts of this fill are undone too.
                        throw new Exception("Insert into " + VIRTUAL_DATABASE_TABLE_NAMES + " failed");
                    }
                }
                mCursor.close();
            }

            setTransactionSuccessful();
        } catch (Exception ex) {
            F.debugLog(ctx, "createVirtualTables", ex);
        } finally {
            endTransaction();
        }
    }

    /**
     * Exact equality on sanitized_name, and only the first matching row is used. On a miss the
     * Species built from ctx alone is returned instead of null; getSpeciesFromSanitizedName tells
     * hits apart with getSpeciesId() > 0. The species carries a region set hash built from the
     * row's list id and language.
     */
    public Species getSingleSpeciesBySanitizedName(String sanitizedName) {
        F.debugLog(ctx, "getSingleSpeciesBySanitizedName", sanitizedName);
        Species singleSpecies = new Species(ctx);


        String query = "SELECT rss." + KEY_SPECIES_ID +
                ",rss." + KEY_REGION_LIST_ID +
                ",rss." + KEY_NAME +
                ",rss." + KEY_LANGUAGE_ISO +
                ", rss." + KEY_RARITY +
                ",rss." + KEY_EXOTIC +
                ",s." + KEY_SPECIES_GROUP_ID +
                ",s." + KEY_SCI_NAME +
                ",s." + KEY_TAXO_ID +
                ", s." + KEY_SORT_ORDER_RANK +
                ",s." + KEY_SORT_ORDER_TAXO +
                ",s." + KEY_SPECIES_TYPE +
                " FROM " + DATABASE_TABLE_REGION_SET_SPECIES + " rss" +
                " INNER JOIN " + DATABASE_TABLE_SPECIES + " s" +
                " ON s." + KEY_SPECIES_ID + "=rss." + KEY_SPECIES_ID +
                " WHERE rss." + KEY_SANITIZED_NAME + "=?";

        F.debugLog(ctx, "getSingleSpeciesBySanitizedName", query);
        Cursor mCursor = getDb().rawQuery(query, new String[]{sanitizedName});

        if (mCursor.moveToFirst()) {
            int regionListId = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_REGION_LIST_ID));
            String languageIso = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_LANGUAGE_ISO));

            singleSpecies = new Species(ctx, mCursor,
                    RegionSet.hash(regionListId, languageIso));

            F.debugLog(ctx, "found", singleSpecies.toString());
        } else {
            F.debugLog(ctx, "not found");
        }

        mCursor.close();
        return singleSpecies;
    }

    /**
     * True when the species has a name row in any region set; try-with-resources closes the
     * cursor.
     */
    public boolean speciesExists(int speciesId) {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_SET_SPECIES +
                " WHERE " + KEY_SPECIES_ID + "=" + speciesId;
        try (Cursor mCursor = getDb().rawQuery(query, null)) {
            return mCursor.moveToFirst();
        }
    }

    /**
     * An exact sanitized-name hit returns a one-element list; only when that fails does the
     * broader full-text and alias search run.
     */
    public ArrayList<Species> getSpeciesFromSanitizedName(String sanitizedName) {
        F.debugLog(ctx, "getSpeciesFromSanitizedName", sanitizedName);

        Species singleSpecies = getSingleSpeciesBySanitizedName(sanitizedName);

        if (singleSpecies.getSpeciesId() > 0) {
            return new ArrayList<Species>(){ { add(singleSpecies); } };
        } else {
            return _getSpeciesFromSanitizedName(sanitizedName);
        }
    }

    /**
     * Gathers candidate names from the FTS3 table, without duplicates, then adds the name of every
     * alias equal to the input, which is not checked against names already found. Each candidate
     * is then looked up by exact sanitized name, and whatever that lookup returns, including a
     * miss, is added to the result.
     */
    private ArrayList<Species> _getSpeciesFromSanitizedName(String sanitizedName) {
        F.debugLog(ctx, "_getSpeciesFromSanitizedName");
        ArrayList<String> foundSpeciesNames = new ArrayList<>();

        F.debugLog(ctx, "_getSpeciesFromSanitizedName search by", sanitizedName);

        String query = "SELECT " + KEY_NAME + " FROM " + VIRTUAL_DATABASE_TABLE_NAMES +
                " WHERE " + KEY_NAME + " MATCH ?";

        F.debugLog(ctx, "matchQuery", query);

        // The input is used as an FTS3 query, so several words separated by spaces must all occur
        // in a stored name for it to match.
        Cursor mCursor = getDb().rawQuery(query, new String[]{sanitizedName});

        while (mCursor.moveToNext()) {
            String singleMatchedName = mCursor.getString(0);

            if (!foundSpeciesNames.contains(singleMatchedName)) {
                F.debugLog(ctx, "_getSpeciesFromSanitizedName found", singleMatchedName);
                foundSpeciesNames.add(singleMatchedName);
            }
        }
        mCursor.close();

        Cursor cursor = getSpeechAliasses();
        while (cursor.moveToNext()) {
            String alias = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALIAS));
            F.debugLog(ctx, "try alias", alias);
            // Plain String equality, so case and spacing must match the stored alias exactly.
            if (alias.equals(sanitizedName)) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
                F.debugLog(ctx, "found", name);
                foundSpeciesNames.add(name);
            }
        }
        cursor.close();

        ArrayList<Species> matchedSpecies = new ArrayList<>();
        for (String singleMatchedName : foundSpeciesNames) {
            Species singleSpecies = getSingleSpeciesBySanitizedName(singleMatchedName);
            matchedSpecies.add(singleSpecies);
        }

        F.debugLog(ctx, "_getSpeciesFromSanitizedName", "found " + matchedSpecies.size() + " possible species");
        return matchedSpecies;
    }

    /**
     * Rows ordered by alias; the caller closes the cursor.
     */
    public Cursor getSpeechAliasses() {
        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_SPEECH_ALIAS +
                " ORDER BY " + KEY_ALIAS;
        return getDb().rawQuery(query, null);
    }

    /**
     * The insert result is not checked, so a failed insert goes unnoticed by the caller.
     */
    public void addSpeechAlias(String name, String alias) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_ALIAS, alias);
        getDb().insert(DATABASE_TABLE_SPEECH_ALIAS, null, values);
    }

    /**
     * True when at least one alias row has exactly this alias.
     */
    public boolean doesAliasExist(String alias) {
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_SPEECH_ALIAS +
                " WHERE " + KEY_ALIAS + "='" + F.makeSqlFriendly(alias) + "'", null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * The name is lowercased with Locale.ROOT before comparing, and "=" in SQLite is
     * case-sensitive by default, so only names stored in lowercase can match.
     */
    public boolean doesSpeciesHaveAlias(String species) {
        species = species.toLowerCase(Locale.ROOT);

        Cursor cursor = getDb().rawQuery("SELECT * FROM " + DATABASE_TABLE_SPEECH_ALIAS +
                " WHERE " + KEY_NAME + "='" + F.makeSqlFriendly(species) + "'", null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns true when at least one alias row was removed.
     */
    public boolean deleteSpeechAlias(String alias) {
        int deleted = getDb().delete(DATABASE_TABLE_SPEECH_ALIAS, KEY_ALIAS + "='" + F.makeSqlFriendly(alias) + "'", null);
        return deleted > 0;
    }

    /**
     * Maps species id to last used value, leaving out species whose value is 0 or less.
     */
    public HashMap<Integer, Long> getSpeciesLastUseds() {
        HashMap<Integer, Long> result = new HashMap<>();

        Cursor cursor = getDb().rawQuery("SELECT " + KEY_SPECIES_ID + "," + KEY_LAST_USED +
                " FROM " + DATABASE_TABLE_SPECIES + " WHERE " + KEY_LAST_USED + ">0", null);

        while (cursor.moveToNext()) {
            int speciesId = cursor.getInt(0);
            long lastUsed = cursor.getLong(1);
            result.put(speciesId, lastUsed);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns 0 when the species has no row in the species table.
     */
    public int getSpeciesGroupId(int speciesId) {
        int id = 0;

        String query = "SELECT species_group_id FROM " + DATABASE_TABLE_SPECIES +
                " WHERE " + KEY_SPECIES_ID + "=" + speciesId;

        Cursor cursor = getDb().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();

        return id;
    }

    /**
     * Runs the search passes one after another and appends their results: mode 1 finds names
     * starting with the search, mode 2 names where a word starts with it, and mode 3, left out
     * when the setting to filter on beginning characters is on, any substring. Every pass excludes
     * what earlier passes match, so no species appears twice. An empty search needs one pass only,
     * and no further pass starts once 5000 species are collected.
     */
    public ArrayList<Species> getSpeciesList(RegionSet regionSet, String search, int instanceId) {
        int filterMode = settings.usesFilterOnBeginChars() ? 2 : 3;

        ArrayList<Species> speciesList = new ArrayList<>();
        for (int i = 1; i <= filterMode; ++i) {
            speciesList.addAll(getSpeciesList(regionSet, search, instanceId, i));

            if (search.isEmpty()) {
                break;
            }

            if (speciesList.size() >= 5000) {
                break;
            }
        }

        return speciesList;
    }

    /**
     * Expects exactly two parts after splitting, the list id and the language. The results differ
     * by case: a wrong number of parts returns an empty RegionSet, while a well-formed value with
     * no matching row returns null.
     */
    public RegionSet getRegionSetByHash(String regionSetHash) {
        String[] parts = regionSetHash.split(RegionSet.RegionListAndLanguageSeparator);
        if (parts.length != 2) {
            return new RegionSet(ctx);
        }

        String query = "SELECT *" +
                " FROM " + DATABASE_TABLE_REGION_SET +
                " WHERE " + KEY_REGION_LIST_ID + "=" + F.toIntSafe(parts[0]) +
                " AND " + KEY_LANGUAGE_ISO + "='" + parts[1] + "'";

        try (Cursor mCursor = getDb().rawQuery(query, null)) {
            if (!mCursor.moveToFirst()) {
                return null;
            }

            return new RegionSet(ctx, mCursor);
        }
    }

    /**
     * Builds one SELECT over a set's species joined with the species rows, with conditions for the
     * region set, allowed species types, exotic species, alternative names, rarity and the search
     * text for one filter mode. Rows are capped at 5000 and turned into Species objects, and the
     * final order comes from Species.sort.
     */
    private ArrayList<Species> getSpeciesList(RegionSet regionSet, String search, int instanceId, int filterMode) {
        RegionList regionList = regionSet.getRegionList();
        int querySpeciesGroupId = regionList.getSpeciesGroupId();
        int speciesGroupOrRegionListIdForSettings = F.getSpeciesGroupOrRegionListId(regionList.getRegionListId(), querySpeciesGroupId);

        // This local Settings object hides the inherited settings field within this method.
        Settings settings = new Settings(ctx);
        int id = regionSet.getSpeciesGroupOrRegionListId();
        // Local names are searched when display format 1 is set or a second name is shown;
        // scientific names when format 2 is set or a second name is shown, so showing both names
        // searches both.
        boolean searchByLocalName = settings.getSpeciesDisplayFormat(id) == 1
                || settings.alsoShowSecondSpeciesName(id);

        boolean searchByScientificName = settings.getSpeciesDisplayFormat(id) == 2
                || settings.alsoShowSecondSpeciesName(id);

        ArrayList<String> sqlConditions = new ArrayList<>();

        // The opening bracket is closed at the end of the search block; when the search is empty
        // the string is never added to the conditions.
        String searchCondition = "(";   // open bracket

        // region set condition
        if (regionSet.getRegionListId() == -100) {
            ArrayList<String> favoriteConditions = new ArrayList<>();
            for (RegionSet favoriteRegionSet : getCombinedGroupRegionSets()) {
                String condition = "(" + KEY_REGION_LIST_ID + "=" + favoriteRegionSet.getRegionListId() +
                        " AND " + KEY_LANGUAGE_ISO + "='" + favoriteRegionSet.getLanguageIso() + "'" +
                        ")";
                favoriteConditions.add(condition);
            }

            sqlConditions.add("(" + TextUtils.join(" OR ", favoriteConditions) + ")");
        } else if (regionSet.getRegionListId() == -101) {
            // no conditions
        } else {
            sqlConditions.add(KEY_REGION_LIST_ID + "=" + regionSet.getRegionListId() +
                    " AND " + KEY_LANGUAGE_ISO + "='" + regionSet.getLanguageIso() + "'");
        }

        // speciestype condition
        ArrayList<String> speciesTypeList = new ArrayList<>(Arrays.asList("S", "F"));
        if (settings.useHybrids(speciesGroupOrRegionListIdForSettings)) {
            speciesTypeList.add("H");
        }
        if (settings.useMultiSpecies(speciesGroupOrRegionListIdForSettings)) {
            speciesTypeList.add("M");
        }
        if (settings.useSubspecies(speciesGroupOrRegionListIdForSettings)) {
            speciesTypeList.add("I");
        }
        if (settings.useSynonyms(speciesGroupOrRegionListIdForSettings)) {
            speciesTypeList.add("Y");
        }
        if (settings.useVariants(speciesGroupOrRegionListIdForSettings)) {
            speciesTypeList.add("V");
        }
        // Joining with "','" and wrapping the result in quotes gives a quoted list for IN.
        String speciesTypeValues = TextUtils.join("','", speciesTypeList);
        sqlConditions.add(String.format("%s IN ('%s')", KEY_SPECIES_TYPE, speciesTypeValues));

        // exotic
        boolean useExotic = settings.useExotic(speciesGroupOrRegionListIdForSettings);
        if (!useExotic) {
            String where = KEY_EXOTIC + "=0";
            sqlConditions.add(where);
        }

        // alternative names
        if (!settings.useAlternativeNames(speciesGroupOrRegionListIdForSettings)) {
            String where = KEY_IS_ALTERNATIVE_NAME + "=0";
            sqlConditions.add(where);
        }

        // rarity
        int maxRarity = settings.getMaxRarity(speciesGroupOrRegionListIdForSettings);
        // A maximum of 4 or more adds no rarity filter; a maximum of 2 keeps rows with rarity 2 or
        // lower.
        if (maxRarity < 4) {
            sqlConditions.add(KEY_RARITY + "<=" + maxRarity);
        }

        if (!search.isEmpty()) {
            // Each name is searched in both its sanitized and its stored form, so input with or
            // without diacritics can match; with only local names the condition reads (clause on
            // sanitized_name OR clause on name).
            if (searchByLocalName) {
                searchCondition += searchClause(KEY_SANITIZED_NAME, search, filterMode);
                searchCondition += " OR ";
                searchCondition += searchClause(KEY_NAME, search, filterMode);
            }
            if (searchByLocalName && searchByScientificName) {
                searchCondition += " OR ";
            }
            if (searchByScientificName) {
                searchCondition += searchClause(KEY_SANITIZED_SCIENTIFIC_NAME, search, filterMode);
                searchCondition += " OR ";
                searchCondition += searchClause(KEY_SCI_NAME, search, filterMode);
            }
            searchCondition += ")"; // close bracket
            sqlConditions.add(searchCondition);
        }

        // select query
        String query = "SELECT"
                + " s." + KEY_SPECIES_ID
                + "," + KEY_SPECIES_GROUP_ID
                + "," + KEY_NAME
                + "," + KEY_SCI_NAME
                + "," + KEY_RARITY
                + "," + KEY_LAST_USED
                + "," + KEY_EXOTIC
                + "," + KEY_SPECIES_TYPE
                + "," + KEY_TAXO_ID
                + "," + KEY_SORT_ORDER_RANK
                + "," + KEY_SORT_ORDER_TAXO
                + "," + KEY_DETERMINATION_REQUIREMENTS
                + "," + KEY_IS_ALTERNATIVE_NAME
                + " FROM " + DATABASE_TABLE_REGION_SET_SPECIES + " rss"
                + " INNER JOIN " + DATABASE_TABLE_SPECIES + " s"
                + " ON s." + KEY_SPECIES_ID + "=rss." + KEY_SPECIES_ID;

        // Only species_id needs a table alias, because it is the one selected column written to
        // both joined tables by insertSingleSpecies.
        query += " WHERE " + F.stringJoin(" AND ", sqlConditions);

        ArrayList<String> orderBy = new ArrayList<>();
        // With the "recent" sort order last used species come first, and the name column then
        // orders the rest: local name when the set's sorting field is 1, scientific name
        // otherwise.
        if (settings.getSpeciesSortOrder().equals("recent")) {
            orderBy.add(KEY_LAST_USED + " DESC");
        }
        orderBy.add(regionSet.getSortingField() == 1 ? KEY_NAME : KEY_SCI_NAME);

        query = query + " ORDER BY " + F.stringJoin(", ", orderBy);

        // Matches the 5000-row cap checked in the loop below and in the public getSpeciesList.
        query = query + " LIMIT 5000";

        F.debugLog(ctx, "select query", query);

        ArrayList<Species> result = new ArrayList<>();
        Cursor cursor = getDb().rawQuery(query, null);
        while (cursor.moveToNext()) {

            // a newer search has started; abandon this one
            if (instanceId < SelectSpeciesActivity.searchId) {
                cursor.close();
                return new ArrayList<>();
            }

            // Language and region set hash come from the region set passed in, not from the row,
            // which also holds for rows collected through list ids -100 and -101.
            Species species = new Species(ctx,
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SPECIES_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SPECIES_GROUP_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_SCI_NAME)),
                    regionSet.getLanguageIso(),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_RARITY)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_EXOTIC)) == 1,
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_SPECIES_TYPE)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TAXO_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SORT_ORDER_RANK)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SORT_ORDER_TAXO)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_DETERMINATION_REQUIREMENTS)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(KEY_LAST_USED)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_ALTERNATIVE_NAME)) == 1,
                    regionSet.getHash());
            result.add(species);

            if (result.size() >= 5000) {
                break;
            }
        }

        cursor.close();
        Species.sort(result, regionSet.getSortingField());

        return result;
    }

    /**
     * Builds the LIKE condition for one filter mode, with sqlEscapeString adding quotes and
     * doubling any quotes in the input. For the search "gr mee": clause1 is name LIKE 'gr mee%';
     * clause2 is name LIKE '% gr mee%' OR name LIKE 'gr% mee%'; clause3 is name LIKE '%gr mee%'.
     * Modes 2 and 3 exclude the earlier clauses so that passes never overlap; any other mode
     * yields an empty string.
     */
    private String searchClause(String field, String search, int filterMode) {
        String quotedSearch = DatabaseUtils.sqlEscapeString(search);
        // Putting % before every space lets each word of the search match the start of a word in
        // order, so "gr mee" also matches names where other text lies between "gr" and " mee".
        String quotedWordSearch = DatabaseUtils.sqlEscapeString(search.replace(" ", "% "));
        String clause1 = "(" + field + " LIKE " + quotedSearch + " || '%'" + ")";
        String clause2 = "(" + field + " LIKE '% ' || " + quotedSearch + " || '%'" + " OR " + field + " LIKE " + quotedWordSearch + " || '%'" + ")";
        String clause3 = "(" + field + " LIKE '%' || " + quotedSearch + " || '%'" + ")";

        switch (filterMode) {
            case 1:
                return clause1;
            case 2:
                return clause2 + " AND (NOT " + clause1 + ")";
            case 3:
                return clause3 + " AND (NOT " + clause1 + ") AND (NOT " + clause2 + ")";
            default:
                return "";
        }
    }


    /**
     * True when the set, matched by list id and language, has a name row for the species.
     */
    public boolean regionSetSpeciesExists(RegionSet regionSet, int speciesId) {
        String query = "SELECT * FROM region_set_species" +
                " WHERE region_list_id=" + regionSet.getRegionListId() +
                " AND language_iso='" + regionSet.getLanguageIso() + "'" +
                " AND species_id=" + speciesId;

        try (Cursor mCursor = getDb().rawQuery(query, null)) {
            return mCursor.moveToFirst();
        }
    }

    /**
     * Returns null when the species is not in the set; ORDER BY is_alt_name makes the main name
     * row win when an alternative name row exists as well.
     */
    public Species getSingleRegionSetSpecies(RegionSet regionSet, int speciesId) {
        String query = "SELECT * " +
                "FROM region_set_species rss" +
                " INNER JOIN species sp ON sp.species_id= rss.species_id" +
                " WHERE rss.region_list_id=" + regionSet.getRegionListId() +
                " AND rss.language_iso='" + regionSet.getLanguageIso() + "'" +
                " AND rss.species_id=" + speciesId +
                " ORDER BY rss.is_alt_name";

        try (Cursor mCursor = getDb().rawQuery(query, null)) {
            if (!mCursor.moveToFirst()) {
                return null;
            }

            return new Species(ctx, mCursor);
        }
    }
}
