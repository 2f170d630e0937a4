/*
 * Stores observation records in a local SQLite table and a separate composition table, and reads
 * them back as cursors, Sighting objects or counts. A caller constructs it, calls open() to get
 * the writable database, and calls close() when done. Methods open TrackDB, SpeciesDB, CacheDB and
 * CountryDB only for the length of one call. Each row carries an upload flag: 0 means pending, 1
 * means uploaded. Inserts, uploads and un-uploads move rows between those two states. Country
 * codes are filled in or recomputed from each row's coordinates through CountryDB.
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.briletia.Constants;
import org.briletia.classes.Coordinate;
import org.briletia.classes.RecalcCountries;
import org.briletia.classes.Sighting;
import org.briletia.settings.Settings;
import org.briletia.sightingsoverview.SightingsSelectClass;
import org.briletia.utilities.F;

public class SightingsDB {

	/**
	 * Passed to DbHelper together with DATABASE_NAME.
	 */
	private static final int  DATABASE_VERSION = 30; 

	public static final String DATABASE_NAME						= "waarneming";
	public static final String DATABASE_TABLE_SIGHTING				= "waarneming";
	public static final String KEY_ROWID 						= "_id";
	public static final String KEY_DATE 						= "datum";
	public static final String KEY_TIME 						= "tijd";
	public static final String KEY_HOSTID						= "hostid";
	public static final String KEY_GROUPID						= "groepid";
	public static final String KEY_LANGID						= "taalid";
	public static final String KEY_SPECIESGROUPID				= "soortgroepid";
	public static final String KEY_SPECIESID 					= "soortid";
	public static final String KEY_NUMBER 						= "aantal";
	public static final String KEY_COUNTMETHOD                  = "countmethod";
	public static final String KEY_GENDER 						= "geslacht";
	public static final String KEY_LIFESTAGEID 					= "kleedid";
	public static final String KEY_METHODID 					= "methodid";
	public static final String KEY_ACTIVITYID	 				= "activiteitid";
	public static final String KEY_ISO	 						= "country";
	public static final String KEY_REMARKS 						= "bijzonderheden";
	public static final String KEY_ESCAPE 						= "exoot";
	public static final String KEY_CERTAIN 						= "zeker";
	public static final String KEY_EMBARGO 						= "embargo";
	public static final String KEY_EMBARGODATE 					= "embargodatum";
	public static final String KEY_OBSCURE 						= "vervagen";
	public static final String KEY_EXTRA_OBS_VERVALLEN 		    = "extra_obs";
	public static final String KEY_LAT 							= "lat";
	public static final String KEY_LON 							= "lon";
	public static final String KEY_OBSERVER_LAT 				= "observer_lat";
	public static final String KEY_OBSERVER_LON 				= "observer_lon";
	public static final String KEY_ACCURACY 					= "accuracy";
	public static final String KEY_OBSERVER_ACCURACY			= "observer_accuracy";
	public static final String KEY_OBSERVER_HEIGHT              = "observer_height";
	public static final String KEY_TRANSECT_ID					= "sessie_id";
	public static final String KEY_UUID							= "uuid";
	public static final String KEY_SPECIESNAME_LOCAL			= "soortnaam";
	public static final String KEY_SPECIESNAME_SCI				= "soortnaam_ws";
	public static final String KEY_UPLOAD 						= "upload";
	public static final String KEY_LOCATION_NAME                = "location_name";
	public static final String KEY_ORDER                        = "volgorde";

	public static final String KEY_YEAR 						= "year";
	public static final String KEY_MONTH 						= "month";

	/**
	 * Declared here for other code; nothing in this class reads it.
	 */
	public static final String ROWS 							= "rows";

	/**
	 * Holds the parts of a group observation, keyed by the observation's uuid and ordered by
	 * KEY_ORDER.
	 */
	public static final String DATABASE_TABLE_COMPOSITION		= "samenstelling";
	
	/**
	 * Needed to open the other databases and Settings on every call that uses them.
	 */
	private final Context ctx; 
	/**
	 * Stays null until open() runs, so any query before open() fails.
	 */
	private       SQLiteDatabase db; 


	private final DbHelper dbHelper;

	public SightingsDB(Context context) { 
		dbHelper = new DbHelper(context,DATABASE_NAME, DATABASE_VERSION); 
		ctx = context; 

	}

	/**
	 * Returns this, so construction and opening can be chained as new SightingsDB(ctx).open().
	 */
	public SightingsDB open() throws SQLException { 
		db = dbHelper.getWritableDatabase(); 
		return this; 
	}

	public void close() { 
		dbHelper.close(); 
	}

	/**
	 * Validates, then inserts or updates one sighting. It returns the new row id, -1 if the insert
	 * failed, or the sighting's own id on an update whether or not a row changed. A species id of
	 * 0, or an id unknown to SpeciesDB, gives -101. A null or invalid location gives -100. All
	 * three checks run before anything is written.
	 */
	public int insert_update(Sighting sighting, boolean newRecord, boolean disableLastSeen) {

		if (sighting.getSpeciesId() == 0) {
			return -101;
		}

		if (sighting.getLocation() == null || !sighting.getLocation().isValid()) {
			return -100;
		}

		SpeciesDB speciesDB = new SpeciesDB(ctx).open();

		if (!speciesDB.speciesExists(sighting.getSpeciesId())) {
			speciesDB.close();
			return -101;
		}

		speciesDB.close();

		ContentValues val = new ContentValues();
		val.put(KEY_DATE		     	, sighting.getDate());
		val.put(KEY_TIME				, sighting.getTime());
		val.put(KEY_GROUPID				, sighting.getGroupId());
		val.put(KEY_LANGID				, sighting.getLangId());
		val.put(KEY_SPECIESGROUPID		, sighting.getSpeciesgroupId());
		val.put(KEY_SPECIESID	 	    , sighting.getSpeciesId());
		val.put(KEY_NUMBER	 			, sighting.getNumber());
		val.put(KEY_COUNTMETHOD			, sighting.getCountmethodeId());
		val.put(KEY_GENDER  			, sighting.getGender());
		val.put(KEY_LIFESTAGEID         , sighting.getPlumageId());
		val.put(KEY_METHODID 			, sighting.getMethodId());
		val.put(KEY_ACTIVITYID 			, sighting.getActivityId());
		// A leading asterisk is dropped before storing, so "*flock" is saved as "flock".
		val.put(KEY_REMARKS 			, sighting.getRemarks().startsWith("*")?sighting.getRemarks().substring(1):sighting.getRemarks());
		val.put(KEY_ESCAPE	 			, F.boolean2string(sighting.isEscape()));
		val.put(KEY_CERTAIN		  		, F.boolean2string(sighting.isCertain()));
		val.put(KEY_EMBARGO		  		, F.boolean2string(sighting.isEmbargo()));
		val.put(KEY_EMBARGODATE		  	, sighting.getEmbargoDate());
		val.put(KEY_OBSCURE		  		, F.boolean2string(sighting.isObscure()));
		val.put(KEY_LAT		  			, sighting.getLocation().getLatitude());
		val.put(KEY_LON	 				, sighting.getLocation().getLongitude());
		val.put(KEY_ACCURACY		  	, sighting.getLocation().getAccuracy());
		val.put(KEY_SPECIESNAME_LOCAL	, sighting.getSpeciesNameLocal());
		val.put(KEY_SPECIESNAME_SCI		, sighting.getSpeciesNameSci());
		val.put(KEY_UUID 				, sighting.getUuid());

		// Only new rows get an upload flag, so an update never changes a row's upload state. A
		// uuid containing "IMPORT_" starts as uploaded (1), and any other uuid starts as pending
		// (0).
		if (newRecord) {
			val.put(KEY_UPLOAD, sighting.getUuid().contains("IMPORT_") ? 1:0);
		}

		val.put(KEY_HOSTID				, sighting.getHostId());
		val.put(KEY_ISO 				, sighting.getCountryISO());
		val.put(KEY_LOCATION_NAME       , sighting.getLocationName());
		// This also writes the default Coordinate back into the caller's sighting object, so the
		// four observer reads below cannot hit a null.
		if (sighting.getObserverLocation() == null) {
			sighting.setObserverLocation(new Coordinate());
		}
		val.put(KEY_OBSERVER_LAT 		, sighting.getObserverLocation().getLatitude());
		val.put(KEY_OBSERVER_LON 		, sighting.getObserverLocation().getLongitude());
		val.put(KEY_OBSERVER_ACCURACY 	, sighting.getObserverLocation().getAccuracy());
		val.put(KEY_OBSERVER_HEIGHT 	, sighting.getObserverLocation().getAltitude());

		val.put(KEY_YEAR 				, sighting.getYear()  );
		val.put(KEY_MONTH 				, sighting.getMonth()   );

		// The transect id is taken from TrackDB only when the row is new. An edit keeps the
		// session the row was first saved under.
		if (newRecord) {
			TrackDB tracksDb = new TrackDB(ctx).open();
			int currentSession = tracksDb.getCurrentTransectId();
			tracksDb.close();
			val.put(KEY_TRANSECT_ID			, currentSession);
		}

		long id;
		boolean ok;
		if (newRecord) {
			id = db.insert(DATABASE_TABLE_SIGHTING, null, val);
			ok = (id != -1);
		} else {
			String clause = KEY_ROWID+"="+sighting.getId();
			ok = db.update(DATABASE_TABLE_SIGHTING, val, clause, null)>0;
			id = sighting.getId();
		}
		
		// Last-used data in SpeciesDB and CacheDB is refreshed only after a successful write.
		// Callers such as bulk imports can pass disableLastSeen to skip it.
		if (ok && !disableLastSeen) {
			SpeciesDB speciesDb = new SpeciesDB(ctx).open(true);
			speciesDb.updateLastUsed(sighting.getSpeciesId(), sighting.getActivityId(), sighting.getPlumageId(), sighting.getMethodId());
			speciesDb.close();
			CacheDB cacheDb = new CacheDB(ctx).open(true);
			cacheDb.updateLastUsed(sighting.getSpeciesId());
			cacheDb.close();
		}

		F.debugLog(ctx, "dbId: "+id+" "+(ok?"OK":"NOK"), false);

		// This runs after every call that gets past validation, even when the write failed.
		RecalcCountries runner = new RecalcCountries(ctx, null);
		runner.doRecalcAll();

		// The long row id is narrowed to int.
		return (int) id;
	}

	/**
	 * Writes the sighting without any of insert_update's checks. It takes the upload flag from
	 * sighting.isUploaded() and stores remarks unchanged. It does not store the location name, and
	 * it does not refresh last-used data or recalculate countries. The observer location must be
	 * non-null because it is read directly.
	 */
	public long insert(Sighting sighting) {
		ContentValues val = new ContentValues();
		TrackDB tracksDb = new TrackDB(ctx).open();
		int currentSession = tracksDb.getCurrentTransectId();
		tracksDb.close();
		val.put(KEY_TRANSECT_ID, currentSession);
		val.put(KEY_DATE, sighting.getDate());
		val.put(KEY_TIME, sighting.getTime());
		val.put(KEY_GROUPID, sighting.getGroupId());
		val.put(KEY_LANGID, sighting.getLangId());
		val.put(KEY_SPECIESGROUPID, sighting.getSpeciesgroupId());
		val.put(KEY_SPECIESID, sighting.getSpeciesId());
		val.put(KEY_NUMBER, sighting.getNumber());
		val.put(KEY_COUNTMETHOD, sighting.getCountmethodeId());
		val.put(KEY_GENDER, sighting.getGender());
		val.put(KEY_LIFESTAGEID, sighting.getPlumageId());
		
		val.put(KEY_METHODID, sighting.getMethodId());
		val.put(KEY_ACTIVITYID, sighting.getActivityId());
		
		val.put(KEY_REMARKS, sighting.getRemarks());
		val.put(KEY_ESCAPE, F.boolean2string(sighting.isEscape()));
		val.put(KEY_CERTAIN, F.boolean2string(sighting.isCertain()));
		val.put(KEY_EMBARGO, F.boolean2string(sighting.isEmbargo()));
		val.put(KEY_EMBARGODATE, sighting.getEmbargoDate()); 
		val.put(KEY_OBSCURE, F.boolean2string(sighting.isObscure()));
		val.put(KEY_LAT, sighting.getLocation().getLatitude());
		val.put(KEY_LON, sighting.getLocation().getLongitude());
		val.put(KEY_ACCURACY, sighting.getLocation().getAccuracy());
		val.put(KEY_SPECIESNAME_LOCAL, sighting.getSpeciesNameLocal());
		val.put(KEY_SPECIESNAME_SCI, sighting.getSpeciesNameSci());
		val.put(KEY_UUID, sighting.getUuid());
		val.put(KEY_UPLOAD, sighting.isUploaded() ? 1 : 0);

		val.put(KEY_HOSTID, sighting.getHostId());
		val.put(KEY_ISO, sighting.getCountryISO());
		val.put(KEY_OBSERVER_LAT, sighting.getObserverLocation().getLatitude());
		val.put(KEY_OBSERVER_LON, sighting.getObserverLocation().getLongitude());
		val.put(KEY_OBSERVER_ACCURACY, sighting.getObserverLocation().getAccuracy());
		val.put(KEY_OBSERVER_HEIGHT, sighting.getObserverLocation().getAltitude());

		val.put(KEY_YEAR, sighting.getYear());
		val.put(KEY_MONTH, sighting.getMonth());

		return db.insert(DATABASE_TABLE_SIGHTING, null, val);
	}

	/**
	 * Returns pending rows only. With uncertain false, only rows marked certain are kept. With
	 * dirty false, rows whose lat and lon are both 0 are dropped, and so are rows whose accuracy
	 * exceeds the Settings maximum deviation.
	 */
	public Cursor sightingsCursor(boolean ascending, boolean uncertain, boolean dirty) {
		String clause = KEY_UPLOAD + " = 0";
		if (!uncertain) {
			clause += " AND " + KEY_CERTAIN + "='" + F.boolean2string(true) + "'";
		}
		if (!dirty) {
			clause += " AND (" + KEY_LAT+"!=0.0 OR "+KEY_LON+"!=0.0)";
			Settings settings = new Settings(ctx);
			// The SQLite CAST truncates, so with a maximum of 50 an accuracy of 50.9 becomes 50
			// and passes, while 51.2 becomes 51 and is excluded.
			clause += " AND CAST("+KEY_ACCURACY+" AS integer)<=" + settings.getMaxDeviation();
		}
		
		String order = ascending ? KEY_DATE+" ASC, " + KEY_TIME + " ASC" : KEY_DATE+" DESC, " + KEY_TIME + " DESC";

		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE "+clause
				+ " ORDER BY "+order;

		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Builds the same query as sightingCursor: at most one row, matched on _id.
	 */
	public Cursor singleSightingsCursor(int sighting_id) {
		String clause = KEY_ROWID + "="+sighting_id;
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE "+clause;

		Cursor cursor = db.rawQuery(query, null);
		return cursor;

	}

	public Cursor sightingCursor(int sighting_id) {
		String clause = KEY_ROWID + " = " + sighting_id;
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE " + clause;

		Cursor cursor = db.rawQuery(query, null);

		return cursor;

	}

	/**
	 * The whole statement, including the date filter, ordering and offset, comes from
	 * SightingsSelectClass.
	 */
	public Cursor sightingsCursor(String date, boolean uncertain, String orderby, int offset) {

		String query = SightingsSelectClass.sightingsFromDateSelectClauseString(ctx, date, orderby, uncertain, offset);

		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	public Cursor getSightingDates(boolean descending, String SpGroup) {
		String query = SightingsSelectClass.sightingDatesSelectClauseString(ctx, SpGroup, descending);
		F.debugLog(ctx, "query: " + query);
		Cursor cursor = db.rawQuery( query, null);
		return cursor;
	}

	public Cursor getSightingISOs() {
		String query = "SELECT DISTINCT country FROM " + DATABASE_TABLE_SIGHTING;
		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Rows with a species group id of 0 or below are left out.
	 */
	public Cursor getSightingSpeciesgroups() {
		String query = "SELECT DISTINCT soortgroepid FROM " + DATABASE_TABLE_SIGHTING+ " WHERE soortgroepid>0";
		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Limited to the transect that TrackDB reports as current, the same value insert_update stores
	 * in new rows.
	 */
	public Cursor getSpeciesgroupsForTracks() {
		TrackDB trackdb = new TrackDB(ctx).open();
		int sessionid = trackdb.getCurrentTransectId();
		trackdb.close();
		String query = "SELECT DISTINCT soortgroepid FROM " + DATABASE_TABLE_SIGHTING+ " WHERE sessie_id="+sessionid;
		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	public void deleteSighting(long rowId) {
		db.delete(DATABASE_TABLE_SIGHTING, KEY_ROWID + "=" + rowId, null);
	}

	/**
	 * The uuid is bound as a parameter rather than concatenated into the clause.
	 */
	public void deleteSighting(String uuid) {
		db.delete(DATABASE_TABLE_SIGHTING, KEY_UUID + "=?", new String[] {String.valueOf(uuid)});
	}

	/**
	 * Returns 0 when no row has that uuid.
	 */
	public int getSightingId(String uuid) {
		String query = "SELECT " + KEY_ROWID + " FROM " + DATABASE_TABLE_SIGHTING +" WHERE " + KEY_UUID + "=?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(uuid)});
		int rowId = 0;
		if (cursor.moveToFirst()) {
			rowId = cursor.getInt(0);
		}
		cursor.close();
		return rowId;
	}

	/**
	 * A positive dbId marks just that row as uploaded, and only if it is still pending. Zero or a
	 * negative value marks every pending row that passes the same coordinate and accuracy filters
	 * as sightingsCursor with dirty false. Uncertain rows are included only when Settings allows
	 * uploading them.
	 */
	public void setUploaded(int dbId) {
		Settings settings = new Settings(ctx);
		ContentValues args = new ContentValues();
		args.put(KEY_UPLOAD, 1);
		String clause = KEY_UPLOAD + "= 0";

		if (dbId > 0) {
			clause += " AND " + KEY_ROWID + "=" + dbId;
		} else {
			clause += " AND (" + KEY_LAT+"!=0.0 OR "+KEY_LON+"!=0.0)";
			clause += " AND CAST("+KEY_ACCURACY+" AS integer)<=" + settings.getMaxDeviation();
			if (!settings.getUploadUncertain()) {
				clause += " AND " + KEY_CERTAIN + "='" + F.boolean2string(true) + "'";
			}
		}

		db.update(DATABASE_TABLE_SIGHTING, args, clause, null);
	}

	/**
	 * Deletes rows whose upload flag equals the argument: true removes uploaded rows, false
	 * removes pending ones.
	 */
	public void deleteAll(boolean upload) {
		db.delete(DATABASE_TABLE_SIGHTING, KEY_UPLOAD + " = " + (upload ? 1 : 0), null);
	}

	public void deleteDate(String date, boolean upload) {
		String clause = KEY_DATE + "= ? AND " + KEY_UPLOAD + " = " + (upload ? 1 : 0);
		db.delete(DATABASE_TABLE_SIGHTING, clause, new String[] {String.valueOf(date)});
	}

	/**
	 * Counts rows with the given upload flag. Unlike sightingsCursor, dirty false here only drops
	 * zero coordinates and applies no accuracy limit.
	 */
	public int count(boolean upload, boolean uncertain, boolean dirty) {
		String query = "SELECT count(" + KEY_ROWID + ") AS count FROM " + DATABASE_TABLE_SIGHTING;
		query += " WHERE " + KEY_UPLOAD + " = " + (upload ? 1 : 0);
		if (!uncertain) {
			query += " AND " + KEY_CERTAIN + "='" + F.boolean2string(true) + "'";
		}
		if (!dirty) {
			query += " AND (" + KEY_LAT+"!=0.0 OR "+KEY_LON+"!=0.0)";
		}
		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Both date bounds from Settings are inclusive and compared as text. A spID of 0 means all
	 * species.
	 */
	public List<Sighting> getSightingsForMap(int spID) {
		Settings settings = new Settings(ctx);
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE " + KEY_DATE + " >= '" + settings.getMapPoiDateFrom() + "'"
				+ " AND " + KEY_DATE + " <= '" + settings.getMapPoiDateUntil() + "'";
		if (spID != 0 ){
			query += " AND " + KEY_SPECIESID + "=" + spID;
		}
		List<Sighting> sightings = new ArrayList<Sighting>();
		Cursor cursor = db.rawQuery(query, null);
		while (cursor.moveToNext()) {
			Sighting sighting = new Sighting(ctx, cursor);
			sightings.add(sighting);
		}
		cursor.close();
		return sightings;
	}

	/**
	 * Never returns null. With no matching row the caller gets the blank Sighting(ctx, 0, 1).
	 */
	public Sighting getSighting(int dbId) {
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE " + KEY_ROWID + "=" + dbId;
		Cursor cursor = db.rawQuery(query, null);
		Sighting sighting = new Sighting(ctx, 0, 1);
		if (cursor.moveToFirst()) {
			sighting = new Sighting(ctx, cursor);
		}
		cursor.close();
		return sighting;
	}

	/**
	 * Only rows whose certain column holds 'J' are returned, newest date first, then by scientific
	 * name.
	 */
	public Cursor sightingsCursorForCounting(String firstDate, String lastDate) {
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING
				+ " WHERE " + KEY_DATE + " >= ?"
				+ " AND " + KEY_DATE + " <= ?"
				+ " AND " + KEY_CERTAIN + "='J'"
				+ " ORDER BY " + KEY_DATE + " DESC"
				+ ", " + SightingsDB.KEY_SPECIESNAME_SCI + " ASC";
		return db.rawQuery(query, new String[] {String.valueOf(firstDate), String.valueOf(lastDate)});
	}

	/**
	 * Each bound is zero-padded into a year-month-day string, with the year to four digits and the
	 * day and month to two, so that text comparison orders dates correctly. Only uploaded rows are
	 * exported.
	 */
	public Cursor sightingsForExport(int fromD, int fromM, int fromY, int untilD, int untilM, int untilY) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df4 = new DecimalFormat("0000");
		String clause = KEY_UPLOAD + " = 1 AND " + SightingsDB.KEY_DATE+ ">='" + df4.format(fromY) +"-"+ df2.format(fromM) +"-"+ df2.format(fromD) + "'"
				+" AND " + SightingsDB.KEY_DATE+ "<='" + df4.format(untilY) +"-"+ df2.format(untilM) +"-"+ df2.format(untilD) + "'";

		String query = "SELECT * FROM " 
				+ DATABASE_TABLE_SIGHTING
				+ " WHERE "
				+ clause
				+ " ORDER BY "
				+ SightingsDB.KEY_DATE + " ASC, "
				+ SightingsDB.KEY_TIME + " ASC";

		return db.rawQuery(query, null);
	}

	public void unUpload(Date dateFrom, Date dateUntil) {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df4 = new DecimalFormat("0000");
		Date vandaag = new Date();
		// The current moment is formatted to the minute and appended to each affected uuid below,
		// which marks the reset rows.
		String copyMoment = df2.format(vandaag.getYear())
				+"-"+df2.format(vandaag.getMonth()+1)
				+"-"+df2.format(vandaag.getDate())
				+" "+df2.format(vandaag.getHours())
				+":"+df2.format(vandaag.getMinutes());
		String firstDate = df4.format(dateFrom.getYear())+"-"+df2.format(dateFrom.getMonth()+1)+"-"+df2.format(dateFrom.getDate());
		String firstTime = df2.format(dateFrom.getHours())+":"+df2.format(dateFrom.getMinutes());
		String lastDate = df4.format(dateUntil.getYear())+"-"+df2.format(dateUntil.getMonth()+1)+"-"+df2.format(dateUntil.getDate());

		String lastTime = df2.format(dateUntil.getHours())+":"+df2.format(dateUntil.getMinutes());
		// Matches uploaded rows strictly between the two dates, plus rows on the first date at or
		// after its time, plus rows on the last date at or before its time. Times are zero-padded
		// "HH:mm", so "09:05" sorts before "10:00".
		String clause = "(" + KEY_UPLOAD + " = 1) AND ((" + SightingsDB.KEY_DATE + ">'" + firstDate + "' AND " + SightingsDB.KEY_DATE+ "<'" + lastDate + "')"
				+" OR (" + SightingsDB.KEY_DATE+ "='" + firstDate + "' AND " + SightingsDB.KEY_TIME+ ">='" + firstTime + "')"
				+" OR (" + SightingsDB.KEY_DATE+ "='" + lastDate + "' AND " + SightingsDB.KEY_TIME+ "<='" + lastTime + "'))";
		// Executed through rawQuery because the uuid update is an expression on the column itself,
		// which ContentValues cannot express.
		String query = "UPDATE " 
				+ DATABASE_TABLE_SIGHTING
				+ " SET "
				+ SightingsDB.KEY_UPLOAD + "=0, "
				+ SightingsDB.KEY_UUID + "=" + SightingsDB.KEY_UUID+" || 'gekopieerd "+copyMoment+"'"
				+ " WHERE "
				+ clause;

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst(); //hack voor execute
		cursor.close();
	}

	/**
	 * Resets one row to pending and gives it a new uuid from F.getUUID, so it is stored as a
	 * separate record from the one already uploaded.
	 */
	public void unUpload(int sightingID) {
		ContentValues args = new ContentValues();
		args.put(KEY_UPLOAD, 0);
		args.put(KEY_UUID, F.getUUID(ctx, 1, ""));
		String clause = KEY_ROWID + "=" + sightingID;
		db.update(DATABASE_TABLE_SIGHTING, args, clause, null);
	}

	/**
	 * Reads today's rows, one per pair of local species name and activity, and keeps at most limit
	 * of them. SQLite chooses which row represents each group, so the time shown for a group is
	 * not guaranteed to be its latest.
	 */
	public List<Sighting> lastSpecies(int limit) {
		List<Sighting> lastSpecies = new ArrayList<Sighting>();

		SpeciesDB speciesDB = new SpeciesDB(ctx).open();

		String query = "SELECT * FROM "+SightingsDB.DATABASE_TABLE_SIGHTING
				+" WHERE "+SightingsDB.KEY_DATE+"='"+Constants.df.format(F.vandaag())+"'"
				+" GROUP BY "+SightingsDB.KEY_SPECIESNAME_LOCAL+","+SightingsDB.KEY_ACTIVITYID
				+" ORDER BY "+SightingsDB.KEY_DATE+" DESC, "+SightingsDB.KEY_TIME+" DESC";
		Cursor cursor = db.rawQuery(query, null);
		// The size check stops reading once limit entries are collected. A limit of 0 or less
		// returns an empty list.
		while (cursor.moveToNext() && lastSpecies.size() < limit) {
			Sighting sighting = new Sighting(ctx,cursor);
			lastSpecies.add(sighting);
		}
		cursor.close();
		speciesDB.close();

		return lastSpecies;
	}

	/**
	 * Returns an empty string when the table has no rows.
	 */
	public String dateLastSighting() {
		String date = "";
		String query = "SELECT "+SightingsDB.KEY_DATE+" FROM " + DATABASE_TABLE_SIGHTING
				+" ORDER BY "+SightingsDB.KEY_DATE+" DESC, "+SightingsDB.KEY_TIME+" DESC LIMIT 1";
		Cursor cur = db.rawQuery(query,null);
		if (cur.moveToFirst()) {
			date = cur.getString(0);
		}
		cur.close();
		return date;
	}

	public boolean sightingExists(String uuid) {
		Cursor cursor = db.rawQuery("SELECT "+SightingsDB.KEY_ROWID+" FROM "+SightingsDB.DATABASE_TABLE_SIGHTING+" WHERE "+SightingsDB.KEY_UUID+" = ?", new String[] {String.valueOf(uuid)});
		boolean ok = cursor.moveToFirst();
		cursor.close();
		return ok;
	}

	public Cursor getSightingsForKml(Date date) {
		String clause = KEY_DATE+"='"+Constants.df.format(date)+"'";
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING + " WHERE " + clause;
		return db.rawQuery(query, null);
	}

	/**
	 * The increment is done inside SQL, so no read-modify-write is needed. As in unUpload, moving
	 * the cursor is what makes rawQuery run the statement.
	 */
	public void addOne(int dbID) {
		String sql = "UPDATE "+SightingsDB.DATABASE_TABLE_SIGHTING
				+" SET "+SightingsDB.KEY_NUMBER+"="+SightingsDB.KEY_NUMBER+"+1"
				+" WHERE "+SightingsDB.KEY_ROWID+"="+dbID;
		Cursor cur = db.rawQuery(sql, null);
		cur.moveToFirst();
		cur.close();
	}

	public Cursor getComposition(String uuid) {
		String[] str = {KEY_ROWID, KEY_NUMBER, KEY_GENDER, KEY_LIFESTAGEID, KEY_ACTIVITYID, KEY_ORDER};
		// Reads the composition parts for one uuid, in their stored order. Each part has its own
		// number, gender, life stage and activity.
		return db.query(DATABASE_TABLE_COMPOSITION, str, KEY_UUID +"=?", new String[] {uuid}, null, null, KEY_ORDER);
	}

	public void deleteComposition(String uuid) {
		db.delete(DATABASE_TABLE_COMPOSITION, KEY_UUID + "=?", new String[] {String.valueOf(uuid)});
	}

	public void insertComposition(String uuid, int aantal, String sex, int activity, int age, int order) {
		ContentValues args = new ContentValues();
		args.put(KEY_UUID, uuid);
		args.put(KEY_NUMBER, aantal);
		args.put(KEY_GENDER, sex);
		args.put(KEY_ACTIVITYID, activity);
		args.put(KEY_LIFESTAGEID, age);
		args.put(KEY_ORDER, order);
		db.insert(DATABASE_TABLE_COMPOSITION, null, args);
	}

	/**
	 * Adds up the number column over all composition parts that share the uuid.
	 */
	public int countGroupComposition(String uuid) {
		String sql = "SELECT sum(" + KEY_NUMBER + ") AS sum"
				+" FROM " + DATABASE_TABLE_COMPOSITION
				+" WHERE " + KEY_UUID + "=?";
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(uuid)});
		cursor.moveToFirst();
		int sum = cursor.getInt(0);
		cursor.close();
		return sum;
	}

	/**
	 * Takes the country of the most recent sighting and writes it to Settings only if no
	 * last-found ISO is stored yet, so an existing value is never overwritten. With an empty table
	 * the stored value stays empty.
	 */
	public void getSetLastISO() {
		String query = "SELECT " + KEY_ISO
				+ " FROM " + DATABASE_TABLE_SIGHTING
				+ " ORDER BY " + KEY_DATE + " DESC,"+KEY_TIME+" DESC";
		Cursor cursor = db.rawQuery(query, null);

		String lastFoundIso = "";
		if (cursor.moveToFirst()) {
			lastFoundIso = cursor.getString(cursor.getColumnIndex(KEY_ISO));
		}
		cursor.close();
		F.debugLog(ctx,"lastFoundIso: "+lastFoundIso);
		Settings settings = new Settings(ctx);
		if (settings.getLastFoundIso().isEmpty()) {
			settings.setLastFoundIso(lastFoundIso);
		}
	}

	/**
	 * Recomputes country codes from coordinates. With overwrite false, only rows whose code is not
	 * two characters long, or is 'XX', are checked. Changes are collected during the cursor pass
	 * and written afterwards, so the table is never updated while it is being read.
	 */
	public void recalcCountries(boolean overwrite, Handler h) {
		Map<Integer,String> isonNew = new HashMap<Integer,String>();

		CountryDB countrydb = new CountryDB(ctx).open(false);

		String clause = "";
		if (!overwrite) {
			clause = " WHERE LENGTH("+KEY_ISO+")!=2 OR "+KEY_ISO+"='XX'";
		}
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING+clause;

		Cursor cursor = db.rawQuery(query, null);
		int ii=0;
		while (cursor.moveToNext()) {
			Coordinate loc = new Coordinate(cursor.getDouble(cursor.getColumnIndex(KEY_LAT)),cursor.getDouble(cursor.getColumnIndex(KEY_LON)));
			String iso_old = cursor.getString(cursor.getColumnIndex(KEY_ISO));
			String iso_new = countrydb.getIso(loc,h);
			if (!iso_old.equals(iso_new)) {
				F.debugLog(ctx,"isoNew", iso_old+" -> "+iso_new);
				int id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
				isonNew.put(id, iso_new);
				// Only rows marked 'J' in the certain column are added to the life list under the
				// new country. The group id and species id are passed as they stand. These
				// additions happen right away and are not undone if the batch update later fails.
				if (cursor.getString(cursor.getColumnIndex(KEY_CERTAIN)).equals("J")) {
					int actid = cursor.getInt(cursor.getColumnIndex(KEY_GROUPID));
					int spid = cursor.getInt(cursor.getColumnIndex(KEY_SPECIESID));
					SpeciesDB speciesDB = new SpeciesDB(ctx).open(true);
					speciesDB.addToLifeList(actid,spid,iso_new,false);
					speciesDB.close();
				}
			}
			// Garbage collection is requested on rows 0, 10, 20 and so on of the pass.
			if (ii%10==0) {
				System.gc();
			}
			ii++;
		}
		cursor.close();
		countrydb.close();

		// All code changes go into one transaction. If any update throws, the transaction is not
		// marked successful and none of the new codes are kept.
		db.beginTransaction();
		try {
			for (Map.Entry<Integer,String> one:isonNew.entrySet()) {
				int id = one.getKey();
				String isoNew = one.getValue();
				ContentValues args = new ContentValues();
				args.put(KEY_ISO, isoNew);
				db.update(DATABASE_TABLE_SIGHTING, args, KEY_ROWID + "=" + id, null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			F.debugLog(ctx, "recalcCountries", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Single-row version of recalcCountries, looked up by uuid. It writes the new code at once and
	 * skips the life list. It returns the computed code, or an empty string when no row has that
	 * uuid.
	 */
	public String recalcCountry(String uuid) {
		String isoNew = "";

		CountryDB countrydb = new CountryDB(ctx).open(false);

		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING+" WHERE "+KEY_UUID+"=?";

		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(uuid)});
		if (cursor.moveToNext()) {
			Coordinate loc = new Coordinate(cursor.getDouble(cursor.getColumnIndex(KEY_LAT)),cursor.getDouble(cursor.getColumnIndex(KEY_LON)));
			String iso_old = cursor.getString(cursor.getColumnIndex(KEY_ISO));
			int id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
			isoNew = countrydb.getIso(loc,null);
			if (!iso_old.equals(isoNew)) {
				F.debugLog(ctx, "isoNew", iso_old + " -> " + isoNew);
				ContentValues args = new ContentValues();
				args.put(KEY_ISO, isoNew);
				db.update(DATABASE_TABLE_SIGHTING, args, KEY_ROWID + "=" + id, null);
			}
		}
		cursor.close();

		countrydb.close();
		return isoNew;
	}

	public Cursor getSightings(int group) {
		String query = "SELECT * FROM " + DATABASE_TABLE_SIGHTING+" WHERE "+KEY_SPECIESGROUPID+"="+group;
		return db.rawQuery(query,null);
	}

	/**
	 * Sets the species group of one row, for example when a row was saved with group 0.
	 */
	public void setSpeciesgroupId(int rowID, int groupID) {
		ContentValues args = new ContentValues();
		args.put(KEY_SPECIESGROUPID, groupID);
		db.update(DATABASE_TABLE_SIGHTING, args, KEY_ROWID + "=" + rowID, null);
	}

	/**
	 * Returns each language id that appears in the table, once per id.
	 */
	public Cursor getLanguages() {
		return db.rawQuery("SELECT DISTINCT("+KEY_LANGID+") FROM "+DATABASE_TABLE_SIGHTING,null);
	}

}
