/*
 * An activity that lets the user pick a from date and a till date, then writes the sightings in
 * that range to an .xls workbook on a background thread. The two date listeners keep the range
 * ordered by pulling the other date along when a pick crosses it. The export button shows a
 * progress dialog and starts a runnable that holds a wake lock, runs exportToFile and then posts
 * STOP_THREAD and SHOW_RESULT to a handler on the main looper. exportToFile queries the sightings,
 * passes the cursor to exportToExcel and stores the outcome in exportResult and exportMessage,
 * which the worker sets before it posts the messages that make the handler read them.
 */
package org.briletia.sightingsoverview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.ViewGroup.LayoutParams;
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
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

/**
 * ExportSightings - class to export sightings to Excel document
 */
public class ExportSightingsActivity extends MyActivity {
    /**
     * Holds the toString of the exception from a failed export and is appended to the failure
     * toast; it stays empty when the directory cannot be written.
     */
    private String exportMessage = "";

    /**
     * Ids passed to showDialog and matched in onCreateDialog to choose which date picker to build.
     */
    static final int DATE_DIALOG_ID_1 = 0;
    static final int DATE_DIALOG_ID_2 = 1;
    private MyImageTextButton btDateFrom, btDateTill;
    private ProgressDialog pdExport;

    /**
     * Months are zero-based, as Calendar and DatePicker give them, so one is added wherever a
     * month is shown or passed to the query.
     */
    private int mYear1, mMonth1, mDay1;
    private int mYear2, mMonth2, mDay2;

    /**
     * Set by exportToFile, then read by exportToExcel as the target path and by the handler as the
     * extra for the next activity.
     */
    private String filenameExport;
    
	// messages for the export handler
	private static final int SHOW_RESULT = 94;
	/**
	 * The worker posts STOP_THREAD before SHOW_RESULT, and the main looper handles them in that
	 * order, so the progress dialog is dismissed before the result appears.
	 */
	private static final int STOP_THREAD = 98;
    
	/**
	 * Outcome codes stored in exportResult and switched on in the handler.
	 */
	private static final int RESULT_OK_NO_SIGHTINGS = 2;
	private static final int RESULT_OK_SIGHTINGS = 3;
	private static final int RESULT_NOK = 1;

	private int exportResult;
	
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);

		MyImageTextButton btExport;
		// set layout for popup
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		btDateFrom = (MyImageTextButton)findViewById(R.id.dateFrom);
		btDateTill = (MyImageTextButton)findViewById(R.id.dateTill);
		btExport = (MyImageTextButton)findViewById(R.id.btExport);

		btDateFrom.setOnClickListener(view -> showDialog(DATE_DIALOG_ID_1));

		btDateTill.setOnClickListener(view -> showDialog(DATE_DIALOG_ID_2));
		
		btExport.setOnClickListener(view -> {
			// The dialog is indeterminate and cannot be cancelled, so it stays up until the
			// handler receives STOP_THREAD.
			pdExport = ProgressDialog.show(ctx, getString(R.string.WORKING), "", true, false);

			Thread exportSightingsThread = new Thread(exportThread);
			exportSightingsThread.start(); 
		});

        // Both ends of the range start at today, so an untouched form exports a single day.
        final Calendar c = Calendar.getInstance();
        mYear1 = c.get(Calendar.YEAR);
        mMonth1 = c.get(Calendar.MONTH);
        mDay1 = c.get(Calendar.DAY_OF_MONTH);
        mYear2 = c.get(Calendar.YEAR);
        mMonth2 = c.get(Calendar.MONTH);
        mDay2 = c.get(Calendar.DAY_OF_MONTH);

		// display the current date
		updateDisplay1();
		updateDisplay2();
	}
	
