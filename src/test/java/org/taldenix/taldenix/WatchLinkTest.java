/*
 * Robolectric tests of the phone–watch message link, run by WatchLinkRunner so that both apps'
 * screens live in one application. setUp builds the watch activity and the phone's start screen,
 * then waits for the phone to record a watch ping. Each test then advances time with tick, speaks
 * on the watch through the shadow speech recognizer or sends raw messages with the Wearable
 * message API, and checks the screens' texts, the vibration pattern and the stored observations.
 * The static ping times on StartActivity and TaldeNix are read by both sides and survive from test
 * to test, so setUp zeroes them first.
 */
package org.taldenix.taldenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.classes.Observation;
import org.briletia.database.ObservationDB;
import org.briletia.input.ObservationInputTest;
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
    /**
     * Vibrator patterns start with a delay and then alternate on and off: no delay, then two (or,
     * in THREE, three) 300 ms pulses with 50 ms gaps.
     */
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
        new Settings(ctx).setSpeechLanguageIso("en");
        new Settings(ctx).setPreviousDateCheckedOutdatedRegionSets(new Date()); // no daily check in the background
        shadowOf((android.app.Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The ping times are statics that outlive a test, so they are zeroed before the screens
        // start; the wait below then sees only a ping from this run.
        StartActivity.lastTimeWatchPing = 0;
        TaldeNix.lastTimeWatchPing = 0;
        WatchLink.setWatchInReach(true);
        watch = Robolectric.buildActivity(TaldeNix.class).setup().get();
        start = TestSupport.startScreen();
        // Waits up to 10 s for the first watch ping to reach the phone, then ticks once so that
        // both timers have run.
        TestSupport.waitFor(() -> StartActivity.lastTimeWatchPing > 0, 10000);
        tick();
    }

    @After
    public void tearDown() {
        // Undoes setUp's reach flag and stops the server that setUp started.
        WatchLink.setWatchInReach(false);
        TestSupport.stopServer();
    }

    /** Ten seconds pass: both screens' timers run once, and the phone's ping is answered. */
    private static void tick() {
        long before = System.currentTimeMillis();
        // the answer is told by its wall-clock ms: the one awaited before may carry this very ms, the new one can't
        while (System.currentTimeMillis() == before) Thread.onSpinWait();
        // Robolectric's main-looper clock moves 10 s ahead and runs the timer tasks due in that
        // span; the wait then gives the answer up to 3 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> StartActivity.lastTimeWatchPing > before, 3000);
    }

    private String watchText() {
        return ((TextView) watch.findViewById(R.id.tvMessage)).getText().toString();
    }

    /**
     * Returns the last pattern the shadow vibrator was given; speak treats null as nothing having
     * vibrated in this run.
     */
    private long[] vibration() {
        return shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private void send(String node, String text) {
        // Builds a fresh client per message and never connects it; the text goes to the given node
        // on TaldeNix's path as its bytes in the platform charset.
        GoogleApiClient client = new GoogleApiClient.Builder(ctx).addApi(Wearable.API).build();
        Wearable.MessageApi.sendMessage(client, node, TaldeNix.TALDENIX_MESSAGE_PATH, text.getBytes());
    }

    private boolean vibrated(long[] pattern) {
        // Polls for up to 10 s until the last pattern equals the given one exactly.
        return TestSupport.waitFor(() -> Arrays.equals(pattern, vibration()), 10000);
    }

    /** Taps the watch and speaks; returns the watch's vibration pattern once the phone has answered (null after 10 s without an answer). */
    private long[] speak(String... alternatives) {
        // Tapping the container starts speech input, which creates the recognizer that is fed
        // below.
        watch.findViewById(R.id.container).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        // The alternatives arrive as the recognizer's result list, in the order given.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Returns after the first pattern of any kind, or with null after 10 s if none came.
        TestSupport.waitFor(() -> vibration() != null, 10000);
        return vibration();
    }

    @Test
    public void pingMarksBothSidesConnected() {
        // After setUp's ping, the watch prompts for a tap and the phone shows its monitoring view.
        assertEquals(ctx.getString(R.string.tap_to_enter), watchText());
        assertEquals(View.VISIBLE, start.findViewById(org.briletia.R.id.monitoring).getVisibility());
    }

    @Test
    public void silenceFor35SecondsMarksNotConnected() {
        // Once the watch is out of reach, no more pings arrive.
        WatchLink.setWatchInReach(false);
        // Both sides read the wall clock, which Robolectric doesn't drive: the 35 s go off the last pings.
        StartActivity.lastTimeWatchPing -= 35000;
        TaldeNix.lastTimeWatchPing -= 35000;
        // With both last pings backdated by 35 s, the timers run by this tick find them at least
        // that old.
        tick();
        assertEquals(ctx.getString(R.string.not_connected), watchText());
        assertEquals(View.GONE, start.findViewById(org.briletia.R.id.monitoring).getVisibility());
    }

    @Test
    public void spokenObservationIsSavedAndWatchVibratesTwice() {
        // The spoken "2 great tit" becomes one observation of species 1 with number 2, located at
        // latitude 52.091.
        assertArrayEquals(TWO, speak("2 great tit"));
        Observation o = ObservationInputTest.stored(ctx);
        assertEquals(1, db.countObservations());
        assertEquals(1, o.getSpeciesId());
        assertEquals(2, o.getNumber());
        assertEquals(52.091, o.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void withoutReliableLocationWatchVibratesThreeTimes() {
        // Two extra ticks add 20 more seconds; by the test's name, the location then no longer
        // counts as reliable, so the watch gets three pulses and nothing is stored.
        tick();
        tick();
        assertArrayEquals(THREE, speak("2 great tit"));
        assertEquals(0, db.countObservations());
    }

    @Test
    public void unknownSpeciesGetsNoReply() {
        // No reply means no vibration at all, so speak returns null after its 10 s wait.
        assertNull(speak("2 purple unicorns"));
        assertEquals(0, db.countObservations());
    }

    /** Phone: the first alternative naming a species counts; only PNG_PingB answers a ping. */
    @Test
    public void phoneMessageRules() {
        StartActivity.lastTimeWatchPing = 0;
        // PNG_Ping alone leaves the phone's ping time at 0, as asserted once the observation is
        // stored.
        send(WatchLink.PHONE_NODE, "PNG_Ping");
        // A RES_ message carries an id and then alternatives joined by @; "purple unicorns" names
        // no species, so "2 great tit" is used.
        send(WatchLink.PHONE_NODE, "RES_uuid@purple unicorns@2 great tit");
        assertTrue(vibrated(TWO));
        assertEquals(1, db.countObservations());
        assertEquals(0, StartActivity.lastTimeWatchPing);
        send(WatchLink.PHONE_NODE, "PNG_PingB");
        assertTrue(TestSupport.waitFor(() -> StartActivity.lastTimeWatchPing > 0, 10000));
    }

    /** Watch: any PNG_ is a ping, answered PNG_PingB; only RES_OK itself gives two pulses. */
    @Test
    public void watchMessageRules() {
        StartActivity.lastTimeWatchPing = 0;
        TaldeNix.lastTimeWatchPing = 0;
        // Any PNG_ text counts as a ping for the watch, which records its own ping time and
        // answers with PNG_PingB, and that answer sets the phone's ping time.
        send(WatchLink.WATCH_NODE, "PNG_anything");
        assertTrue(TestSupport.waitFor(() -> StartActivity.lastTimeWatchPing > 0, 10000));
        assertTrue(TaldeNix.lastTimeWatchPing > 0);
        // RES_ok differs from RES_OK in case, so it gives three pulses, not two.
        send(WatchLink.WATCH_NODE, "RES_ok");
        assertTrue(vibrated(THREE));
    }
}
