/*
 * Robolectric checks of input rules that need no server: parsing of gender codes, names and other
 * values; name sanitizing; the number slider's range and steps; and the date screen's refusal of
 * future dates. Each test builds its own screen or value from the application context, so the
 * tests do not depend on one another.
 */
package org.briletia.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.briletia.R;
import org.briletia.classes.Diacritics;
import org.briletia.classes.Gender;
import org.briletia.classes.Observation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    /**
     * The plain application context from RuntimeEnvironment is used, since no test here touches
     * the stub server.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void genderTakesCodesNamesAndOldValues() {
        // Codes are matched regardless of case, and full names map to the same abbreviation.
        assertEquals("M", new Gender(ctx, "m").getGenderAbbreviation());
        assertEquals("F", new Gender(ctx, "Female").getGenderAbbreviation());
        assertEquals("Male", new Gender(ctx, "M").toString());
        // An empty string, "onbekend" and "U" are all read as unknown.
        for (String unknown : new String[]{"", "onbekend", "U"}) {
            assertTrue(unknown, new Gender(ctx, unknown).isUnknown());
        }
        assertEquals(new Gender(ctx, "Male"), new Gender(ctx, "M"));
        assertNotEquals(new Gender(ctx, "M"), new Gender(ctx, "F"));
    }

    @Test
    public void sanitizedNameDropsAccentsAndCase() {
        // Accents are dropped and the text is lowercased. The double space before "cou" becomes a
        // single one, and "ß" becomes "ss".
        assertEquals("grebe a cou noir", Diacritics.getSanitizedName(ctx, "Grèbe à  cou Noir"));
        assertEquals("strasse", Diacritics.getSanitizedName(ctx, "Straße"));
    }

    /** The number slider keeps 1..1000 and its log scale rounds to tens and hundreds. */
    @Test
    public void numberSliderClampsAndSteps() {
        // The starting value "34" is shown as "30", rounded to tens as the slider's steps allow.
        NumberSliderActivity slider = Robolectric.buildActivity(NumberSliderActivity.class,
                new Intent().putExtra("number", "34")).setup().get();
        EditText number = slider.findViewById(R.id.btNumber);
        assertEquals("30", number.getText().toString());
        ((SeekBar) slider.findViewById(R.id.sbNumber)).setProgress(250);
        assertEquals("300", number.getText().toString());
        number.setText("1");
        // Minus at 1 stays at 1, the lower end of the range.
        slider.findViewById(R.id.btMinus).performClick();
        assertEquals("1", number.getText().toString());
        number.setText("400");
        // A long press on plus from 400 ends at 1000, the upper end.
        slider.findViewById(R.id.btPlus).performLongClick();
        assertEquals("1000", number.getText().toString());
        slider.findViewById(R.id.btOk).performClick();
        // The result carries the number as a string extra, not as an int.
        assertEquals("1000", shadowOf(slider).getResultIntent().getStringExtra("number"));
    }

    @Test
    public void futureDateIsRefused() {
        Observation observation = new Observation(ctx, 0);
        observation.setDate("2020-05-01");
        observation.setTime("10:00:00");
        DateTimeActivity dateTime = Robolectric.buildActivity(DateTimeActivity.class,
                new Intent().putExtra("observation", observation)).setup().get();
        dateTime.findViewById(R.id.btDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1 of next year always lies in the future, so OK on the picker brings up the
        // refusal toast.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted to the main looper, so the looper is idled before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.DATE_IN_FUTURE_NOT_ALLOWED), ShadowToast.getTextOfLatestToast());

        // The picker counts months from 0, so month 2 is March, which gives "2021-03-04".
        picker.updateDate(2021, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        dateTime.findViewById(R.id.btOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dateTime).getResultCode());
        Observation result = shadowOf(dateTime).getResultIntent().getParcelableExtra("observation");
        assertEquals("2021-03-04", result.getDate());
    }
}
