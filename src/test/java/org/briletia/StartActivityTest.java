/*
 * Robolectric tests of the launcher screen. launch builds StartActivity and the start-up screen it
 * starts for a result, then runs the main looper until that screen finishes or starts another
 * screen, and hands any result back. The tests cover the first run, which leads to the wizard,
 * then the counters and the screen each tile opens. They also cover an image shared into the app
 * and the Manual tile's PDF. Each test gets a new portal server before it starts, and the app's
 * static state is reset after it ends.
 */
package org.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.briletia.count.CountSettingsActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.location.GpsPortal;
import org.briletia.location.TracksOverviewActivity;
import org.briletia.observationoverview.ObservationsOverviewActivity;
import org.briletia.settings.SettingsBasicActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * The start-up screen of the latest launch, kept so a test can check what it started next,
     * such as the wizard on a first run.
     */
    private static AboutActivity about;

    /** Starts the launcher and runs the start-up screen it opens until that one finishes. */
    static StartActivity launch(Intent intent) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult splash = shadowOf(start).getNextStartedActivityForResult();
        // Takes the next entry from the plain started-activity queue as well, so later assertions
        // on start see only the starts that follow.
        shadowOf(start).getNextStartedActivity();
        about = Robolectric.buildActivity(AboutActivity.class, splash.intent).setup().get();
        // The splash polls its background checks once a second.
        for (int i = 0; i < 100 && !about.isFinishing() && shadowOf(about).peekNextStartedActivity() == null; i++) {
            TestSupport.waitFor(() -> false, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Only a finished start-up screen has a result to pass back; if it opened another screen
        // instead, start gets none.
        if (about.isFinishing()) {
            shadowOf(start).receiveResult(splash.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
        }
        return start;
    }

    @Test
    public void firstRunOpensWizardThenStartScreenWithTilesAndSharedMedia() {
        StartActivity fresh = launch(new Intent(Intent.ACTION_MAIN));
        // With nothing set up yet, the count stays empty and the start-up screen sends the user on
        // to the wizard.
        assertEquals("", ((TextView) fresh.findViewById(R.id.tvNumberOfObservations)).getText().toString());
        assertEquals(WizardActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        TestSupport.ready();
        TestSupport.saveObservation(1, "2024-05-01", 52.09, 5.12);
        StartActivity start = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("1", ((TextView) start.findViewById(R.id.tvNumberOfObservations)).getText().toString());
        assertEquals("1", ((TextView) start.findViewById(R.id.tvNumberToUpload)).getText().toString());
        Object[][] tiles = {
                {R.id.btAdd, ObservationInputActivity.class}, {R.id.btOverview, ObservationsOverviewActivity.class},
                {R.id.btOmgeving, GpsPortal.class}, {R.id.btSpeech, GpsPortal.class},
                {R.id.btTellen, CountSettingsActivity.class}, {R.id.btTracks, TracksOverviewActivity.class},
                {R.id.btSettings, SettingsBasicActivity.class}, {R.id.btFotoGeluidInfo, SelectSpeciesActivity.class}};
        // Drops the starts made during launch, so each click's target is the next started
        // activity.
        shadowOf(start).clearNextStartedActivities();
        for (Object[] tile : tiles) {
            start.findViewById((Integer) tile[0]).performClick();
            assertEquals(((Class<?>) tile[1]).getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }

        // An image shared into the app opens a new observation holding it.
        Uri photo = Uri.parse("content://media/external/images/1");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        StartActivity shared = launch(share);
        Intent next = shadowOf(shared).getNextStartedActivity();
        assertEquals(ObservationInputActivity.class.getName(), next.getComponent().getClassName());
        // The "mm" extra marks a start from shared media, and the shared URI is the first entry of
        // the static mmStartList.
        assertTrue(next.getBooleanExtra("mm", false));
        assertEquals(photo, StartActivity.mmStartList.get(0));
    }

    /** The Manual tile opens the manual in the user's language (English here) in a PDF viewer. */
    @Test
    public void manualTileShowsThePdf() throws Exception {
        TestSupport.ready();
        StartActivity start = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(start).clearNextStartedActivities();
        start.findViewById(R.id.btManual).performClick();
        Intent view = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        try (java.io.InputStream pdf = start.getContentResolver().openInputStream(view.getData())) {
            // Every PDF file begins with the four ASCII bytes "%PDF".
            assertEquals("%PDF", new String(pdf.readNBytes(4), java.nio.charset.StandardCharsets.US_ASCII));
        }
    }
}
