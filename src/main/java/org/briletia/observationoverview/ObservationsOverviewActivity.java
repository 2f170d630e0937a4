/*
 * Shows the stored observations as a list grouped by date, built in code, where each date can be
 * opened to show its observations. The filter box, a navigation drawer, the options menu and a
 * context menu on date headers all act on the same data. Each change ends in refresh or doList,
 * which rebuild the views from observationDB cursors using the shared state:
 * showingOldObservations for the set, datesToExpand for open dates, sorting and the filter text.
 * Deletes go through two confirmation dialogs handled in onConfirmDialog. A backup zip is restored
 * on a background thread, which posts its progress and result to a main-looper Handler.
 */
package org.briletia.observationoverview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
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

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import net.lingala.zip4j.ZipFile;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.Dialogs;
import org.briletia.classes.Observation;
import org.briletia.input.ObservationInputActivity;
import org.briletia.location.GpsPortal;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

import static org.briletia.utilities.F.debugLog;
import static org.briletia.utilities.F.isInteger;
import static org.briletia.utilities.F.setKeyboardVisible;
import static org.briletia.utilities.F.setMenuItemsWhite;
import static org.briletia.utilities.F.toBoolSafe;
import static org.briletia.utilities.F.toIntSafe;

/**
 * Implements DialogReturner so that Dialogs.confirmDialog can report the chosen button back to
 * onConfirmDialog with the request code it was given.
 */
public class ObservationsOverviewActivity extends MyActivity implements DialogReturner {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Open flag for each date, keyed by the date string shown in the header; true means that
     * date's observations are drawn under it. getDateLinearLayout adds a false entry the first
     * time a date is drawn, and switching between new and old observations clears the map.
     */
    private final HashMap<String, Boolean> datesToExpand = new HashMap<>();
    /**
     * Tag of the view whose context menu was opened last: a date string for a header, or an
     * observation id. onContextItemSelected uses it for DELETE.
     */
    private String selectedTag = "";
    /**
     * Sort order passed to observationsCursor: 1 after choosing sort on timestamp, 2 after
     * choosing sort on name.
     */
    int sorting = 1;
    /**
     * When true, the list, drawer, options menu and deletes work on old observations
     * (count(true)); otherwise they work on new ones.
     */
    private boolean showingOldObservations = false;
    /**
     * Its current text is passed to both the date query and the per-date observation query on
     * every rebuild.
     */
    public static AutoCompleteTextView filterTextView;
    private ProgressDialog pdRestore;
    /**
     * Menu ids used both by drawer items and by the options-menu mapping in onOptionsItemSelected;
     * handleMenuClick dispatches all of them.
     */
    private static final int MENU_DELETE = 97;
    private static final int MENU_RESTORE = 87;
    private static final int MENU_OLD_OBS = 89;
    private static final int MENU_UPLOAD = 93;
    private static final int MENU_MARK_FOR_RE_UPLOAD = 83;
    private static final int MENU_TEST = 84;
    private static final int MENU_SEARCH = 86;
    private static final int MENU_NEW = 95;
    private static final int MENU_SPEECH = 94;
    private static final int MENU_HOME = 100;
    /**
     * Request codes for Dialogs.confirmDialog. Each delete needs two confirmations: the first
     * code's positive answer opens the dialog with the second code.
     */
    private static final int DELETE_DATE = 1;
    private static final int DELETE_DATE2 = 2;
    private static final int DELETE_ALL = 3;
    private static final int DELETE_ALL2 = 4;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int SHOW_WN = 98;
    private static final int UPLOAD = 96;
    private static final int DO_UPLOAD = 94;
    /**
     * Row count of the backup table. importObservations sets it on the background thread, and the
     * handler shows it as the total in the progress text.
     */
    private int numberOfRecordsToRestore;
    /**
     * Date picked in confirmDeleteGroup, kept until the second confirmation (DELETE_DATE2) deletes
     * it.
     */
    private String delete_groupDatum;
    /**
     * Written to and read from the saved instance state under "openState".
     */
    private static List<Integer> expandedGroupPositions = new ArrayList<>();