//-------------------------------------------------------------------------------
// date choosers
//-------------------------------------------------------------------------------

	private void updateDisplay1() {
		// Shows day-month-year with the month made one-based, so a month index of 2 is shown as 3.
		btDateFrom.setText(
			new StringBuilder()
				.append(mDay1)
				.append("-")
				.append(mMonth1 + 1)
				.append("-")
				.append(mYear1)
				.append(" "));
	}

	private void updateDisplay2() {
		btDateTill.setText(
			new StringBuilder()
				.append(mDay2)
				.append("-")
				.append(mMonth2 + 1)
				.append("-")
				.append(mYear2)
				.append(" "));
	}

	// listener for the start date
	private final DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear1 = year;
			mMonth1 = monthOfYear;
			mDay1 = dayOfMonth;
			updateDisplay1();
			// A from date later than the till date moves the till date up to match, so the range
			// never runs backwards.
			if(isGreater(mYear1, mMonth1, mDay1, mYear2, mMonth2, mDay2)){
				mYear2 = mYear1;
				mMonth2 = mMonth1;
				mDay2 = mDay1;
				updateDisplay2();
			}
		}
	};
	// listener for the end date
	private final DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear2 = year;
			mMonth2 = monthOfYear;
			mDay2 = dayOfMonth;
			updateDisplay2();
			// The mirror case: a till date earlier than the from date pulls the from date down to
			// it.
			if(isGreater(mYear1, mMonth1, mDay1, mYear2, mMonth2, mDay2)){
				mYear1 = mYear2;
				mMonth1 = mMonth2;
				mDay1 = mDay2;
				updateDisplay1();
			}
		}
	};

	// create the date dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id falls through and returns null.
		switch (id) {
			case DATE_DIALOG_ID_1:
				return new DatePickerDialog(this, mDateSetListener1, mYear1, mMonth1, mDay1);
			case DATE_DIALOG_ID_2:
				return new DatePickerDialog(this, mDateSetListener2, mYear2, mMonth2, mDay2);
		}
		return null;
	}

