/*
 * Drives the point-count feature through Robolectric: starting a count from the tracks overview
 * with a spot chosen on the map and a minute limit, starting one with the limit ticked and then
 * unticked, and the notice once a limit has run out. Each test runs against the server started in
 * setUp and the app state prepared by TestSupport.ready(). Outcomes are read back through a
 * Settings object on the same context as the screens, and through the latest Transect stored in
 * the database.
 */
package org.briletia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Transect;
import org.briletia.database.TrackDB;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.ObservationInputTest;
import org.briletia.settings.Settings;
import org.briletia.transects.StartPointCountActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointCountTest {
    /**
     * Built fresh in setUp on TestSupport.ctx(), so its getters read the same stored settings the
     * screens under test write.
     */
    private Settings settings;

    @Before
    public void setUp() {
        // Paired with stopServer in tearDown, so each test starts and stops the server once.
        TestSupport.startServer();
        TestSupport.ready();
        settings = new Settings(TestSupport.ctx());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void pointCountAtChosenSpotWithTimeLimitRefusingZero() throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btTracks).performClick();
        TracksOverviewActivity tracks = TestSupport.next(start);
        tracks.findViewById(R.id.btStartPointCount).performClick();
        GpsPortal portal = TestSupport.next(tracks); // the fix is fresh, so the portal answers at once
        // The portal's result is passed back to the tracks screen, whose next started screen is
        // the point-count form taken on the following line.
        TestSupport.answer(tracks, portal);
        StartPointCountActivity pointCount = TestSupport.next(tracks);

        pointCount.findViewById(R.id.ibAdjustLocation).performClick(); // the map hands back the chosen spot
        // Capturing the started-for-result intent lets the very same intent be answered below, as
        // the map would answer it.
        Intent map = shadowOf(pointCount).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The chosen spot travels as the "latitude" and "longitude" extras; the test later checks
        // that the transect's first coordinate holds this 52.1.
        shadowOf(pointCount).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 52.1).putExtra("longitude", 5.13));
        pointCount.findViewById(R.id.cbMinutes).performClick();
        EditText minutes = pointCount.findViewById(R.id.etMinutes);
        // Zero minutes is refused: OK only raises the ASK_NUM_MINUTES toast and the form does not
        // finish.
        minutes.setText("0");
        pointCount.findViewById(R.id.btOk).performClick();
        assertEquals(pointCount.getString(R.string.ASK_NUM_MINUTES), ShadowToast.getTextOfLatestToast());
        assertFalse(pointCount.isFinishing());
        minutes.setText("10");
        pointCount.findViewById(R.id.btOk).performClick();
        // With 10 minutes accepted, the form's result is passed to the tracks screen, which then
        // finishes.
        TestSupport.answer(tracks, pointCount);

        assertTrue(tracks.isFinishing());
        assertTrue(settings.getDoPointCount());
        assertEquals(10, settings.getDoPointCountMinutes());
        Transect transect = Transect.getLatestTransect(TestSupport.ctx());
        assertEquals(Transect.TRANSECT_TYPE_POINT, transect.getTransectType());
        Coordinate spot = transect.getCoordinates(TestSupport.ctx()).get(0);
        assertEquals(52.1, spot.getLatitude(), 1e-9);
        // Besides the stored spot, the transect must hold the number of coordinates a point
        // transect expects.
        assertTrue(transect.hasCorrectNumberOfCoordinates(TestSupport.ctx()));
    }

    /** Minutes typed and the time limit unticked again: the point count starts without a time limit. */
    @Test
    public void untickedTimeLimitStartsThePointCountWithoutLimit() {
        // Built on its own, without the server flow, because only the form's handling of the
        // checkbox and minutes is under test.
        StartPointCountActivity pointCount = Robolectric.buildActivity(StartPointCountActivity.class).setup().get();
        pointCount.findViewById(R.id.cbMinutes).performClick();
        ((EditText) pointCount.findViewById(R.id.etMinutes)).setText("10");
        // A second click unticks the limit again, so the typed 10 must not be used.
        pointCount.findViewById(R.id.cbMinutes).performClick();
        pointCount.findViewById(R.id.btOk).performClick();
        assertTrue(pointCount.isFinishing());
        // A stored 0 stands for no time limit.
        assertEquals(0, settings.getDoPointCountMinutes());
    }

    @Test
    public void timeUpNotifiesAndTheNoticeLeadsToTheStartScreen() throws Exception {
        settings.setDoPointCount(true); // a 10-minute point count begun 11 minutes ago
        settings.setDoPointCountLocation(new Coordinate(52.1, 5.13));
        settings.setDoPointCountMinutes(10);
        // 11 × 60000 ms = 660000 ms before now, one minute past the 10-minute limit set above.
        settings.setDoPointCountStarttime(System.currentTimeMillis() - 11 * 60000L);
        // An open transect is stored too, matching the state a count started through the form
        // leaves in TrackDB.
        new TrackDB(TestSupport.ctx()).startTransect("P");

        // Opening the input screen is what makes the app check the running count against its
        // limit.
        ObservationInputActivity input = ObservationInputTest.openInput();

        // Once the limit has passed, the stored minutes read -10, the negated limit, rather than
        // 0.
        assertEquals(-10, settings.getDoPointCountMinutes());
        NotificationManager nm = (NotificationManager) input.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent exposes the intent wrapped in the notice's PendingIntent, so its target
        // screen can be checked.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
    }
}
