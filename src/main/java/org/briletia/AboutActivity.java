/*
 * Serves both as the start-up splash screen and as the about screen. When the launching intent has
 * INFO set to true, it only shows the version and user. Otherwise it starts two background
 * threads: one counts rows in the lookup, language and region databases, and the other records the
 * app version and moves or deletes aged files. Meanwhile a one-second handler timer animates the
 * progress bar. Once both threads have set their volatile ready flags, the timer either returns
 * RESULT_OK or walks through WizardActivity phases with startActivityForResult, each return
 * advancing the phase until phase ten runs the observation database conversion and finishes.
 */
package org.briletia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.database.DbHelperUpdate;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class AboutActivity extends MyActivity {
    /**
     * Request code given to startActivityForResult, so onActivityResult can recognise a return
     * from the wizard.
     */
    private static final int WIZARD = 99;
    private ProgressBar progressBar;
    /**
     * allBasicDataFound and speciesFound are set by initDbThread, while vogelkijkhutFound and
     * loginDataFound are set by init. All four are passed to WizardActivity as extras.
     */
    private boolean allBasicDataFound = true;
    private boolean vogelkijkhutFound = true;
    private boolean speciesFound = true;
    private boolean loginDataFound = true;
    /**
     * Volatile because each is set on a background thread and polled by the timer on the main
     * thread. The timer only moves on once both are true.
     */
    private volatile boolean isDbCheckReady = false;
    private volatile boolean isArchiveReady = false;
    /**
     * Incremented on every timer tick, so it roughly counts seconds since the timer started. It
     * also picks the progress bar step.
     */
    private int numberOfSecondsPassed = 0;

    protected Handler taskHandler = new Handler();
    protected boolean doTimerCheck = true;
    /**
     * Counts wizard returns. Values 0 to 9 launch WizardActivity, and anything above 9 runs the
     * observation conversion instead.
     */
    private int wizardFase = 0; //first fase

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        // init is posted to run 100 ms later on the main thread's handler instead of running
        // inside onCreate.
        Handler uiHandler = new Handler();
        Runnable uiRunnable = this::init;
        uiHandler.postDelayed(uiRunnable, 100);
    }

    private void init() {
        progressBar = findViewById(R.id.progressBar);

        TextView textView = findViewById(R.id.tvVersion);
        textView.setText(getVersion());

        textView = findViewById(R.id.tvUser);
        textView.setText(settings.getUsernameWn());

        // Login data counts as present when either account option is switched on.
        loginDataFound = (settings.getUseWn() || settings.getUseSovon());
        // Any failure while building the poi path is treated the same as the file being absent.
        try {
            File vogelkijkhutFile = new File(F.getDir(ctx, "poi") + "Vogelkijkhut.poi");
            vogelkijkhutFound =  vogelkijkhutFile.exists();
        } catch (Exception e) {
            vogelkijkhutFound = false;
        }

        // The shared map is rebuilt on every init, with keys 1 to 19 and a one-element list of ids
        // per key.
        Constants.speciesUnknownIds = new HashMap<>();
        Constants.speciesUnknownIds.put(1, new ArrayList<Integer>() {{add(18926);}});
        Constants.speciesUnknownIds.put(2, new ArrayList<Integer>() {{add(20449);}});
        Constants.speciesUnknownIds.put(3, new ArrayList<Integer>() {{add(19119);}});
        Constants.speciesUnknownIds.put(4, new ArrayList<Integer>() {{add(26627);}});
        Constants.speciesUnknownIds.put(5, new ArrayList<Integer>() {{add(79356);}});
        Constants.speciesUnknownIds.put(6, new ArrayList<Integer>() {{add(9061);}});
        Constants.speciesUnknownIds.put(7, new ArrayList<Integer>() {{add(26431);}});
        Constants.speciesUnknownIds.put(8, new ArrayList<Integer>() {{add(9059);}});
        Constants.speciesUnknownIds.put(9, new ArrayList<Integer>() {{add(157239);}});
        Constants.speciesUnknownIds.put(10, new ArrayList<Integer>() {{add(10112);}});
        Constants.speciesUnknownIds.put(11, new ArrayList<Integer>() {{add(16629);}});
        Constants.speciesUnknownIds.put(12, new ArrayList<Integer>() {{add(18576);}});
        Constants.speciesUnknownIds.put(13, new ArrayList<Integer>() {{add(19264);}});
        Constants.speciesUnknownIds.put(14, new ArrayList<Integer>() {{add(105325);}});
        Constants.speciesUnknownIds.put(15, new ArrayList<Integer>() {{add(18649);}});
        Constants.speciesUnknownIds.put(16, new ArrayList<Integer>() {{add(27916);}});
        Constants.speciesUnknownIds.put(17, new ArrayList<Integer>() {{add(186200);}});
        Constants.speciesUnknownIds.put(18, new ArrayList<Integer>() {{add(10058);}});
        Constants.speciesUnknownIds.put(19, new ArrayList<Integer>() {{add(153074);}});

        //reset sortorder to always include new columns
        settings.setPopupBreedingcode(settings.getPopupBreedingcode());
        settings.setSpeciesSortOrder(settings.getSpeciesSortOrder());
        settings.setActivitiesSortOrder(settings.getActivitiesSortOrder());
        settings.setLifeStagesSortOrder(settings.getLifeStagesSortOrder());
        settings.setMethodsSortOrder(settings.getMethodsSortOrder());

        //init for new installs
        if (settings.getLastKnownCountryIso().isEmpty()) settings.setLastKnownCountryIso(settings.getCountryInstalledIso());

        // Called before the branch below, so it runs ahead of both background threads that work in
        // F.getDir folders.
        F.preCreateDirs(ctx);

        //info or start-up of the program
        if (getIntent().getBooleanExtra("INFO", false)) {
            // In the INFO case no timer or thread is started. The progress bar is hidden and the
            // screen stays open until the user leaves it.
            setTitle(R.string.ABOUT);
            progressBar.setVisibility(View.GONE);
        } else {
            setTimer();
            // Low storage under 100 MB only shows a toast; start-up carries on.
            if (F.getFreeSpaceInMB(ctx) < 100) ToastCompat.makeText(ctx, R.string.LIMITED_SPACE, Toast.LENGTH_SHORT).show();
            //extra check, no need to block the UI
            Thread checkThread = new Thread(initDbThread);
            checkThread.start();
            //archive in the background, no need to block the UI
            Thread archiveThread = new Thread(AboutActivity.this.archiveThread);
            archiveThread.start();
        }
    }

    /**
     * Builds the label as the VERSION string plus versionName, with versionCode in parentheses
     * when verbose logging is on, e.g. "1.2 (34)". If the package lookup fails, the label ends
     * with an empty name.
     */
    private String getVersion() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionName = pi.versionName;
            if (settings.getVerboseLogging()) versionName += " (" + pi.versionCode + ")";
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return getString(R.string.VERSION) + " " + versionName;
    }

    /**
     * The runnable reposts itself every 1000 ms for as long as doTimerCheck stays true.
     */
    protected void setTimer() {
        Runnable timer = new Runnable() {
            public void run() {
                if (doTimerCheck) {
                    //fase 2: start after database- and archivecheck
                    if (numberOfSecondsPassed++ >= 1 && isDbCheckReady && isArchiveReady) {
                        // Clearing doTimerCheck stops the reposting, so the finish-or-wizard
                        // decision is made only once.
                        doTimerCheck = false;
                        if (allBasicDataFound && speciesFound && loginDataFound) {
                            AboutActivity.this.setResult(RESULT_OK);
                            finish();
                        } else {
                            doWizard();
                        }
                    }
                    //fase 1: progressbar
                    else {
                        int currentPercentageProgress = progressBar.getProgress();
                        // n has already been incremented here, so steps go 1→33, 2→66, 3→99. At
                        // the next tick the current value 99 is above 67 and resets to 0, and then
                        // the cycle 33, 66, 99, 0 repeats.
                        progressBar.setProgress(currentPercentageProgress > 67 ? 0 : (numberOfSecondsPassed % 4) * 33);
                        taskHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
        if (doTimerCheck) taskHandler.postDelayed(timer, 1);
    }

    /**
     * For phases 0 to 9 the wizard is launched with the found flags and the current phase.
     * onActivityResult increments the phase and calls back in, so up to ten wizard launches come
     * before the conversion branch.
     */
    private void doWizard() {
        if (wizardFase <= 9) {
            Intent wizardIntent = new Intent(AboutActivity.this, WizardActivity.class);
            wizardIntent.putExtra("basic_data_found", allBasicDataFound);
            wizardIntent.putExtra("download_vogelkijkhut_found", vogelkijkhutFound);
            wizardIntent.putExtra("download_species_found", speciesFound);
            wizardIntent.putExtra("login_data_found", loginDataFound);
            wizardIntent.putExtra("fase", wizardFase);
            F.debugLog(ctx, "start wizard ", wizardFase);
            startActivityForResult(wizardIntent, WIZARD);
        }
        else {//update data
            F.debugLog(ctx, "Started converting observations", true);
            // The conversion is committed only if convertObservationsDatabase returns without
            // throwing. Otherwise it is logged and endTransaction rolls it back. Either way the
            // activity finishes with RESULT_OK.
            SQLiteDatabase db = observationDB.getDb();
            //begin Transaction
            db.beginTransaction();
            F.debugLog(ctx, "Transaction started", true);
            try {
                DbHelperUpdate.convertObservationsDatabase(observationDB.getDb(), ctx, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                F.debugLog(ctx, "Error updating ObservationDB", e);
            } finally {
                F.debugLog(ctx, "Transaction ended", true);
                db.endTransaction();
            }
            AboutActivity.this.setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so any return from the wizard, including a cancel,
        // moves on to the next phase.
        if (requestCode == WIZARD) {
            wizardFase++;
            doWizard();
        }
    }

    /**
     * Runs off the main thread. It saves a changed version name and reloads settings, archives six
     * folders, prunes the archive and moves osm files. isArchiveReady is set last, so the timer
     * waits for every step.
     */
    private final Runnable archiveThread = () -> {
        //store last used version
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            if (!versionName.equals(settings.getLastVersion())) {
                settings.setLastVersion(versionName);
                // After saving the new version, settings is replaced by a freshly built Settings
                // object.
                settings = new Settings(ctx);
            }
        } catch (NameNotFoundException e) {
            F.debugLog(ctx, "showVersionInfo: ", e);
        }

        //archive old files
        archiveDir(F.getDir(ctx, "backup"));
        archiveDir(F.getDir(ctx, "export"));
        archiveDir(F.getDir(ctx, "log"));
        archiveDir(F.getDir(ctx, "photo"));
        archiveDir(F.getDir(ctx, "sound"));
        archiveDir(F.getDir(ctx, "temp"));

        //delete old archive files
        deleteArchiveFiles();

        //move old osm files to maps
        deleteOldOsmFiles();

        //finish
        isArchiveReady = true;
    };

    /**
     * Both flags are reset to true first, and each empty table clears one or both of them; an
     * empty species group table clears both. Any exception counts as missing basic data. temp is
     * cleared and isDbCheckReady is set even after a failure.
     */
    private final Runnable initDbThread = () -> {
        try {
            speciesFound = true;
            allBasicDataFound = true;//temp init
            //check for essential data

            if (lookupDB.count() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, geen lookups");
            }
            if (languageDB.count() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, geen talen");
            }
            // Wrapped on its own so that a track deletion error does not skip the remaining table
            // checks.
            try {archiveTracks();} catch (Exception e) {F.debugLog(ctx, "archiveTracks", e);}
            if (regionDB.countRegions() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no regions", true);
            }
            if (regionDB.countRegionLists() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no region lists", true);
            }
            if (regionDB.countRegionSets() == 0) {
                speciesFound = false;
                F.debugLog(ctx, "DB check, no downloaded region lists", true);
            }
            if (regionDB.countRegionListSpecies() == 0) {
                speciesFound = false;
                F.debugLog(ctx, "DB check, no region list species", true);
            }
            if (regionDB.countSpecies() == 0) {
                speciesFound = false;
                F.debugLog(ctx, "DB check, no species", true);
            }
            if (regionDB.countSpeciesGroups() == 0) {
                allBasicDataFound = false;
                speciesFound = false;
                F.debugLog(ctx, "DB check, no speciesGroups", true);
            }
            if (regionDB.countSubstrates() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no substrats", true);
            }
            if (regionDB.countStandardActivities() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no standard activities", true);
            }
            if (regionDB.countActivities() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no activities", true);
            }
            if (regionDB.countLifeStages() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no lifeStages", true);
            }
            if (regionDB.countMethods() == 0) {
                allBasicDataFound = false;
                F.debugLog(ctx, "DB check, no methods", true);
            }
            // The FTS3 table is filled only when every basic check passed.
            if (allBasicDataFound) regionDB.fillFTS3Table();

            F.debugLog(ctx, "DB check, allBasicDataFound: " + (allBasicDataFound ? "Y" : "N"), true);

        } catch (Exception e) {
            F.debugLog(ctx, "initDbThread: ", e);
            allBasicDataFound = false;
        }
        //cleanup temp after import
        F.deleteRecursive(ctx, new File(F.getDir(ctx, "temp")));
        //time to proceed
        isDbCheckReady = true;
    };

    /**
     * Passes the epoch milliseconds for 31 days before now to trackDB.delete as the cutoff.
     */
    private void archiveTracks(){
        Calendar myCal = Calendar.getInstance();
        myCal.add(Calendar.DATE, -31);
        long startTime = myCal.getTime().getTime();
        trackDB.delete(startTime);
    }

    //regular archiving
    private void archiveDir(String directoryPath){
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        // listFiles returns null for a missing or unreadable folder, in which case nothing is
        // done.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    archiveFile(file.getAbsolutePath());
                } else if (file.isDirectory()) {
                    // Subfolders are recursed into, but archiveFile places every file flat in the
                    // archive folder by name alone.
                    archiveDir(file.getAbsolutePath());
                }
            }
        }
    }

    private void archiveFile(String filePath) {
        Calendar today = Calendar.getInstance();
        Calendar fileDateTime = Calendar.getInstance();

        File from = new File(filePath);
        // Age in whole days is the millisecond difference divided by 86,400,000, truncated. A file
        // 31 days and 23 hours old yields 31 and stays, while 32 or more days moves it.
        fileDateTime.setTimeInMillis(new Date(from.lastModified()).getTime());

        //check on last modified date
        if ((today.getTimeInMillis() - fileDateTime.getTimeInMillis()) / (1000 * 60 * 60 * 24) > 31) {
            // Keeps only the part after the last slash, so the target is the archive folder plus
            // the bare file name.
            String archiveFileName = from.getAbsolutePath().substring(from.getAbsolutePath().lastIndexOf("/") + 1);

            File to = new File(F.getDir(ctx, "archive") + archiveFileName);

            F.fileRename(ctx, from, to);
        }
    }

    /**
     * Uses the same whole-day arithmetic with a 365 threshold, so archive files 366 or more days
     * old are deleted. Subfolders of the archive are not visited.
     */
    private void deleteArchiveFiles() {
        Calendar today = Calendar.getInstance();
        Calendar cFileDate = Calendar.getInstance();
        //get files
        File directory = new File(F.getDir(ctx, "archive"));
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    cFileDate.setTimeInMillis(new Date(file.lastModified()).getTime());
                    if ((today.getTimeInMillis() - cFileDate.getTimeInMillis()) / (1000 * 60 * 60 * 24) > 365) {
                        F.fileDelete(ctx, file);
                    }
                }
            }
        }
    }

    //deleting osm files, moved to maps
    private void deleteOldOsmFiles() {
        // Each file in the osm folder is copied to maps under the same name and then deleted.
        // Afterwards the osm folder itself is deleted, which is still attempted when listFiles
        // returned null.
        File dir = new File(F.getDir(ctx, "osm"));
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.toString().substring(file.toString().lastIndexOf('/') + 1);
                    File to = new File(F.getDir(ctx, "maps") + fileName);
                    F.copyFile2File(ctx, file, to);
                    F.fileDelete(ctx, file);
                }
            }
        }
        //remove dir
        F.fileDelete(ctx, dir);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about, menu);
        F.setMenuItemsWhite(ctx, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids other than the two handled here return false, so the selection is left to other
        // handlers.
        int itemId = item.getItemId();
        if (itemId == R.id.whatsnew) {
            startActivity(new Intent(ctx, WhatsNewActivity.class));
            return true;
        } else if (itemId == R.id.about) {
            startActivity(new Intent(ctx, ContributesActivity.class));
            return true;
        }
        return false;
    }
}
