/*
 * Downloads observations around a position and lists them, either grouped by species or ordered by
 * distance. The position comes from the starting bundle or from a map chooser. refresh shows a
 * wait dialog, resets the shared list and checks connectivity; the connectivity callback either
 * closes the screen or starts a background download. The download thread fills the static
 * observation list and posts a message to a main-thread handler, which dismisses the dialog and
 * rebuilds the layout through doList. The drawer and the options menu both route through
 * handleMenuClick to open maps, pick a new location, refresh or toggle the sort setting.
 */
package org.briletia.environment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.activities.ShowObservationActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.EnvironmentObservation;
import org.briletia.location.MapActivity;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.EnvironmentSpeciesLine;
import org.briletia.views.InfoLine;
import org.briletia.views.MyActivity;
import org.briletia.views.SelectLine;

public class EnvironmentObservations extends MyActivity {
	
	
	private static final int SHOW_RESULT = 94;
	private static final int LOCATION = 6;
	private static final int SETTINGS = 5;
	private static final int STATUS_INITIEEL = 0;
	private static final int STATUS_NO_DATA_FOUND = 3;
	private static final int STATUS_DATA_DOWNLOAD = 2;
	private static final int STATUS_DATA_FOUND = 4;
	private static final int MENU_HOME = 94;
	private static final int MENU_REFRESH = 95;
	private static final int MENU_LOCATION = 96;
	private static final int MENU_MAPS = 97;
	private static final int MENU_SORT = 98;
	/**
	 * Holds one of the STATUS_ codes. refresh sets it to the download state 2, and the download
	 * thread moves it on to 3 or 4 only while it is still 2.
	 */
	private int status = 0;
	private LinearLayout llMain;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems;
	/**
	 * Public and static; refresh and the download thread each assign a new list rather than
	 * clearing it, and the click handlers look observations up in it by id.
	 */
	public static ArrayList<EnvironmentObservation> environmentObservationList = new ArrayList<>();
    private ProgressDialog pdWait;
	private Thread myDownloadThread;
	private String currentFixType;
	private Coordinate currentPosition = new Coordinate();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.environment_observations);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// slidemenu items
		navDrawerItems = new ArrayList<>();
		navDrawerItems.add(new NavDrawerItem(MENU_MAPS, R.string.MAP, R.drawable.map, true));
		navDrawerItems.add(new NavDrawerItem(MENU_LOCATION, R.string.LOCATION, R.drawable.gps_search_2, true));
		navDrawerItems.add(new NavDrawerItem(MENU_REFRESH, R.string.REFRESH, R.drawable.rotate_right, true));
		navDrawerItems.add(new NavDrawerItem(MENU_SORT, R.string.SORTING_ORDER, R.drawable.sort, true));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		NavDrawer.setSlidermenu(ctx, navDrawerItems, R.string.OBSERVATIONS_SURROUNDING);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		llMain = (LinearLayout) findViewById(R.id.llMain);

		// Without a bundle, currentPosition keeps its default Coordinate; a missing key inside the
		// bundle gives 0 for that coordinate.
		if(bundle != null)
		{
			currentPosition = new Coordinate(bundle.getDouble("latitude", 0), bundle.getDouble("longitude", 0));
		}

		refresh();
        
	}

	private void refresh() {
		// The dialog is created once and shown again on later refreshes, so repeated refreshes
		// reuse the same instance.
		if(pdWait == null)
			pdWait = ProgressDialog.show(this, getString(R.string.PLEASE_WAIT), getString(R.string.DOWNLOADING), true, false);
		else
			pdWait.show();

		status = 2;
		// The list is emptied before the connectivity check, so a doList that runs before the
		// download finishes shows the no-observations line.
		environmentObservationList = new ArrayList<EnvironmentObservation>();
		checkIsOnline();
	}

	// 1: no network, 2: no internet, 3: online
	@Override
	public void onIsOnlineResult(int result) {
		// Codes 1 and 2 show a toast, dismiss the wait dialog and close the screen. Code 3 starts
		// a fresh download thread. Any other value does nothing and leaves the dialog showing.
		switch(result)
		{
			case 2:
				ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
				if(pdWait != null)
					pdWait.dismiss();
				finish();
				break;
			case 1:
				ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
				if(pdWait != null)
					pdWait.dismiss();
				finish();
				break;
			case 3:
				myDownloadThread = new Thread(downloadThread);
				myDownloadThread.start();
		}
	}

	private boolean threadRunning = false;

	private final Runnable downloadThread = new Runnable() {
		public void run() {
			// Skips the download when an earlier run has set threadRunning and not yet cleared it.
			if(!threadRunning) {
				threadRunning = true;

				environmentObservationList = EnvironmentObservation.getEnvironmentObservations(ctx, currentPosition);

				// The status is resolved only while still in the download state: an empty result
				// gives STATUS_NO_DATA_FOUND (3), otherwise STATUS_DATA_FOUND (4).
				if(status == 2)
				{
					if(environmentObservationList.isEmpty())
						status = STATUS_NO_DATA_FOUND;
					else
						status = STATUS_DATA_FOUND;
				}
				// Views may only be changed on the main thread, so the result is handed to the
				// handler instead of being drawn here.
				handler.sendEmptyMessage(SHOW_RESULT);
				threadRunning = false;
			}
		}
	};
	
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
	 * message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			if (msg.what == SHOW_RESULT) {
				try
				{
					// Any exception from dismissing the dialog is swallowed so that the list is
					// still drawn.
					pdWait.dismiss();
				}
				catch(Exception ex)
				{
				}
				doList();
			}
		}
	};


	private void doList() {
		llMain.removeAllViews();
		if(environmentObservationList.isEmpty())
		{
			InfoLine infoLine = new InfoLine(ctx);
			infoLine.setTitle(getString(R.string.NO_OBSERVATIONS_FOUND));
			llMain.addView(infoLine);
			return;
		}
		// Sort setting 1 groups by species and 2 orders by distance; any other value leaves the
		// layout empty after the clear above.
		switch(settings.getEnvSort())
		{
			case 1:
				showBySpecies();
				break;
			case 2:
				showByDistance();
				break;
		}
	}

	/**
	 * Orders by species name, then by distance within a name, so each species' observations are
	 * contiguous with the nearest first.
	 */
	public static class SpeciesSorter implements Comparator<EnvironmentObservation>  {



		@Override
		public int compare(EnvironmentObservation eo1, EnvironmentObservation eo2) {

			int compare = eo1.getSpeciesName().compareTo(eo2.getSpeciesName());
			if (compare != 0) {
				return compare;
			}
			return Double.compare(eo1.getDistance(), eo2.getDistance());
		}
	}

	private void showBySpecies() {
		F.debugLog(ctx, "sort by species");

		// Sorting first makes each species' rows consecutive, which the grouping loop below relies
		// on.
		Collections.sort(environmentObservationList, new SpeciesSorter());
		List<SelectLine> selectList = new ArrayList<SelectLine>();
		// oldEnvObservation holds the first observation of the group being collected; it starts as
		// a new EnvironmentObservation before any group exists.
		EnvironmentObservation oldEnvObservation = new EnvironmentObservation();
		for(EnvironmentObservation envObservation: environmentObservationList){


			// On a name change, the rows gathered so far are emitted under the previous group's
			// name and rarity, and a new group begins. Example: names A, A, B produce an A line
			// with two rows when B is reached, and B's single row is still pending when the loop
			// ends.
			if (!envObservation.getSpeciesName().equals(oldEnvObservation.getSpeciesName())) {

				if (!selectList.isEmpty()) {
					EnvironmentSpeciesLine envLine = new EnvironmentSpeciesLine(ctx, oldEnvObservation.getSpeciesName(), selectList);
					F.setRarity(ctx, envLine.getSpeciesTextView(), oldEnvObservation.getRarity());
					llMain.addView(envLine);
					selectList = new ArrayList<>();
				}
				oldEnvObservation = envObservation;
			}

			selectList.add(getSelectLine(envObservation));

		}

		// Emits the last group, which the loop never flushes because no further name change
		// follows it.
		if (!selectList.isEmpty()) {
			EnvironmentSpeciesLine envLine = new EnvironmentSpeciesLine(ctx, oldEnvObservation.getSpeciesName(), selectList);
			F.setRarity(ctx, envLine.getSpeciesTextView(), oldEnvObservation.getRarity());
			llMain.addView(envLine);
		}
	}

	/**
	 * Orders by distance; ties in distance fall back to date and then to species name.
	 */
	public static class DistanceSorter implements Comparator<EnvironmentObservation>  {



		@Override
		public int compare(EnvironmentObservation eo1, EnvironmentObservation eo2) {

			int compare = Double.compare(eo1.getDistance(), eo2.getDistance());
			if (compare != 0) {
				return compare;
			}
			compare = eo1.getDate().compareTo(eo2.getDate());
			if (compare != 0) {
				return compare;
			}
			return eo1.getSpeciesName().compareTo(eo2.getSpeciesName());
		}
	}

	private void showByDistance()
	{
		Collections.sort(environmentObservationList, new DistanceSorter());
		EnvironmentObservation old = null;
		for(EnvironmentObservation envObservation: environmentObservationList){
			// An entry equal to the one just drawn is skipped. old starts as null, and
			// equals(null) is false, so the first entry is always drawn.
			if(!envObservation.equals(old)){
				old = envObservation;
				SelectLine selectLine = getSelectLine(envObservation);
				// In this view rarity styles each row's value text, whereas the species view
				// styles the group heading.
				F.setRarity(ctx, selectLine.getValueTextView(), envObservation.getRarity());
				llMain.addView(selectLine);

			}
		}
	}

	private SelectLine getSelectLine(EnvironmentObservation envObservation) {
		SelectLine selectLine = new SelectLine(ctx);

		// The title carries distance text and bearing on the first line and the date on the
		// second; the value carries the count and the species name.
		String title = envObservation.getDistanceText() + " " + envObservation.getBearing();
		title += "\n" + envObservation.getDate();
		selectLine.setTitle(title);

		String value = envObservation.getNumber() + " " + envObservation.getSpeciesName();
		selectLine.setValue(value);
		// The click listener uses the id stored in the tag to find the observation again in the
		// shared list.
		selectLine.setTag(envObservation.getId());
		selectLine.setOnClickListener(view -> {
			View tv = view;
			int id = F.toIntSafe(tv.getTag());
			// Both sides are compared after F.toIntSafe. The first match opens the detail screen
			// with its info URL and coordinates; if nothing matches, nothing happens.
			for(EnvironmentObservation eo: environmentObservationList){
				if(F.toIntSafe(eo.getId())==id)
				{
					Intent intent = new Intent(EnvironmentObservations.this, ShowObservationActivity.class);
                    intent.putExtra("observation_url", eo.getInfoUrl());
					intent.putExtra("latitude_dest", eo.getLat());
					intent.putExtra("longitude_dest", eo.getLon());
					startActivity(intent);
					break;
				}
			}
		});
		return selectLine;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		if(myDownloadThread != null)
		{
			// interrupt only sets the thread's interrupt flag, and the runnable shown does not
			// test it, so a download already under way can still post its result.
			myDownloadThread.interrupt();
			myDownloadThread = null;
		}
	}

	// handle slide menu item click
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	private void displayView(int position) {
		// The clicked row position is mapped to the menu id of the item at that index in
		// navDrawerItems.
		handleMenuClick(navDrawerItems.get(position).getMenuId());


		// close the drawer
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case SETTINGS:
				// The current distance and age values are written back unchanged before the list
				// is reloaded.
				settings.setEnvironmentMaxDistance(settings.getEnvironmentMaxDistance());
				settings.setEnvironmentMaxAge(settings.getEnvironmentMaxAge());
				refresh();
                break;
			case LOCATION:
				// A cancelled or empty result keeps the old position and does not reload.
				if(resultCode != RESULT_CANCELED && data != null) {
					double lat = data.getDoubleExtra("latitude", 0);
					double lon = data.getDoubleExtra("longitude", 0);
					currentPosition = new Coordinate(lat, lon);
					refresh();
				}
				break;
		}
    }

    /**
     * Opens the map in environment-display mode at the current position, without waiting for a
     * result.
     */
    private boolean handleGlobalMenuClick(int menuId) {
        switch (menuId) {
            case MENU_MAPS:
                Intent intent = new Intent(EnvironmentObservations.this, MapActivity.class);
                intent.putExtra("latitude", currentPosition.getLatitude());
                intent.putExtra("longitude", currentPosition.getLongitude());
                intent.putExtra("MAP_ADD_OBSERVATION", false);
                intent.putExtra("MAP_CHOOSE_LOCATION", false);
                intent.putExtra("MAP_SHOW_ENVIRONMENT", true);
                this.startActivity(intent);
                return true;
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.environment, menu);
		F.setMenuItemsWhite(ctx, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar home button toggles the drawer through MENU_HOME.
		if(itemId == android.R.id.home)
			return handleMenuClick(MENU_HOME);

		if(itemId == R.id.maps)
			return handleMenuClick(MENU_MAPS);


		return false;
	}

	private boolean handleMenuClick(int item) {
		switch(item)
		{

			case MENU_HOME:
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START); // CLOSE NAV DRAWER
				} else {
					mDrawerLayout.openDrawer(Gravity.START);// OPEN NAV DRAWER
				}
				return true;

            case MENU_MAPS:
				return handleGlobalMenuClick(MENU_MAPS);

			case MENU_REFRESH:
				refresh();
				return true;
			case MENU_LOCATION:
				Intent intent = new Intent(ctx, MapActivity.class);
				intent.putExtra("latitude", currentPosition.getLatitude());
				intent.putExtra("longitude", currentPosition.getLongitude());
				intent.putExtra("MAP_ADD_OBSERVATION", false);
				intent.putExtra("MAP_CHOOSE_LOCATION", true);
				intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
				// Requested with LOCATION so that onActivityResult can take the chosen coordinates
				// and reload.
				startActivityForResult(intent, LOCATION);
				return true;
			case MENU_SORT:
				// Toggles the sort: 2 becomes 1 and any other value becomes 2. The list is redrawn
				// from data already held, without a new download.
				settings.setEnvSort(settings.getEnvSort() == 2 ? 1 : 2);
				doList();

				return true;
		}
		
		return false;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// currentFixType is kept across recreation under "wn_fixtype" and read back in
		// onRestoreInstanceState.
		outState.putString("wn_fixtype", currentFixType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentFixType = savedInstanceState.getString("wn_fixtype");
	}

}
