/*
 * Downloads reference data as JSON from the app's server and rewrites local SQLite tables with it.
 * Each public download method opens a transaction on a database helper, deletes the rows it is
 * about to replace, downloads and parses the text with org.json, and inserts one row per item. On
 * any exception it logs the error and returns the exception's text; on success it returns the
 * empty string. The finally block always ends the transaction, and setTransactionSuccessful is
 * reached only when every step before it succeeded. Region set species are streamed with a Gson
 * JsonReader instead, with progress text posted to a Handler every hundred species.
 */
package org.briletia.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.database.BaseDB;
import org.briletia.database.LanguageDB;
import org.briletia.database.LookupDB;
import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.utilities.JSONutils;

public class DownloadDatabase {
    /**
     * The Message.what code for progress messages; the receiving handler finds the display text as
     * a String in msg.obj.
     */
    public static final int SET_DOWNLOAD_MESSAGE = 9988;

    /**
     * Wraps the text in a Message and queues it on the handler, so a worker thread can report
     * progress to the handler's thread without touching its views.
     */
    @WorkerThread
    private static void sendDownloadMessage(@NonNull Handler handler, @NonNull String message) {
        Message msg = new Message();
        msg.what = SET_DOWNLOAD_MESSAGE;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * Describes one species group attribute: the key of its array in each group object, the table
     * its rows go into, and the name of that table's id column.
     */
    private static JSONObject createAttributeObject(String attribute, String table, String field) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("attribute", attribute);
        res.put("table", table);
        res.put("field", field);
        return res;
    }

