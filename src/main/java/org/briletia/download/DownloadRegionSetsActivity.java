/*
 * Lets the user choose a region and a language, shows one checkbox for each region list of that
 * region, and downloads the checked lists on a background thread. The screen is built only after
 * checkIsOnline reports back through onIsOnlineResult. The OK button starts downloadThread, which
 * downloads each checked list through DownloadDatabase and then updates the species database. Both
 * threads send progress Messages to the main-looper handler, which updates the progress texts and
 * finishes the activity. The volatile downloading and stopDownloading flags link the download
 * thread, the back button and stopThread, and failed lists are collected in failedDownloads.
 */
package org.briletia.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.Language;
import org.briletia.classes.Region;
import org.briletia.classes.RegionList;
import org.briletia.classes.RegionSet;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

public class DownloadRegionSetsActivity extends MyActivity {

    /**
     * Set on the main thread in onClick before the thread starts, and cleared at the end of run
     * and again in the DOWNLOAD_READY case. It blocks a second start and keeps stopThread waiting.
     */
    private volatile boolean downloading = false;
    /**
     * Set only by onBackPressed and read through checkStop between lists, so a list that is
     * already downloading still completes.
     */
    private volatile boolean stopDownloading = false;

    /**
     * When true, onBackPressed does nothing while a download runs or while the database holds no
     * species.
     */
    private boolean fromWizard = false;

    private Thread myDownloadThread;

    private TextView tvDownload1, tvDownload2;

    private MyImageTextButton btOk;
    private MySpinner spRegion, spLanguage;

    private Region selectedRegion;
    private Language selectedLanguage;

    private LinearLayout llProgress;

    /**
     * Negative values are handler message codes sent by this class.
     */
    private final static int UPDATE_DATABASE = -94;
    private final static int INIT_DATABASE = -95;
    private final static int STOP = -97;
    private final static int PLEASE_WAIT = -98;
    private final static int DOWNLOAD_READY = -99;

    /**
     * UPDATE is the request code checked in onActivityResult; DOWNLOAD_SPECIES is both a message
     * code and an argument to the RegionSet constructor.
     */
    private final static int UPDATE = 998;
    private final static int DOWNLOAD_SPECIES = 999;

