/*
 * Builds an XML upload document from the sightings database and, optionally, from GPS tracks in
 * the track database. parse first resets the shared xml and numberOfSightings fields and writes a
 * header with language, program version and user details. It then adds a tracks section when GPS
 * data is wanted for a bulk upload, and one waarneming element per sighting row, with group lines
 * where a sighting has several composition rows. The addTag helpers format single child elements.
 * Callers read the result from the public fields after parse returns.
 */
package org.briletia.utilities;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;
import java.util.Objects;

import org.briletia.Constants;
import org.briletia.classes.Sighting;
import org.briletia.database.SightingsDB;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;

public class SightingsToXML {
	public StringBuilder xml = new StringBuilder();
	public int numberOfSightings = 0;
	/**
	 * A value of 0 selects every waiting sighting and allows the tracks section. Any other value
	 * selects only that sighting.
	 */
	private final int sightingId;

	public SightingsToXML(int sightingId) {
		this.sightingId = sightingId;
	}

	/**
	 * Builds the upload XML for the waiting sightings, or for the single sighting given at construction
	 */
	public void parse(Context ctx, int lang, String prog, String nr, String user, String pass, String email, boolean hWithGPSData) throws Exception {

		final Settings settings = new Settings(ctx);

		// Both fields are reset so that a second parse on the same instance starts a new document
		// instead of appending to the old one.
		xml = new StringBuilder();
		numberOfSightings = 0;

		xml.append("<waarnemingen>\n");
		xml.append("  <lang>" + lang + "</lang>\n");
		xml.append("  <species_codes>waarneming</species_codes>\n");
		xml.append("  <versie>\n");
		xml.append("    <prog>" + prog + "</prog>\n");
		xml.append("    <nr>" + nr + "</nr>\n");
		xml.append("  </versie>\n");
		xml.append("  <gebruiker>\n");
		// The encoded password is kept in a variable so the identical text can be masked in the
		// debug log at the end.
		final String passText = TextUtils.htmlEncode( String.valueOf(pass) );
		xml.append("    <naam>" + TextUtils.htmlEncode( String.valueOf(user) ) + "</naam>\n");
		xml.append("    <wachtwoord>" + passText + "</wachtwoord>\n");
		xml.append("  </gebruiker>\n");
		xml.append("  <email>" + TextUtils.htmlEncode( String.valueOf(email) ) + "</email>\n");

		// Tracks are written only for a bulk upload. When a single sightingId is given, they are
		// skipped even if hWithGPSData is true.
		if (hWithGPSData  &&  sightingId == 0) {
			int track_id = 0;
			StringBuilder tracksXml = new StringBuilder();
			Cursor cursor = null;
			TrackDB trackDb = null;
			try {
				trackDb = new TrackDB(ctx).open();
				tracksXml.append("  <tracks>\n");

				cursor = trackDb.getTransectsToUpload();
				while (cursor.moveToNext()) {
					Cursor countingCursor = null;
					Cursor coordinatesCursor = null;
					// Each track has its own try block, and trackXml is appended only at the end.
					// A failing track is therefore logged and left out entirely, and the loop
					// moves on to the next track.
					try {
						track_id = cursor.getInt( cursor.getColumnIndex("_id") );
						final StringBuilder trackXml = new StringBuilder();
						final String uuid = cursor.getString( cursor.getColumnIndex("uuid") );
						final Date dateStart = new Date( cursor.getLong( cursor.getColumnIndex("starttime") ) );
						final Date dateEnd = new Date( cursor.getLong( cursor.getColumnIndex("endtime") ) );

						trackXml.append("    <track>\n");
						trackXml.append("      <nr>" + track_id + "</nr>\n");
						trackXml.append("      <uuid>" + uuid + "</uuid>\n");
						trackXml.append("      <date_start>" + Constants.df.format(dateStart) + "</date_start>\n");
						trackXml.append("      <time_start>" + Constants.tfs.format(dateStart) + "</time_start>\n");
						trackXml.append("      <date_end>" + Constants.df.format(dateEnd) + "</date_end>\n");
						trackXml.append("      <time_end>" + Constants.tfs.format(dateEnd) + "</time_end>\n");
						trackXml.append("      <speciesgroups2>\n");

						countingCursor = trackDb.getCountings(track_id);
						while (countingCursor.moveToNext()) {
							trackXml.append("        <speciesgroup>\n");
							trackXml.append("          <id>" + countingCursor.getInt( countingCursor.getColumnIndex("speciesgroup_id") ) + "</id>\n");
							trackXml.append("          <all_species>" + countingCursor.getInt( countingCursor.getColumnIndex("all_species") ) + "</all_species>\n");
							trackXml.append("          <all_individuals>" + countingCursor.getInt( countingCursor.getColumnIndex("all_individuals") ) + "</all_individuals>\n");
							trackXml.append("          <notes>" + TextUtils.htmlEncode( Objects.toString( countingCursor.getString( countingCursor.getColumnIndex("notes") ), "" ) ) + "</notes>\n");
							trackXml.append("          <project_id>" + countingCursor.getInt( countingCursor.getColumnIndex("project_id") ) + "</project_id>\n");
							trackXml.append("        </speciesgroup>\n");
						}

						trackXml.append("      </speciesgroups2>\n");
						trackXml.append("      <coordinates>");

						final StringBuilder coords = new StringBuilder();
						coordinatesCursor = trackDb.getCoordinates(track_id);
						while (coordinatesCursor.moveToNext()) {
							// Each point is written as comma, column 1, space, column 0. For
							// example, rows (52.0, 5.1) and (52.1, 5.2) give ",5.1 52.0,5.2 52.1",
							// and substring(1) below cuts this to "5.1 52.0,5.2 52.1".
							coords.append(","
									+ coordinatesCursor.getDouble(1) + " "
									+ coordinatesCursor.getDouble(0));
						}
						// A track without points throws here, which drops only that track through
						// the inner catch.
						if (coords.length() == 0) {
							throw new Exception("no coordinates");
						}
						trackXml.append( coords.toString().substring(1) );
						trackXml.append("</coordinates>\n");
						trackXml.append("    </track>\n");
						tracksXml.append(trackXml);

					} catch (Exception e) { F.debugLog(ctx, "parse track " + track_id, e); }
					finally {
						if (countingCursor != null) countingCursor.close();
						if (coordinatesCursor != null) coordinatesCursor.close();
					}
				}

				tracksXml.append("  </tracks>\n");
			} catch (Exception e) {
				F.debugLog(ctx, "addTrackInfo", e);
				tracksXml = new StringBuilder();
			} finally {
				if (cursor != null) cursor.close();
				if (trackDb != null) trackDb.close();
			}

			xml.append(tracksXml);
		}

		final SightingsDB db = new SightingsDB(ctx).open();
		Cursor cursor;

		if (sightingId == 0) {
			// The bulk query passes the upload-uncertain setting as its second argument.
			cursor = db.sightingsCursor(false, settings.getUploadUncertain(), false);
		} else {
			cursor = db.singleSightingsCursor(sightingId);
		}
		// The finally block closes the sightings cursor and database even when a row throws.
		try {
		while (cursor.moveToNext()) {
			int session_id;
			numberOfSightings++;
			xml.append("  <waarneming>\n");
			xml.append(addTag(cursor, "uuid", "external_id"));
			xml.append(addTag(cursor, "datum"));
			// tijd is cut to at most 5 characters, so "14:32:10" is written as "14:32".
			xml.append(addTag(cursor, "tijd", 5));
			xml.append(addTag(cursor, "soortgroepid"));
			xml.append(addTag(cursor, "soortid"));
			xml.append(addTag(cursor, "aantal"));
			xml.append(addTag(cursor, "geslacht"));
			xml.append(addTag(cursor, "kleedid"));
			xml.append(addTag(cursor, "methodid", "method"));
			xml.append(addTag(cursor, "activiteitid"));
			xml.append(addTag(cursor, "bijzonderheden"));
			xml.append(addTag(cursor, "exoot"));
			xml.append(addTag(cursor, "zeker"));
			xml.append(addTag(cursor, "embargo"));
			xml.append(addTag(cursor, "embargodatum"));
			// vervagen is turned into 0 or 1 rather than copied as text.
			xml.append(addTag2Num(cursor, "vervagen" ));
			xml.append(addTag(cursor, "lat"));
			xml.append(addTag(cursor, "lon"));

			int accuracy = cursor.getInt( cursor.getColumnIndex("accuracy") );
			// The order of these checks matters: a stored 999 becomes 1000, then a stored 0
			// becomes 999. If the two checks were swapped, a stored 0 would end up as 1000.
			if (accuracy == 999) {
				accuracy = 1000;
			}
			if (accuracy == 0) {
				accuracy = 999;
			}
			// A negative accuracy aborts the whole parse. The cursor is closed here first, which
			// is why the finally checks isClosed before closing it.
			if (accuracy < 0) {
				final int id = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
				throw new Exception("Invalid accuracy in sighting: " + new Sighting(ctx, id, 1).toString());
			}

			xml.append(addTag("accuracy", accuracy ));
			xml.append(addTag(cursor, "soortnaam"));
			xml.append(addTag(cursor, "soortnaam_ws"));
			
			final double lat =cursor.getDouble( cursor.getColumnIndex("lat") ); 
			final double lon =cursor.getDouble( cursor.getColumnIndex("lon") ); 
			final double obsLat =cursor.getDouble( cursor.getColumnIndex("observer_lat") ); 
			final double obsLon =cursor.getDouble( cursor.getColumnIndex("observer_lon") );
			// observer_point is written only when the observer position is not 0,0 and differs
			// from the sighting's own lat/lon. It is written longitude first.
			if ( !(obsLat == 0 && obsLon == 0)) {
				if (lat != obsLat || lon != obsLon) {
					xml.append("    <observer_point>");
					xml.append(obsLon);
					xml.append(" ");
					xml.append(obsLat);
					xml.append("</observer_point>\n");
				}
			}

			if (hWithGPSData) {
				// The link is added only for a positive session whose track contains this species
				// group. The replace call turns the sessie_id element into track_id.
				session_id = cursor.getInt( cursor.getColumnIndex("sessie_id") );
				if (session_id > 0) {
					final int speciesgroup_id = cursor.getInt( cursor.getColumnIndex("soortgroepid") );
					final TrackDB trackDb = new TrackDB(ctx).open();
					if (trackDb.transectContainsSpeciesgroup(session_id, speciesgroup_id)) {
						xml.append(addTag(cursor, "sessie_id").replace("sessie", "track"));
					}
					trackDb.close();
				}
			}
			xml.append("    <telmethod>" + cursor.getString( cursor.getColumnIndex("countmethod") ) + "</telmethod>\n");
			final int hostId = cursor.getInt( cursor.getColumnIndex("hostid") );
			xml.append("    <waardplant>" + hostId + "</waardplant>\n");

			// A group block is added only when more than one composition row exists for this uuid.
			// Each row then becomes one group_line.
			if (db.countGroupComposition( cursor.getString(cursor.getColumnIndex("uuid")) ) > 1) {
				xml.append("    <group>\n");

				final Cursor composition = db.getComposition( cursor.getString(cursor.getColumnIndex("uuid")) );
				while (composition.moveToNext()) {
					xml.append("    <group_line>\n");
					xml.append("      <aantal>" + composition.getInt( composition.getColumnIndex("aantal")) + "</aantal>\n");
					xml.append("      <geslacht>" + composition.getString( composition.getColumnIndex("geslacht")) + "</geslacht>\n");
					xml.append("      <kleedid>" + composition.getInt( composition.getColumnIndex("kleedid")) + "</kleedid>\n");
					xml.append("      <activiteitid>" + composition.getInt( composition.getColumnIndex("activiteitid")) + "</activiteitid>\n");
					xml.append("    </group_line>\n");
				}

				xml.append("    </group>\n");
				composition.close();
			}

			xml.append("  </waarneming>\n");
		}
		// The closing root tag is written only when every row succeeded, because any exception
		// skips it.
		xml.append("</waarnemingen>");
		} finally {
			if (!cursor.isClosed()) cursor.close();
			db.close();
		}
		
		// the password is masked before logging
		F.debugLog(ctx, xml.toString().replace("<wachtwoord>" + passText + "</wachtwoord>", "<wachtwoord>***</wachtwoord>"));
	}

