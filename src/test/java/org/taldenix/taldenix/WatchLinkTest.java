package org.taldenix.taldenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.classes.Observation;
import org.briletia.database.ObservationDB;
import org.briletia.settings.Settings;
import org.briletia.stub.WatchLink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Phone (start screen, ListenerService) and watch (TaldeNix, its ListenerService) joined by the message link. */
@RunWith(WatchLinkRunner.class)
public class WatchLinkTest {
    private static final long[] TWO = {0, 300, 50, 300};
    private static final long[] THREE = {0, 300, 50, 300, 50, 300};
    private final Context ctx = TestSupport.ctx();
    private ObservationDB db;
    private StartActivity start;
    private TaldeNix watch;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        db = new ObservationDB(ctx);
        org.robolectric.shadows.ShadowLog.stream = System.out; System.out.println("=== TEST START");
        new Settings(ctx).setSpeechLanguageIso("en");
        ComponentName asr = new ComponentName("org.example.asr", "org.example.asr.RecognizerService");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(asr, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf((android.app.Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartActivity.lastTimeWatchPing = 0;
        TaldeNix.lastTimeWatchPing = 0;
        WatchLink.setWatchInReach(true);
        start = TestSupport.startScreen();
        watch = Robolectric.buildActivity(TaldeNix.class).setup().get();
        TestSupport.waitFor(() -> StartActivity.lastTimeWatchPing > 0, 10000);
        tick();
    }

    @After
    public void tearDown() {
        WatchLink.setWatchInReach(false);
        TestSupport.stopServer();
    }

    /** Ten seconds pass: both screens' timers run once. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> true, 300);
    }

    private String watchText() {
        return ((TextView) watch.findViewById(R.id.tvMessage)).getText().toString();
    }

    private long[] vibration() {
        return shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    /** Taps the watch and speaks; returns the watch's vibration pattern once the phone has answered. */
    private long[] speak(String... alternatives) {
        watch.findViewById(R.id.container).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        TestSupport.waitFor(() -> vibration() != null, 10000);
        return vibration();
    }

    @Test
    public void pingMarksBothSidesConnected() {
        assertEquals(ctx.getString(R.string.tap_to_enter), watchText());
        assertEquals(View.VISIBLE, start.findViewById(org.briletia.R.id.monitoring).getVisibility());
    }

    @Test
    public void silenceFor35SecondsMarksNotConnected() {
        WatchLink.setWatchInReach(false);
        // Both sides read the wall clock, which Robolectric doesn't drive: the 35 s go off the last pings.
        StartActivity.lastTimeWatchPing -= 35000;
        TaldeNix.lastTimeWatchPing -= 35000;
        tick();
        assertEquals(ctx.getString(R.string.not_connected), watchText());
        assertEquals(View.GONE, start.findViewById(org.briletia.R.id.monitoring).getVisibility());
    }

    @Test
    public void spokenObservationIsSavedAndWatchVibratesTwice() {
        assertArrayEquals(TWO, speak("2 great tit"));
        Cursor c = db.observationsCursor(false, true);
        c.moveToFirst();
        Observation o = db.getObservation(c.getInt(c.getColumnIndexOrThrow("_id")));
        c.close();
        assertEquals(1, db.countObservations());
        assertEquals(1, o.getSpeciesId());
        assertEquals(2, o.getNumber());
        assertEquals(52.091, o.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void withoutReliableLocationWatchVibratesThreeTimes() {
        tick();
        tick();
        assertArrayEquals(THREE, speak("2 great tit"));
        assertEquals(0, db.countObservations());
    }

    @Test
    public void unknownSpeciesWatchVibratesThreeTimes() {
        assertArrayEquals(THREE, speak("2 purple unicorns"));
        assertEquals(0, db.countObservations());
    }
}
