/*
 * Shows sightings around a position, which comes from intent extras or is picked on a map. A
 * network check gates a background download, and a main-looper Handler then fills llMain either
 * grouped by species or sorted by distance. Tapping an entry starts a second worker that downloads
 * that sighting's page; the handler strips parts of the HTML and opens ShowEnvironmentSighting
 * with it. Workers and the main thread share environmentSightingList, status and the
 * sightingData/sightingLat/sightingLon fields, with handler messages as the handoff. Each reload
 * runs refresh, checkIsOnline, onIsOnlineResult, downloadThread, and then SHOW_RESULT into doList.
 */
package org.briletia.environment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.EnvironmentSighting;
import org.briletia.classes.InternetClass;
import org.briletia.location.MapActivity;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.EnvironmentSpeciesLine;
import org.briletia.views.InfoLine;
import org.briletia.views.MyActivity;
import org.briletia.views.SelectLine;

public class EnvironmentSightings extends MyActivity {

	/**
	 * SETTINGS and LOCATION are request codes matched in onActivityResult; SHOW_RESULT (94) and
	 * SHOW_SIGHTING (95) are message codes for the handler.
	 */
	private static final int SETTINGS = 5;
	private static final int LOCATION = 6;
	private static final int SHOW_RESULT = 94;
	private static final int SHOW_SIGHTING = SHOW_RESULT + 1;
	
	/**
	 * refresh sets STATUS_DATA_DOWNLOAD, and the download worker turns that into found or not
	 * found depending on whether the list is empty.
	 */
	private static final int STATUS_INITIEEL = 0;
	private static final int STATUS_DATA_DOWNLOAD = 2;
	private static final int STATUS_NO_DATA_FOUND = 3;
	private static final int STATUS_DATA_FOUND = 4;
	private int status = STATUS_INITIEEL;
	
	// menu 
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems;
	/**
	 * The menu ids run from 94 to 98 and share values with the handler message codes. They are
	 * only compared inside handleMenuClick, so the overlap has no effect.
	 */
	private static final int MENU_HOME = SHOW_RESULT;
	private static final int MENU_REFRESH = SHOW_RESULT+1;
	private static final int MENU_LOCATION = SHOW_RESULT+2;
	private static final int MENU_MAPS = SHOW_RESULT+3;
	private static final int MENU_SORT = SHOW_RESULT+4;
	
	// user data
	private Coordinate currentPosition = new Coordinate();
	
	// data environment species
	public static ArrayList<EnvironmentSighting> environmentSightingList = new ArrayList<EnvironmentSighting>();
	/**
	 * Guard for downloadThread: a run that starts while another is still active returns at once
	 * without doing anything.
	 */
	private boolean threadRunning = false;
	/**
	 * Kept so onPause can interrupt the running download.
	 */
	private Thread myDownloadThread;
	private ProgressDialog pdWait;
	
	private LinearLayout llMain;
	
	/**
	 * Written by the downloadSighting worker before it posts SHOW_SIGHTING, then read by
	 * showWaarneming on the main thread.
	 */
	private String sightingData;
	private double sightingLat;
	private double sightingLon;
	
