/*
 * Serializes a list of observation ids into one XML document built in a StringBuilder: a fixed
 * header with program version and user credentials, then one waarneming element per id, loaded
 * through Observation and, for group compositions, queried from ObservationDB by its uuid. Most
 * fields pass through the addTag overloads, which indent, escape and format strings, ints, doubles
 * and booleans. The finished text is logged and returned, and a negative accuracy aborts the whole
 * build with an exception.
 */
package org.briletia.utilities;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import org.briletia.classes.Observation;
import org.briletia.database.ObservationDB;

public class ObservationsToXML4Sovon {

	public static String parse(Context ctx, String programName, String versionNumber, String username, String password, ArrayList<Integer> observations) throws Exception {
		
		StringBuilder ret = new StringBuilder();
		ret.append("<waarnemingen>" + "\n");
		ret.append("  " + "<lang>" + "1" + "</lang>" + "\n");
		ret.append("  " + "<species_codes>" + "waarneming" + "</species_codes>" + "\n");
		ret.append("  " + "<versie>" + "\n");
		ret.append(addTag("prog", programName));
		ret.append(addTag("nr", versionNumber));
		ret.append("  " + "</versie>" + "\n");

		ret.append("  " + "<gebruiker>" + "\n");
		ret.append(addTag("naam", username));
		ret.append(addTag("wachtwoord", password));
		ret.append("  " + "</gebruiker>" + "\n");

		ret.append("  " + "<email>" + "N" + "</email>" + "\n");
		
		// Each id is loaded on its own, so a repeated id gives a repeated element and an empty
		// list gives only the header and the closing tag.
		for (int observationId : observations) {
			Observation observation = new Observation(ctx, observationId);
			
			String uuid = observation.getUuid();
			
			ret.append("  " + "<waarneming>" + "\n");

			ret.append(addTag("external_id", uuid));

			ret.append(addTag("date", observation.getDate()));
			// The time is cut to its first five characters, e.g. "12:34:56" becomes "12:34".
			ret.append(addTag("time", observation.getTime(), 5));
			ret.append(addTag("species_group_id", observation.getSpeciesGroupId()));
			ret.append(addTag("species_id", observation.getSpecies().getSpeciesId()));
			ret.append(addTag("number", observation.getNumber()));
			ret.append(addTag("gender", observation.getGender().getGenderAbbreviation()));
			ret.append(addTag("life_stage_id", observation.getLifeStageId()));
			ret.append(addTag("method", observation.getMethodId()));
			ret.append(addTag("activity_id", observation.getActivityId()));
			ret.append(addTag("remarks", observation.getRemarks()));
			ret.append(addTag("is_escape", observation.isEscape()));
			ret.append(addTag("is_certain", observation.isCertain()));
			ret.append(addTag("has_embargo", observation.hasEmbargo()));
			ret.append(addTag("embargo_date", observation.getEmbargoDate()));
			ret.append(addTag("obscure", observation.isObscured()));
			ret.append(addTag("lat", observation.getLocation().getLatitude()));
			ret.append(addTag("lon", observation.getLocation().getLongitude()));
			
			// an accuracy of 999 is raised to 1000, an accuracy of 0 becomes 999
			int accuracy = (int)observation.getLocation().getAccuracy();
			// The order of these checks matters: 999 becomes 1000 first, then 0 becomes 999;
			// swapped, a 0 would end up as 1000. The int cast truncates, so an accuracy of 12.7 is
			// sent as 12.
			if (accuracy == 999) {
				accuracy++;
			}
			if (accuracy == 0) {
				accuracy = 999;
			}
			
			if (accuracy<0) {
				throw new Exception("Invalid accuracy in observation: " + observation);
			}
			ret.append(addTag("accuracy", accuracy));

			ret.append(addTag("species_name_local", observation.getSpecies().getNameLocal()));
			ret.append(addTag("species_name_scientific", observation.getSpecies().getNameScientific()));
			
			// add point of observer
			double waarneemLat = observation.getLocation().getLatitude();
			double waarneemLng = observation.getLocation().getLongitude();
			double observerLat = observation.getObserverLocation().getLatitude();
			double observerLng = observation.getObserverLocation().getLongitude();
			// The observer point is written only when the observer location is not exactly 0,0 and
			// differs from the observation location, as longitude then latitude separated by a
			// space, e.g. "4.9 52.3".
			if (observerLat!=0 || observerLng!=0) {
				if (waarneemLat!=observerLat || waarneemLng!=observerLng) {
					ret.append("    <observer_point>");
					ret.append(observerLng);
					ret.append(" ");
					ret.append(observerLat);
					ret.append("</observer_point>\n");
				}
			}
			
			ret.append("    " + "<telmethod>" + observation.getCountMethodId() + "</telmethod>" + "\n");
			ret.append("    " + "<waardplant>" + observation.getHostSpeciesId() + "</waardplant>" + "\n"); 
			
			ObservationDB observationDB = new ObservationDB(ctx);
			
			// A group block is written only when there is more than one composition row; each row
			// becomes one group_line, and getColumnIndexOrThrow throws if the cursor lacks any of
			// the four columns.
			if (observationDB.countGroupComposition(uuid) > 1) {
				ret.append("    " + "<group>" + "\n");

				Cursor observationPerGenderGroupCursor = observationDB.getComposition(uuid);
				
				while (observationPerGenderGroupCursor.moveToNext()) {
					ret.append("    " + "<group_line>" + "\n");
					ret.append("      " + "<aantal>" + observationPerGenderGroupCursor.getInt(observationPerGenderGroupCursor.getColumnIndexOrThrow("number")) + "</aantal>" + "\n");
					ret.append("      " + "<geslacht>" + observationPerGenderGroupCursor.getString(observationPerGenderGroupCursor.getColumnIndexOrThrow("gender")) + "</geslacht>" + "\n");
					ret.append("      " + "<kleedid>" + observationPerGenderGroupCursor.getInt(observationPerGenderGroupCursor.getColumnIndexOrThrow("life_stage_id")) + "</kleedid>" + "\n");
					ret.append("      " + "<activiteitid>" + observationPerGenderGroupCursor.getInt(observationPerGenderGroupCursor.getColumnIndexOrThrow("activity_id")) + "</activiteitid>" + "\n");
					ret.append("    " + "</group_line>" + "\n");
				}
				observationPerGenderGroupCursor.close();
				
				ret.append("    " + "</group>" + "\n");
			}
			
			ret.append("  " + "</waarneming>" + "\n");
		}
	
		ret.append("</waarnemingen>");

		// the password is masked in the log
		F.debugLog(ctx, "ObservationsToXML4Sovon", ret.toString().replace(addTag("wachtwoord", password), addTag("wachtwoord", "***")));
		return ret.toString();
	}

	private static String addTag(String tagName, String value) {
		return addTag(tagName, value, 0);
	}

	private static String addTag(String tagName, int value) {
		return addTag(tagName, Integer.toString(value), 0);
	}

	private static String addTag(String tagName, double value) {
		// Double.toString gives forms like "52.1", and scientific notation such as "1.0E-4" for
		// very small or very large magnitudes.
		return addTag(tagName, Double.toString(value), 0);
	}

	/**
	 * true is written as 1 and false as 0.
	 */
	private static String addTag(String tagName, boolean value) {
		
		String var = "0";
		if(value) {var = "1"; }
		return addTag(tagName, var, 0);
	}

	private static String addTag(String tagName, String value, int maxLength) {
 
		// Truncation applies only with a positive maxLength, so every other overload passes 0 and
		// never cuts; a null or empty value gives an empty element, and any other value is
		// HTML-escaped.
		if (maxLength > 0 && value != null && value.length() > maxLength) {
			value = value.substring(0, maxLength);
		}
		String ret = "    <" + tagName + ">" + (TextUtils.isEmpty(value) ? "" : TextUtils.htmlEncode(value)) + "</" + tagName + ">" + "\n";
        
		return ret;
	}
}
