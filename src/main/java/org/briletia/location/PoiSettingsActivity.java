/*
 * Lets the user choose which layers the map shows and the date range they cover. onCreate fills
 * the fixed checkboxes from settings. It hides the nest box unless useBmp is set and the geometry
 * box unless a geometry file exists, then adds one checkbox per POI key from poiDB. The two date
 * listeners store picked dates in settings at once and keep From from passing Until. Checkbox
 * states are written only when OK is pressed, so leaving any other way discards them.
 */
package org.briletia.location;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Date;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;

public class PoiSettingsActivity extends MyActivity
{

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and the removeDialog calls in the date
	 * listeners.
	 */
	private static final int DIALOG_DATUM_VAN = 1;
	private static final int DIALOG_DATUM_TM = 2;
	private MyCheckBox 	cbObservations,
					   	cbSpeciesObservations,
						cbTrack,
						cbNesten,
						cbGeometrieen;
	private MyImageTextButton btDateFrom, btDateUntil;
	private LinearLayout llMain;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_pois);

		llMain				= findViewById(R.id.llMain);
		cbObservations 		= findViewById(R.id.cbObservations);
		cbSpeciesObservations = findViewById(R.id.cbSpeciesObservations);
		cbTrack				= findViewById(R.id.cbTrack);
		cbNesten			= findViewById(R.id.cbNests);
		cbGeometrieen		= findViewById(R.id.cbGeometries);
		btDateFrom 			= findViewById(R.id.btDateFrom);
		btDateUntil 		= findViewById(R.id.btDateUntil);

		cbObservations.setChecked(settings.getShowObservationsOnMap());
		cbSpeciesObservations.setChecked(settings.getShowSpeciesObservationsOnMap());
		cbTrack.setChecked(settings.getShowTrackOnMap());
		cbNesten.setChecked(settings.getShowNestsOnMap());
		cbGeometrieen.setChecked(settings.getShowGeometriesOnMap());
		cbNesten.setVisibility(settings.useBmp() ? View.VISIBLE : View.GONE);

		btDateFrom.setText(settings.getMapPoiDateFrom());
		btDateUntil.setText(settings.getMapPoiDateUntil());


		// The geometry layer is offered only when geoms.txt exists under the path F.getDir returns
		// for "geoms"; the file name is appended to that path directly.
		File bestand = new File(F.getDir(ctx, "geoms") + "geoms.txt");
		cbGeometrieen.setVisibility(bestand.exists() ? View.VISIBLE : View.GONE);


		reDrawPois();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
	}

	private void reDrawPois() {
		MyCheckBox cbPoi;
		LinearLayout.LayoutParams layoutParams;

		String poiKey;
		Cursor curor = poiDB.getPoiKeys();

		while (curor.moveToNext()) {
			poiKey = curor.getString(curor.getColumnIndexOrThrow("poi_key"));

			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, F.dpToPx(ctx, 40));
			layoutParams.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));

			cbPoi = new MyCheckBox(ctx);
			cbPoi.setLayoutParams(layoutParams);
			cbPoi.setText(poiKey);
			// The tag marks this as a POI box: the OK branch of onClick picks out boxes with a
			// non-empty tag and reads the key back from it.
			cbPoi.setTag(poiKey);
			cbPoi.setChecked(settings.getShowPOI(poiKey));
			// Inserting at childCount - 1 keeps llMain's last child at the bottom, so the POI
			// boxes stack above it in cursor order.
			llMain.addView(cbPoi, llMain.getChildCount() - 1);


		}
		curor.close();
	}

	private final DatePickerDialog.OnDateSetListener dateSetListenerVan = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,  int monthOfYear, int dayOfMonth) {
			Date date = F.newDate(year, monthOfYear, dayOfMonth);
			String dateString = Constants.dateFormatDate.format(date);
			btDateFrom.setText(dateString);

			// Dates are compared as text, which orders them correctly only for a fixed-width,
			// year-first format. Moving From past Until pulls Until along (button and dialog too) so
			// the range never inverts.
			if (dateString.compareTo(settings.getMapPoiDateUntil()) > 0) {
				settings.setMapPoiUntil(dateString);
				btDateUntil.setText(dateString);
				// Drops the cached Until dialog so the next showDialog rebuilds it from the new
				// setting instead of showing the old date.
				removeDialog(DIALOG_DATUM_TM);
			}

			// Writes only on a real change; when Until was pulled along above, From is still
			// stored here.
			if(!dateString.equals(settings.getMapPoiDateFrom())) {
				settings.setMapPoiFrom(dateString);
			}
		}
	};

	private final DatePickerDialog.OnDateSetListener dateSetListenerTm = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,  int monthOfYear, int dayOfMonth) {
			Date date = F.newDate(year, monthOfYear, dayOfMonth);
			String dateString = Constants.dateFormatDate.format(date);
			btDateUntil.setText(dateString);

			// Mirror of the From listener: an Until earlier than From pulls From back to the same
			// day, again by text comparison.
			if (dateString.compareTo(settings.getMapPoiDateFrom()) < 0) {
				settings.setMapPoiFrom(dateString);
				btDateFrom.setText(dateString);
				removeDialog(DIALOG_DATUM_VAN);
			}
			if(!dateString.equals(settings.getMapPoiDateUntil())) {
				settings.setMapPoiUntil(dateString);
			}
		}
	};

	public void onClick(View v)
	{
		if (v.getId() == R.id.btDateFrom) {
			showDialog(DIALOG_DATUM_VAN);
		}

		if (v.getId() == R.id.btDateUntil) {
			showDialog(DIALOG_DATUM_TM);
		}

		if (v.getId() == R.id.btOk) {
			settings.setShowObservationsOnMap(cbObservations.isChecked());
			settings.setShowSpeciesObservationsOnMap(cbSpeciesObservations.isChecked());
			settings.setShowTrackOnMap(cbTrack.isChecked());
			settings.setShowNestsOnMap(cbNesten.isChecked());
			settings.setShowGeometriesOnMap(cbGeometrieen.isChecked());

			String tag, poi_key;
			View v1;
			// Every child of llMain is scanned; a child without a tag throws on toString, which is
			// caught and treated as empty, so it is skipped.
			for(int i = 0; i < llMain.getChildCount(); i++) {
				v1 = llMain.getChildAt(i);
				tag = "";
				try {
					tag = v1.getTag().toString();
				} catch (Exception e) {
					tag = "";
				}
				if(tag.length() > 0) {
					// With no ") " in the tag, lastIndexOf gives -1, so +1 yields 0 and the whole
					// tag, as set in reDrawPois, is the key.
					poi_key = tag.substring(tag.lastIndexOf(") ") + 1);
					MyCheckBox cbPoi = (MyCheckBox) v1;
					settings.setShowPOI(poi_key, cbPoi.isChecked());
				}
			}

			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DATUM_VAN:
				String dateStringVan = settings.getMapPoiDateFrom();
				// The stored string is read by position: characters 0-3 are the year, 5-6 the
				// month and 8-9 the day. The month is lowered by one because DatePickerDialog
				// counts months from 0.
				return new DatePickerDialog(this, dateSetListenerVan,
						F.toIntSafe(dateStringVan.substring(0, 4)),
						F.toIntSafe(dateStringVan.substring(5, 7)) - 1,
						F.toIntSafe(dateStringVan.substring(8, 10)));
			case DIALOG_DATUM_TM:
				String dateStringTm = settings.getMapPoiDateUntil();
				return new DatePickerDialog(this, dateSetListenerTm,
						F.toIntSafe(dateStringTm.substring(0, 4)),
						F.toIntSafe(dateStringTm.substring(5, 7)) - 1,
						F.toIntSafe(dateStringTm.substring(8, 10)));
		}
		// Any other id gets no dialog.
		return null;
	}
}