	// fixtype, kept across instance state
	private String currentFixType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.environment_sightings);
		
		// menu's en events
		navDrawerItems = new ArrayList<NavDrawerItem>();
		navDrawerItems.add(new NavDrawerItem(MENU_MAPS, R.string.MAP, R.drawable.ic_menu_map, true));
		navDrawerItems.add(new NavDrawerItem(MENU_LOCATION, R.string.LOCATION, R.drawable.ic_menu_gps, true));
		navDrawerItems.add(new NavDrawerItem(MENU_REFRESH, R.string.REFRESH, R.drawable.ic_menu_refresh, true));
		navDrawerItems.add(new NavDrawerItem(MENU_SORT, R.string.SORTING, R.drawable.ic_menu_list, true));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		
		NavDrawer.setSlidermenu(this, navDrawerItems, R.string.OBSERVATIONS_SURROUNDING);
		
		// add click-event on slidemenu
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		
		llMain = (LinearLayout) findViewById(R.id.llMain);
		
		Bundle extra = getIntent().getExtras();
		currentPosition = new Coordinate();
		// Without extras, the position stays at a default Coordinate. If the keys are missing,
		// Bundle.getDouble returns 0.0.
		if(extra!=null) {
			currentPosition = new Coordinate(
						extra.getDouble("latitude"),
						extra.getDouble("longitude"));
		}
		
		// Starts the first load as soon as the views exist.
		refresh();
	}

	/**
	 * The progress dialog is created once and shown again on later calls. The list is replaced
	 * with an empty one so old entries are not reused, and checkIsOnline reports back through
	 * onIsOnlineResult.
	 */
	private void refresh() {
		if(pdWait==null) {
			pdWait = ProgressDialog.show(this, getString(R.string.PLEASE_WAIT), getString(R.string.DOWNLOADEN), true, false);
		} else {
			pdWait.show();
		}
		status = STATUS_DATA_DOWNLOAD;
		environmentSightingList = new ArrayList<EnvironmentSighting>();
		checkIsOnline();
		
	}
	
	@Override
	public void onIsOnlineResult(int result) {
		// Result 1 means no network and 2 means no internet; both close the activity. Only 3
		// starts the download, and any other value leaves the dialog up with nothing started.
		switch(result) {
		case 1:
			// toon message "geen netwerk"
			ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 2:
			// toon message "geen internet"
			ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 3:
			myDownloadThread = new Thread(downloadThread);
			myDownloadThread.start();
			break;
		}
	}

	private final Runnable downloadThread = new Runnable() {
		public void run() {
			if(!threadRunning) {
				threadRunning = true;
	        	
				// wakelock
				PowerManager.WakeLock myWakelock = null;
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					// The wake lock is acquired with a 10 second timeout, so it lapses by itself
					// even if release is never reached.
					myWakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");
					myWakelock.acquire(10L*1000L);
				}
				
				environmentSightingList = EnvironmentSighting.leesOmgevingsWaarnemingen(ctx, currentPosition);
				// The status only moves on while it is still in the download state.
				if(status == STATUS_DATA_DOWNLOAD) {
					status = (environmentSightingList.isEmpty()) ? STATUS_NO_DATA_FOUND : STATUS_DATA_FOUND;
				}
				// Drawing is handed to the main-looper handler, because this runs on the worker
				// thread and views must be changed on the main thread.
				handler.sendEmptyMessage(SHOW_RESULT);
				
				// wakelock uitzetten
				if(myWakelock!=null) {
					myWakelock.release();
				} // if
				threadRunning = false;
			}
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SHOW_RESULT:
				// Any exception from dismissing the dialog is ignored, so that the list is still
				// drawn.
				try {
					pdWait.dismiss();
				} catch(Exception e) {
				}
				doList();
				break;
			case SHOW_SIGHTING:
				showWaarneming();
				break;
			} // switch
		} // handleMessage
	};

	/**
	 * Sort setting 1 groups by species and 2 sorts by distance. Any other value leaves llMain
	 * empty, and an empty list shows a single info line instead.
	 */
	private void doList() {
		llMain.removeAllViews();
		if(!environmentSightingList.isEmpty()) {
			int sort = settings.getEnvSort();
			switch(sort) {
			case 1: // sort by species
				showBySpecies();
				break;
			case 2: // sort by distance
				showByDistance();
				break;
			}
			
			
			
		} else {
			InfoLine il = new InfoLine(ctx);
			il.setTitle(getString(R.string.NO_SIGHTINGS));
			llMain.addView(il);
		}
		
	}

	/**
	 * This relies on SpeciesSorter putting equal names next to each other. Lines collect until the
	 * name changes, and then they are added under the previous name. For example, names A, A, B:
	 * both A lines collect, B flushes [A, A] as one block, and B is added after the loop.
	 */
	private void showBySpecies() {
		F.debugLog(ctx, "sort by species");
		Collections.sort(environmentSightingList, new SpeciesSorter());
		List<SelectLine> lijnen = new ArrayList<SelectLine>();
		EnvironmentSighting es_prev = new EnvironmentSighting();
		
		for(EnvironmentSighting es:environmentSightingList) {
			if(!es.get_speciesName().equals(es_prev.get_speciesName())) {
				// lijst toevoegen
				if(!lijnen.isEmpty()) {
					EnvironmentSpeciesLine esl = new EnvironmentSpeciesLine(ctx,es_prev.get_speciesName(),lijnen);
					// set kleur bij naam
					F.setRarity(ctx, esl.getSpeciesTextView(), es_prev.get_rarity());
					llMain.addView(esl);
					lijnen = new ArrayList<SelectLine>();
				} // if
				// es_prev only changes when a group starts, so it holds the group's first, nearest
				// sighting. That sighting's rarity colours the header.
				es_prev = es;
			} // if
			lijnen.add(getSelectLine(es));
		} // for
		
		// laatste sighting ook toevoegen
		if(!lijnen.isEmpty()) {
			EnvironmentSpeciesLine esl = new EnvironmentSpeciesLine(ctx,es_prev.get_speciesName(),lijnen);
			F.setRarity(ctx, esl.getSpeciesTextView(), es_prev.get_rarity());
			llMain.addView(esl);
		} // if
	}

	private void showByDistance() {
		F.debugLog(ctx, "sort by distance");
		// sorteer op afstand
		Collections.sort(environmentSightingList, new DistanceSorter());
		// Starting from null means the first entry is always shown. Only neighbouring entries are
		// compared with equals, so equal sightings are skipped only when the sort places them side
		// by side.
		EnvironmentSighting es_prev = null;
		for(EnvironmentSighting es:environmentSightingList) {
			// dezelfde niet tweemaal weergeven
			if(!es.equals(es_prev)) {
				es_prev = es;
				// toon de regels
				SelectLine sl = getSelectLine(es);
				F.setRarity(ctx, sl.getValueTextView(), es.get_rarity());
				llMain.addView(sl);
			} // if
		 } // for
	}

	private SelectLine getSelectLine(EnvironmentSighting es) {
		SelectLine l = new SelectLine(ctx);
		// The title is distance plus bearing, and the value is count plus species name. The tag
		// holds the id that the click listener uses to find the sighting again.
		l.setTitle(es.get_distanceString() + " " + es.get_bearing());
		l.setValue(es.get_number() + " " + es.get_speciesName());
		l.setTag(es.get_id());

		// The sighting is looked up by id in the list as it is at click time, and the first match
		// is used. If no id matches, for example after a refresh replaced the list, the click does
		// nothing.
		l.setOnClickListener(v -> {
			int id = F.toIntSafe(v.getTag());
			EnvironmentSighting es1 = null;
			for(EnvironmentSighting es2:environmentSightingList) {
				int id2 = F.toIntSafe(es2.get_id());
				if(id2 == id) {
					es1 = es2;
					break;
				} // if
			}
			if(es1 != null) {
				downloadSighting(es1.get_infoUrl(), F.toDoubleSafe(es1.get_lat()), F.toDoubleSafe(es1.get_lon()));
			} // if
		});
		return l;
	}

	/**
	 * The page text and coordinates are stored in fields and the handler is signalled. If the
	 * download throws, it is only logged, and no message is sent.
	 */
	private void downloadSighting(String portlet, double lat, double lon) {
		Thread myThread = new Thread(() -> {
			try {
				InternetClass internet = new InternetClass(ctx);
				sightingData = internet.downloadTextFile(portlet);
				sightingLat = lat;
				sightingLon = lon;
				handler.sendEmptyMessage(SHOW_SIGHTING);
			} catch (Exception ex) {
				F.debugLog(ctx, "downloadSighting", ex);
			} // try
		});
		myThread.start();
	}

	/**
	 * Verwijder scripts tussen <script> en </script>, kaart en foto's, en toon de waarneming.
	 */
	private void showWaarneming() {
		// Script blocks are removed one at a time until none is left. The +9 skips the nine
		// characters of the closing tag. For example, "a<script>x</script>b" gives idx1=1 and
		// idx2=10, which leaves "a"+"b".
		while(true) {
			int idx1 = sightingData.indexOf("<script");
			int idx2 = sightingData.indexOf("</script>");
			if(idx1>=0 && idx2>=0) {
				sightingData = 
						((idx1==0) ? "" : sightingData.substring(0, idx1)) +
						sightingData.substring(idx2+9);
			} else {
				break;
			} // if
		} // while
		// verwijder de kaart en fotos
		int idx1 = sightingData.indexOf("<h2>Kaart</h2>");
		int idx2 = sightingData.indexOf("<h2>Foto\'s</h2>");
		if(idx1>=0 && idx2>=0) {
			sightingData = 
					((idx1==0) ? "" : sightingData.substring(0, idx1)) +
					sightingData.substring(idx2);
		} // if
		// verwijder het gedeelte na <Extra links
		idx1 = sightingData.indexOf("<h2>Extra links</h2>");
		if(idx1>=0) {
			sightingData = sightingData.substring(0, idx1);
		} // if
		// verwijder alle nog aanwezige regeleinden
		sightingData = sightingData.replace("\n", "");
		// vervang de images
		sightingData = sightingData.replace("src=\"/", "src=\"https://world.observation.org/");
		
		// en toon
		Intent i = new Intent(this, ShowEnvironmentSighting.class);
		i.putExtra("html_data", sightingData);
		i.putExtra("latitude_dest", sightingLat);
		i.putExtra("longitude_dest", sightingLon);
		startActivity(i);
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// The thread is interrupted and its reference dropped. threadRunning is not reset here;
		// the runnable clears it itself when it finishes.
		if(myDownloadThread != null) {
			myDownloadThread.interrupt();
			myDownloadThread = null;
		} // if
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// handle the selected nav drawer item
			displayView(position);
		}

	}

	/**
	 * Handles the selected nav drawer list item and closes the drawer.
	 * */
	private void displayView(int position) {
		// The position indexes navDrawerItems in the order built in onCreate, so that order must
		// match the drawer rows.
		handleMenuClick(navDrawerItems.get(position).getMenuId());
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Reloads the sightings so the current distance and age settings are applied.
		case SETTINGS:
			// haal de settings op
			settings.setEnvironmentMaxDistance(settings.getEnvironmentMaxDistance());
			settings.setEnvironmentMaxAge(settings.getEnvironmentMaxAge());
			
			refresh();
			break;
		case LOCATION:
			// The position only changes if the map returns OK with data. Missing extras fall back
			// to 0.
			if(resultCode == RESULT_OK) {
				if (data != null) {
					double latitude = data.getDoubleExtra("latitude", 0);
					double longitude = data.getDoubleExtra("longitude", 0);
					currentPosition = new Coordinate(latitude, longitude);
					refresh();
				} // if
			} // if
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.environment, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			return handleMenuClick(MENU_HOME);
		case R.id.maps:
			return handleMenuClick(MENU_MAPS);
		default:
			return false;
		}
	}

	private boolean handleMenuClick(int menuId) {
		switch(menuId) {
		case MENU_HOME: // home
			// open slidemenu
			if(mDrawerLayout.isDrawerOpen(8388611)) {
				mDrawerLayout.closeDrawer(8388611);
			} else {
				mDrawerLayout.openDrawer(8388611);
			}
			return true;
		// Opens the map to show the surroundings. It is not started for a result, so the position
		// is not changed.
		case MENU_MAPS: // landkaart
			Intent j = new Intent(EnvironmentSightings.this, MapActivity.class);
			// huidige positie
			j.putExtra("latitude", currentPosition.getLatitude());
			j.putExtra("longitude", currentPosition.getLongitude());
			j.putExtra("MAP_ADD_SIGHTING", false);
			j.putExtra("MAP_CHOOSE_LOCATION", false);
			j.putExtra("MAP_SHOW_ENVIRONMENT", true);
			startActivity(j);
			return true;
		case MENU_REFRESH: // refresh
			refresh();
			return true;
		// Opens the map in choose-location mode. The chosen point comes back as LOCATION in
		// onActivityResult.
		case MENU_LOCATION: // location
			Intent i = new Intent(ctx, MapActivity.class);
			// pas de huidige coordinaten mee
			i.putExtra("latitude", currentPosition.getLatitude());
			i.putExtra("longitude", currentPosition.getLongitude());
			i.putExtra("MAP_ADD_SIGHTING", false);
			i.putExtra("MAP_CHOOSE_LOCATION", true);
			i.putExtra("MAP_SHOW_ENVIRONMENT", false);
			startActivityForResult(i, LOCATION);
			return true;
		case MENU_SORT:
			// toggle de sort
			int sort = (settings.getEnvSort()==2) ? 1 : 2;
			settings.setEnvSort(sort);
			doList();
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The fix type is written before calling super and read back after super restores, under
		// the same key.
		savedInstanceState.putString("wn_fixtype", currentFixType);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentFixType = savedInstanceState.getString("wn_fixtype");
	}

}