    /**
     * A null where clause removes every row of the table, inside whatever transaction the caller
     * has open.
     */
    private static void deleteTable(BaseDB baseDB, String tablename){
        baseDB.getDb().delete(tablename, null, null);
    }
    /**
     * Rebuilds species_group and four attribute tables from one JSON array of groups. Example: a
     * group {id 3, name, activity [a, b]} at index 0 gives a species_group row (3, name, ordering
     * 0) and two activity rows with species_group_id 3 and ordering 0 and 1.
     */
    public static String downloadSpeciesGroupsAndAttributes(Context context, RegionDB regionDB) {
        InternetClass internetClass = new InternetClass(context);
        regionDB.beginTransaction();
        try {
            deleteTable(regionDB,"species_group");
            deleteTable(regionDB,"activity");
            deleteTable(regionDB,"life_stage");
            deleteTable(regionDB,"method");
            deleteTable(regionDB,"substrate");
            SQLiteDatabase db = regionDB.getDb();
            JSONObject jso;
            // Each entry drives one pass of the inner loop. Its table and id column are read from
            // the entry, so adding an attribute needs only a new entry here, plus the matching
            // table.
            JSONArray attributes = new JSONArray();
            attributes.put(createAttributeObject("activity", "activity", "activity_id"));
            attributes.put(createAttributeObject("life_stage", "life_stage", "life_stage_id"));
            attributes.put(createAttributeObject("method", "method", "method_id"));
            attributes.put(createAttributeObject("substrate", "substrate", "substrate_id"));

            String downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_DOWNLOAD_SPECIESGROUP_ATTRIBUTES));
            // The response must be a JSON array. Any other shape throws JSONException, which the
            // catch turns into the returned error text.
            JSONArray array = new JSONArray(downloadedFile);
            ContentValues cv = null;
            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                final int species_group_id = jso.getInt("id");
                cv = new ContentValues();
                cv.put("species_group_id", species_group_id);
                cv.put("name", jso.getString("name"));
                // Ordering keeps the server's array order, because the database ids may not follow
                // that order.
                cv.put("ordering", a);
                db.insert("species_group", null, cv);
                for (int atb=0;atb<attributes.length(); atb++) {

                    JSONObject attribute = attributes.getJSONObject(atb);
                    String table = attribute.getString("table");
                    // The attribute array is read from the group object under the attribute's key.
                    // A null result is skipped, so that attribute gets no rows for this group.
                    final JSONArray subarray = JSONutils.getJSONArray(array.getJSONObject(a), attribute.getString("attribute"));
                    if (subarray != null) {
                        for (int j = 0; j < subarray.length(); j++) {
                            jso = subarray.getJSONObject(j);
                            cv = new ContentValues();
                            // The id column differs per table, for example activity_id for
                            // activity. It comes from the attribute's field entry.
                            cv.put(attribute.getString("field"), jso.getInt("id"));
                            cv.put("name", jso.getString("text"));
                            cv.put("species_group_id", species_group_id);
                            // is_active is required: getBoolean throws when it is missing, and the
                            // whole download then fails. is_default is optional, and a missing key
                            // stores 0.
                            cv.put("active", jso.getBoolean("is_active") ? 1 : 0);
                            cv.put("is_default", jso.has("is_default") && jso.getBoolean("is_default") ? 1 : 0);
                            cv.put("ordering", j);
                            // Every download resets last_used to 0 for these rows.
                            cv.put("last_used", 0);

                            // only activities carry the extra bmp column
                            if (table.equals("activity")) {
                                // As with is_default, a missing bmp key stores 0.
                                cv.put("bmp_ind", jso.has("bmp") && jso.getBoolean("bmp") ? 1 : 0);
                            }

                            db.insert(table, null, cv);
                        }
                    }
                }
            }
            // Reached only after every group and all of its attributes were inserted.
            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadSpeciesGroupsAndAttributes", e);
            // The caller gets the exception text as a non-empty string. A successful run returns
            // "" below.
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }

    /**
     * Follows a paged response. Each page is an object with a results array and a next URL. Every
     * page's rows go into the same transaction, so a failed later page also leaves the transaction
     * unmarked as successful.
     */
    public static String downloadLanguages(Context context, LanguageDB languageDB) {
        InternetClass internetClass = new InternetClass(context);
        languageDB.beginTransaction();
        try {
            deleteTable(languageDB,"language");
            String jsonURL, downloadedFile;
            JSONObject jso;
            JSONArray array;

            jsonURL = Constants.server(Constants.URL_DOWNLOAD_LANGUAGES);
            // The loop ends only when next is the literal text "null". A page that keeps returning
            // a real URL keeps the loop going.
            while (!jsonURL.equals("null")) {
                downloadedFile = internetClass.downloadTextFile(jsonURL);
                jso = new JSONObject(downloadedFile);
                jsonURL = jso.getString("next");  // will be "null", if no link
                array = jso.getJSONArray("results");
                for (int a = 0; a < array.length(); a++) {
                    jso = array.getJSONObject(a);
                    ContentValues cv = new ContentValues();
                    // code, name_native and name_en are all required. A missing one throws and
                    // ends the whole download.
                    cv.put("iso", jso.getString("code"));
                    cv.put("name", jso.getString("name_native"));
                    cv.put("name_en", jso.getString("name_en"));
                    languageDB.getDb().insert("language", null, cv);
                }
            }
            languageDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadLanguages", e);
            return e.toString();
        } finally {
            languageDB.endTransaction();
        }
        return "";
    }

    /**
     * Reads one JSON object that holds four named arrays and stores all of their items in the
     * single lookup table, keyed by lookup_type.
     */
    public static String downloadLookups(Context context, LookupDB lookupDB) {
        InternetClass internetClass = new InternetClass(context);
        lookupDB.beginTransaction();
        try {
            deleteTable(lookupDB,"lookup");

            String downloadedFile;
            JSONObject jso;
            JSONObject item;
            JSONArray array;
            ContentValues cv;

            downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_DOWNLOAD_LOOKUPS));
            jso = new JSONObject(downloadedFile);
            // lookup_type is the 1-based position in this array: validation_status 1, rarity 2,
            // counting_method 3, obscurity 4. Reordering or inserting names changes what the
            // stored numbers mean.
            String[] lookups = {"validation_status", "rarity", "counting_method", "obscurity"};
            int a = 0;
            for (String lookup : lookups) {
                // The counter goes up before the inner loop, so the first type is 1, not 0.
                a++;
                // A missing key throws, so all four arrays must be present for any lookup to be
                // stored.
                array = jso.getJSONArray(lookup);
                for (int b = 0; b < array.length(); b++) {
                    item = array.getJSONObject(b);
                    cv = new ContentValues();
                    cv.put("lookup_type", a);
                    // The id is read with getString, so numeric server ids are put into the row as
                    // text.
                    cv.put("id", item.getString("id"));
                    cv.put("name", item.getString("name"));
                    cv.put("is_active", item.getBoolean("is_active"));
                    lookupDB.getDb().insert("lookup", null, cv);
                }
            }

            lookupDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadLookups", e);
            return e.toString();
        } finally {
            lookupDB.endTransaction();
        }
        return "";
    }

    /**
     * Rebuilds the region table. Only id and name are read with the throwing getters. Type,
     * continent and iso go through the JSONutils helpers.
     */
    public static String downloadRegions(Context context, RegionDB regionDB) {
        InternetClass internetClass = new InternetClass(context);
        regionDB.beginTransaction();
        try {
            deleteTable(regionDB,"region");
            String downloadedFile;
            JSONObject jso;
            JSONArray array;
            ContentValues cv;

            downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_DOWNLOAD_REGIONS));
            array = new JSONArray(downloadedFile);
            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                cv = new ContentValues();
                cv.put("region_id", jso.getInt("id"));
                cv.put("region_type_id", JSONutils.getJSONInt(jso, "type"));
                cv.put("region_continent_id", JSONutils.getJSONInt(jso, "continent"));
                cv.put("name", jso.getString("name"));
                cv.put("country_iso", JSONutils.getJSONString(jso, "iso"));
                regionDB.getDb().insert("region", null, cv);
            }
            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadRegions", e);
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }

    /**
     * Rebuilds region_type from a JSON array of {id, name} objects. Each field is required.
     */
    public static String downloadRegionTypes(Context context, RegionDB regionDB) {
        InternetClass internetClass = new InternetClass(context);
        regionDB.beginTransaction();
        try {
            deleteTable(regionDB,"region_type");
            String downloadedFile;
            JSONObject jso;
            JSONArray array;
            ContentValues cv;

            downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_DOWNLOAD_REGION_TYPES));
            array = new JSONArray(downloadedFile);
            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                cv = new ContentValues();
                cv.put("region_type_id", jso.getInt("id"));
                cv.put("name", jso.getString("name"));
                regionDB.getDb().insert("region_type", null, cv);
            }
            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadRegionTypes", e);
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }

    /**
     * Rebuilds region_list. id, region and species_group are required. The name comes from
     * custom_name through the JSONutils helper.
     */
    public static String downloadRegionLists(Context context, RegionDB regionDB) {
        InternetClass internetClass = new InternetClass(context);
        regionDB.beginTransaction();
        try {
            deleteTable(regionDB,"region_list");
            String downloadedFile;
            JSONObject jso;
            JSONArray array;
            ContentValues cv;

            downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_DOWNLOAD_REGION_LISTS));
            array = new JSONArray(downloadedFile);

            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                cv = new ContentValues();
                cv.put("region_list_id", jso.getInt("id"));
                cv.put("region_id", jso.getInt("region"));
                cv.put("species_group_id", jso.getInt("species_group"));
                cv.put("name", JSONutils.getJSONString(jso, "custom_name"));
                regionDB.getDb().insert("region_list", null, cv);
            }
            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadRegionLists", e);
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }


    /**
     * Opens its own RegionDB rather than taking one. Inside one transaction it posts a first
     * progress message, replaces the set's stored record with one carrying a fresh checksum,
     * prepares the FTS3 table, reads the species last-used map, and streams the species in.
     */
    @NonNull
    public static String downloadRegionSet(@NonNull Context context,
                                           @NonNull RegionSet set,
                                           @NonNull Handler handler){

        F.debugLog(context, "downloadRegionSet", set.extendedName(context));
        InternetClass internetClass = new InternetClass(context);
        RegionDB regionDB = new RegionDB(context);
        regionDB.beginTransaction();
        try {
            String downloadMessage = set.extendedName(context);
            sendDownloadMessage(handler,context.getString(R.string.DOWNLOADING) + " " + downloadMessage);

            // Region sets with a negative id are rejected here. The throw reaches the catch, so
            // the caller gets the message text and nothing is written.
            if (set.getSpeciesGroupOrRegionListId() < 0) throw new Exception("downloadRegionSet should not be used for generic region sets");

            regionDB.deleteRegionSet(set);
            String checksum = internetClass.getChecksum(set);
            // The checksum is stored on the set before insertRegionSet, so the inserted record
            // carries it.
            set.setChecksum(checksum);
            regionDB.insertRegionSet(set);

            regionDB.createFTS3Table();
            regionDB.clearFTS3Table();

            // Captured before any species of this download are inserted. Each new species row can
            // then be given the value held before the download.
            HashMap<Integer, Long> last_useds = regionDB.getSpeciesLastUseds();
            downloadSpeciesOfRegionSet(context,set,handler, last_useds);

            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context,"downloadRegionSet", e);
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }

    /**
     * Builds the list URL by putting the set's region list id in place of {ID}. It sends the set's
     * language ISO as Accept-Language and hands the response's character stream to the streaming
     * parser, so the body is never held as one string.
     */
    private static void downloadSpeciesOfRegionSet(@NonNull Context context,
                                                   @NonNull RegionSet set,
                                                   @NonNull Handler handler,
                                                   @NonNull HashMap<Integer,Long> last_useds)
            throws IOException {
        String strUrl = Constants.server(Constants.URL_DOWNLOAD_REGION_LIST_SPECIES).replace("{ID}",Integer.toString(set.getRegionListId()));
        F.debugLog(context,"downloadSpeciesOfRegionSet", strUrl);
        InternetClass internetClass = new InternetClass(context);

        OkHttpClient client = internetClass.getClient(0);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Accept-Language",set.getLanguageIso());
        Request request = requestBuilder.url(strUrl).build();

        // try-with-resources closes the Response on every path, including the IOException for a
        // non-success status. That exception goes on to downloadRegionSet's catch.
        try(Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))){
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            Reader charStream = response.body().charStream();
            JsonReader jr = new JsonReader(charStream);
            parseRegionSetSpecies(context, jr, set, handler,last_useds);

            jr.close();
            charStream.close();
        }
    }

    /**
     * Expects a top-level JSON array of species objects. Each element can yield several rows,
     * because alternative names become extra species, and each row is inserted through a RegionDB
     * instance opened here.
     */
    private static void parseRegionSetSpecies(@NonNull Context context,
                                              @NonNull JsonReader jr,
                                              @NonNull RegionSet set,
                                              @NonNull Handler handler,
                                              @NonNull HashMap<Integer,Long> last_useds)
            throws IOException {
        ArrayList<Species> speciesList;
        String downloadMessage = set.extendedName(context);
        RegionDB regionDB = new RegionDB(context);
        int i = 0;

        jr.beginArray();
        F.debugLog(context, "start counter");
        while (jr.hasNext()) {
            // Checked before parsing, so the message shows how many species are already done.
            // Messages go out at 0, 100, 200 and so on, not once per species.
            if (i%100 == 0) {
                sendDownloadMessage(handler, context.getString(R.string.DOWNLOADING) + " " + downloadMessage + "\n" + context.getString(R.string.SPECIES) + " " + i);
            }
            i++;
            // The whole list for one element, the species and its aliases, is inserted before the
            // next element is read.
            speciesList = parseSingleSpecies(context,jr,set,last_useds, regionDB);
            for (Species species : speciesList) {
                regionDB.insertSingleSpecies(set,species);
            }

        }
        F.debugLog(context, "end counter");
        jr.endArray();

    }

    /**
     * Reads one species object field by field. Names it does not list are skipped with skipValue,
     * so extra server fields don't break parsing. Fields absent from the object keep what new
     * Species(context) set.
     */
    private static ArrayList<Species> parseSingleSpecies(@NonNull Context context,
                                                         @NonNull JsonReader jr,
                                                         @NonNull RegionSet set,
                                                         @NonNull HashMap<Integer,Long> last_useds,
                                                         @NonNull RegionDB regionDB) throws IOException {
        ArrayList<String> alternativeNames = new ArrayList<>();
        Species species = new Species(context);
        jr.beginObject();
        while (jr.hasNext()){
            switch (jr.nextName()){
                case "species":
                    // The JSON number is read as a long and cast to int. A value beyond the int
                    // range would be truncated.
                    species.setSpeciesId((int) jr.nextLong());
                    break;
                case "group":
                    species.setSpeciesGroupId((int) jr.nextLong());
                    break;
                case "name":
                    species.setNameLocal(jr.nextString());
                    break;
                case "scientific_name":
                    species.setNameScientific(jr.nextString());
                    break;
                case "rarity":
                    species.setRarity((int) jr.nextLong());
                    break;
                case "native":
                    // The server sends "native", and the species stores the opposite flag, so
                    // native true means exotic false.
                    species.setExotic(!jr.nextBoolean());
                    break;
                case "type":
                    species.setSpeciesType(jr.nextString());
                    break;
                case "rank":
                    species.setTaxoId((int) jr.nextLong());
                    break;
                case "sort_order_rank":
                    species.setSortOrderRank((int) jr.nextLong());
                    break;
                case "sort_order_taxonomy":
                    species.setSortOrderTaxo((int) jr.nextLong());
                    break;
                case "determination_requirements":
                    species.setDeterminationRequirements(jr.nextString());
                    break;
                case "alternative_names":
                    alternativeNames = parseAlternativeNames(context,jr);
                    break;
                default:
                    jr.skipValue();
                    break;

            }
        }
        jr.endObject();
        species.setLanguageIso(set.getLanguageIso());
        // get returns null for a species not in the map. That null is passed to F.toLongSafe
        // unchanged.
        species.setLastUsed(F.toLongSafe(last_useds.get(species.getSpeciesId())));
        ArrayList<Species> result = new ArrayList<>();
        // Example: a species with alternative_names ["A", "B"] returns three entries. The first
        // has its own local name, then two copies named A and B, each flagged as an alternative
        // name.
        result.add(species); // always add the original species...
        for(String alternativeName: alternativeNames){ // ...then add the aliases from the alternative_names list
            Species copiedSpecies = new Species(context,species);
            copiedSpecies.setNameLocal(alternativeName);
            copiedSpecies.setIsAlternativeName(true);
            result.add(copiedSpecies);
        }
        return result;
    }

    /**
     * Reads a JSON array of strings at the reader's current position and leaves the reader just
     * past it. Any failure is logged and rethrown, so the surrounding species download still
     * fails.
     */
    @WorkerThread
    private static ArrayList<String> parseAlternativeNames(@NonNull Context context,
                                                           @NonNull JsonReader jr) throws IOException {
        try {
            ArrayList<String> result = new ArrayList<>();
            jr.beginArray();
            while (jr.hasNext()) {
                result.add(jr.nextString());
            }
            jr.endArray();

            return result;
        } catch (Exception e) {
            F.debugLog(context, "parseJsonArrayAlternativeNames", e);
            throw e;
        }
    }

    /**
     * Builds or rebuilds a Dutch-language region set for one named count list of a Sovon user. It
     * finds a stored set with that list name or creates one with a new id, fetches the user's
     * count lists, and keeps the species of every list entry whose naam equals list_name. It
     * stores the set and those species through insertRegionSetWithSpecies in one transaction.
     */
    public static String downloadSovonSpeciesList(@NonNull Context context, @NonNull String login, @NonNull String list_name) {

        InternetClass internetClass = new InternetClass(context);
        RegionDB db = new RegionDB(context);
        db.beginTransaction();
        try {
            JSONObject jso;
            JSONArray array;
            Species species;
            ArrayList<RegionSet> existingRegionSets = RegionSet.getRegionSets(context);
            RegionSet set = null;
            // a new list gets an id below the lowest existing generic region set id
            int least_generic_set_id = Constants.REGION_LIST_SOVON;
            for (RegionSet existingRegionSet: existingRegionSets){
                if (existingRegionSet.getRegionListId() <= Constants.REGION_LIST_SOVON) {
                    least_generic_set_id = Math.min(least_generic_set_id, existingRegionSet.getRegionListId());
                }
                // Match on the list's name, and the loop stops at the first hit, so ids of sets
                // after the match are not counted. A matched set is reused rather than given a new
                // id.
                if (existingRegionSet.getRegionList().getCustomName().equals(list_name)) {
                    set = existingRegionSet;
                    break;
                }
            }

            if (set == null) {
                // Reached only when the loop found no match, and so scanned every set. One below
                // the minimum is then below every id it counted.
                set = new RegionSet(context, least_generic_set_id -1, -200, 1, 0, "nl", "", false);
                // the list's name is its region list's name
                ContentValues cv = new ContentValues();
                cv.put("region_list_id", set.getRegionListId());
                cv.put("region_id", set.getRegionId());
                cv.put("species_group_id", 1);
                cv.put("name", list_name);
                // CONFLICT_REPLACE lets an existing conflicting region_list row be overwritten
                // instead of failing the insert.
                db.getDb().insertWithOnConflict("region_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                // A reused set has removeRegionSet called with its list id and "nl" before its
                // species are built again from the new download.
                RegionDB.removeRegionSet(db.getDb(), set.getRegionListId(),"nl");
            }

            ArrayList <Species> speciesList = new ArrayList<>();
            // The login is URL-encoded as UTF-8 before it is appended as the user query parameter.
            String downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_download_countlists_sovon) + "?user=" + URLEncoder.encode(login, "UTF-8"));
            array = new JSONArray(downloadedFile);
            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                // Every entry whose name matches adds its species. Two entries with the same name
                // would both be added.
                if (jso.getString("naam").equals(list_name)) {
                    JSONArray array2 = jso.getJSONArray("soorten");
                    for (int b = 0; b < array2.length(); b++) {
                        jso = array2.getJSONObject(b);
                        int species_id = jso.getInt("soortid");
                        // Without a Dutch list the species is taken from another installed list;
                        // one that no installed list knows is passed over.
                        species = Species.getSingleSpecies(context, RegionSet.getRegionSetBySpeciesId(context, "NL", "nl", species_id, false), species_id);
                        if (species.getSpeciesId() == 0) continue;
                        // Keeps the looked-up names, rarity, type, rank and sort orders. It fixes
                        // the id to the Sovon species id, the language to "nl", the trailing
                        // values to 0L and false, and attaches this set's hash.
                        species = new Species(
                                context,
                                species_id,
                                1,
                                species.getNameLocal(),
                                species.getNameScientific(),
                                "nl",
                                species.getRarity(),
                                species.isExotic(),
                                species.getSpeciesType(),
                                species.getTaxoId(),
                                species.getSortOrderRank(),
                                species.getSortOrderTaxo(),
                                species.getDeterminationRequirements(),
                                0L,
                                false,
                                set.getHash());
                        speciesList.add(species);
                    }
                }
            }
            // A false result is turned into an exception, so the catch returns its text and the
            // transaction is never marked successful.
            boolean succes = db.insertRegionSetWithSpecies(set,speciesList);
            if(!succes) {
                throw new Exception("insertRegionListWithSpecies for Sovon Failed");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadRegionList", e);
            return e.toString();
        } finally {
            db.endTransaction();
        }
        return "";
    }

    /**
     * Replaces standard_activity with the rows for the Sovon user stored in Settings. Each row
     * pairs an activity id with a species id and a flag.
     */
    public static String downloadSovonStandardActivities(Context context, RegionDB regionDB) {
        InternetClass internetClass = new InternetClass(context);

        regionDB.beginTransaction();
        try {
            deleteTable(regionDB,"standard_activity");

            JSONObject jso;
            JSONArray array;
            ContentValues cv;

            String login = new Settings(context).getUsernameSovon();
            String downloadedFile = internetClass.downloadTextFile(Constants.server(Constants.URL_download_standard_activities) + "?user=" + URLEncoder.encode(login, "UTF-8"));
            array = new JSONArray(downloadedFile);

            for (int a = 0; a < array.length(); a++) {
                jso = array.getJSONObject(a);
                int activity_id = jso.getInt("gedragid");
                int species_id = jso.getInt("soortid");
                // Only the exact text "f" in aantalinvoer sets number_always_one_ind to true. Any
                // other value stores false.
                boolean number_always_one_ind = jso.getString("aantalinvoer").equals("f");
                cv = new ContentValues();
                cv.put("activity_id", activity_id);
                cv.put("species_id", species_id);
                cv.put("number_always_one_ind", number_always_one_ind);
                // The inner catch stops a SQLiteConstraintException on one row from reaching the
                // outer catch. That row's values are logged and the remaining rows are still
                // processed.
                try {
                    regionDB.getDb().insert("standard_activity", null, cv);
                } catch (SQLiteConstraintException e) {
                    F.debugLog(context, "downloadSovonStandardActivities: " + Integer.toString(activity_id) + " " + Integer.toString(species_id) + " " + (number_always_one_ind ? 1 : 0), e);
                }
            }
            regionDB.setTransactionSuccessful();
        } catch (Exception e) {
            F.debugLog(context, "downloadSovonStandardActivities", e);
            return e.toString();
        } finally {
            regionDB.endTransaction();
        }
        return "";
    }

}
