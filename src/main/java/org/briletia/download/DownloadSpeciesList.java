/*
 * Downloads the species checklist for one group as JSON over HTTP and writes it into the local
 * species database inside a single transaction. downloadCountrySpecies reads the group's source
 * list and language id, fetches and parses the JSON, and collects alias records for each entry. It
 * then hands each row to addSpecies, which appends it to three shared StringBuilder batches of
 * "insert or replace ... select ... union select ..." statements and flushes them every 100 rows.
 * Afterwards it flushes what is left, writes the aliases in batches, stores the checksum, and
 * commits unless the static stopDownloading flag is set. Progress reaches the Handler as
 * DOWNLOAD_SPECIES messages whose arg1 is the current row and arg2 the total.
 */
package org.briletia.download;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.classes.InternetClass;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;

public class DownloadSpeciesList {
    // message ids
    private final static int DOWNLOAD_SPECIES = -6;

    private final Context ctx;
    /**
     * Count of rows accepted by addSpecies in the current download; it drives both the progress
     * reports and the 100-row flushes.
     */
    private int row;
    /**
     * Pending batches shared by both methods; an empty builder means the next row must start a new
     * statement with its insert header. downloadCountrySpecies creates them before the loop, so
     * addSpecies must not run before that.
     */
    private StringBuilder sqlSpecies;
    private StringBuilder sqlSpeciesName;
    private StringBuilder sqlGroupElement;

    public DownloadSpeciesList(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns "" on success and also when it ends early: the database fails to open, the group is
     * unknown, or a stop was requested before starting. On any exception in the download it
     * returns that exception's toString and the transaction is rolled back.
     */
    public String downloadCountrySpecies(Handler handler, int groupId) {


        PowerManager pm = (PowerManager) ctx.getSystemService(ctx.POWER_SERVICE);
        WakeLock wl = null;
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE,
                    "BrileTia7:MyWakeLock");
            // The timeout caps the lock at 600000 ms even if a release is missed; every return
            // path below releases it.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
        }


        SpeciesDB sp;


        try {
            sp = new SpeciesDB(ctx);
            sp = sp.open(true);
        } catch (Exception e) {
            if (wl != null && wl.isHeld()) wl.release();
            return "";
        }
        Cursor dr;
        dr = sp.getGroup(groupId);
        // An empty cursor means no row for groupId, so nothing is downloaded.
        if (!dr.moveToFirst()) {
            sp.close();
            dr.close();
            if (wl != null && wl.isHeld()) wl.release();
            return "";
        }

        String groupList, checksum;
        int talenID;
        // The group's source value becomes the lijst query parameter, and species_lang_id is both
        // the lang parameter and the language of the stored names.
        groupList = dr.getString(dr.getColumnIndex("source"));
        talenID = dr.getInt(dr.getColumnIndex("species_lang_id"));
        dr.close();
        String groupName = sp.extendedGroupName(groupId);

        if (checkStop()) {
            sp.close();
            if (wl != null && wl.isHeld()) wl.release();
            return "";
        }
        String error = "";

