/*
 * Lets the user pick a country and language, fetches the checklists offered for that country as
 * JSON on a background thread, shows one checkbox per checklist under the species groups known
 * locally, and downloads the checked ones. Worker threads report back through a Handler on the
 * main looper, using the negative message codes declared below. The download thread and the
 * back-button stop thread coordinate through the volatile downloading flag and the static
 * stopDownloading flag. Once onIsOnlineResult reports 3, the checklist fetch starts,
 * SET_SCREEN_INIT builds the screen, the OK button starts the download, and DOWNLOAD_READY or STOP
 * ends it.
 */
package org.briletia.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.R;
import org.briletia.activities.OutdatedGroupsActivity;
import org.briletia.classes.InternetClass;
import org.briletia.database.CacheDB;
import org.briletia.database.CountryDB;
import org.briletia.database.LangDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

public class DownloadSpecieslistsActivity extends MyActivity {
    /**
     * Set true by the OK click before the download thread starts and cleared when it ends;
     * volatile because stopThread polls it from another thread to know when it may finish the
     * activity.
     */
    private volatile boolean downloading = false;
    /**
     * Handler message codes; each value is distinct so handleMessage can switch on msg.what.
     */
    private static final int DOWNLOAD_SPECIES = -6;
    private static final int SET_SCREEN_INIT = -93;
    private static final int INIT_DATABASE = -95;
    private static final int UPDATE_DATABASE = -94;
    private static final int PLEASE_WAIT = -98;
    private static final int STOP = -97;
    private static final int DOWNLOAD_READY = -99;
    private Thread myDownloadThread;
    /**
     * Static flag set by the back button and polled between checklists by checkStop; onCreate
     * resets it so an earlier stop request does not carry over to a new instance.
     */
    public static boolean stopDownloading;
    private LinearLayout llProgress;
    private TextView tvDownload1, tvDownload2;
    /**
     * Holds one ": message" entry per checklist whose download returned an error; it is not
     * cleared between downloads in one activity, and it is handed back on the intent as "errors".
     */
    private final ArrayList<String> failedDownloads = new ArrayList<>();
    /**
     * Written by the fetch thread and read on the main thread once SET_SCREEN_INIT arrives; it is
     * empty after a failed fetch, which yields no checkboxes.
     */
    JSONArray specieslistArrayForIso;
    /**
     * Count of checked boxes, kept by hand: the click listener adjusts it on each tap and the
     * select and deselect code sets it directly; btOk is enabled only while it is above zero.
     */
    private int numberOfSpeciesgroupsSelected = 0;
    private String[] languages;
    private String[] countries;
    String selectedISO;
    /**
     * Language id passed to addGroup for each downloaded checklist; it starts as the device
     * language and follows the language spinner, while the checklist fetch itself always uses the
     * device language.
     */
    private int selectedLangId;
    private MyImageTextButton btOk;
    private MySpinner spCountry;
    private ProgressDialog pd;
    private MySpinner spLanguage;
    /**
     * When true the activity finishes after a download instead of resetting the list.
     */
    private boolean closeAfterUse = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_specieslists);

        closeAfterUse = getIntent().getBooleanExtra("close_after_use",false);

        stopDownloading = false;

        CountryDB cdb = new CountryDB(ctx).open(false);
        countries = cdb.getCountriesNames(false);
        cdb.close();

        // With no countries the activity stays open showing only a toast; no views are bound and
        // no fetch starts.
        if (countries.length == 0) {
            ToastCompat.makeText(ctx,  R.string.NO_COUNTRIES_FOUND, Toast.LENGTH_LONG).show();
        } else {

            LangDB ldb = new LangDB(ctx).open();
            languages = ldb.getLanguages(false);
            ldb.close();

            selectedLangId = F.apparaatTaalId(ctx);
            selectedISO = settings.getLastFoundIso();
            btOk = findViewById(R.id.btOk);
            spCountry = findViewById(R.id.spGroups);
            spLanguage = findViewById(R.id.spTaal);
            llProgress = findViewById(R.id.llProgress);
            tvDownload1 = findViewById(R.id.tvDownload1);
            tvDownload2 = findViewById(R.id.tvDownload2);

            if (settings.darkThemeSelected()) {
                tvDownload1.setTextColor(Color.BLACK);
                tvDownload2.setTextColor(Color.BLACK);
            }
            // The rest of setup waits for onIsOnlineResult; spinners and checkboxes are built only
            // after the checklist fetch.
            checkIsOnline();
        }
    }

    @Override
    public void onIsOnlineResult(final int result) {
        // Results 1 and 2 close the activity; 3 shows a wait dialog and fetches checklists in the
        // background, and SET_SCREEN_INIT later dismisses that dialog. Any other value does
        // nothing.
        switch (result) {
            case 1:
                ToastCompat.makeText(ctx,  R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 2:
                ToastCompat.makeText(ctx,  R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 3:
                pd = new ProgressDialog(ctx);
                pd.setMessage(getString(R.string.PLEASE_WAIT));
                pd.show();
                new Thread(getSpeciesgroupsThread).start();
                break;
        }
    }

    /**
     * Shows the country of selectedISO in the spinner; choosing another country refetches its
     * checklists through checkIsOnline.
     */
    private void setCountrySpinner() {
        CountryDB cdb = new CountryDB(ctx).open(false);
        String countryname = cdb.getCountrynameByIso(selectedISO);
        cdb.close();

        spCountry.setData(countries, countryname);
        spCountry.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                CountryDB cdb = new CountryDB(ctx).open(false);
                String countryname = spCountry.getSelectedItem().toString();
                String iso = cdb.getIsoByCountryname(countryname);
                cdb.close();
                // Comparing with selectedISO keeps the listener from refetching when it fires for
                // the country already shown, for example after setData; without it each rebuilt
                // screen could start another fetch.
                if (!selectedISO.equals(iso)) {
                    selectedISO = iso;
                    checkIsOnline();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the device language in the spinner and maps each pick to selectedLangId through
     * LangDB; a failed lookup is only logged and the previous id stays.
     */
    private void setLanguageSpinner() {
        LangDB ldb = new LangDB(ctx).open();
        String langname = ldb.getLangById(F.apparaatTaalId(ctx));
        ldb.close();

        spLanguage.setData(languages, langname);
        spLanguage.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                try {
                    String s = spLanguage.getSelectedItem().toString();
                    LangDB ldb = new LangDB(ctx).open();
                    selectedLangId = ldb.getLangId(s);
                    ldb.close();
                } catch (Exception e) {
                    F.debugLog(ctx,  "Taal", e.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs on a plain thread started from onIsOnlineResult; the handler message makes the UI
     * rebuild on the main thread after the array has been set.
     */
    private final Runnable getSpeciesgroupsThread = new Runnable() {
        @Override
        public void run() {
            getSpeciesgroups();
            handler.sendEmptyMessage(SET_SCREEN_INIT);
        }
    };

    /**
     * Downloads the checklist JSON for selectedISO and the device language into
     * specieslistArrayForIso; any failure, network or parse, leaves an empty array instead of an
     * exception.
     */
    private void getSpeciesgroups(){
        SpeciesDB sdb = new SpeciesDB(ctx).open();
        try {
            InternetClass IC = new InternetClass(ctx);
            String path = "https://observation.org/pda/briletia/checklists_by_iso_v3.php?iso=" + (selectedISO.equals("XX")? "NL" : selectedISO)+ "&lang=" + F.apparaatTaalId(ctx);
            F.debugLog(ctx, "getSpeciesgroups", path);
            String json = IC.downloadTextFile(path);
            F.debugLog(ctx, json, false);
            specieslistArrayForIso = new JSONArray(json);
            // For "XX", which is requested as "NL", only entries with level 4 are kept and their
            // order is reversed: A(level 4), B(level 2), C(level 4) become C, A. The second loop
            // copies the filtered entries unchanged, so the reversal stays.
            if (selectedISO.equals("XX")) {
                // keep only the level 4 groups, in reverse order
                JSONArray newSpeciesGroupArray = new JSONArray();
                for (int i = specieslistArrayForIso.length()-1; i>=0; i--) {
                    JSONObject j = specieslistArrayForIso.getJSONObject(i);
                    if (j.getInt("level")==4) {
                        newSpeciesGroupArray.put(j);
                    }
                }
                specieslistArrayForIso = new JSONArray();
                for (int i=0; i < newSpeciesGroupArray.length();i++) {
                    specieslistArrayForIso.put(newSpeciesGroupArray.getJSONObject(i));
                }
            }
        } catch (final Exception e) {
            F.debugLog(ctx,  "getSpeciesgroups", e);
            specieslistArrayForIso = new JSONArray();
        }
        sdb.close();
    }

    private void uncheckAllBoxes() {
        LinearLayout ll = findViewById(R.id.llMain);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof MyCheckBox) {
                ((MyCheckBox)v).setChecked(false);
            }
        }
        numberOfSpeciesgroupsSelected = 0;
        btOk.setEnabled(false);
    }

    /**
     * Rebuilds llMain from scratch: for each species group in local database order, one checkbox
     * per JSON entry of that group, so entries whose group is not in the local database get none.
     * Boxes start unchecked and the count is reset.
     */
    public void speciesgroups2checkboxes() {
        try {
            numberOfSpeciesgroupsSelected = 0;
            LinearLayout ll = findViewById(R.id.llMain);
            ll.removeAllViews();
            SpeciesDB sdb = new SpeciesDB(ctx).open();
            Cursor c = sdb.getSpeciesgroupsInOrder();
            int counter = 0;
            List<String> names = new ArrayList<>();
            while (c.moveToNext()) {
                int speciesgroup_id = c.getInt(c.getColumnIndex("speciesgroup_id"));
                for (int i = 0; i < specieslistArrayForIso.length(); i++) {
                    JSONObject j = specieslistArrayForIso.getJSONObject(i);
                    if (j.getInt("species_group") == speciesgroup_id) {
                        String s1 = j.getString("species_group_txt");
                        String s2 = F.capitalize(j.getString("name"));
                        String id = j.getString("id");
                        String level = j.getString("level");
                        String s3 = j.getString("species_group_split");
                        // A non-empty split suffix is appended, so name "Birds" with split "north"
                        // reads "Birds north" on the box and in the tag.
                        if (s3.length() > 0) {
                            s2 = s2 + " " + s3;
                        }

                        // Entries with the same label are shown once; the first in JSON order
                        // supplies the tag.
                        if (!names.contains(s1 + " " + s2)) {
                            names.add(s1 + " " + s2);
                            MyCheckBox cb = new MyCheckBox(ctx);
                            cb.setId(View.generateViewId());
                            // The tag is "checklistId_speciesgroupId_level_name", e.g.
                            // "123_2_3_Europe". Readers split it on "_" and take fields 0 to 3 by
                            // position; the name is last so it may contain "_".
                            cb.setTag(id + "_" + speciesgroup_id + "_" + level + "_" + s2);
                            cb.setText(s1 + " " + s2);
                            cb.setEllipsize(TextUtils.TruncateAt.END);
                            cb.setSingleLine();
                            // Left padding is 10 density-independent pixels scaled by density, for
                            // example 30 px at density 3; top and bottom stay 10 raw pixels.
                            cb.setPadding(Math.round(10*ctx.getResources().getDisplayMetrics().density), 10, 0, 10);
                            // Counts user taps only: checking adds one, unchecking subtracts one,
                            // and btOk follows whether anything remains checked.
                            cb.setOnClickListener(v -> {
                                numberOfSpeciesgroupsSelected = numberOfSpeciesgroupsSelected + (cb.isChecked() ? 1 : -1);
                                btOk.setEnabled(numberOfSpeciesgroupsSelected > 0);
                            });
                            // Inserting at counter keeps the boxes in creation order.
                            ll.addView(cb, counter);
                            counter++;
                        }
                    }
                }
            }
            c.close();
            sdb.close();
        } catch (Exception e) {
            F.debugLog(ctx,  "speciesgroups2checkboxes", e);
        }
    }

    @Override
    public void onStop() {
        // Interrupts the download thread when the activity leaves the screen; the loop in
        // downloadThread itself ends on stopDownloading, which it checks between checklists.
        stopDownloadThread();
        super.onStop();
    }

    /**
     * Downloads each checked checklist in llMain order, then adjusts species names while keeping
     * the stored last-used values. Progress goes to handler, and DOWNLOAD_READY is the last
     * message.
     */
    private final Runnable downloadThread = () -> {
        int firstGroupId = 1;
        int selections = 0;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        WakeLock wakeLock = null;
        if(null != powerManager) {
            // Keeps the screen dimmed but on during the download, up to a 10 minute timeout after
            // which the lock lapses.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");
            wakeLock.acquire(10*60*1000L /*10 minutes*/);
        }
        Message msg = new Message();
        msg.obj = R.string.INIT_DATABASE;
        msg.what = INIT_DATABASE;
        this.handler.sendMessage(msg);
        // The cache is wiped first, and getAllLastUseds is read before any group is added so
        // setAllLastUseds can put the values back after adjustSpeciesNames.
        CacheDB.delete(ctx);
        SpeciesDB sdb = new SpeciesDB(ctx).open();
        Map<Integer, Long> map = sdb.getAllLastUseds();
        try {
            LinearLayout ll = findViewById(R.id.llMain);
            for (int i = 0; i < ll.getChildCount(); i++) {
                // The check runs before each box, so a checklist already underway finishes before
                // the loop ends.
                if (checkStop()) {
                    break;
                }
                View v = ll.getChildAt(i);

                if (((MyCheckBox) v).isChecked()) {
                    selections++;
                    // The limit of 4 keeps any "_" in the name inside ss[3]; for
                    // "123_2_3_Red_list" ss[3] is "Red_list".
                    String[] ss = v.getTag().toString().split("_", 4);
                    String checklist_id = ss[0];
                    int specieslist_id = F.toIntSafe(ss[1]);
                    String altName = ss[3];
                    String speciesListName = ((MyCheckBox) v).getText().toString();
                    Message msg2 = new Message();
                    msg2.obj = getString(R.string.DOWNLOAD) + " " + speciesListName;
                    msg2.what = DOWNLOAD_SPECIES;
                    // arg2 of 0 hides the "x of y" line for this message.
                    msg2.arg1 = 0;
                    msg2.arg2 = 0;
                    this.handler.sendMessage(msg2);
                    // addGroup returns the id of the new group that downloadCountrySpecies fills;
                    // firstGroupId ends up holding the id from the latest checked box.
                    firstGroupId = sdb.addGroup(selectedLangId, specieslist_id, checklist_id, altName);
                    DownloadSpeciesList downloadSpeciesList = new DownloadSpeciesList(ctx);
                    String errMsg = downloadSpeciesList.downloadCountrySpecies(this.handler,  firstGroupId);
                    // A non-empty return marks that checklist as failed and the loop goes on; an
                    // exception anywhere in the loop skips the remaining boxes but the steps after
                    // the loop still run.
                    if (errMsg.length()>0) {
                        failedDownloads.add(": " + errMsg);
                    }
                }
            }

        } catch (Exception e) {
            F.debugLog(ctx,  "download landenlijst", e);
        }
        sdb.close();
        // Only a single chosen checklist becomes the current group in settings; with several, the
        // setting is left unchanged.
        if (selections == 1) {
            settings.setGroupId(firstGroupId);
        }
        Message msg3 = new Message();
        msg3.obj = R.string.UPDATE_DATABASE;
        msg3.what = UPDATE_DATABASE;
        this.handler.sendMessage(msg3);

        SpeciesDB sdb2 = new SpeciesDB(ctx).open( true);
        // adjust the species names
        sdb2.adjustSpeciesNames();
        // restore the saved lastUseds
        sdb2.setAllLastUseds(map);
        sdb2.close();

        ((Activity) ctx).getIntent().putExtra("errors", failedDownloads);

        // The lock may already have timed out, so it is released only while held; releasing an
        // unheld lock throws.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // DOWNLOAD_READY is queued before downloading turns false here; the handler also clears
        // the flag on the main thread.
        this.handler.sendEmptyMessage(DOWNLOAD_READY);
        downloading = false;
    };

    /**
     * Started by the back button: shows the wait text, polls downloading every 500 ms, then
     * finishes the activity through STOP. With no download running it finishes at once.
     */
    private final Runnable stopThread = () -> {
        Message msg = new Message();
        msg.obj = R.string.PLEASE_WAIT;
        msg.what = PLEASE_WAIT;
        msg.arg1 = 0;
        msg.arg2 = 0;
        this.handler.sendMessage(msg);
        while (downloading) {
            F.debugLog(ctx,  "wait");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // ignore
            }
        }
        this.handler.sendEmptyMessage(STOP);
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // obj is the text, arg1 the progress and arg2 the total; the second line shows
                // only when arg2 is above zero, for example "5 of 40".
                case DOWNLOAD_SPECIES:
                    F.debugLog(ctx,  (String) msg.obj, msg.arg1);
                    tvDownload1.setText((String) msg.obj);
                    if (msg.arg2 > 0) {
                        tvDownload2.setVisibility(View.VISIBLE);
                        tvDownload2.setText(msg.arg1 + " " + ctx.getString(R.string.OF) + " " + msg.arg2);
                    } else {
                        tvDownload2.setVisibility(View.GONE);
                    }
                    break;
                case PLEASE_WAIT:
                case INIT_DATABASE:
                case UPDATE_DATABASE:
                    // For these codes obj is a string resource id boxed as an Integer, hence the
                    // int cast.
                    tvDownload1.setText((int) msg.obj);
                    tvDownload2.setVisibility(View.GONE);
                    break;
                // After a download the list is rebuilt without touching the spinners and then
                // fully unchecked, which also disables btOk; with closeAfterUse set the activity
                // finishes instead.
                case DOWNLOAD_READY:
                    llProgress.setVisibility(View.GONE);
                    downloading = false;

                    if (closeAfterUse) {
                        finish();
                    } else {

                        initScreen(false);

                        uncheckAllBoxes();

                    }

                    break;

                case SET_SCREEN_INIT:
                    // On first load or after a country change the spinners are bound again, the
                    // checkboxes rebuilt, and the wait dialog from onIsOnlineResult closed.
                    initScreen(true);
                    pd.dismiss();
                    break;

                case STOP:
                    finish();
            }
        }
    };

    /**
     * Spinners are bound only when asked; checkboxes are always rebuilt and then given the default
     * selection from selectAll.
     */
    private void initScreen (boolean spinners) {
        if (spinners) {
            setCountrySpinner();
            setLanguageSpinner();
        }
        numberOfSpeciesgroupsSelected = 0;
        speciesgroups2checkboxes();
        selectAll();
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // Setting downloading before the thread starts makes a second tap during a
                // download do nothing.
                if (numberOfSpeciesgroupsSelected > 0 && !downloading) {
                    downloading = true;
                    startDownloadThread();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public synchronized void startDownloadThread() {
        llProgress.setVisibility(View.VISIBLE);
        myDownloadThread = new Thread(downloadThread);
        myDownloadThread.start();
    }

    /**
     * Clears the field before interrupting, so a later call finds null and does nothing.
     */
    public synchronized void stopDownloadThread() {
        if (myDownloadThread != null) {
            Thread moribund = myDownloadThread;
            myDownloadThread = null;
            moribund.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.deselectall) {
            deselectAll();
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            startActivity(new Intent(ctx, OutdatedGroupsActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Unchecks every box and resets the count; every child of llMain must be a MyCheckBox or the
     * cast throws.
     */
    private void deselectAll() {
        LinearLayout llMain = findViewById(R.id.llMain);
        numberOfSpeciesgroupsSelected = 0;
        for (int i = 0; i < llMain.getChildCount(); i++) {
            ((MyCheckBox) llMain.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * Picks a default selection and acts as a toggle: if the boxes already show exactly that
     * selection, all are unchecked instead. When the group cursor has rows, the selection is each
     * box whose tag field 0 appears in column 2 of that cursor; otherwise it is one box per
     * species group, chosen below.
     */
    private void selectAll() {
        LinearLayout llMain = findViewById(R.id.llMain);
        boolean all = false;
        numberOfSpeciesgroupsSelected = 0;
        ArrayList<Integer> checkedViews = new ArrayList<>();
        SpeciesDB sdb = new SpeciesDB(ctx).open();
        Cursor c = sdb.getGroupCursor(false, false);
        int j;
        if (c.getCount() > 0) {
            // take the species groups from the existing groups
            ArrayList<Integer> speciesGroupIds = new ArrayList<>();
            while (c.moveToNext()) {
                speciesGroupIds.add(c.getInt(2));
            }
            all = true;
            for (int i = 0; i < llMain.getChildCount(); i++) {
                MyCheckBox cb = ((MyCheckBox) llMain.getChildAt(i));
                String[] ss = cb.getTag().toString().split("_");
                j = F.toIntSafe(ss[0]);
                // The loop stops at the first box whose state differs from the target: with ids
                // {123} and unchecked boxes "123_..." and "456_...", the first box mismatches, so
                // all is false and box 123 gets checked.
                all = (cb.isChecked() == speciesGroupIds.contains(j));
                if (!all) {
                    break;
                }
            }
            for (int i = 0; i < llMain.getChildCount(); i++) {
                MyCheckBox cb = ((MyCheckBox) llMain.getChildAt(i));
                if (all) {
                    cb.setChecked(false);
                } else {
                    if (speciesGroupIds.contains(F.toIntSafe(cb.getTag().toString().split("_")[0]))) {
                        cb.setChecked(true);
                        numberOfSpeciesgroupsSelected++;
                    } else {
                        cb.setChecked(false);
                    }
                }
            }
        } else {
            // per species group, select the checklist with the lowest level below 4
            Cursor c2 = sdb.getSpeciesgroupsInOrder();
            // For each species group the box with the smallest level under 4 wins, the first one
            // on ties: levels 3, 1 and 4 give the level 1 box, and a group with only level 4 boxes
            // gives none.
            while (c2.moveToNext()) {
                int speciesgroup = c2.getInt(c2.getColumnIndex("speciesgroup_id"));
                int maxLevel = 999;
                int maxId = 0;
                for (int i = 0; i < llMain.getChildCount(); i++) {
                    MyCheckBox cb = ((MyCheckBox) llMain.getChildAt(i));
                    String[] ss = cb.getTag().toString().split("_");
                    if (speciesgroup == F.toIntSafe(ss[1])) {
                        int level = F.toIntSafe(ss[2]);
                        if (level < 4) {
                            if (level < maxLevel) {
                                maxLevel = level;
                                maxId = cb.getId();
                            }
                        }
                    }
                }
                if (maxLevel < 4 ) {
                    // neem niveau 1, 2 en 3
                    checkedViews.add(maxId);
                }
            }
            c2.close();
            for (int i = 0; i < llMain.getChildCount(); i++) {
                MyCheckBox cb = ((MyCheckBox) llMain.getChildAt(i));
                // Same toggle test as above, against the chosen view ids; with no boxes all stays
                // false and nothing changes.
                all = (checkedViews.contains(cb.getId()) == cb.isChecked());
                if (!all) {
                    break;
                }
            }
            if (all) {
                for (int i = 0; i < llMain.getChildCount(); i++) {
                    ((MyCheckBox) llMain.getChildAt(i)).setChecked(false);
                }
            } else {
                // Boxes are found again by the generated view ids stored in checkedViews.
                for (Integer id : checkedViews) {
                    ((MyCheckBox) findViewById(id)).setChecked(true);
                    numberOfSpeciesgroupsSelected++;
                }
            }
        }
        c.close();
        sdb.close();
        // btOk follows the count left by either branch.
        btOk.setEnabled(numberOfSpeciesgroupsSelected > 0);
    }

    /**
     * Returns true once stopDownloading is set, after a 500 ms pause whose interruption is
     * ignored.
     */
    private boolean checkStop() {
        if (stopDownloading) {
            try {
                Thread.sleep(500);
            } catch (final Exception e) {
                // ignore
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Does not call super, so back never closes the activity directly; it asks the download to
     * stop and lets stopThread finish once downloading is false.
     */
    @Override
    public void onBackPressed() {
        stopDownloading = true;
        new Thread(stopThread).start();
    }

}
