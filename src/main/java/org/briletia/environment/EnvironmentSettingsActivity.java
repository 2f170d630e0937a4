/*
 * Lets the user set the environment search filters (species group, language, own and common
 * toggles, maximum distance and age) and a location, then opens EnvironmentObservations at that
 * location. Controls are filled from settings in onCreate and written back in onPause. Android
 * runs onPause on this screen before the next activity is created, so the results screen reads the
 * new values. Opening the map chooser is gated by settings.getEnvTimeOk, and a location picked
 * that way is checked again when OK is pressed.
 */
package org.briletia.environment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Language;
import org.briletia.classes.SpeciesGroup;
import org.briletia.location.MapActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MySpinner;

public class EnvironmentSettingsActivity extends MyActivity {

	private MySpinner spSpeciesGroup;
	private MySpinner spLanguage;
	private SeekBar sbMaxDistance;
	private SeekBar sbMaxAge;
	private TextView tvMaxDistance;
	private TextView tvMaxAge;
	private TextView tvLocation;
	/**
	 * The position passed to the results screen. It starts from the intent's latitude and
	 * longitude and is replaced by a location chosen on the map.
	 */
	private Coordinate huidigePositie;
	private MyCheckBox cbAvoidOwnObservations;
	private MyCheckBox cbAlsoCommon;
	private static final int GIVE_LOCATION = 98;
	private static final int GPS = 99;
	/**
	 * Set once a map location has been picked, so that OK runs the time check again. It is cleared
	 * after OK starts the results screen.
	 */
	private boolean otherLocationSelected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.environment_settings);
		
		spSpeciesGroup = findViewById(R.id.spSpeciesGroup);
		spLanguage = findViewById(R.id.spLanguage);
		cbAvoidOwnObservations = findViewById(R.id.cbAvoidOwnObservations);
		cbAlsoCommon = findViewById(R.id.cbAlsoCommon);
		sbMaxDistance = findViewById(R.id.sbMaxDistance);
		sbMaxAge = findViewById(R.id.sbMaxAge);
		tvMaxDistance = findViewById(R.id.tvMaxDistance);
		tvMaxAge = findViewById(R.id.tvMaxAge);
		tvLocation = findViewById(R.id.tvLocation);

		tvLocation.setBackgroundResource(F.getTextViewXml(ctx));
		cbAvoidOwnObservations.setBackgroundResource(F.getCheckBoxXml(ctx, true));
		cbAvoidOwnObservations.setTextColor(F.getCheckBoxTextColor(ctx, true));
		cbAlsoCommon.setBackgroundResource(F.getCheckBoxXml(ctx, true));
		cbAlsoCommon.setTextColor(F.getCheckBoxTextColor(ctx, true));
		
		findViewById(R.id.llMaxDistance).setBackgroundResource(F.getSeekBarXml(ctx, true));
		findViewById(R.id.llMaxAge).setBackgroundResource(F.getSeekBarXml(ctx, true));
		
		sbMaxDistance.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}			

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress maps to meters as progress*100 + 100, so progress 0 shows 100 m and
				// progress 4 shows 500 m.
				tvMaxDistance.setText(getString(R.string.MAX_DISTANCE) + ": " + (progress*100 + 100) + getString(R.string.METER_ABBREVIATED));
			}
		});

		sbMaxAge.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Age progress is used directly as a number of days.
				tvMaxAge.setText(getString(R.string.MAX_AGE) + ": " + progress + " " + getString(R.string.DAYS));
			}
		});
		
		setSpeciesGroupsSpinner();
		setLanguageSpinner();
		cbAvoidOwnObservations.setChecked(settings.getEnvironmentNotMyOwn());
		cbAlsoCommon.setChecked(settings.getEnvironmentAlsoCommon());
		// Inverse of the meter mapping: 500 m gives progress 4. Integer division drops the
		// remainder, so a stored 550 also gives 4 and is saved back as 500 on pause.
		sbMaxDistance.setProgress(settings.getEnvironmentMaxDistance() / 100 - 1);
		tvMaxDistance.setText(getString(R.string.MAX_DISTANCE) + ": " + (sbMaxDistance.getProgress()*100 + 100) + getString(R.string.METER_ABBREVIATED));
		sbMaxAge.setProgress(settings.getEnvironmentMaxAge());
		tvMaxAge.setText(getString(R.string.MAX_AGE) + ": " + settings.getEnvironmentMaxAge() + " " + getString(R.string.DAYS));
		// A missing extra defaults to 0 for that coordinate.
		double lat = getIntent().getDoubleExtra("latitude", 0);
		double lon = getIntent().getDoubleExtra("longitude", 0);
		huidigePositie = new Coordinate(lat, lon);
		tvLocation.setText(getString(R.string.LOCATION) + ": " + huidigePositie.toString(ctx, false));
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(spSpeciesGroup.getSelectedItem() != null)
		{
			String speciesGroupName = spSpeciesGroup.getSelectedItem().toString();
			// The spinner shows names, so the stored id is found by looking the selected name up
			// again. With nothing selected, the old setting stays.
			settings.setEnvironmentSpeciesGroup(SpeciesGroup.getSpeciesGroup(ctx, speciesGroupName).getSpeciesGroupId());
		}
		
		if(spLanguage.getSelectedItem() != null)
		{
			String languageName = spLanguage.getSelectedItem().toString();
			// The selected extended language name is mapped back to its ISO code before saving.
			settings.setEnvironmentLanguage(Language.getLanguageByExtendedName(ctx, languageName).getLanguageIso());
		}
		
		settings.setEnvironmentNotMyOwn(cbAvoidOwnObservations.isChecked());
		settings.setEnvironmentAlsoCommon(cbAlsoCommon.isChecked());
		// Uses the same progress*100 + 100 mapping as the label, so the saved distance matches
		// what was displayed.
		settings.setEnvironmentMaxDistance(sbMaxDistance.getProgress()*100 + 100);
		settings.setEnvironmentMaxAge(sbMaxAge.getProgress());
	}
	
	private void setLanguageSpinner() {
		// The spinner is preselected with the current language's text, chosen from the list of
		// language names.
		String currentLanguage = Language.getLanguageByIso(ctx, settings.getEnvironmentLanguageIso()).toString();
		String[] languageList = F.list2Array(Language.getLanguageNames(ctx));

		spLanguage.setData(languageList, currentLanguage);
	}

	private void setSpeciesGroupsSpinner() {
		SpeciesGroup spec = SpeciesGroup.getSpeciesGroup(ctx, settings.getEnvironmentSpeciesGroup());

		String[] soortgroepList = F.list2Array(SpeciesGroup.getSpeciesGroupNames(ctx, false));

		spSpeciesGroup.setData(soortgroepList, spec.toString());
	}
	
	public void onClick(View view) {
		if(view.getId() == R.id.btOk)
		{
			// With a map-picked location, OK does nothing unless getEnvTimeOk(true) passes; a
			// position taken from the intent skips this check.
			if(otherLocationSelected && !settings.getEnvTimeOk(true))
				return;


			Intent intent = new Intent(EnvironmentSettingsActivity.this, EnvironmentObservations.class);
			intent.putExtra("latitude", huidigePositie.getLatitude());
			intent.putExtra("longitude", huidigePositie.getLongitude());
			startActivity(intent);
			otherLocationSelected = false;
		}
		if(view.getId() == R.id.ibAdjustLocation)
		{
			// The map chooser opens only when getEnvTimeOk(false) passes; otherwise a long toast
			// reports too many requests.
			if(settings.getEnvTimeOk(false))
				setManualLocation();
			else
				ToastCompat.makeText(ctx, R.string.TOO_MANY_ENVIRONMENT_REQUESTS, Toast.LENGTH_LONG).show();
		}
	}

	private void setManualLocation()
	{
		Intent intent = new Intent(EnvironmentSettingsActivity.this, MapActivity.class);
		intent.putExtra("latitude", huidigePositie.getLatitude());
		intent.putExtra("longitude", huidigePositie.getLongitude());
		intent.putExtra("MAP_ADD_OBSERVATION", false);
		intent.putExtra("MAP_CHOOSE_LOCATION", true);
		intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
		startActivityForResult(intent, GIVE_LOCATION);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case GIVE_LOCATION:
				// Any non-cancelled result with data is accepted and marks the location as chosen,
				// so OK will run the time check.
				if(resultCode != RESULT_CANCELED && data != null) {
					otherLocationSelected = true;
					double lat = data.getDoubleExtra("latitude", 0);
					double lon = data.getDoubleExtra("longitude", 0);
					huidigePositie = new Coordinate(lat, lon);
					tvLocation.setText(getString(R.string.LOCATION) + ": " + huidigePositie.toString(ctx, false));
				}
				break;
			case GPS:
				// This path needs RESULT_OK and does not set otherLocationSelected, so OK skips
				// the time check for a position set here.
				if(resultCode == RESULT_OK && data != null) {
					double lat = data.getDoubleExtra("latitude", 0);
					double lon = data.getDoubleExtra("longitude", 0);
					huidigePositie = new Coordinate(lat, lon);
					tvLocation.setText(getString(R.string.LOCATION) + ": " + huidigePositie.toString(ctx, false));
				}
				break;
		}
	}


}
