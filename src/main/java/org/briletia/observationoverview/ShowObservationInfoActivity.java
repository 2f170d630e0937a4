/*
 * Shows one stored observation read-only. onCreate loads it by the id passed in the launching
 * bundle, then fills the info table, the photo rows and the sound buttons; photos and sounds are
 * matched on the observation's UUID. A drawer menu, rebuilt on every resume, offers edit, copy,
 * delete, map and upload, each acting on the single observation field. When no place name is
 * stored, a worker thread looks it up and hands the result back through a main-thread Handler,
 * which redraws the location rows and the national grid row picked by country code. Results from
 * the edit screen and the internet-use screen redraw the page or restart that lookup.
 */
package org.briletia.observationoverview;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.UploadActivity;
import org.briletia.classes.Activity;
import org.briletia.classes.FileUtils;
import org.briletia.classes.GaussKrueger;
import org.briletia.classes.Gender;
import org.briletia.classes.InternetClass;
import org.briletia.classes.Lambert1972;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.RD;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.input.ObservationInputActivity;
import org.briletia.location.GpsPortal;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * Implements DialogReturner so the delete confirmation dialog can report its answer back through
 * onConfirmDialog.
 */
public class ShowObservationInfoActivity extends MyActivity implements DialogReturner {

    /**
     * Ids for drawer entries. MENU_HOME is never added to the drawer list; only the toolbar home
     * button passes it in.
     */
    private static final int MENU_SHOW_MAP = 995;
    private static final int MENU_UPLOAD = 994;
    private static final int MENU_HOME = 1000;
    private static final int MENU_EDIT = 999;
    private static final int MENU_COPY = 997;
    private static final int MENU_DELETE = 996;


