/*
 * Lets the user pick a start and an end date and time, then resets the upload state of the
 * sightings between them. Each of the four buttons opens a picker dialog through showDialog and
 * onCreateDialog. The picker listeners write the chosen values into the shared fields and refresh
 * the button labels. The OK button only asks for confirmation, and the reset itself runs in
 * terugzetten once onConfirmDialog receives RESULT_OK for the UNUPLOAD id.
 */
package org.briletia.sightingsoverview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.database.SightingsDB;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

/**
 * Activity om de upload van waarnemingen tussen twee datums/tijden terug te zetten
 */

public class UnUploadActivity extends MyActivity implements DialogReturner {

	/**
	 * the callback received when the user "sets" the date in the dialog
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the start date changes here; the start time fields keep their values, and both
			// date and time are shown again.
			mYear1 = year;
			mMonth1 = monthOfYear;
			mDay1 = dayOfMonth;
			updateDisplay1();
		}
	};

	/**
	 * a callback to handle time set events
	 */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
		// Hour and minute come in 24-hour form, because the time dialogs are created with
		// is24HourView set to true.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour1 = hourOfDay;
			mMinute1 = minute;
			updateDisplay1();
		}
	};

	/**
	 * the callback received when the user "sets" the date in the dialog
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear2 = year;
			mMonth2 = monthOfYear;
			mDay2 = dayOfMonth;
			updateDisplay2();
		}
	};

	/**
	 * a callback to handle time set events
	 */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour2 = hourOfDay;
			mMinute2 = minute;
			updateDisplay2();
		}
	};

	/**
	 * Request id passed to the confirmation dialog and checked again in onConfirmDialog, so that
	 * only this confirmation triggers the reset.
	 */
	private static final int UNUPLOAD = 99;

	private MyImageTextButton btDateFrom;
	private MyImageTextButton btTimeFrom;
	private MyImageTextButton btDateTill;
	private MyImageTextButton btTimeTill;
	/**
	 * Start moment. The month is zero-based, as Calendar and DatePicker deliver it, so January is
	 * 0.
	 */
	private int mYear1;
	private int mMonth1;
	private int mDay1;

	/**
	 * End moment, with the same zero-based month.
	 */
	private int mYear2;
	private int mMonth2;
	private int mDay2;
	
	private int mHour1;
	private int mMinute1;

	private int mHour2;
	private int mMinute2;


	// constants for the dialogs
	static final int DATE_DIALOG_ID_1 = 0;
	/**
	 * The four ids tell onCreateDialog which picker to build and which field set it edits.
	 */
	static final int DATE_DIALOG_ID_2 = 1;
	static final int TIME_DIALOG_ID_1 = 2;
	static final int TIME_DIALOG_ID_2 = 3;
	// ----------------------------------------------------------------

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.terugzetten);
		// Widens the activity window to the full screen width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(params);

		// capture our views
		btDateFrom = findViewById(R.id.dateFrom);
		btTimeFrom = findViewById(R.id.tijdVan);
		btDateTill = findViewById(R.id.dateTill);
		btTimeTill = findViewById(R.id.tijdTm);
		MyImageTextButton btOk = findViewById(R.id.btOk);

		// add a click listener to the buttons
		btDateFrom.setOnClickListener(v -> showDialog(DATE_DIALOG_ID_1));
		btTimeFrom.setOnClickListener(v -> showDialog(TIME_DIALOG_ID_1));
		btDateTill.setOnClickListener(v -> showDialog(DATE_DIALOG_ID_2));
		btTimeTill.setOnClickListener(v -> showDialog(TIME_DIALOG_ID_2));

		// Confirmation is asynchronous: the user's answer comes back through onConfirmDialog with
		// the UNUPLOAD id.
		btOk.setOnClickListener((v) -> Dialogs.confirmDialog((DialogReturner) ctx,
				UNUPLOAD, R.string.TERUGZETTEN, R.string.TERUGZETTEN_WAARSCHUWING));

		// get the current date
		final Calendar c = Calendar.getInstance();
		// Both moments default to today, from 00:00 until 23:59, so the default range covers the
		// whole current day.
		mYear1 = c.get(Calendar.YEAR);
		mMonth1 = c.get(Calendar.MONTH);
		mDay1 = c.get(Calendar.DAY_OF_MONTH);
		mHour1 = 0;
		mMinute1 = 0;

		mYear2 = c.get(Calendar.YEAR);
		mMonth2 = c.get(Calendar.MONTH);
		mDay2 = c.get(Calendar.DAY_OF_MONTH);
		mHour2 = 23;
		mMinute2 = 59;

		// display the current date
		updateDisplay1();
		updateDisplay2();
	}

	/**
	 * updates the date we display in the TextView
	 */
	private void updateDisplay1() {
		// The month is shown plus one for the zero-based value. Only the hour and minute are
		// padded to two digits, for example 5-3-2024 and 09:05.
		DecimalFormat twoPlaces = new DecimalFormat("00");
		btDateFrom.setText((mDay1) + "-" + (mMonth1 + 1) + "-" + (mYear1)
				+" ");
		btTimeFrom.setText(twoPlaces.format(mHour1) + ":"
				+ twoPlaces.format(mMinute1));
	}

	/**
	 * updates the date we display in the TextView
	 */
	private void updateDisplay2() {
		DecimalFormat twoPlaces = new DecimalFormat("00");
		btDateTill.setText((mDay2) + "-" + (mMonth2 + 1) + "-" + (mYear2)
				+" ");
		btTimeTill.setText(twoPlaces.format(mHour2) + ":"
				+ twoPlaces.format(mMinute2));
	}

	/**
	 * creates dialogs for returning the date and time
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The pickers start at the current field values. Android keeps a managed dialog after its
		// first creation, so a later showDialog call reuses it.
		Dialog d;

		switch (id) {
		case DATE_DIALOG_ID_1:
			d = new DatePickerDialog(this, mDateSetListener1, mYear1, mMonth1,
					mDay1);
			break;
		case DATE_DIALOG_ID_2:
			d = new DatePickerDialog(this, mDateSetListener2, mYear2, mMonth2,
					mDay2);
			break;
		case TIME_DIALOG_ID_1:
			d = new TimePickerDialog(this, mTimeSetListener1, mHour1, mMinute1,
					true);
			break;
		case TIME_DIALOG_ID_2:
			d = new TimePickerDialog(this, mTimeSetListener2, mHour2, mMinute2,
					true);
			break;
		// Unknown ids yield no dialog.
		default:
			d = null;
		}
		return d;
	}

	/**
	 * Zet de upload van de waarnemingen tussen de twee tijdstippen terug
	 */
	private void terugzetten() {
		// The stored fields go straight into the deprecated Date(year, month, day, hour, minute)
		// constructor, which also takes a zero-based month.
		Date fom = new Date(mYear1, mMonth1, mDay1, mHour1, mMinute1);
		Date tom = new Date(mYear2, mMonth2, mDay2, mHour2, mMinute2);

		// The database is opened only for this one call and closed before the toast appears.
		final SightingsDB sdb = new SightingsDB(ctx).open();
		sdb.unUpload(fom, tom);
		sdb.close();
		ToastCompat.makeText(this, getString(R.string.TERUGGEZET),
				Toast.LENGTH_SHORT).show();
		// Closes the activity after the reset, so it doesn't stay open for a second run.
		finish();
	}

	/**
	 * @see org.briletia.DialogReturner#onConfirmDialog(int, int)
	 */
	@Override
	public void onConfirmDialog(int id, int result) {
		// The reset happens only when the confirmation was accepted and the id matches UNUPLOAD.
		// Cancelled or unrelated dialogs do nothing.
		if (result == Activity.RESULT_OK) {
			if (id == UNUPLOAD) {
				terugzetten();
			}
		}
	}

}
