/*
 * Shows the recorded sightings grouped by date in a collapsible list that is built by hand, with a
 * side drawer and an options menu for deleting, uploading, switching between current and old
 * sightings, and restoring from a backup zip. Each refresh() re-inflates the options menu,
 * rebuilds the drawer items from database counts, and redraws the list through doList(), which
 * reads SightingsDB again on every call. The shared state in dateMap, sorting, showingOldSightings
 * and the filter text decides what doList() draws, and the handlers that change this state call
 * doList() or refresh() afterwards. Deletes pass through two confirmation dialogs that answer
 * through onConfirmDialog(). A restore runs on a worker thread that reports its progress to a
 * Handler on the main looper.
 */
package org.briletia.sightingsoverview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import net.lingala.zip4j.ZipFile;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.SelectPortalForUploadActivity;
import org.briletia.classes.Sighting;
import org.briletia.database.SightingsDB;
import org.briletia.input.SightingInputActivity;
import org.briletia.location.GpsPortal;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * Implements DialogReturner so that Dialogs.confirmDialog can return each button press through
 * onConfirmDialog, together with the request code the dialog was shown with.
 */
public class SightingsOverviewActivity extends MyActivity implements DialogReturner
{
    /**
     * Internal menu codes used by the drawer items built in setSliderMenu and by the options-menu
     * mapping in onOptionsItemSelected. handleMenuClick dispatches all of them in one switch, so
     * they must stay distinct from one another.
     */
    private final static int MENU_TEST = 84;
    private final static int MENU_SEARCH = 86;
    private final static int MENU_RESTORE = 87;
    private final static int MENU_OLD_OBS = 89;
    private final static int MENU_DELETE = 97;
    private final static int MENU_NIEUW = 95;
    private final static int MENU_HOME = 100;
    private final static int MENU_TERUGZETTEN = 96;
    private final static int MENU_UPLOAD = 93;
    private final static int MENU_SPEECH = 94;
    /**
     * Request code for the sighting detail screen. onActivityResult acts only on UPLOAD, so this
     * code causes no refresh; onResume refreshes the list anyway when the activity returns.
     */
    private final static int SHOW_WN = 98;

    /**
     * Request codes for the two-step confirmation dialogs. In onConfirmDialog, a positive answer
     * to each first-step code opens the dialog with the matching second-step code.
     */
    private final static int DELETE_DATE = 1;
    private final static int DELETE_DATE2 = 2;
    private final static int DELETE_ALL = 3;
    private final static int DELETE_ALL2 = 4;
    /**
     * Request code for the upload portal activity. It has the same value, 96, as MENU_TERUGZETTEN,
     * but request codes and menu codes are never compared with each other.
     */
    private final static int UPLOAD = 96;

    /**
     * Handler message codes for the end of a restore. They are negative so they cannot collide
     * with the positive record counters that the restore sends as progress messages.
     */
    private final static int RESTORE_FAILED = -98;
    private final static int RESTORE_READY = -99;
    /**
     * Row total of the extracted backup table. The worker thread writes it before it sends the
     * first progress message, and the handler reads it to show "n of total".
     */
    private int numberOfRecordsToRestore;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Filter field whose current text doList() passes to both SightingsDB queries. It is static
     * and is assigned again on each onCreate.
     */
    public static AutoCompleteTextView filterTextView;
    private static List<Integer> expandedGroupPositions = new ArrayList<Integer>();
    /**
     * Expansion state for each date string. getDateLinearLayout inserts false for a date the first
     * time it draws it, and dateListener flips the value.
     */
    private final HashMap<String, Boolean> dateMap = new HashMap<String, Boolean>();

    /**
     * Date picked in confirmDeleteGroup. It is kept here until the second confirmation deletes it,
     * because the dialog callback carries only the request code and the button.
     */
    private String delete_groupDatum;
    /**
     * Tag of the view whose context menu was opened last. onContextItemSelected reads it because
     * the menu items do not refer back to their view.
     */
    private String selectedTag = "";
    // 1 = sorteren op tijd, 2 = sorteren op naam
    int sorting = 1;
    /**
     * Chooses between current and old sightings. It decides the drawer items, the options-menu
     * resource, the queries in doList, whether plus buttons are shown, and the text shown for an
     * empty list.
     */
    private boolean showingOldSightings = false;

    /**
     * Redraws the whole list on every change to the text, so the filter applies as the user types.
     * Each keystroke runs a full requery.
     */
    private final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            doList();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * A date row carries its date as tag. Flipping that date's dateMap entry and redrawing expands
     * or collapses it. The entry already exists by then, because getDateLinearLayout added it when
     * the row was drawn.
     */
    View.OnClickListener dateListener = view -> {
        String datum = view.getTag().toString();
        Object obj = dateMap.get(datum);
        dateMap.put(datum, !F.toBoolSafe(obj));
        doList();
    };

