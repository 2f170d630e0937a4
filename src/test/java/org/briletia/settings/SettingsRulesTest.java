/*
 * Checks three settings rules by writing raw values into the same preferences file that Settings
 * reads, then reading them back through Settings, Observation or a dialog. The rules are an
 * embargo period that becomes a date on a new observation, a start screen derived from an older
 * boolean, and a yes/no question whose answer is kept only when the user ticks remember.
 */
package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.util.Calendar;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.YesNoRememberDialog;
import org.briletia.classes.Observation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * These fields are created along with the test instance, which is before setUp resets the app
     * state. prefs opens the file named by Settings.SETTINGS, so the raw writes below are what
     * Settings and Observation see.
     */
    private final Context ctx = TestSupport.ctx();
    private final Settings settings = new Settings(ctx);
    private final SharedPreferences prefs = ctx.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @Test
    public void embargoPeriodGivesDate() {
        // Period "3" gives a date one year after today in the date-only format. After that, an
        // embargo date set explicitly wins over period "99".
        prefs.edit().putString("embargo_period", "3").commit();
        Calendar inAYear = Calendar.getInstance();
        inAYear.add(Calendar.YEAR, 1);
        assertEquals(Constants.dateFormatDate.format(inAYear.getTime()), new Observation(ctx, 0).getEmbargoDate());
        prefs.edit().putString("embargo_period", "99").commit();
        settings.setEmbargoDate("2031-02-03");
        assertEquals("2031-02-03", new Observation(ctx, 0).getEmbargoDate());
    }

    @Test
    public void startScreenDerivedOnce() {
        // Once goto_input has given START_INPUT, clearing it changes nothing. Only an explicit
        // start value, here "3", moves the start screen to START_SPEECH.
        prefs.edit().putBoolean("goto_input", true).commit();
        assertEquals(Constants.START_INPUT, settings.getStartScreen());
        prefs.edit().putBoolean("goto_input", false).commit();
        assertEquals(Constants.START_INPUT, settings.getStartScreen());
        prefs.edit().putString("start", "3").commit();
        assertEquals(Constants.START_SPEECH, settings.getStartScreen());
    }

    /** The question asked while the setting is "ask": only a ticked "remember" stores the answer. */
    @Test
    public void yesNoRememberStoresOnlyWhenTicked() {
        // The intent names the question's text and the settings key that a remembered answer is
        // written to; an untouched key reads back as null.
        Intent ask = new Intent().putExtra("text_id", R.string.GET_DATA_FROM_PHOTO)
                .putExtra("settings_key", R.string.get_data_from_photo_key);
        YesNoRememberDialog d = Robolectric.buildActivity(YesNoRememberDialog.class, ask).setup().get();
        d.findViewById(R.id.btNo).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        assertNull(settings.getBooleanSetting(R.string.get_data_from_photo_key));
        d = Robolectric.buildActivity(YesNoRememberDialog.class, ask).setup().get();
        ((CheckBox) d.findViewById(R.id.cbRemember)).setChecked(true);
        d.findViewById(R.id.btYes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(true, settings.getBooleanSetting(R.string.get_data_from_photo_key));
    }
}
