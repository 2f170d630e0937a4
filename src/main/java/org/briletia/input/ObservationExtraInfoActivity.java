/*
 * Edits three flags of an observation passed in as a parcelable: embargo, escape and obscure. Each
 * checkbox click writes its flag to the observation at once. Checking embargo opens a date picker
 * whose listener stores the chosen date in the observation and in the settings and refreshes the
 * label. OK returns RESULT_OK with the observation in the "observation" extra; back returns
 * RESULT_CANCELED without it.
 */
package org.briletia.input;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import org.briletia.R;
import org.briletia.classes.Observation;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

public class ObservationExtraInfoActivity extends MyActivity {

	private MyCheckBox cbEmbargo;
	private MyCheckBox cbEscape;
	private MyCheckBox cbObscure;
	private Observation observation;
	private final static int DIALOG_EMBARGO_DATE = 3;
	/**
	 * Builds a year-MM-dd string; month index 0 becomes "01" and single-digit days are padded to
	 * two places.
	 */
	private final DatePickerDialog.OnDateSetListener emabargoDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The month is 0 based.
			String date = year + "-" + F.paddedZeros(monthOfYear+1, 2) + "-" +
					F.paddedZeros(dayOfMonth, 2);
			settings.setEmbargoDate(date);
			observation.setEmbargoDate(date);
			cbEmbargo.setText(F.embargoText(ctx, observation));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.observation_info);

		observation = bundle.getParcelable("observation");

		cbEmbargo = findViewById(R.id.cbEmbargo);
		cbEscape = findViewById(R.id.cbEscape);
		cbObscure = findViewById(R.id.cbObscure);

		cbObscure.setChecked(observation.isObscured());
		cbEscape.setChecked(observation.isEscape());
		cbEmbargo.setChecked(observation.hasEmbargo());
		cbEmbargo.setText(F.embargoText(ctx, observation));
		
		cbEmbargo.setText(F.embargoText(ctx, observation));
		
		cbEmbargo.setOnClickListener((View v) -> {
			// Unchecking only refreshes the label; the earlier embargo date stays on the
			// observation.
			observation.setEmbargo(cbEmbargo.isChecked());
			if (cbEmbargo.isChecked()) {
				// showDialog routes to onCreateDialog with this id; Android keeps the created
				// dialog per id, so the picker is built once per activity instance.
				showDialog(DIALOG_EMBARGO_DATE);
			} else {
				cbEmbargo.setText(F.embargoText(ctx, observation));
			}
		});
		
		cbEscape.setOnClickListener((View v) -> {
			observation.setEscape(cbEscape.isChecked());
		});
		
		cbObscure.setOnClickListener((View v) -> {
			observation.setObscure(cbObscure.isChecked());
		});

		
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.btOk) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			intent.putExtra("observation", observation);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EMBARGO_DATE) {
			// This is a rough guess, but the user can change it.
			if (observation.getEmbargoDate().length() < 10) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, 1);
				observation.setEmbargoDate(cal.get(Calendar.YEAR) + 
						"-" + F.paddedZeros(cal.get(Calendar.MONTH)+1, 2) + "-" + 
						F.paddedZeros(cal.get(Calendar.DATE), 2));
			}
			String ed = observation.getEmbargoDate();
            // Expects three parts from the year-MM-dd form; the month is turned back into the
            // picker's 0-based index.
            String[] ss = ed.split("-");
            int year = F.toIntSafe(ss[0]);
            int month = F.toIntSafe(ss[1]) - 1;   // First month is 0
            int day = F.toIntSafe(ss[2]);
            DatePickerDialog dpd = new DatePickerDialog(this, 
                    emabargoDateSetListener, year, month, day);
            return dpd;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// Changes made on this screen are not returned.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

}
