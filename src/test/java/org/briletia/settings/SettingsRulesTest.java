package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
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

    private final Context ctx = TestSupport.ctx();
    private final Settings settings = new Settings(ctx);
    private final SharedPreferences prefs = ctx.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    /** On a fresh install every list of the advanced screen holds one of its own values, and the getters agree. */
    @Test
    public void defaultsAreListValues() {
        PreferenceScreen screen = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (!(screen.getPreference(i) instanceof ListPreference)) continue;
            ListPreference p = (ListPreference) screen.getPreference(i);
            // the start screen is derived on first use (see startScreenDerivedOnce)
            assertTrue(p.getKey(), p.getKey().equals("start") || p.getEntry() != null);
        }
        assertEquals(0, settings.getGrid());
        assertEquals("dg", settings.getLatlongNotation());
        assertEquals(4, settings.getMaxRarity(1));
        assertEquals(1, settings.getSpeciesDisplayFormat(1));
        assertEquals(100, settings.getResizeFactor());
        assertEquals(100, settings.getMaxDeviation());
        assertEquals(1, settings.getEnvSort());
        assertFalse(settings.darkThemeSelected());
        assertTrue(settings.getDoSpeciesGroupSettingsCheck());
        assertFalse(new Observation(ctx, 0).hasEmbargo());
    }

    @Test
    public void embargoPeriodGivesDate() {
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
        prefs.edit().putBoolean("goto_input", true).commit();
        assertEquals(Constants.START_INPUT, settings.getStartScreen());
        prefs.edit().putBoolean("goto_input", false).commit();
        assertEquals(Constants.START_INPUT, settings.getStartScreen());
        prefs.edit().putString("start", "3").commit();
        assertEquals(Constants.START_SPEECH, settings.getStartScreen());
    }

    @Test
    public void perGroupKeys() {
        settings.setSpeciesDisplayFormat(3, 2);
        assertEquals("2", prefs.getString("3_name", null));
        assertEquals(2, settings.getFirstNameToDisplay(3));
        assertEquals(1, settings.getFirstNameToDisplay(5));
        settings.toggleFirstSpeciesNameLocalOrScientific(3);
        assertEquals(1, settings.getSpeciesDisplayFormat(3));
        settings.setSpeciesDisplayFormat(3, 3);
        assertTrue(settings.alsoShowSecondSpeciesName(3));

        settings.setUseExotic(0, false);
        settings.setUseExotic(7, false);
        assertTrue(settings.useExotic(0));
        assertFalse(settings.useExotic(7));
        assertTrue(settings.useExotic(8));

        prefs.edit().putString("7_rarity", "2").commit();
        assertEquals(2, settings.getMaxRarity(7));
        assertEquals(1, settings.getDefaultCountMethodId(7));
        assertEquals(0, settings.getDefaultActivityId(7));
        assertFalse(settings.speciesGroupsAlreadySet());
        settings.setDefaultActivityId(7, 4);
        assertTrue(settings.speciesGroupsAlreadySet());

        settings.setCountryInstalledIso("es");
        assertEquals(4, settings.getSpeciesDisplayFormat(9));
    }

    @Test
    public void triStateSetting() {
        int key = R.string.get_data_from_photo_key;
        assertNull(settings.getBooleanSetting(key));
        settings.setBooleanSetting(key, false);
        assertEquals(false, settings.getBooleanSetting(key));
        settings.setBooleanSetting(key, null);
        assertEquals("null", prefs.getString("get_data_from_photo", ""));
        assertNull(settings.getBooleanSetting(key));
        prefs.edit().putString("get_data_from_photo", "maybe").commit();
        assertNull(settings.getBooleanSetting(key));
    }

    /** The question asked while the setting is "ask": only a ticked "remember" stores the answer. */
    @Test
    public void yesNoRememberStoresOnlyWhenTicked() {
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
