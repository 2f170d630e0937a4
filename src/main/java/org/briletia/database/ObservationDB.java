/*
 * Stores wildlife observations in a local SQLite table, plus a second table of group compositions
 * keyed by observation uuid. Observations come in through upsert, which checks species and
 * location and then writes the columns built by getContentValuesFromObservation, or through
 * insert, which writes without checks. Reads return raw Cursors, Observation objects or plain
 * lists built from rows. Most filters use the is_uploaded and is_certain flags to keep pending and
 * uploaded records apart. TrackDB supplies the current transect uuid, ObservationSelectClass
 * supplies prebuilt select clauses and Settings supplies the map date range, and every statement
 * runs on the handle from getDb().
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.observationoverview.ObservationSelectClass;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * The observation and composition tables share some column names: the composition table reuses
 * uuid, number, gender, activity_id and life_stage_id from the keys below.
 */
public class ObservationDB extends BaseDB {
    //tables
    public static final String DATABASE_TABLE_OBSERVATION = "observation";
    /**
     * Holds the parts of a group, each tied to an observation through KEY_UUID, so one observation
     * can have several rows whose numbers countGroupComposition adds up.
     */
    public static final String DATABASE_TABLE_COMPOSITION = "composition";
	final public static String DATABASE_NAME = "observation9";
	final public static int DATABASE_VERSION = 14;

    //columns
    final public static String KEY_ROWID = "_id";
	final public static String KEY_UUID = "uuid";
    final public static String KEY_TRANSECT_UUID = "transect_uuid";
	final public static String KEY_YEAR = "year";
	final public static String KEY_MONTH = "month";
    public static final String KEY_LANGUAGE_ISO = "language_iso";
    final public static String KEY_DATE = "date";
    final public static String KEY_TIME = "time";
    final public static String KEY_REGION_LIST_ID = "region_list_id";
    final public static String KEY_SPECIES_GROUP_ID = "species_group_id";
    final public static String KEY_SPECIES_ID = "species_id";
    final public static String KEY_NUMBER = "number";
    final public static String KEY_COUNTMETHOD_ID = "countmethod_id";
    final public static String KEY_GENDER = "gender";
    final public static String KEY_LIFE_STAGE_ID = "life_stage_id";
    final public static String KEY_ACTIVITY_ID = "activity_id";
    final public static String KEY_METHOD_ID = "method_id";
	final public static String KEY_REMARKS = "remarks";
    final public static String KEY_IS_ESCAPE = "is_escape";
    final public static String KEY_IS_CERTAIN = "is_certain";
    final public static String KEY_HAS_EMBARGO = "has_embargo";
    final public static String KEY_EMBARGO_DATE = "embargo_date";
    final public static String KEY_OBSCURE = "obscure";
    final public static String KEY_LAT = "lat";
    final public static String KEY_LON = "lon";
    final public static String KEY_ACCURACY = "accuracy";
    final public static String KEY_SPECIES_NAME_LOCAL = "species_name_local";
    final public static String KEY_SPECIES_NAME_SCI = "species_name_scientific";
    final public static String KEY_IS_UPLOADED = "is_uploaded";
    final public static String KEY_HOST_SPECIES_ID = "host_species_id";
    final public static String KEY_HOST_REGION_LIST_ID = "host_region_list_id";
    final public static String KEY_HOST_LANGUAGE_ISO = "host_language_iso";
    final public static String KEY_COUNTRY_ISO = "country_iso";
    final public static String KEY_LOCATION_NAME = "location_name";
    final public static String KEY_OBSERVER_LAT = "observer_lat";
    final public static String KEY_OBSERVER_LON = "observer_lon";
    final public static String KEY_OBSERVER_ACCURACY = "observer_accuracy";
    final public static String ROWS = "rows";


