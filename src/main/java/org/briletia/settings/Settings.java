/*
 * Keeps the app's user settings in one private SharedPreferences file, with a typed getter and
 * setter for each setting. Every key and most defaults are string resources looked up through the
 * Context at call time. Many numbers are stored as strings and parsed on read, and
 * per-species-group settings put the group id and "_" in front of a shared key. Most setters open
 * their own editor and call apply, so each write is asynchronous and writes only the keys it
 * touches. A few methods do more than read or write: restoring the last region set, fetching a
 * login token over the network, limiting how often the environment view is used, and migrating the
 * start-screen choice.
 */
package org.briletia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.InternetClass;
import org.briletia.classes.RegionSet;
import org.briletia.classes.SpeciesGroup;
import org.briletia.utilities.F;

/**
 * Holds no cached values, so every getter reads the preferences again and sees any write made
 * through another Settings object on the same file.
 */
public class Settings {

    /**
     * Name of the private file that every instance method uses; getAllSettingsExceptEmail opens
     * the default preferences through PreferenceManager instead of this name.
     */
    public static final String SETTINGS = "org.briletia_preferences";
    /**
     * Shared handle to the preferences file; a value must be read with the same typed getter it
     * was written with, or SharedPreferences throws ClassCastException, so each key below keeps
     * one storage type.
     */
    private final SharedPreferences settings;
    /**
     * Used to resolve key and default strings from resources, and handed on to RegionSet,
     * InternetClass and F calls that need a Context.
     */
    private final Context ctx;

