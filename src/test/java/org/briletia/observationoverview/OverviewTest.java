/*
 * Tests observation screens and their database queries: the overview's grouping by date, its
 * filter, plus button, date deletion, old observations and drawer entries; ObservationDB's name
 * search; the detail screen's grid row per country; marking for re-upload by time span; xls export
 * with the export-file screen; and restoring a backup. texts flattens a view tree into "text|"
 * pieces, so screens can be checked with plain string asserts. clickDrawer, answerYes, setTime and
 * setDate act on drawers and dialogs, each ending with TestSupport.waitFor on a condition that is
 * already true and a zero timeout.
 */
package org.briletia.observationoverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.ExportFileActivity;
import org.briletia.activities.SelectPortalForUploadActivity;
import org.briletia.activities.UploadActivity;
import org.briletia.classes.Observation;
import org.briletia.database.ObservationDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyImageTextButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The overview, the detail screen, re-upload marks, export and backup/restore, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    private final Context ctx = TestSupport.ctx();
    private ObservationDB db;
    /**
     * Today's date in the format observations are saved under, taken from F.today().
     */
    private final String today = Constants.dateFormatDate.format(F.today());

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.ready();
        db = new ObservationDB(ctx);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Walks the tree depth-first in child order. A TextView yields its text plus "|"; a ViewGroup
     * yields its children's pieces; any other view yields "". Example: a row of TextViews
     * "2024-05-02" and "1 Observation" gives "2024-05-02|1 Observation|".
     */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static void clickDrawer(Activity a, int title) {
        ListView list = a.findViewById(R.id.list_slidermenu);
        // Clicks every drawer row whose flattened text contains the title, not only the first one;
        // getView with a null convertView builds a fresh row view for the check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(a.getString(title))) list.performItemClick(null, i, i);
        }
        TestSupport.waitFor(() -> true, 0);
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
    }

    @Test
    public void overviewGroupsByDateFiltersAddsOneDeletesADateAndShowsTheOld() {
        // Written with commit, which stores the value at once, before the screen is built, so rows
        // show the plus button.
        ctx.getSharedPreferences(Settings.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("show_plus", true).commit();
        Observation tit = TestSupport.saveObservation(1, "2024-05-01", 52.09, 5.12);
        TestSupport.saveObservation(3, "2024-05-01", 52.09, 5.12);
        TestSupport.saveObservation(4, "2024-05-02", 52.09, 5.12);
        // Species 5 on 2024-04-01 is marked uploaded, so it is left out of the overview of new
        // observations.
        db.setUploaded(TestSupport.saveObservation(5, "2024-04-01", 52.09, 5.12).getId());
        ObservationsOverviewActivity a = Robolectric.buildActivity(ObservationsOverviewActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.llMain);
        // Newest date first: one observation on 2024-05-02, then two on 2024-05-01.
        assertTrue(texts(list).startsWith("2024-05-02|1 Observation|2024-05-01|2 Observations|"));

        list.getChildAt(2).performClick(); // opens 2024-05-01
        assertTrue(texts(list).contains("1 Great Tit|") && texts(list).contains("1 Common Blackbird|"));
        a.findViewById(R.id.tvFilter).requestFocus();
        ((TextView) a.findViewById(R.id.tvFilter)).setText("black");
        assertFalse(texts(list).contains("Great Tit"));
        // a search of more than eight spaces is refused with a toast instead of crashing the overview
        ((TextView) a.findViewById(R.id.tvFilter)).setText("a b c d e f g h i j");
        // The text holds 9 spaces, one over the limit of eight.
        assertEquals(a.getString(R.string.NUM_SPACES_MAX_8), ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.tvFilter)).setText("");

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Observation rows carry their observation id as a string tag, and the plus is their
            // last child.
            if (row instanceof ViewGroup && String.valueOf(tit.getId()).equals(row.getTag())) {
                ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1).performClick(); // the plus
                break;
            }
        }
        // The plus raises the tit's number from 1 to 2.
        assertEquals(2, new Observation(ctx, tit.getId()).getNumber());

        list.getChildAt(2).performLongClick(); // the date's context menu: Delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answerYes();
        answerYes();
        // Deleting 2024-05-01 removes its two observations, after which db.count(false) yields 1.
        assertEquals(1, db.count(false));

        clickDrawer(a, R.string.OLD_OBSERVATIONS);
        assertTrue(texts(list).startsWith("2024-04-01|1 Observation|"));
        // The action bar title is OVERVIEW_OLD with a leading space.
        assertEquals(" " + a.getString(R.string.OVERVIEW_OLD), a.getActionBar().getTitle().toString());
        clickDrawer(a, R.string.MARK_FOR_RE_UPLOAD);
        assertEquals(MarkForReUploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.onBackPressed(); // back to the new ones, whose upload entry asks for internet use, then offers the portals
        clickDrawer(a, R.string.UPLOAD);
        // Answers the internet question with RESULT_OK and no data, after which the portal choice
        // opens.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(SelectPortalForUploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchMatchesNamesWordsPrefixesPartsAndWordCombinations() {
        for (int species : new int[]{1, 2, 3, 4}) TestSupport.saveObservation(species, "2024-05-01", 52.09, 5.12);
        // Each pair is a query and the names expected from it, joined by "|" in cursor order;
        // "o'bird", with its apostrophe, must match nothing.
        String[][] cases = {{"tit", "Eurasian Blue Tit|Great Tit|"}, {"great tit", "Great Tit|"}, {"euro", "European Robin|"},
                {"bird", "Common Blackbird|"}, {"eur rob", "European Robin|"}, {"blue t", "Eurasian Blue Tit|"}, {"o'bird", ""}};
        for (String[] c : cases) {
            StringBuilder names = new StringBuilder();
            android.database.Cursor cursor = db.observationsCursor("2024-05-01", false, c[0], 2);
            while (cursor.moveToNext()) names.append(cursor.getString(cursor.getColumnIndexOrThrow("species_name_local"))).append("|");
            cursor.close();
            // The query itself is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], names.toString());
        }
    }

    @Test
    public void detailShowsTheGridOfItsCountryAndItsDrawerActs() {
        // Each case gives a country code, latitude, longitude and the id of the only grid row that
        // should show.
        Object[][] cases = {{"NL", 52.09, 5.12, R.id.trRd}, {"BE", 50.85, 4.35, R.id.trLambert}, {"DE", 52.52, 13.40, R.id.trGaussKrueger}};
        for (Object[] c : cases) {
            Observation o = TestSupport.saveObservation(1, today, (Double) c[1], (Double) c[2]);
            // The country is set after the first save, and the observation is saved again with
            // save(false).
            o.setCountryISO((String) c[0]);
            o.save(false);
            ShowObservationInfoActivity d = Robolectric.buildActivity(ShowObservationInfoActivity.class,
                    new Intent().putExtra("observation_id", o.getId())).setup().get();
            for (int tr : new int[]{R.id.trRd, R.id.trLambert, R.id.trGaussKrueger}) {
                // The matching row is VISIBLE and the other two GONE; the message names country
                // and row id.
                assertEquals(c[0] + " " + tr, tr == (Integer) c[3] ? View.VISIBLE : View.GONE, d.findViewById(tr).getVisibility());
            }
            // The location text must fill a whole TextView of its own, hence the "|" on both
            // sides.
            assertTrue(texts(d.findViewById(R.id.tlInfo)).contains("|" + o.getLocation().toString(ctx, 0, false) + "|"));
        }
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        ShowObservationInfoActivity d = Robolectric.buildActivity(ShowObservationInfoActivity.class,
                new Intent().putExtra("observation_id", o.getId())).setup().get();
        clickDrawer(d, R.string.UPLOAD_OBSERVATION);
        assertEquals(UploadActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        clickDrawer(d, R.string.DELETE_OBSERVATION);
        answerYes();
        assertTrue(d.isFinishing());
        // getObservationId gives 0 once the UUID is gone from the database.
        assertEquals(0, db.getObservationId(o.getUuid()));
    }

    private static void setTime(Activity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
    }

    @Test
    public void markForReUploadTakesTheTimeSpanOfTheDayAndRefusesAReversedOne() {
        Observation in = TestSupport.saveObservation(1, today, 52.09, 5.12);
        Observation late = TestSupport.saveObservation(3, today, 52.09, 5.12);
        // 23:59:00 and 23:59:30 sit on either side of an end time of 23:59, so only the first
        // falls in the span.
        in.setTime("23:59:00");
        late.setTime("23:59:30");
        for (Observation o : new Observation[]{in, late}) {
            o.setUploaded(true);
            o.save(false);
        }
        MarkForReUploadActivity a = Robolectric.buildActivity(MarkForReUploadActivity.class).setup().get();
        setTime(a, R.id.ibTimeUntil, 10, 0);
        // Until is set to 10:00 first, then From to 10:01, a reversed span that OK must refuse.
        setTime(a, R.id.ibTimeFrom, 10, 1);
        a.findViewById(R.id.btOk).performClick();
        assertEquals(a.getString(R.string.END_TIME_BEFORE_START), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // With Until at 23:59, the 23:59:00 observation is in range and the 23:59:30 one is not.
        setTime(a, R.id.ibTimeUntil, 23, 59);
        a.findViewById(R.id.btOk).performClick();
        assertTrue(a.isFinishing());
        Observation marked = new Observation(ctx, in.getId());
        assertFalse(marked.isUploaded());
        assertTrue(marked.getRemarks().contains(a.getString(R.string.MARKED_FOR_RE_UPLOAD)));
        assertTrue(new Observation(ctx, late.getId()).isUploaded());
    }

    @Test
    public void exportWritesTheRangeToXlsAndExportFileShowsAndMailsIt() throws Exception {
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        db.setUploaded(o.getId());
        ExportObservationsActivity a = Robolectric.buildActivity(ExportObservationsActivity.class).setup().get();
        a.findViewById(R.id.btExport).performClick();
        Intent[] next = {null};
        // A one-element array lets the lambda hand the started intent back to the test.
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        assertEquals(ExportFileActivity.class.getName(), next[0].getComponent().getClassName());
        String file = next[0].getStringExtra("filename");
        // Named from the export directory, "export_", the from and till dates and ".xls"; both
        // dates are today here.
        assertEquals(F.getDir(ctx, "export") + "export_" + today + "_" + today + ".xls", file);
        Sheet sheet = Workbook.getWorkbook(new File(file)).getSheet(0);
        // jxl's getCell takes column, then row; row 1 holds the single observation, with the name
        // in column 2 and the latitude in column 14.
        assertEquals("Great Tit", sheet.getCell(2, 1).getContents());
        assertEquals("52.09", sheet.getCell(14, 1).getContents());

        ExportFileActivity e = Robolectric.buildActivity(ExportFileActivity.class, next[0]).setup().get();
        assertEquals(file, ((TextView) e.findViewById(R.id.tvTitle)).getText().toString());
        e.findViewById(R.id.ibShow).performClick();
        Intent show = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        assertEquals("application/vnd.ms-excel", show.getType());
        e.findViewById(R.id.ibMail).performClick();
        // The mail button starts a chooser whose EXTRA_INTENT holds the send intent, carrying one
        // stream attachment.
        Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    public static void setDate(Activity a, int button, int year, int month, int day) {
        a.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 4 is May.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
    }

    @Test
    public void exportRangeIsInclusiveOfUploadedOnesAndAFromAfterTillPullsTillAlong() {
        for (String date : new String[]{"2024-05-01", "2024-05-03", "2024-05-04"}) db.setUploaded(TestSupport.saveObservation(1, date, 52.09, 5.12).getId());
        TestSupport.saveObservation(1, "2024-05-02", 52.09, 5.12);
        // Day, month and year from 1 to 3 May: the uploaded 1 and 3 May count, and the
        // not-uploaded 2 May does not, giving 2 with both ends included.
        assertEquals(2, db.observationsForExport(1, 5, 2024, 3, 5, 2024).getCount());

        ExportObservationsActivity a = Robolectric.buildActivity(ExportObservationsActivity.class).setup().get();
        setDate(a, R.id.dateTill, 2024, 4, 3);
        // A From of 10 May falls after the Till of 3 May, so Till is moved to 10 May as well.
        setDate(a, R.id.dateFrom, 2024, 4, 10);
        // The button shows the month counting from 1 and ends in a space.
        assertEquals("10-5-2024 ", ((MyImageTextButton) a.findViewById(R.id.dateTill)).getText());
        a.findViewById(R.id.btExport).performClick();
        // Nothing is stored on 10 May, so the export ends with the NO_OBSERVATIONS_FOUND toast.
        assertTrue(TestSupport.waitFor(() -> a.getString(R.string.NO_OBSERVATIONS_FOUND).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void backupMadeByTheAppRestoresFromTheOverview() {
        Observation o = TestSupport.saveObservation(1, today, 52.09, 5.12);
        assertTrue(F.encryptedBackup(ctx));
        // the user puts the backup to restore under the name the overview reads
        File made = new File(F.getDir(ctx, "backup")).listFiles((dir, name) -> name.startsWith("wn_"))[0];
        assertTrue(made.renameTo(new File(F.getDir(ctx, "backup") + "wn_backup.zip")));
        // Emptying the database makes the observation's return after the restore proof that the
        // restore ran.
        db.deleteAll(false);
        ObservationsOverviewActivity a = Robolectric.buildActivity(ObservationsOverviewActivity.class).setup().get();
        clickDrawer(a, R.string.RESTORE);
        // The restore runs in the background, so the test polls up to 15 s for the observation to
        // return.
        assertTrue(TestSupport.waitFor(() -> db.observationExists(o.getUuid()), 15000));
        TestSupport.waitFor(() -> a.getString(R.string.RESTORE_READY).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The waitFor result on the line above is ignored, so the toast is asserted here on its
        // own.
        assertEquals(a.getString(R.string.RESTORE_READY), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.findViewById(R.id.llMain)).startsWith(today + "|1 Observation|"));
    }
}
