/*
 * Edits the date and time of an Observation taken from the "observation" entry of MyActivity's
 * bundle, and returns the Observation in the "observation" extra when OK is pressed. The date and
 * time buttons open picker dialogs seeded from the current values. The picker listeners write the
 * chosen value back into the observation and the button label. Back returns RESULT_CANCELED.
 */
package org.briletia.input;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Observation;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

/*
	popup or new activity form for date and time
 */
public class DateTimeActivity extends MyActivity {
	private static final int DIALOG_OBSERVATION_DATE = 1;
	private static final int DIALOG_OBSERVATION_TIME = 2;
	// views
	private MyImageTextButton btDate;
	private MyImageTextButton btTime;
	// data
	private Observation observation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime);

		// get views
		btDate = (MyImageTextButton) findViewById(R.id.btDate);
		btTime = (MyImageTextButton) findViewById(R.id.btTime);

		// set data from intent
		observation = bundle.getParcelable("observation");
		if (observation != null) {
			btDate.setText(observation.getDate());
			btTime.setText(observation.getTime());
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btDate) {
			showDialog(DIALOG_OBSERVATION_DATE);
		}
		if (view.getId() == R.id.btTime) {
			showDialog(DIALOG_OBSERVATION_TIME);
		}
		if (view.getId() == R.id.btOk) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			intent.putExtra("observation", observation);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_OBSERVATION_DATE:
				// Expects the date as year-month-day separated by "-". The month is reduced by one
				// because DatePickerDialog counts months from 0, so a month part "03" becomes 2.
				String[] dDate = observation.getDate().split("-");
				return new DatePickerDialog(this, dateSetListener,
						F.toIntSafe(dDate[0]), F.toIntSafe(dDate[1]) - 1, F.toIntSafe(dDate[2]));
			case DIALOG_OBSERVATION_TIME:
				// Expects the time as hour:minute, with any seconds part ignored. The picker runs
				// in 24-hour mode.
				String[] dTime = observation.getTime().split(":");
				return new TimePickerDialog(this, timeSetListener,
						F.toIntSafe(dTime[0]), F.toIntSafe(dTime[1]), true);
		}
		return null;
	}

	private final DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view,
									  int selectedYear, int selectedMonth, int selectedDay) {
					Date date = F.newDate(selectedYear, selectedMonth, selectedDay);
					// A date later than F.newDate() is rejected with a toast, and both the
					// observation and the label keep their old value.
					if (date.compareTo(F.newDate()) > 0) {
						ToastCompat.makeText(ctx, getString(R.string.DATE_IN_FUTURE_NOT_ALLOWED), 
								Toast.LENGTH_SHORT).show();
					} else {
						observation.setDate(Constants.dateFormatDate.format(date));
						btDate.setText(observation.getDate());
					}
				}
			};

	private final TimePickerDialog.OnTimeSetListener timeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Seconds are always written as 00. Hour and minute go through F.paddedZeros
					// with width 2 before joining.
					String time = F.paddedZeros(hourOfDay, 2) + ":" + F.paddedZeros(minute, 2) + ":00";
					observation.setTime(time);
					btTime.setText(time);
				}
			};
	
	@Override
	public void onBackPressed() { // android back key is pressed
		// Nothing is put into the intent here, so it still carries the observation it arrived
		// with. Edits made in the pickers are not returned.
		Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