    /**
     * The observation on show. It is replaced after an edit, and a copy gives it a new UUID unless
     * the copy fails.
     */
    private Observation observation;
    private TextView tvSpeciesName1, tvSpeciesName2;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Request codes for startActivityForResult, plus the dialog tag DELETE_OBSERVATION.
     * SHOW_LOCATION_NAME is instead the what value of Handler messages.
     */
    private static final int EDIT_OBSERVATION = 97;
    private static final int COPY_OBSERVATION = 96;
    private static final int UPLOAD_OBSERVATION = 95;
    private static final int SHOW_LOCATION_NAME = 94;
    private static final int GET_LOCATION_NAME = 93;
    private static final int DELETE_OBSERVATION = 98;
    /**
     * Rebuilt by setSlideMenu; drawer click positions index into this list.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_observation_info);

        // getInt yields 0 if the extra is absent.
        final int observationId = bundle.getInt("observation_id");
        observation = new Observation(ctx, observationId);

        // An observation whose region set is empty is reported as an unknown species, and the
        // screen closes before any view is filled. The {SG} placeholder and its trailing space are
        // removed from the message.
        if (observation.getRegionSet().isEmpty()) {
            String s = getString(R.string.UNKNOWN_SPECIES).replace("{SG} ", "");
            ToastCompat.makeText(ctx, s, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tvSpeciesName1 = findViewById(R.id.species_name_1);
        tvSpeciesName2 = findViewById(R.id.species_name_2);

        // Each copy icon puts its name row's current text on the clipboard as plain text, labelled
        // with the species-name string.
        findViewById(R.id.ivCopy_1).setOnClickListener(view -> {
            F.debugLog(ctx, "name1", tvSpeciesName1.getText().toString());
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.SPECIES_NAME),
                    tvSpeciesName1.getText().toString());
            clipboard.setPrimaryClip(clip);
        });


        findViewById(R.id.ivCopy_2).setOnClickListener(view -> {
            F.debugLog(ctx, "name2", tvSpeciesName2.getText().toString());
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.SPECIES_NAME),
                    tvSpeciesName2.getText().toString());
            clipboard.setPrimaryClip(clip);
        });


        // All three need observation to be loaded first; photos and sounds match file names
        // against its UUID.
        showObservation();
        showPhotos();
        showSounds();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is rebuilt on every resume, so the enabled state of edit and upload follows
        // the upload flag after returning from another screen.
        setSlideMenu();
    }

    /**
     * Slide menu in toolbar
     */
    private void setSlideMenu() {
        navDrawerItems = new ArrayList<>();

        // Edit and upload entries are disabled once the observation is uploaded; copy, delete and
        // map stay enabled.
        navDrawerItems.add(new NavDrawerItem(MENU_EDIT,
                R.string.EDIT_OBSERVATION, R.drawable.file_pen, observation != null && !observation.isUploaded()));
        navDrawerItems.add(new NavDrawerItem(MENU_COPY, R.string.COPY_OBSERVATION, R.drawable.copy, true));
        navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.DELETE_OBSERVATION, R.drawable.trash, true));
        navDrawerItems.add(new NavDrawerItem(MENU_SHOW_MAP, R.string.SHOW_ON_MAP, R.drawable.map, true));
        navDrawerItems.add(new NavDrawerItem(MENU_UPLOAD, R.string.UPLOAD_OBSERVATION, R.drawable.cloud_arrow_up, observation != null && !observation.isUploaded()));

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        // setting the nav drawer list adapter
        NavDrawer.setSlidermenu(ctx, navDrawerItems, R.string.OBSERVATION);

        // Clicks go through displayView, which also closes the drawer.
        mDrawerList.setOnItemClickListener(new ShowObservationInfoActivity.SlideMenuClickListener());

    }

    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    /**
     * Handles the selected nav drawer list item
     */
    private void displayView(int position) {

        // The position maps into navDrawerItems, the same list handed to NavDrawer.setSlidermenu.
        handleSlideMenuClick(navDrawerItems.get(position).getMenuId());

        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void handleSlideMenuClick(int menuId) {
        // Clicks on disabled entries do nothing, so an uploaded observation cannot be edited or
        // uploaded again from here.
        if (NavDrawer.isMenuDisabled(navDrawerItems, menuId)) return;

        switch (menuId) {
            case MENU_EDIT:
                // The input screen opens only when the species group has a region list for this
                // country and language. A list id of 0 means none was found, and only a toast is
                // shown.
                if (RegionSet.getRegionSetBySpeciesGroupId(ctx, observation.getCountryISO(), observation.getLanguageIso(), observation.getSpeciesGroupId(), false).getRegionListId() != 0) {
                    Intent intent = new Intent(this, ObservationInputActivity.class);
                    intent.putExtra("observation_id", observation.getId());
                    startActivityForResult(intent, EDIT_OBSERVATION);
                } else {
                    ToastCompat.makeText(ctx, R.string.REGION_LIST_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
                }

                break;
            case MENU_COPY:
                String originalUuid = observation.getUuid();
                int originalId = observation.getId();
                try {
                    // The copy gets a fresh UUID before saving. Composition rows, photos and
                    // sounds are all found by UUID, so without it the copy would share them with
                    // the original. The in-memory observation keeps the new UUID afterwards, unless
                    // the copy fails.
                    observation.setUuid(F.getUUID());

                    // A non-negative result from save counts as success, and the copy's id is then
                    // read back from observation.
                    if (observation.save(true) >= 0) {
                        ToastCompat.makeText(ctx, R.string.COPY_SUCCES, Toast.LENGTH_SHORT).show();
                        // With a region list, the copy's id goes back to the caller in the
                        // launching intent and this screen closes. Otherwise the screen stays
                        // open, and only the debug log and a toast record it.
                        if (observation.getRegionSet().getRegionListId() > 0) {
                            Intent i = getIntent();
                            i.putExtra("observation_id", observation.getId());
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            F.debugLog(ctx, "MENU_COPY regionSet", observation.getRegionSet().toString());
                            F.debugLog(ctx, "MENU_COPY regionList", observation.getRegionSet().getRegionListId());
                            ToastCompat.makeText(ctx, R.string.REGION_LIST_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        ToastCompat.makeText(ctx, R.string.COPY_FAILED, Toast.LENGTH_SHORT).show();
                        // Both UUID and id are put back, so later menu actions work on the
                        // original and not on a half-made copy.
                        observation.setUuid(originalUuid);
                        observation.setId(originalId);
                    }
                } catch (Exception ex) {
                    ToastCompat.makeText(ctx, R.string.COPY_FAILED, Toast.LENGTH_SHORT).show();
                    observation.setUuid(originalUuid);
                    observation.setId(originalId);
                }
                break;
            case MENU_DELETE:
                confirmDeleteWaarneming();
                break;
            case MENU_UPLOAD:
                // Upload needs a stored login token. The extras set one upload target flag true
                // and the other false and name this single observation.
                if (settings.getToken().isEmpty()) {
                    ToastCompat.makeText(ctx, R.string.PLEASE_LOG_IN, Toast.LENGTH_SHORT).show();
                } else {
                    final Intent intent = new Intent(ctx, UploadActivity.class);
                    intent.putExtra("upload2wn", true);
                    intent.putExtra("upload2sovon", false);
                    intent.putExtra("observation_id", observation.getId());
                    startActivity(intent);
                }
                break;
            case MENU_SHOW_MAP:
                // The observation travels to the map screen as a Parcelable, the same way
                // onActivityResult reads one back with getParcelableExtra.
                Intent i = new Intent(this, GpsPortal.class);
                i.putExtra("action", "OBSERVATIONS");
                i.putExtra("observation", observation);
                i.putExtra("needs_reliable", false);
                startActivity(i);
                break;
            case MENU_HOME:
                // Toggles the drawer anchored at the start edge.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            default:
        }
    }


    protected void showObservation() {
        ((TextView) findViewById(R.id.date)).setText(observation.getDate());
        ((TextView) findViewById(R.id.time)).setText(observation.getTime());

        // The species is looked up in the observation's region set, which gives the local and
        // scientific names for the two copyable rows.
        Species species = Species.getSingleSpecies(ctx, observation.getRegionSet(), observation.getSpeciesId());
        ((TextView) findViewById(R.id.species_name_1)).setText(species.getNameLocal());
        ((TextView) findViewById(R.id.species_name_2)).setText(species.getNameScientific());

        ((TextView) findViewById(R.id.tvMethod0)).setText(F.capitalize(Method.getMethodById(ctx, observation.getMethodId()).getName()));

        // Composition rows for this UUID split the count into groups. With no rows, the single
        // values on the observation fill the first group's views.
        Cursor c = observationDB.getComposition(observation.getUuid());

        if (c.getCount() == 0) {
            ((TextView) findViewById(R.id.tvNumber0)).setText(Integer.toString(observation.getNumber()));
            ((TextView) findViewById(R.id.tvGender0)).setText(F.capitalize(observation.getGender().getName()));
            ((TextView) findViewById(R.id.tvLifeStage0)).setText(F.capitalize(LifeStage.getLifeStageById(ctx, observation.getLifeStageId()).getName()));
            ((TextView) findViewById(R.id.tvActivity0)).setText(F.capitalize(Activity.getActivityById(ctx, observation.getActivityId()).getName()));
        } else {
            // Rows fill numbered view groups in cursor order. With two rows, tvNumber0 and
            // tvNumber1 get their counts, and trNumber0 and trNumber1 become visible. The layout
            // must define ids for as many indices as there are rows, because getIdentifier returns
            // 0 for an unknown name.
            int i = 0;
            while (c.moveToNext()) {
                ((TextView) findViewById(getResources().getIdentifier("tvNumber" + i, "id", ctx.getPackageName()))).setText(Integer.toString(c.getInt(c.getColumnIndexOrThrow("number"))));
                ((TextView) findViewById(getResources().getIdentifier("tvGender" + i, "id", ctx.getPackageName()))).setText(F.capitalize(new Gender(ctx, c.getString(c.getColumnIndexOrThrow("gender"))).getName()));
                ((TextView) findViewById(getResources().getIdentifier("tvLifeStage" + i, "id", ctx.getPackageName()))).setText(F.capitalize(LifeStage.getLifeStageById(ctx, c.getInt(c.getColumnIndexOrThrow("life_stage_id"))).getName()));
                ((TextView) findViewById(getResources().getIdentifier("tvActivity" + i, "id", ctx.getPackageName()))).setText(F.capitalize(Activity.getActivityById(ctx, c.getInt(c.getColumnIndexOrThrow("activity_id"))).getName()));

                findViewById(getResources().getIdentifier("trNumber" + i, "id", ctx.getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("trGender" + i, "id", ctx.getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("trLifeStage" + i, "id", ctx.getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("trActivity" + i, "id", ctx.getPackageName())).setVisibility(View.VISIBLE);

                i++;
            }
        }

        // The cursor is closed once all rows are read; nothing below uses it.
        c.close();

        ((TextView) findViewById(R.id.remarks)).setText(observation.getRemarks());
        ((TextView) findViewById(R.id.exotic)).setText(F.boolean2text(ctx, observation.isEscape()));
        ((TextView) findViewById(R.id.certain)).setText(F.boolean2text(ctx, observation.isCertain()));
        ((TextView) findViewById(R.id.tvCountmethod)).setText(Lookup.getLookupById(ctx, 3, observation.getCountMethodId()).getName());

        // A host species id of 0 means no related species, so the relation row is hidden.
        if (observation.getHostSpeciesId() == 0) {
            findViewById(R.id.trRelation).setVisibility(View.GONE);
        } else {
            // The host is found in its own region set, but its display name is chosen by the
            // observation's region list id.
            Species relatedSpecies =
                    Species.getSingleSpecies(ctx, observation.getHostRegionSet(),
                            observation.getHostSpeciesId());
            ((TextView) findViewById(R.id.tvRelation)).setText(relatedSpecies.getName(observation.getRegionSet().getRegionListId()));
        }
        ((TextView) findViewById(R.id.embargo)).setText(F.boolean2text(ctx, observation.hasEmbargo()));
        // The embargo date row is shown only when an embargo is set.
        if (observation.hasEmbargo()) {
            ((TextView) findViewById(R.id.embargodate)).setText(observation.getEmbargoDate());
            findViewById(R.id.trEmbargodatum).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.trEmbargodatum).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.obscure)).setText(F.boolean2text(ctx, observation.isObscured()));
        ((TextView) findViewById(R.id.uploaded)).setText(F.boolean2text(ctx, observation.isUploaded()));

        // The remarks row is hidden when the text is empty; getRemarks must not return null here.
        if (observation.getRemarks().length() > 0) {
            ((TextView) findViewById(R.id.remarks)).setText(observation.getRemarks());
            findViewById(R.id.trRemarks).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.trRemarks).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.locationWGS)).setText(observation.getLocation().toString(ctx, 0, false));

        // This can start a background name lookup, whose result arrives later through handler.
        showLocationNames();

        // The dark theme lightens label and value text row by row. Every child of tlInfo must be a
        // TableRow with a TextView first, or the casts throw. A RelativeLayout value cell holds
        // its text as child 1.
        if (settings.darkThemeSelected()) {
            TableLayout tlInfo = findViewById(R.id.tlInfo);
            int count = tlInfo.getChildCount();
            for (int i = 0; i < count; i++) {
                TableRow tr = (TableRow) tlInfo.getChildAt(i);
                ((TextView) tr.getChildAt(0)).setTextColor(Color.LTGRAY);
                final View v2 = tr.getChildAt(1);
                if (v2 instanceof RelativeLayout) {
                    TextView t = (TextView) ((RelativeLayout) tr.getChildAt(1)).getChildAt(1);
                    if (t != null) {
                        t.setTextColor(Color.LTGRAY);
                    }
                }
                if (v2 instanceof TextView) {
                    ((TextView) v2).setTextColor(Color.LTGRAY);
                }
            }
            ((TextView) findViewById(R.id.tvGetLocationName)).setTextColor(Color.LTGRAY);
        }
    }

    private void showAlternativeGrids() {
        // All three grid rows are hidden first, so a rerun after the country code changes leaves
        // only the current one showing.
        findViewById(R.id.trRd).setVisibility(View.GONE);
        findViewById(R.id.trLambert).setVisibility(View.GONE);
        findViewById(R.id.trGaussKrueger).setVisibility(View.GONE);
        String iso = observation.getCountryISO();
        // A null country code becomes empty, because a switch on a null String throws; the empty
        // code falls to default.
        if (iso == null) {
            iso = "";
        }
        // Only the country's national grid is shown, and only if its converter accepts the
        // location. The format index passed to toString pairs with each grid: 1, 2 and 3 here,
        // against 0 for the WGS row.
        switch (iso) {
            case "BE":
                Lambert1972 lambert1972 = new Lambert1972(observation.getLocation());
                if (lambert1972.isValid()) {
                    ((TextView) findViewById(R.id.locationLambert)).setText(observation.getLocation().toString(ctx, 2, false));
                    findViewById(R.id.trLambert).setVisibility(View.VISIBLE);
                }
                break;
            case "DE":
                GaussKrueger gaussKrueger = new GaussKrueger(observation.getLocation());
                if (gaussKrueger.isValid()) {
                    ((TextView) findViewById(R.id.locationGaussKrueger)).setText(observation.getLocation().toString(ctx, 3, false));
                    findViewById(R.id.trGaussKrueger).setVisibility(View.VISIBLE);
                }
                break;
            case "NL":
                RD rd = new RD(observation.getLocation());
                if (rd.isValid()) {
                    ((TextView) findViewById(R.id.locationRD)).setText(observation.getLocation().toString(ctx, 1, false));
                    findViewById(R.id.trRd).setVisibility(View.VISIBLE);
                }
                break;
            default:
                // for other countries
                break;
        }

    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can change views that
     * the worker thread must not touch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_LOCATION_NAME) {
                // A still-empty stored name means the lookup found nothing. The fallback text is
                // shown without being saved, and showLocationNames is not called, so no new lookup
                // starts. Both branches refresh the grid rows, since the worker may have changed
                // the country code.
                if (observation.getLocationName().isEmpty()) {
                    findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvLocationName)).setText((String) msg.obj);
                    showAlternativeGrids();
                } else {
                    showLocationNames();
                }
            }
        }
    };

    /**
     * Runs on the thread started by getLocationName. A found name is saved on observation; an
     * empty result is replaced by the unknown-area text, for display only.
     */
    Runnable getLocationNameThread = new Runnable() {
        @Override
        public void run() {
            String locationName = observation.getLocation().getLocationName(ctx);
            if (locationName.isEmpty()) {
                locationName = ctx.getString(R.string.UNKNOWN_AREA);
            } else {
                observation.setLocationName(locationName);
            }
            // The country code follows a prefix on the stored name. For example, a name beginning
            // with NL: sets NL, which later selects the RD row.
            if (observation.getLocationName().startsWith("NL:")) {
                observation.setCountryISO("NL");
            }
            if (observation.getLocationName().startsWith("BE:")) {
                observation.setCountryISO("BE");
            }
            // The text goes to handler because views may only be changed on the main thread.
            Message message = new Message();
            message.what = SHOW_LOCATION_NAME;
            message.obj = locationName;
            handler.sendMessage(message);
        }
    };

    private void showLocationNames() {
        String locationName = observation.getLocationName();
        // With no stored name, a lookup starts at once on Wi-Fi. Otherwise a tappable prompt
        // appears that asks before going online (see onClick).
        if (locationName.isEmpty()) {
            findViewById(R.id.tvLocationName).setVisibility(View.GONE);
            if (InternetClass.isConnectedToWifi(ctx)) {
                findViewById(R.id.tvGetLocationName).setVisibility(View.GONE);
                getLocationName();
            } else {
                findViewById(R.id.tvGetLocationName).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
            findViewById(R.id.tvGetLocationName).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvLocationName)).setText(locationName);
        }
        // The grid rows are refreshed in every case, using the country code as it stands now.
        showAlternativeGrids();
    }

    private void showPhotos() {
        // A photo belongs to the observation when its file name starts with the UUID and ends in
        // .jpg. Both the photo folder and the archive folder are searched.
        FileUtils fu = new FileUtils();
        FilenameFilter filter = (dir, name) -> (name.startsWith(observation.getUuid()) && name.endsWith(".jpg"));
        TableLayout tlPhotos = findViewById(R.id.tlPhotos);
        // Cleared first, so a redraw after an edit does not append duplicate rows.
        tlPhotos.removeAllViews();

        File d = new File(F.getDir(ctx, "photo"));
        File[] files = fu.listFilesAsArray(d, filter);
        // A null file list is skipped.
        if (files != null) {
            addPhotos(files);
        }
        d = new File(F.getDir(ctx, "archive"));

        files = fu.listFilesAsArray(d, filter);
        if (files != null) {
            addPhotos(files);
        }

    }

    private void addPhotos(File[] files) {
        TableLayout tlPhotos = findViewById(R.id.tlPhotos);

        for (File a : files) {
            // Each photo gets its own row and a generated view id, which scaleImage needs to find
            // the view again.
            TableRow tr = new TableRow(ctx);
            tlPhotos.addView(tr);
            String absolutePath = a.getAbsolutePath();
            ImageView iv = new ImageView(ctx);
            iv.setId(View.generateViewId());
            tr.addView(iv);
            Bitmap bmp = BitmapFactory.decodeFile(absolutePath);
            // A file that fails to decode leaves an empty row.
            if (bmp != null) {
                iv.setBackgroundResource(R.drawable.darkblue);
                iv.setImageBitmap(bmp);
                scaleImage(iv.getId());
            }
        }
    }

    private void showSounds() {
        FileUtils fu = new FileUtils();
        // The same UUID-prefix rule as for photos, applied to .mp3 files in the sound and archive
        // folders.
        FilenameFilter filter = (dir, name) -> (name.startsWith(observation.getUuid()) && name.endsWith(".mp3"));
        LinearLayout llSounds = findViewById(R.id.llSounds);
        llSounds.removeAllViews();

        File d = new File(F.getDir(ctx, "sound"));
        File[] files = fu.listFilesAsArray(d, filter);
        if (files != null) {
            addSounds(files);
        }

        d = new File(F.getDir(ctx, "archive"));
        files = fu.listFilesAsArray(d, filter);
        if (files != null) {
            addSounds(files);
        }

    }

    private void addSounds(File[] files) {
        LinearLayout llSounds = findViewById(R.id.llSounds);

        for (File a : files) {
            // Each sound becomes a 60 dp square button with a 10 px margin. The file path is kept
            // in the view tag for the click handler.
            ImageView iv = new ImageView(ctx);
            iv.setId(View.generateViewId());
            iv.setBackgroundResource(R.drawable.button_sound);
            llSounds.addView(iv);
            // addView gives the button default LinearLayout params, which is why it is added
            // before the params are read and changed.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
            layoutParams.setMargins(10, 10, 10, 10);
            layoutParams.height = F.dpToPx(ctx, 60);
            layoutParams.width = F.dpToPx(ctx, 60);
            iv.setLayoutParams(layoutParams);
            String absolutePath = a.getAbsolutePath();
            iv.setTag(absolutePath);
            iv.setOnClickListener(v -> {
                String fn = v.getTag().toString();
                File file = new File(fn);
                // A file removed since the list was built is ignored.
                if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The file is shared as a FileProvider content URI with read permission
                    // granted, so the player app can open it. The authority must match the
                    // provider declared in the manifest.
                    Uri contentUri = FileProvider.getUriForFile(ShowObservationInfoActivity.this, "org.briletia.provider", file);
                    intent.setDataAndType(contentUri, "audio/*");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Fits the photo to the screen width in both directions, then sizes the view to the new
     * bitmap. For example, on a 1080 px screen a 4000x3000 photo gives xScale 0.27 and yScale
     * 0.36, so the scale is 0.27 and the result is 1080x810. Turned to 3000x4000, it becomes
     * 810x1080. Small photos are enlarged the same way.
     */
    private void scaleImage(int iv) {
        ImageView imageView = findViewById(iv);
        Drawable drawing = imageView.getDrawable();
        // A view whose file failed to decode has no drawable and keeps its default size.
        if (drawing == null) {
            return; // no image available
        }

        // Get current dimensions
        final Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
        // The size comes from the bitmap behind the drawable; setImageBitmap in addPhotos wraps it
        // as a BitmapDrawable, so the cast holds.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.

        final float screenWith = F.screenWidth(this);
        final float xScale = screenWith / width;
        final float yScale = screenWith / height;
        final float scale = Math.min(xScale, yScale);

        // Create a matrix for the scaling and add the scaling data
        final Matrix matrix = new Matrix();
        // One factor on both axes keeps the aspect ratio; the filter flag on createBitmap smooths
        // the result.
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the ImageView
        final Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        final int newWidth = scaledBitmap.getWidth();
        final int newHeight = scaledBitmap.getHeight();
        final BitmapDrawable result = new BitmapDrawable(scaledBitmap);

        // Apply the scaled bitmap
        imageView.setImageDrawable(result);

        // Now change ImageView's dimensions to match the scaled image
        TableRow.LayoutParams params = (TableRow.LayoutParams) imageView.getLayoutParams();
        // The params are TableRow.LayoutParams because addPhotos placed the view in a TableRow.
        params.width = newWidth;
        params.height = newHeight;
        imageView.setLayoutParams(params);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The edited observation comes back as a parcel, but only its UUID is used. The UUID
            // finds the row id, and a fresh copy is loaded from the database before everything is
            // redrawn.
            case EDIT_OBSERVATION:
                if (resultCode == RESULT_OK && data != null) {
                    Observation o = data.getParcelableExtra("observation");
                    observation = o;
                    if (observation != null) {
                        observation.setCtx(ctx);
                        final int observation_id = observationDB.getObservationId(observation.getUuid());
                        observation = new Observation(ctx, observation_id);
                        showObservation();
                        showPhotos();
                        showSounds();
                    }
                }
                break;
            // A result for either request closes this screen.
            case COPY_OBSERVATION:
            case UPLOAD_OBSERVATION:
                finish();
                break;
            case GET_LOCATION_NAME:
                // The user agreed on the internet-use screen, so the lookup starts now.
                if (resultCode == RESULT_OK) {
                    getLocationName();
                }
        }
    }


    /**
     * The confirmation text shows the count and local name. The answer arrives in onConfirmDialog
     * with DELETE_OBSERVATION as its tag.
     */
    protected void confirmDeleteWaarneming() {
        String s = observation.getNumber() + " " + observation.getSpeciesNameLocal() + "\n" + getString(R.string.ARE_YOU_SURE);
        Dialogs.confirmDialog(this, DELETE_OBSERVATION, R.string.DELETE, s);
    }


    @Override
    public void onConfirmDialog(int tag, int result) {
        switch (tag) {
            case DELETE_OBSERVATION:
                // Only the positive button deletes. The row is removed by id, and the screen
                // closes.
                if (result == Dialog.BUTTON_POSITIVE) {
                    observationDB.deleteObservation(observation.getId());
                    ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button toggles the drawer; returning false leaves every other item to
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            handleSlideMenuClick(MENU_HOME);
            return true;
        } else {
            return false;
        }
    }

    public void getLocationName() {
        // Each call starts a new thread running getLocationNameThread; its result comes back
        // through handler.
        Thread t = new Thread(getLocationNameThread);
        t.start();

    }


    /**
     * Tapping the location-name prompt first asks for consent to go online. The lookup runs only
     * after a RESULT_OK arrives for GET_LOCATION_NAME.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tvGetLocationName) {
            Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
            intent.putExtra("action", "LOCATION_NAME");
            startActivityForResult(intent, GET_LOCATION_NAME);
        }
    }

}