        // Begun before the try so the finally always ends it; without setTransactionSuccessful,
        // endTransaction discards every insert made below.
        sp.beginTransaction();
        try {
            InternetClass downloadThread = new InternetClass(ctx);

            String surl = "https://observation.org/pda/briletia/species_from_checklist_briletia.php?lijst=" + groupList + "&lang=" + talenID;
            F.debugLog(ctx, "downloadThread", surl);
            String s = downloadThread.downloadTextFile(surl);
            F.debugLog(ctx,"download size: " + s.length());
            // A failed download or malformed text throws here, which is caught below and returned
            // as the error string.
            JSONArray jsonArray = new JSONArray(s);
            checksum = downloadThread.getCheckSum(surl);
            F.debugLog(ctx, "url", surl);
            F.debugLog(ctx, "checksum", checksum);

            row = 0;

            int i, speciesID;
            JSONObject obj;
            String speciesName;
            String latName;
            int exoot;
            String speciesType;
            int zeldzaamheid;
            String idTaxo;
            String sgSort;
            String specSort;
            String synonyms;

            sqlSpecies = new StringBuilder();
            sqlSpeciesName = new StringBuilder();
            sqlGroupElement = new StringBuilder();
            StringBuilder sqlAlias = new StringBuilder();
            ArrayList<SpeciesAliasClass> alias = new ArrayList<SpeciesAliasClass>();
            row = 0;

            int rowCount = jsonArray.length();
            for (i = 0; i < rowCount; i++) {

                // Breaking leaves the rest unread; the same flag later blocks the commit, so the
                // partial data is rolled back.
                if (checkStop())
                    break;

                // get all species items from json
                obj = jsonArray.getJSONObject(i);

                speciesID = obj.getInt("id");
                speciesName = obj.getString("local_name");
                latName = obj.getString("naam_lat");
                exoot = obj.getInt("exoot");
                speciesType = obj.getString("id_species_type");
                zeldzaamheid = F.boundedInt(obj.getInt("id_rarity"), 1, 4);
                idTaxo = obj.getString("id_taxo");
                sgSort = obj.getString("sg_sort");
                specSort = obj.getString("spec_sort");
                synonyms = obj.getString("synonyms");

                // add alias
                SpeciesAliasClass speciesAliasClass = new SpeciesAliasClass(speciesID, F.makeAlias(ctx, speciesName));
                alias.add(speciesAliasClass);

                // we have synonyms. Check type of synonym
                if (!synonyms.isEmpty()) {
                    // The synonyms text has unquoted keys and values, so quotes are inserted after
                    // each "{", before each "}" and around each ":". For example, [{name:Kauw}]
                    // becomes [{"name":"Kauw"}].
                    String newSynonyms = synonyms.replace("{","{\"").replace("}","\"}").replace(":","\":\"");
                    JSONArray jsonArraySynonyms = new JSONArray(newSynonyms);
                    final int synonymsLeng = jsonArraySynonyms.length();
                    // check type of synonym: single or multiple
                    boolean singleSynonym = false;
                    if (synonymsLeng == 1) {
                        // only one synonym
                        JSONObject joSynonyms = jsonArraySynonyms.getJSONObject(0);
                        String singleSynonymName = joSynonyms.getString("name");
                        // check if new name begins with localName. If yes: the synonym describes the localName
                        speciesAliasClass = new SpeciesAliasClass(speciesID, F.makeAlias(ctx, singleSynonymName));
                        alias.add(speciesAliasClass);
                        // If the local name is "Kauw" and the single synonym is "Kauw ssp. x", the
                        // stored name becomes "Kauw( ssp. x)". Otherwise singleSynonym stays false
                        // and the branch below runs as well.
                        if (singleSynonymName.startsWith(speciesName)) {
                            // merge extended local: either (ssp. fregilla) or (nigra)
                            speciesName += "(" + singleSynonymName.substring(speciesName.length()) + ")";
                            singleSynonym = true;
                        }
                    }

                    if (!singleSynonym) {
                        // all synonyms are added as aliases and appended to the name
                        StringBuilder allSynonyms = new StringBuilder();
                        for (int in = 0; in < jsonArraySynonyms.length(); in++) {
                            JSONObject joSynonyms = jsonArraySynonyms.getJSONObject(in);
                            speciesAliasClass = new SpeciesAliasClass(speciesID, F.makeAlias(ctx, joSynonyms.getString("name")));
                            alias.add(speciesAliasClass);
                            allSynonyms.append(" & ").append(joSynonyms.getString("name"));
                        }
                        // With local name "Kauw" and synonyms A and B, the text passed on is "Kauw
                        // & A & B".
                        speciesName = F.capitalizeWords(speciesName + allSynonyms.toString());
                    }
                }

                // addSpecies may drop the row when both names are empty after trimming.
                addSpecies(handler, groupId, speciesID, speciesName, latName, exoot, speciesType, zeldzaamheid, idTaxo, sgSort, specSort, sp, rowCount, talenID, groupName);
            }

            // execute last/remaining sqls
            if (sqlSpecies.length() > 0) {
                sp.executesql(sqlSpecies.toString());
            }
            if (sqlSpeciesName.length() > 0) {
                sp.executesql(sqlSpeciesName.toString());
            }
            if (sqlGroupElement.length() > 0) {
                sp.executesql(sqlGroupElement.toString());
            }
            boolean isFirst = true;
            int count = 0;
            // Alias statements are built only now that all species rows have been written in this
            // transaction.
            for (SpeciesAliasClass saClass : alias) {

                if (isFirst) {
                    sqlAlias.append("insert or replace into alias(speciesname_id, alias) ");
                    isFirst = false;
                } else {
                    // UNION, unlike UNION ALL, drops identical select rows within one statement,
                    // so an alias repeated for the same species id is written once per batch.
                    sqlAlias.append(" union ");
                }

                // Looked up by species id and language id after the pending speciesname inserts
                // have been executed above.
                int speciesNameId = sp.getSpeciesNameId(saClass.speciesId, talenID);
                sqlAlias.append(" select ").append(speciesNameId).append(",").append(DatabaseUtils.sqlEscapeString(saClass.speciesAlias)).append(" ");
                // count is post-incremented, so a statement is executed when it holds 101 selects
                // (count values 0 to 100).
                if (count++ >= 100) {
                    // execute
                    sp.executesql(sqlAlias.toString());
                    sqlAlias = new StringBuilder();
                    count =  0;
                    isFirst = true;
                }
            }
            if (sqlAlias.length() > 0) {
                // execute last
                sp.executesql(sqlAlias.toString());
            }
            Message msg;
            msg = new Message();
            msg.obj = groupName;
            // arg1 equals arg2 to signal completion, even if the loop stopped early or rows were
            // skipped.
            msg.arg1 = rowCount;
            msg.arg2 = rowCount;
            msg.what = DOWNLOAD_SPECIES;
            handler.sendMessage(msg);
            F.debugLog(ctx, "groupId", groupId);
            F.debugLog(ctx, "checksum", checksum);

            // A failed checksum update is only logged and does not prevent the commit.
            if (!sp.setGroupChecksum(groupId, checksum)) {
                F.debugLog(ctx, "update FAILED");
            }
            if (!DownloadSpecieslistsActivity.stopDownloading) {
                // commit database
                sp.setTransactionSuccessful();
            }
        } catch (Exception e) {
            error = e.toString();
            F.debugLog(ctx, "downloadCountrySpecies 1", e);
        } finally {
            sp.endTransaction();
            sp.close();
            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                    wl = null;
                }
            }
        }

        return error;

    }

    /**
     * collects all inserts in sql-strings and executes them every 100 rows
     */
    private void addSpecies(Handler handler, long groupId, int speciesID, String speciesName, String latName,
                            int exoot, String speciesType, int zeldzaamheid, String idTaxo,
                            String sgSort, String specSort, SpeciesDB sp, int rowCount, int talenID, String groupName) {

        // A single replace pass only halves runs of spaces: four spaces become two. An empty local
        // name falls back to the Latin name, and if both are empty the row is skipped without
        // counting.
        speciesName = speciesName.trim().replace("  ", " ");
        latName = latName.trim().replace("  ", " ");
        if (speciesName.length() == 0)
            speciesName = latName;
        if ((speciesName.length() > 0) && (latName.length() > 0)) {

            // sqlEscapeString adds the surrounding quotes, so the escaped names are appended below
            // as complete SQL literals.
            speciesName = DatabaseUtils.sqlEscapeString(speciesName);
            latName = DatabaseUtils.sqlEscapeString(latName);


            // The first row opens the statement; each later row is joined with " union ", so one
            // execution inserts many rows.
            if (sqlSpecies.length() == 0) {
                sqlSpecies.append("insert or replace into species(species_id, sci_name, last_used, taxo_id, familiy_sort, spec_sort) ");
            } else {
                sqlSpecies.append(" union ");
            }


            if (sqlSpeciesName.length() == 0) {
                sqlSpeciesName.append("insert or replace into speciesname(species_id, lang_id, name) ");
            } else {
                sqlSpeciesName.append(" union ");
            }
            if (sqlGroupElement.length() == 0) {
                sqlGroupElement.append("insert or replace into groupelement(species_id, group_id, rarity, speciestype, exotic_ind) ");
            } else {
                sqlGroupElement.append(" union ");
            }
            sqlSpecies.append(" select ");
            sqlSpecies.append(speciesID).append(",");
            sqlSpecies.append(latName).append(",");
            sqlSpecies.append("0,");
            sqlSpecies.append(DatabaseUtils.sqlEscapeString(idTaxo)).append(",");
            sqlSpecies.append(DatabaseUtils.sqlEscapeString(sgSort)).append(",");
            sqlSpecies.append(DatabaseUtils.sqlEscapeString(specSort));
            sqlSpecies.append(" ");

            sqlSpeciesName.append(" select ");
            sqlSpeciesName.append(speciesID).append(",");
            sqlSpeciesName.append(talenID).append(",");
            sqlSpeciesName.append(speciesName);
            sqlSpeciesName.append(" ");

            sqlGroupElement.append(" select ");
            sqlGroupElement.append(speciesID).append(",");
            sqlGroupElement.append(groupId).append(", ");
            sqlGroupElement.append(zeldzaamheid).append(",");
            sqlGroupElement.append(DatabaseUtils.sqlEscapeString(speciesType)).append(",");
            sqlGroupElement.append(exoot);
            sqlGroupElement.append(" ");


            // report progress for the first rows and then every 25 rows
            if (++row < 10 || (row % 25) == 0) {
                Message msg = new Message();
                msg.obj = groupName;
                msg.arg1 = row;
                msg.arg2 = rowCount;
                msg.what = DOWNLOAD_SPECIES;
                handler.sendMessage(msg);
            }
            // row counts only accepted rows, so each flush carries exactly 100 selects per table.
            if ((row % 100) == 0) {
                sp.executesql(sqlSpecies.toString());
                sqlSpecies = new StringBuilder();

                sp.executesql(sqlSpeciesName.toString());
                sqlSpeciesName = new StringBuilder();

                sp.executesql(sqlGroupElement.toString());
                sqlGroupElement = new StringBuilder();
            }
        }
    }

    /**
     * Reads the static flag on DownloadSpecieslistsActivity; it is checked before the download
     * starts and before each JSON entry.
     */
    private boolean checkStop() {
        //  check if stop
        if (DownloadSpecieslistsActivity.stopDownloading) {
            return true;
        } else
            return false;
    }

    /**
     * Pairs a species id with alias text; the pairs are held in memory until the alias statements
     * are built.
     */
    public static class SpeciesAliasClass {
        public int speciesId;
        public String speciesAlias;

        SpeciesAliasClass(int speciesId, String speciesAlias) {
            this.speciesId = speciesId;
            this.speciesAlias = speciesAlias;
        }
    }


}
