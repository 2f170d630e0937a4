/*
 * Upgrades the app's SQLite databases step by step from an older schema version, and copies a
 * legacy "waarneming" observation database into the current observation and composition tables.
 * upgrade() runs inside one transaction and hands the database to the updater chosen by its name.
 * Each updater applies guarded steps of the form old_version < N, so an old database runs every
 * later step in ascending order. If a step throws or the name is unknown, DbHelperCreate.create
 * runs instead. The static conversion reports progress through showMessage, and both paths use
 * fixUuid to reduce uuid strings to 36 characters.
 */
package org.briletia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.Gender;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.utilities.F;

public class DbHelperUpdate {
	/**
	 * Value of Message.what for conversion progress; showMessage puts the string resource id in
	 * arg1 and the count, or -1, in arg2.
	 */
	public static final int MSG_CONVERT = 799;
	/**
	 * Read by every instance updater for logging, lookups and DbHelperCreate; upgrade replaces it
	 * with its own argument.
	 */
	Context ctx;

	public DbHelperUpdate(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Updates the given database from old_version to new_version. When the
	 * update fails or the database is unknown, the database is created anew.
	 */
	public void upgrade(Context ctx, SQLiteDatabase db, String db_table,
			int old_version, int new_version) {

		F.debugLog(ctx, "db updating " + db_table, true);
		// The updaters read the field and not the parameter, so this assignment must come before
		// the dispatch below.
		this.ctx = ctx;
		boolean db_update_needed = false;
		// Every step for one database shares this transaction; an exception skips
		// setTransactionSuccessful, so endTransaction rolls back all steps already applied.
		db.beginTransaction();
		try {
			F.debugLog(ctx, "Try to update " + db_table + " from version "
					+ old_version + " to version " + new_version, true);
			// Only these four names have an update path; any other name reaches the default
			// branch.
			switch (db_table) {
			case "tracks7":
				updateTrackDB(db, old_version);
				break;
			case "observation9":
				updateObservationDB(db, old_version);
				break;
			case "lookup9":
				updateLookUpDB(db, old_version);
				break;
			case "region9":
				updateRegionDB(db, old_version);
				break;
			default:
				F.debugLog(ctx, "Unknown database for update: " + db_table,
						true);
				// An unknown name throws nothing, so the empty transaction still commits and the
				// database is then created below.
				db_update_needed = true;
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			F.debugLog(ctx, "Error updating " + db_table, ex);
			db_update_needed = true;
		} finally {
			F.debugLog(ctx, "Transaction ended", true);
			db.endTransaction();
		}

		// Runs after endTransaction, so creation is not part of the transaction that was rolled
		// back.
		if (db_update_needed) {
			F.debugLog(ctx, "Database not updated, now creating: " + db_table,
					true);
			new DbHelperCreate(ctx).create(db, db_table);
		}
	}

	/**
	 * A database at version 56 runs all five blocks in order (57 through 61); one at version 60
	 * runs only the index block.
	 */
	private void updateRegionDB(SQLiteDatabase db, int old_version) {
		F.debugLog(ctx, "updateRegionDB " + old_version, true);
		if (old_version < 57) {
			db.execSQL("ALTER TABLE region_set_species ADD COLUMN is_alt_name integer");
			// The added column is null on existing rows; this sets them to 0.
			db.execSQL("UPDATE region_set_species SET is_alt_name=0");
		}

		if (old_version < 58) {
			DbHelperCreate helper = new DbHelperCreate(ctx);
			helper.createTableSpeechAlias(db);
		}

		// A database below 58 first gets speech_alias from the block above; this block drops it
		// and creates it again, so every path ends with the same table.
		if (old_version < 59) {
			db.execSQL("DROP TABLE speech_alias");
			DbHelperCreate helper = new DbHelperCreate(ctx);
			helper.createTableSpeechAlias(db);
		}

		// The key is the text concatenation of region_list_id and language_iso; a species row
		// survives only if the same concatenated value exists in region_set.
		if (old_version < 60) {
			db.execSQL("DELETE FROM region_set_species WHERE (region_list_id||language_iso) NOT IN "
					+ " (SELECT region_list_id||language_iso FROM region_set)");
		}

		if (old_version < 61) {
			DbHelperCreate helper = new DbHelperCreate(ctx);
			ArrayList<String> columns = new ArrayList<>(
					Collections.singletonList("sci_name"));
			// The false flag asks for a non-unique index on species.sci_name; the unique index on
			// observation.uuid below passes true.
			helper.createIndex(db, "species", false,
					columns);
		}
	}

	private void updateLookUpDB(SQLiteDatabase db, int old_version) {
		F.debugLog(ctx, "updateLookUpDB " + old_version, true);
		if (old_version < 6) {
			// No UPDATE follows, so existing lookup rows keep null in last_used.
			db.execSQL("ALTER TABLE lookup ADD COLUMN last_used integer");
		}
	}

	private void updateObservationDB(SQLiteDatabase db, int old_version) {
		F.debugLog(ctx, "updateObservationDB " + old_version, true);
		// Steps 9, 12, 13 and 14 follow; each one repeats its own query, so later steps see the
		// rows written by earlier ones.
		if (old_version < 9) {
			// Re-map activity, life stage and method ids of observations not
			// yet uploaded to the ones of the observation's species group

			class FixesClass {
				public int obsId;
				public int activityId;
				public int lifeStageId;
				public int methodId;

				FixesClass(int _obsId, int _activityId, int _lifeStageId,
						int _methodId) {
					obsId = _obsId;
					activityId = _activityId;
					lifeStageId = _lifeStageId;
					methodId = _methodId;
				}
			}

			ArrayList<FixesClass> fixes = new ArrayList<>();
			// Only observations not yet uploaded are re-mapped; uploaded rows keep their stored
			// ids.
			Cursor cursor = db.rawQuery("SELECT * FROM observation"
					+ " WHERE is_uploaded=0", null);

			while (cursor.moveToNext()) {

				int obsId = cursor.getInt(cursor
						.getColumnIndexOrThrow("_id"));

				int speciesGroup = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("species_group_id"));
				boolean do_fix = false;
				int activityId = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("activity_id"));

				Activity activity = Activity.getActivityById(ctx, activityId);
				// When the stored activity belongs to another group, its name is used to look up
				// the same-named activity in the observation's group.
				if (activity.getSpeciesGroupId() != speciesGroup) {
					// Find activity with correct species group
					String activityTxt = activity.getName();
					activity = Activity.getActivity(ctx, speciesGroup,
							activityTxt);
					activityId = activity.getActivityId();
					do_fix = true;
				}

				int lifeStageId = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("life_stage_id"));
				LifeStage lifeStage = LifeStage.getLifeStageById(ctx,
						lifeStageId);
				if (lifeStage.getSpeciesGroupId() != speciesGroup) {
					// Find life stage with correct species group
					String lifeStageTxt = lifeStage.getName();
					lifeStage = LifeStage.getLifeStage(ctx, speciesGroup,
							lifeStageTxt);
					lifeStageId = lifeStage.getLifeStageId();
					do_fix = true;
				}

				int methodId = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("method_id"));
				Method method = Method.getMethodById(ctx, methodId);
				if (method.getSpeciesGroupId() != speciesGroup) {
					// Find method with correct species group
					String methodTxt = method.getName();
					method = Method.getMethod(ctx, speciesGroup, methodTxt);
					methodId = method.getMethodId();
					do_fix = true;
				}

				// A row is queued if any of the three ids changed; all three are written, and an
				// unchanged id is written back with its read value.
				if (do_fix) {
					fixes.add(new FixesClass(obsId, activityId, lifeStageId,
							methodId));
				}
			}
			cursor.close();

