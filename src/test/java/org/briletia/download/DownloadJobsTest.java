package org.briletia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.briletia.TestSupport;
import org.briletia.classes.RegionSet;
import org.briletia.database.RegionDB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void basicsThenRegionSet() {
        assertFalse(TestSupport.login(TestSupport.ctx()).isEmpty());
        TestSupport.downloadBasics();
        assertTrue(TestSupport.downloadRegionSet("NL", 101).isEmpty());
        assertEquals(1, RegionSet.getRegionSetNames(TestSupport.ctx(), false).size());
    }
}