    /**
     * Maps every observation column except the row id and the transect uuid. upsert adds the
     * transect uuid only for new rows, so an update leaves the stored one alone. The main region
     * list and language come from the region set, the host pair from the host region set, and the
     * two coordinate triples from the observation and observer locations.
     */
    public static ContentValues getContentValuesFromObservation(Observation c) {
        ContentValues v = new ContentValues();
        v.put(KEY_DATE, c.getDate());
        v.put(KEY_TIME, c.getTime());
        v.put(KEY_REGION_LIST_ID, c.getRegionSet().getRegionListId());
        v.put(KEY_LANGUAGE_ISO, c.getRegionSet().getLanguageIso());
        v.put(KEY_SPECIES_GROUP_ID, c.getSpeciesGroupId());
        v.put(KEY_SPECIES_ID, c.getSpeciesId());
        v.put(KEY_NUMBER, c.getNumber());
        v.put(KEY_COUNTMETHOD_ID, c.getCountMethodId());
        v.put(KEY_GENDER, c.getGender().getGenderAbbreviation());
        v.put(KEY_LIFE_STAGE_ID, c.getLifeStageId());
        v.put(KEY_METHOD_ID, c.getMethodId());
        v.put(KEY_ACTIVITY_ID, c.getActivityId());
        // A single leading asterisk is dropped before storing, so "*seen twice" is saved as "seen
        // twice"; only the first character is checked, so "**x" keeps one asterisk.
        if (c.getRemarks().startsWith("*")) {
            //remove *
            v.put(KEY_REMARKS, c.getRemarks().substring(1));
        }
        else {
            v.put(KEY_REMARKS, c.getRemarks());
        }
        // These flags are put as Java booleans, which SQLite stores as 1 and 0; the queries below
        // compare them against those numbers.
        v.put(KEY_IS_ESCAPE, c.isEscape());
        v.put(KEY_IS_CERTAIN, c.isCertain());
        v.put(KEY_HAS_EMBARGO, c.hasEmbargo());
        v.put(KEY_EMBARGO_DATE, c.getEmbargoDate());
        v.put(KEY_OBSCURE, c.isObscured());
        v.put(KEY_LAT, c.getLocation().getLatitude());
        v.put(KEY_LON, c.getLocation().getLongitude());
        v.put(KEY_ACCURACY, c.getLocation().getAccuracy());
        v.put(KEY_SPECIES_NAME_LOCAL, c.getSpeciesNameLocal());
        v.put(KEY_SPECIES_NAME_SCI, c.getSpeciesNameSci());
        v.put(KEY_UUID, c.getUuid());
        v.put(KEY_HOST_SPECIES_ID, c.getHostSpeciesId());
        v.put(KEY_HOST_REGION_LIST_ID, c.getHostRegionSet().getRegionListId());
        v.put(KEY_HOST_LANGUAGE_ISO, c.getHostRegionSet().getLanguageIso());
        v.put(KEY_COUNTRY_ISO, c.getCountryISO());
        v.put(KEY_LOCATION_NAME, c.getLocationName());
        v.put(KEY_OBSERVER_LAT, c.getObserverLocation().getLatitude());
        v.put(KEY_OBSERVER_LON, c.getObserverLocation().getLongitude());
        v.put(KEY_OBSERVER_ACCURACY, c.getObserverLocation().getAccuracy());
        v.put(KEY_YEAR, c.getYear());
        v.put(KEY_MONTH, c.getMonth());
        // The caller's uploaded flag is written here; upsert overwrites it with false for new
        // records but keeps it on updates.
        v.put(KEY_IS_UPLOADED,c.isUploaded());
		return v;
	}

