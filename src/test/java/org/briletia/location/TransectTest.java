/*
 * Tests walked transects and the GPS handling behind them. MyLocationService receives simulated
 * GPS readings and stores track points only while a transect runs. Stopping a transect saves the
 * counting answers, notes and length, and the overview then lists it. The stop screen orders
 * species groups, warns when too few points exist, and GpsPortal waits for a recent reading before
 * routing on. walkTo is the shared helper: it moves the main looper's clock on, pushes a location
 * through the shadow LocationManager and lets the service handle it. Results are read back through
 * Settings, Transect and TrackDB.
 */
package org.briletia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.classes.Counting;
import org.briletia.classes.SpeciesGroupPreSelectionClass;
import org.briletia.classes.ThreeStateBoolean;
import org.briletia.classes.Transect;
import org.briletia.database.TrackDB;
import org.briletia.environment.EnvironmentSettingsActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.services.MyLocationService;
import org.briletia.settings.Settings;
import org.briletia.transects.StopTransectActivity;
import org.briletia.Constants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransectTest {
    /**
     * Computed once when the class loads; the first test saves its observations under this date
     * string.
     */
    private static final String TODAY = Constants.dateFormatDate.format(new java.util.Date());
    private Settings settings;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        settings = new Settings(TestSupport.ctx());
        settings.setAskInternet(true); // the service then reads the GPS provider of LocationManager
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** A fix some seconds after the last one, as the GPS provider hands it to the service. */
    static void walkTo(double lat, double lon, float accuracy) {
        // Moving the looper clock 11 s ahead before each reading spaces successive readings in
        // time and runs any delayed tasks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the reading carries a current
        // timestamp on both clocks.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) TestSupport.ctx().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling runs the posted callbacks, so the service has handled the reading before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walkedTransectWithAnswersShowsInTracksOverview() throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btTracks).performClick();
        TracksOverviewActivity tracks = TestSupport.next(start);
        tracks.findViewById(R.id.btStartTransect).performClick();
        assertTrue(tracks.isFinishing());
        assertTrue(settings.getDoTransect());
        // Robolectric does not return the tracks screen's result by itself, so the test takes the
        // request intent and replays the result below.
        Intent tracksIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        // Cleared so that the next started activity read after receiveResult is the one that
        // result caused.
        shadowOf(start).clearNextStartedActivities();
        shadowOf(start).receiveResult(tracksIntent, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());
        assertEquals(ObservationInputActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // The service is created and then sent a start command, so it handles the readings that
        // follow during the running transect.
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        walkTo(52.0910, 5.1220, 5);
        TestSupport.saveObservation(1, TODAY, 52.0910, 5.1220);
        walkTo(52.0915, 5.1220, 5);
        walkTo(52.0920, 5.1220, 5);
        TestSupport.saveObservation(3, TODAY, 52.0920, 5.1220);

        start.findViewById(R.id.btTracks).performClick();
        tracks = TestSupport.next(start);
        tracks.findViewById(R.id.btStopTransect).performClick();
        StopTransectActivity stop = TestSupport.next(tracks);
        View root = stop.getWindow().getDecorView();
        // Clicks the views tagged sp_yes_1, in_no_1 and roadkill_1 for species group 1.
        for (String tag : new String[]{"sp_yes_1", "in_no_1", "roadkill_1"}) root.findViewWithTag(tag).performClick();
        CheckBox spNo = (CheckBox) root.findViewWithTag("sp_no_1");
        assertFalse(spNo.isEnabled()); // ticking road-kill leaves the answer boxes as they were
        root.findViewWithTag("sp_yes_1").performClick();
        assertTrue(spNo.isEnabled()); // "yes" unticked: "no" can be chosen again
        // sp_yes_1 is ticked again, so the stored all-species answer ends up CHECKED.
        root.findViewWithTag("sp_yes_1").performClick();
        ((EditText) root.findViewWithTag("edittext_1")).setText("windy");
        ((EditText) stop.findViewById(R.id.etTransectNotes)).setText("along the canal");
        stop.findViewById(R.id.btOk).performClick();

        assertTrue(stop.isFinishing());
        assertFalse(settings.getDoTransect());
        Transect transect = Transect.getLatestTransect(TestSupport.ctx());
        assertEquals(5, transect.getCoordinates(TestSupport.ctx()).size()); // 3 fixes + the 2 observers' spots
        // The readings run from latitude 52.0910 to 52.0920 at one longitude: 0.001° of latitude ≈
        // 111 m, inside the 2 m margin around 110.
        assertEquals(110, transect.getLengthInMeters(TestSupport.ctx()), 2);
        assertEquals("along the canal", transect.getNotes());
        ArrayList<Counting> countings = new TrackDB(TestSupport.ctx()).getCountings(transect.getTransectUuid());
        assertEquals(1, countings.size());
        Counting c = countings.get(0);
        assertEquals(1, c.getSpeciesGroupId());
        assertEquals(9, c.getProjectId());
        assertEquals("windy", c.getNotes());
        assertEquals(ThreeStateBoolean.CHECKED, c.getAllSpeciesCounted().getState());
        // Set by the in_no_1 click above.
        assertEquals(ThreeStateBoolean.UNCHECKED, c.getAllIndividualsCounted().getState());

        start.findViewById(R.id.btTracks).performClick();
        TracksOverviewActivity overview = TestSupport.next(start);
        LinearLayout list = overview.findViewById(R.id.llMain);
        // Polls for up to 10000 ms, because the overview fills its list after it opens.
        TestSupport.waitFor(() -> list.getChildCount() > 0, 10000);
        LinearLayout day = (LinearLayout) list.getChildAt(0);
        // Within the first day row, child 1 shows the transect's own toString text.
        assertEquals(transect.toString(TestSupport.ctx()), ((TextView) day.getChildAt(1)).getText().toString());
    }

    @Test
    public void trackPointsOnlyWhileATransectRunsEach10MetresWithGoodFixes() {
        // Only created, not started: readings still update the stored position, and points are
        // stored only once a transect runs.
        Robolectric.buildService(MyLocationService.class).create();
        walkTo(52.0910, 5.1220, 5); // no transect: the position only
        assertEquals(52.0910, settings.getGpsLocation().getLatitude(), 1e-4);
        new TrackDB(TestSupport.ctx()).startTransect("T");
        settings.setDoTransect(true);
        walkTo(52.0911, 5.1220, 5);  // stored
        // 0.00003° of latitude is about 3.3 m, too short a step after the last stored point.
        walkTo(52.09113, 5.1220, 5); // 3 m on: not stored
        walkTo(52.0913, 5.1220, 40); // 40 m accuracy: the position only
        walkTo(52.0913, 5.1220, 5);  // 22 m on: stored
        Cursor points = new TrackDB(TestSupport.ctx()).trackCursor(0, Long.MAX_VALUE);
        // Only the 52.0911 and the final 52.0913 readings are stored: the first came before the
        // transect, the 3 m step was too short and the 40 m reading was too inaccurate. The range
        // 0 to Long.MAX_VALUE takes points from any time.
        assertEquals(2, points.getCount());
        points.close();
    }

    @Test
    public void stopTransectOffersObservedGroupsFirstInGroupOrder() {
        // Group 2 is passed as observed, so it comes first and preselected, ahead of group 1,
        // which is not.
        List<SpeciesGroupPreSelectionClass> groups =
                StopTransectActivity.getSpeciesGroupsInOrder(TestSupport.ctx(), new ArrayList<>(List.of(2)), true);
        assertEquals("2 true, 1 false", describe(groups));
    }

    /**
     * Joins "id preselected" pairs with ", ", adding the separator only once text exists; an empty
     * list gives an empty string.
     */
    private static String describe(List<SpeciesGroupPreSelectionClass> groups) {
        StringBuilder sb = new StringBuilder();
        for (SpeciesGroupPreSelectionClass g : groups) sb.append(sb.length() > 0 ? ", " : "").append(g.getSpeciesGroupId()).append(' ').append(g.isPreselected());
        return sb.toString();
    }

    @Test
    public void stoppingWithTooFewPointsWarnsAndLeavesTheTransectUnended() {
        // A transect is begun with no track points at all, which is what makes the stop screen
        // warn as soon as it is set up.
        new TrackDB(TestSupport.ctx()).startTransect("T");
        settings.setDoTransect(true);
        StopTransectActivity stop = Robolectric.buildActivity(StopTransectActivity.class).setup().get();
        // Confirms the warning dialog shown during setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stop.isFinishing());
        assertFalse(settings.getDoTransect());
        // The running flag is cleared, yet TrackDB still reports a current transect UUID, so the
        // transect was never ended.
        assertFalse(new TrackDB(TestSupport.ctx()).getCurrentTransectUuid().isEmpty());
    }

    @Test
    public void portalWaitsForAReliableFixThenRoutesByAction() {
        Robolectric.buildService(MyLocationService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // the fix of ready() is too old now
        GpsPortal portal = Robolectric.buildActivity(GpsPortal.class,
                new Intent(TestSupport.ctx(), GpsPortal.class).putExtra("action", "ENVIRONMENT")).setup().get();
        // Three seconds pass with no new reading, so the portal keeps waiting and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(portal).getNextStartedActivity());
        // walkTo adds 11 s of looper time and then delivers a reading with 5 m accuracy, which the
        // portal accepts.
        walkTo(52.1, 5.13, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(portal).getNextStartedActivity();
        assertEquals(EnvironmentSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The portal passes the reading's latitude on to the environment screen as the "latitude"
        // extra.
        assertEquals(52.1, next.getDoubleExtra("latitude", 0), 1e-4);
    }
}
