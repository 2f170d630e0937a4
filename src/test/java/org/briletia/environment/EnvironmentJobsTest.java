/*
 * Robolectric tests of the nearby-observations screens, each run against a stub server that setUp
 * starts and tearDown stops. The helper nearby goes from the start screen's btOmgeving tile
 * through the portal to EnvironmentSettingsActivity, presses OK, and waits for the list to fill.
 * The tests then check the per-species grouping, re-sorting through slider menu item 3, the map
 * through item 0, the empty case, the query and texts built from Settings, and that the chosen
 * language is kept. The last test checks that a place picked on the map returns an accuracy that
 * follows the zoom level.
 */
package org.briletia.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.activities.ShowObservationActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.EnvironmentObservation;
import org.briletia.classes.Language;
import org.briletia.location.MapActivity;
import org.briletia.location.MapJobsTest;
import org.briletia.location.ShadowPlayServices;
import org.briletia.settings.Settings;
import org.briletia.views.EnvironmentSpeciesLine;
import org.briletia.views.InfoLine;
import org.briletia.views.MySpinner;
import org.briletia.views.SelectLine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowPlayServices is applied, and GooglePlayServicesUtilLight is instrumented so that
 * Robolectric shadows can take effect on it. Native graphics mode draws real pixels for the
 * MapJobsTest.shot calls below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class EnvironmentJobsTest {

    @Before
    public void setUp() {
        // The stub server runs for the length of one test; ready() is called only once the server
        // is up.
        TestSupport.startServer();
        TestSupport.ready();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Start screen, surroundings tile, the settings screen (2000 m, 2 days, common species too), OK: the list. */
    private EnvironmentObservations nearby(boolean wider) throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btOmgeving).performClick();
        Activity portal = TestSupport.next(start);
        // The portal does not go straight to the list. peekNextStartedActivity reads the intent
        // for the settings screen without consuming it, and the settings activity is built from
        // that intent so that it gets the portal's extras.
        Intent toSettings = shadowOf(portal).peekNextStartedActivity();
        ActivityController<EnvironmentSettingsActivity> c = Robolectric.buildActivity(EnvironmentSettingsActivity.class, toSettings).setup();
        EnvironmentSettingsActivity s = c.get();
        // Only with wider are the sliders and the checkbox moved. Without it the settings screen
        // keeps its defaults, and noObservationsInReachSaysSo relies on those defaults to find
        // nothing.
        if (wider) {
            ((SeekBar) s.findViewById(R.id.sbMaxDistance)).setProgress(19);
            ((SeekBar) s.findViewById(R.id.sbMaxAge)).setProgress(2);
            s.findViewById(R.id.cbAlsoCommon).performClick();
        }
        s.findViewById(R.id.btOk).performClick();
        // The settings screen is paused before the list is taken, so anything it does on pause has
        // already happened when the list loads.
        c.pause();
        EnvironmentObservations list = TestSupport.next(s);
        LinearLayout ll = list.findViewById(R.id.llMain);
        // The list fills asynchronously. At least one child, either species lines or an info line,
        // must appear within 15 s, or the helper fails.
        assertTrue(TestSupport.waitFor(() -> ll.getChildCount() > 0, 15000));
        return list;
    }

    @Test
    public void nearbyObservationsBySpeciesByDistanceAndOnTheMap() throws Exception {
        EnvironmentObservations list = nearby(true);
        LinearLayout ll = list.findViewById(R.id.llMain);
        List<String> species = new ArrayList<>();
        // In the default grouping each llMain child is an EnvironmentSpeciesLine, and the
        // assertion shows the names in alphabetical order.
        for (int i = 0; i < ll.getChildCount(); i++) species.add(((EnvironmentSpeciesLine) ll.getChildAt(i)).getSpeciesTextView().getText().toString());
        assertEquals("[Common Buzzard, Common Kingfisher, Eurasian Hoopoe, Grey Heron, Mallard]", species.toString());
        // Clicking the header rl expands the species line. The first SelectLine in its
        // llObservations is a single Common Buzzard observation, and clicking it opens
        // ShowObservationActivity.
        ll.getChildAt(0).findViewById(R.id.rl).performClick();
        SelectLine buzzard = (SelectLine) ((LinearLayout) ll.getChildAt(0).findViewById(R.id.llObservations)).getChildAt(0);
        buzzard.performClick();
        ShowObservationActivity page = TestSupport.next(list);
        String url = shadowOf((WebView) page.findViewById(R.id.webview_component)).getLastLoadedUrl();
        // The page's WebView loads a URL under the stub's base at /observation/, carrying a lang
        // parameter.
        assertTrue(url, url.startsWith(TestSupport.stub.baseUrl() + "/observation/") && url.contains("&lang="));

        // After this click the same llMain is rebuilt with one SelectLine per observation instead
        // of one line per species. The value shows the count and the species, as in "14 Mallard".
        shadowOf((ListView) list.findViewById(R.id.list_slidermenu)).performItemClick(3);   // sorting order
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) titles.add(((SelectLine) ll.getChildAt(i)).getValueTextView().getText().toString());
        assertEquals("[14 Mallard, 1 Common Buzzard, 1 Common Kingfisher, 2 Grey Heron, 1 Eurasian Hoopoe]", titles.toString());
        // The title holds the distance in metres, a direction and a newline, then the date as
        // yyyy-MM-dd.
        assertTrue(((SelectLine) ll.getChildAt(0)).getTitle().matches("\\d+m ZW\n\\d{4}-\\d\\d-\\d\\d"));

        MapJobsTest.shot(list, "environment-list");
        shadowOf((ListView) list.findViewById(R.id.list_slidermenu)).performItemClick(0);   // map
        MapActivity mapScreen = TestSupport.next(list);
        GoogleMap map = MapJobsTest.map(mapScreen);
        List<String> pins = new ArrayList<>();
        // Markers appear only after the map has loaded, so the list is rebuilt on each poll. It
        // keeps only markers that have a title, and only the first line of each title. waitFor's
        // result is ignored here; the contains assertion below is what decides.
        TestSupport.waitFor(() -> {
            pins.clear();
            for (Marker m : map.getMarkers()) if (m.getTitle() != null && !m.getTitle().isEmpty()) pins.add(m.getTitle().split("\n")[0]);
            return pins.size() == 5;
        }, 5000);
        assertTrue(pins.toString(), pins.contains("2 Grey Heron"));
        MapJobsTest.shot(mapScreen, "map-environment");
    }

    @Test
    public void noObservationsInReachSaysSo() throws Exception {
        // With the default settings the stub returns nothing, so the first row is an InfoLine
        // carrying the no-observations text.
        EnvironmentObservations list = nearby(false);
        LinearLayout ll = list.findViewById(R.id.llMain);
        assertEquals(list.getString(R.string.NO_OBSERVATIONS_FOUND), ((InfoLine) ll.getChildAt(0)).getTitle());
        shadowOf((ListView) list.findViewById(R.id.list_slidermenu)).performItemClick(0);
        MapActivity mapScreen = TestSupport.next(list);
        MapJobsTest.map(mapScreen);
        // The toast appears only after the map is set up, so it is polled for up to 5 s and then
        // asserted, because the poll result itself is not checked.
        TestSupport.waitFor(() -> list.getString(R.string.NO_OBSERVATIONS_IN_PERIOD).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(list.getString(R.string.NO_OBSERVATIONS_IN_PERIOD), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownAndCommonSettingsShapeTheQueryAndTexts() throws Exception {
        // The values go straight into Settings, so no screen is involved.
        // getEnvironmentObservations reads them when it builds the request.
        Settings settings = new Settings(TestSupport.ctx());
        settings.setEnvironmentMaxDistance(2000);
        settings.setEnvironmentMaxAge(2);
        settings.setEnvironmentNotMyOwn(true);
        List<EnvironmentObservation> found = new ArrayList<>();
        // The lookup runs on its own thread, and join waits at most 15 s. found is read only after
        // the join.
        Thread t = new Thread(() -> found.addAll(EnvironmentObservation.getEnvironmentObservations(TestSupport.ctx(), new Coordinate(52.091, 5.122, 5))));
        t.start();
        t.join(15000);
        // The logged request shows how the stored values map onto the query: radius and days as
        // set, exclude_own from setEnvironmentNotMyOwn, and lat/lng from the coordinate.
        // species_group and rarity come from values this test does not set.
        assertTrue(TestSupport.stub.requests().toString(), TestSupport.stub.requests().toString()
                .contains("around-point/?species_group=1&rarity=2&radius=2000&days=2&exclude_own=true&lat=52.091&lng=5.122"));
        assertEquals(2, found.size());                             // no own Mallard, no common species
        EnvironmentObservation kingfisher = found.get(0);
        assertEquals("Common Kingfisher", kingfisher.getSpeciesName());
        assertEquals(2, kingfisher.getRarity());
        // The decimal separator depends on the locale, so a point is turned into a comma before
        // comparing.
        assertEquals("1,2km", kingfisher.getDistanceText().replace('.', ','));
        assertEquals("W", kingfisher.getBearing());
        assertEquals(52.087, kingfisher.getLat(), 1e-9);
    }

    @Test
    public void theSavedLanguageIsShownAndKept() {
        Settings settings = new Settings(TestSupport.ctx());
        settings.setEnvironmentLanguage("de");
        // This activity is built without an intent, so it shows only what Settings holds.
        ActivityController<EnvironmentSettingsActivity> c = Robolectric.buildActivity(EnvironmentSettingsActivity.class).setup();
        MySpinner language = c.get().findViewById(R.id.spLanguage);
        assertEquals(Language.getLanguageByIso(TestSupport.ctx(), "de").toString(), language.getSelectedItem().toString());
        // The language is read back after pause, so showing the stored "de" must not overwrite it
        // with some other value.
        c.pause();
        assertEquals("de", settings.getEnvironmentLanguageIso());
    }

    @Test
    public void anotherPlaceChosenOnTheMapWithAccuracyByZoom() throws Exception {
        // The starting point comes from the latitude and longitude extras, not from a GPS fix.
        Intent intent = new Intent(TestSupport.ctx(), EnvironmentSettingsActivity.class).putExtra("latitude", 52.091).putExtra("longitude", 5.122);
        EnvironmentSettingsActivity s = Robolectric.buildActivity(EnvironmentSettingsActivity.class, intent).setup().get();
        s.findViewById(R.id.ibAdjustLocation).performClick();
        // No toast appears: the given point is accepted and the map opens directly.
        assertNull(ShadowToast.getTextOfLatestToast());
        MapActivity mapScreen = TestSupport.next(s);
        GoogleMap map = MapJobsTest.map(mapScreen);
        MapJobsTest.tap(mapScreen, map, new LatLng(52.1, 5.13), 0);
        // Each pair holds a number of zoom clicks (positive zooms in, negative zooms out) and the
        // accuracy in metres that ivSetPosition then returns. The steps add up: after 0 clicks it
        // is 15, after 1 in it is 10, after another in 5, after 6 out 200, and after 1 more out
        // 500.
        int[][] zoomAccuracy = {{0, 15}, {1, 10}, {1, 5}, {-6, 200}, {-1, 500}};
        for (int[] za : zoomAccuracy) {
            for (int i = 0; i < Math.abs(za[0]); i++) mapScreen.findViewById(za[0] > 0 ? R.id.ibZoomIn : R.id.ibZoomOut).performClick();
            // This condition is never true, so the call simply lets 100 ms pass for the zoom to
            // settle before the position is set.
            TestSupport.waitFor(() -> false, 100);
            mapScreen.findViewById(R.id.ivSetPosition).performClick();
            assertEquals(za[1], shadowOf(mapScreen).getResultIntent().getIntExtra("accuracy", 0));
        }
        // Each press of ivSetPosition sets result code 1 together with the accuracy extra.
        assertEquals(1, shadowOf(mapScreen).getResultCode());
        MapJobsTest.back(s, mapScreen);
        String location = ((TextView) s.findViewById(R.id.tvLocation)).getText().toString();
        // The tapped latitude 52.1 can come back as 52.099 or 52.100 after conversion, so either
        // text is accepted.
        assertTrue(location, location.matches(".*52\\.(099|100).*"));
    }
}
