/*
 * Tests of the FixedLocation settings screen and of how the input screen uses the stored spot.
 * Each test runs with the stub server and the GPS fix from setUp. One test takes the spot from a
 * GPS fix and checks that a saved observation keeps it after the GPS moves. Another types
 * coordinates in two notations and reads back what Settings stores. The last checks that OK
 * refuses empty fields and that the map button first asks for a GPS fix before opening the map
 * there.
 */
package org.briletia.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.classes.Coordinate;
import org.briletia.location.GpsPortal;
import org.briletia.location.MapActivity;
import org.briletia.settings.FixedLocation;
import org.briletia.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The fixed location (settings) and its use on the input screen. */
@RunWith(RobolectricTestRunner.class)
public class FixedLocationTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready(); // GPS fix at 52.091, 5.122
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static FixedLocation openFixedLocation() {
        // The screen is built from an explicit intent with no extras, so it starts from what
        // Settings holds.
        return Robolectric.buildActivity(FixedLocation.class, new Intent(TestSupport.ctx(), FixedLocation.class)).setup().get();
    }

    @Test
    public void fixedLocationTakenFromTheGpsIsUsedInsteadOfTheGps() throws Exception {
        FixedLocation fixed = openFixedLocation();
        // btGPS starts the GpsPortal, and answer hands its fix back to the fixed-location screen.
        fixed.findViewById(R.id.btGPS).performClick();
        GpsPortal portal = TestSupport.next(fixed);
        TestSupport.answer(fixed, portal);
        // OK saves the spot and closes the screen.
        fixed.findViewById(R.id.btOk).performClick();
        assertTrue(fixed.isFinishing());

        ObservationInputActivity input = ObservationInputTest.openInput();
        input.findViewById(R.id.itbGpsInsert).performClick(); // from the GPS to the fixed location
        // The GPS is moved after the switch, and 2 s of looper time are let pass. A saved latitude
        // still at 52.091, not 52.2, shows that the fixed spot was used.
        TestSupport.setLocation(52.2, 5.3);                    // the GPS moves on
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ObservationInputTest.pickSpecies(input, "tit", "Great Tit");
        input.findViewById(R.id.btSave).performClick();
        assertEquals(52.091, ObservationInputTest.stored(TestSupport.ctx()).getLocation().getLatitude(), 1e-4);
    }

    /** Typed ordinates are read in the chosen grid: latitude/longitude with minutes and seconds, and RD in km. */
    @Test
    public void typedCoordinatesAreSaved() {
        FixedLocation fixed = openFixedLocation();
        ((EditText) fixed.findViewById(R.id.etOrdinate1)).setText("N 52\u00b05'27.6\"");
        ((EditText) fixed.findViewById(R.id.etOrdinate2)).setText("E 5\u00b0 7.32'");
        // Worked through: 52°5'27.6" is 52 + 5/60 + 27.6/3600 = 52.091, and 5° 7.32' is 5 +
        // 7.32/60 = 5.122.
        fixed.findViewById(R.id.btOk).performClick();
        Coordinate saved = new Settings(TestSupport.ctx()).getFixedLocation();
        assertEquals(52.091, saved.getLatitude(), 1e-6);
        assertEquals(5.122, saved.getLongitude(), 1e-6);

        // Writing "1" to location_notation directly switches the screen, once reopened, to reading
        // RD values in km.
        TestSupport.ctx().getSharedPreferences(Settings.SETTINGS, 0).edit().putString("location_notation", "1").commit();
        fixed = openFixedLocation();
        ((EditText) fixed.findViewById(R.id.etOrdinate1)).setText("155.000");
        ((EditText) fixed.findViewById(R.id.etOrdinate2)).setText("463.000");
        fixed.findViewById(R.id.btOk).performClick();
        saved = new Settings(TestSupport.ctx()).getFixedLocation();
        assertEquals(52.155, saved.getLatitude(), 1e-3);  // Amersfoort
        assertEquals(5.387, saved.getLongitude(), 1e-3);
    }

    @Test
    public void okRefusesAnInvalidSpotAndTheMapFirstAsksTheGps() throws Exception {
        FixedLocation fixed = openFixedLocation();
        // With empty ordinate fields the spot is invalid: a toast is shown and the screen stays
        // open.
        fixed.findViewById(R.id.btOk).performClick();
        assertEquals(fixed.getString(R.string.INVALID_COORD), ShadowToast.getTextOfLatestToast());
        assertFalse(fixed.isFinishing());

        fixed.findViewById(R.id.btMap).performClick(); // no valid spot yet: a GPS fix first, then the map
        // The screen opened first is the GPS screen; answering it makes the fixed-location screen
        // start the map for a result.
        TestSupport.answer(fixed, TestSupport.next(fixed));
        Intent map = shadowOf(fixed).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(52.091, map.getDoubleExtra("latitude", 0), 1e-4); // the map opens at the GPS fix
        assertEquals(5.122, map.getDoubleExtra("longitude", 0), 1e-4);
        // The map's result carries the picked point, and the screen fills both ordinate fields
        // from it.
        shadowOf(fixed).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 52.3).putExtra("longitude", 5.4));
        // The expected text is built with the same representation method and the current grid, so
        // the check does not depend on the display format.
        String shown = new Coordinate(52.3, 5.4).getFirstOrdinateRepresentation(fixed, new Settings(fixed).getGrid());
        assertEquals(shown, ((EditText) fixed.findViewById(R.id.etOrdinate1)).getText().toString());
        fixed.findViewById(R.id.btOk).performClick();
        assertEquals(52.3, new Settings(TestSupport.ctx()).getFixedLocation().getLatitude(), 1e-6);
    }
}
