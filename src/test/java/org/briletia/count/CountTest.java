/*
 * Checks the count screens. setUp saves seven observations over two region lists, two countries,
 * three dates and one uncertain record. Each test opens the count settings from the start screen,
 * sets filters through count(), and reads the result table back as a list of strings. Expected
 * rows are built from app resources and day(), so they follow the current date and the current
 * resource texts.
 */
package org.briletia.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.classes.Observation;
import org.briletia.observationoverview.OverviewTest;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CountTest {

    /**
     * Today moved by offset days, in the app's date format; day(-7) is a week ago.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return Constants.dateFormatDate.format(c.getTime());
    }

    /**
     * Number and country are set after the observation is saved, so save(false) is called again to
     * store them.
     */
    private static Observation observe(int regionListId, int speciesId, String date, int number, String countryIso) {
        Observation o = TestSupport.saveObservation(regionListId, speciesId, date, 52.09, 5.12);
        o.setNumber(number);
        o.setCountryISO(countryIso);
        o.save(false);
        return o;
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        // Set 102 is loaded as well; the mammal observation below is saved on list 102.
        TestSupport.downloadRegionSet("NL", 102);
        observe(101, 1, day(0), 3, "NL");   // Great Tit
        observe(101, 1, day(0), 2, "NL");
        observe(101, 3, day(0), 1, "BE");   // Blackbird
        observe(102, 101, day(-1), 1, "NL"); // Hedgehog
        observe(101, 37, day(-1), 4, "NL"); // a hybrid
        Observation uncertain = observe(101, 3, day(-1), 5, "NL");
        uncertain.setCertain(false);
        uncertain.save(false);
        // Twenty days back, so the seven-day window never includes it.
        observe(101, 4, day(-20), 1, "NL"); // Robin, before the last 7 days
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Opens the count from the start screen, lets {@code choose} set the filters, and reads the rows of the result. */
    private static List<String> count(Consumer<CountSettingsActivity> choose) throws Exception {
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btTellen).performClick();
        CountSettingsActivity settings = TestSupport.next(start);
        choose.accept(settings);
        settings.findViewById(R.id.btOk).performClick();
        CountObservationsActivity result = TestSupport.next(settings);
        TableLayout table = result.findViewById(R.id.tableLayout1);
        // Waits up to 15 seconds for the table to fill, since the count is built in the
        // background.
        assertTrue(TestSupport.waitFor(() -> table.getChildCount() > 0, 15000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View v = table.getChildAt(i);
            // Children that are not rows are plain TextViews such as headers and dates, kept as
            // their text. Row cells are joined by " | ".
            if (!(v instanceof TableRow)) {
                rows.add(((TextView) v).getText().toString());
                continue;
            }
            TableRow row = (TableRow) v;
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) sb.append(j > 0 ? " | " : "").append(((TextView) row.getChildAt(j)).getText());
            rows.add(sb.toString());
        }
        return rows;
    }

    private static String text(int id) {
        return TestSupport.ctx().getString(id);
    }

    private static String row(int id, int n) {
        return text(id) + " | " + n;
    }

    private static String inCountry(String country, int n) {
        return text(R.string.SPECIES_PLURAL) + " " + text(R.string.IN) + " " + country + " | " + n;
    }

    private static void lastDays(CountSettingsActivity s, int days) {
        ((EditText) s.findViewById(R.id.etDays)).setText(Integer.toString(days));
        s.findViewById(R.id.btDates).performClick();
    }

    private static void select(CountSettingsActivity s, int spinnerId, String item) {
        MySpinner spinner = s.findViewById(spinnerId);
        // Selects the last item matching the text. With no match the spinner is left as it was.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
    }

    @Test
    public void totalsPerDayGroupAndSpeciesOfTheLastWeek() throws Exception {
        // By default the hybrid, the uncertain record and the 20-day-old one are left out. That
        // leaves 4 observations: great tit 3+2 and blackbird 1 today, hedgehog 1 yesterday. The
        // totals are then 3 species, 7 individuals and for birds 5+1=6, and a row such as "5 (2)"
        // means 5 individuals over 2 observations.
        List<String> rows = count(s -> lastDays(s, 7));
        assertEquals(List.of(text(R.string.ALL_SPECIES_GROUPS), F.capitalize(text(R.string.FROM)) + " " + day(-7) + " " + text(R.string.TO) + " " + day(0) + ":",
                text(R.string.TOTAL), row(R.string.OBSERVATIONS, 4), row(R.string.SPECIES_PLURAL, 3),
                inCountry("Belgium", 1), inCountry("Netherlands", 2), row(R.string.NUM_INDIVIDUALS_SEEN, 7),
                day(0), row(R.string.OBSERVATIONS, 3), row(R.string.SPECIES_GROUPS, 1), row(R.string.SPECIES_PLURAL, 2), row(R.string.NUM_INDIVIDUALS_SEEN, 6),
                day(-1), row(R.string.OBSERVATIONS, 1), row(R.string.SPECIES_GROUPS, 1), row(R.string.SPECIES_PLURAL, 1), row(R.string.NUM_INDIVIDUALS_SEEN, 1),
                "Birds", row(R.string.OBSERVATIONS, 3), row(R.string.SPECIES_PLURAL, 2), row(R.string.NUM_INDIVIDUALS_SEEN, 6),
                "1 (1) | Common blackbird", "5 (2) | Great tit",
                "Mammals", row(R.string.OBSERVATIONS, 1), row(R.string.SPECIES_PLURAL, 1), row(R.string.NUM_INDIVIDUALS_SEEN, 1),
                "1 (1) | European hedgehog"), rows);
    }

    @Test
    public void filtersOnGroupCountryAndSpeciesTypesSortedByFamily() throws Exception {
        List<String> rows = count(s -> {
            lastDays(s, 7);
            select(s, R.id.spSpeciesGroup, "Birds");
            select(s, R.id.spCountries, "Netherlands");
            // Clicking the two boxes turns them on here, so the hybrid (4) and the uncertain
            // blackbird (5) join. Within the Netherlands, birds are then 5+5+4=14 over 3 species,
            // and the Belgian blackbird drops out.
            s.findViewById(R.id.cbHybrids).performClick();
            s.findViewById(R.id.cbUncertain).performClick();
            s.findViewById(R.id.rbFam).performClick();
        });
        assertEquals(List.of(inCountry("Netherlands", 3), row(R.string.NUM_INDIVIDUALS_SEEN, 14)), rows.subList(4, 6));
        assertEquals(List.of("5 (2) | Great tit", "5 (1) | Common blackbird", "4 (1) | Greylag x canada goose"),
                rows.subList(rows.size() - 3, rows.size()));
    }

    @Test
    public void anEmptyPeriodSaysSo() throws Exception {
        List<String> rows = count(s -> {
            OverviewTest.setDate(s, R.id.btDateFrom, 2001, 0, 1);
            OverviewTest.setDate(s, R.id.btDateTill, 2001, 0, 31);
        });
        // Row 3 is the first row after the group line, the date-range line and TOTAL, and it shows
        // 0 observations.
        assertEquals(row(R.string.OBSERVATIONS, 0), rows.get(3));
        assertEquals(text(R.string.NO_OBSERVATIONS_FOUND), rows.get(rows.size() - 1));
    }

    /** A from after till pulls till along, and a till before from pulls from back: on screen and on OK. */
    @Test
    public void aDateBeyondTheOtherMovesTheOtherAlong() throws Exception {
        List<String> rows = count(s -> {
            // Months are 0-based: till is 2001-01-31, then from is 2001-02-10, which pulls till
            // along to 02-10.
            OverviewTest.setDate(s, R.id.btDateTill, 2001, 0, 31);
            OverviewTest.setDate(s, R.id.btDateFrom, 2001, 1, 10);
            assertEquals("2001-02-10", ((MyImageTextButton) s.findViewById(R.id.btDateTill)).getText());
            s.findViewById(R.id.btDateTill).performClick();
            assertEquals(10, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
            // Till 2001-02-05 falls before from, so from is pulled back and both ends read
            // 2001-02-05.
            OverviewTest.setDate(s, R.id.btDateTill, 2001, 1, 5);
        });
        assertEquals(F.capitalize(text(R.string.FROM)) + " 2001-02-05 " + text(R.string.TO) + " 2001-02-05:", rows.get(1));
    }
}
