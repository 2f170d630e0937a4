/*
 * Lets the user confirm or move the location of a point count and optionally cap its length in
 * minutes, then records the start of the count in the shared settings. The start coordinate
 * arrives as latitude/longitude extras and is shown at once. The adjust button sends it to the map
 * screen in choose-location mode, and onActivityResult swaps in the picked point. Pressing OK
 * writes the running flag, location, minute limit and current time to settings and closes with
 * RESULT_OK.
 */
package org.briletia.transects;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.location.MapActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

public class StartPointCountActivity extends MyActivity {
  private MyCheckBox cbMinutes;
  private EditText etMinutes;
  /**
   * Request code for the map screen; onActivityResult only accepts a location when the code
   * matches this value.
   */
  private static final int ENTER_LOCATION = 99;
  private Coordinate coordinate;
  
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.start_point_count);
    
    // Missing extras default to 0, so without them the count starts at latitude 0, longitude 0.
    double latitude = getIntent().getDoubleExtra("latitude", 0);
    double longtude = getIntent().getDoubleExtra("longitude", 0);
    coordinate = new Coordinate(latitude, longtude);
    TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
    tvLocation.setText(coordinate.toString(ctx, false));

    etMinutes = (EditText) findViewById(R.id.etMinutes);
    cbMinutes = (MyCheckBox) findViewById(R.id.cbMinutes);    
  }
  
  public void onClick(View view) {
    if (view.getId() == R.id.cbMinutes) {
      // The minutes field is editable only while the box is ticked, and the keyboard is raised
      // only when it becomes editable.
      etMinutes.setEnabled(cbMinutes.isChecked());
      if (etMinutes.isEnabled()) {
        etMinutes.requestFocus();
        F.setKeyboardVisible(act, true);
      }
    }
    if (view.getId() == R.id.ibAdjustLocation) {
      Intent intent = new Intent(ctx, MapActivity.class);
      intent.putExtra("MAP_ADD_OBSERVATION", false);
      intent.putExtra("MAP_CHOOSE_LOCATION", true);
      intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
      // The current point is passed so the map opens on it; the picked point comes back through
      // onActivityResult.
      intent.putExtra("latitude", coordinate.getLatitude());
      intent.putExtra("longitude", coordinate.getLongitude());
      startActivityForResult(intent, ENTER_LOCATION);
    }
    if (view.getId() == R.id.btOk) {
      // A ticked limit needs at least 1 minute; when unticked, no limit (0) is stored.
      if (cbMinutes.isChecked() && 
          F.toIntSafe(etMinutes.getText().toString()) < 1) {
        ToastCompat.makeText(ctx, R.string.ASK_NUM_MINUTES, 
            Toast.LENGTH_SHORT).show();
      } else {
        setResult(RESULT_OK);
        settings.setDoPointCount(true);
        settings.setDoPointCountLocation(coordinate);
        settings.setDoPointCountMinutes(cbMinutes.isChecked() ? F.toIntSafe(
            etMinutes.getText().toString()) : 0);
        // Start time is stored as epoch milliseconds.
        settings.setDoPointCountStarttime((new Date()).getTime());
        finish();            
      }      
    }                
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_CANCELED is accepted, and coordinates missing from the returned
    // intent also fall back to 0.
    if (requestCode == ENTER_LOCATION && resultCode != RESULT_CANCELED) {
      if (data != null) {
        double latitude = data.getDoubleExtra("latitude", 0);
        double longtude = data.getDoubleExtra("longitude", 0);
        coordinate = new Coordinate(latitude, longtude);
        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvLocation.setText(coordinate.toString(ctx, false));        
      }
    }    
  }
}
