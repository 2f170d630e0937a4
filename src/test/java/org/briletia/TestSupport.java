package org.briletia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.download.DownloadBasics;
import org.briletia.download.DownloadRegionSetsActivity;
import org.briletia.settings.Settings;
import org.briletia.stub.PortalStub;
import org.briletia.utilities.F;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared test support: the portal stand-in and the app's own paths to a ready state.
 * <pre>
 *   PortalStub stub = TestSupport.startServer();  // in @Before: fresh stand-in, system property briletia.server set
 *                                                  // (and resetAppState() if databases of an earlier test are still open)
 *   TestSupport.stopServer();                      // in @After; also resetAppState()
 *   TestSupport.login(ctx);                        // user tester/secret through Settings.getToken: token, user id, use_wn
 *   TestSupport.downloadBasics();                  // DownloadBasics: languages, species groups, regions, lists, lookups
 *   TestSupport.downloadRegionSet("NL", 101);      // DownloadRegionSetsActivity with only region list 101 ticked
 *                                                  // (NL: 101 birds, 102 mammals; BE: 201, 202), in English
 *   TestSupport.setLocation(52.09, 5.12);          // a fresh (reliable) GPS fix, as MyLocationService stores it
 *   TestSupport.ready();                           // all of the above (NL, 101, Utrecht) after startServer()
 *   TestSupport.saveObservation(1, "2024-05-01", 52.09, 5.12); // species 1 of list 101 saved as the input screen does
 *   TestSupport.startScreen(); TestSupport.next(a); TestSupport.answer(parent, child); // screens joined as the app does
 *   TestSupport.waitFor(() -> cond, 10000);        // runs the main looper while background threads work
 * </pre>
 */
public final class TestSupport {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public static PortalStub stub;