    /**
     * Passes the fixed database name and schema version to BaseDB, which supplies the ctx and
     * getDb() used throughout.
     */
    public ObservationDB(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

    /**
     * Validates, writes and optionally stamps last-used lookups. Returns -101 when the species id
     * is 0 or not found in the region set, and -100 when the location is missing or invalid.
     * Otherwise it returns the row id as an int: the new id, -1 if the insert failed, or the
     * observation's own id on update. newRecord chooses insert over update.
     */
    public int upsert(Observation c, boolean newRecord, boolean isImport, boolean lastUsed) {
        if (c.getSpeciesId()==0) {
            return -101;
        }

        //make sure location valid
        if (c.getLocation()==null || !c.getLocation().isValid(ctx)) {
            F.debugLog(ctx,"obs upsert location null",true);
            return -100;
        }

        //In case of a general list : set the general list id from the RegionSet
        if (c.getRegionSet().isGeneralList()) {
            //e.g. list = general, content = birds, -> get id for birds
            c.setRegionSetHash(RegionSet.getRegionSetFromGenericGroup(ctx, c.getRegionSet(), c.getSpeciesId()).getHash());
        }

        // A species id of 0 on the result means no species with that id was found for this region
        // set.
        Species s = Species.getSingleSpecies(ctx, c.getRegionSet(), c.getSpeciesId());
        if (s.getSpeciesId()==0) {
            F.debugLog(ctx,"obs upsert species 0",true);
            return -101;
        }

        ContentValues v = getContentValuesFromObservation(c);

        long dbId = 0; //will hold the dbId either of the inserted or updated record
        boolean ok = true;
        // New rows always start as not uploaded and are tied to whatever transect is current at
        // insert time.
        if (newRecord) {
            v.put(KEY_IS_UPLOADED,false);
            v.put(KEY_TRANSECT_UUID,new TrackDB(ctx).getCurrentTransectUuid());
            dbId = getDb().insert(DATABASE_TABLE_OBSERVATION, null, v);
            if (dbId == -1) {
                ok = false;
            }
        }
        else {
            // The update matches on row id alone; an id with no row updates nothing and ok becomes
            // false.
            ok = (getDb().update(DATABASE_TABLE_OBSERVATION, v, KEY_ROWID + "=" + c.getId(), null) > 0);
            dbId = c.getId();
        }

        // The stamps are written only after a successful write, never during an import, and only
        // when lastUsed is set. They go to the species, then the activity, life stage, method and
        // count method lookups in that order.
        if (ok && !isImport && lastUsed) {
            //update the last used timestamps
            s.setLastUsed(ctx);
            Activity.getActivityById(ctx, c.getActivityId()).setLastUsed();
            LifeStage.getLifeStageById(ctx, c.getLifeStageId()).setLastUsed();
            Method.getMethodById(ctx, c.getMethodId()).setLastUsed();
            Lookup.getLookupById(ctx, 3, c.getCountMethodId()).setLastUsed();
        }

        F.debugLog(ctx,"dbId: " + dbId + " " + (ok ? "OK" : "NOK"));
        return (int)dbId;
    }

	/**
	 * Builds its own values rather than using getContentValuesFromObservation. It takes the
	 * language from the main region set, does not write the location name, and keeps the
	 * observation's own uploaded flag. No species or location checks are made. Returns the row id,
	 * or -1 on failure.
	 */
	public long insert(Observation observation) {
		ContentValues values = new ContentValues();

        // The transect uuid is read at insert time, the same way upsert does it for new records.
        values.put(KEY_TRANSECT_UUID,new TrackDB(ctx).getCurrentTransectUuid());
        values.put(KEY_DATE, observation.getDate());
		values.put(KEY_TIME, observation.getTime());
		values.put(KEY_REGION_LIST_ID, observation.getRegionSet().getRegionListId());
		values.put(KEY_LANGUAGE_ISO, observation.getRegionSet().getLanguageIso());
		values.put(KEY_SPECIES_GROUP_ID, observation.getSpeciesGroupId());
		values.put(KEY_SPECIES_ID, observation.getSpeciesId());
		values.put(KEY_NUMBER, observation.getNumber());
        values.put(KEY_COUNTMETHOD_ID, observation.getCountMethodId());
		values.put(KEY_GENDER, observation.getGender().getGenderAbbreviation());
		values.put(KEY_LIFE_STAGE_ID, observation.getLifeStageId());
		values.put(KEY_METHOD_ID, observation.getMethodId());
        values.put(KEY_ACTIVITY_ID, observation.getActivityId());
		// Remarks are stored as given, leading asterisk included, unlike in the shared content
		// values.
		values.put(KEY_REMARKS, observation.getRemarks());
        values.put(KEY_IS_ESCAPE, observation.isEscape());
        values.put(KEY_IS_CERTAIN, observation.isCertain());
        values.put(KEY_HAS_EMBARGO, observation.hasEmbargo());
        values.put(KEY_EMBARGO_DATE, observation.getEmbargoDate());
        values.put(KEY_OBSCURE, observation.isObscured());
        values.put(KEY_LAT, observation.getLocation().getLatitude());
		values.put(KEY_LON, observation.getLocation().getLongitude());
        values.put(KEY_ACCURACY, observation.getLocation().getAccuracy());
		values.put(KEY_SPECIES_NAME_LOCAL, observation.getSpeciesNameLocal());
		values.put(KEY_SPECIES_NAME_SCI, observation.getSpeciesNameSci());
        values.put(KEY_UUID, observation.getUuid());
        values.put(KEY_IS_UPLOADED,observation.isUploaded());
        values.put(KEY_HOST_SPECIES_ID, observation.getHostSpeciesId());
        values.put(KEY_HOST_REGION_LIST_ID, observation.getHostRegionSet().getRegionListId());
        values.put(KEY_HOST_LANGUAGE_ISO, observation.getHostRegionSet().getLanguageIso());
        values.put(KEY_COUNTRY_ISO, observation.getCountryISO());
        values.put(KEY_OBSERVER_LAT, observation.getObserverLocation().getLatitude());
        values.put(KEY_OBSERVER_LON, observation.getObserverLocation().getLongitude());
        values.put(KEY_OBSERVER_ACCURACY, observation.getObserverLocation().getAccuracy());
        values.put(KEY_YEAR, observation.getYear());
        values.put(KEY_MONTH, observation.getMonth());
		return getDb().insert(DATABASE_TABLE_OBSERVATION, null, values);
	}

    /**
     * Returns only rows not yet uploaded; with includeUncertain false, the is_certain=1 filter
     * also drops uncertain ones.
     */
    public Cursor observationsCursor(boolean ascending, boolean includeUncertain) {
		String where = "";
		if (includeUncertain) {
			where = KEY_IS_UPLOADED + " = 0";
		}
		else {
			where = KEY_IS_UPLOADED + " = 0 AND " + KEY_IS_CERTAIN + "=1";
		}
		// Time breaks ties within a date, so with ascending true the earliest row of the earliest
		// date comes first, and otherwise the latest comes first.
		String orderBy = KEY_DATE + " DESC, " + KEY_TIME + " DESC";
		if (ascending) {
			orderBy = KEY_DATE + " ASC, " + KEY_TIME + " ASC";
		}
		String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + where + " ORDER BY " + orderBy;
		return getDb().rawQuery(query, null);
	}

	/**
	 * Same query as observationCursor below; both return a cursor with zero or one row for the
	 * given row id, and the caller must close it.
	 */
	public Cursor singleObservationCursor(int rowId) {
		String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_ROWID + "=" + rowId;
		return getDb().rawQuery(query, null);
    }

    public Cursor observationCursor(int dbId) {
        String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_ROWID + " = " + dbId;
        return getDb().rawQuery(query, null);
    }

    public Cursor observationsCursor(String date, boolean includeUncertain, String orderBy, int mylist) {
		// The whole SQL comes from ObservationSelectClass, which is given the date, order,
		// uncertainty flag and list number; this method only runs it.
		String query = ObservationSelectClass.observationsFromDateSelectClauseString(ctx, date, orderBy, includeUncertain, mylist);
		return getDb().rawQuery(query, null);
	}

	public Cursor getObservationDates(boolean includeUncertain, String orderBy) {
		// The query is built the same way, then logged through F.debugLog before it runs.
		String query = ObservationSelectClass.observationDatesSelectClauseString(ctx, orderBy ,includeUncertain);
		F.debugLog(ctx,"query: " + query);
		return getDb().rawQuery(query, null);
	}

	public Cursor getObservationsWithoutValidCountry() {
		// Matches both NULL and empty-string country codes, so both forms of a missing country are
		// returned.
		String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_COUNTRY_ISO + " IS NULL" +
			" OR " + KEY_COUNTRY_ISO + "=''";
		return getDb().rawQuery(query, null);
	}

    //species groups of the observations in the current transect
    public Cursor getSpeciesGroupsForTracks() {
        // An empty current uuid is swapped for a fresh random one rather than bound as it is,
        // because an empty string would match every row stored while no transect was current.
        TrackDB db = new TrackDB(ctx);
        String currentTransectUuid = db.getCurrentTransectUuid();
        //Just need one uuid that doesn't occur in the observation table
        if (currentTransectUuid.isEmpty()) {
            currentTransectUuid = F.getUUID();
        }
        String query = "SELECT DISTINCT " + KEY_SPECIES_GROUP_ID + " FROM " + DATABASE_TABLE_OBSERVATION + " " +
                "WHERE " + KEY_TRANSECT_UUID + "=?";
        return getDb().rawQuery(query, new String[]{currentTransectUuid});
    }

	public void deleteObservation(long rowId) {
		// Deletes by row id here, or by bound uuid in the overload below; a missing id or uuid
		// deletes nothing and nothing is reported.
		getDb().delete(DATABASE_TABLE_OBSERVATION, KEY_ROWID + "=" + rowId, null);
	}

	public void deleteObservation(String uuid) {
		getDb().delete(DATABASE_TABLE_OBSERVATION, KEY_UUID + "=?", new String[]{uuid});
	}

	public int getObservationId(String uuid) {
		// Returns 0 when no row has the uuid; if several rows share it, the first one the cursor
		// yields wins.
		String query = "SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_UUID + "=?" ;
		Cursor cursor = getDb().rawQuery(query, new String[]{uuid});
		int value = 0;
		if (cursor.moveToFirst()) {
			value = cursor.getInt(0);
		}
		cursor.close();
		return value;
	}

	/**
	 * Marks one row as uploaded, so it drops out of the pending filters used by observationsCursor
	 * and count.
	 */
	public void setUploaded(int obsId) {
		ContentValues values = new ContentValues();
		values.put(KEY_IS_UPLOADED, true);
		String where = KEY_ROWID + "=" + obsId;
		getDb().update(DATABASE_TABLE_OBSERVATION, values, where, null);
	}

    /**
     * Has no where clause, so it clears the flag on every row and puts all observations back among
     * the pending ones.
     */
    public void setUnUploaded() {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_UPLOADED, false);
        getDb().update(DATABASE_TABLE_OBSERVATION, values, null, null);
    }

