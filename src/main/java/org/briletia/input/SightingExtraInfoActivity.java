/*
 * Shows the obscure, escape and embargo flags of a Sighting parcel taken from the bundle field,
 * and writes each checkbox click straight into that object. Checking embargo opens a date picker
 * whose chosen date is stored in both the settings and the sighting; unchecking only refreshes the
 * label. Ok returns the changed sighting as the "sighting" extra with RESULT_OK, while back
 * returns RESULT_CANCELED with the starting intent.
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
import org.briletia.classes.Sighting;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

/**
 * Toont extra informatie van een waarneming: embargo, ontsnapt en vervaagd
 */
public class SightingExtraInfoActivity extends MyActivity {
  /**
   * Id passed to showDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_EMBARGO_DATE = 3;
  private MyCheckBox cbObscure; 
  private MyCheckBox cbEscape;
  private MyCheckBox cbEmbargo;
  private Sighting sighting;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sighting_info);
    sighting = (Sighting) bundle.getParcelable("sighting");
    cbEmbargo = (MyCheckBox) findViewById(R.id.cbEmbargo);
    cbEscape = (MyCheckBox) findViewById(R.id.cbEscape);
    cbObscure = (MyCheckBox) findViewById(R.id.cbObscure);
    cbObscure.setChecked(sighting.isObscure());
    cbEscape.setChecked(sighting.isEscape());
    cbEmbargo.setChecked(sighting.isEmbargo());        
    cbEmbargo.setText(F.embargoTekst(ctx, sighting));
    cbEmbargo.setText(F.embargoTekst(ctx, sighting));
    // The flag is set before the picker opens, so cancelling the picker leaves embargo on with the
    // earlier date and an unchanged label.
    cbEmbargo.setOnClickListener(v -> {
        sighting.setEmbargo(cbEmbargo.isChecked());
        if (cbEmbargo.isChecked()) {
          showDialog(SightingExtraInfoActivity.DIALOG_EMBARGO_DATE);
        } else {
          cbEmbargo.setText(F.embargoTekst(ctx, sighting));
        }
      }
    );
        // vinkjes direct overnemen in de waarneming
    cbEscape.setOnClickListener(v -> sighting.setEscape(cbEscape.isChecked()));
    cbObscure.setOnClickListener(v -> sighting.setObscure(cbObscure.isChecked()));   
  }

  public void onClick(View view) {
    if (view.getId() == R.id.btOk) {
      Intent intent = getIntent();
      setResult(RESULT_OK, intent );
      intent.putExtra("sighting", sighting);
      finish();
    }
  }

  private final DatePickerDialog.OnDateSetListener emabargoDateSetListener = 
    new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // DatePicker months count from 0, so month index 2 and day 5 become "-03-05", giving a
      // zero-padded year-month-day string.
      String date = year + "-" + F.paddedZeros((monthOfYear + 1), 2) + "-" + F.paddedZeros(dayOfMonth, 2);
      settings.setEmbargoDate(date);
      sighting.setEmbargoDate(date);
      cbEmbargo.setText(F.embargoTekst(ctx, sighting));
    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    // With the showDialog API this runs only the first time the id is shown; later checks reuse
    // the same picker.
    switch (id) {
    case DIALOG_EMBARGO_DATE:
      if (sighting.getEmbargoDate().length() < 10) { // geen volledige datum: standaard over een maand
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH,1);
        // This default is not zero-padded, but splitting on "-" below still parses it.
        sighting.setEmbargoDate((cal.get(Calendar.YEAR)) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
      }
      String[] embargoDate = sighting.getEmbargoDate().split("-");
      int year = F.toIntSafe(embargoDate[0]);
      // Stored months count from 1, while the picker counts from 0.
      int month = F.toIntSafe(embargoDate[1]) - 1;
      int day = F.toIntSafe(embargoDate[2]);              
      return new DatePickerDialog(this, emabargoDateSetListener, year, month, day);
    }
    return null;
  }
  
  
  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED, getIntent());
    finish();      
  }
}