    // searching - works as you type
    private final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Every change to the filter text rebuilds the whole list, so the shown dates and
        // observations always match the current text.
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            doList();
        }
    };

    /**
     * Negative message codes. The handler also receives record numbers counting up from 1, so
     * these values cannot be mistaken for progress.
     */
    private static final int RESTORE_FAILED = -98;
    private static final int RESTORE_READY = -99;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.observations_overview);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

		filterTextView = findViewById(R.id.tvFilter);
		filterTextView.setHint(getString(R.string.FILTER));
		// When the filter gains focus, the window is asked to keep the soft keyboard visible.
		filterTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((Activity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        filterTextView.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true for Done marks the action as consumed; any other action returns false
            // and is left to the default handling.
            return actionId == EditorInfo.IME_ACTION_DONE; // consume the Done action
        });

        filterTextView.addTextChangedListener(textWatcher);
    }

    /**
     * The clicked position indexes navDrawerItems. setSliderMenu rebuilds that list on each
     * refresh, so positions match the items currently shown.
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    /**
     * Sends the item's menu id through handleMenuClick, the same path the options menu uses, then
     * closes the drawer.
     */
    private void displayView(int position) {
        // handle the selected menu item
        handleMenuClick(navDrawerItems.get(position).getMenuId());
        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Rebuilds on every resume so that changes made in the input, detail and upload screens
		// appear.
		refresh();
	}

	/**
	 * Steps in order: enable the title, rebuild the list, invalidate the options menu so
	 * onCreateOptionsMenu inflates the menu for the current mode, and rebuild the drawer.
	 */
	private void refresh() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
        }

		doList();

		invalidateOptionsMenu();
        setSliderMenu();
	}

    private void setSliderMenu() {
        navDrawerItems = new ArrayList<>();

        // In old mode the drawer holds only delete-all-old and mark-for-re-upload, and only while
        // old observations exist; otherwise it is empty.
        if (showingOldObservations) {
            if (observationDB.count(true) > 0) {
                navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.DELETE_ALL_OLD_OBS, R.drawable.trash, true));
                navDrawerItems.add(new NavDrawerItem(MENU_MARK_FOR_RE_UPLOAD, R.string.MARK_FOR_RE_UPLOAD, R.drawable.trash_undo, true));
            }
        } else {
            navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.DELETE_ALL_NEW_OBS, R.drawable.trash, true));
            // The old-observations entry is always added in new mode but is enabled only when old
            // ones exist; handleMenuClick ignores ids that NavDrawer reports as disabled.
            navDrawerItems.add(new NavDrawerItem(MENU_OLD_OBS, R.string.OLD_OBSERVATIONS, R.drawable.square_list, observationDB.count(true) > 0));
            if (observationDB.count(false) > 0) {
                navDrawerItems.add(new NavDrawerItem(MENU_UPLOAD, R.string.UPLOAD, R.drawable.cloud_arrow_up, true));
            }

            // Restore is offered only while the backup zip exists. importObservations renames the
            // zip after extracting it, so the entry is gone after the next refresh.
            File backupfile = new File(F.getDir(ctx, "backup") + "wn_backup.zip");
            if (backupfile.exists()) {
                navDrawerItems.add(new NavDrawerItem(MENU_RESTORE, R.string.RESTORE, R.drawable.trash_undo, true));
            }
        }

        NavDrawer.setSlidermenu(ctx, navDrawerItems, showingOldObservations ? R.string.OVERVIEW_OLD : R.string.OVERVIEW);

        // Set on item click listener for the list view element
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    }

    /*------------------------------------------
   		List observations in the screen
     -------------------------------------------*/
	private void doList() {
        // Rebuilds the list from scratch on each call: clears every view, then for each date adds
        // a header, its observations if the date is open, and a separator.
        LinearLayout llMain = findViewById(R.id.llMain);
        llMain.removeAllViews();

		// One-pixel rows between observations; the 42 dp size of the plus button is converted to
		// pixels for this screen.
		int linePixels = 1;
		int lineGray = Color.rgb(204, 204, 204);
		int buttonsWidthPixels = F.dpToPx(ctx, 42);
        // Plus buttons appear only for new observations and only when the setting is on.
        boolean showPlus = settings.getShowPlus() && !showingOldObservations;

		/*-----------------------------------------------------------
			Fill the list with a RelativeLayout for every date
		 -----------------------------------------------------------*/
        Cursor cursor = observationDB.getObservationDates(showingOldObservations, filterTextView.getText().toString());
        // Date cursor columns are read by position: column 1 is the date, column 2 the number of
        // observations on it.
        while (cursor.moveToNext()) {
			final String observationDate = cursor.getString(1);
			int numberObservations = cursor.getInt(2);

			// Label example: 1 gives "1 " plus the singular OBSERVATION string; 3 gives "3 " plus
			// the plural.
			LinearLayout llDate = getDateLinearLayout(observationDate, numberObservations + " " + getString(numberObservations == 1 ? R.string.OBSERVATION : R.string.OBSERVATIONS));
			// The header's tag is its date string, so its context menu offers the sort and delete
			// items for a date.
			registerForContextMenu(llDate);
			llMain.addView(llDate);

			// Expand group if needed
			if (toBoolSafe(datesToExpand.get(observationDate))) {
                // View line
                View line = new View(this);
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, linePixels));
                line.setBackgroundColor(Color.rgb(128, 128, 128));
                llMain.addView(line);

                // Fetches this date's observations with the same mode, filter text and sort order
                // as the header query.
                Cursor c2 = observationDB.observationsCursor(observationDate, showingOldObservations, filterTextView.getText().toString(), sorting);
                while (c2.moveToNext()) {
                    String time = c2.getString(c2.getColumnIndexOrThrow("time"));
                    String numberStr = c2.getString(c2.getColumnIndexOrThrow("number"));
                    String species_name = c2.getString(c2.getColumnIndexOrThrow("species_name_local"));
                    String observationId = c2.getString(c2.getColumnIndexOrThrow("_id"));
                    // is_certain equal to 1 means certain; any other value appends " ?" to the
                    // species text.
                    boolean isCertain = c2.getInt(c2.getColumnIndexOrThrow("is_certain")) == 1;

                    RelativeLayout wRl = new RelativeLayout(ctx);
                    ImageView plusImage = new ImageView(ctx);

                    // Two row layouts: time and species on one line with species to the right of
                    // the time, or species above time with a dark separator after each row.
                    if (settings.getShowObservationOnOneLine()) {
                        wRl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Each clickable part carries the observation id as its tag, so
                        // observationListener can read the id whichever child was tapped.
                        wRl.setTag(observationId);
                        wRl.setOnClickListener(observationListener);

                        // The generated ids let the RIGHT_OF rule on the species view refer to the
                        // time view.
                        int idTime = View.generateViewId();
                        int idSpecies = View.generateViewId();

                        // Time
                        TextView timeTV = new TextView(ctx);
                        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        timeTV.setText(time + "  ");
                        timeTV.setId(idTime);
                        timeTV.setTag(observationId);
                        timeTV.setOnClickListener(observationListener);

                        // Species
                        TextView speciesTV = new TextView(ctx);
                        speciesTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        speciesTV.setTypeface(null, Typeface.BOLD);
                        speciesTV.setText(numberStr + " " + species_name + (isCertain ? "" : " ?"));
                        speciesTV.setId(idSpecies);
                        speciesTV.setTag(observationId);
                        speciesTV.setOnClickListener(observationListener);

                        wRl.addView(timeTV);
                        wRl.addView(speciesTV);

                        wRl.setPadding(5, 5, 5, 5);

                        // addView gave the child default RelativeLayout params, which is why this
                        // cast works; the rules must be added after the view has been added.
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) timeTV.getLayoutParams();
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                        timeTV.setLayoutParams(rlp);

                        rlp = (RelativeLayout.LayoutParams) speciesTV.getLayoutParams();
                        rlp.addRule(RelativeLayout.RIGHT_OF, idTime);
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                        speciesTV.setLayoutParams(rlp);
                        llMain.addView(wRl);
                    } else {
                        wRl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        wRl.setTag(observationId);
                        wRl.setOnClickListener(observationListener);

                        LinearLayout ll = new LinearLayout(ctx);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.setTag(observationId);
                        ll.setOnClickListener(observationListener);

                        // Species
                        TextView speciesTV = new TextView(ctx);
                        speciesTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        speciesTV.setTypeface(null, Typeface.BOLD);
                        speciesTV.setText(numberStr + " " + species_name + (isCertain ? "" : " ?"));
                        ll.addView(speciesTV);

                        // Time
                        TextView timeTV = new TextView(ctx);
                        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        timeTV.setText(time);
                        ll.addView(timeTV);

                        ll.setPadding(5, 0, 5, 5);
                        wRl.addView(ll);

                        llMain.addView(wRl);

                        // View line
                        line = new View(this);
                        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, linePixels));
                        line.setBackgroundColor(Color.rgb(51, 51, 51));
                        llMain.addView(line);
                    }

                    // The plus image is added to the row after the row is already in llMain. It
                    // sits at the right edge, vertically centered, as a 42 dp square. Its tag is
                    // the observation id, so tapping it adds one to that observation.
                    if (showPlus) {
                        wRl.addView(plusImage);
                        boolean isDark = settings.darkThemeSelected();
                        plusImage.setImageResource(isDark ? R.drawable.circle_plus_gray : R.drawable.circle_plus);
                        plusImage.setTag(observationId);
                        plusImage.setPadding(0, 10, 10, 10);
                        plusImage.setOnClickListener(observationListener);

                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) plusImage.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        plusImage.setLayoutParams(rlp);
                        plusImage.getLayoutParams().height = buttonsWidthPixels;
                        plusImage.getLayoutParams().width = buttonsWidthPixels;
                    }
                }
			// Closes each date's observation cursor before moving on to the next date.
			c2.close();
			}

			// View line
			View line = new View(this);
			// A gray 2-pixel separator follows every date group, open or not.
			line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
			line.setBackgroundColor(lineGray);
			llMain.addView(line);
		}

        // With no dates (none stored, or none matching the filter), a message is shown, chosen by
        // mode.
        if (cursor.getCount() == 0) {
            TextView filterTV = new TextView(ctx);
            if (showingOldObservations) {
                filterTV.setText(getString(R.string.NO_OLD_OBSERVATIONS_FOUND));
            } else {
                filterTV.setText(getString(R.string.NO_OBSERVATIONS_FOUND_YET));
            }
            filterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            filterTV.setPadding(30, 30, 30, 30);
            llMain.addView(filterTV);
        }

		cursor.close();
	}

    /* Return a LinearLayout containing ImageView + date + observation count.
       It can be expanded or collapsed. */
    private LinearLayout getDateLinearLayout(String dateString, String obsCountText) {
        // Builds a header row with a chevron image, the date in bold and the count text below it,
        // tagged with the date and wired to dateListener.
        ImageView imageView;
        boolean isDark = settings.darkThemeSelected();
        LinearLayout llDate = new LinearLayout(ctx);
        llDate.setOrientation(LinearLayout.HORIZONTAL);

        imageView = new ImageView(ctx);
        // Chevron choice: an open date shows chevron_right, a closed or new date shows
        // chevron_down, with gray variants for the dark theme. A date not seen before is stored as
        // closed.
        if (datesToExpand.containsKey(dateString)) {
            if (toBoolSafe(datesToExpand.get(dateString))) {
                imageView.setImageResource(isDark ? R.drawable.chevron_right_gray : R.drawable.chevron_right);
            } else {
                imageView.setImageResource(isDark ? R.drawable.chevron_down_gray : R.drawable.chevron_down);
            }
        } else {
            datesToExpand.put(dateString, false);
            imageView.setImageResource(isDark ? R.drawable.chevron_down_gray : R.drawable.chevron_down);
        }

        imageView.setPadding(15, 15, 15, 15);
        llDate.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout tvLayout = new LinearLayout(ctx);
        tvLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tvDate = new TextView(ctx);
        tvDate.setText(dateString);
        tvDate.setTypeface(null, Typeface.BOLD);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        TextView tvCount = new TextView(ctx);
        tvCount.setText(obsCountText);

        tvLayout.addView(tvDate);
        tvLayout.addView(tvCount);

        llDate.addView(imageView);
        llDate.addView(tvLayout);
        llDate.setPadding(5, 5, 5, 5);
        // The date tag is read by dateListener and by onCreateContextMenu; it is not an integer,
        // so the context menu treats it as a date.
        llDate.setTag(dateString);
        llDate.setOnClickListener(dateListener);

        return llDate;
    }

    /*-----------------------------------------------------
	 Click on the date--> expand or collapse the group.
	 Save in datesToExpand to be remembered. 
	-----------------------------------------------------*/
    View.OnClickListener dateListener = v -> {
        // Flips the stored flag for the tapped date, then rebuilds the list so the date opens or
        // closes.
        String tag = v.getTag().toString();
        Object value = datesToExpand.get(tag);
        datesToExpand.put(tag, !toBoolSafe(value));
        doList();
    };

	// Click on the plus --> add one; click on an observation --> show its details
	View.OnClickListener observationListener = v -> {
        // For the plus image, the count is increased by one and the list rebuilt. An ImageView is
        // not a TextView, LinearLayout or RelativeLayout, so tag stays empty and no detail screen
        // opens.
        String tag = "";
		if (v instanceof ImageView) {
			observationDB.addOne(toIntSafe(v.getTag().toString()));
			doList();
		}

		if (v instanceof TextView) {
			tag = v.getTag().toString(); // WnId
            debugLog(ctx, "id1", tag);
		}

		if (v instanceof LinearLayout) {
			tag = v.getTag().toString(); // WnId
            debugLog(ctx, "id2", tag);
		}

		if (v instanceof RelativeLayout) {
			tag = v.getTag().toString(); // WnId
            debugLog(ctx, "id3", tag);
		}

		// The tag must parse to a positive id. The detail screen is started with SHOW_WN so that
		// its result can open a copy in the input screen.
		if (tag.length() > 0) {
            int observationId = toIntSafe(tag);
            if (observationId > 0) {
                Intent i = new Intent(ctx, ShowObservationInfoActivity.class);
                i.putExtra("observation_id", observationId);
                startActivityForResult(i, SHOW_WN);
            }
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are matched by their title text, not by id. DELETE acts on the date held in
		// selectedTag.
		if (item.getTitle().equals(getString(R.string.DELETE))) {
			confirmDeleteGroup(selectedTag);
		}
		else if (item.getTitle().equals(getString(R.string.SORT_ON_NAME))) {
			// The new order applies to every open date when the list is rebuilt.
			sorting = 2;
			doList();
		}
		else if (item.getTitle().equals(getString(R.string.SORT_ON_TIMESTAMP))) {
			sorting = 1;
			doList();
		}
		return true;
	}

	@Override
	public void onConfirmDialog(int requestCode, int result) {
		// Delete flows: DELETE_DATE leads to DELETE_DATE2, then deleteDate; DELETE_ALL leads to
		// DELETE_ALL2, then deleteAll. Any button other than positive stops the flow.
		switch (requestCode) {
    		case DELETE_DATE:
    			if (result == Dialog.BUTTON_POSITIVE) {
    				Dialogs.confirmDialog(this, DELETE_DATE2, R.string.DELETE, R.string.ARE_YOU_ABSOLUTELY_SURE_DELETE_FROM_DATE);
    			}
	    		break;
    		case DELETE_DATE2:
    			if (result == Dialog.BUTTON_POSITIVE) {
    				observationDB.deleteDate(delete_groupDatum, showingOldObservations);
			        ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();
    				refresh();
    			}
	    		break;
            case DELETE_ALL:
				if (result == Dialog.BUTTON_POSITIVE) {
					Dialogs.confirmDialog(this, DELETE_ALL2, R.string.DELETE,
                            showingOldObservations ? R.string.ARE_YOU_ABSOLUTELY_SURE_DELETE_OLD_OBS : R.string.ARE_YOU_ABSOLUTELY_SURE_DELETE_OBS);
				}
				break;
            case DELETE_ALL2:
                if (result == Dialog.BUTTON_POSITIVE) {
                    observationDB.deleteAll(showingOldObservations);
                    ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();
                    // After deleting all observations the screen goes back to the new-observation
                    // list.
                    showingOldObservations = false;
                    refresh();
                }
                break;
		}
	}



    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
    		// A detail screen that returns OK with a positive id opens the input screen to make a
    		// copy of that observation.
    		case SHOW_WN:
				if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        int observationId = data.getIntExtra("observation_id", 0);
                        if (observationId > 0) {
                            Intent i = new Intent(this, ObservationInputActivity.class);
                            i.putExtra("observation_id", observationId);
                            i.putExtra("copy", true);
                            startActivity(i);
                        }
                    }
				}
			break;
    		case UPLOAD:
				refresh();
			break;
    		// After the internet-use question returns OK, the upload starts only if a login token
    		// is stored; otherwise the user is asked to log in.
    		case DO_UPLOAD:
				if (resultCode == Activity.RESULT_OK) {
                    if (settings.getToken().isEmpty()) {
                        ToastCompat.makeText(ctx, R.string.PLEASE_LOG_IN, Toast.LENGTH_SHORT).show();
                    } else {
                        StartActivity.doUpload(ctx);
                    }
				}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu resource chosen by mode; refresh invalidates the menu so this runs again after the
		// mode changes.
		getMenuInflater().inflate(showingOldObservations ? R.menu.observation_list_old : R.menu.observation_list, menu);
		setMenuItemsWhite(ctx, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Maps toolbar item ids to the shared menu ids. Unknown items return false so the system
        // can handle them.
        int menuId;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            menuId = MENU_HOME;
        } else if (itemId == R.id.nieuw) {
            menuId = MENU_NEW;
        } else if (itemId == R.id.search) {
            menuId = MENU_SEARCH;
        } else {
            return false;
        }

        return handleMenuClick(menuId);
    }

    private boolean handleMenuClick(int menuId) {
        // A drawer id reported as disabled does nothing and returns false.
        if (NavDrawer.isMenuDisabled(navDrawerItems, menuId)) {
            return false;
        }

        switch (menuId) {
            case MENU_UPLOAD:
                // Upload is refused while a transect or point count is active.
                if (settings.getDoTransect() || settings.getDoPointCount()) {
                    ToastCompat.makeText(ctx, R.string.ROUTE_ACTIVE, Toast.LENGTH_SHORT).show();
                    return true;
                }

                Intent i = new Intent(ctx, AskForInternetUseActivity.class);
                i.putExtra("action", "UPLOAD");
                startActivityForResult(i, DO_UPLOAD);
                break;
            case MENU_OLD_OBS:
                // Switches between new and old observations and clears open dates, since the two
                // sets show different dates.
                showingOldObservations = !showingOldObservations;
                datesToExpand.clear();
                refresh();
                break;
            case MENU_NEW:
                Intent intent = new Intent(this, ObservationInputActivity.class);
                startActivity(intent);
                break;
            case MENU_SPEECH:
                Intent i2 = new Intent(this, GpsPortal.class);
                i2.putExtra("action", "SPEECH");
                startActivity(i2);
                break;
            case MENU_TEST:
                break;
            case MENU_SEARCH:
                // Toggles the filter box. Showing it focuses it and may show the keyboard. Hiding
                // it hides the keyboard, and the box is hidden only when some view has focus.
                AutoCompleteTextView actvName = findViewById(R.id.tvFilter);
                if (actvName.getVisibility() == View.GONE) {
                    actvName.setVisibility(View.VISIBLE);
                    actvName.requestFocus();
                    if (settings.getShowKeyKeyboard()) {
                        setKeyboardVisible(act, true);
                    }
                } else {
                    //Hide KeyBoard
                    InputMethodManager inputMethodManager = (InputMethodManager)ctx. getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        View currentFocusedView = getCurrentFocus();
                        if (currentFocusedView != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                            actvName.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case MENU_RESTORE:
                // A spinner the user cannot cancel stays up until the handler receives
                // RESTORE_READY or RESTORE_FAILED and dismisses it.
                pdRestore = new ProgressDialog(ctx);
                pdRestore.setTitle(ctx.getString(R.string.RESTORING));
                pdRestore.setMessage("");
                pdRestore.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdRestore.setCancelable(false);
                pdRestore.setProgress(0);
                pdRestore.show();

                Thread thread = new Thread(restoreObservationsRunnable);
                thread.start();
                break;
            case MENU_DELETE:
                confirmDeleteAll();
                break;
            case MENU_MARK_FOR_RE_UPLOAD:
                Intent i2B = new Intent(this, MarkForReUploadActivity.class);
                startActivity(i2B);
                break;
            case MENU_HOME:
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            default:
                debugLog(ctx, "handleMenuClick", Integer.toString(menuId));
                ToastCompat.makeText(this, menuId, Toast.LENGTH_SHORT).show();
                return false;
        }

        return true;
    }

    private boolean importObservations(Context context, String pwd) {
        // Restores from the backup zip: extracts entry "observation9" to the temp dir, renames the
        // zip with a date-time suffix, reads its observation table and inserts rows whose uuid is
        // not stored yet. Returns true only if no exception was thrown.
        char[] pwdChars = null;
        // A null or empty password leaves pwdChars null, and the zip is opened without a password.
        boolean pwdIsValid = (pwd != null && !pwd.isEmpty());
        if (pwdIsValid) {
            pwdChars = pwd.toCharArray();
        }

        boolean result;
        ZipFile zipFile = null;
        SQLiteDatabase workDB = null;
        Cursor cursor = null;
        try {
            String backupFile = F.getDir(context, "backup") + "wn_backup.zip";
            zipFile = new ZipFile(backupFile, pwdChars);
            // Extraction comes before the rename, so a failure here leaves the zip under its own
            // name and a later call can try again.
            zipFile.extractFile("observation9", F.getDir(context, "temp"));

            File oldFile = new File(F.getDir(context, "backup") + "wn_backup.zip");
            // Renaming keeps the backup but makes the existence check in setSliderMenu fail, which
            // hides the restore entry.
            File newFile = new File(F.getDir(context, "backup") + "wn_backup.zip" + "_" + Constants.dateFormatDate.format(F.today()) + "_" + Constants.dateFormatTimeWithSeconds.format(F.today()));
            F.rename(context, oldFile, newFile);

            workDB = SQLiteDatabase.openOrCreateDatabase(F.getDir(context, "temp") + "observation9", null);
            String sql = "SELECT * FROM " + "observation";
            cursor = workDB.rawQuery(sql, null);
            numberOfRecordsToRestore = cursor.getCount();

            Observation observation = new Observation(context, 0);
            int record = 0;
            while (cursor.moveToNext()) {
                record++;
                // Record numbers start at 1 and go up, so the handler's default branch shows them
                // as progress; for example, record 3 of 10 shows "3 ", the OF string, then " 10".
                handler.sendEmptyMessage(record);

                observation.getObservationFromCursor(cursor);
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                // Rows are skipped by uuid, so restoring the same backup twice adds nothing the
                // second time.
                if (!observationDB.observationExists(uuid)) {
                    observationDB.insert(observation);
                }
            }

            cursor.close();
            workDB.close();
            F.fileDelete(context, new File(F.getDir(context, "temp") + "observation9"));
            result = true;
        } catch (Exception e) {
            result = false;
            debugLog(context, "import", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (workDB != null && workDB.isOpen()) {
                workDB.close();
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    debugLog(context, "import", e);
                }
            }
        }

        return result;
    }

    protected void confirmDeleteGroup(String groupDatum) {
        // Message is the date followed by the are-you-sure text; the date is kept for the second
        // dialog.
        String msg = groupDatum + "\n" + getString((R.string.ARE_YOU_SURE));
        delete_groupDatum = groupDatum;
        Dialogs.confirmDialog(this, DELETE_DATE, R.string.DELETE, msg);
    }

    protected void confirmDeleteAll() {
        Dialogs.confirmDialog(this, DELETE_ALL, R.string.DELETE, R.string.ARE_YOU_SURE);
    }

    /**
     * Runs on its own thread: tries one fixed password, and if that import fails, a second derived
     * one, then posts READY or FAILED to the handler.
     */
    private final Runnable restoreObservationsRunnable = new Runnable() {
		boolean success;
        public void run() {
            success = importObservations(ctx, "org.briletia_preferences");
            if (!success) {
                success = importObservations(ctx, "org.briletia_preferences".replace("preferences", "userdata"));
            }
            if (success) {
                handler.sendEmptyMessage(RESTORE_READY);
            } else {
                handler.sendEmptyMessage(RESTORE_FAILED);
            }
        }
    };

	// Show the progress while restoring the backup
	private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case RESTORE_READY :
			        ToastCompat.makeText(ctx, R.string.RESTORE_READY, Toast.LENGTH_SHORT).show();
		        	// Dismissed and refreshed in both outcomes, so the drawer checks again for the
		        	// backup file.
		        	pdRestore.dismiss();
		        	refresh();
        		break;
        		case RESTORE_FAILED :
			        ToastCompat.makeText(ctx, R.string.RESTORE_FAILED, Toast.LENGTH_SHORT).show();
		        	pdRestore.dismiss();
		        	refresh();
        		break;
        		default: 
                	pdRestore.setMessage(msg.what + " " + ctx.getString(R.string.OF) + " " + numberOfRecordsToRestore);
                break;
        	}
        }
    };

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // A tag that is an integer gets the observation menu, with edit and copy only for new
	    // observations. Any other tag, a date, gets sort and delete.
	    selectedTag = v.getTag().toString();
	    if (isInteger(selectedTag)) {
	    	menu.setHeaderTitle(R.string.OPTIONS);
	    	if (!showingOldObservations) {
	    	    menu.add(R.string.EDIT_OBSERVATION);
				menu.add(R.string.COPY_OBSERVATION);
	    	}
	    	menu.add(R.string.DELETE);
	    	menu.add(R.string.SHOW_SPECIES_OBSERVATIONS);
	    } else {
	    	// Offers only the order not currently in use: with sorting 1 it offers sort on name.
	    	if (sorting == 1) {
	    		menu.add(R.string.SORT_ON_NAME);
	    	} else {
	    		menu.add(R.string.SORT_ON_TIMESTAMP);
	    	}
	    	menu.add(R.string.DELETE);
	    }
	}

	@Override
	public void onBackPressed() {
		// In old mode, back returns to the new list and clears the filter instead of leaving. The
		// setText also triggers the text watcher's rebuild before refresh runs.
		if (showingOldObservations) {
			showingOldObservations = false;
			filterTextView.setText("");
			refresh();
		} else {
			finish();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores expandedGroupPositions; datesToExpand is not saved in the bundle.
        savedInstanceState.putSerializable("openState", (Serializable) expandedGroupPositions);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the list stored under "openState" with an unchecked cast.
        expandedGroupPositions = (List<Integer>) savedInstanceState.getSerializable("openState");
    }

}
