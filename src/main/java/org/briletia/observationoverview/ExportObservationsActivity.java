/*
 * Exports the observations between two chosen dates to an Excel sheet, then hands the file on, or
 * shows a short message when nothing was found or writing failed. Both date pickers start at
 * today, and each moves the other date along so the from date never lies after the till date. The
 * export button shows a progress dialog and runs the query and the workbook writing on a separate
 * thread. That thread stores its outcome in fields, then posts two messages to a main-looper
 * handler, which dismisses the dialog and acts on the outcome.
 */
package org.briletia.observationoverview;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.ExportFileActivity;
import org.briletia.classes.Activity;
import org.briletia.classes.LifeStage;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class ExportObservationsActivity extends MyActivity {
	private MyImageTextButton btDateFrom, btDateTill;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to pick the from or the till picker.
	 */
	static final int DATE_DIALOG_ID_1 = 0;
	static final int DATE_DIALOG_ID_2  = 1;
	/**
	 * Months are Calendar's 0-based values; they are shifted by one for display and for the
	 * database query.
	 */
	private int mYear1,mMonth1,mDay1,mYear2,mMonth2,mDay2;
	private String filenameExport;
	private ProgressDialog pdExport;
	/**
	 * Outcome of the last export, one of the RESULT_ codes below. The export thread sets it,
	 * together with filenameExport and, on failure, exportMessage, before posting the handler
	 * messages that read them.
	 */
	private int exportResult;
	private String exportMessage = "";
	private static final int RESULT_NOK = 1;
	private static final int RESULT_OK_NO_OBSERVATIONS = 2;
	private static final int RESULT_OK_OBSERVATIONS = 3;
	/**
	 * Handler message codes; the export thread sends STOP_THREAD before SHOW_RESULT.
	 */
	private static final int SHOW_RESULT = 94;
	private static final int STOP_THREAD = 98;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenAlwaysOn = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);

		// The screen is sized to its content and kept on, so the display does not turn off during
		// a long export.
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		btDateFrom = (MyImageTextButton) findViewById(R.id.dateFrom);
		btDateTill = (MyImageTextButton) findViewById(R.id.dateTill);
		MyImageTextButton btExport = (MyImageTextButton) findViewById(R.id.btExport);
		btDateFrom.setOnClickListener(onClickListener);
		btDateTill.setOnClickListener(onClickListener);
		btExport.setOnClickListener(onExportListener);

		// Both dates start at today, so exporting without picking covers only the current day.
		final Calendar c = Calendar.getInstance();
		mYear1 = c.get(Calendar.YEAR);
		mMonth1 = c.get(Calendar.MONTH);
		mDay1 = c.get(Calendar.DAY_OF_MONTH);

		mYear2 = c.get(Calendar.YEAR);
		mMonth2 = c.get(Calendar.MONTH);
		mDay2 = c.get(Calendar.DAY_OF_MONTH);

		updateDisplay1();
		updateDisplay2();
	}



	private void updateDisplay1() {
		// Shown as day-month-year with the month made 1-based: day 5 with mMonth1 2 shows as
		// "5-3-", then the year and a trailing space.
		btDateFrom.setText(
				new StringBuilder()
				.append(mDay1).append("-").append(mMonth1 + 1).append("-").append(mYear1).append(" ").toString());			 
	}	

	private void updateDisplay2() {
		btDateTill.setText(
				new StringBuilder()
				// Month is 0 based so add 1
				.append(mDay2).append("-").append(mMonth2 + 1).append("-").append(mYear2).append(" ").toString());		
	}	

	/**
	 * When the new from date lies after the till date, the till date is moved up to the same day,
	 * so the range always covers at least one day.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener1 =
		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				mYear1 = year;
				mMonth1 = monthOfYear;
				mDay1 = dayOfMonth;
				updateDisplay1();
				if (isGreater(mYear1, mMonth1, mDay1, mYear2, mMonth2, mDay2)) {
					mYear2 = mYear1;
					mMonth2 = mMonth1;
					mDay2 = mDay1;
					updateDisplay2();
				}
			}
		};

	/**
	 * Mirror of the from listener: a till date set before the from date pulls the from date back
	 * to it.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener2 =
		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				mYear2 = year;
				mMonth2 = monthOfYear;
				mDay2 = dayOfMonth;
				updateDisplay2();
				if (isGreater(mYear1, mMonth1, mDay1, mYear2, mMonth2, mDay2)) {
					mYear1 = mYear2;
					mMonth1 = mMonth2;
					mDay1 = mDay2;
					updateDisplay1();
				}
			}
		};

	private final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.dateFrom) {
				showDialog(DATE_DIALOG_ID_1);
			} else if (v.getId() == R.id.dateTill) {
				showDialog(DATE_DIALOG_ID_2);
			}
		}
	};

	private final OnClickListener onExportListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The last argument makes the progress dialog non-cancellable, so it stays until the
			// handler receives STOP_THREAD.
			pdExport = ProgressDialog.show(ctx, getString(R.string.WORKING), "", true, false);
			new Thread(exportThread).start();
		}
	};


	/**
	 * The activity's managed-dialog mechanism calls this the first time showDialog is used for an
	 * id and reuses the returned dialog afterwards; unknown ids yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID_1:
			return new DatePickerDialog(this, mDateSetListener1, mYear1, mMonth1, mDay1);
		case DATE_DIALOG_ID_2:
			return new DatePickerDialog(this, mDateSetListener2, mYear2, mMonth2, mDay2);
		}
		return null;
	}

	/**
	 * Runs off the main thread, so exportToFile only sets fields and touches no views; the handler
	 * reads those fields once the messages arrive.
	 */
	private final Runnable exportThread = new Runnable(){ 
		@Override
		public void run() {
			exportToFile();
			// Both messages go to the same main-looper queue in this order, so the progress dialog
			// is gone before the result is shown.
			handler.sendEmptyMessage(STOP_THREAD);
			handler.sendEmptyMessage(SHOW_RESULT);
		}
	};

	@SuppressLint("HandlerLeak") 
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_RESULT:
				// An exportResult not matched here, such as the initial 0, does nothing.
				switch (exportResult) {
				case RESULT_OK_OBSERVATIONS:
					// A non-empty export opens the file screen with the file path and the Excel
					// MIME type under the "action" extra.
					Intent intent = new Intent(ctx, ExportFileActivity.class);
					intent.putExtra("filename", filenameExport);
					intent.putExtra("options", 7);
					intent.putExtra("action", "application/vnd.ms-excel");
					startActivity(intent);
					break;
				case RESULT_OK_NO_OBSERVATIONS:
					ToastCompat.makeText(ctx, getString(R.string.NO_OBSERVATIONS_FOUND), Toast.LENGTH_SHORT).show();
					break;
				case RESULT_NOK :
					ToastCompat.makeText(ctx, getString(R.string.EXPORT_FAIL) + ": " + exportMessage, Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case STOP_THREAD:
				pdExport.dismiss();
				break;
			default:
				break;
			}
		} 
	};

	private void exportToFile() {
		// The export directory must be writable; otherwise no query runs and the result is
		// RESULT_NOK.
		File dir_export = new File(F.getDir(ctx, "export"));
		boolean canWrite = false;
		int numberOfObservations = 0;

		// The file name carries both dates, as export_, the formatted from date, an underscore,
		// the formatted till date and .xls. The legacy Date constructor takes the year minus 1900
		// and a 0-based month, which matches the stored fields.
		filenameExport = F.getDir(ctx, "export") + "export_" + 
		Constants.dateFormatDate.format(new Date(mYear1-1900, mMonth1, mDay1)) + "_" + 
		Constants.dateFormatDate.format(new Date(mYear2-1900, mMonth2, mDay2)) + ".xls"; 

		if (dir_export.canWrite()) {
			canWrite = true;
		}

		Cursor c;
		if (canWrite) {
			// The query takes 1-based months, hence the +1. The row count is read before writing,
			// so an empty range still produces a workbook holding only the header row and is
			// reported as no observations.
			c = observationDB.observationsForExport(mDay1, mMonth1+1, mYear1, mDay2, mMonth2+1, mYear2);
			numberOfObservations = c.getCount();
			try {
				exportToExcel(c);
				canWrite =  true;
			} catch (Exception e) {
				canWrite = false;
				exportMessage = e.toString();
			}
			c.close();
			// A successful write becomes RESULT_OK_NO_OBSERVATIONS when the cursor had zero rows
			// and RESULT_OK_OBSERVATIONS otherwise.
			if (canWrite) {
				if (numberOfObservations == 0) {
					exportResult = RESULT_OK_NO_OBSERVATIONS;
				}
				else {
					exportResult = RESULT_OK_OBSERVATIONS;
				}
			}
		}

		if (!canWrite) {
			exportResult = RESULT_NOK;
		}
	}

	/**
	 * Row 0 holds the headers in columns 0 to 15, and each cursor row fills the next sheet row.
	 * Errors are logged here and rethrown.
	 */
	private void exportToExcel(final Cursor c) {
		File file = new File(filenameExport);

		WorkbookSettings workbookSettings = new WorkbookSettings();
		// A fixed en-US locale is used for the workbook settings, independent of the device
		// locale.
		workbookSettings.setLocale(new Locale("en", "US"));
		WritableWorkbook writableWorkbook = null;
		try {
			writableWorkbook = Workbook.createWorkbook(file, workbookSettings);
			// The only sheet takes its name from the localized OBSERVATION string and sits at
			// index 0.
			WritableSheet writableSheet = writableWorkbook.createSheet(getString(R.string.OBSERVATION), 0);

			writableSheet.addCell(new Label(0,0,getString(R.string.DATE)));
			writableSheet.addCell(new Label(1,0,getString(R.string.TIME)));
			writableSheet.addCell(new Label(2,0,getString(R.string.SPECIES)));
			writableSheet.addCell(new Label(3,0,getString(R.string.NAME_SCI)));			
			writableSheet.addCell(new Label(4,0,getString(R.string.NUMBER)));
			writableSheet.addCell(new Label(5,0,getString(R.string.GENDER)));
			writableSheet.addCell(new Label(6,0,getString(R.string.LIFESTAGE)));
			writableSheet.addCell(new Label(7,0,getString(R.string.ACTIVITY)));
			writableSheet.addCell(new Label(8,0,getString(R.string.REMARKS)));
			writableSheet.addCell(new Label(9,0,getString(R.string.ESCAPE)));
			writableSheet.addCell(new Label(10,0,getString(R.string.CERTAIN)));
			writableSheet.addCell(new Label(11,0,getString(R.string.EMBARGO)));
			writableSheet.addCell(new Label(12,0,getString(R.string.EMBARGO_UNTIL)));
			writableSheet.addCell(new Label(13,0,getString(R.string.OBSCURE)));
			writableSheet.addCell(new Label(14,0,getString(R.string.LATITUDE)));
			writableSheet.addCell(new Label(15,0,getString(R.string.LONGITUDE)));

			// y is incremented before each row is written, so the first observation lands in row 1
			// just under the headers; the third cursor row goes to sheet row 3.
			int y = 0;
			while (c.moveToNext()) {
				y++;
				// Life stage and activity ids are turned into display names by a lookup for every
				// row.
				LifeStage ls = LifeStage.getLifeStageById(ctx, c.getInt(c.getColumnIndexOrThrow("life_stage_id")));
				String lifeStageName = ls.getName();

				Activity a = Activity.getActivityById(ctx, c.getInt(c.getColumnIndexOrThrow("activity_id")));
				String activityName = a.getName();

				// A flag column counts as true only when it holds exactly 1; any other value,
				// including 0, is written as the false text.
				String escape = F.boolean2text(ctx, c.getInt(c.getColumnIndexOrThrow("is_escape")) == 1);
				String certain = F.boolean2text(ctx, c.getInt(c.getColumnIndexOrThrow("is_certain")) == 1);
				String embargo = F.boolean2text(ctx, c.getInt(c.getColumnIndexOrThrow("has_embargo")) == 1);
				String obscure = F.boolean2text(ctx, c.getInt(c.getColumnIndexOrThrow("obscure")) == 1);

				// Every cell is a text Label, so dates, numbers and coordinates reach the sheet as
				// strings.
				writableSheet.addCell(new Label(0, y, c.getString(c.getColumnIndexOrThrow("date"))));
				writableSheet.addCell(new Label(1, y, c.getString(c.getColumnIndexOrThrow("time"))));
				writableSheet.addCell(new Label(2, y, c.getString(c.getColumnIndexOrThrow("species_name_local"))));
				writableSheet.addCell(new Label(3, y, c.getString(c.getColumnIndexOrThrow("species_name_scientific"))));
				writableSheet.addCell(new Label(4, y, c.getString(c.getColumnIndexOrThrow("number"))));
				writableSheet.addCell(new Label(5, y, c.getString(c.getColumnIndexOrThrow("gender"))));
				writableSheet.addCell(new Label(6, y, lifeStageName));
				writableSheet.addCell(new Label(7, y, activityName));
				writableSheet.addCell(new Label(8, y, c.getString(c.getColumnIndexOrThrow("remarks"))));
				writableSheet.addCell(new Label(9, y, escape));
				writableSheet.addCell(new Label(10, y, certain));
				writableSheet.addCell(new Label(11, y, embargo));
				writableSheet.addCell(new Label(12, y, c.getString(c.getColumnIndexOrThrow("embargo_date")))); // embargo date
				writableSheet.addCell(new Label(13, y, obscure));
				// Coordinates are written with Double.toString, so 52.25 becomes "52.25".
				writableSheet.addCell(new Label(14, y, Double.toString(c.getDouble(c.getColumnIndexOrThrow("lat")))));
				writableSheet.addCell(new Label(15, y, Double.toString(c.getDouble(c.getColumnIndexOrThrow("lon")))));	
			}
			c.close();
			// The workbook must be written before it is closed for the cells to reach the file.
			writableWorkbook.write();
			writableWorkbook.close();
		} catch (Exception e) {
			// On failure the workbook is closed if it was created, with close errors ignored, and
			// the exception is rethrown wrapped so that exportToFile can record it.
			F.debugLog(ctx, "exportToExcel", e);
			if (writableWorkbook != null) {
				try {
					writableWorkbook.close();
				} catch (Exception ignored) {
				}
			}
			throw new RuntimeException(e);
		}
	}


	/**
	 * Compares two dates year first, then month, then day, and returns true only when the first is
	 * strictly later: month 4 day 10 against month 4 day 9 of the same year gives true, and equal
	 * dates give false.
	 */
	private boolean isGreater(int year1, int month1, int day1, int year2, int month2, int day2) {
		if (year1 > year2) {
			return true;
		}
		else if (year1 < year2) {
			return false;
		}
		if (month1 > month2) {
			return true;
		}
		else if (month1 < month2) {
			return false;
		}
		if (day1 > day2) {
			return true;
		}
		return false;
	}


}
