/*
 * Tests the screen that offers today's species as choices: two observations today and one from the
 * day before should yield exactly two radio buttons. Clicking one finishes the screen with
 * RESULT_OK and hands back that species' id and region-set hash. Each test runs against a
 * TestSupport server started and stopped around it.
 */
package org.briletia.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Date;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.classes.RegionSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MostRecentSpeciesTest {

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
    public void todaysSpeciesAreOfferedAndThePickIsHandedBack() {
        String today = Constants.dateFormatDate.format(new Date());
        TestSupport.saveObservation(1, today, 52.09, 5.12);
        TestSupport.saveObservation(3, today, 52.09, 5.12);
        // 86400000 ms is one day, so this species-4 observation falls on yesterday and must not be
        // offered.
        TestSupport.saveObservation(4, Constants.dateFormatDate.format(new Date(System.currentTimeMillis() - 86400000L)), 52.09, 5.12);
        MostRecentSpeciesActivity recent = Robolectric.buildActivity(MostRecentSpeciesActivity.class,
                new Intent(TestSupport.ctx(), MostRecentSpeciesActivity.class)).setup().get();
        RadioGroup species = recent.findViewById(R.id.rgMain);
        assertEquals(2, species.getChildCount());
        RadioButton blackbird = (RadioButton) species.getChildAt(0);
        // The order of the two buttons is not fixed, so the blackbird is found by its label.
        if (!blackbird.getText().toString().startsWith("Common Blackbird")) blackbird = (RadioButton) species.getChildAt(1);
        assertEquals("Common Blackbird, unknown", blackbird.getText().toString()); // species, activity
        blackbird.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
        Intent pick = shadowOf(recent).getResultIntent();
        // The blackbird is the species saved with id 3, so its id comes back in the result.
        assertEquals(3, pick.getIntExtra("species_id", 0));
        assertEquals(RegionSet.hash(101, "en"), pick.getStringExtra("region_set_hash"));
    }
}