    /**
     * Holds one "list: error" entry for each list whose download returned a non-empty error. After
     * the loop it is attached to the intent as the "errors" extra.
     */
    private final ArrayList<String> failedDownloads = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so it is already set when that call runs.
        screenAlwaysOn = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_region_sets);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopDownloading = false;

        fromWizard = getIntent().getBooleanExtra("from_wizard", false);

        btOk = findViewById(R.id.btOk);
        spRegion = findViewById(R.id.spRegion);
        spLanguage = findViewById(R.id.spLanguage);
        llProgress = findViewById(R.id.llProgress);
        tvDownload1 = findViewById(R.id.tvDownload1);
        tvDownload2 = findViewById(R.id.tvDownload2);

        if (settings.darkThemeSelected()) {
            tvDownload1.setTextColor(Color.BLACK);
            tvDownload2.setTextColor(Color.BLACK);
        }

        // The answer arrives in onIsOnlineResult; views are filled only from there.
        checkIsOnline();

    }

    @Override
    public void onIsOnlineResult(int check) {

        // Codes 1 and 2 close the screen with a toast, 3 builds it, and any other value does
        // nothing.
        switch (check) {

            case 2:
                ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;

            case 1:
                ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;

            case 3:
                initScreen();
                break;
        }
    }

    /**
     * The language spinner is set first so selectedLanguage exists. refreshRegionLists needs the
     * selectedRegion set by setRegionSpinner, so it runs last.
     */
    private void initScreen() {
        setLanguageSpinner();
        setRegionSpinner();
        refreshRegionLists();
    }

    private void setRegionSpinner() {

        selectedRegion = Region.getRegionByIsoCode(ctx, settings.getCountryInstalledIso());

        spRegion.setData(Region.getCountryNames(ctx, false, true, false),
                selectedRegion.getName());

        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                Region tmpRegion = Region.getRegionByName(ctx,
                        spRegion.getSelectedItem().toString());

                // Only a change of region rebuilds the checkboxes, so selecting the current region
                // again keeps the user's ticks.
                if (!tmpRegion.equals(selectedRegion)) {
                    selectedRegion = tmpRegion;
                    refreshRegionLists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void setLanguageSpinner() {

        selectedLanguage = Language.getLanguageByIso(ctx, F.deviceLanguageIso());

        spLanguage.setData(F.list2Array(Language.getLanguageNames(ctx)),
                selectedLanguage.toString());

        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Unlike the region listener, this rebuilds the list on every selection. A failure
                // is only logged, and the language and list may then stay as they were.
                try {

                    String name = spLanguage.getSelectedItem().toString();
                    selectedLanguage = Language.getLanguageByExtendedName(ctx, name);

                    refreshRegionLists();

                } catch (Exception e) {
                    F.debugLog(ctx, "Taal", e.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Rebuilds llMain with one checked box for each region list of selectedRegion, using the list
     * id as the tag that downloadThread reads back. The extended label is asked for when the
     * list's own region name differs from the selected region's name.
     */
    public void refreshRegionLists() {

        LinearLayout ll = findViewById(R.id.llMain);
        ll.removeAllViews();

        for (RegionList regionList : RegionList.getRegionLists(ctx, selectedRegion.getRegionId())) {

            Region region = Region.getRegionById(ctx, regionList.getRegionId());

            MyCheckBox cb = new MyCheckBox(ctx);
            cb.setTag(regionList.getRegionListId());

            cb.setText(regionList.extendedName(ctx, !selectedRegion.getName().equals(region.getName())));

            cb.setEllipsize(TextUtils.TruncateAt.END);
            cb.setSingleLine();
            cb.setChecked(true);

            // Converts 10 dp to pixels, for example 20 px at density 2.0. The vertical 20 is raw
            // pixels.
            int padding = Math.round(10 * ctx.getResources().getDisplayMetrics().density);
            cb.setPadding(padding, 20, 0, 20);

            // Every tick re-counts the boxes, so OK is disabled as soon as none is checked.
            cb.setOnClickListener(v -> btOk.setEnabled((numberOfRegionListsSelected() > 0)));

            ll.addView(cb);

            // The layout params are read after addView, which is where the LinearLayout assigns
            // them to the child.
            LinearLayout.LayoutParams cbParams = (LinearLayout.LayoutParams) cb.getLayoutParams();
            cbParams.setMargins(0, 20, 0, 0);

            cb.setLayoutParams(cbParams);
        }

        btOk.setEnabled(numberOfRegionListsSelected() > 0);
    }

    private void toggleBoxes() {

        // Checks all boxes unless all are already checked, in which case it unchecks them all. For
        // example, 3 of 5 checked gives 5 of 5; 5 of 5 gives 0 and disables OK.
        boolean boxChecked = (numberOfRegionLists() != numberOfRegionListsSelected());

        LinearLayout ll = findViewById(R.id.llMain);

        for (int i = 0; i < ll.getChildCount(); i++) {
            CheckBox cb = (CheckBox) ll.getChildAt(i);
            cb.setChecked(boxChecked);
        }

        btOk.setEnabled(numberOfRegionListsSelected() > 0);
    }

    /**
     * Casts every child to CheckBox, which holds because refreshRegionLists adds only checkboxes
     * to llMain.
     */
    private int numberOfRegionListsSelected() {

        LinearLayout ll = findViewById(R.id.llMain);
        int counter = 0;

        for (int i = 0; i < ll.getChildCount(); i++) {
            CheckBox cb = (CheckBox) ll.getChildAt(i);
            if (cb.isChecked()) counter++;
        }

        return counter;
    }

    private int numberOfRegionLists() {

        LinearLayout ll = findViewById(R.id.llMain);
        return ll.getChildCount();
    }

    public void onClick(View view) {

        if (view.getId() == R.id.btOk) {
                // The flag is set here, before the thread starts, so a fast second tap cannot
                // start another download.
                if (numberOfRegionListsSelected() > 0 && !downloading) {
                    downloading = true;
                    startDownloadThread();
                }
        }
    }

    public synchronized void startDownloadThread() {

        llProgress.setVisibility(View.VISIBLE);
        myDownloadThread = new Thread(downloadThread);
        myDownloadThread.start();
    }

    /**
     * The field is cleared before interrupting, so the reference is dropped even if the thread
     * keeps running.
     */
    public synchronized void stopDownloadThread() {
        Thread moribund = myDownloadThread;
        myDownloadThread = null;
        if (moribund != null) moribund.interrupt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_region_sets, menu);
        F.setMenuItemsWhite(ctx, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.toggle) {
            toggleBoxes();
            return true;
        }

        return false;
    }

    /**
     * Waits 500 ms before reporting a stop.
     */
    private boolean checkStop() {

        if (stopDownloading) {
            F.wait(500);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // Inside the wizard, the user cannot leave during a download or while the database has no
        // species.
        if (fromWizard && (downloading || regionDB.countSpecies() == 0)) return;

        // The flag is raised first; stopThread then waits for the running list to end.
        stopDownloading = true;

        new Thread(stopThread).start();
    }

    /**
     * Shows the wait text, polls every 500 ms until downloading is false, then sends STOP so the
     * handler finishes. If nothing is downloading, STOP follows at once.
     */
    private final Runnable stopThread = () -> {

        Message msg = new Message();
        msg.obj = R.string.PLEASE_WAIT;
        msg.what = PLEASE_WAIT;
        msg.arg1 = 0;
        msg.arg2 = 0;

        this.handler.sendMessage(msg);

        while (downloading) F.wait(500);

        this.handler.sendEmptyMessage(STOP);
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the UPDATE request closes this screen.
        if (requestCode == UPDATE) finish();
    }

    private final Runnable downloadThread = new Runnable() {

        @Override
        public void run() {

            int counter = 0;

            // obj is a string resource id here, which the handler passes to setText(int).
            Message msg1 = new Message();
            msg1.obj = R.string.INIT_DATABASE;
            msg1.what = INIT_DATABASE;
            handler.sendMessage(msg1);

            RegionList regionList = new RegionList();
            RegionSet regionSet = null;

            try {
                LinearLayout llMain = findViewById(R.id.llMain);

                // Reads the checkbox states directly from this background thread.
                for (int i = 0; i < llMain.getChildCount(); i++) {

                    if (checkStop()) break;

                    CheckBox cb = (CheckBox) llMain.getChildAt(i);

                    if (cb.isChecked()) {

                        counter++;

                        // The tag is the region list id set in refreshRegionLists.
                        int id = F.toIntSafe(cb.getTag());
                        regionList = RegionList.getRegionList(ctx, id);

                        // arg2 of 0 hides the counter line until DownloadDatabase sends its own
                        // progress.
                        Message msg5 = new Message();
                        msg5.obj = getString(R.string.DOWNLOAD) +
                                " " + regionList.extendedName(ctx, true);
                        msg5.what = DOWNLOAD_SPECIES;
                        msg5.arg1 = 0;
                        msg5.arg2 = 0;
                        handler.sendMessage(msg5);

                        boolean regionSetIsCommonCountry = regionDB.regionSetIsPartOfCombinedGroup(id,
                                regionList.getSpeciesGroupId(), selectedLanguage.getLanguageIso());

                        regionSet = new RegionSet(ctx, id, regionList.getRegionId(),
                                regionList.getSpeciesGroupId(), DOWNLOAD_SPECIES,
                                selectedLanguage.getLanguageIso(), "", regionSetIsCommonCountry);

                        // The handler is passed so the download can post SET_DOWNLOAD_MESSAGE
                        // progress. An empty string means success.
                        String err = DownloadDatabase.downloadRegionSet(ctx, regionSet, handler);

                        if (err.length() > 0) {
                            failedDownloads.add(regionList + ": " + err);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the loop, but the database steps below still run.
                F.debugLog(ctx, "download regions", e);
            }

            // Only when exactly one checked list was tried, even a failed one, is it stored as the
            // last used region set.
            if (counter == 1 && regionSet != null) {
                settings.setLastUsedRegionSet(regionSet, 1);
            }

            Message msg3 = new Message();
            msg3.obj = ctx.getString(R.string.UPDATE_DATABASE) + ": " + ctx.getString(R.string.RENAME_SPECIES);
            msg3.what = UPDATE_DATABASE;
            handler.sendMessage(msg3);
            // Renaming duplicate names and filling the FTS3 table run after every download run,
            // including one stopped early.
            regionDB.renameDuplicateSpeciesNames();

            Message msg4 = new Message();
            msg4.obj = ctx.getString(R.string.UPDATE_DATABASE) + ": " + ctx.getString(R.string.PREPARE_QUICK_SEARCH);
            msg4.what = UPDATE_DATABASE;
            handler.sendMessage(msg4);
            regionDB.fillFTS3Table();

            ((Activity) ctx).getIntent().putExtra("errors", failedDownloads);

            // The errors extra has just been put on this activity's own intent, and DOWNLOAD_READY
            // then finishes the activity.
            handler.sendEmptyMessage(DOWNLOAD_READY);
            // Cleared here as well as in the handler, so stopThread's loop can end even before the
            // handler runs.
            downloading = false;
        }
    };

    /**
     * Runs on the main looper, so every view update from the download thread and stopThread passes
     * through here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case PLEASE_WAIT:
                case UPDATE_DATABASE:
                case INIT_DATABASE:

                    // obj is either a String or an Integer string resource id; PLEASE_WAIT and
                    // INIT_DATABASE send ids, UPDATE_DATABASE sends text.
                    if (msg.obj instanceof String) {
                        tvDownload1.setText((String) msg.obj);
                    } else {
                        tvDownload1.setText((int) msg.obj);
                    }

                    tvDownload2.setVisibility(View.GONE);

                    break;

                case DOWNLOAD_SPECIES:
                case DownloadDatabase.SET_DOWNLOAD_MESSAGE:
                    tvDownload1.setText((String) msg.obj);

                    // arg1 is the current step and arg2 the total. For example, 3 and 10 show "3
                    // <OF> 10", while a total of 0 hides the line.
                    if (msg.arg2 > 0) {

                        tvDownload2.setVisibility(View.VISIBLE);
                        tvDownload2.setText(msg.arg1 + " " + ctx.getString(R.string.OF) + " " + msg.arg2);

                    } else {

                        tvDownload2.setVisibility(View.GONE);
                    }

                    break;

                case DOWNLOAD_READY:

                    llProgress.setVisibility(View.GONE);
                    downloading = false;

                    finish();

                    break;

                case STOP:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onStop() {

        // Interrupts the thread but leaves stopDownloading unset.
        stopDownloadThread();
        super.onStop();
    }
}
