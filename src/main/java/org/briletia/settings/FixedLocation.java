/*
 * Dialog-width activity for editing the fixed location held in Settings. It shows the stored
 * coordinate as two ordinates in the grid chosen in settings; the GPS and map buttons replace it
 * with a result from GpsPortal or MapActivity, and OK reads the typed text and saves only a valid
 * location. When the current location is invalid, the map button first fetches a GPS fix;
 * onActivityResult then opens the map centred on that fix.
 */
package org.briletia.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.RD;
import org.briletia.location.GpsPortal;
import org.briletia.location.MapActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class FixedLocation extends MyActivity {
    private Coordinate fixedLocation = null;
    private EditText etOrdinate1;
    private EditText etOrdinate2;
    private TextView tvOrdinate1;
    private TextView tvOrdinate2;

    /**
     * Request codes that onActivityResult uses to tell where a result came from and whether the
     * map should follow.
     */
    private static final int GET_LOCATION_FROM_MAP = 90;
    private static final int GET_LOCATION_FROM_GPS = 91;
    private static final int GET_GPS_LOCATION_FOR_MAP = 92;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        setContentView(R.layout.fixed_location);

        settings = new Settings(this);

        etOrdinate1 = findViewById(R.id.etOrdinate1);
        etOrdinate2 = findViewById(R.id.etOrdinate2);

        tvOrdinate1 = findViewById(R.id.tvOrdinate1);
        tvOrdinate2 = findViewById(R.id.tvOrdinate2);

        MyImageTextButton btGPS = findViewById(R.id.btGPS);
        btGPS.setOnClickListener(view -> requestLocationFromGPS(GET_LOCATION_FROM_GPS));

        MyImageTextButton btMap = findViewById(R.id.btMap);
        btMap.setOnClickListener(view -> {
            if (fixedLocation.isValid(ctx)) {
                requestLocationFromMap();
            } else {
                // An invalid location cannot centre the map, so a GPS fix is requested first and
                // the map opens after it arrives.
                requestLocationFromGPS(GET_GPS_LOCATION_FOR_MAP);
            }
        });

        MyImageTextButton btOk = findViewById(R.id.btOk);
        btOk.setOnClickListener(view -> {
            // The text is read in the current grid; an invalid result shows a toast and leaves the
            // dialog open.
            fixedLocation = typedLocation(settings.getGrid());
            if (fixedLocation.isValid(ctx)) {
                settings.setFixedLocation(fixedLocation);
                finish();
            } else {
                ToastCompat.makeText(this, R.string.INVALID_COORD, Toast.LENGTH_SHORT).show();
            }
        });

        fixedLocation = settings.getFixedLocation();
        showLocation();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the window to the full screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    private void requestLocationFromMap() {
        Intent intent = new Intent(ctx, MapActivity.class);
        // Asks MapActivity to pick a location, centred on the current fixed location, without
        // adding an observation.
        intent.putExtra("MAP_ADD_OBSERVATION", false);
        intent.putExtra("MAP_CHOOSE_LOCATION", true);
        intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
        intent.putExtra("latitude", fixedLocation.getLatitude());
        intent.putExtra("longitude", fixedLocation.getLongitude());
        startActivityForResult(intent, GET_LOCATION_FROM_MAP);
    }

    private void requestLocationFromGPS(int requestCode) {
        Intent intent = new Intent(this, GpsPortal.class);
        intent.putExtra("action", "");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // 0 is Activity.RESULT_CANCELED, so the location stays unchanged.
        if (resultCode == 0)
            return; // cancel

        switch (requestCode) {
            case GET_LOCATION_FROM_GPS:
            case GET_LOCATION_FROM_MAP:
                // Both sources return latitude and longitude extras; a missing extra reads as 0.0.
                fixedLocation = new Coordinate(resultData.getDoubleExtra("latitude", 0.),
                    resultData.getDoubleExtra("longitude", 0.));
                showLocation();
                break;
            case GET_GPS_LOCATION_FOR_MAP:
                fixedLocation = new Coordinate(resultData.getDoubleExtra("latitude", 0.),
                    resultData.getDoubleExtra("longitude", 0.));
                showLocation();
                // The map opens centred on the fix just received.
                requestLocationFromMap();
                break;
        }
    }

    /**
     * Reads the two typed ordinates in the chosen grid: WGS84 in any of the three notations that
     * showLocation writes, RD in kilometers. Unchanged text keeps the location as it is; Lambert
     * 1972 and Gauss-Krueger have no conversion back, so their text is not read.
     */
    private Coordinate typedLocation(int grid) {
        String first = etOrdinate1.getText().toString().trim();
        String second = etOrdinate2.getText().toString().trim();
        // Untouched fields return the stored object itself, not a value re-read from its formatted
        // text.
        if (first.equals(fixedLocation.getFirstOrdinateRepresentation(ctx, grid))
                && second.equals(fixedLocation.getSecondOrdinateRepresentation(ctx, grid))) {
            return fixedLocation;
        }
        switch (grid) {
            case 0:
                // Grid 0 is WGS84: the first ordinate is negative with the south letter, the
                // second with the west letter.
                return new Coordinate(degrees(first, R.string.SOUTH_ABBREVIATED), degrees(second, R.string.WEST_ABBREVIATED));
            case 1:
                // Grid 1 is RD typed in kilometers: "155.000" times 1000 and rounded gives 155000
                // m.
                return new RD((int) Math.round(F.toDoubleSafe(first) * 1000), (int) Math.round(F.toDoubleSafe(second) * 1000)).toCoordinate();
            default:
                return fixedLocation;
        }
    }

    /**
     * Degrees from "N 52.091", "N 52° 5.460'" or "N 52°5'27.60\"": each further number counts 60
     * times less. A minus or the south/west letter makes it negative.
     */
    private double degrees(String text, int negativeLetter) {
        // Whole or decimal numbers with a dot or comma; text with no digits gives 0.
        Matcher number = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(text);
        double value = 0;
        // "N 52° 5.460'" gives 52 + 5.460/60 = 52.091; "N 52°5'27.60\"" gives 52 + 5/60 +
        // 27.60/3600 = 52.091.
        for (double unit = 1; number.find(); unit *= 60) {
            value += F.toDoubleSafe(number.group()) / unit;
        }
        // A minus anywhere, or the localized south or west abbreviation at the start, makes the
        // value negative.
        return text.contains("-") || text.startsWith(getString(negativeLetter)) ? -value : value;
    }

    private void showLocation() {
        // Labels and text use the same grid that typedLocation later reads with.
        int gps_grid = settings.getGrid();

        tvOrdinate1.setText(fixedLocation.getFirstOrdinateUnit(ctx, gps_grid));
        tvOrdinate2.setText(fixedLocation.getSecondOrdinateUnit(ctx, gps_grid));

        etOrdinate1.setText(fixedLocation.getFirstOrdinateRepresentation(ctx, gps_grid));
        etOrdinate2.setText(fixedLocation.getSecondOrdinateRepresentation(ctx, gps_grid));
        // Puts the cursor at the end of each field.
        etOrdinate1.setSelection(etOrdinate1.getText().length());
        etOrdinate2.setSelection(etOrdinate2.getText().length());
    }
}
