/*
 * Shows the basic settings screen and sends each button or menu item to another screen. Download
 * buttons open AskForInternetUseActivity with an "action" extra that names what to fetch; some
 * start it for a result with a request code, others start it plainly. The species-group button
 * offers All species, Combined groups and the names from SpeciesGroup.getSpeciesGroupNames in
 * SelectOptionActivity, and onActivityResult turns the chosen name into extras for
 * SpeciesGroupSettings. The theme choice in Settings is read twice: onApplyThemeResource picks the
 * dark or light Holo base style, and onCreate recolours text for the dark one.
 */
package org.briletia.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.AboutActivity;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.SpeciesGroup;
import org.briletia.download.DownloadMMActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class SettingsBasicActivity extends MyActivity implements DialogReturner {
	/**
	 * Request codes passed to startActivityForResult and used as dialog IDs; onActivityResult acts
	 * only on SELECT_SPECIESGROUP and onConfirmDialog only on DOWNLOAD_MM.
	 */
	private static final int SELECT_SPECIESGROUP = 95;
	private static final int ADVANCED = 94;
	private static final int DELETE_SPECIESGROUPS = 93;
	private static final int DOWNLOAD_MM = 96;
	private static final int DOWNLOAD_BASIC_DATA = 97;
	private static final int DOWNLOAD_SPECIES = 98;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_basic);

		// theming
		Settings settings = new Settings(this);
		// Only direct children of llMain are checked, so text views nested inside other layouts
		// keep their colour; buttons pass the instanceof test too, since Button extends TextView.
		if (settings.darkThemeSelected()) {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.llMain);
			int aantal = mainLayout.getChildCount();
			for (int i = 0; i < aantal; i++) {
				View view = mainLayout.getChildAt(i);
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					tv.setTextColor(Color.LTGRAY);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		// Runs each time the screen comes back to the front, so the outdated-region-set button is
		// hidden whenever getOutdatedRegionSetIds is empty at that moment.
		super.onResume();
		// show or hide outdated region set update button 
		findViewById(R.id.btDownloadOutdatedRegionSets).setVisibility(
					settings.getOutdatedRegionSetIds().isEmpty() ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		Settings settings = new Settings(this);
		// Applying the style while the theme is being built sets the dark or light Holo base
		// before any view inflates; the true flag lets it override attributes already set.
		if (settings.darkThemeSelected())
			theme.applyStyle(android.R.style.Theme_Holo, true);
		else
			theme.applyStyle(android.R.style.Theme_Holo_Light, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Returning true keeps the options menu shown.
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);

		F.setMenuItemsWhite(ctx, menu);
		return true;
	}

	public void onClick(View v) {

		// The checks are separate ifs rather than else-ifs, but a view carries one id, so each
		// click runs at most one branch.
		if (v.getId() == R.id.btDownloadOutdatedRegionSets) 
		{		
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "OUTDATED_REGION_SETS");
			startActivityForResult(intent, DOWNLOAD_SPECIES);
		}
		
		if (v.getId() == R.id.btDownloadSpecies) 
		{		
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "SPECIES");
			startActivityForResult(intent, DOWNLOAD_SPECIES);
		}
		
		if (v.getId() == R.id.btDownloadStamgegevens) 
		{
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "BASIC_DATA");
			startActivityForResult(intent, DOWNLOAD_BASIC_DATA);
		}
		if (v.getId() == R.id.btDownloadOSM) 
		{
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "OSM");
			startActivity(intent);
		}
		
		if (v.getId() == R.id.btDownloadBirdSounds) 
		{
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "SOUNDS");
			startActivity(intent);
		}
		if (v.getId() == R.id.btDownloadMM) 
		{
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "MM");
			startActivity(intent);
		}	

		if (v.getId() == R.id.btUploadPortals) 
		{
			Intent intent = new Intent(this, LoginDataActivity.class);
			startActivity(intent);
		}
		
		
		if (v.getId() == R.id.btSpeciesGroupSettings) 
		{
			ArrayList<String> speciesGroups = new ArrayList<String>();
			// Positions 0 and 1 hold the two pseudo-entries, and real group names follow;
			// onActivityResult recognises the pseudo-entries by comparing the returned text to
			// these same strings.
			speciesGroups.add(0, getString(R.string.ALL_SPECIES));
			speciesGroups.add(1, getString(R.string.COMBINED_GROUPS));
			speciesGroups.addAll(SpeciesGroup.getSpeciesGroupNames(ctx, false));
			
			Intent intent = new Intent(ctx, SelectOptionActivity.class);
			intent.putExtra("title", getString(R.string.SPECIES_GROUP));
			intent.putExtra("options", speciesGroups);
			intent.putExtra("selected", "");
			startActivityForResult(intent, SELECT_SPECIESGROUP);

		}

		if (v.getId() == R.id.btSpeciesGroupSort) 
		{
			Intent intent = new Intent(this, SortRegionLists.class);
			startActivity(intent);
		}

		if (v.getId() == R.id.btSpeciesGroupCollection) 
		{
			Intent intent = new Intent(this, CombinedGroupRegionListActivity.class);
			startActivity(intent);
		}

	}
	

	/**
	 * A positive answer to DOWNLOAD_MM opens DownloadMMActivity; any other ID or answer does
	 * nothing.
	 */
	@Override
	public void onConfirmDialog(int ID, int answer) {
		switch (ID) {
		case DOWNLOAD_MM:
			if (answer == DialogInterface.BUTTON_POSITIVE)
				startActivity(new Intent(this, DownloadMMActivity.class));
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item handled; any other item returns false, so the framework
		// keeps looking for a handler.
		if (item.getItemId() == R.id.advanced) {
			startActivityForResult(new Intent(this,
					SettingsAdvancedActivity.class), ADVANCED);
			return true;
		}

		if (item.getItemId() == R.id.about) {
			Intent intent = new Intent(this, AboutActivity.class);
			intent.putExtra("INFO", true);
			startActivity(intent);
			return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_SPECIESGROUP:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String speciesGroupName = data.getStringExtra("selected");
					// A null or empty name is treated like a non-OK result: nothing is opened.
					if (speciesGroupName != null && speciesGroupName.length() > 0) {
						Intent intent = new Intent(ctx,
								SpeciesGroupSettings.class);
						// All species passes region_list_id -101 and Combined groups passes -100,
						// with no species_group_id; a real group passes its species_group_id and
						// no region_list_id, so SpeciesGroupSettings reads 0 for whichever extra
						// is left out.
						if (speciesGroupName
								.equals(getString(R.string.ALL_SPECIES))) {
							intent.putExtra("region_list_id", -101);
						} else if (speciesGroupName
								.equals(getString(R.string.COMBINED_GROUPS))) {
							intent.putExtra("region_list_id", -100);
						} else {
							intent.putExtra("species_group_id",
									SpeciesGroup.getSpeciesGroup(ctx,
											speciesGroupName)
											.getSpeciesGroupId());
						}
						intent.putExtra("species_group_name", speciesGroupName);

						startActivity(intent);
					}
				}
			}
			break;
		}

	}
}
