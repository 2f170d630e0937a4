/*
 * Refreshes a set of reference tables (languages, species groups, standard activities, regions and
 * lookups) on a worker thread, while a progress dialog on the main thread names the table being
 * fetched. start() shows the dialog and launches the Runnable. Before each step the Runnable posts
 * a message code to a main-looper Handler and collects any non-empty error text into
 * failedDownloads. The final DOWNLOAD_READY message dismisses the dialog, reports the collected
 * errors, and notifies the remote handler when closeWhenReady is set. failedDownloads is filled on
 * the worker thread and read on the main thread only after the ready message arrives.
 */
package org.briletia.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.database.LanguageDB;
import org.briletia.database.LookupDB;
import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class DownloadBasics {

    protected Settings settings;
    /**
     * Message codes for the handler below; each one picks the label shown in the progress dialog,
     * and all differ from SHOW_MESSAGE.
     */
    private static final int DOWNLOAD_ACTIVITIES = -1;
    private static final int DOWNLOAD_LANGUAGES = -5;
    private static final int DOWNLOAD_LIFESTAGES = -2;
    private static final int DOWNLOAD_METHODS = -3;
    private static final int DOWNLOAD_SPECIES_GROUPS = -4;
    private static final int DOWNLOAD_LOOKUPS = -8;
    private static final int DOWNLOAD_REGIONS = -13;
    private static final int DOWNLOAD_STANDARD_ACTIVITIES = -11;
    private static final int DOWNLOAD_WAARSCHUWINGEN = -10;
    private static final int DOWNLOAD_MAPURLS = -12;
    private static final int DOWNLOAD_READY = -14;
    private static final int SHOW_MESSAGE = 999;
    public Activity activity;
    /**
     * Holds entries such as the regions label followed by ": " and the error text; its toString()
     * gives the bracketed, comma-separated text shown in the error dialog.
     */
    private final ArrayList<String> failedDownloads = new ArrayList<>();

    private ProgressDialog pd;
    private boolean closeWhenReady;
    private Handler remoteHandler; //when closeWhenReady is true, it receives message 97 once the download is done

    public DownloadBasics(Activity activity) {
        this.activity = activity;
    }


    /**
     * closeWhenReady picks which error dialog is used and whether message 97 is sent; r may be
     * null.
     */
    public void start(boolean closeWhenReady, Handler r) {
        this.closeWhenReady = closeWhenReady;
        this.remoteHandler = r;

        pd = new ProgressDialog(activity );
        pd.setTitle(R.string.DOWNLOADING);
        pd.show();
        Thread t = new Thread(downloadThread);
        t.start();
    }

    /**
     * Bound to the main looper so that messages posted by the worker thread run their UI work on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String m = activity.getString(R.string.UPDATE) + " ";
            switch (msg.what) {
                case DOWNLOAD_LANGUAGES:
                    m += activity.getString(R.string.LANGUAGE);
                    break;
                case DOWNLOAD_SPECIES_GROUPS:
                    m += activity.getString(R.string.SPECIES_GROUP);
                    break;
                case DOWNLOAD_METHODS:
                    m += activity.getString(R.string.METHODS);
                    break;
                case DOWNLOAD_ACTIVITIES:
                    m += activity.getString(R.string.ACTIVITY);
                    break;
                case DOWNLOAD_LIFESTAGES:
                    m += activity.getString(R.string.LIFESTAGE);
                    break;
                case DOWNLOAD_LOOKUPS:
                    m += activity.getString(R.string.LOOKUPS);
                    break;
                case DOWNLOAD_STANDARD_ACTIVITIES:
                    m += activity.getString(R.string.STANDARD_ACTIVITIES);
                    break;
                case DOWNLOAD_WAARSCHUWINGEN:
                    m += activity.getString(R.string.WARNINGS);
                    break;
                case DOWNLOAD_REGIONS:
                    m += activity.getString(R.string.REGIONS);
                    break;
                case DOWNLOAD_MAPURLS:
                    m += activity.getString(R.string.MAP_URLS);
                    break;
                case DOWNLOAD_READY:
                    // Exceptions from dismiss() are swallowed so that the error report and the
                    // notification below still run.
                    try{
                        pd.dismiss();
                    }catch(Exception e){}
                    if (!failedDownloads.isEmpty()) {
                        // With closeWhenReady set, errors go through notifyDialogWithFinish
                        // instead of messageDialog.
                        if (closeWhenReady) Dialogs.notifyDialogWithFinish(activity, R.string.ERROR, failedDownloads.toString());
                        else Dialogs.messageDialog(activity, R.string.ERROR, failedDownloads.toString());
                    }
                    if (closeWhenReady) {
                        // Sent whether or not any download failed, so the receiver cannot tell
                        // success from failure by this message alone.
                        if (remoteHandler != null) remoteHandler.sendEmptyMessage(97);
                    }
                    break;
                case SHOW_MESSAGE: //error
                    // Relies on msg.obj being set; the only sender of SHOW_MESSAGE puts a string
                    // there.
                    ToastCompat.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs for every message, including READY and SHOW_MESSAGE, where m is only the
            // "Update " prefix.
            if (pd != null) pd.setMessage(m);
        }
    };

    private final Runnable downloadThread = new Runnable() {
        public void run() {
            String result;
            // Each reload returns an empty string on success and error text otherwise. A non-empty
            // result is recorded without stopping the later steps, but a thrown exception skips
            // every remaining step.
            try {
                handler.sendEmptyMessage(DOWNLOAD_LANGUAGES);
                LanguageDB ldb = new LanguageDB(activity);
                result = ldb.reloadTableLanguage();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.LANGUAGE) + ": " + result);


                RegionDB rdb = new RegionDB(activity);
                handler.sendEmptyMessage(DOWNLOAD_SPECIES_GROUPS);
                result = rdb.reloadTableSpeciesGroups();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.SPECIES_GROUP) + ": " + result);

                handler.sendEmptyMessage(DOWNLOAD_STANDARD_ACTIVITIES);
                result = rdb.reloadTableStandardActivities();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.STANDARD_ACTIVITY) + ": " + result);

                handler.sendEmptyMessage(DOWNLOAD_REGIONS);
                result = rdb.reloadTableRegions();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.REGIONS) + ": " + result);
                // The three region reloads share one progress message and one label, so up to
                // three entries can carry the same regions prefix.
                result = rdb.reloadTableRegionTypes();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.REGIONS) + ": " + result);
                result = rdb.reloadTableRegionsLists();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.REGIONS) + ": " + result);

                handler.sendEmptyMessage(DOWNLOAD_LOOKUPS);
                LookupDB lookupdb = new LookupDB(activity);
                result = lookupdb.reloadTableLookups();
                if (result.length() > 0) failedDownloads.add(activity.getString(R.string.LOOKUPS) + ": " + result);

                handler.sendEmptyMessage(DOWNLOAD_READY);


            } catch (Exception e) {
                F.debugLog(activity, "downloadBasics downloadThread", e);
                Message m = new Message();
                m.what = SHOW_MESSAGE;
                m.obj = activity.getString(R.string.DOWNLOAD_FAILED);
                handler.sendMessage(m);
                // READY is still sent after an exception, so the dialog closes and any failures
                // recorded before the exception are shown. SHOW_MESSAGE is queued first, so its
                // toast comes before that.
                handler.sendEmptyMessage(DOWNLOAD_READY);
            }
        }
    };


}
