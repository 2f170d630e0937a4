/*
 * Builds a legacy SQLite file by hand, with a "waarneming" table of observations and a
 * "samenstelling" table of compositions, then starts the conversion from the advanced settings
 * screen. The test checks the result three ways: the toast count, the row count in ObservationDB,
 * and the dates shown in the overview screen. oldRow writes one legacy row with fixed values
 * except uuid, species id, name, date and gender. The screen is reached through
 * SettingsJobsTest.advanced and click, after the local test server has been started and readied in
 * setUp.
 */
package org.briletia.settings;

import static org.briletia.settings.SettingsJobsTest.advanced;
import static org.briletia.settings.SettingsJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.database.ObservationDB;
import org.briletia.observationoverview.ObservationsOverviewActivity;
import org.briletia.observationoverview.OverviewTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConvertOldObservationsTest {

    /**
     * The column order must match the VALUES list in oldRow, and the CREATE TABLE below reuses it,
     * so a column added here needs a value there too.
     */
    private static final String COLUMNS = "uuid,accuracy,activiteitid,zeker,countmethod,datum,embargo,embargodatum,exoot,"
            + "geslacht,country,lat,lon,kleedid,location_name,methodid,month,aantal,vervagen,observer_accuracy,observer_lat,"
            + "observer_lon,bijzonderheden,soortid,soortnaam,soortnaam_ws,tijd,upload,year,hostid,taalid,sessie_id";

    private static void oldRow(SQLiteDatabase db, String uuid, int speciesId, String name, String date, String gender) {
        // The six placeholders bind in order to uuid, datum, geslacht, soortid, soortnaam and
        // tijd; every other column gets a literal, for example year 2011 and month 5.
        db.execSQL("INSERT INTO waarneming (" + COLUMNS + ") VALUES (?,5,0,'J',0,?,'N','','N',?,'NL',52.09,5.12,0,'Dom',0,5,3,"
                + "'N',5,52.09,5.12,'old',?,?,'',?,0,2011,0,2,0)", new Object[]{uuid, date, gender, speciesId, name, "10:00:00"});
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Observations of the older database file "waarneming" are taken over once and listed in the overview. */
    @Test
    public void oldObservationsConvertedAndListed() throws Exception {
        Context ctx = TestSupport.ctx();
        String u1 = "11111111-1111-1111-1111-111111111111", u2 = "22222222-2222-2222-2222-222222222222";
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("waarneming"), null);
        // The columns have no types, which SQLite accepts; the values keep the types they are
        // bound with.
        old.execSQL("CREATE TABLE waarneming (" + COLUMNS + ")");
        old.execSQL("CREATE TABLE samenstelling (uuid,aantal,geslacht,kleedid,activiteitid)");
        oldRow(old, u1, 1, "Koolmees", "2011-05-01", "M");
        // The second row's uuid carries an "x_" prefix and its gender is "onbekend", unlike the
        // first; both rows must still come through, as the count of 2 below shows.
        oldRow(old, "x_" + u2, 3, "Merel", "2011-05-02", "onbekend");
        // Only u1 gets a composition row, so exactly one composition is converted, which the "1 "
        // prefix of the expected toast checks.
        old.execSQL("INSERT INTO samenstelling VALUES (?,2,'V',0,0)", new Object[]{u1});
        old.close();

        SettingsAdvancedActivity adv = advanced().get();
        click(adv, R.string.CONVERT_OLD_OBSERVATIONS);
        // Built from the same string resource as the app uses, so the check holds in any UI
        // language.
        String done = "1 " + ctx.getString(R.string.COMPOSITIONS_CONVERTED);
        // The conversion finishes later; waitFor polls the latest toast for up to 20000 ms.
        assertTrue(TestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000));
        ObservationDB odb = new ObservationDB(ctx);
        assertEquals(2, odb.countObservations());
        click(adv, R.string.CONVERT_OLD_OBSERVATIONS); // a second run adds nothing
        // The condition never holds, so this only lets 1500 ms pass for the second run to finish
        // before counting; the result is ignored.
        TestSupport.waitFor(() -> false, 1500);
        assertEquals(2, odb.countObservations());

        LinearLayout list = Robolectric.buildActivity(ObservationsOverviewActivity.class).setup().get().findViewById(R.id.llMain);
        String shown = OverviewTest.texts(list);
        // The trailing "|" separates the date from the next field in the flattened text; the
        // message argument prints the whole text on failure.
        assertTrue(shown, shown.contains("2011-05-02|") && shown.contains("2011-05-01|"));
    }
}