    /**
     * One listener serves every clickable view in a sighting row, and it tells them apart by view
     * class. The plus image adds one to that sighting's count and redraws the list without opening
     * anything. Text and layout views open the detail screen for the id held in their tag.
     */
    View.OnClickListener sightingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Stays empty for the plus image, so the length check further down does not open the
            // detail screen in that case.
            String sighting_id = "";
            // de plus-knop telt er een bij op en opent de waarneming niet
            if (view instanceof ImageView)
            {
                String plus_id = (String) view.getTag();
                SightingsDB sdb = new SightingsDB(ctx).open();
                sdb.addOne(F.toIntSafe(plus_id));
                sdb.close();
                doList();
            }

            if (view instanceof TextView)
            {
                sighting_id = (String) view.getTag();
                F.debugLog(ctx, "id1", sighting_id);
            }

            if (view instanceof LinearLayout)
            {
                sighting_id = (String) view.getTag();
                F.debugLog(ctx, "id2", sighting_id);
            }

            if (view instanceof RelativeLayout)
            {
                sighting_id = (String) view.getTag();
                F.debugLog(ctx, "id3", sighting_id);
            }

            if (sighting_id.length() > 0)
            {
                int ID = F.toIntSafe(sighting_id);
                // Only a positive id opens the detail screen; a tag that yields zero or less is
                // ignored.
                if (ID > 0)
                {
                    Intent i = new Intent(ctx, ShowSightingInfoActivity.class);
                    i.putExtra("sighting_id", ID);
                    startActivityForResult(i, SHOW_WN);
                }
            }
        }
    };

    /**
     * Sets up only the filter field here. The list, drawer and menus are filled in onResume
     * through refresh(), which also runs each time the activity comes back to the front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sightings_overview);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        filterTextView = findViewById(R.id.tvFilter);

        filterTextView.setHint(getString(R.string.FILTER));
        filterTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, final boolean hasFocus)
            {
                // Keeps the soft keyboard visible whenever the filter gains focus. Losing focus
                // does not reset the soft input mode.
                if (hasFocus)
                {
                    ((Activity) ctx).getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Returning true for Done marks the action as consumed, so the default Done behaviour is
        // skipped. Any other action returns false and keeps its default.
        filterTextView.setOnEditorActionListener((view, actionId, event) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                handled = true;
            }
            return handled;
        });

        // From here on, every edit of the filter text redraws the list through doList().
        filterTextView.addTextChangedListener(textWatcher);
    }

    /**
     * Maps a drawer row position to its menu code through navDrawerItems, which must be the same
     * list that setSliderMenu handed to the drawer. The drawer is closed whether or not the action
     * ran.
     */
    private void displayView(int position)
    {
        int menuID = navDrawerItems.get(position).getMenuId();
        handleMenuClick(menuID);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refresh();
    }

    /**
     * Brings the whole screen in line with the database and the current mode: the list, the
     * options menu (re-inflated through onCreateOptionsMenu), the drawer items and the
     * notification. It is called after every change of mode or data.
     */
    private void refresh()
    {
        ActionBar ab = getActionBar();
        if (ab != null)
        {
            ab.setDisplayShowTitleEnabled(true);
        }

        doList();
        invalidateOptionsMenu();
        setSliderMenu();
        F.showNotification(ctx);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Rebuilds the drawer list from scratch on every call, so the entries it offers follow the
     * current database counts and whether a backup file exists.
     */
    private void setSliderMenu()
    {
        navDrawerItems = new ArrayList<NavDrawerItem>();

        SightingsDB sdb = new SightingsDB(ctx).open();

        // In old-sighting mode, the first entry returns to current sightings. Delete-all and
        // restore-to-upload are offered only when the count call returns more than zero.
        if (showingOldSightings)
        {
            navDrawerItems.add(new NavDrawerItem(MENU_OLD_OBS, R.string.OBSERVATIONS, R.drawable.ic_menu_refresh, true));
            if (sdb.count(true, settings.getUploadUncertain(), true) > 0)
            {
                navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.VERWIJDER_ALLES2, R.drawable.ic_menu_delete_all_sightings, true));
                navDrawerItems.add(new NavDrawerItem(MENU_TERUGZETTEN, R.string.TERUGZETTEN, R.drawable.ic_menu_restore_sighting, true));
            }
        } else
        {
            navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.VERWIJDER_ALLES1, R.drawable.ic_menu_delete, true));
            // The old-sightings entry is always listed in normal mode, but it is enabled only when
            // its count is above zero.
            navDrawerItems.add(new NavDrawerItem(MENU_OLD_OBS, R.string.OUDE_WNEN, R.drawable.ic_menu_old_sightings, sdb.count(true, true, true) > 0));

            // Upload is offered only when this count is above zero. handleMenuClick checks the
            // same count again before it starts the upload.
            if (sdb.count(false, settings.getUploadUncertain(), false) > 0)
            {
                navDrawerItems.add(new NavDrawerItem(MENU_UPLOAD, R.string.UPLOAD, R.drawable.ic_menu_upload, true));
            }

            // menu_restore is only shown when a backup exists:
            if (new File(F.getDir(ctx, "backup") + "wn_backup.zip").exists())
            {
                // importSightings renames this file after it extracts the backup, so the restore
                // entry disappears at the next refresh.
                navDrawerItems.add(new NavDrawerItem(MENU_RESTORE, R.string.RESTORE, R.drawable.ic_menu_restore, true));
            }
        }

        int id = showingOldSightings ? R.string.OVERZICHT_OUD : R.string.OVERZICHT;

        NavDrawer.setSlidermenu(this, navDrawerItems, id);
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        sdb.close();
    }

    /**
     * Forwards drawer row clicks to displayView by position.
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            displayView(position);
        }
    }

    /**
     * Clears llMain and redraws it. It adds one header row per date from getSightingDates, and for
     * each expanded date one row per sighting from sightingsCursor in the current sort order. Both
     * queries receive the current filter text and mode. The database is opened and closed within
     * this single call.
     */
    private void doList()
    {
        LinearLayout llMain = findViewById(R.id.llMain);
        llMain.removeAllViews();

        F.debugLog(ctx, "filterTextView.getText().toString(): " + filterTextView.getText().toString());

        SightingsDB sdb = new SightingsDB(ctx).open();

        Cursor datesCursor = sdb.getSightingDates(showingOldSightings, filterTextView.getText().toString());
        F.debugLog(ctx, "aantal dagen waarnemingen: " + datesCursor.getCount());
        while (datesCursor.moveToNext())
        {
            // Column 1 holds the date and column 2 the number of sightings for that date under
            // this query.
            String datum = datesCursor.getString(1);
            int aantal = datesCursor.getInt(2);
            F.debugLog(ctx, "datum en aantal: " + datum + " " + aantal);

            // opmaken  aantal waarnemingen
            String speciesStr = (aantal == 1 ? "1 " + getString(R.string.SIGHTING) : "" + aantal + " " + getString(R.string.SIGHTINGS));

            // The count text uses the singular only for exactly one: 1 gives "1 " plus SIGHTING,
            // and 5 gives "5 " plus SIGHTINGS.
            LinearLayout dateLL = getDateLinearLayout(datum, speciesStr);

            // Only date rows are registered for the context menu. Their tag is the date, which
            // onCreateContextMenu stores in selectedTag.
            registerForContextMenu(dateLL);
            llMain.addView(dateLL);

            // A date with no entry in the map is drawn collapsed, so none of its sightings are
            // queried.
            boolean dateIsExpanded = F.toBoolSafe(dateMap.get(datum));

            // lijn onder datum
            if (dateIsExpanded)
            {
                View v = new View(this);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                v.setBackgroundColor(Color.rgb(128, 128, 128));
                llMain.addView(v);

                // loop door alle waarnemingen van de datum
                Cursor cursor = sdb.sightingsCursor(datum, showingOldSightings, filterTextView.getText().toString(), this.sorting);
                F.debugLog(ctx, "aantal waarnemingen: " + cursor.getCount());

                while (cursor.moveToNext())
                {
                    String tijd = cursor.getString(cursor.getColumnIndex("tijd"));
                    String hoev = cursor.getString(cursor.getColumnIndex("aantal"));
                    String nederlandsenaam = cursor.getString(cursor.getColumnIndex("soortnaam"));
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    // A sighting counts as certain only when its zeker column equals
                    // F.boolean2string(true). Uncertain sightings get " ?" appended, so an amount
                    // of 3 shows as "3 <name> ?".
                    boolean zeker = cursor.getString(cursor.getColumnIndex("zeker")).equals(F.boolean2string(true));

                    //Add a height-variant when the option to show sightings on one line is set to true
                    if(settings.getShowSightingsOnOneLine()){
                        // One-line layout. The time comes first, the species sits to its right,
                        // and the plus image is pinned to the right edge. All three share one
                        // RelativeLayout, so the rules below can place them by their generated
                        // ids.
                        RelativeLayout entryRL = new RelativeLayout(ctx);
                        LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        entryRL.setLayoutParams(rlLayoutParams);
                        entryRL.setTag(id);
                        entryRL.setOnClickListener(sightingListener);

                        // Generating the id of time textview
                        int rvTimeId = View.generateViewId();
                        // Generating the id of species textview
                        int rvSpeciesId = View.generateViewId();
                        // Generating the id of plus imageview
                        int ivPlusId = View.generateViewId();

                        // Add textview showing time of sighting
                        TextView tijdTV = new TextView(ctx);
                        tijdTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tijdTV.setText(tijd + "  ");
                        tijdTV.setId(rvTimeId);
                        tijdTV.setTag(id);
                        tijdTV.setOnClickListener(sightingListener);

                        // Add textview showing species and amount
                        TextView tvSoort = new TextView(ctx);
                        tvSoort.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvSoort.setTypeface(null, Typeface.BOLD);
                        tvSoort.setText(hoev + " " + nederlandsenaam + (zeker ? "" : " ?"));
                        tvSoort.setId(rvSpeciesId);
                        tvSoort.setTag(id);
                        tvSoort.setOnClickListener(sightingListener);

                        // Add imageview for 'zoom_in' button
                        ImageView plusIV = new ImageView(ctx);
                        // The plus image is set up only when the setting is on and current
                        // sightings are shown. The same condition guards its addView and its
                        // layout rules, and it has to stay identical in all three places.
                        if (settings.getShowPlus() && !showingOldSightings) {

                            plusIV.setImageResource(R.drawable.ic_zoom_in_black);
                            plusIV.setId(ivPlusId);
                            plusIV.setTag(id);
                            plusIV.setPadding(0, 0, 5, 0);
                            plusIV.setOnClickListener(sightingListener);
                        }

                        entryRL.addView(tijdTV);
                        entryRL.addView(tvSoort);
                        if (settings.getShowPlus() && !showingOldSightings) {
                            entryRL.addView(plusIV);
                        }
                        entryRL.setPadding(5, 5, 5, 5);


                        // Plus image on the right side
                        // Generating the layoutParams for plus imageview
                        if (settings.getShowPlus() && !showingOldSightings) {
                            // getLayoutParams() returns the RelativeLayout.LayoutParams that
                            // addView gave the child. This cast, and the two below, therefore work
                            // only because the views were added to entryRL first.
                            RelativeLayout.LayoutParams plusLayoutParams =
                                    (RelativeLayout.LayoutParams) plusIV.getLayoutParams();
                            plusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            plusLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            plusIV.setLayoutParams(plusLayoutParams);
                        }

                        // Time (tijd) left-center
                        // Generating the layoutParams for tijdtekst
                        RelativeLayout.LayoutParams tijdLayoutParams =
                                (RelativeLayout.LayoutParams) tijdTV.getLayoutParams();
                        tijdLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        tijdTV.setLayoutParams(tijdLayoutParams);

                        // Species (soort) left-center, next to time
                        // Generating the layoutParams for speciestext
                        RelativeLayout.LayoutParams soortLayoutParams =
                                (RelativeLayout.LayoutParams) tvSoort.getLayoutParams();
                        // RIGHT_OF refers to the id set on tijdTV with setId. Without that id, the
                        // rule would find no anchor and the species text would overlap the time.
                        soortLayoutParams.addRule(RelativeLayout.RIGHT_OF, rvTimeId);
                        soortLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        tvSoort.setLayoutParams(soortLayoutParams);

                        // Add the layout to the mainlayout of the fragment
                        llMain.addView(entryRL);
                    }
                    else {
                        // Two-line layout. Species in bold sits above the time in a vertical
                        // LinearLayout, and the plus image is pinned to the right of the
                        // surrounding RelativeLayout.
                        RelativeLayout entryRL = new RelativeLayout(ctx);
                        LinearLayout.LayoutParams entryRLLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        entryRL.setLayoutParams(entryRLLayoutParams);
                        entryRL.setTag(id);
                        entryRL.setOnClickListener(sightingListener);

                        // The inner text views here have no listener, so a tap on them is handled
                        // by entryLL with the same sighting id.
                        LinearLayout entryLL = new LinearLayout(ctx);
                        entryLL.setOrientation(LinearLayout.VERTICAL);
                        entryLL.setTag(id);
                        entryLL.setOnClickListener(sightingListener);


                        // Add textvieuw for species (soort)
                        TextView tvSoort = new TextView(ctx);
                        tvSoort.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvSoort.setTypeface(null, Typeface.BOLD);
                        tvSoort.setText(hoev + " " + nederlandsenaam + (zeker ? "" : " ?"));
                        entryLL.addView(tvSoort);

                        // Add textvieuw for time (tijd)
                        TextView tvTijd = new TextView(ctx);
                        tvTijd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvTijd.setText(tijd);
                        entryLL.addView(tvTijd);

                        // Add imageview for 'zoom_in' button
                        ImageView plusIV = new ImageView(ctx);
                        if (settings.getShowPlus() && !showingOldSightings) {
                            //Generating the plusId
                            int rvPlusId = View.generateViewId();

                            plusIV.setImageResource(R.drawable.ic_zoom_in_black);
                            plusIV.setId(rvPlusId);
                            plusIV.setTag(id);
                            plusIV.setPadding(0, 0, 5, 0);
                            plusIV.setOnClickListener(sightingListener);
                        }

                        entryLL.setPadding(5, 0, 5, 5);

                        entryRL.addView(entryLL);

                        if (settings.getShowPlus() && !showingOldSightings) {
                            entryRL.addView(plusIV);
                        }
                        // Plus image on the right side
                        // Generating the layoutParams for plus imageview
                        if (settings.getShowPlus() && !showingOldSightings) {
                            RelativeLayout.LayoutParams plusRLLayoutParams =
                                    (RelativeLayout.LayoutParams) plusIV.getLayoutParams();
                            plusRLLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            plusRLLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            plusIV.setLayoutParams(plusRLLayoutParams);
                        }

                        // Add the layout to the mainlayout of the fragment
                        llMain.addView(entryRL);

                        //Add a horizontal line below every sighting
                        View view = new View(this);
                        // A dark one-pixel line separates the sightings; only the two-line layout
                        // draws it.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1);

                        view.setLayoutParams(layoutParams);
                        view.setBackgroundColor(Color.rgb(51, 51, 51));
                        llMain.addView(view);
                    }
                }
                // Each expanded date opens its own cursor, which is closed here before the next
                // date is processed.
                cursor.close();

            }

            // lijn onder groep
            View groupDivider = new View(this);
            // A lighter two-pixel divider closes every date group, whether the group is expanded
            // or not.
            LinearLayout.LayoutParams groupDividerLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2);

            groupDivider.setLayoutParams(groupDividerLayoutParams);
            groupDivider.setBackgroundColor(Color.rgb(204, 204, 204));
            llMain.addView(groupDivider);
        }


        // With no dates under the current filter and mode, a message is shown instead of the list,
        // and its text depends on the mode.
        if (datesCursor.getCount() == 0)
        {
            TextView emptyListTV = new TextView(ctx);
            if (showingOldSightings)
            {
                emptyListTV.setText(getString(R.string.NO_RECORDS_OLD));
            } else
            {
                emptyListTV.setText(getString(R.string.NO_RECORDS_V4));
            }
            emptyListTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            emptyListTV.setPadding(30, 30, 30, 30);
            llMain.addView(emptyListTV);
        }

        datesCursor.close();
        sdb.close();
    }

    /**
     * Builds a date header: an expand or collapse icon followed by the date in bold and the
     * sighting count below it. The tag and click listener make it toggle its own expansion.
     */
    private LinearLayout getDateLinearLayout(String datumString, String wnString)
    {
        // Building the linearlayout
        LinearLayout dateLL = new LinearLayout(ctx);
        dateLL.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iv = new ImageView(ctx);
        // The icon follows the stored state and the dark or light theme. A date seen for the first
        // time is stored as collapsed, so the expand icon is shown.
        if (dateMap.containsKey(datumString))
        {
            boolean dateExpanded = F.toBoolSafe(dateMap.get(datumString));
            if (dateExpanded)
            {
                iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_collapse_dark : R.drawable.ic_collapse_light);
            } else
            {
                iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
            }
        } else
        {
            dateMap.put(datumString, false);
            iv.setImageResource(settings.darkThemeSelected() ? R.drawable.ic_expand_dark : R.drawable.ic_expand_light);
        }
        iv.setPadding(5, 5, 5, 5);

        dateLL.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textLL = new LinearLayout(ctx);
        textLL.setOrientation(LinearLayout.VERTICAL);

        //Creating the TextViews
        TextView tvDate = new TextView(ctx);
        tvDate.setText(datumString);
        tvDate.setTypeface(null, Typeface.BOLD);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        TextView tvSightings = new TextView(ctx);
        tvSightings.setText(wnString);

        //Adding the TextViews to the 'textLL' LinearLayout
        textLL.addView(tvDate);
        textLL.addView(tvSightings);

        // Add the ImageView and textLL to the main layout
        dateLL.addView(iv);
        dateLL.addView(textLL);
        dateLL.setPadding(5, 5, 5, 5);

        // The date tag is read by dateListener and, through onCreateContextMenu, by
        // onContextItemSelected.
        dateLL.setTag(datumString);
        dateLL.setOnClickListener(dateListener);

        return dateLL;
    }

    /**
     * Menu items are matched by their title text against the string resources, because
     * onCreateContextMenu adds them without item ids. The method returns true for every title, so
     * the event is always consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        String id = selectedTag;

        if (item.getTitle().equals(getString(R.string.DELETE)))
        {
            // For a date row, selectedTag is the date, so the group delete asks about that date.
            confirmDeleteGroup(id);
            return true;
        } else if (item.getTitle().equals(getString(R.string.SORT_ON_NAME)))
        {
            // het sorteren van de waarnemingen wordt gestuurd in 'this.sorting'
            sorting = 2;
            doList();
            return true;
        } else if (item.getTitle().equals(getString(R.string.SORT_ON_TIMESTAMP)))
        {
            sorting = 1;
            doList();
            return true;
        }
        return true;
    }

    /**
     * Runs the second step of each two-step delete. A positive answer to the first dialog opens a
     * stricter second dialog, and only a positive answer to that one touches the database. Any
     * other button ends the sequence.
     */
    @Override
    public void onConfirmDialog(int requestCode, int which)
    {
        switch (requestCode)
        {
            case DELETE_DATE:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Dialogs.confirmDialog(this, DELETE_DATE2, R.string.DELETE, R.string.ARE_YOU_ABSOLUTELY_SURE_DATE);
                }
                break;
            case DELETE_DATE2:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    SightingsDB sdb = new SightingsDB(ctx).open();
                    // Deletes the date stored by confirmDeleteGroup within the current mode, then
                    // refreshes so that the drawer counts are updated too.
                    sdb.deleteDate(delete_groupDatum, showingOldSightings);
                    sdb.close();
                    

                    ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();

                    refresh();
                }
                break;
            case DELETE_ALL:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Dialogs.confirmDialog(this, DELETE_ALL2, R.string.DELETE, showingOldSightings ? R.string.ARE_YOU_ABSOLUTELY_SURE2 : R.string.ARE_YOU_ABSOLUTELY_SURE1);
                }
                break;
            case DELETE_ALL2:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    SightingsDB sdb = new SightingsDB(ctx).open();
                    sdb.deleteAll(showingOldSightings);
                    sdb.close();
                    

                    ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();
                    // After every old sighting is deleted, there is nothing left to show in old
                    // mode, so the screen falls back to current sightings.
                    if (showingOldSightings) showingOldSightings = false;

                    refresh();
                }
                break;
        }
    }

    /**
     * Only a return from the upload portal triggers an explicit refresh here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPLOAD)
        {
            refresh();
        }
    }

    /**
     * Inflates a different menu resource for each mode. refresh() calls invalidateOptionsMenu so
     * that this runs again after the mode changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int menu_id;
        menu_id = showingOldSightings ? R.menu.sightings_list_old : R.menu.sightings_list;
        inflater.inflate(menu_id, menu);

        return true;
    }

    /**
     * Translates action bar ids into the internal menu codes. An id that is not mapped leaves -1,
     * and the method returns false without calling handleMenuClick.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = -1;
        // kijken of de 'home'-button wordt gebruikt
        if (item.getItemId() == android.R.id.home)
        {
            i = MENU_HOME;
        } else
        {
            // kijken of er op 1 van de overflowbutton is geklikt
            switch (item.getItemId())
            {
                case R.id.nieuw:
                    i = MENU_NIEUW;
                    break;
                case R.id.search:
                    i = MENU_SEARCH;
                    break;
            }
        }

        return i != -1 && handleMenuClick(i);
    }

    /**
     * Runs the action for an internal menu code. It returns false when NavDrawer.isMenuEnabled
     * rejects the code for the current drawer items, or when the code is not known.
     */
    private boolean handleMenuClick(int id)
    {
        if (!NavDrawer.isMenuEnabled(navDrawerItems, id))
        {
            return false;
        }

        AutoCompleteTextView et;
        switch (id)
                {
            // After toggling the drawer, execution falls through into the MENU_TEST case, which
            // only breaks.
            case MENU_HOME:
                if (mDrawerLayout.isDrawerOpen(Gravity.START))
                {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else
                {
                    mDrawerLayout.openDrawer(Gravity.START);
                }

            case MENU_TEST:
                break;

            // Toggles the filter field. Showing it moves the focus there and, if the setting asks
            // for it, opens the keyboard. Hiding it first closes the keyboard and happens only
            // when some view has focus.
            case MENU_SEARCH:
                et = findViewById(R.id.tvFilter);
                if (et.getVisibility() == View.GONE)
                {
                    et.setVisibility(View.VISIBLE);
                    et.requestFocus();

                    // 'standaard' toetsenbord tonen
                    if (settings.getShowKeyKeyboard())
                    {
                        F.setKeyboardVisible(act, true);
                    }
                } else
                {
                    InputMethodManager imm = (InputMethodManager) ctx
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        View focusedView = getCurrentFocus();
                        if (focusedView != null)
                        {
                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            et.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The dialog must exist before the thread starts, because the handler updates and
            // dismisses pdRestore in response to the worker's messages.
            case MENU_RESTORE:
                pdRestore = new ProgressDialog(ctx);
                pdRestore.setTitle(ctx.getString(R.string.RESTORING));
                pdRestore.setMessage("");
                pdRestore.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdRestore.setCancelable(false);
                pdRestore.setProgress(0);
                pdRestore.show();

                new Thread(restoreSightingsRunnable).start();
                break;

            case MENU_DELETE:
                confirmDeleteAll();
                break;

            case MENU_NIEUW:
                Intent i = new Intent(this, SightingInputActivity.class);
                startActivity(i);
                break;

            // Counts again before starting, so that an empty upload set shows a message instead of
            // opening the portal choice. The UPLOAD request code makes onActivityResult refresh on
            // return.
            case MENU_UPLOAD:
                SightingsDB sdb = new SightingsDB(ctx).open();
                int aantal = sdb.count(false, settings.getUploadUncertain(), false);
                sdb.close();

                if (aantal == 0)
                {
                    ToastCompat.makeText(ctx, R.string.NO_SIGHTINGS, Toast.LENGTH_SHORT).show();
                } else
                {
                    startActivityForResult(new Intent(ctx, SelectPortalForUploadActivity.class), UPLOAD);
                }
                break;

            // Switching mode calls refresh, which rebuilds the list, the drawer and the options
            // menu for the new mode.
            case MENU_OLD_OBS:
                showingOldSightings = !showingOldSightings;
                refresh();
                break;

            case MENU_TERUGZETTEN:
                Intent intent = new Intent(this, UnUploadActivity.class);
                startActivity(intent);
                break;

            case MENU_SPEECH:
                Intent speech = new Intent(this, GpsPortal.class);
                speech.putExtra("action", "SPEECH");
                startActivity(speech);
                break;

            // Codes not handled above are logged and return false.
            default:
                F.debugLog(ctx, "handleMenuClick", Integer.toString(id));
                ToastCompat.makeText(this, id, Toast.LENGTH_SHORT).show();
                return false;
        }

        return true;
    }

    // importeer de waarnemingen uit het backup-bestand
    private boolean importSightings(Context ctx, String password)
    {
        // Runs on the worker thread. It extracts the backup table from the zip into the temp
        // directory, renames the zip, and copies into SightingsDB every row whose uuid is not
        // already present, sending one progress message per row. Any exception makes it return
        // false.
        try
        {

            ZipFile zipFile;
            // A null or empty password opens the zip without one.
            zipFile = new ZipFile(F.getDir(ctx, "backup") + "wn_backup.zip", password == null || password.isEmpty() ? null : password.toCharArray());
            // A wrong password fails here, before the rename below, so the zip keeps its name for
            // a second attempt.
            zipFile.extractFile("waarneming", F.getDir(ctx, "temp"));

            // hernoem wn_backup.zip
            File tmpFile = new File(F.getDir(ctx, "backup") + "wn_backup.zip");
            String datum = Constants.df.format(F.vandaag());

            String tijd = Constants.tf.format(F.vandaag());

            // Adds the current date and time to the name (wn_backup.zip_<date>_<time>, formatted
            // by Constants.df and Constants.tf), so the same backup is not found as wn_backup.zip
            // again.
            tmpFile.renameTo(new File(F.getDir(ctx, "backup") + "wn_backup.zip" + "_" + datum + "_" + tijd));

            SQLiteDatabase db2 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(F.getDir(ctx, "temp") + "waarneming", null);
            Cursor cursor = db2.rawQuery("SELECT * FROM " + "waarneming", null);

            numberOfRecordsToRestore = cursor.getCount();

            SightingsDB sdb = new SightingsDB(ctx).open();
            int i = 0;
            // One Sighting object is reused and refilled from each cursor row before it is
            // inserted.
            Sighting sighting = new Sighting(ctx, 0, 1);
            while (cursor.moveToNext())
            {
                i++;
                // The progress values start at 1 and count upward, so they never equal the
                // negative end codes.
                handler.sendEmptyMessage(i);
                sighting.getSightingFromCursor(cursor);

                // Rows whose uuid already exists are skipped, so restoring the same backup twice
                // adds no duplicates.
                if (!sdb.sightingExists(cursor.getString(cursor.getColumnIndex("uuid"))))
                {
                    sdb.insert(sighting);
                }
            }
            sdb.close();
            cursor.close();
            db2.close();

            // ruimen
            File file = new File(F.getDir(ctx, "temp") + "waarneming");
            // Removes the extracted database file from the temp directory after the import.
            file.delete();

        } catch (Exception e)
        {
            // Any failure is logged and reported as false, which makes the runnable try again or
            // report RESTORE_FAILED.
            F.debugLog(ctx, "import", e);
            return false;
        }
        return true;
    }

    /**
     * Progress dialog for a restore. MENU_RESTORE creates it, and the handler dismisses it on
     * either end code.
     */
    private ProgressDialog pdRestore;

    // restore van waarnemingen
    private final Runnable restoreSightingsRunnable = new Runnable()
    {
        // Imports with one fixed password and, if that fails, with a second fixed password. The
        // outcome reaches the UI only as a handler message, because this runs off the main thread.
        public void run()
        {
            boolean ok = importSightings(ctx, "org.briletia_preferences");

            if (!ok)
            {
                ok = importSightings(ctx, "org.briletia_preferences".replace("preferences", "userdata"));
            }

            if (ok)
            {
                handler.sendEmptyMessage(RESTORE_READY);
            } else
            {
                handler.sendEmptyMessage(RESTORE_FAILED);
            }
        }
    };

    /**
     * Runs on the main looper, so the dialog, the toasts and refresh() are touched only on the UI
     * thread. The end codes dismiss the dialog, and every other value is a progress counter.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case RESTORE_FAILED:
                    ToastCompat.makeText(ctx, R.string.RESTORE_FAILED, Toast.LENGTH_SHORT).show();
                    pdRestore.dismiss();
                    break;

                case RESTORE_READY:
                    ToastCompat.makeText(ctx, R.string.RESTORE_READY, Toast.LENGTH_SHORT).show();
                    pdRestore.dismiss();
                    refresh();
                    break;

                default:
                    // A progress value of 3 with 40 records shows "3", the OF text, and "40".
                    pdRestore.setMessage(msg.what + " " + ctx.getString(R.string.OF) + " " + numberOfRecordsToRestore);
                    break;
            }
        }
    };

    /**
     * Stores the date for the second confirmation step, then asks the first question with the date
     * shown above the standard text.
     */
    protected void confirmDeleteGroup(String groupDatum)
    {
        // geef groep door, want is nieuw geselecteerd
        String bericht = groupDatum + "\n" + getString(R.string.ARE_YOU_SURE);
        this.delete_groupDatum = groupDatum;

        Dialogs.confirmDialog(this, DELETE_DATE, R.string.DELETE, bericht);
    }

    /**
     * Starts the two-step delete of all sightings in the current mode. onConfirmDialog picks the
     * text of the second step according to the mode.
     */
    protected void confirmDeleteAll()
    {
        Dialogs.confirmDialog(this, DELETE_ALL, R.string.DELETE, R.string.ARE_YOU_SURE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // An integer tag belongs to a sighting, and any other tag belongs to a date row.
        selectedTag = view.getTag().toString();

        // voor een waarneming kunnen de opties 'wijzigen', 'verwijderen' worden gegeven
        // voor een groep datum 'verwijder groep'
        if (F.isInteger(selectedTag))
        {
            // Sighting options depend on the mode: old sightings can be restored, while current
            // ones can be edited or copied.
            menu.setHeaderTitle(R.string.OPTIONS);

            if (showingOldSightings)
            {
                menu.add(R.string.WAARNEMING_TERUGZETTEN);
            } else
            {
                menu.add(R.string.EDIT_OBSERVATION);
                menu.add(R.string.COPY_OBSERVATION);
            }

            menu.add(R.string.DELETE);
            menu.add(R.string.SHOW_SPECIES_SIGHTINGS);
        } else
        {
            // Offers only the sort order that is not active: sorting 1 offers sort by name, and
            // any other value offers sort by time.
            if (sorting == 1)
            {
                menu.add(R.string.SORT_ON_NAME);
            } else
            {
                menu.add(R.string.SORT_ON_TIMESTAMP);
            }
            menu.add(R.string.DELETE);
        }
    }

    /**
     * Back first leaves old-sighting mode and only then closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (showingOldSightings)
        {
            showingOldSightings = false;
            // Clearing the text fires the text watcher, which redraws once, and refresh then
            // redraws again in normal mode.
            filterTextView.setText("");
            refresh();
        } else
        {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Serialize and persist the expanded groups.
        super.onSaveInstanceState(savedInstanceState);
        // Stores the list in the bundle under the key "openState".
        savedInstanceState.putSerializable("openState", (Serializable) expandedGroupPositions);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Deserialize and restore the expanded groups.
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the static list with whatever was saved under "openState".
        expandedGroupPositions = (List<Integer>) savedInstanceState
                .getSerializable("openState");
    }
}
