/*
 * Exercises region set jobs through their screens. setUp logs in, downloads the basic data and NL
 * sets 101 and 102 from the stub, so each test starts with two non-general sets. The tests cover
 * species search in the picker, finding and re-downloading an outdated set, deleting a set,
 * reordering lists by dragging, and combining lists. sets() and search() read back the local state
 * after a screen has acted.
 */
package org.briletia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.DeleteRegionSetsActivity;
import org.briletia.activities.OutdatedRegionSetsActivity;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.database.RegionDB;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.settings.CombinedGroupRegionListActivity;
import org.briletia.settings.Settings;
import org.briletia.settings.SortRegionLists;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Region set jobs from their screens, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.login(TestSupport.ctx());
        TestSupport.downloadBasics();
        // An empty result from the download is taken as success here.
        assertTrue(TestSupport.downloadRegionSet("NL", 101).isEmpty());
        TestSupport.downloadRegionSet("NL", 102);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static ArrayList<RegionSet> sets() {
        ArrayList<RegionSet> out = new ArrayList<>();
        // The general list is skipped, so after setUp this holds the two downloaded sets.
        for (RegionSet rs : RegionSet.getRegionSets(TestSupport.ctx())) if (!rs.isGeneralList()) out.add(rs);
        return out;
    }

    private static ArrayList<Species> search(RegionSet rs, String text) {
        // Integer.MAX_VALUE as the limit, so no match is cut off.
        return new RegionDB(TestSupport.ctx()).getSpeciesList(rs, text, Integer.MAX_VALUE);
    }

    @Test
    public void downloadedSpeciesFoundInPicker() {
        SelectSpeciesActivity a = Robolectric.buildActivity(SelectSpeciesActivity.class,
                new Intent(TestSupport.ctx(), SelectSpeciesActivity.class).putExtra("region_set_hash", RegionSet.hash(101, "en"))).setup().get();
        ((EditText) a.findViewById(R.id.tvFilter)).setText("robin");
        // Moves the main looper clock on two seconds, so work the filter posted with a delay gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = a.findViewById(R.id.specieslist);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Species) list.getAdapter().getItem(i)).getNameLocal());
        assertTrue(names.contains("European Robin"));
    }

    @Test
    public void outdatedSetSeenAndDownloadedAgain() throws Exception {
        // Renaming species 4 in the stub changes its data, so the check that follows reports set
        // 101 as outdated.
        TestSupport.stub.setSpeciesRename(4, "en", "Robin Redbreast");
        // The check runs on its own thread and is joined, keeping its network calls off the main
        // thread.
        Thread t = new Thread(() -> OutdatedRegionSetsActivity.checkForOutdatedRegionSets(TestSupport.ctx()));
        t.start();
        t.join();
        Settings settings = new Settings(TestSupport.ctx());
        assertEquals(Collections.singletonList(101), settings.getOutdatedRegionSetIds());

        OutdatedRegionSetsActivity a = Robolectric.buildActivity(OutdatedRegionSetsActivity.class).setup().get();
        assertEquals(1, ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount());
        a.findViewById(R.id.btDownload).performClick();
        // The screen finishing marks the end of the download, within 20 seconds.
        assertTrue(TestSupport.waitFor(a::isFinishing, 20000));
        assertTrue(settings.getOutdatedRegionSetIds().isEmpty());
        // The new name is now found in the first set, so the set was downloaded again.
        assertEquals(1, search(sets().get(0), "Redbreast").size());
    }

    @Test
    public void deleteRegionSet() {
        DeleteRegionSetsActivity a = Robolectric.buildActivity(DeleteRegionSetsActivity.class).setup().get();
        LinearLayout ll = a.findViewById(R.id.llMain);
        // One checkbox per downloaded set. Ticking the first and deleting leaves one set and one
        // box.
        assertEquals(2, ll.getChildCount());
        ((CheckBox) ll.getChildAt(0)).setChecked(true);
        a.findViewById(R.id.btDelete).performClick();
        assertEquals(1, sets().size());
        assertEquals(1, ll.getChildCount());
    }

    @Test
    public void sortRegionListsByDragging() {
        ArrayList<String> before = RegionSet.getRegionSetNames(TestSupport.ctx(), false);
        SortRegionLists a = Robolectric.buildActivity(SortRegionLists.class).setup().get();
        ListView list = a.getListView();
        View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
        // The touch lands at half the drag handle's width, so ACTION_DOWN falls on the handle and
        // the move drags row 0 onto row 1.
        float x = row0.findViewById(R.id.drag_handle).getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, row0.getTop() + row0.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, x, row1.getTop() + row1.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, row1.getTop() + row1.getHeight() / 2f);
        // Leaving asks whether to save the new order. The positive button confirms it, and idling
        // the looper lets the screen finish.
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // With two lists, swapping them is the same as reversing the old order.
        Collections.reverse(before);
        assertEquals(before, RegionSet.getRegionSetNames(TestSupport.ctx(), false));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to the current uptime, with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void combineRegionLists() {
        CombinedGroupRegionListActivity a = Robolectric.buildActivity(CombinedGroupRegionListActivity.class).setup().get();
        LinearLayout ll = a.findViewById(R.id.llMain);
        assertEquals(2, ll.getChildCount());
        // Child 1 of each row's RelativeLayout is its checkbox; both sets are ticked.
        for (int i = 0; i < 2; i++) ((CheckBox) ((RelativeLayout) ll.getChildAt(i)).getChildAt(1)).setChecked(true);
        a.findViewById(R.id.btOk).performClick();
        assertTrue(a.isFinishing());
        for (RegionSet rs : sets()) assertTrue(rs.isPartOfCombinedGroup());
        assertEquals(2, RegionSet.getCombinedGroupRegionSets(TestSupport.ctx()).size());
        // Fox must be found in at least one of the two combined sets.
        assertFalse(search(RegionSet.getCombinedGroupRegionSets(TestSupport.ctx()).get(0), "Fox").isEmpty()
                && search(RegionSet.getCombinedGroupRegionSets(TestSupport.ctx()).get(1), "Fox").isEmpty());
    }
}