	/**
	 * Removes only the rows whose uploaded flag matches: true clears uploaded rows, false clears
	 * pending ones.
	 */
	public void deleteAll(boolean uploaded) {
		getDb().delete(DATABASE_TABLE_OBSERVATION, KEY_IS_UPLOADED + " = " + (uploaded ? 1 : 0) , null);
	}

	public void deleteDate(String date, boolean uploaded) {
		// The same filter, limited to one date that is bound as a parameter and compared exactly.
		String where = KEY_DATE + "= ?" +
			" AND " + KEY_IS_UPLOADED + " = " + (uploaded ? 1 : 0) ;
		getDb().delete(DATABASE_TABLE_OBSERVATION, where , new String[]{date});
	}


	/**
	 * Counts rows by the uploaded flag alone; certainty is ignored here.
	 */
	public int count(boolean uploaded) {
		String query = "SELECT count(*) AS count FROM " + DATABASE_TABLE_OBSERVATION +
				" WHERE " + KEY_IS_UPLOADED + " = " + (uploaded ? 1 : 0) ;
		Cursor cursor = getDb().rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	public int count(boolean includeUncertain, boolean listOnly) {
		String query;
		// Counts pending rows and drops uncertain ones unless includeUncertain is set, the same
		// filter observationsCursor(boolean, boolean) uses.
		if (includeUncertain) {
			query = "SELECT count(*) AS count FROM " + DATABASE_TABLE_OBSERVATION +
					" WHERE " + KEY_IS_UPLOADED + " =0";
		}
		else {
			query = "SELECT count(*) AS count FROM " + DATABASE_TABLE_OBSERVATION +
					" WHERE " + KEY_IS_UPLOADED + " =0 AND " +
					KEY_IS_CERTAIN + "=1";
		}
		Cursor cursor = getDb().rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

    /**
     * Counts every row, whatever its uploaded or certain flags.
     */
    public int countObservations() {
        SQLiteDatabase db = getDb();
        return (int)DatabaseUtils.queryNumEntries(db,DATABASE_TABLE_OBSERVATION);
	}

    //returns the observations within the map date range, optionally for one species
	public List<Observation> getObservationsForMap(int speciesId) {
		Settings settings = new Settings(ctx);
		// Both bounds come from Settings, are bound as text and are compared with the stored date,
		// inclusive at both ends.
		String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION +
			" WHERE " + KEY_DATE + " >= ?" +
			" AND " + KEY_DATE + " <= ?";
		// A speciesId of 0 means all species; any other value adds an exact species filter.
		if (speciesId!=0) {
			query += " AND " + KEY_SPECIES_ID + "=" + speciesId;
		}
		List<Observation> list = new ArrayList<Observation>();
		Cursor cursor = getDb().rawQuery(query, new String[]{
				String.valueOf(settings.getMapPoiDateFrom()), String.valueOf(settings.getMapPoiDateUntil())});
		while (cursor.moveToNext()) {
            list.add(new Observation(ctx,cursor));
        }
        cursor.close();

        return list;
	}

    public Observation getObservation(int obsId) {
        String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_ROWID + "=" + obsId;
        Cursor cursor = getDb().rawQuery(query, null);
        // When no row matches, the Observation built with id 0 is returned, so a missing row
        // yields that default object and never null.
        Observation obs = new Observation(ctx, 0);
		if (cursor.moveToFirst()) {
			obs = new Observation(ctx, cursor);
		}
		cursor.close();
		return obs;
	}

    public Cursor observationsCursorForCounting(String dateFrom, String dateUntil) {
    	// Inclusive at both ends and bound as text; newest dates come first, and rows within a
    	// date are sorted by scientific name.
    	String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + 
    			" WHERE " + KEY_DATE + " >= ?" +
    			" AND " + KEY_DATE + " <= ?" +
    			" ORDER BY " + KEY_DATE + " DESC, " + KEY_SPECIES_NAME_SCI + " ASC";

    	return getDb().rawQuery(query, new String[]{dateFrom, dateUntil});
    }

    public Cursor observationsForExport(int dayFrom, int monthFrom, int yearFrom,
            int dayUntill, int monthUntill, int yearUntill) {
		// Bounds are built as zero-padded text, the year to four digits and month and day to two.
		// For example, year 987 becomes 0987 and month 5 becomes 05. Only uploaded rows are
		// returned, oldest first by date and then time.
		DecimalFormat df2 = new DecimalFormat("00");
        DecimalFormat df4 = new DecimalFormat("0000");
		String where = KEY_IS_UPLOADED + " = 1" +
		" AND " + KEY_DATE + ">='" + df4.format(yearFrom) + "-" + df2.format(monthFrom) + "-" + df2.format(dayFrom) + "'" +
		" AND " + KEY_DATE + "<='" + df4.format(yearUntill) + "-" + df2.format(monthUntill) + "-" + df2.format(dayUntill) + "'";
		String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION +
			" WHERE " + where +
			" ORDER BY " + KEY_DATE + " ASC, " + KEY_TIME + " ASC";

		return getDb().rawQuery(query, null);
	}

    public List<Observation> todaysSpeciesActivitiesObservations(int amount) {
		List<Observation> list = new ArrayList<>();
		// Groups today's rows by local species name and activity, so each pair appears once, and
		// SQLite fills the other columns of a group from one of its rows. The order is applied to
		// the groups and LIMIT caps them, so amount 5 returns at most five pairs.
		String query = "SELECT * FROM " + ObservationDB.DATABASE_TABLE_OBSERVATION +
			" WHERE " + KEY_DATE + "='" + Constants.dateFormatDate.format(F.today()) + "'" +
			" GROUP BY " + KEY_SPECIES_NAME_LOCAL + "," + KEY_ACTIVITY_ID +
			" ORDER BY " + KEY_DATE + " DESC, " + KEY_TIME + " DESC" +
			" LIMIT " + amount;
		Cursor cursor = getDb().rawQuery(query, null);
		while (cursor.moveToNext()) {
			list.add(new Observation(ctx,cursor));
		}
        cursor.close();
		return list;
	}

	public String dateLastObservation() {
		String value = "";
		// Returns an empty string when the table has no rows; otherwise the date of the row that
		// is latest by date and then time.
		String query = "SELECT " + KEY_DATE + " FROM " + DATABASE_TABLE_OBSERVATION +
			" ORDER BY " + KEY_DATE + " DESC, " + KEY_TIME + " DESC" +
			" LIMIT 1"; 
		Cursor cursor = getDb().rawQuery(query, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}

    public boolean observationExists(String uuid) {
        // True as soon as any row carries the uuid.
        String query = "SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_UUID + " = ?";
        Cursor cursor = getDb().rawQuery(query, new String[]{uuid});
        boolean value = cursor.moveToFirst();
        cursor.close();
        return value;
    }

    public void addOne(int rowId) {
        // Increments inside one SQL statement, so the current number is never read first; a
        // missing row id changes nothing.
        String query = "UPDATE " + DATABASE_TABLE_OBSERVATION + " SET " + KEY_NUMBER + "=" + KEY_NUMBER + "+1 WHERE " + KEY_ROWID + "=" + rowId;
        getDb().execSQL(query);
    }

    //composition
    public Cursor getComposition(String uuid) {
        // Returns every composition row for an observation uuid; the caller closes the cursor.
        String where = KEY_UUID + "=?";
        String query = "SELECT * FROM " + DATABASE_TABLE_COMPOSITION + " WHERE " + where;
        return getDb().rawQuery(query, new String[]{uuid});
    }

    public void deleteComposition(String uuid) {
        String where = KEY_UUID + "=?";
        getDb().delete(DATABASE_TABLE_COMPOSITION, where, new String[]{uuid});
    }

    /**
     * Adds one part of a group; calling it twice with the same values stores two rows, because no
     * duplicate check is made here.
     */
    public void insertComposition(String uuid, int numberIndividuals, String gender, int activityId, int lifeStageId) {
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, uuid);
        values.put(KEY_NUMBER, numberIndividuals);
        values.put(KEY_GENDER, gender);
        values.put(KEY_ACTIVITY_ID, activityId);
        values.put(KEY_LIFE_STAGE_ID, lifeStageId);
        getDb().insert(DATABASE_TABLE_COMPOSITION, null, values);
    }

    public int countGroupComposition(String uuid) {
        //count group
        String where = KEY_UUID + "=?";
        // Adds up the number column over all parts of the uuid; with no parts, SQL SUM gives NULL
        // rather than 0.
        String query = "SELECT sum(" + KEY_NUMBER + ") AS sum FROM " + DATABASE_TABLE_COMPOSITION + " WHERE " + where;
        Cursor cursor = getDb().rawQuery(query, new String[]{uuid});
        cursor.moveToFirst();
        int number = cursor.getInt(0);
        cursor.close();
        return number;
    }

    public void renameCompositionUuid(String oldUuid, String newUuid) {
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, newUuid);
        // Moves every composition row from oldUuid to newUuid, so getComposition(newUuid) returns
        // them afterwards.
        getDb().update(DATABASE_TABLE_COMPOSITION, values, KEY_UUID + "=?", new String[]{oldUuid});
    }

    /**
     * This and the next two setters each change one column on a single row by id, leaving the
     * other columns, the uploaded flag included, as they are.
     */
    public void setSpeciesGroupId(int obsId, int speciesGroupId) {
        ContentValues v = new ContentValues();
        v.put(KEY_SPECIES_GROUP_ID, speciesGroupId);
        getDb().update(DATABASE_TABLE_OBSERVATION, v, KEY_ROWID + "=" + obsId, null);
    }

    public void setCountryIso(int obsId, String isoString) {
        ContentValues v = new ContentValues();
        v.put(KEY_COUNTRY_ISO, isoString);
        getDb().update(DATABASE_TABLE_OBSERVATION, v, KEY_ROWID + "=" + obsId, null);
    }

    public void setLocationName(int obsId, String locationName) {
        ContentValues v = new ContentValues();
        v.put(KEY_LOCATION_NAME, locationName);
        getDb().update(DATABASE_TABLE_OBSERVATION, v, KEY_ROWID + "=" + obsId,null);
    }

    public Cursor getLanguages() {
        // Returns each distinct language code once; NULL languages, if any, come back as a single
        // row.
        String query = "SELECT DISTINCT(" + KEY_LANGUAGE_ISO + ") FROM " + DATABASE_TABLE_OBSERVATION;
        return getDb().rawQuery(query, null);
    }

    /**
     * Rebuilds the region set from the row's stored species group, country and language; a missing
     * row yields a plain new RegionSet(ctx).
     */
    public RegionSet getRegionSet(int obsId) {
        String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION + " WHERE " + KEY_ROWID + "=" + obsId;
        Cursor cursor = getDb().rawQuery(query, null);
        RegionSet rs = new RegionSet(ctx);
        if (cursor.moveToFirst()) {
            int speciesGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SPECIES_GROUP_ID));
            String countryIso = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COUNTRY_ISO));
            String languageIso = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LANGUAGE_ISO));
            rs = RegionSet.getRegionSetBySpeciesGroupId(ctx, countryIso, languageIso, speciesGroupId);
        }
        cursor.close();
        return rs;
    }

    public ArrayList<Integer> getSpeciesGroupIds(long millisecondSince) {
        ArrayList<Integer> list = new ArrayList<>();
        // Splits the instant into a date string and a time string. Rows on later dates are kept,
        // plus rows on the same date at or after that time. For an instant at 14:30:00, that means
        // later days in full and, on that day, rows from 14:30:00 on, compared as text.
        String date = Constants.dateFormatDate.format(millisecondSince);
        String query = "SELECT DISTINCT " + KEY_SPECIES_GROUP_ID +
                " FROM " + DATABASE_TABLE_OBSERVATION +
                " WHERE (" + KEY_DATE + ">'" + date + "' OR (" + KEY_DATE + "='" + date + "'" +
                " AND " + KEY_TIME + ">='" + Constants.dateFormatTimeWithSeconds.format(millisecondSince) + "'))";
        Cursor cursor = getDb().rawQuery(query, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        return list;
    }

    public boolean unuploadedObservationPresent(RegionSet rs) {
        // True when any pending row uses the region list id of rs; the language of rs plays no
        // part.
        String query = "SELECT * FROM " + DATABASE_TABLE_OBSERVATION +
                " WHERE " + KEY_IS_UPLOADED + "=0 AND " +
                KEY_REGION_LIST_ID + "=" + rs.getRegionListId();
        Cursor cursor = getDb().rawQuery(query, null);
        boolean present = cursor.getCount() > 0;
        cursor.close();
        return present;
    }

    public ArrayList<String> getCountryIsoList() {
        ArrayList<String> list = new ArrayList<>();
        // Returns the distinct country codes in sort order; a NULL code, if present, is one entry
        // and sorts first in SQLite.
        String query = "SELECT DISTINCT " + KEY_COUNTRY_ISO + " FROM " + DATABASE_TABLE_OBSERVATION +
                " ORDER BY " + KEY_COUNTRY_ISO;
        Cursor cursor = getDb().rawQuery(query, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * For uploaded rows on the given date with a time between startTime and endTime inclusive, it
     * appends two line feeds and a marker with a timestamp from F.newDate() to the remarks. It
     * also clears the uploaded flag, so those rows count as pending again. The marker is spliced
     * into the SQL through sqlEscapeString, while the date and times are bound.
     */
    public void markForReUpload(String date, String startTime, String endTime) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(F.newDate());
        String query = "UPDATE " + DATABASE_TABLE_OBSERVATION +
                " SET " + KEY_REMARKS +"=" + KEY_REMARKS + " || char(10) || " +
                " char(10) || " + DatabaseUtils.sqlEscapeString(ctx.getString(R.string.MARKED_FOR_RE_UPLOAD) +
                ": " + now) +
                " , " + KEY_IS_UPLOADED + "=0" +
                " WHERE " + KEY_IS_UPLOADED + "=1" +
                " AND " + KEY_DATE + "=?" +
                " AND " + KEY_TIME + ">=?" +
                " AND " + KEY_TIME + "<=?";
        getDb().execSQL(query, new Object[]{date, startTime, endTime});
    }
}
