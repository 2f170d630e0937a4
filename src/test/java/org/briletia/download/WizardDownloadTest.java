package org.briletia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.WizardActivity;
import org.briletia.classes.Language;
import org.briletia.database.RegionDB;
import org.briletia.settings.LoginDataActivity;
import org.briletia.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run wizard's login, basic data and region set steps, against the portal stand-in. */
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
        Intent i = new Intent(TestSupport.ctx(), WizardActivity.class).putExtra("fase", fase);
        return Robolectric.buildActivity(WizardActivity.class, i).setup().get();
    }

    @Test
    public void loginBasicDataAndRegionSets() {
        WizardActivity w = phase(4);
        Intent login = shadowOf(w).getNextStartedActivity();
        assertEquals(LoginDataActivity.class.getName(), login.getComponent().getClassName());
        LoginDataActivity l = Robolectric.buildActivity(LoginDataActivity.class, login).setup().get();
        ((EditText) l.findViewById(R.id.etUsernameWaarnemingObservation)).setText(TestSupport.USER);
        ((EditText) l.findViewById(R.id.etPasswordWaarnemingObservation)).setText(TestSupport.PASSWORD);
        l.findViewById(R.id.btLogin).performClick();
        assertTrue(TestSupport.waitFor(l::isFinishing, 20000));
        shadowOf(w).receiveResult(login, shadowOf(l).getResultCode(), null);
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertTrue(new Settings(w).getUseWn());

        WizardActivity w5 = phase(5);
        assertTrue(TestSupport.waitFor(w5::isFinishing, 30000));
        assertEquals(3, Language.getLanguageNames(w5).size());

        WizardActivity w7 = phase(7);
        Intent regionSets = shadowOf(w7).getNextStartedActivity();
        assertTrue(regionSets.getBooleanExtra("from_wizard", false));
        assertTrue(TestSupport.downloadRegionSet("NL", 102).isEmpty());
        shadowOf(w7).receiveResult(regionSets, Activity.RESULT_OK, null);
        assertTrue(w7.isFinishing());
        assertEquals(32, new RegionDB(w7).countSpecies());
    }
}
