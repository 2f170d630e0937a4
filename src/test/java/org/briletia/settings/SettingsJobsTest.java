/*
 * Tests settings jobs on the advanced screen and supplies helpers the other settings tests import
 * statically. advanced reaches that screen the way a user does, through the start screen and the
 * basic settings menu. pref finds a preference from a string resource key, and click simulates a
 * tap at that preference's position on the preference screen. The tests cover the start-screen
 * choice, location notations, photo data, picking a map folder, the older folder picker, switching
 * language with its restart, and asking before internet use. setUp resets the app state and
 * tearDown stops the test server, which only some tests start.
 */
package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;

import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.download.DownloadOsmActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Observation;
import org.briletia.input.ObservationInputActivity;
import org.briletia.observationoverview.ShowObservationInfoActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Taken once per test instance; every test uses it to read and write Settings.
     */
    private final Context ctx = TestSupport.ctx();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Start screen -> settings -> menu "advanced", as a user gets there. */
    static ActivityController<SettingsAdvancedActivity> advanced() throws Exception {
        // TestSupport.startScreen gives a started start screen, from which the settings button
        // opens basic settings.
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btSettings).performClick();
        SettingsBasicActivity basic = TestSupport.next(start);
        shadowOf(basic).clickMenuItem(R.id.advanced);
        // The advanced screen is opened for a result; its intent is captured so a real controller
        // can be built with the same extras.
        Intent i = shadowOf(basic).getNextStartedActivityForResult().intent;
        // Clearing keeps this launch from being returned by later next calls on the basic screen.
        shadowOf(basic).clearNextStartedActivities();
        // The controller is returned rather than the activity so tests can pause and resume it to
        // refresh summaries.
        return Robolectric.buildActivity(SettingsAdvancedActivity.class, i).setup();
    }

    static Preference pref(SettingsAdvancedActivity a, int key) {
        // Resource id to key string to preference; findPreference returns null when no preference
        // has that key.
        return a.findPreference(a.getString(key));
    }

    static void click(SettingsAdvancedActivity a, int key) {
        PreferenceScreen screen = a.getPreferenceScreen();
        // The tap goes in as a list click at the preference's index among the screen's direct
        // children, so the screen runs the same click handling as a real tap.
        screen.onItemClick(null, null, indexOf(screen, pref(a, key)), 0);
    }

    private static int indexOf(PreferenceScreen screen, Preference p) {
        // Compared by identity, since pref returns the same object the screen holds.
        for (int i = 0; i < screen.getPreferenceCount(); i++) if (screen.getPreference(i) == p) return i;
        return -1;
    }

    @Test
    public void startScreenChoiceOpensInputOnNextStart() throws Exception {
        SettingsAdvancedActivity a = advanced().get();
        ListPreference start = (ListPreference) pref(a, R.string.start_key);
        start.setValue("2");
        // Setting the value updates the summary at once.
        assertEquals("New observation", start.getSummary().toString());
        StartActivity again = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // A new start screen first starts another screen for a result; answering it with RESULT_OK
        // lets the start screen go on to the chosen first screen.
        Intent splash = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(splash, Activity.RESULT_OK, null);
        assertEquals(ObservationInputActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The grid shows in the fixed-location line; the latitude/longitude notation on the observation's detail screen. */
    @Test
    public void locationNotationsFollowed() throws Exception {
        // Stored before the screen opens, so the fixed-location summary shows it.
        new Settings(ctx).setFixedLocation(new Coordinate(52.0907, 5.1214));
        TestSupport.startServer();
        TestSupport.ready();
        Observation o = TestSupport.saveObservation(1, "2024-05-01", 52.0907, 5.1214);
        ActivityController<SettingsAdvancedActivity> c = advanced();
        Preference fixed = pref(c.get(), R.string.fixed_lat_key);
        // The default notation gives N and E with six decimals.
        assertEquals("N 52.090700 E 5.121400", fixed.getSummary().toString());
        ((ListPreference) pref(c.get(), R.string.location_notation_key)).setValue("1");
        ((ListPreference) pref(c.get(), R.string.latlong_notation_key)).setValue("gms");
        // Pause and resume make the screen rebuild its summaries from the new settings.
        c.pause().resume();
        // With location notation "1" the summary is two numbers with three decimals each; the
        // message argument prints the actual text on failure.
        assertTrue(fixed.getSummary().toString(), fixed.getSummary().toString().matches("136\\.\\d{3} 455\\.\\d{3}"));
        ShowObservationInfoActivity detail = Robolectric.buildActivity(ShowObservationInfoActivity.class,
                new Intent().putExtra("observation_id", o.getId())).setup().get();
        // In "gms" notation, 52.0907 becomes 52°, 0.0907 × 60 = 5.442 gives 5', and 0.442 × 60 =
        // 26.52"; 5.1214 gives 5°7'17.04" the same way.
        assertEquals("N 52\u00b05'26.52\" E 5\u00b07'17.04\"", ((TextView) detail.findViewById(R.id.locationWGS)).getText().toString());
    }

    @Test
    public void photoDataYesNoAsk() throws Exception {
        ActivityController<SettingsAdvancedActivity> c = advanced();
        Preference p = pref(c.get(), R.string.GET_DATA_FROM_PHOTO_SHORT);
        // Before any choice the summary reads "Always ask".
        assertEquals("Always ask", p.getSummary().toString());
        int[] buttons = {R.id.btNo, R.id.btYes, R.id.btAsk};
        String[] summaries = {"No", "Yes", "Always ask"};
        // Each pass opens the choice screen again, taps one button and checks that the summary
        // follows after a refresh.
        for (int i = 0; i < 3; i++) {
            click(c.get(), R.string.GET_DATA_FROM_PHOTO_SHORT);
            SettingYesNoAsk ask = TestSupport.next(c.get());
            ask.findViewById(buttons[i]).performClick();
            assertTrue(ask.isFinishing());
            c.pause().resume();
            assertEquals(summaries[i], p.getSummary().toString());
        }
        // The loop ends on "Always ask", which is stored as no value, so the boolean setting reads
        // null.
        assertNull(new Settings(ctx).getBooleanSetting(R.string.get_data_from_photo_key));
    }

    @Test
    public void chooseMapFolder() throws Exception {
        // Adds a mounted primary volume at the external files directory, so the storage manager
        // reports one storage volume during the pick.
        shadowOf(ctx.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                ctx.getExternalFilesDir(null), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        SettingsAdvancedActivity a = advanced().get();
        click(a, R.string.MAP_FOLDER);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The pick goes through the system's document tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMaps");
        // Handing back a tree URI must store it unchanged as the map folder.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, new Settings(ctx).getMapFolderUri());
    }

    /** The folder picker used below Android 10: walk into a folder and take it. */
    @Test
    public void selectFolderReturnsChosenPath() {
        File base = new File(ctx.getFilesDir(), "pick");
        assertTrue(new File(base, "maps").mkdirs());
        // start_dir names a folder that doesn't exist; the list then shows base's contents, with
        // ".." first and "maps" next.
        SelectFolder s = Robolectric.buildActivity(SelectFolder.class,
                new Intent().putExtra("start_dir", base + "/missing/")).setup().get();
        ListView list = s.findViewById(R.id.listView);
        assertEquals("..", list.getAdapter().getItem(0));
        // Position 1 is "maps", and clicking it walks into that folder.
        list.performItemClick(null, 1, 1);
        s.findViewById(R.id.btSelectFolder).performClick();
        // The chosen path comes back with a trailing slash.
        assertEquals(base + "/maps/", shadowOf(s).getResultIntent().getStringExtra("selected"));
    }

    @Test
    public void languageSwitchStoresLanguageAndRestarts() throws Exception {
        TestSupport.startServer();
        // The basic downloads run first, before the language list is used.
        TestSupport.downloadBasics();
        SettingsAdvancedActivity a = advanced().get();
        click(a, R.string.UI_LANGUAGE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks, so the option list gets started.
        ShadowLooper.idleMainLooper();
        Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectOptionActivity.class.getName(), choose.getComponent().getClassName());
        String dutch = null;
        // Options begin with the language name; the one starting with "Nederlands" is handed back
        // as the choice.
        for (String s : choose.getStringArrayListExtra("options")) if (s.startsWith("Nederlands")) dutch = s;
        SecurityManager before = System.getSecurityManager();
        // The restart calls System.exit; NoExit turns that into a SecurityException, so the test
        // run keeps going.
        System.setSecurityManager(new NoExit());
        try {
            shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("selected", dutch));
        } catch (SecurityException expected) {
            // F.restart ends the process here
        } finally {
            // Restored in finally, so the exception or a failure can't leave NoExit in place for
            // later tests.
            System.setSecurityManager(before);
        }
        assertEquals("nl", new Settings(ctx).getUIlang());
        // The restart starts the start screen again.
        assertEquals(StartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Downloads from the settings screen ask first when asking is on and there is no Wi-Fi; "don't ask again" stops it. */
    @Test
    public void askBeforeInternetUse() throws Exception {
        // Asking is turned on, so the OSM download shows the ask screen first.
        new Settings(ctx).setAskInternet(true);
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btSettings).performClick();
        SettingsBasicActivity basic = TestSupport.next(start);
        basic.findViewById(R.id.btDownloadOSM).performClick();
        AskForInternetUseActivity ask = TestSupport.next(basic);
        assertFalse(ask.isFinishing());
        ((CheckBox) ask.findViewById(R.id.cbAsk)).setChecked(true);
        ask.findViewById(R.id.btNo).performClick();
        assertTrue(ask.isFinishing());
        // Refusing cancels the download, and the ticked box turns asking off in the stored
        // settings.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        assertFalse(new Settings(ctx).getAskInternet());
        // Cleared so the next call to next finds the second launch and not the first.
        shadowOf(basic).clearNextStartedActivities();
        basic.findViewById(R.id.btDownloadOSM).performClick();
        ask = TestSupport.next(basic);
        // With asking off, the ask screen passes straight on to the OSM download screen.
        assertEquals(DownloadOsmActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
    }

    /** Turns System.exit into an exception, so the restart can be watched without ending the test run. */
    private static class NoExit extends SecurityManager {
        /**
         * Empty, so every other permission check passes and only exiting is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The message carries the exit status for diagnosis.
            throw new SecurityException("exit " + status);
        }
    }
}