	/**
	 * Reads column field and writes it under elementName. A null or empty value gives an empty
	 * element; any other value is HTML-encoded.
	 */
	private String addTag(Cursor cs, String field, String elementName) {
		String tag = "    <" + elementName + ">";
		final String tmp = cs.getString(cs.getColumnIndex(field));
		tag += TextUtils.isEmpty(tmp) ? "" : TextUtils.htmlEncode( tmp );
		tag += "</" + elementName + ">\n";

		return tag;
	}

	/**
	 * Same as the three-argument form, with the column name also used as the element name.
	 */
	private String addTag(Cursor cs, String name) {
		String tag = "    <" + name + ">";
		final String tmp = cs.getString(cs.getColumnIndex(name));
		tag += TextUtils.isEmpty(tmp) ? "" : TextUtils.htmlEncode( tmp );
		tag += "</" + name + ">\n";

		return tag;
	}

	/**
	 * Writes an int value as is; no encoding is needed for a number.
	 */
	private String addTag(String name, int intValue) {
		return "    <" + name + ">" + intValue + "</" + name + ">\n";
	}

	/**
	 * Encodes the value, then keeps at most chars characters of it. Shorter values are written
	 * whole.
	 */
	private String addTag(Cursor cs, String name, int chars) {
		String tag = "    <" + name + ">";
		final String tmp = cs.getString(cs.getColumnIndex(name));
		final String value = TextUtils.isEmpty(tmp) ? "" : TextUtils.htmlEncode(tmp);
		tag += value.substring(0, Math.min(chars, value.length()));
		tag += "</" + name + ">\n";

		return tag;
	}

	/**
	 * Writes 0 when the column equals exactly "N" and 1 for any other value. The column must not
	 * be null, since compareTo is called on it.
	 */
	private String addTag2Num(Cursor cs, String name) {
		String tag = "    <" + name + ">";
		final String tmp = cs.getString(cs.getColumnIndex(name));
		tag += tmp.compareTo("N") == 0 ? "0" : "1";
		tag += "</" + name + ">\n";

		return tag;
	}
}
