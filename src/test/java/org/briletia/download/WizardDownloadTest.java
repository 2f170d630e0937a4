/*
 * Runs single wizard phases by starting WizardActivity with the "fase" extra. It feeds results
 * back with Robolectric's receiveResult, as if the started screen had returned. setUp and tearDown
 * start and stop the stub server around each test.
 */
package org.briletia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.WizardActivity;
import org.briletia.database.RegionDB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run wizard's region set step, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardDownloadTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static WizardActivity phase(int fase) {
        // The "fase" extra picks the step: 7 is the region set step and 3 the country step.
        Intent i = new Intent(TestSupport.ctx(), WizardActivity.class).putExtra("fase", fase);
        return Robolectric.buildActivity(WizardActivity.class, i).setup().get();
    }

    @Test
    public void regionSetStep() {
        TestSupport.login(TestSupport.ctx());
        TestSupport.downloadBasics();
        WizardActivity w7 = phase(7);
        assertEquals(w7.getString(R.string.APP_NAME), w7.getTitle().toString());   // a short title bar
        Intent regionSets = shadowOf(w7).getNextStartedActivity();
        assertTrue(regionSets.getBooleanExtra("from_wizard", false));
        // The set is downloaded directly instead of through the started screen, and RESULT_OK is
        // then handed back to the wizard.
        assertTrue(TestSupport.downloadRegionSet("NL", 102).isEmpty());
        shadowOf(w7).receiveResult(regionSets, Activity.RESULT_OK, null);
        assertTrue(w7.isFinishing());
        // 32 is the species count in the stub's set 102.
        assertEquals(32, new RegionDB(w7).countSpecies());
    }

    /** With the country lookup server unreachable, the country step still closes instead of hanging. */
    @Test
    public void countryStepFinishesWhenTheLookupFails() {
        WizardActivity w3 = phase(3);
        // The stub is stopped before the result comes back, so the country lookup fails.
        TestSupport.stub.stop();
        shadowOf(w3).receiveResult(shadowOf(w3).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(TestSupport.waitFor(w3::isFinishing, 10000));
    }
}