			for (FixesClass fix : fixes) {
				ContentValues values = new ContentValues();
				values.put("activity_id",
						fix.activityId);
				values.put("life_stage_id",
						fix.lifeStageId);
				values.put("method_id",
						fix.methodId);
				// Matching by _id should hit one row; any other count is only logged, so the
				// transaction still commits.
				if (db.update("observation", values,
						"_id=" + fix.obsId,
						null) != 1) {
					F.debugLog(ctx, "Convert obs v9", "Failed to update");
				}
			}
		}

		if (old_version < 12) {
			// Repair transect uuids that are not 36 characters long
			ArrayList<String> transect_uuids = new ArrayList<>();
			Cursor cursor = db
					.rawQuery(
							"SELECT transect_uuid FROM observation"
									+ " WHERE is_uploaded=0 AND transect_uuid"
									+ " IS NOT NULL AND transect_uuid"
									+ "!=''", null);

			while (cursor.moveToNext()) {
				String transect_uuid = cursor.getString(0);
				// Only the length is checked, so every 36-character value is kept as it is; a
				// value shared by several observations is added once per row.
				if (transect_uuid.length() != 36) {
					transect_uuids.add(transect_uuid);
				}
			}
			cursor.close();

			for (String uuid : transect_uuids) {
				F.debugLog(ctx, "fix " + uuid, "to " + fixUuid(uuid));
				ContentValues values = new ContentValues();
				values.put(
						"transect_uuid",
						fixUuid(uuid));
				// The WHERE matches the old text, so every observation with that value is changed
				// at once, and a shared value returns a count above 1 that gets logged. A repeated
				// list entry then matches 0 rows. Example: "X_" plus 36 characters becomes those
				// 36 characters, and a 20-character value becomes "".
				if (db.update(
						"observation",
						values,
						"transect_uuid=?", new String[] { uuid }) != 1) {
					F.debugLog(ctx, "Convert obs v10", "Failed to update");
				}
			}
		}

		if (old_version < 13) {
			// Fill in the region list id of observations that have none
			ArrayList<String> species_list = new ArrayList<>();
			Cursor cursor = db.rawQuery("SELECT * FROM observation"
					+ " WHERE region_list_id=0", null);

			// Each row is packed as "uuid;group;country;language". A null country or language
			// becomes the text "null" through string concatenation.
			while (cursor.moveToNext()) {
				int speciesgroupId = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("species_group_id"));
				species_list
						.add(cursor
								.getString(cursor
										.getColumnIndexOrThrow("uuid"))
								+ ";"
								+ speciesgroupId
								+ ";"
								+ cursor.getString(cursor
										.getColumnIndexOrThrow("country_iso"))
								+ ";"
								+ cursor.getString(cursor
										.getColumnIndexOrThrow("language_iso")));
			}
			cursor.close();

			F.debugLog(ctx, "Update " + species_list.size() + " region sets",
					true);
			for (String species : species_list) {
				F.debugLog(ctx, "fix " + species);

				// The limit of -1 keeps trailing empty fields, so an empty language still gives
				// four elements.
				String[] speciesInfoArray = species.split(";", -1);

				String uuid = speciesInfoArray[0];
				int SpeciesGroup = F.toIntSafe(speciesInfoArray[1]);
				// The region set is chosen by the observation's own country, language and group.
				// If the lookup returns null, the call below throws, and upgrade catches it and
				// recreates the database.
				RegionSet speciesRegionSet = RegionSet
						.getRegionSetBySpeciesGroupId(ctx,
								speciesInfoArray[2], speciesInfoArray[3],
								SpeciesGroup);

				ContentValues values = new ContentValues();
				values.put(
						"region_list_id",
						speciesRegionSet.getRegionListId());

				if (db.update(
						"observation",
						values,
						"uuid=?", new String[] { uuid }) != 1) {
					F.debugLog(ctx, "Set region list for uuid " + uuid
							+ " failed to update", true);
				}
			}
		}

		if (old_version < 14) {
			// Give observations that share a uuid a new uuid, keeping the
			// first one of each uuid

			HashMap<String, ArrayList<Integer>> uuids = new HashMap<>();

			// Selects every row whose uuid occurs more than once, ordered by date then time; each
			// per-uuid id list is therefore earliest first. A null uuid never equals another uuid,
			// so null rows are not selected.
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM observation"
									+ " obs1 WHERE (SELECT count(*) FROM observation"
									+ " obs2 WHERE obs1.uuid"
									+ "= obs2.uuid"
									+ ") > 1 ORDER BY date"
									+ ", time",
							null);
			int count = 0;
			while (cursor.moveToNext()) {
				count++;

				int _id = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("_id"));
				String uuid = cursor
						.getString(cursor
								.getColumnIndexOrThrow("uuid"));

				ArrayList<Integer> _ids = uuids.containsKey(uuid) ? uuids
						.get(uuid) : new ArrayList<Integer>();
				_ids.add(_id);
				uuids.put(uuid, _ids);
			}
			cursor.close();

			// count includes the row kept for each uuid; three rows sharing one uuid count 3,
			// while only 2 are changed.
			F.debugLog(ctx, "Update " + count + " uuid's", true);

			// Set new uuid for all entries, except for one in the list
			for (Map.Entry<String, ArrayList<Integer>> entry : uuids
					.entrySet()) {
				ArrayList<Integer> _ids = entry.getValue();
				// Index 0, the earliest row, keeps its uuid. Example: rows dated day 1, 2 and 3
				// share uuid X, so the rows of day 2 and day 3 get new uuids.
				for (int i = 1; i < _ids.size(); i++) {
					int _id = _ids.get(i);
					F.debugLog(ctx, "fix " + _id);
					ContentValues values = new ContentValues();
					values.put(
							"uuid",
							F.getUUID());
					// A renamed observation is also marked as not uploaded.
					values.put(
							"is_uploaded",
							false);
					if (db.update("observation",
							values, "_id="
									+ _id, null) != 1) {
						F.debugLog(ctx, "Set uuid for id " + _id
								+ " failed to update", true);
					}
				}
			}

			// Create a unique index on uuid
			DbHelperCreate helper = new DbHelperCreate(ctx);
			ArrayList<String> columns = new ArrayList<>(
					Collections
							.singletonList("uuid"));
			helper.createIndex(db, "observation",
					true, columns);
		}
	}

	private void updateTrackDB(SQLiteDatabase db, int old_version) {

		// Unlike the other updaters, this one logs nothing on entry; steps 2 through 20 run in
		// ascending order.
		if (old_version < 2) {
			DbHelperCreate helper = new DbHelperCreate(ctx);
			helper.createTableSpeciesGroupCountings(db);
		}

		if (old_version < 3) {
			db.execSQL("ALTER TABLE transects"
					+ " ADD COLUMN transect_type text");
			// Existing transects get type 'T', and new rows come from the added column.
			db.execSQL("UPDATE transects"
					+ " SET transect_type='T'");
		}

		if (old_version < 8) {
			db.execSQL("ALTER TABLE transects"
					+ " ADD COLUMN uuid text");
			// Each transect gets its own value from F.getUUID, written by one UPDATE per row while
			// the cursor is still open.
			Cursor cursor = db.rawQuery("SELECT _id FROM transects", null);

			while (cursor.moveToNext()) {
				@SuppressWarnings("UnnecessaryLocalVariable")
				int transect_id = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("_id"));
				F.debugLog(ctx, "id = " + transect_id, false);
				db.execSQL("UPDATE transects"
						+ " SET uuid='" + F.getUUID()
						+ "' WHERE _id="
						+ transect_id);
			}
			cursor.close();
		}

		if (old_version < 10) {
			db.execSQL("ALTER TABLE counting"
					+ " ADD COLUMN notes text");
		}

		if (old_version < 11) {
			db.execSQL("ALTER TABLE counting"
					+ " ADD COLUMN project_id"
					+ " integer");
			db.execSQL("UPDATE counting"
					+ " SET project_id=0");
		}

		if (old_version < 14) {
			db.execSQL("ALTER TABLE transects"
					+ " ADD COLUMN notes text");
		}

		if (old_version < 16) {
			// If the column already exists, the failure is logged and the step goes on to fill it.
			try {
				db.execSQL("ALTER TABLE counting"
						+ " ADD COLUMN uuid text");
			} catch (Exception e) {
				F.debugLog(ctx, "Update counting, uuid already exists", e);
			}

			// Copies each transect's uuid onto its countings through transect_id. Errors are
			// logged and swallowed, so later steps still run and the transaction can commit.
			try {
				Cursor cursor = db.rawQuery("SELECT * FROM transects", null);

				while (cursor.moveToNext()) {
					int transect_id = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("_id"));
					String uuid = cursor
							.getString(cursor
									.getColumnIndexOrThrow("uuid"));
					F.debugLog(ctx, "transect_id = " + transect_id, false);
					F.debugLog(ctx, "uuid = " + uuid, false);
					db.execSQL("UPDATE counting"
							+ " SET uuid='" + uuid
							+ "' WHERE transect_id="
							+ transect_id);
				}
				cursor.close();

			} catch (Exception ex) {
				F.debugLog(ctx, "Convert tracks 16", ex);
			}
		}

		// The ADD COLUMN failure and the copy failure are caught separately, so a column that
		// already exists does not stop the copy.
		if (old_version < 19) {
			try {
				db.execSQL("ALTER TABLE counting"
						+ " ADD COLUMN speciesgroup_id"
						+ " integer");

			} catch (Exception ex) {
				F.debugLog(ctx, "Update counting 18a", ex);
			}
			try {
				Cursor cursor = db.rawQuery("SELECT * FROM counting", null);

				while (cursor.moveToNext()) {
					int speciesgroupId = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("species_group_id"));
					String uuid = cursor
							.getString(cursor
									.getColumnIndexOrThrow("uuid"));
					F.debugLog(ctx, "species_group_id = " + speciesgroupId,
							false);
					F.debugLog(ctx, "uuid = " + uuid, false);

					// The WHERE matches the row's own group id and uuid, so each row receives its
					// own species_group_id; rows sharing both values are written once per row with
					// the same value.
					db.execSQL("UPDATE counting"
							+ " SET speciesgroup_id"
							+ "=" + speciesgroupId + " WHERE species_group_id="
							+ speciesgroupId + " AND uuid='"
							+ uuid + "'");
				}
				cursor.close();
			} catch (Exception ex) {
				F.debugLog(ctx, "Update counting 18b", ex);
			}
		}

		if (old_version < 20) {
			// Repair uuids that are not 36 characters long

			// First update transects

			ArrayList<String> uuids = new ArrayList<>();
			// Only transects not yet uploaded are repaired; uploaded ones keep their uuid.
			Cursor cursor = db.rawQuery("SELECT uuid FROM transects"
					+ " WHERE upload=0", null);

			while (cursor.moveToNext()) {
				String uuid = cursor.getString(0);
				if (uuid.length() != 36) {
					uuids.add(uuid);
				}
			}
			cursor.close();

			// The same values replace the old uuid in counting, which step 16 filled from
			// transects, so countings keep matching their transect. Several countings for one
			// transect return a count above 1, which is logged.
			for (String uuid : uuids) {
				ContentValues values = new ContentValues();
				values.put("uuid", fixUuid(uuid));
				if (db.update("transects", values,
						"uuid=?", new String[] { uuid }) != 1) {
					F.debugLog(ctx, "Convert transect v20", "Failed to update");
				}

				// Also update the counting
				if (db.update("counting", values,
						"uuid=?", new String[] { uuid }) != 1) {
					F.debugLog(ctx, "Convert counting v20", "Failed to update");
				}
			}
		}
	}

	/**
	 * Converts a taal (language) id to an ISO language code
	 */

	@SuppressWarnings("SameReturnValue")
	private static String taalId2Iso(int taalId) {
		// An id without a case returns "". For example 18, 20, 21 and 45 are not mapped, and the
		// empty code is then used as the language for region-set lookups.
		switch (taalId) {
		case 1:
			return "nl";
		case 2:
			return "en";
		case 3:
			return "fr";
		case 4:
			return "de";
		case 5:
			return "da";
		case 6:
			return "it";
		case 7:
			return "ru";
		case 8:
			return "fy"; // Frysk
		case 9:
			return "sv";
		case 10:
			return "es";
		case 11:
			return "sl";
		case 12:
			return "pt";
		case 13:
			return "ua";
		case 14:
			return "ar";
		case 15:
			return "fa";
		case 16:
			return "ee";
		case 17:
			return "pl";
		case 19:
			return "th";
		case 22:
			return "cs";
		case 23:
			return "he";
		case 24:
			return "gr";
		case 25:
			return "be";
		case 26:
			return "sq";
		case 27:
			return "ro";
		case 28:
			return "lv";
		case 29:
			return "hu";
		case 30:
			return "ka";
		case 31:
			return "am";
		case 32:
			return "is";
		case 33:
			return "ca";
		case 34:
			return "nb";
		case 35:
			return "bg";
		case 36:
			return "zh";
		case 37:
			return "ja";
		case 38:
			return "fi";
		case 39:
			return "tr";
		case 40:
			return "af";
		case 41:
			return "hr";
		case 42:
			return "lt";
		case 43:
			return "az";
		case 44:
			return "hy";
		case 46:
			return "mk";
		case 47:
			return "sr";
		case 48:
			return "bs";
		case 50:
			return "gl";
		case 51:
			return "gn";
		case 52:
			return "eu";
		case 59:
			return "pap-aw";
		case 60:
			return "pap-cw";
		default:
			return "";
		}
	}


	/**
	 * Convert waarneming database into observation database
	 */
	
	public static void convertObservationsDatabase(
			SQLiteDatabase observationsDatabase, Context ctx, Handler handler) {

		// Runs in three phases: remove duplicate uuids already in the observation table, locate
		// the legacy file, then import observations and compositions. Each phase's result is
		// reported through showMessage.
		F.debugLog(ctx, "convertObservationsDatabase", true);

		// Cleanup duplicates in observationsDatabase
		ArrayList<String> uuids = new ArrayList<>();
		// The first row read for each uuid is kept, and later rows with the same uuid are deleted
		// while the cursor is open. No ORDER BY is given, so the kept row is the first the query
		// returns. The uuids list also serves as the skip list for the import below.
		Cursor cursor = observationsDatabase
				.rawQuery("SELECT * FROM observation", null);

		while (cursor.moveToNext()) {
			String uuid = cursor
					.getString(cursor
							.getColumnIndexOrThrow("uuid"));

			if (uuids.contains(uuid)) {
				int id = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("_id"));
				observationsDatabase.delete("observation",
						"_id=" + id, null);
			} else {
				uuids.add(uuid);
			}
		}
		cursor.close();

		// Look for the old waarneming database in the database folder
		File dbParentFolder = ctx.getDatabasePath("region9")
				.getParentFile();
		if (dbParentFolder == null) {
			F.debugLog(ctx,
					"convertObservationsDatabase: no databasePath", true);
			showMessage(ctx, handler, R.string.ERROR);
			return;
		}
		File[] files = dbParentFolder.listFiles();

		if (files == null) {
			F.debugLog(ctx, "convertObservationsDatabase: no databases", true);
			showMessage(ctx, handler, R.string.ERROR);
			return;
		}

		boolean does_exist = false;

		for (File file : files) {
			String filename = file.toString();
			// Only a file whose path ends in exactly "/waarneming" matches; a companion such as
			// "waarneming-journal" does not.
			if (filename.endsWith("/waarneming")) {
				F.debugLog(ctx, "convertObservationsDatabase, Database waarneming does exist!", true);
				does_exist = true;
			}
		}

		if (!does_exist) {
			// Without a legacy file, the conversion is reported as done with a count of 0 and
			// nothing is opened.
			showMessage(ctx, handler, R.string.OBSERVATIONS_CONVERTED, 0);
			return;
		}

		// Database exists, show message
		showMessage(ctx, handler, R.string.CONVERTING_OLD_OBSERVATIONS);
		showMessage(ctx, handler, R.string.PLEASE_WAIT);

		int ctr = 0;
		// The file was just seen in the folder, so this opens the existing database; the finally
		// block below closes it on every exit.
		SQLiteDatabase waarnemingDB = SQLiteDatabase.openOrCreateDatabase(
				ctx.getDatabasePath("waarneming"), null);
		try {

		// Compile transects
		TrackDB trackDB = new TrackDB(ctx);

		cursor = waarnemingDB.rawQuery("SELECT * FROM waarneming", null);
		while (cursor.moveToNext()) {

			// The legacy uuid is passed through fixUuid before the skip check, so "X_" plus 36
			// characters matches an observation stored with just those 36 characters.
			String uuid = fixUuid(cursor
					.getString(cursor
							.getColumnIndexOrThrow("uuid")));

			// Do not import if observation is already imported
			if (uuids.contains(uuid)) continue;

			// Rows imported in this loop are not added to uuids; ctr counts every row not skipped,
			// whether or not its insert succeeds.
			ctr++;

			double accuracy = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("accuracy"));
			int activity_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("activiteitid")));
			boolean is_certain = string2boolean(cursor.getString(cursor
					.getColumnIndexOrThrow("zeker")));
			int countmethod = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("countmethod")));
			String date = cursor
					.getString(cursor
							.getColumnIndexOrThrow("datum"));
			boolean has_embargo = string2boolean(cursor.getString(cursor
					.getColumnIndexOrThrow("embargo")));
			String embargo_date = cursor.getString(cursor
					.getColumnIndexOrThrow("embargodatum"));
			boolean is_escape = string2boolean(cursor.getString(cursor
					.getColumnIndexOrThrow("exoot")));
			String gender = cursor
					.getString(cursor
							.getColumnIndexOrThrow("geslacht"));
			String country_iso = cursor
					.getString(cursor
							.getColumnIndexOrThrow("country"));
			double lat = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("lat"));
			double lon = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("lon"));
			int life_stage_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("kleedid")));
			String location_name = cursor
					.getString(cursor
							.getColumnIndexOrThrow("location_name"));
			int method_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("methodid")));
			int month = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("month")));
			int number = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("aantal")));
			boolean obscure = string2boolean(cursor.getString(cursor
					.getColumnIndexOrThrow("vervagen")));
			double observer_accuracy = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("observer_accuracy"));
			double observer_lat = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("observer_lat"));
			double observer_lon = cursor
					.getDouble(cursor
							.getColumnIndexOrThrow("observer_lon"));
			String remarks = cursor.getString(cursor
					.getColumnIndexOrThrow("bijzonderheden"));

			int species_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("soortid")));
			String species_name_local = cursor
					.getString(cursor
							.getColumnIndexOrThrow("soortnaam"));
			String species_name_scientific = cursor
					.getString(cursor
							.getColumnIndexOrThrow("soortnaam_ws"));
			String time = cursor
					.getString(cursor
							.getColumnIndexOrThrow("tijd"));
			// Only an upload value of exactly 1 counts as uploaded.
			boolean is_uploaded = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("upload"))) == 1;
			String year = cursor
					.getString(cursor
							.getColumnIndexOrThrow("year"));
			int host_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("hostid")));

			int taalId = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("taalid")));
			String language_iso = taalId2Iso(taalId);

			int speciesgroup_id = Species.getSpeciesGroupId(ctx, species_id);

			RegionSet speciesRegionSet = RegionSet
					.getRegionSetBySpeciesGroupId(ctx, country_iso,
							language_iso, speciesgroup_id);

			// Ids that are not valid for the species group are replaced by that group's defaults.
			// Compositions below copy their ids without this check.
			if (!Activity.isValid(ctx, speciesgroup_id, activity_id)) {
				// Fall back to the default activity
				activity_id = Activity.getDefaultActivity(ctx,
						speciesgroup_id, true, false, 0).getActivityId();
			}

			if (!LifeStage.isValid(ctx, speciesgroup_id, life_stage_id)) {
				// Fall back to the default life stage
				life_stage_id = LifeStage.getDefaultLifeStage(ctx,
						speciesgroup_id, true).getLifeStageId();
			}

			if (!Method.isValid(ctx, speciesgroup_id, method_id)) {
				// Fall back to the default method
				method_id = Method.getDefaultMethod(ctx, speciesgroup_id, true)
						.getMethodId();
			}

			// Lookup type 3 holds the count methods
			if (!Lookup.isValid(ctx, 3, countmethod)) {
				// Take default
				countmethod = F.toIntSafe(Lookup.getDefaultLookup(ctx,
						3,
						speciesgroup_id).getId());
			}

			// Get transect uuid

			int transect_id = F.toIntSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("sessie_id")));
			String transect_uuid = fixUuid(trackDB.getTransectUuid(transect_id));

			Gender genderLookup = new Gender(ctx, gender);

			// This runs after the species region-set lookup, so only the host lookup below sees
			// the replaced value.
			if (country_iso == null || country_iso.length() != 2) {
				country_iso = "LOCATION_HAS_NO_ISO";
			}

			int host_species_group = Species.getSpeciesGroupId(ctx,
					host_id);
			RegionSet hostRegionSet = RegionSet
					.getRegionSetBySpeciesGroupId(ctx, country_iso,
							language_iso, host_species_group);
			// Without a host (id 0) there is no region set; like Observation.getHostRegionSet, the
			// all-species set stands in.
			if (hostRegionSet == null) hostRegionSet = RegionSet.allSpeciesRegionset(ctx);

			// Booleans put here are stored by SQLite as 1 or 0; host_language_iso reuses the
			// observation's language code.
			ContentValues values = new ContentValues();
			values.put(
					"accuracy",
					accuracy);
			values.put(
					"activity_id",
					activity_id);
			values.put(
					"countmethod_id",
					countmethod);
			values.put(
					"country_iso",
					country_iso);
			values.put(
					"date",
					date);
			values.put(
					"embargo_date",
					embargo_date);
			values.put(
					"gender",
					genderLookup.getGenderAbbreviation());
			values.put(
					"has_embargo",
					has_embargo);
			values.put(
					"host_language_iso",
					language_iso);
			values.put(
					"host_region_list_id",
					hostRegionSet.getRegionListId());
			values.put(
					"host_species_id",
					host_id);
			values.put(
					"is_certain",
					is_certain);
			values.put(
					"is_escape",
					is_escape);
			values.put(
					"is_uploaded",
					is_uploaded);
			values.put(
					"language_iso",
					language_iso);
			values.put(
					"lat", lat);
			values.put(
					"life_stage_id",
					life_stage_id);
			values.put(
					"location_name",
					location_name);
			values.put(
					"lon",
					lon);
			values.put(
					"method_id",
					method_id);
			values.put(
					"month", month);
			values.put(
					"number", number);
			values.put(
					"obscure", obscure);
			values.put(
					"observer_accuracy",
					observer_accuracy);
			values.put(
					"observer_lat",
					observer_lat);
			values.put(
					"observer_lon",
					observer_lon);
			values.put(
					"region_list_id",
					speciesRegionSet.getRegionListId());
			values.put(
					"remarks",
					remarks);
			values.put(
					"species_group_id",
					speciesgroup_id);
			values.put(
					"species_id",
					species_id);
			values.put(
					"species_name_local",
					species_name_local);
			values.put(
					"species_name_scientific",
					species_name_scientific);
			values.put(
					"time", time);
			values.put(
					"transect_uuid",
					transect_uuid);
			values.put(
					"uuid",
					uuid);
			values.put(
					"year", year);

			// insert returns -1 on failure; the row is only logged and the loop goes on.
			if (observationsDatabase.insert(
					"observation", null, values) < 0) {
				F.debugLog(ctx, "inserting observation FAILED", true);
			}
		}
		cursor.close();

		// Observations are reported before the composition phase starts, so the count appears even
		// if a later phase throws.
		showMessage(ctx, handler, R.string.OBSERVATIONS_CONVERTED, ctr);

		// Now convert compositions
		F.debugLog(ctx, "Converting composition", true);

		// Every samenstelling row is read with no uuid skip, and each row has its own try, so one
		// bad row is logged and the loop continues. ctr2 counts every row read, including failed
		// ones.
		Cursor cursorComposition = waarnemingDB.rawQuery(
				"SELECT * FROM samenstelling", null);
		int ctr2 = 0;
		while (cursorComposition.moveToNext()) {
			ctr2++;
			try {
				String uuid = fixUuid(cursorComposition.getString(cursorComposition
						.getColumnIndexOrThrow("uuid")));
				int number = F.toIntSafe(cursorComposition.getString(cursorComposition
						.getColumnIndexOrThrow("aantal")));
				String gender = cursorComposition
						.getString(cursorComposition
								.getColumnIndexOrThrow("geslacht"));
				int lifestage_id = F.toIntSafe(cursorComposition.getString(cursorComposition
						.getColumnIndexOrThrow("kleedid")));
				int activity_id = F.toIntSafe(cursorComposition.getString(cursorComposition
						.getColumnIndexOrThrow("activiteitid")));

				Gender gend = new Gender(ctx, gender);

				ContentValues values = new ContentValues();
				values.put(
						"uuid",
						uuid);
				values.put(
						"number", number);
				values.put(
						"gender",
						gend.getGenderAbbreviation());
				values.put(
						"life_stage_id",
						lifestage_id);
				values.put(
						"activity_id",
						activity_id);

				if (observationsDatabase.insert("composition",
						null, values) < 0) {
					F.debugLog(ctx, "inserting composition FAILED", true);
				}
			} catch (Exception ex) {
				F.debugLog(ctx, "Converting composition", ex);
			}
		}

		cursorComposition.close();

		showMessage(ctx, handler, R.string.COMPOSITIONS_CONVERTED, ctr2);
		} finally {
			// Closes the legacy database however the import ends. The file is not removed here, so
			// on a later call observations already present are skipped through the uuid check.
			waarnemingDB.close();
		}
	}

	private static void showMessage(Context ctx, Handler handler,
			int messageInt) {
		// -1 marks "no number", so the message shows the resource text alone.
		showMessage(ctx, handler, messageInt, -1);
	}

	private static void showMessage(Context ctx, Handler handler,
			int messageInt, int number) {
		// With number 5 and text "observations converted" the message is "5 observations
		// converted"; 0 still gets the prefix "0 ".
		String numberString = number == -1 ? "" : String.valueOf(number) + " ";
		String message = numberString + ctx.getString(messageInt);
		F.debugLog(ctx, "convertObservationsDatabase: " + message, true);
		// Without a handler, a toast is shown directly. With a handler, the receiver gets the
		// resource id and the number rather than the built text.
		if (handler == null) {
			F.myToast(ctx, message, Toast.LENGTH_LONG);
		} else {
			Message msg = new Message();
			msg.what = MSG_CONVERT;
			msg.arg1 = messageInt;
			msg.arg2 = number;
			handler.sendMessage(msg);
		}
	}

	private static boolean string2boolean(String str) {
		// Only the exact uppercase "J" or "Y" yields true; null, lowercase and every other value
		// yield false.
		return "J".equals(str) || "Y".equals(str);
	}
	
	/* Returns a 36 character uuid as is. For a longer one containing '_',
	 * the part after the last '_' is returned when it is 36 characters long.
	 * Otherwise an empty string is returned.
	 * */

	public static String fixUuid(String in) {
		// Examples: a 36-character value is returned unchanged; "A_" plus 36 characters (38 in
		// all) returns the 36; "A_B_" plus 35 characters returns ""; 40 characters without '_'
		// return "". A null input throws on length(), and callers store an empty result as it is.
		if (in.length() < 36) {
			return "";
		}

		if (in.length() == 36) {
			return in;
		}

		if (in.length() > 36 && in.contains("_")) {
			String end_part = in.substring(in.lastIndexOf('_')+1);
			if (end_part.length() == 36) {
				return end_part;
			} else {
				return "";
			}
		} else {
			return "";
		}
	};
}