    public Settings(Context ctx) {
        // MODE_PRIVATE limits the file to this app.
        settings = ctx.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);
        this.ctx = ctx;
    }

    private String getResourceString(int id) {
        return ctx.getString(id);
    }

    /**
     * Parses a resource string with Boolean.parseBoolean, so only "true" in any letter case gives
     * true; any other text, including an empty string, gives false.
     */
    private boolean getBool(int resourceId) {
        String str = ctx.getString(resourceId);
        return Boolean.parseBoolean(str);
    }

    /**
     * Tri-state read of a flag stored as text: "true" gives true, "false" gives false, and a
     * missing key, the literal "null" or any other text gives null, so callers must handle null.
     */
    public Boolean getBooleanSetting(int textResource) {
        String s = getResourceString(textResource);
        String s2 = settings.getString(s, null);
        if (s2 == null) {
            return null;
        }
        switch (s2) {
            case "true":
                return true;
            case "false":
                return false;
            default:
                return null;
        }
    }

    /**
     * Writes the flag as text, not as a boolean, so getBooleanSetting can read it back; null is
     * stored as the string "null", which the getter's default branch turns back into null. Reading
     * such a key with getBoolean would throw.
     */
    public void setBooleanSetting(int textResource, Boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = "null";
        if (b != null) {
            if (b) {
                s = "true";
            } else {
                s = "false";
            }
        }
        String s2 = getResourceString(textResource);
        editor.putString(s2, s);
        editor.apply();
    }

    /**
     * Restores the region set stored by hash, falling back in steps so that a usable RegionSet is
     * always returned, assuming RegionSet.getRegionSets yields at least one entry whenever it is
     * needed.
     */
    public RegionSet getLastUsedRegionSet(int type) {

        int resource = R.string.last_used_region_set_key;
        int resource2 = R.string.last_used_region_set_def;
        // Type 4 switches both the key and its default to the host variants; every other type uses
        // the general pair, as setLastUsedRegionSet does.
        if (type == 4) {
            resource = R.string.last_used_host_region_set_key;
            resource2 = R.string.last_used_host_region_set_def;
        }
        String s = getResourceString(resource);
        String s2 = getResourceString(resource2);
        String regionset = settings.getString(s, s2);
        RegionSet rs;
        // Nothing stored yet: take the first region set from the list.
        if (regionset.isEmpty()) {
            rs = RegionSet.getRegionSets(ctx).get(0);
        } else {
            // An unknown hash gives null and a failed lookup throws; both cases end with a newly
            // constructed RegionSet.
            try {
                rs = RegionSet.getRegionSetByHash(ctx, regionset);
                if (rs==null) {
                    rs=new RegionSet(ctx);
                }

            } catch (Exception ex) {
                rs = new RegionSet(ctx);
            }
        }
        // A region list id of 0 counts as unusable, for example a new RegionSet from the fallbacks
        // above; the first listed set replaces it when the list is not empty.
        if (rs.getRegionListId() == 0) {
            if (RegionSet.getRegionSets(ctx).size() > 0) {
                rs = RegionSet.getRegionSets(ctx).get(0);
            }
        }
        return rs;
    }

    /**
     * Stores only the region set's hash, which getLastUsedRegionSet passes to
     * RegionSet.getRegionSetByHash; the type rule matches the getter, with 4 selecting the host
     * key.
     */
    public void setLastUsedRegionSet(RegionSet rs, int type) {
        F.debugLog(ctx,"setLastUsedRegionSet", rs.toString());

        SharedPreferences.Editor editor = settings.edit();
        int resource = R.string.last_used_region_set_key;
        if (type == 4) {
            resource = R.string.last_used_host_region_set_key;
        }
        String s = getResourceString(resource);
        editor.putString(s, rs.getHash());
        editor.apply();
    }

    /**
     * Per-group key is the group id, "_" and the rarity resource key, so for group 7 the stored
     * key starts with "7_". The value is kept as a string, which setDefaultsForSpeciesGroups
     * writes.
     */
    public int getMaxRarity(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.rarity_key);
        String s2 = getResourceString(R.string.rarity_def);
        String s3 = settings.getString(s, s2);
        return F.toIntSafe(s3);
    }

    /**
     * Stored as a string under the group prefix with "0" as the default. speciesGroupsAlreadySet
     * looks for this key's suffix to decide whether group settings exist.
     */
    public int getDefaultActivityId(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_activity_key);
        return F.toIntSafe(settings.getString(s, "0"));
    }

    public void setDefaultActivityId(int speciesGroupId, int id) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_activity_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(s, Integer.toString(id));
        editor.apply();
    }

    public int getDefaultLifeStageId(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_life_stage_key);
        return F.toIntSafe(settings.getString(s, "0"));
    }

    public void setDefaultLifeStageId(int speciesGroupId, int id) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_life_stage_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(s, Integer.toString(id));
        editor.apply();
    }

    public int getDefaultMethodId(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_method_key);
        return F.toIntSafe(settings.getString(s, "0"));
    }

    public void setDefaultMethodId(int speciesGroupId, int id) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_method_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(s, Integer.toString(id));
        editor.apply();
    }

    /**
     * The default is "1" rather than the "0" used by the other default ids.
     */
    public int getDefaultCountMethodId(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.default_countmethod_key);
        return F.toIntSafe(settings.getString(s, "1"));
    }

    /**
     * Group id 0 always gives true without reading storage; any other group reads a boolean flag
     * that defaults to true when missing. The next six flags follow the same pattern.
     */
    public boolean useExotic(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_exotic_key);
        return settings.getBoolean(s, true);
    }

    public boolean useHybrids(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_hybrids_key);
        return settings.getBoolean(s, true);
    }

    public boolean useMultiSpecies(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_multispecies_key);
        return settings.getBoolean(s, true);
    }

    public boolean useSynonyms(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_synonyms_key);
        return settings.getBoolean(s, true);
    }

    public boolean useVariants(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_variants_key);
        return settings.getBoolean(s, true);
    }

    public boolean useSubspecies(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_subspecies_key);
        return settings.getBoolean(s, true);
    }

    /**
     * setDefaultsForSpeciesGroups does not write this flag, so it stays at the true fallback until
     * setUseAlternativeNames is called.
     */
    public boolean useAlternativeNames(int speciesGroupId) {
        if (speciesGroupId == 0) {
            return true;
        }
        String s = speciesGroupId + "_" + getResourceString(R.string.use_alternative_names_key);
        return settings.getBoolean(s, true);
    }

    /**
     * Format codes as used by the methods below: 1 and 2 show one name (local or scientific
     * first), and 3 and 4 show the same first name plus the second one. When the key is missing,
     * getNameDef supplies the default.
     */
    public int getSpeciesDisplayFormat(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.name_key);
        return F.toIntSafe(settings.getString(s, getNameDef()));
    }

    public void setSpeciesDisplayFormat(int speciesGroupId, int format) {
        String s = speciesGroupId + "_" + getResourceString(R.string.name_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(s, Integer.toString(format));
        editor.apply();
    }

    /**
     * Maps the format to the first name shown: 2 and 4 give 2 (scientific), while 1, 3 and any
     * other value, including an unparsable one, give 1 (local).
     */
    public int getFirstNameToDisplay(int speciesGroupId) {
        String s = speciesGroupId + "_" + getResourceString(R.string.name_key);
        int format = F.toIntSafe(settings.getString(s, getNameDef()));
        // 1: local; 2 : scientific
        if (format == 2 || format == 4) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Stored with putBoolean, matching the getBoolean read in useExotic; the six setters that
     * follow do the same for their flags.
     */
    public void setUseExotic(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_exotic_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseHybrids(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_hybrids_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseMultiSpecies(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_multispecies_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseSynonyms(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_synonyms_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseVariants(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_variants_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseSubspecies(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_subspecies_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    public void setUseAlternativeNames(int speciesGroupId, boolean b) {
        String s = speciesGroupId + "_" + getResourceString(R.string.use_alternative_names_key);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(s, b);
        editor.apply();
    }

    /**
     * Starts from the name_def resource, but an installed-country iso of "ES" changes the default
     * to format 4 (scientific first, second name also shown). The check depends on
     * getCountryInstalledIso returning upper case.
     */
    public String getNameDef() {
        String def = getResourceString(R.string.name_def);
        String country = getCountryInstalledIso();
        if (country.equals("ES")) {
            def = Integer.toString(4);
        }
        return def;
    }

    /**
     * Swaps local and scientific first while keeping whether a second name is shown: 1 and 2 swap,
     * and 3 and 4 swap. For example, stored 3 becomes 4.
     */
    @SuppressWarnings("RedundantIfStatement")
    public void toggleFirstSpeciesNameLocalOrScientific(int speciesGroupId) {
        SharedPreferences.Editor editor = settings.edit();
        int format = 0;
        int old = getSpeciesDisplayFormat(speciesGroupId);
        switch (old) {
            // l
            case 1:
                format = 2;
                break;
            // s
            case 2:
                format = 1;
                break;
            case 3:
                format = 4;
                break;
            case 4:
                format = 3;
                break;
        }

        // Any other stored format leaves format at 0, so nothing is written and the unused editor
        // is discarded.
        if (format > 0) {
            String s = speciesGroupId + "_" + getResourceString(R.string.name_key);
            editor.putString(s, Integer.toString(format));
            editor.apply();
        }

    }

    /**
     * True for formats 3 and 4. The stored value is read up to twice, once for each comparison.
     */
    public boolean alsoShowSecondSpeciesName(int speciesGroupId) {
        if (getSpeciesDisplayFormat(speciesGroupId) == 3 || getSpeciesDisplayFormat(speciesGroupId) == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The parsed grid type goes through F.boundedInt with the limits 0 and 3.
     */
    public int getGrid() {
        String s = getResourceString(R.string.location_notation_key);
        String def = getResourceString(R.string.location_notation_def);
        String gridtype = settings.getString(s, def);
        return F.boundedInt(F.toIntSafe(gridtype),0,3);
    }

    /**
     * Returns the stored notation only if it equals one of the values in the
     * latlong_notation_values array resource; otherwise it returns "dg", so a stale or mistyped
     * value never reaches callers.
     */
    public String getLatlongNotation() {
        String s = getResourceString(R.string.latlong_notation_key);
        String d = getResourceString(R.string.latlong_notation_def);
        String string = settings.getString(s, d);
        String[] arr = ctx.getResources().getStringArray(R.array.latlong_notation_values);
        boolean bPass = false;
        for (String s2 : arr) {
            if (string.equals(s2)) {
                bPass = true;
                break;
            }
        }
        if (!bPass) {
            string = "dg";
        }
        return string;
    }

    /**
     * Fixed latitude and longitude are kept as strings with an empty default, and getFixedLocation
     * parses them.
     */
    private String getFixedLat() {
        String s = getResourceString(R.string.fixed_lat_key);
        return settings.getString(s, "");
    }

    private String getFixedLon() {
        String s = getResourceString(R.string.fixed_lon_key);
        return settings.getString(s, "");
    }

    /**
     * Reads the rarity key without a group prefix, which is a different key from the one
     * getMaxRarity(int) uses. It returns the raw string.
     */
    public String getMaxRarity() {
        String s = getResourceString(R.string.rarity_key);
        String s2 = getResourceString(R.string.rarity_def);
        return settings.getString(s, s2);
    }

    /**
     * Builds a Coordinate from the two stored strings, passing 25 as the third constructor
     * argument.
     */
    public Coordinate getFixedLocation() {
        return new Coordinate(
                F.toDoubleSafe(getFixedLat()),
                F.toDoubleSafe(getFixedLon()),
                25);
    }

    /**
     * Writes longitude and latitude through Double.toString in one editor, so a single apply
     * stores both and getFixedLocation can parse them back.
     */
    public void setFixedLocation(Coordinate coord) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.fixed_lon_key);
        editor.putString(s, Double.toString(coord.getLongitude()));
        s = getResourceString(R.string.fixed_lat_key);
        editor.putString(s, Double.toString(coord.getLatitude()));

        editor.apply();
    }

    public boolean getDoTransect() {
        String s = getResourceString(R.string.transect_key);
        boolean def = getBool(R.string.transect_def);
        return settings.getBoolean(s, def);
    }

    public void setDoTransect(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.transect_key);
        editor.putBoolean(s, b);

        editor.apply();
    }

    public boolean getDoPointCount() {
        String s = getResourceString(R.string.pointcount_key);
        boolean def = getBool(R.string.pointcount_def);
        return settings.getBoolean(s, def);
    }

    public void setDoPointCount(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.pointcount_key);
        editor.putBoolean(s, b);
        editor.apply();
    }

    /**
     * The location is one "lat;lon" string. Any failure, such as a value with no ";" so that
     * parts[1] is out of range, returns an empty Coordinate instead of throwing.
     */
    public Coordinate getDoPointCountLocation() {
        String s = getResourceString(R.string.pointcount_location_key);
        String def = getResourceString(R.string.pointcount_location_def);
        try {
            // Example: "52.1;5.3" splits into "52.1" and "5.3", which become latitude and
            // longitude.
            String[] parts = settings.getString(s, def).split(";");
            return new Coordinate(F.toDoubleSafe(parts[0]), F.toDoubleSafe(parts[1]));
        } catch (Exception e) {
            return new Coordinate();
        }
    }

    /**
     * Sets the passed Coordinate's accuracy to 0, a change the caller will see, although only
     * latitude and longitude are written, joined by ";" to match getDoPointCountLocation.
     */
    public void setDoPointCountLocation(Coordinate coord) {
        coord.setAccuracy(0f);
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.pointcount_location_key);
        editor.putString(s, coord.getLatitude() + ";" + coord.getLongitude());

        editor.apply();
    }

    /**
     * Stored with putInt, unlike most numbers here; only the resource default is a string, and it
     * is parsed before use.
     */
    public int getDoPointCountMinutes() {
        String s = getResourceString(R.string.pointcount_minutes_key);
        int def=F.toIntSafe(getResourceString(R.string.pointcount_minutes_def));
        return settings.getInt(s, def);
    }

    public void setDoPointCountMinutes(int mins) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.pointcount_minutes_key);
        editor.putInt(s, mins);

        editor.apply();
    }

    /**
     * Stored as a long with getLong and putLong, so the setter must always be given a long.
     */
    public long getDoPointCountStarttime() {
        String s = getResourceString(R.string.pointcount_starttime_key);
        long def = F.toLongSafe(getResourceString(R.string.pointcount_starttime_def));
        return settings.getLong(s, def);
    }

    public void setDoPointCountStarttime(long millis) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.pointcount_starttime_key);
        editor.putLong(s, millis);

        editor.apply();
    }

    /**
     * The four sort-order settings are plain strings that pass through unchanged; this class does
     * not check them.
     */
    public String getSpeciesSortOrder() {
        String s = getResourceString(R.string.sort_species_key);
        String def = getResourceString(R.string.sort_species_def);
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setSpeciesSortOrder(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.sort_species_key);
        editor.putString(s, text);
        editor.apply();
    }

    public String getActivitiesSortOrder() {
        String s = getResourceString(R.string.sort_activities_key);
        String def = getResourceString(R.string.sort_activities_def);
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setActivitiesSortOrder(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.sort_activities_key);
        editor.putString(s, text);
        editor.apply();
    }

    public String getLifeStagesSortOrder() {
        String s = getResourceString(R.string.sort_lifeStages_key);
        String def = getResourceString(R.string.sort_lifeStages_def);
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setLifeStagesSortOrder(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.sort_lifeStages_key);
        editor.putString(s, text);
        editor.apply();
    }

    public String getMethodsSortOrder() {
        String s = getResourceString(R.string.sort_methods_key);
        String def = getResourceString(R.string.sort_methods_def);
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setMethodsSortOrder(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.sort_methods_key);
        editor.putString(s, text);
        editor.apply();
    }

    public boolean rememberSpecies() {
        String s = getResourceString(R.string.remember_species_key);
        boolean def = getBool(R.string.remember_species_def);
        return settings.getBoolean(s, def);
    }

    public boolean getShowKeyKeyboard() {
        String s = getResourceString(R.string.show_keyboard_key);
        boolean def = getBool(R.string.show_keyboard_def);
        return settings.getBoolean(s, def);
    }

    /**
     * A parsed value of 0 means no start screen has been chosen yet. The choice is then taken from
     * the goto_input flag: true gives screen 2, false gives screen 1.
     */
    public int getStartScreen() {
        String s = getResourceString(R.string.start_key);
        String def = getResourceString(R.string.start_def);

        int i = F.toIntSafe(settings.getString(s, def));
        if (i == 0) {
            // not set yet: derive from the older "goto input" setting
            s = getResourceString(R.string.goto_input_key);
            @SuppressWarnings("ConstantConditions")
            boolean input = settings.getBoolean(s, getBool(R.string.goto_input_def));
            if (input) {
                i = 2;
            } else {
                i = 1;
            }
            // Saves the chosen value, so later calls read it directly and no longer consult
            // goto_input.
            setStartScreen(i);
        }
        return i;
    }

    /**
     * Stored as a string so that getStartScreen can read it with getString.
     */
    @SuppressWarnings("SameParameterValue")
    private void setStartScreen(int value) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.start_key);
        editor.putString(s, Integer.toString(value));
        editor.apply();
    }

    public int getInitialMapZoom() {
        String s = getResourceString(R.string.map_zoom_key);
        String def = getResourceString(R.string.map_zoom_def);
        return F.toIntSafe(settings.getString(s, def));
    }

    public boolean usesFilterOnBeginChars() {
        String s = getResourceString(R.string.filter_begin_key);
        boolean def = getBool(R.string.filter_begin_def);
        return settings.getBoolean(s, def);
    }

    @SuppressWarnings("unused")
    public void setUseFilterOnBeginChars(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.filter_begin_key);
        editor.putBoolean(s, b);
        editor.apply();
    }

    public String getInputAlert() {
        String s = getResourceString(R.string.input_message_key);
        String def = getResourceString(R.string.input_message_def);
        return settings.getString(s, def);
    }

    /**
     * An int key, read with getInt and written with putInt by setInputSpeechAlert.
     */
    public int getInputSpeechAlert() {
        String s = getResourceString(R.string.input_message_speech_key);
        int def = F.toIntSafe(getResourceString(R.string.input_message_speech_def));
        return settings.getInt(s, def);
    }

    public void setInputSpeechAlert(int value) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.input_message_speech_key);
        editor.putInt(s, value);
        editor.apply();
    }

    /**
     * The default is the device language from F.deviceLanguageIso, or "en" when that is empty. It
     * applies only while no value is stored.
     */
    public String getSpeechLanguageIso() {
        String s = getResourceString(R.string.speech_language_key);
        String second = F.deviceLanguageIso();
        String def = second.isEmpty() ? "en" : second;
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setSpeechLanguageIso(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.speech_language_key);
        editor.putString(s, text);
        editor.apply();
    }

    public String getLastVersion() {
        String s = getResourceString(R.string.last_version_key);
        String def = getResourceString(R.string.last_version_def);
        return settings.getString(s, def);
    }

    public void setLastVersion(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.last_version_key);
        editor.putString(s, text);
        editor.apply();
    }

    public boolean mustShowWarnings() {
        String s = getResourceString(R.string.warn_key);
        boolean def = getBool(R.string.warn_def);
        return settings.getBoolean(s, def);
    }

    public boolean useBmp() {
        String s = getResourceString(R.string.use_bmp_key);
        boolean def = getBool(R.string.use_bmp_def);
        return settings.getBoolean(s, def);
    }

    public int getCounterValue() {
        String s = getResourceString(R.string.counter_key);
        String def = getResourceString(R.string.counter_def);
        return F.toIntSafe(settings.getString(s, def));
    }

    public int getMaxDeviation() {
        String s = getResourceString(R.string.max_deviation_key);
        String def = getResourceString(R.string.max_deviation_def);
        return F.toIntSafe(settings.getString(s, def), 100);
    }

    public String getEmbargoPeriod() {
        String s = getResourceString(R.string.embargo_period_key);
        String def = getResourceString(R.string.embargo_period_def);
        return settings.getString(s, def);
    }

    public String getEmbargoDate() {
        String s = getResourceString(R.string.embargo_date_key);
        String def = getResourceString(R.string.embargo_date_def);
        return settings.getString(s, def);
    }

    public void setEmbargoDate(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.embargo_date_key);
        editor.putString(s, text);
        editor.apply();
    }

    public boolean getAlwaysObscure() {
        String s = getResourceString(R.string.always_obscure_key);
        boolean def = getBool(R.string.always_obscure_def);
        return settings.getBoolean(s, def);
    }

    /**
     * Any parsed value below 1 is raised to 1, so for example a stored "0" or "-3" gives group 1.
     */
    public int getEnvironmentSpeciesGroup() {
        String s = getResourceString(R.string.omgeving_soortgroep_key);
        String def = getResourceString(R.string.omgeving_soortgroep_def);
        int speciesGroup = F.toIntSafe(settings.getString(s, def));
        if (speciesGroup < 1) {
            speciesGroup = 1;
        }
        return speciesGroup;
    }

    public void setEnvironmentSpeciesGroup(int id) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.omgeving_soortgroep_key);
        editor.putString(s, Integer.toString(id));
        editor.apply();
    }

    /**
     * Read and write both pass the value through F.boundedInt with 0 and 7, so stored and returned
     * values follow the same limits.
     */
    public int getEnvironmentMaxAge() {
        String s = getResourceString(R.string.environment_max_age_key);
        String def = getResourceString(R.string.environment_max_age_def);
        return F.boundedInt(F.toIntSafe(settings.getString(s, def)), 0, 7);
    }

    public void setEnvironmentMaxAge(int value) {
        value = F.boundedInt(value, 0, 7);
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.environment_max_age_key);
        editor.putString(s, Integer.toString(value));
        editor.apply();
    }

    /**
     * Uses the same scheme as the maximum age, with limits 0 and 10000 applied on read and on
     * write.
     */
    public int getEnvironmentMaxDistance() {
        String s = getResourceString(R.string.environment_max_distance_key);
        String def = getResourceString(R.string.environment_max_distance_def);
        return F.boundedInt(F.toIntSafe(settings.getString(s, def)),0,10000);
    }

    public void setEnvironmentMaxDistance(int value) {
        value = F.boundedInt(value, 0, 10000);
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.environment_max_distance_key);
        editor.putString(s, Integer.toString(value));
        editor.apply();
    }

    public boolean getEnvironmentNotMyOwn() {
        String s1 = getResourceString(R.string.environment_not_my_own_key);
        boolean def = getBool(R.string.environment_not_my_own_def);
        return settings.getBoolean(s1, def);
    }

    public void setEnvironmentNotMyOwn(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.environment_not_my_own_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getEnvironmentAlsoCommon() {
        String s1 = getResourceString(R.string.environment_also_common_key);
        boolean def = getBool(R.string.environment_also_common_def);
        return settings.getBoolean(s1, def);
    }

    public void setEnvironmentAlsoCommon(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.environment_also_common_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    /**
     * An empty stored value, or an empty default with nothing stored, gives the device language,
     * so callers never receive an empty string from this path.
     */
    public String getEnvironmentLanguageIso() {
        String s1 = getResourceString(R.string.environment_language_key);
        String def = getResourceString(R.string.environment_language_def);
        String settingvalue = settings.getString(s1, def);
        // fall back to the device language when not set
        return settingvalue.isEmpty() ? F.deviceLanguageIso() : settingvalue;
    }

    /**
     * Stores the language used for the environment.
     *
     * @param lang The language iso.
     */
    public void setEnvironmentLanguage(String lang) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.environment_language_key);
        editor.putString(s1, lang);
        editor.apply();
    }

    public String getRemarks() {
        String s1 = getResourceString(R.string.remarks_key);
        String def = getResourceString(R.string.remarks_def);
        return settings.getString(s1, def);
    }

    public void setRemarks(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.remarks_key);
        editor.putString(s1, text);
        editor.apply();
    }

    public boolean doShowRarityColor() {
        String s1 = getResourceString(R.string.rarity_color_key);
        boolean def = getBool(R.string.rarity_color_def);
        return settings.getBoolean(s1, def);
    }

    public boolean getShowObservationOnOneLine() {
        String s1 = getResourceString(R.string.wn_op_1_regel_key);
        boolean def = getBool(R.string.wn_op_1_regel_def);
        return settings.getBoolean(s1, def);
    }

    public int getResizeFactor() {
        String s1 = getResourceString(R.string.resize_icons_key);
        String def = getResourceString(R.string.resize_icons_def);
        return F.boundedInt(F.toIntSafe(settings.getString(s1, def)),20,500);
    }

    public boolean getShowGpsWarning() {
        String s1 = getResourceString(R.string.toon_gps_melding_key);
        boolean def = getBool(R.string.toon_gps_melding_def);
        return settings.getBoolean(s1, def);
    }

    public String getLatestBackupDate() {
        String s1 = getResourceString(R.string.laatste_backup_datum_key);
        String def = getResourceString(R.string.laatste_backup_datum_def);
        return settings.getString(s1, def);
    }

    public void setLatestBackupDate(String date) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.laatste_backup_datum_key);
        editor.putString(s1, date);
        editor.apply();
    }

    /**
     * An empty value gives a fixed date literal. The returned string is never empty, but the
     * literal is not written back.
     */
    public String getCountDateFrom() {
        String s1 = getResourceString(R.string.count_datum_van_key);
        String def = getResourceString(R.string.count_datum_van_def);
        String s = settings.getString(s1, def);
        if (s.length() == 0) {
            s = "2010-01-01";
        }
        return s;
    }

    public void setCountDateFrom(String date) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_datum_van_key);
        editor.putString(s1, date);
        editor.apply();
    }

    /**
     * An empty value gives today's date formatted with Constants.dateFormatDate, so the end of the
     * count range follows the current day until a date is stored.
     */
    public String getCountDateTill() {
        String s1 = getResourceString(R.string.count_datum_tm_key);
        String def = getResourceString(R.string.count_datum_tm_def);
        String s = settings.getString(s1, def);
        if (s.length() == 0) {
            return Constants.dateFormatDate.format(F.today());
        }
        return s;
    }

    public void setCountDateTill(String date) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_datum_tm_key);
        editor.putString(s1, date);
        editor.apply();
    }

    public boolean getCountUncertain() {
        String s1 = getResourceString(R.string.count_uncertain_key);
        boolean def = getBool(R.string.count_uncertain_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountUncertain(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_uncertain_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getCountHybrid() {
        String s1 = getResourceString(R.string.count_hybrid_key);
        boolean def = getBool(R.string.count_hybrid_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountHybrid(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_hybrid_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getCountMultiSpecies() {
        String s1 = getResourceString(R.string.count_multispecies_key);
        boolean def = getBool(R.string.count_multispecies_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountMultiSpecies(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_multispecies_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getCountSubSpecies() {
        String s1 = getResourceString(R.string.count_subspecies_key);
        boolean def = getBool(R.string.count_subspecies_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountSubSpecies(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_subspecies_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getCountSynonym() {
        String s1 = getResourceString(R.string.count_synonym_key);
        boolean def = getBool(R.string.count_synomym_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountSynonym(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_synonym_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getCountVariant() {
        String s1 = getResourceString(R.string.count_variant_key);
        boolean def = getBool(R.string.count_variant_def);
        return settings.getBoolean(s1, def);
    }

    public void setCountVariant(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_variant_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public String getCountCountryIso() {
        String s1 = getResourceString(R.string.count_country_key);
        String def = getResourceString(R.string.count_country_def);
        return settings.getString(s1, def);
    }

    public void setCountCountryIso(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_country_key);
        editor.putString(s1, text);
        editor.apply();
    }

    public int getCountSpeciesGroupId() {
        String s1 = getResourceString(R.string.count_species_group_key);
        String def = getResourceString(R.string.count_species_group_def);
        return F.toIntSafe(settings.getString(s1, def));
    }

    public void setCountSpeciesGroupId(int id) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.count_species_group_key);
        editor.putString(s1, Integer.toString(id));
        editor.apply();
    }

    public boolean getUseWn() {
        String s1 = getResourceString(R.string.use_wn_key);
        boolean def = getBool(R.string.use_wn_def);
        return settings.getBoolean(s1, def);
    }

    @SuppressWarnings("unused")
    public void setUseWn(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.use_wn_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public String getUsernameWn() {
        String s1 = getResourceString(R.string.username_wn_key);
        String def = getResourceString(R.string.username_wn_def);
        return settings.getString(s1, def);
    }

    public void setUsernameWn(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.username_wn_key);
        editor.putString(s1, text);
        editor.apply();
    }

    /**
     * Passes an empty password, so a network fetch happens only when no token is stored yet.
     */
    public String getToken() {
        return getToken("");
    }

    /**
     * Get the token from there
     * 1. settings
     * 2. if empty or supplied a password: get from new webService call
     *
     * @param password Set password for initial fetching of unknown token
     * @return the token
     */
    public String getToken(String password) {
        // A stored token is returned unchanged unless a password is passed, and a non-empty
        // password always forces a new fetch.
        String s1 = getResourceString(R.string.token_wn_key);
        String def = getResourceString(R.string.token_wn_def);
        String token = settings.getString(s1, def);
        if (token.isEmpty() || !password.isEmpty()) {
            // initially no token
            InternetClass internetClass = new InternetClass(ctx);
            // what password to use
            String pw = password.isEmpty() ? getPasswordWn() : password;
            // do not do net action in UI thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                token = internetClass.retrieveToken(ctx, getUsernameWn(), "md5$" + pw);
                // with a password available, store the token and the userId
                if (!pw.isEmpty()) {
                    // If neither an argument nor a stored password exists, the fetched token is
                    // returned but not saved, so the next call fetches again.
                    setToken(token);
                    // The user id is read through the same InternetClass instance right after the
                    // token, only once a token was given: its request asks getToken again, which
                    // with an empty token would fetch again without end. setUserId keeps it as a
                    // decimal string.
                    if (!token.isEmpty()) setUserId(internetClass.retrieveUserId(ctx));
                }
            }
        }
        return token;
    }

    public void setToken(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.token_wn_key);
        editor.putString(s1, text);
        editor.apply();
    }

    /**
     * Stored as a decimal string, which getUserId parses back.
     */
    public void setUserId(@SuppressWarnings("SameParameterValue") int id) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.user_id_wn_key);
        editor.putString(s1, Integer.toString(id));
        editor.apply();
    }

    @SuppressWarnings("unused")
    public int getUserId() {
        String s1 = getResourceString(R.string.user_id_wn_key);
        String def = getResourceString(R.string.user_id_wn_def);
        return F.toIntSafe(settings.getString(s1, def));
    }

    public String getPasswordWn() {
        String s1 = getResourceString(R.string.password_wn_key);
        String def = getResourceString(R.string.password_wn_def);
        return settings.getString(s1, def);
    }

    public void setPasswordWn(String value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.password_wn_key);
        editor.putString(s1, value);
        editor.apply();
    }

    public boolean getUseSovon() {
        String s1 = getResourceString(R.string.use_sovon_key);
        boolean def = getBool(R.string.use_sovon_def);
        return settings.getBoolean(s1, def);
    }

    public void setUseSovon(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.use_sovon_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public String getUsernameSovon() {
        String s1 = getResourceString(R.string.username_sovon_key);
        String def = getResourceString(R.string.username_sovon_def);
        return settings.getString(s1, def);
    }

    public void setUsernameSovon(String value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.username_sovon_key);
        editor.putString(s1, value);
        editor.apply();
    }

    public String getPasswordSovon() {
        String s1 = getResourceString(R.string.password_sovon_key);
        String def = getResourceString(R.string.password_sovon_def);
        return settings.getString(s1, def);
    }

    public void setPasswordSovon(String value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.password_sovon_key);
        editor.putString(s1, value);
        editor.apply();
    }

    public boolean getShowObservationsOnMap() {
        String s1 = getResourceString(R.string.toon_wn_op_kaart_key);
        boolean def = getBool(R.string.toon_wn_op_kaart_def);
        return settings.getBoolean(s1, def);
    }

    public void setShowObservationsOnMap(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.toon_wn_op_kaart_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getShowSpeciesObservationsOnMap() {
        String s1 = getResourceString(R.string.toon_soort_wn_op_kaart_key);
        boolean def = getBool(R.string.toon_soort_wn_op_kaart_def);
        return settings.getBoolean(s1, def);
    }

    public void setShowSpeciesObservationsOnMap(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.toon_soort_wn_op_kaart_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getShowTrackOnMap() {
        String s1 = getResourceString(R.string.toon_track_op_kaart_key);
        boolean def = getBool(R.string.toon_track_op_kaart_def);
        return settings.getBoolean(s1, def);
    }

    public void setShowTrackOnMap(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.toon_track_op_kaart_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getShowNestsOnMap() {
        String s1 = getResourceString(R.string.toon_nesten_op_kaart_key);
        boolean def = getBool(R.string.toon_nesten_op_kaart_def);
        return settings.getBoolean(s1, def);
    }

    public void setShowNestsOnMap(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.toon_nesten_op_kaart_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public boolean getShowGeometriesOnMap() {
        String s1 = getResourceString(R.string.toon_geos_op_kaart_key);
        boolean def = getBool(R.string.toon_geos_op_kaart_def);
        return settings.getBoolean(s1, def);
    }

    public void setShowGeometriesOnMap(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.toon_geos_op_kaart_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public int getLocusExtraZoom() {
        String s1 = getResourceString(R.string.locus_extra_zoom_key);
        String def = getResourceString(R.string.locus_extra_zoom_def);
        return F.toIntSafe(settings.getString(s1, def));
    }

    /**
     * An empty stored name gives the map name from the GOOGLE_SAT_MAPS string resource, so callers
     * always get a non-empty name.
     */
    public String getMapName() {
        String s1 = getResourceString(R.string.map_name_key);
        String def = getResourceString(R.string.map_name_def);
        String mapname = settings.getString(s1, def);
        if (mapname.length() == 0) {
            mapname = getResourceString(R.string.GOOGLE_SAT_MAPS);
        }
        return mapname;
    }

    public void setMapName(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.map_name_key);
        editor.putString(s1, text);
        editor.apply();
    }

    /**
     * Parses whatever is stored; after setMapUri(null) this is Uri.parse(""), not null.
     */
    public Uri getMapUri() {
        String s1 = getResourceString(R.string.map_uri_key);
        String def = getResourceString(R.string.map_uri_def);
        String s = settings.getString(s1, def);
        if (s == null) {
            return null;
        } else {
            return Uri.parse(s);
        }
    }

    /**
     * A null Uri is stored as an empty string, so the key is kept rather than removed.
     */
    public void setMapUri(Uri uri) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.map_uri_key);
        if (uri == null) {
            editor.putString(s1, "");
        } else {
            editor.putString(s1, uri.toString());
        }

        editor.apply();
    }

    /**
     * Returns the folder URI as text when F.isAndroid10orHigher() is true; otherwise it returns
     * the plain path.
     */
    public String getMapFolder() {
        return F.isAndroid10orHigher()? getMapFolderUri().toString(): getMapFolderPath();
    }

    /**
     * The default from F.getDir(ctx, "maps") applies only while the key is missing. Once
     * setMapFolder(Uri) has written "" here, an empty string is returned.
     */
    public String getMapFolderPath() {
        String s1 = getResourceString(R.string.map_folder_key);
        String def=F.getDir(ctx,"maps");
        return settings.getString(s1, def);
    }

    /**
     * Uses the same F.getDir directory as the path getter, turned into a Uri string as its
     * default.
     */
    public Uri getMapFolderUri() {
        String s1 = getResourceString(R.string.map_folder_uri_key);
        String def=Uri.parse(F.getDir(ctx,"maps")).toString();
        return Uri.parse(settings.getString(s1, def));
    }

    /**
     * The path and URI keys are used as alternatives: setting one writes "" into the other. A null
     * Uri is stored as "".
     */
    public void setMapFolder(Uri value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.map_folder_uri_key);
        editor.putString(s1, value == null ? "" : value.toString());
        s1 = getResourceString(R.string.map_folder_key);
        editor.putString(s1, "");
        editor.apply();
    }

    /**
     * Mirror of the Uri variant: stores the path and clears the URI key to "".
     */
    public void setMapFolder(String value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.map_folder_key);
        editor.putString(s1, value);
        s1 = getResourceString(R.string.map_folder_uri_key);
        editor.putString(s1, "");
        editor.apply();
    }

    public String getMp3FolderPath() {
        String s1 = getResourceString(R.string.mp3_folder_key);
        String def = getResourceString(R.string.mp3_folder_def);
        return settings.getString(s1, def);
    }

    /**
     * Both the URI key and the path key fall back to the same mp3_folder_def resource.
     */
    public Uri getMp3FolderUri() {
        String s1 = getResourceString(R.string.mp3_folder_uri_key);
        String def = getResourceString(R.string.mp3_folder_def);
        return Uri.parse(settings.getString(s1, def));
    }

    /**
     * As for maps, the URI form is used when F.isAndroid10orHigher() is true, and the path
     * otherwise.
     */
    public String getMp3Folder() {
        return F.isAndroid10orHigher()? getMp3FolderUri()==null?"":getMp3FolderUri().toString(): getMp3FolderPath();
    }

    /**
     * Counts as unassigned when the form used on this platform is empty, meaning an empty path or
     * an empty URI string.
     */
    public boolean noMP3FolderAssigned() {
        if (F.isAndroid10orHigher()) {
            return getMp3FolderUri() == null || getMp3FolderUri().toString().isEmpty();
        } else {
            return getMp3FolderPath().isEmpty();
        }
    }

    /**
     * Passing null to putString removes the URI key, as the SharedPreferences editor defines, so
     * getMp3FolderUri then falls back to mp3_folder_def. The map folder setters store "" instead.
     */
    @SuppressWarnings("unused")
    public void setMp3Folder(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.mp3_folder_key);
        editor.putString(s1, text);
        s1 = getResourceString(R.string.mp3_folder_uri_key);
        editor.putString(s1, null);
        editor.apply();
    }

    /**
     * The value must not be null, because toString is called on it; the path key is removed
     * through the null put.
     */
    public void setMp3Folder(Uri value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.mp3_folder_uri_key);
        editor.putString(s1, value.toString());
        s1 = getResourceString(R.string.mp3_folder_key);
        editor.putString(s1, null);
        editor.apply();
    }

    /**
     * One flag per POI type, keyed by the POI resource string, "_" and the type string, and false
     * until set.
     */
    public boolean getShowPOI(String type) {
        String s1 = getResourceString(R.string.POI) + "_" + type;
        return settings.getBoolean(s1, false);
    }

    public void setShowPOI(String type, boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.POI) + "_" + type;
        editor.putBoolean(s1, b);
        editor.apply();
    }

    @SuppressWarnings("unused")
    public boolean getShowPlus() {
        String s1 = getResourceString(R.string.show_plus_key);
        boolean def = getBool(R.string.show_plus_def);
        return settings.getBoolean(s1, def);
    }

    /**
     * Scans every stored key for "_" followed by the default-activity key, a suffix that only
     * setDefaultActivityId writes here. setDefaultsForSpeciesGroups does not write it and so does
     * not make this return true.
     */
    public boolean speciesGroupsAlreadySet() {
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.contains("_" + getResourceString(R.string.default_activity_key))) {
                return true;
            }
        }
        return false;
    }

    private int getTheme() {
        String s1 = getResourceString(R.string.theme_key);
        String def = getResourceString(R.string.theme_def);
        return F.toIntSafe(settings.getString(s1, def));
    }

    /**
     * Theme value 2 marks dark; any other parsed value counts as not dark.
     */
    public boolean darkThemeSelected() {
        return getTheme() == 2;
    }

    public void setSoundGroups(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.sound_groups_key);
        editor.putString(s1, text);
        editor.apply();
    }

    public boolean getUploadUncertain() {
        String s1 = getResourceString(R.string.upload_uncertain_key);
        boolean def = getBool(R.string.upload_uncertain_def);
        return settings.getBoolean(s1, def);
    }

    public void setUploadUncertain(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.upload_uncertain_key);
        editor.putBoolean(s1, b);
        editor.apply();
    }

    public String getEmailAdress() {
        String s = getResourceString(R.string.email_key);
        String def = getResourceString(R.string.email_def);
        return settings.getString(s, def);
    }

    /**
     * An empty value gives the default Locale's language cut to two characters, so a three-letter
     * code such as "fil" gives "fi". Both paths are lower-cased with Locale.ROOT.
     */
    public String getUIlang() {
        String s = getResourceString(R.string.ui_language_key);
        String def = getResourceString(R.string.ui_language_def);
        String s2 = settings.getString(s, def);
        if (s2.length() == 0) {
            // not set, use default language
            Locale dl = Locale.getDefault();
            String lang = dl.getLanguage();
            if (lang.length() > 2) {
                lang = lang.substring(0, 2);
            }
            s2 = lang;
        }
        return s2.toLowerCase(Locale.ROOT);
    }

    /**
     * Uses commit rather than apply, so the value is written to storage before this call returns.
     */
    public void setUIlang(String lang) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.ui_language_key);
        editor.putString(s, lang);
        editor.commit();
    }

    public boolean useCrashlytics() {
        String s = getResourceString(R.string.use_crashlytics_key);
        boolean def = getBool(R.string.use_crashlytics_def);
        return settings.getBoolean(s, def);
    }

    public boolean useNotification() {
        String s = getResourceString(R.string.use_notification_key);
        boolean def = getBool(R.string.use_notification_def);
        return settings.getBoolean(s, def);
    }

    public boolean useDarkOSM() {
        String s = getResourceString(R.string.osm_dark_key);
        boolean def = getBool(R.string.osm_dark_def);
        return settings.getBoolean(s, def);
    }

    /**
     * Limits using the environment to 3 times in 15 minutes.
     * The three stored times are checked in order; the first one that is
     * older than 15 minutes makes this return true and, when requested,
     * is replaced with the current time.
     */
    public boolean getEnvTimeOk(boolean dostore) {
        // Uses wall-clock milliseconds from Date, the same time base that the three setEnvTime
        // setters store.
        long tc = (new Date()).getTime();
        // quarter of an hour ago
        long limit = tc - 1000 * 60 * 15;
        // is this one ok?
        if (getEnvTime1() < limit) {
            F.debugLog(ctx,"getEnvTimeOk",1);
            if (dostore) {
                setEnvTime1(tc);
            }
            return true;
        }
        // or is one of the others ok?
        if (getEnvTime2() < limit) {
            F.debugLog(ctx,"getEnvTimeOk",2);
            if (dostore) {
                setEnvTime2(tc);
            }
            return true;
        }
        if (getEnvTime3() < limit) {
            F.debugLog(ctx,"getEnvTimeOk",3);
            if (dostore) {
                setEnvTime3(tc);
            }
            return true;
        }
        F.debugLog(ctx,"getEnvTimeOk","No");
        // must wait
        return false;
    }

    /**
     * Times are stored as strings with "0" as the missing default, and the matching setters write
     * them with Long.toString.
     */
    private long getEnvTime1() {
        String s = getResourceString(R.string.env_time_1_key);
        return F.toLongSafe(settings.getString(s, "0"));
    }

    private long getEnvTime2() {
        String s = getResourceString(R.string.env_time_2_key);
        return F.toLongSafe(settings.getString(s, "0"));
    }

    private long getEnvTime3() {
        String s = getResourceString(R.string.env_time_3_key);
        return F.toLongSafe(settings.getString(s, "0"));
    }

    public void setEnvTime1(long timecode) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.env_time_1_key);
        editor.putString(s, Long.toString(timecode));
        editor.apply();
    }

    public void setEnvTime2(long timecode) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.env_time_2_key);
        editor.putString(s, Long.toString(timecode));
        editor.apply();
    }

    public void setEnvTime3(long timecode) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.env_time_3_key);
        editor.putString(s, Long.toString(timecode));
        editor.apply();
    }

    /**
     * Writes the defaults of all groups through one editor and one apply, replacing the stored
     * rarity and six use flags of every group that SpeciesGroup.getSpeciesGroups returns.
     */
    public void setDefaultsForSpeciesGroups() {
        SharedPreferences.Editor editor = settings.edit();
        String key;
        for (SpeciesGroup sg : SpeciesGroup.getSpeciesGroups(ctx)) {
            int id = sg.getSpeciesGroupId();
            key = id + "_" + getResourceString(R.string.rarity_key);
            // Rarity is stored as the string "4" because getMaxRarity(int) reads it with
            // getString.
            editor.putString(key, Integer.toString(4));
            key = id + "_" + getResourceString(R.string.use_exotic_key);
            editor.putBoolean(key, true);
            key = id + "_" + getResourceString(R.string.use_hybrids_key);
            editor.putBoolean(key, true);
            key = id + "_" + getResourceString(R.string.use_multispecies_key);
            editor.putBoolean(key, true);
            key = id + "_" + getResourceString(R.string.use_synonyms_key);
            editor.putBoolean(key, true);
            key = id + "_" + getResourceString(R.string.use_variants_key);
            editor.putBoolean(key, true);
            key = id + "_" + getResourceString(R.string.use_subspecies_key);
            editor.putBoolean(key, true);

        }
        editor.apply();
    }

    /**
     * When the key is missing, the default is true only if the installed-country iso is "BE".
     */
    public boolean getPopupBreedingcode() {
        String s = getResourceString(R.string.popup_breedingcode_key);
        return settings.getBoolean(s, getCountryInstalledIso().equals("BE"));
    }

    @SuppressWarnings("unused")
    public void setPopupBreedingcode(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.popup_breedingcode_key);
        editor.putBoolean(s, b);
        editor.apply();
    }

    @SuppressWarnings("unused")
    public void setShowRD(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.show_rd_key);
        editor.putBoolean(s, b);
        editor.apply();
    }

    public String getCountSort() {
        String s = getResourceString(R.string.count_sort_key);
        String def = getResourceString(R.string.count_sort_def);
        return settings.getString(s, def);
    }

    public void setCountSort(String text) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.count_sort_key);
        editor.putString(s, text);
        editor.apply();
    }

    @SuppressWarnings("unused")
    public boolean getAskInternet() {
        String s = getResourceString(R.string.ask_internet_key);
        boolean def = getBool(R.string.ask_internet_def);
        return settings.getBoolean(s, def);
    }

    public void setAskInternet(boolean b) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.ask_internet_key);
        editor.putBoolean(s, b);
        editor.apply();
    }

    public boolean getDoRecognize() {
        String s = getResourceString(R.string.recognize_key);
        boolean def = getBool(R.string.recognize_def);
        return settings.getBoolean(s, def);
    }

    /**
     * Stored as epoch milliseconds in a long, so the resource default is parsed into a long before
     * use.
     */
    public Date getPreviousDateCheckedOutdatedRegionSets() {
        String s = getResourceString(R.string.check_update_key);
        String def = getResourceString(R.string.check_update_def);
        Long l = F.toLongSafe(def);
        long i = settings.getLong(s, l);
        return new Date(i);

    }

    public void setPreviousDateCheckedOutdatedRegionSets(Date date) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.check_update_key);
        editor.putLong(s, date.getTime());
        editor.apply();
    }

    /**
     * The ids are one ";"-separated string, so for example "3;7;12" gives [3, 7, 12] and an empty
     * string gives an empty list.
     */
    public ArrayList<Integer> getOutdatedRegionSetIds() {
        ArrayList<Integer> res = new ArrayList<>();
        String s = getResourceString(R.string.region_sets_outdated_key);
        String def = getResourceString(R.string.region_sets_outdated_def);
        String s2 = settings.getString(s, def);
        if (s2.isEmpty()) {
            return res;
        }
        String[] parts = s2.split(";");
        for (String s4 : parts) {
            // Integer.parseInt throws NumberFormatException on a part that is not a number, for
            // example an empty part from ";;".
            res.add(Integer.parseInt(s4));
        }
        return res;
    }

    /**
     * TextUtils.join writes the same ";" format that getOutdatedRegionSetIds splits, and an empty
     * list is stored as "".
     */
    public void setOutdatedRegionSets(ArrayList<Integer> regionSetIds) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.region_sets_outdated_key);
        String newval = TextUtils.join(";", regionSetIds);
        editor.putString(s, newval);
        editor.apply();
    }

    /**
     * An empty value gives today's date. The until getter below does the same, so with nothing
     * stored both ends of the range are the current day.
     */
    public String getMapPoiDateFrom() {
        String s = getResourceString(R.string.map_poi_from_key);
        String def=getResourceString(R.string.map_poi_from_def);
        String res= settings.getString(s, def);
        if (res.isEmpty()) {
            res=Constants.dateFormatDate.format(F.today());
        }
        return res;
    }

    public void setMapPoiFrom(String date) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.map_poi_from_key);
        editor.putString(s, date);
        editor.apply();
    }

    public String getMapPoiDateUntil() {
        String s = getResourceString(R.string.map_poi_until_key);
        String def=getResourceString(R.string.map_poi_until_def);
        String res= settings.getString(s, def);
        if (res.isEmpty()) {
            res=Constants.dateFormatDate.format(F.today());
        }
        return res;
    }

    public void setMapPoiUntil(String date) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.map_poi_until_key);
        editor.putString(s, date);
        editor.apply();
    }

    public boolean getSavePhoto() {
        String s = getResourceString(R.string.save_photo_key);
        boolean def = getBool(R.string.save_photo_def);
        return settings.getBoolean(s, def);
    }

    /**
     * Writes 0 to both track coordinates, so getLastTrackLocation then gives latitude and
     * longitude 0.
     */
    @SuppressWarnings("unused")
    public void resetTrackLocation() {
        setTrackLat(0f);
        setTrackLon(0f);
    }

    /**
     * Track and GPS coordinates are stored as float, so a double comes back with float precision
     * of about seven significant digits.
     */
    private double getTrackLat() {
        String s1 = getResourceString(R.string.track_lat_key);
        String def = getResourceString(R.string.track_lat_def);
        return settings.getFloat(s1, F.toFloatSafe(def));
    }

    private void setTrackLat(double value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.track_lat_key);
        editor.putFloat(s1, (float) value);
        editor.apply();
    }

    private double getTrackLon() {
        String s1 = getResourceString(R.string.track_lon_key);
        String def = getResourceString(R.string.track_lon_def);
        return settings.getFloat(s1, F.toFloatSafe(def));
    }

    private void setTrackLon(double value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.track_lon_key);
        editor.putFloat(s1, (float) value);
        editor.apply();
    }

    private double getGpsLat() {
        String s1 = getResourceString(R.string.gps_lat_key);
        String def = getResourceString(R.string.gps_lat_def);
        return settings.getFloat(s1, F.toFloatSafe(def));
    }

    private void setGpsLat(double value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.gps_lat_key);
        editor.putFloat(s1, (float) value);
        editor.apply();
    }

    private double getGpsLon() {
        String s1 = getResourceString(R.string.gps_lon_key);
        String def = getResourceString(R.string.gps_lon_def);
        return settings.getFloat(s1, F.toFloatSafe(def));
    }

    private void setGpsLon(double value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.gps_lon_key);
        editor.putFloat(s1, (float) value);
        editor.apply();
    }

    private double getGpsAcc() {
        String s1 = getResourceString(R.string.gps_acc_key);
        String def = getResourceString(R.string.gps_acc_def);
        return settings.getFloat(s1, F.toFloatSafe(def));
    }

    private void setGpsAcc(double value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.gps_acc_key);
        editor.putFloat(s1, (float) value);
        editor.apply();
    }

    /**
     * Holds SystemClock.elapsedRealtimeNanos from setGpsTime, a count since boot, so it can only
     * be compared with values from the same boot.
     */
    public long getGpsTime() {
        String s1 = getResourceString(R.string.gps_time_key);
        String def = getResourceString(R.string.gps_time_def);
        return settings.getLong(s1, F.toLongSafe(def));
    }

    public void resetGpsTime() {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.gps_time_key);
        editor.putLong(s1, 0);
        editor.apply();
    }

    /**
     * Stamps the time of storing, not the fix time held in the Coordinate.
     */
    public void setGpsTime() {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.gps_time_key);
        editor.putLong(s1, SystemClock.elapsedRealtimeNanos());
        editor.apply();
    }

    /**
     * Only latitude and longitude are set; the other Coordinate fields keep their constructor
     * values.
     */
    public Coordinate getLastTrackLocation() {
        double lat = getTrackLat();
        double lon = getTrackLon();
        Coordinate coord = new Coordinate();
        coord.setLongitude(lon);
        coord.setLatitude(lat);
        return coord;
    }

    public void setLastTrackLocation(Coordinate coord) {
        setTrackLat(coord.getLatitude());
        setTrackLon(coord.getLongitude());
    }

    /**
     * Uses wall-clock milliseconds, a different clock from the boot-based nanoseconds in gps_time.
     */
    public void setTrackTime() {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.track_time_key);
        long millis = System.currentTimeMillis();
        editor.putLong(s, millis);
        editor.apply();
    }

    public long getTrackTime() {
        String s1 = getResourceString(R.string.track_time_key);
        String def = getResourceString(R.string.track_time_def);
        return settings.getLong(s1, F.toLongSafe(def));
    }

    /**
     * Rebuilds the last GPS fix from four separate keys, and the stored time becomes the
     * Coordinate's elapsed-realtime nanos.
     */
    public Coordinate getGpsLocation() {
        double lat = getGpsLat();
        double lon = getGpsLon();
        // accuracy is at least 1
        double acc = Math.max(1.0, getGpsAcc());
        long time = getGpsTime();
        Coordinate coord = new Coordinate();
        coord.setLongitude(lon);
        coord.setLatitude(lat);
        coord.setAccuracy((float) acc);
        coord.setElapsedRealtimeNanos(time);
        return coord;
    }

    /**
     * Each setter opens its own editor and applies it on its own, so the four values are saved as
     * four separate writes.
     */
    public void setGpsLocation(Coordinate coord) {
        setGpsLat(coord.getLatitude());
        setGpsLon(coord.getLongitude());
        setGpsAcc(coord.getAccuracy());
        setGpsTime();
    }

    public int getEnvSort() {
        String s1 = getResourceString(R.string.env_sort_key);
        String def = getResourceString(R.string.env_sort_def);
        return F.toIntSafe(settings.getString(s1, def));
    }

    public void setEnvSort(int value) {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.env_sort_key);
        editor.putString(s1, Integer.toString(value));
        editor.apply();
    }

    /**
     * Retrieve the country iso of the installation.
     *
     * @return iso code in upercase
     */
    public String getCountryInstalledIso() {
        // Upper-cases on every read, so getNameDef and getPopupBreedingcode can compare against
        // "ES" and "BE" even for values stored in lower case.
        String s = getResourceString(R.string.installed_iso_key);
        String def = getResourceString(R.string.installed_iso_def);
        String iso = settings.getString(s, def);
        return iso.toUpperCase();
    }

    /**
     * Stores the country iso of the installation in upper case.
     *
     * @param country the country iso.
     */
    public void setCountryInstalledIso(String country) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.installed_iso_key);
        editor.putString(s, country.toUpperCase());
        editor.apply();
    }

    /**
     * Turns verbose logging on if any of three sources is set: the stored flag, a marker file in
     * the app directory, or a lowercase letter in the version name.
     */
    public boolean getVerboseLogging() {
        boolean b = settings.getBoolean(
                getResourceString(R.string.verbose_logging_key), false);
        if (b) {
            return true;
        }
        // The marker file is checked by its presence alone; its contents are never read.
        File file = new File(F.getBrileTiaDir(ctx) + "/awk2.tst");
        //noinspection RedundantIfStatement
        if (file.exists()) {
            return true;
        }
        // a lowercase letter in the version name also enables verbose logging
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String ver = info.versionName;
            // Any character from 'a' to 'z' counts, so "2.5.1" gives false and "2.5.1b" gives
            // true.
            for (int i=0; i<ver.length(); i++) {
                char ch = ver.charAt(i);
                if ((ch >= 'a') && (ch <= 'z')) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return false;
    }

    public void setVerboseLogging(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.verbose_logging_key);
        editor.putBoolean(s, value);
        editor.apply();
    }

    public boolean doShowRarityWarning() {
        String s1 = getResourceString(R.string.warn_rarity_key);
        boolean def = getBool(R.string.warn_rarity_def);
        return settings.getBoolean(s1, def);
    }

    public String getExternalFilesDir() {
        String s = getResourceString(R.string.get_external_files_dir_key);
        String def = getResourceString(R.string.get_external_files_dir_def);
        return settings.getString(s, def);
    }

    public void setExternalFilesDir(String dir) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.get_external_files_dir_key);
        editor.putString(s, dir);
        editor.apply();
    }

    public String getLastKnownCountryIso() {
        String s = getResourceString(R.string.last_known_country_iso_key);
        String def = getResourceString(R.string.last_known_country_iso_def);
        return settings.getString(s, def);
    }

    @SuppressWarnings("unused")
    public void setLastKnownCountryIso(String countryIso) {
        SharedPreferences.Editor editor = settings.edit();
        String s = getResourceString(R.string.last_known_country_iso_key);
        editor.putString(s, countryIso);
        editor.apply();
    }

    public void resetExternalFilesDir() {
        setExternalFilesDir("");
    }

    /**
     * Static and independent of any instance. It lists every entry of the default preferences as
     * "key: value", skipping keys whose text contains "email", "token" or "password" as
     * case-sensitive substrings.
     */
    public static ArrayList<String> getAllSettingsExceptEmail(Context ctx) {
        SharedPreferences set
                = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> mp = set.getAll();
        ArrayList<String> arr = new ArrayList<>();
        //noinspection SimplifyStreamApiCallChains
        for (Map.Entry<String, ?> entry : mp.entrySet()) {
            String key = entry.getKey();
            // Boolean, number and string values all become text through toString.
            String sValue = entry.getValue().toString();
            if (!key.contains("email") && !key.contains("token") && !key.contains("password")) {
                arr.add(key + ": " + sValue);
            }
        }
        // Sorts the whole "key: value" strings, which orders the list by key.
        Collections.sort(arr);
        return arr;
    }

    /**
     * Whether the species group settings check still has to be done.
     *
     * @return Result
     */
    public boolean getDoSpeciesGroupSettingsCheck() {
        // A one-time flag: true until speciesGroupSettingsCheckDone writes false.
        String s = getResourceString(R.string.do_species_group_settings_check_key);
        boolean def = getBool(R.string.do_species_group_settings_check_def);
        return settings.getBoolean(s, def);
    }

    /**
     * Marks the species group settings check as done.
     */
    public void speciesGroupSettingsCheckDone() {
        SharedPreferences.Editor editor = settings.edit();
        String s1 = getResourceString(R.string.do_species_group_settings_check_key);
        editor.putBoolean(
                s1,
                false);
        editor.apply();
    }
}
