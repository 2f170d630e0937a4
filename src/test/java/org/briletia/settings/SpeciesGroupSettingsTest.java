/*
 * Drives the species group settings end to end against the test server. It goes from the start
 * screen through the basic settings to the bird group's preferences, then into observation input
 * to check that the species picker and a new observation follow those preferences. A second test
 * stores group defaults that belong to another group and checks that starting the app moves them
 * once to the matching entry of the right group.
 */
package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Species;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.ObservationInputTest;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.views.MySpinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpeciesGroupSettingsTest {

    private final Context ctx = TestSupport.ctx();

    /**
     * Each test gets a running test server and a ready app state, and tearDown stops the server
     * again.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Birds: scientific name first and "singing" as default; the picker and a new observation follow. */
    @Test
    public void groupSettingsFollowedByPickerAndNewObservation() throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btSettings).performClick();
        SettingsBasicActivity basic = TestSupport.next(start);
        basic.findViewById(R.id.btSpeciesGroupSettings).performClick();
        SelectOptionActivity groups = TestSupport.next(basic);
        ViewGroup options = groups.findViewById(R.id.llMain);
        // Options are told apart by their tag, and the one ending in _Birds is clicked. answer
        // then hands the picker's result back to the settings screen, which opens that group's
        // preferences.
        for (int i = 0; i < options.getChildCount(); i++)
            if (options.getChildAt(i).getTag().toString().endsWith("_Birds")) options.getChildAt(i).performClick();
        TestSupport.answer(basic, groups);
        SpeciesGroupSettings birds = TestSupport.next(basic);
        ((ListPreference) birds.findPreference("1_" + ctx.getString(R.string.name_key))).setValue("4");
        ListPreference activity = (ListPreference) birds.findPreference("1_" + ctx.getString(R.string.default_activity_key));
        activity.setValue("4");
        assertEquals("singing", activity.getSummary().toString());

        ObservationInputActivity input = ObservationInputTest.openInput();
        input.findViewById(R.id.btSpecies).performClick();
        SelectSpeciesActivity select = TestSupport.next(input);
        ((EditText) select.findViewById(R.id.tvFilter)).setText("robin");
        // Runs main-looper tasks posted up to 600 ms ahead, so the typed filter can act before the
        // list is searched.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView list = select.findViewById(R.id.specieslist);
        // A one-element array is used because the lambda may only capture an effectively final
        // local. It receives the row of European Robin and is polled for up to 5000 ms.
        int[] at = {-1};
        assertTrue(TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++)
                if ("European Robin".equals(((Species) list.getItemAtPosition(i)).getNameLocal())) at[0] = i;
            return at[0] >= 0;
        }, 5000));
        // The row view is built from the adapter to read which name sits in which slot: the
        // scientific name in the first and the local name in the second.
        View row = list.getAdapter().getView(at[0], null, list);
        assertEquals("Erithacus rubecula", ((TextView) row.findViewById(R.id.species_name_1)).getText().toString());
        assertEquals("European Robin", ((TextView) row.findViewById(R.id.species_name_2)).getText().toString());
        list.performItemClick(null, at[0], 0);
        TestSupport.answer(input, select);
        // The spinner starts on the group default chosen above, and saving stores its id, 4, the
        // same value the preference was given.
        assertEquals("singing", ((MySpinner) input.findViewById(R.id.spActivity)).getSelectedItem());
        input.findViewById(R.id.btSave).performClick();
        assertEquals(4, ObservationInputTest.stored(ctx).getActivityId());
    }

    /** On the first start a group default naming another group's entry moves to the same name in its own group, once. */
    @Test
    public void defaultsOfAnotherGroupFixedOnceAtStart() {
        Settings settings = new Settings(ctx);
        settings.setDefaultActivityId(2, 2);   // birds' "foraging" stored for mammals
        settings.setDefaultLifeStageId(2, 1);  // birds' "adult"
        settings.setDefaultMethodId(1, 1);     // birds' own "seen" stays
        // Opening the start screen runs the fix. Group 2's activity 2 becomes 21 and its life
        // stage 1 becomes 10, while the birds' own method 1 is left alone.
        TestSupport.startScreen();
        assertEquals(21, settings.getDefaultActivityId(2));
        assertEquals(10, settings.getDefaultLifeStageId(2));
        assertEquals(1, settings.getDefaultMethodId(1));
        // Storing the other group's value again and restarting leaves it at 2, so the fix happens
        // only once.
        settings.setDefaultActivityId(2, 2);
        TestSupport.startScreen();
        assertEquals(2, settings.getDefaultActivityId(2));
    }
}
