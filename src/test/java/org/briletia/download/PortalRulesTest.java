/*
 * Checks network rules below the job screens. It covers the basic data download started from the
 * settings screen through the internet-use prompt, checksum requests for a region set before and
 * after the stub's data changes, and a request made with a refused token. Calls that reach the
 * network go through worker() on a separate thread and fail after 20 seconds.
 */
package org.briletia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.classes.InternetClass;
import org.briletia.classes.Language;
import org.briletia.classes.RegionList;
import org.briletia.classes.RegionSet;
import org.briletia.classes.SpeciesGroup;
import org.briletia.database.LookupDB;
import org.briletia.settings.Settings;
import org.briletia.settings.SettingsBasicActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the portal jobs rest on: parsing, Etag/304, tokens. */
@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest {

    private final Context ctx = TestSupport.ctx();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Runs off the main thread, as the app's network code does. */
    private static <T> T worker(Callable<T> c) throws Exception {
        // Each call makes a new single-thread executor. get throws a TimeoutException after 20
        // seconds, which fails the test.
        return Executors.newSingleThreadExecutor().submit(c).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void basicDataFromSettingsParsed() {
        SettingsBasicActivity settings = Robolectric.buildActivity(SettingsBasicActivity.class).setup().get();
        settings.findViewById(R.id.btDownloadStamgegevens).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals("BASIC_DATA", ask.getStringExtra("action"));
        AskForInternetUseActivity a = Robolectric.buildActivity(AskForInternetUseActivity.class, ask).setup().get();
        // The prompt may finish on its own, so Yes is clicked only while it is still open.
        if (!a.isFinishing()) a.findViewById(R.id.btYes).performClick();
        assertTrue(TestSupport.waitFor(a::isFinishing, 30000));
        assertEquals(3, Language.getLanguageNames(ctx).size()); // two pages, followed by "next"
        assertEquals(2, SpeciesGroup.getSpeciesGroupNames(ctx, false).size());
        assertEquals(2, RegionList.getRegionLists(ctx, 20).size());
        // These counts follow the data the stub serves.
        assertEquals(14, new LookupDB(ctx).count());
    }

    @Test
    public void etagUnchangedGives304ChangedGivesNewEtag() throws Exception {
        TestSupport.downloadBasics();
        TestSupport.downloadRegionSet("NL", 101);
        RegionSet set = RegionSet.getRegionSets(ctx).get(RegionSet.getRegionSets(ctx).size() - 1);
        String stored = set.getChecksum();
        assertFalse(stored.isEmpty());
        InternetClass ic = new InternetClass(ctx);
        // With the data unchanged, the server returns the stored checksum again.
        assertEquals(stored, worker(() -> ic.getChecksum(set)));
        TestSupport.stub.setSpeciesRename(1, "en", "Big Tit");
        String changed = worker(() -> ic.getChecksum(set));
        // After the rename the checksum is a new, non-empty value.
        assertFalse(changed.isEmpty() || changed.equals(stored));
    }

    @Test
    public void refusedTokenGivesEmptyReply() throws Exception {
        Settings s = new Settings(ctx);
        s.setToken("not-a-token");
        // With a refused token, downloadTextFile returns "" instead of throwing.
        assertEquals("", worker(() -> new InternetClass(ctx).downloadTextFile(Constants.server(Constants.URL_USER_INFO), true, null)));
    }
}