//-------------------------------------------------------------------------------
// create threads
//-------------------------------------------------------------------------------	

	/**
	 * method to export observations to Excel file
	 */
	private void exportToFile() {
		boolean completeExport = false;
		// When this directory cannot be written, no query runs and the result falls through to
		// RESULT_NOK.
		File exportDir = new File(F.getDir(ctx, "export"));
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
		// matches the stored fields; both dates are formatted with Constants.df into the file
		// name.
		filenameExport = F.getDir(ctx, "export") + "export_"
		+ Constants.df.format(new Date(mYear1-1900, mMonth1, mDay1)) + "_" 
		+ Constants.df.format(new Date(mYear2-1900, mMonth2, mDay2))
		+ ".xls";

		if (exportDir.canWrite()) {
			SightingsDB sDb = new SightingsDB(this).open();
			// The query takes one-based months, hence the added one.
			Cursor exportCursor = sDb.sightingsForExport(mDay1, mMonth1 + 1, mYear1, mDay2, mMonth2 + 1, mYear2);
			// The count is read before exporting because exportToExcel closes the cursor when it
			// succeeds.
			int aantal = exportCursor.getCount();
			try {
				exportToExcel(exportCursor);
				completeExport = true;
		    } catch (Exception e) {
				exportMessage = e.toString();
		    }
			exportCursor.close();
			sDb.close();
			if(completeExport){
				if(aantal==0){
					exportResult = RESULT_OK_NO_SIGHTINGS;
				}else{
					exportResult = RESULT_OK_SIGHTINGS;
				}
			}
		} 
		// Covers both an unwritable directory and a thrown export.
		if(!completeExport) exportResult = RESULT_NOK;
    }
	
	/**
	 * Row 0 holds the headers, and data rows start at row 1. Columns 0 to 15 must keep the same
	 * order in both blocks. A flag equal to "N" becomes NO, and any other value becomes YES. A
	 * null flag throws, and the catch below logs and rethrows it, so the workbook is not written.
	 */
	private void exportToExcel(Cursor aCursor) {
		File exportDir = new File(filenameExport);

		WorkbookSettings wbSettings = new WorkbookSettings();
		wbSettings.setLocale(new Locale("en", "EN"));
		WritableWorkbook workbook = null;
		SpeciesDB spDb = null;

		try{

			workbook = Workbook.createWorkbook(exportDir, wbSettings);
			//Excel sheet name. 0 represents first sheet
			WritableSheet sheet = workbook.createSheet(getString(R.string.SIGHTING), 0);
			// column and row

		   	sheet.addCell(new Label(0, 0, getString(R.string.DATE)));	
		   	sheet.addCell(new Label(1, 0, getString(R.string.TIME)));
	       	sheet.addCell(new Label(2, 0, getString(R.string.SPECIES)));
	       	sheet.addCell(new Label(3, 0, getString(R.string.NAME_SCI)));
	       	sheet.addCell(new Label(4, 0, getString(R.string.NUMBER)));
	       	sheet.addCell(new Label(5, 0, getString(R.string.GENDER)));
	       	sheet.addCell(new Label(6, 0, getString(R.string.LIFESTAGE)));
	       	sheet.addCell(new Label(7, 0, getString(R.string.ACTIVITY)));
	       	sheet.addCell(new Label(8, 0, getString(R.string.REMARKS)));
	       	sheet.addCell(new Label(9, 0, getString(R.string.ESCAPE)));
	       	sheet.addCell(new Label(10, 0, getString(R.string.CERTAIN)));
	       	sheet.addCell(new Label(11, 0, getString(R.string.EMBARGO)));
	       	sheet.addCell(new Label(12, 0, getString(R.string.EMBARGO_UNTIL)));
	       	sheet.addCell(new Label(13, 0, getString(R.string.OBSCURE)));
	       	sheet.addCell(new Label(14, 0, getString(R.string.LATITUDE)));
	       	sheet.addCell(new Label(15, 0, getString(R.string.LONGITUDE)));

			// The species database turns the lifestage and activity ids in each row into readable
			// names.
			spDb = new SpeciesDB(ctx).open();
			String datum, tijd, soortnaam, soortnaamWs, aantal, geslacht, kleed, activiteit, bijzonderheden, exoot, zeker, embargo, embargoTot, lat, lon, vervagen;
			// Data rows start at 1 because row 0 holds the headers.
			int counter = 1;
	       	while (aCursor.moveToNext()) {
              	kleed = spDb.getLifestageById(aCursor.getString(aCursor.getColumnIndex("kleedid")));
              	activiteit = spDb.getActivityById(aCursor.getString(aCursor.getColumnIndex("activiteitid")));
              	exoot = aCursor.getString(aCursor.getColumnIndex("exoot")).equals("N")?getString(R.string.NO):getString(R.string.YES);
              	zeker = aCursor.getString(aCursor.getColumnIndex("zeker")).equals("N")?getString(R.string.NO):getString(R.string.YES);
              	embargo = aCursor.getString(aCursor.getColumnIndex("embargo")).equals("N")?getString(R.string.NO):getString(R.string.YES);
              	vervagen = aCursor.getString(aCursor.getColumnIndex("vervagen")).equals("N")?getString(R.string.NO):getString(R.string.YES);
	          	datum = aCursor.getString(aCursor.getColumnIndex("datum"));
	          	tijd = aCursor.getString(aCursor.getColumnIndex("tijd"));
	      	   	soortnaam = aCursor.getString(aCursor.getColumnIndex("soortnaam"));
	      	   	soortnaamWs = aCursor.getString(aCursor.getColumnIndex("soortnaam_ws"));
	       	   	aantal = aCursor.getString(aCursor.getColumnIndex("aantal"));
	       	   	geslacht = aCursor.getString(aCursor.getColumnIndex("geslacht"));
	       	   	bijzonderheden = aCursor.getString(aCursor.getColumnIndex("bijzonderheden"));
	          	embargoTot = aCursor.getString(aCursor.getColumnIndex("embargodatum"));
	          	lat = aCursor.getString(aCursor.getColumnIndex("lat"));
	          	lon = aCursor.getString(aCursor.getColumnIndex("lon"));

		     	sheet.addCell(new Label(0, counter, datum));	
		     	sheet.addCell(new Label(1, counter, tijd));
	         	sheet.addCell(new Label(2, counter, soortnaam));
	         	sheet.addCell(new Label(3, counter, soortnaamWs));
	         	sheet.addCell(new Label(4, counter,  aantal));
	         	sheet.addCell(new Label(5, counter,  geslacht));
	         	sheet.addCell(new Label(6, counter, kleed));
	         	sheet.addCell(new Label(7, counter, activiteit));
	         	sheet.addCell(new Label(8, counter, bijzonderheden));
	         	sheet.addCell(new Label(9, counter, exoot));
	         	sheet.addCell(new Label(10, counter, zeker));
	         	sheet.addCell(new Label(11, counter, embargo));
	         	sheet.addCell(new Label(12, counter, embargoTot));
	         	sheet.addCell(new Label(13, counter, vervagen));
	         	sheet.addCell(new Label(14, counter, lat));
	         	sheet.addCell(new Label(15, counter, lon));
	         	
	           	counter ++;
	       	}
	       	// spDb is set to null so that the catch block does not close it a second time if a
	       	// later step fails.
	       	spDb.close();
	       	spDb = null;
	       	aCursor.close();
			// The workbook is written only after every row has been added, then closed.
			workbook.write();
			workbook.close();
		}
		catch(Exception e)
		{
            // Any failure, including a null flag or a write error, is logged, the open resources
            // are released, and the error is rethrown so that exportToFile reports RESULT_NOK.
            F.debugLog(ctx, "exportToExcel", e);   // debug
            if (spDb != null) spDb.close();
            if (workbook != null) {
                try { workbook.close(); } catch (Exception ignored) { }
            }
            throw new RuntimeException(e);
		}
	}	

	/**
	 * Handler to handle message from export-thread
	 * Handles closing the progress-dialog and showing results from export-thread
	 */
	private final Handler handler = new Handler (Looper.getMainLooper()) {

		/*
		 * handles the messages
		 */
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main looper, so it can touch the dialog, show toasts and start
			// activities that the worker thread cannot.
			switch (msg.what) {
			case SHOW_RESULT: 
				// show results
				switch(exportResult){
				case RESULT_OK_NO_SIGHTINGS:
					ToastCompat.makeText(ctx, getString(R.string.NO_SIGHTINGS), Toast.LENGTH_SHORT).show();
					break;
				case RESULT_OK_SIGHTINGS:
					// Only a complete export with at least one row opens the file activity with
					// the path of the workbook.
					Intent exportFile = new Intent(ctx, ExportFileActivity.class);
					exportFile.putExtra("filename", filenameExport);
					exportFile.putExtra("options", 7);
					startActivity(exportFile); 
					break;
				case RESULT_NOK:
					ToastCompat.makeText(ctx, getString(R.string.EXPORT_FAIL) + ": " + exportMessage, Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case STOP_THREAD:
				// close progress-dialog
				pdExport.dismiss();
				break;
			}
		}
	};

	private final Runnable exportThread = new Runnable() {

		/*
		 * run threads
		 */
		@Override
		public void run() {

            // Obtain a wake lock
            PowerManager.WakeLock wl = null;
            // The wake lock keeps the device from sleeping while a long export runs; if no
            // PowerManager is returned, the export runs without one.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // The lock is acquired with a timeout of 600000 milliseconds, so it is released on
                // its own after ten minutes even if the release below is never reached.
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");
                // limit  wakelock before automatic release
                wl.acquire(10 * 60 * 1000L /*10 minutes*/);
            }

			// Runs synchronously on this worker thread and sets exportResult before either message
			// is posted.
			exportToFile();
			handler.sendEmptyMessage(STOP_THREAD);
			handler.sendEmptyMessage(SHOW_RESULT);

            // Release wake lock
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
		}
	};

//-------------------------------------------------------------------------------
// private helpers
//-------------------------------------------------------------------------------

	private boolean isGreater(int yearOne, int monthOne, int dayOne,
			int yearTwo, int monthTwo, int dayTwo) {

		// Compares year, then month, then day, and returns true only when the first date is
		// strictly later; for equal dates it returns false, so picking the same day for both ends
		// moves nothing.
		if(yearOne > yearTwo){
			return true;
		}else if(yearOne < yearTwo){
			return false;
		}else if(monthOne > monthTwo){
			return true;
		}else if(monthOne < monthTwo){
			return false;
		}else{
			return (dayOne <= dayTwo)?false:true;
		}
	}
}