    private TestSupport() {
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static PortalStub startServer() {
        stopStub();
        if (appStateIsStale()) resetAppState();
        forgetFileProviderRoots();
        stub = PortalStub.start(0);
        System.setProperty("briletia.server", stub.baseUrl());
        return stub;
    }

    /**
     * Forgets what the app keeps in static fields across tests of one JVM: the open databases (DbHelper) of an
     * earlier test, the caches filled from them, and Settings objects bound to an earlier test's application.
     */
    public static void resetAppState() {
        try {
            for (Object helper : (Collection<?>) staticField("database.DbHelper.dbHelperInstances").get(null)) {
                ((SQLiteOpenHelper) helper).close();
            }
            // lists the code tests with isEmpty() are emptied, the rest (null-tested) set to null
            String[] emptied = {"database.DbHelper.dbHelperInstances", "classes.LifeStage.LIFESTAGES", "classes.Activity.ACTIVITIES",
                    "classes.Method.METHODS", "classes.StandardActivity.STANDARD_ACTIVITIES", "StartActivity.mmStartList"};
            String[] nulled = {"classes.SpeciesGroup.SPECIES_GROUPS", "classes.Lookup.LOOKUPS", "classes.Language.LANGUAGES",
                    "utilities.F.specialSpeciesList", "classes.Observation.settings", "classes.Lookup.settings",
                    "classes.BaseAttribute.settings", "classes.Species.settings", "classes.RegionSet.settings", "count.CountClass.settings"};
            for (String name : emptied) ((Collection<?>) staticField(name).get(null)).clear();
            for (String name : nulled) staticField(name).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps its roots (files, cache, external dirs) per authority in a static cache; each test has
     * other dirs, so an earlier test's roots make getUriForFile refuse this test's files (F.uriFromFile gives null).
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(String name) throws ReflectiveOperationException {
        int dot = name.lastIndexOf('.');
        Field f = Class.forName("org.briletia." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    public static void stopServer() {
        stopStub();
        resetAppState();
    }

    private static void stopStub() {
        if (stub != null) stub.stop();
        stub = null;
        System.clearProperty("briletia.server");
    }

    /** True when a database the app holds open belongs to an earlier test's application (no stopServer after it). */
    private static boolean appStateIsStale() {
        try {
            for (Object helper : (Collection<?>) staticField("database.DbHelper.dbHelperInstances").get(null)) {
                Field ctx = helper.getClass().getDeclaredField("ctx");
                ctx.setAccessible(true);
                if (ctx.get(helper) != RuntimeEnvironment.getApplication()) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in as the app does off the main thread; returns the token ("" if refused). */
    public static String login(Context ctx) {
        Settings settings = new Settings(ctx);
        settings.setUsernameWn(USER);
        settings.setPasswordWn(F.md5(PASSWORD));
        settings.setUseWn(true);
        String[] token = {""};
        Thread t = new Thread(() -> token[0] = settings.getToken(F.md5(PASSWORD)));
        t.start();
        try {
            t.join(20000);
        } catch (InterruptedException ignored) {
        }
        return token[0];
    }

    public static void downloadBasics() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = true;
            }
        };
        new DownloadBasics(activity).start(true, handler);
        waitFor(() -> done[0], 30000);
    }

    /** Runs the download screen for one region list of a country; returns its "errors" extra. */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> downloadRegionSet(String countryIso, int regionListId) {
        new Settings(ctx()).setCountryInstalledIso(countryIso);
        ActivityController<DownloadRegionSetsActivity> c = Robolectric.buildActivity(DownloadRegionSetsActivity.class,
                new Intent(ctx(), DownloadRegionSetsActivity.class)).setup();
        DownloadRegionSetsActivity a = c.get();
        LinearLayout ll = a.findViewById(R.id.llMain);
        waitFor(() -> ll.getChildCount() > 0, 15000);
        for (int i = 0; i < ll.getChildCount(); i++) {
            CheckBox cb = (CheckBox) ll.getChildAt(i);
            cb.setChecked(F.toIntSafe(cb.getTag()) == regionListId);
        }
        a.findViewById(R.id.btOk).performClick();
        waitFor(a::isFinishing, 30000);
        return (ArrayList<String>) a.getIntent().getSerializableExtra("errors");
    }

    /** A fix of 5 m stored now (Coordinate.isReliable), and fed to the GPS provider too. */
    public static void setLocation(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new Settings(app).setGpsLocation(new Coordinate(lat, lon, 5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    public static void ready() {
        login(ctx());
        downloadBasics();
        downloadRegionSet("NL", 101);
        setLocation(52.091, 5.122);
    }

    /** Saves an observation of a species of region list 101 (English) as the input screen does; returns it. */
    public static Observation saveObservation(int speciesId, String date, double lat, double lon) {
        return saveObservation(101, speciesId, date, lat, lon);
    }

    /** The same for a species of another downloaded region list (English). */
    public static Observation saveObservation(int regionListId, int speciesId, String date, double lat, double lon) {
        RegionSet rs = RegionSet.getRegionSetByHash(ctx(), RegionSet.hash(regionListId, "en"));
        Species species = Species.getSingleSpecies(ctx(), rs, speciesId);
        Observation o = new Observation(ctx(), 0);
        o.setRegionSetHash(rs.getHash());
        o.setSpeciesId(speciesId);
        o.setSpeciesNameLocal(species.getNameLocal());
        o.setSpeciesNameSci(species.getNameScientific());
        o.setLocation(new Coordinate(lat, lon, 5));
        o.setObserverLocation(new Coordinate(lat, lon, 5));
        o.setDate(date);
        o.save(true);
        return o;
    }

    /** The start screen after the start-up screen answered OK (as after a finished first run). */
    public static StartActivity startScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent splash = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(splash, Activity.RESULT_OK, null);
        shadowOf(start).clearNextStartedActivities();
        return start;
    }

    /** Opens the screen that {@code from} started last, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Hands the result {@code child} set back to {@code parent}, which started it for a result. */
    public static void answer(Activity parent, Activity child) {
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Idles the main looper until cond holds or ms pass; returns cond. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
