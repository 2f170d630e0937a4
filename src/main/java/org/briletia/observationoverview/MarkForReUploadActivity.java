/*
 * Lets the user pick one day and a time window on it (by default the whole current day, 00:00 to
 * 23:59) and passes that window to ObservationDB.markForReUpload. Each button opens a picker
 * dialog through showDialog and onCreateDialog. Each picker's listener writes the chosen values
 * into the shared date and time fields and refreshes that button's label. The OK button builds
 * start and end instants from those same fields, rejects a start later than the end, formats both
 * and calls the database before closing.
 */
package org.briletia.observationoverview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.database.ObservationDB;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class MarkForReUploadActivity extends MyActivity {
    
    // the required views
    private MyImageTextButton ibDate;
    private MyImageTextButton ibTimeFrom;
    private MyImageTextButton ibTimeUntil;
    
    // the Dialog identifiers
    static final int DATE_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID_FROM = 2;
    static final int TIME_DIALOG_ID_UNTIL= 3;
    
    // the private date variables
    private int year;
    private int month;
    private int day;
    private int hourFrom;
    private int minuteFrom;
    private int hourUntil;
    private int minuteUntil;
    
    /**
     * df2 zero-pads to two digits, so a minute of 5 shows as "05"; df4 pads the year to four
     * digits.
     */
    private final DecimalFormat df2 = new DecimalFormat("00");
    private final DecimalFormat df4 = new DecimalFormat("0000");
    
    @Override
    public void onCreate(Bundle inState){
        // call the super method
        super.onCreate(inState);
        
        // set the content view
        setContentView(R.layout.mark_for_re_upload);
        
        // let the window use the full width
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);
        
        // get the required views
        ibDate = findViewById(R.id.ibDate);
        ibTimeFrom = findViewById(R.id.ibTimeFrom);
        ibTimeUntil = findViewById(R.id.ibTimeUntil);
        MyImageTextButton btOk = findViewById(R.id.btOk);
        
        // handle the clickables
        ibDate.setOnClickListener(v -> showDialog(DATE_DIALOG_ID));
        ibTimeFrom.setOnClickListener(v -> showDialog(TIME_DIALOG_ID_FROM));
        ibTimeUntil.setOnClickListener(v -> showDialog(TIME_DIALOG_ID_UNTIL));
        btOk.setOnClickListener(v -> markForReUpload());
        
        // get the current date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // These defaults cover a whole day, so pressing OK without changing anything covers all of
        // today up to 23:59:00.
        hourFrom = 0;
        minuteFrom = 0;
        hourUntil = 23;
        minuteUntil = 59;
        
        // display the data
        updateDisplayDate();
        updateDisplayFrom();
        updateDisplayUntil();
    }
    
    /**
     * Updates the date view text.
     */
    private void updateDisplayDate(){
        // Calendar months are zero-based, so month 2 is shown as "03".
        ibDate.setText(df4.format(year) + "-" 
                + df2.format(month + 1) + "-"
                + df2.format(day));
    }
    
    /**
     * Updates the from time view text.
     */
    private void updateDisplayFrom(){
        ibTimeFrom.setText(df2.format(hourFrom) + ":" + df2.format(minuteFrom));
    }
    
    /**
     * Updates the until time view text.
     */
    private void updateDisplayUntil(){
        ibTimeUntil.setText(df2.format(hourUntil) + ":" + df2.format(minuteUntil));
    }
    
    // create the relevant dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            // With the platform's showDialog, a dialog is created once per id and then reused, so
            // the values passed here are those in place when the picker is first opened.
            return new DatePickerDialog(this,mDateSetListener,year, month, day);
        case TIME_DIALOG_ID_FROM:
            // The final true selects 24-hour mode, matching the HH:mm labels.
            return new TimePickerDialog(this,mTimeSetListenerFrom, hourFrom, minuteFrom, true);
        case TIME_DIALOG_ID_UNTIL:
            return new TimePickerDialog(this,mTimeSetListenerUntil, hourUntil, minuteUntil, true);
        }
        // An unknown id yields no dialog.
        return null;
    }
    
    private final DatePickerDialog.OnDateSetListener mDateSetListener = 
            (view, y, m, dayOfMonth) -> {
                year = y;
                month = m;
                day = dayOfMonth;
                updateDisplayDate();
            };
    
    private final TimePickerDialog.OnTimeSetListener mTimeSetListenerFrom = 
            (view, hourOfDay, minute) -> {
                hourFrom = hourOfDay;
                minuteFrom = minute;
                updateDisplayFrom();
            };
    
    private final TimePickerDialog.OnTimeSetListener mTimeSetListenerUntil = 
            (view, hourOfDay, minute) -> {
                hourUntil = hourOfDay;
                minuteUntil = minute;
                updateDisplayUntil();
            };
    
    /**
     * Marks the observations for re-upload on the observation db if the
     * user has set a valid date.
     */
    private void markForReUpload(){
        Calendar c = Calendar.getInstance();
        // Both instants are built from one Calendar with seconds set to 0, so they share the same
        // leftover milliseconds and compare only by their hour and minute.
        c.set(year, month, day, hourFrom, minuteFrom, 0);
        Date from = c.getTime();
        c.set(year, month, day, hourUntil, minuteUntil, 0);
        Date until = c.getTime();
        // Only a start strictly after the end is rejected, for example 14:00 to 09:30. Equal times
        // such as 10:00 to 10:00 pass, and on rejection the activity stays open.
        if(from.after(until)){
            ToastCompat.makeText(ctx, R.string.END_TIME_BEFORE_START, Toast.LENGTH_SHORT).show();
            return;
        }
                
        // The day string comes from the start instant, and the end instant falls on the same day.
        String date = Constants.dateFormatDate.format(from);
        String fromS = Constants.dateFormatTimeWithSeconds.format(from);
        String untilS = Constants.dateFormatTimeWithSeconds.format(until);
        
        ObservationDB db = new ObservationDB(ctx);
        db.markForReUpload(date, fromS, untilS);
        ToastCompat.makeText(this, getString(R.string.OBS_MARKED_FOR_RE_UPLOAD), 
                Toast.LENGTH_SHORT).show();
        // The activity closes only after a successful call, so the user returns to the previous
        // screen.
        finish();
    }
}
