/*
 * Lets the user refresh species lists whose server copy has changed. The ids of those groups are
 * kept in settings as one comma-separated string, and that string links the steps. When it is
 * empty, a background thread compares each group's stored checksum with one fetched over the
 * network (only on Wi-Fi) and writes a new list. redraw then shows either the group names or a
 * nothing-to-update header. Pressing download fetches every listed group on another thread, clears
 * the setting and closes the screen. Worker threads reach the UI only through handler, using the
 * negative message codes declared here.
 */
package org.briletia.activities;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.database.SpeciesDB;
import org.briletia.download.DownloadSpeciesList;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class OutdatedGroupsActivity extends MyActivity {

    /**
     * Message codes handled by handler. DownloadSpeciesList receives that handler, and its
     * progress messages are handled under these codes.
     */
    private static final int DOWNLOAD_SPECIES = -6;
    private static final int PLEASE_WAIT = -98;
    private static final int STOP = -97;
    private static final int DOWNLOAD_READY = -99; // end download groups
    private static final int UPDATE_DATABASE = -94;
    private static final int INIT_DATABASE = -95;

    private static final int REDRAW = -92;

    private ProgressDialog pd;
    private ListView listview;
    private String[] groupIds;



    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.outdated_groups);

        listview = this.findViewById(R.id.listview);
        listview.setTextFilterEnabled(false);


        // Read here so groupIds is set even before any redraw; an empty setting gives a single
        // empty element.
        groupIds = settings.getSpeciesgroupsToUpdate().split(",");

        // Empty means there is no check result yet, so the check runs off the main thread and
        // posts REDRAW when finished.
        if (settings.getSpeciesgroupsToUpdate().isEmpty()) {
            Thread thread = new Thread(checkSpecieslistThread);
            thread.start();
            TextView tvHeader = findViewById(R.id.tvHeader);
            tvHeader.setText(R.string.PLEASE_WAIT);
        } else {
            redraw();
        }

    }
    
    private void redraw() {
        if (settings.getSpeciesgroupsToUpdate().isEmpty()) {
            TextView tvHeader = findViewById(R.id.tvHeader);
            tvHeader.setText(R.string.NO_SPECIESGROUPS_TO_UPDATE);
            findViewById(R.id.btDownload).setVisibility(View.INVISIBLE);
        } else {
            TextView tvHeader = findViewById(R.id.tvHeader);
            tvHeader.setText(R.string.OUTDATED_SPECIESGROUPS);

            // Re-read because the check thread may have replaced the setting since onCreate.
            groupIds = settings.getSpeciesgroupsToUpdate().split(",");
            SpeciesDB speciesDb = new SpeciesDB(ctx);
            speciesDb.open();
            String[] groupNames = new String[groupIds.length];

            int k = 0;
            for (String s : groupIds) {
                // k follows the position in groupIds, so the names keep the order of the stored
                // ids.
                groupNames[k++] = speciesDb.extendedGroupName(F.toIntSafe(s));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groupNames);
            listview.setAdapter(adapter);
            speciesDb.close();
            // Stores today's date, formatted with Constants.df, each time outdated groups are
            // listed.
            settings.setDateAskUpdate(Constants.df.format(F.vandaag()));

        }
    }


    public void onClick(View v) {

        if (v.getId() == R.id.btSkip) {
            finish();
        }
        if (v.getId() == R.id.btDownload) {
            pd = new ProgressDialog(ctx);
            pd.setMessage(getString(R.string.PLEASE_WAIT));
            pd.show();
            Thread thread = new Thread(downloadGroupsThread);
            thread.start();
        }
    }
    private final Runnable downloadGroupsThread = new Runnable() {

        @Override
        public void run() {
            // Groups download one after another on this worker thread, each passing handler so its
            // progress reaches the dialog.
            for (String s : groupIds) {
                DownloadSpeciesList dm =
                        new DownloadSpeciesList(ctx);
                dm.downloadCountrySpecies(handler, F.toIntSafe(s));
            }
            // Cleared only after every group has run, so the next visit starts a fresh check.
            settings.setSpeciesgroupsToUpdate("");
            handler.sendEmptyMessage(DOWNLOAD_READY);


        }
    };

    private void checkSpecieslistsUpToDate() {
        try {
            ArrayList <String> speciesgroupsToUpdate = new ArrayList<>();
            SpeciesDB speciesDb = new SpeciesDB(ctx);
            speciesDb.open();
            Cursor speciesgroupsCursor = null;
            try {
            // The cursor lists the oldest groups first and leaves world-wide groups out of the
            // check.
            boolean oldestOnTop = true;
            boolean worldWideToo = false; // world wide moet niet worden gecheckt;
            speciesgroupsCursor = speciesDb.getGroupCursor(oldestOnTop,worldWideToo);
            while (speciesgroupsCursor.moveToNext()) {
                int id = speciesgroupsCursor.getInt(speciesgroupsCursor.getColumnIndex("_id"));
                String source = speciesgroupsCursor.getString(speciesgroupsCursor.getColumnIndex("source"));
                int lang = speciesgroupsCursor.getInt(speciesgroupsCursor.getColumnIndex("species_lang_id"));
                String checksumDbS = speciesgroupsCursor.getString(speciesgroupsCursor.getColumnIndex("checksum"));
                // One network checksum request per group, built from its source list and language
                // id.
                String urlS = "https://observation.org/pda/briletia/species_from_checklist_briletia.php?lijst=" + source + "&lang=" + lang;
                InternetClass net = new InternetClass(ctx);
                String checksum = net.getCheckSum(urlS);
                F.debugLog(ctx, "url", urlS);
                F.debugLog(ctx, "web", "!" +checksum + "!");
                F.debugLog(ctx, "db", "!" + checksumDbS + "!");
                // Any difference marks the group outdated. Example: a stored abc against a fetched
                // abd adds this id, while equal strings skip it.
                if (!checksumDbS.equals(checksum)) {
                    speciesgroupsToUpdate.add(Integer.toString(id));
                }
            }
            } finally {
                // The cursor and the database are closed even when a network call throws.
                if (speciesgroupsCursor != null) speciesgroupsCursor.close();
                speciesDb.close();
            }
            // Example: if groups 3 and 7 differ, the setting becomes 3,7; if none differ, it
            // becomes an empty string.
            settings.setSpeciesgroupsToUpdate(F.stringJoin(",", speciesgroupsToUpdate)) ;

        } catch (Exception e) {
            // A failure is only logged and leaves the setting unchanged; REDRAW below is still
            // sent.
            F.debugLog(ctx, "checkSpecieslistsUpToDate", e);
        }
        handler.sendEmptyMessage(REDRAW);
    }
    final private Runnable checkSpecieslistThread = () -> {
        // Without Wi-Fi nothing is checked and no REDRAW is posted, so the header keeps its wait
        // text.
        if (InternetClass.connectedByWifi(ctx)) checkSpecieslistsUpToDate();


    };

    /**
     * Bound to the main looper so the worker threads can change views and the progress dialog
     * through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int current;
            int total;
            String location;
            String message;
            switch (msg.what) {
                case PLEASE_WAIT:
                case INIT_DATABASE:
                case UPDATE_DATABASE:
                    // For these codes obj holds a string resource id.
                    pd.setMessage(getString((Integer) msg.obj));
                    break;
                case STOP:
                    finish();
                    break;
                case DOWNLOAD_SPECIES:
                    location = (String) msg.obj;
                    current = msg.arg1;
                    total = msg.arg2;
                    message = location;
                    // Example: total 120 and current 5 give the location, a line break, then 5,
                    // the OF text and 120; a total of 0 shows only the location.
                    if (total > 0) {
                        message =
                                location + "\n" + current + " " + getString(R.string.OF) +
                                        " " + total;
                    }
                    pd.setMessage(message);
                    break;
                case DOWNLOAD_READY:
                    // The dialog is dismissed before finishing so it does not outlive the
                    // activity.
                    pd.dismiss();
                    finish();
                    break;
                case REDRAW:
                    redraw();
            }
        }
    };

}
