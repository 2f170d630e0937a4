/*
 * Tests downloads started from the advanced settings screen against the local test server: points
 * of interest in pages, and Sovon count lists that become region sets of species.
 * downloadSovonList drives the count-list screen through its spinner and OK button.
 * firstOfCountList then opens the observation input screen, switches to the downloaded list and
 * reads the first entry of the species picker. The Sovon tests first call TestSupport.ready and
 * store a Sovon username, because the list screen is reached as a logged-in user. The server is
 * started before each test and stopped after it.
 */
package org.briletia.settings;

import static org.briletia.settings.SettingsJobsTest.advanced;
import static org.briletia.settings.SettingsJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.CountListSovonActivity;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.database.PoiDB;
import org.briletia.download.DownloadPoiActivity;
import org.briletia.input.ObservationInputActivity;
import org.briletia.input.ObservationInputTest;
import org.briletia.input.SelectSpeciesActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFromSettingsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void poisDownloadedInPages() throws Exception {
        SettingsAdvancedActivity adv = advanced().get();
        click(adv, R.string.DOWNLOAD_POIS);
        DownloadPoiActivity poi = TestSupport.next(adv);
        // The download screen finishes itself when all pages are stored; waitFor polls for up to
        // 20 s.
        assertTrue(TestSupport.waitFor(poi::isFinishing, 20000));
        // The total after all pages is counted, not one page's worth.
        assertEquals(27, new PoiDB(adv).count());
        // After the download, points of the "Vogelkijkhut" type are set to be shown.
        assertTrue(new Settings(adv).getShowPOI("Vogelkijkhut"));
    }

    /** Sovon lists name species by Dutch names, so the species are downloaded in Dutch. */
    @Test
    @Config(qualifiers = "nl-rNL")
    public void sovonCountListBecomesNamedRegionSet() throws Exception {
        TestSupport.ready();
        new Settings(TestSupport.ctx()).setUsernameSovon(TestSupport.USER);
        downloadSovonList(2);
        // Downloading the same list again must not add a second set; the loop below counts names
        // starting with "Watervogeltelling" and expects 1.
        downloadSovonList(2);
        int named = 0;
        for (String name : RegionSet.getRegionSetNames(TestSupport.ctx(), true)) if (name.startsWith("Watervogeltelling")) named++;
        assertEquals(1, named);
        // Under the nl-rNL qualifier the local name comes out in Dutch.
        assertEquals("Aalscholver", firstOfCountList());
    }

    /** Without a Dutch list the count list takes the English names, and the shared species rows stay whole. */
    @Test
    public void sovonCountListWithOnlyTheEnglishList() throws Exception {
        TestSupport.ready();
        new Settings(TestSupport.ctx()).setUsernameSovon(TestSupport.USER);
        downloadSovonList(2);
        // With no locale qualifier the default English names are used.
        assertEquals("Black-headed Gull", firstOfCountList());
        RegionSet english = RegionSet.getRegionSetByHash(TestSupport.ctx(), RegionSet.hash(101, "en"));
        // The English region set is looked up by its hash of 101 and "en", and its species 12 must
        // still carry its scientific name after the count list was stored.
        assertEquals("Anas platyrhynchos", Species.getSingleSpecies(TestSupport.ctx(), english, 12).getNameScientific());
    }

    /** The first of the species the input screen offers from the Watervogeltelling list; there are 12. */
    private static String firstOfCountList() throws Exception {
        ObservationInputActivity input = ObservationInputTest.openInput();
        ObservationInputTest.switchList(input, "Watervogeltelling");
        input.findViewById(R.id.btSpecies).performClick();
        SelectSpeciesActivity select = TestSupport.next(input);
        ListView list = select.findViewById(R.id.specieslist);
        // The picker fills its list later; wait up to 5 s for the first row before counting.
        assertTrue(TestSupport.waitFor(() -> list.getCount() > 0, 5000));
        assertEquals(12, list.getCount());
        // Entries are Species objects, so position 0 gives the first in list order.
        return ((Species) list.getItemAtPosition(0)).getNameLocal();
    }

    /**
     * position is a spinner index out of the 3 entries checked below; both callers pass 2.
     */
    private static void downloadSovonList(int position) throws Exception {
        SettingsAdvancedActivity adv = advanced().get();
        click(adv, R.string.COUNT_LISTS);
        CountListSovonActivity lists = TestSupport.next(adv);
        Spinner spinner = lists.findViewById(R.id.kiesLijst);
        // The spinner turns visible once the lists have arrived.
        assertTrue(TestSupport.waitFor(() -> spinner.getVisibility() == View.VISIBLE, 20000));
        assertEquals(3, spinner.getAdapter().getCount());
        // OK stays disabled until a list is chosen.
        assertTrue(!lists.findViewById(R.id.ok).isEnabled());
        spinner.setSelection(position);
        // The result is ignored; if OK never turns on, the click does nothing and the isFinishing
        // wait below fails.
        TestSupport.waitFor(() -> lists.findViewById(R.id.ok).isEnabled(), 2000);
        lists.findViewById(R.id.ok).performClick();
        assertTrue(TestSupport.waitFor(lists::isFinishing, 20000));
    }
}
