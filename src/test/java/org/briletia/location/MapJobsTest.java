/*
 * Robolectric tests that drive the map screen the way a user reaches it: from the start menu, from
 * an observation's page, or from the location button of a new observation. Each test seeds data
 * first (observations, tracks, POI downloads, map files or geometry text), then opens the map,
 * waits for the asynchronous GoogleMap, and ticks layers in the layer screen. Finally it checks
 * markers, polylines, tile overlays or the result handed back. The static helpers at the end carry
 * the shared steps and are public or package-visible so other tests can reuse them. Every test
 * runs between starting and stopping the TestSupport server.
 */
package org.briletia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.database.TrackDB;
import org.briletia.download.DownloadOsmActivity;
import org.briletia.download.DownloadPoiActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.observationoverview.OverviewTest;
import org.briletia.observationoverview.ShowObservationInfoActivity;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class MapJobsTest {
    /**
     * Formatted once when the class loads, so it matches the date string the app's own date format
     * produces for observations saved with it.
     */
    private static final String TODAY = Constants.dateFormatDate.format(F.today());

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void todaysObservationsFromTheStartMenu() throws Exception {
        // Species 1 today and species 2 on an old date; only the first should fall inside the
        // map's default date window.
        Observation o = TestSupport.saveObservation(1, TODAY, 52.0915, 5.1225);
        TestSupport.saveObservation(2, "2020-05-01", 52.0912, 5.1221);
        MapActivity mapScreen = mapFromStartMenu();
        GoogleMap map = map(mapScreen);
        layers(mapScreen, R.id.cbObservations);
        Marker pin = tagged(map, o.getId());
        assertEquals(52.0915, pin.getPosition().latitude, 1e-6);
        assertEquals(R.drawable.map_pin_red, BitmapDescriptorFactory.sourceOf(pin.getIcon()));
        assertEquals(1, pins(map, R.drawable.map_pin_red).size());   // the 2020 one is out of the date range
        // A dy of -10 taps ten pixels above the pin's projected anchor, since screen y grows
        // downward.
        tap(mapScreen, map, pin.getPosition(), -10);
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.rlObservation).getVisibility());
        mapScreen.findViewById(R.id.rlObservation).performClick();
        Intent info = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals(ShowObservationInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(o.getId(), info.getIntExtra("observation_id", 0));
        shot(mapScreen, "map-today");
    }

    @Test
    public void speciesObservationsFromAnObservationsPage() throws Exception {
        Observation o = TestSupport.saveObservation(1, TODAY, 52.0915, 5.1225);
        Observation same = TestSupport.saveObservation(1, TODAY, 52.0925, 5.1235);
        TestSupport.saveObservation(2, TODAY, 52.0905, 5.1215);
        Intent page = new Intent(TestSupport.ctx(), ShowObservationInfoActivity.class).putExtra("observation_id", o.getId());
        ShowObservationInfoActivity info = Robolectric.buildActivity(ShowObservationInfoActivity.class, page).setup().get();
        // Row 3 of the drawer (zero-based) leads, via one intermediate screen, to the map; hence
        // the two next() hops below.
        shadowOf((ListView) info.findViewById(R.id.list_slidermenu)).performItemClick(3);
        MapActivity mapScreen = TestSupport.next(TestSupport.next(info));
        GoogleMap map = map(mapScreen);
        layers(mapScreen, R.id.cbSpeciesObservations);
        // The observation the page was opened for is green; another one of the same species is
        // red, and the species-2 observation is not shown, so the total is 2.
        assertEquals(R.drawable.map_pin_green, BitmapDescriptorFactory.sourceOf(tagged(map, o.getId()).getIcon()));
        assertEquals(R.drawable.map_pin_red, BitmapDescriptorFactory.sourceOf(tagged(map, same.getId()).getIcon()));
        assertEquals(2, pins(map, R.drawable.map_pin_red).size() + pins(map, R.drawable.map_pin_green).size());
    }

    @Test
    public void choosingTheLocationOfANewObservation() throws Exception {
        ObservationInputActivity input = Robolectric.buildActivity(ObservationInputActivity.class,
                new Intent(TestSupport.ctx(), ObservationInputActivity.class)).setup().get();
        input.findViewById(R.id.ibAdjustLocation).performClick();
        // The location button first asks about internet use; handing that result back makes the
        // input screen start the map.
        AskForInternetUseActivity ask = TestSupport.next(input);
        back(input, ask);
        MapActivity mapScreen = TestSupport.next(input);
        GoogleMap map = map(mapScreen);
        LatLng spot = new LatLng(52.0930, 5.1250);
        tap(mapScreen, map, spot, 0);
        assertTrue(((TextView) mapScreen.findViewById(R.id.tvLocation)).getText().toString().contains("52.09"));
        mapScreen.findViewById(R.id.ivSetPosition).performClick();
        // The map screen returns result code 3 with the chosen spot packed into an Observation
        // extra.
        assertEquals(3, shadowOf(mapScreen).getResultCode());
        Observation chosen = shadowOf(mapScreen).getResultIntent().getParcelableExtra("observation");
        assertEquals(spot.latitude, chosen.getLocation().getLatitude(), 0.0001);
        assertEquals(spot.longitude, chosen.getLocation().getLongitude(), 0.0001);
        assertEquals(15, chosen.getLocation().getAccuracy(), 0);      // zoom 15 stands for 15 m
    }

    @Test
    public void tracksAndPoisAsLayers() throws Exception {
        birdHidesAround(53.028, 4.773);
        TrackDB tracks = new TrackDB(TestSupport.ctx());
        // Four fixes at latitudes 53.030, 53.032, 53.034 and 53.036, all at longitude 4.770.
        for (int i = 0; i < 4; i++) tracks.insertTrack(new Coordinate(53.030 + i * 0.002, 4.770, 5));
        MapActivity mapScreen = mapFromStartMenu();
        GoogleMap map = map(mapScreen);
        layers(mapScreen, R.id.cbTrack);
        // Track lines are added asynchronously, so the test polls for up to five seconds before
        // reading them.
        TestSupport.waitFor(() -> !map.getPolylines().isEmpty(), 5000);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());         // the last point too
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Vogelkijkhut Mokbaai\n")));
        shot(mapScreen, "map-tracks-pois");
    }

    /** In the layer screen a from after until pulls until along (button and dialog), and an until before from pulls from back. */
    @Test
    public void layerDatesBeyondTheOtherMoveTheOtherAlong() throws Exception {
        MapActivity mapScreen = mapFromStartMenu();
        map(mapScreen);
        // Drawer row 1 opens the layer settings screen.
        shadowOf((ListView) mapScreen.findViewById(R.id.list_slidermenu)).performItemClick(1);
        PoiSettingsActivity layers = TestSupport.next(mapScreen);
        // Months are zero-based here: (2001, 0, 31) shows as 2001-01-31 and (2001, 1, 10) as
        // 2001-02-10, which pushes the until date forward to the same day.
        OverviewTest.setDate(layers, R.id.btDateUntil, 2001, 0, 31);
        OverviewTest.setDate(layers, R.id.btDateFrom, 2001, 1, 10);
        assertEquals("2001-02-10", ((MyImageTextButton) layers.findViewById(R.id.btDateUntil)).getText());
        layers.findViewById(R.id.btDateUntil).performClick();
        // The until dialog must open on the moved date, day 10, not the 31st it was set to before.
        assertEquals(10, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        // Until 2001-02-05 now lies before from 2001-02-10, so from is pulled back to the 5th and
        // saved in the settings.
        OverviewTest.setDate(layers, R.id.btDateUntil, 2001, 1, 5);
        assertEquals("2001-02-05", ((MyImageTextButton) layers.findViewById(R.id.btDateFrom)).getText());
        assertEquals("2001-02-05", new Settings(TestSupport.ctx()).getMapPoiDateFrom());
    }

    @Test
    public void downloadedOfflineMapIsShown() throws Exception {
        // Registers fake block counts for the files directory so the download screen sees enough
        // free space to proceed.
        ShadowStatFs.registerStats(F.getExternalFilesDir(TestSupport.ctx()), 100000, 50000, 50000);   // free space on the device
        Intent osm = new Intent(TestSupport.ctx(), AskForInternetUseActivity.class).putExtra("action", "OSM");
        AskForInternetUseActivity ask = Robolectric.buildActivity(AskForInternetUseActivity.class, osm).setup().get();
        DownloadOsmActivity download = TestSupport.next(ask);
        android.widget.LinearLayout list = download.findViewById(R.id.llMain);
        // The country list arrives from the test server; two entries are expected, and the
        // download is waited for up to 20 seconds.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2, 10000));
        list.getChildAt(1).performClick();                       // Netherlands (after Belgium)
        Settings settings = new Settings(TestSupport.ctx());
        assertTrue(TestSupport.waitFor(() -> settings.getMapName().endsWith("netherlands.map"), 20000));
        // More than 1000 bytes shows an actual map body was written, not an empty file.
        assertTrue(new File(settings.getMapName()).length() > 1000);
        MapActivity mapScreen = mapFromStartMenu();
        GoogleMap map = map(mapScreen);
        // The latest toast is the failure message, so a map load error shows up in the report.
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 1, map.getTileOverlays().size());
        TileOverlay tiles = map.getTileOverlays().get(0);
        assertTrue(tiles.getTileProvider() instanceof TileProviderOSM);
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.tvCopyright).getVisibility());
        drawWithTiles(mapScreen, tiles);
        assertTrue(tiles.getTileCount() > 0);
        shot(mapScreen, "map-offline");
    }

    @Test
    public void sqlitedbTileMapIsShown() throws Exception {
        File file = new File(F.getDir(TestSupport.ctx(), "maps"), "utrecht.sqlitedb");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, image BLOB)");
        db.execSQL("CREATE TABLE info (minzoom INTEGER, maxzoom INTEGER, copyright TEXT)");
        // minzoom and maxzoom are stored inverted, so the larger zoom has the smaller number.
        db.execSQL("INSERT INTO info VALUES (3, 1, 'Tiles of Utrecht')");     // stored as 17 - zoom: 14..16
        Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF40A040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        row.put("x", 33700);
        row.put("y", 21620);
        // Under the 17 - zoom rule, z = 1 makes this the zoom-16 tile at x 33700, y 21620.
        row.put("z", 1);
        row.put("image", png.toByteArray());
        db.insert("tiles", null, row);
        db.close();
        new Settings(TestSupport.ctx()).setMapName("utrecht.sqlitedb");
        MapActivity mapScreen = mapFromStartMenu();
        GoogleMap map = map(mapScreen);
        TileProviderLocus provider = (TileProviderLocus) map.getTileOverlays().get(0).getTileProvider();
        assertTrue(map.getTileOverlays().get(0).getZIndex() < 0);          // under the tracks and geometries
        assertEquals("Tiles of Utrecht", ((TextView) mapScreen.findViewById(R.id.tvCopyright)).getText().toString());
        // The camera starts at 15, inside the file's range; one zoom-in reaches 16, the deepest
        // level, after which the button is disabled.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        mapScreen.findViewById(R.id.ibZoomIn).performClick();
        TestSupport.waitFor(() -> map.getCameraPosition().zoom == 16, 2000);
        assertFalse(mapScreen.findViewById(R.id.ibZoomIn).isEnabled());   // 16 is the file's deepest zoom
        drawWithTiles(mapScreen, map.getTileOverlays().get(0));
        shot(mapScreen, "map-sqlitedb");
        // the stored tile, a missing one (the no-tile image) and a quarter of the stored one one zoom deeper
        assertEquals(0xFF40A040, decode(provider.getTile(33700, 21620, 16)).getPixel(5, 5));
        // A tile absent from the file comes back as the small no-tile image, 8 pixels wide, not as
        // a 256-pixel tile.
        assertEquals(8, decode(provider.getTile(33701, 21620, 16)).getWidth());
        // At zoom 17 the x and y double: 67400 = 2 × 33700 and 43241 = 2 × 21620 + 1, so this tile
        // is the left, lower quarter of the stored one, scaled up to 256 pixels.
        Bitmap deeper = decode(provider.getTile(67400, 43241, 17));
        assertEquals(256, deeper.getWidth());
        assertEquals(0xFF40A040, deeper.getPixel(200, 200));
    }

    @Test
    public void geometriesLinesAreDrawn() throws Exception {
        // Each line holds "geom " followed by GeoJSON; the LineString gives one polyline of 3
        // points and the MultiLineString gives two of 2 points each, in file order.
        Files.write(new File(F.getDir(TestSupport.ctx(), "geoms"), "geoms.txt").toPath(), (
                "geom {\"type\":\"LineString\",\"coordinates\":[[5.12,52.09],[5.13,52.09],[5.13,52.1]]}\n"
                + "geom {\"type\":\"MultiLineString\",\"coordinates\":[[[5.12,52.08],[5.13,52.08]],[[5.12,52.07],[5.13,52.07]]]}\n").getBytes());
        MapActivity mapScreen = mapFromStartMenu();
        GoogleMap map = map(mapScreen);
        layers(mapScreen, R.id.cbGeometries);
        List<Integer> sizes = new ArrayList<>();
        for (Polyline l : map.getPolylines()) sizes.add(l.getPoints().size());
        assertEquals(Arrays.asList(3, 2, 2), sizes);
    }

    @Test
    public void tappingAPoiOpensNoObservation() throws Exception {
        birdHidesAround(53.031, 4.776);
        ObservationInputActivity input = Robolectric.buildActivity(ObservationInputActivity.class,
                new Intent(TestSupport.ctx(), ObservationInputActivity.class)).setup().get();
        input.findViewById(R.id.ibAdjustLocation).performClick();
        back(input, TestSupport.next(input));
        MapActivity mapScreen = TestSupport.next(input);
        GoogleMap map = map(mapScreen);
        Marker[] poi = {null};
        // POI markers appear asynchronously; a marker with a null title is skipped before the
        // prefix test.
        TestSupport.waitFor(() -> {
            for (Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().startsWith("Vogelkijkhut Mokbaai")) poi[0] = m;
            return poi[0] != null;
        }, 5000);
        tap(mapScreen, map, poi[0].getPosition(), 0);
        // Tapping a POI only shows its name in a toast and leaves the observation panel hidden,
        // unlike tapping an observation pin.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Vogelkijkhut Mokbaai"));
        assertEquals(View.GONE, mapScreen.findViewById(R.id.rlObservation).getVisibility());
    }

    @Test
    public void bingTilesAreAddressedByQuadkeys() {
        // Each quadkey digit takes one bit of x (worth 1) and the same bit of y (worth 2), from
        // the highest bit down: x = 3 (011), y = 5 (101) gives 2, 1, 3; zoom 0 yields the empty
        // key.
        assertEquals("213", TileProviderBing.TileXYToQuadKey(3, 5, 3));
        assertEquals("", TileProviderBing.TileXYToQuadKey(0, 0, 0));
        // x = 2 (010), y = 5 (101) at zoom 3 gives the key 212, which ends the tile URL path.
        assertEquals("/comp/ch/212", new TileProviderBing(5).getTileUrl(2, 5, 3).getPath());
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    /** Downloads the POIs, shows the bird hides and puts the GPS fix at this spot. */
    static void birdHidesAround(double lat, double lon) {
        DownloadPoiActivity poiDownload = Robolectric.buildActivity(DownloadPoiActivity.class,
                new Intent(TestSupport.ctx(), DownloadPoiActivity.class)).setup().get();
        // Polls up to 20 seconds until the download screen finishes itself, which marks the POIs
        // as stored.
        TestSupport.waitFor(poiDownload::isFinishing, 20000);
        Settings settings = new Settings(TestSupport.ctx());
        settings.setGpsLocation(new Coordinate(lat, lon, 5));
        settings.setShowPOI("Vogelkijkhut", true);
    }

    /** Start screen, map menu item, and on through the screens it starts to the map. */
    static MapActivity mapFromStartMenu() throws Exception {
        StartActivity start = TestSupport.startScreen();
        shadowOf(start).clickMenuItem(R.id.btMap);
        // The map menu item passes through two intermediate screens, each started by the one
        // before, so next() is applied three times.
        return TestSupport.next(TestSupport.next(TestSupport.next(start)));
    }

    /**
     * Returns the GoogleMap once the fragment's asynchronous callback has run, waiting up to five
     * seconds; the one-slot array lets the lambda store the result.
     */
    public static GoogleMap map(Activity a) {
        GoogleMap[] m = {null};
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // If the callback never fires within the timeout, null is returned and the caller fails on
        // first use.
        TestSupport.waitFor(() -> m[0] != null, 5000);
        return m[0];
    }

    /** Ticks a layer in the map's layer screen (drawer row 2) and confirms. */
    static void layers(MapActivity mapScreen, int checkBox) throws Exception {
        shadowOf((ListView) mapScreen.findViewById(R.id.list_slidermenu)).performItemClick(1);
        PoiSettingsActivity layers = TestSupport.next(mapScreen);
        layers.findViewById(checkBox).performClick();
        layers.findViewById(R.id.btOk).performClick();
        // The layer screen finishes on OK; its result must be delivered to the map screen for the
        // chosen layers to be drawn.
        back(mapScreen, layers);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    public static void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // The intent the starting screen recorded is popped here, so each started screen must be
        // handed back exactly once and in order.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs the main looper's pending work so whatever onActivityResult posted is done before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the map view at a place (dy pixels below it). */
    public static void tap(Activity a, GoogleMap map, LatLng at, int dy) {
        View view = a.getFragmentManager().findFragmentById(R.id.map).getView();
        // Converts the geographic point to view pixels with the map's current projection, so the
        // camera must be set before tapping.
        Point p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        // Down and up 50 ms apart at the same spot read as a single tap, not a drag or long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The marker of the observation with this id (placed markers carry it as tag), waiting for it a while. */
    static Marker tagged(GoogleMap map, Object id) {
        Marker[] found = {null};
        TestSupport.waitFor(() -> {
            // Tags are compared with equals, so an Integer id matches the boxed tag even though
            // they are different objects.
            for (Marker m : map.getMarkers()) if (id.equals(m.getTag())) found[0] = m;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /**
     * Collects, without waiting, every marker currently on the map whose icon came from the given
     * drawable resource.
     */
    static List<Marker> pins(GoogleMap map, int icon) {
        List<Marker> l = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (Integer.valueOf(icon).equals(BitmapDescriptorFactory.sourceOf(m.getIcon()))) l.add(m);
        return l;
    }

    static Bitmap decode(Tile t) {
        // BitmapFactory returns null for bytes it cannot decode, so a caller reading width or
        // pixels then fails with an exception.
        return android.graphics.BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
    }

    /** Draws the screen so the map asks for its tiles, and waits for them. */
    static void drawWithTiles(Activity a, TileOverlay tiles) throws Exception {
        View root = a.getWindow().getDecorView();
        // Drawing the whole window into an off-screen bitmap is what makes the map work out its
        // visible tiles and request them.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Blocks up to 60 seconds for the requested tiles, then runs the looper so their results
        // reach the view.
        tiles.awaitTiles(60000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void shot(Activity a, String name) throws Exception {
        // Advances the paused clock by 100 ms so pending layout runs before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));   // a frame: layout
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Written under target/ relative to the working directory; try-with-resources closes the
        // stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
