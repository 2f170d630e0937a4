package org.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.briletia.count.CountSettingsActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.location.GpsPortal;
import org.briletia.location.TracksOverviewActivity;
import org.briletia.observationoverview.ObservationsOverviewActivity;
import org.briletia.settings.SettingsBasicActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the launcher and lets the start-up screen answer as after a finished first run. */
    private StartActivity startPastSplash(Intent intent) {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        StartActivity start = controller.get();
        ShadowActivity.IntentForResult splash = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), splash.intent.getComponent().getClassName());
        shadowOf(start).receiveResult(splash.intent, Activity.RESULT_OK, null);
        return start;
    }

    @Test
    public void eachTileOpensItsScreen() {
        StartActivity start = startPastSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals("0", ((TextView) start.findViewById(R.id.tvNumberOfObservations)).getText().toString());
        Object[][] tiles = {
                {R.id.btAdd, ObservationInputActivity.class}, {R.id.btOverview, ObservationsOverviewActivity.class},
                {R.id.btOmgeving, GpsPortal.class}, {R.id.btSpeech, GpsPortal.class},
                {R.id.btTellen, CountSettingsActivity.class}, {R.id.btTracks, TracksOverviewActivity.class},
                {R.id.btSettings, SettingsBasicActivity.class}, {R.id.btFotoGeluidInfo, SelectSpeciesActivity.class}};
        shadowOf(start).clearNextStartedActivities();
        for (Object[] tile : tiles) {
            start.findViewById((Integer) tile[0]).performClick();
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void sharedImageOpensNewObservationWithIt() {
        Uri photo = Uri.parse("content://media/external/images/1");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        StartActivity start = startPastSplash(share);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ObservationInputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("mm", false));
        assertEquals(photo, StartActivity.mmStartList.get(0));
    }
}
