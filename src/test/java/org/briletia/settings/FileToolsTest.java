/*
 * Tests the file tools on the advanced settings screen. The first test covers the file manager,
 * which shows folder sizes and deletes selected files. The other two cover mailing the debug
 * files, and the refusal to send observation files when none are recent. write fills a file with a
 * given count of 'x' characters inside an app folder named by F.getDir. setUp resets the app
 * state, so files and settings from other tests do not change the sizes or the toasts checked
 * here.
 */
package org.briletia.settings;

import static org.briletia.settings.SettingsJobsTest.advanced;
import static org.briletia.settings.SettingsJobsTest.click;
import static org.briletia.settings.SettingsJobsTest.pref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.TestSupport;
import org.briletia.activities.ExportFileActivity;
import org.briletia.activities.FileManagerActivity;
import org.briletia.activities.ShowFilesActivity;
import org.briletia.utilities.F;
import org.briletia.views.FileLine;
import org.briletia.views.SelectLine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    private static File write(String dir, String name, int bytes) throws IOException {
        // The folder path is joined to the name by plain concatenation, so it is taken to end in a
        // separator.
        File f = new File(F.getDir(TestSupport.ctx(), dir) + name);
        try (FileWriter w = new FileWriter(f)) {
            // new char[bytes] is all '\0', and the replace turns it into bytes 'x' characters, one
            // byte each on disk; for example, 1500 gives a 1500-byte file.
            w.write(new String(new char[bytes]).replace('\0', 'x'));
        }
        return f;
    }

    @Test
    public void folderSizesAndDeletingFiles() throws Exception {
        File a = write("export", "a.csv", 1500), b = write("export", "b.csv", 700);
        SettingsAdvancedActivity adv = advanced().get();
        click(adv, R.string.CLEAN_UP_FILES);
        FileManagerActivity manager = TestSupport.next(adv);
        LinearLayout folders = manager.findViewById(R.id.llMain);
        SelectLine export = null;
        // Each folder line carries its path as tag; the line is matched by the last path element.
        for (int i = 0; i < folders.getChildCount(); i++)
            if ("export".equals(new File(folders.getChildAt(i).getTag().toString()).getName())) export = (SelectLine) folders.getChildAt(i);
        // 1500 + 700 = 2200 bytes, shown as "2KB".
        assertEquals("export (2KB)", ((android.widget.TextView) export.findViewById(R.id.tvTitle)).getText().toString());
        export.performClick();
        ShowFilesActivity files = TestSupport.next(manager);
        LinearLayout list = files.findViewById(R.id.llMain);
        // The file list loads in the background; wait until the spinner is gone and 4 lines are
        // there, ignoring the result because the asserts below check the outcome.
        TestSupport.waitFor(() -> files.findViewById(R.id.pbWait).getVisibility() == View.GONE && list.getChildCount() == 4, 5000);
        files.findViewById(R.id.cbDeleteAll).performClick();
        // Tapping select-all must tick the file lines, here checked on the line at index 2.
        assertTrue(((FileLine) list.getChildAt(2)).isChecked());
        files.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks so the confirmed delete goes ahead.
        ShadowLooper.idleMainLooper();
        // The list must lose two lines, one per deleted file.
        TestSupport.waitFor(() -> !a.exists() && !b.exists() && list.getChildCount() == 2, 5000);
        assertFalse(a.exists() || b.exists());
        assertEquals(files.getString(R.string.DELETE_SUCCEEDED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugFilesSentByMail() throws Exception {
        // Today's date in the app's date format is used both in the log file name and in the
        // expected mail text.
        String today = Constants.dateFormatDate.format(F.today());
        write("log", "debug-" + today + ".txt", 10);
        new Settings(TestSupport.ctx()).setUsernameWn("tester");
        SettingsAdvancedActivity adv = advanced().get();
        ((EditTextPreference) pref(adv, R.string.email_key)).setText("me@example.org");
        click(adv, R.string.SEND_DEBUG_FILES);
        ExportFileActivity export = TestSupport.next(adv);
        // The export screen is handed the path of the packed file, which must not be empty.
        assertTrue(new File(export.getIntent().getStringExtra("filename")).length() > 0);
        // The extra row trShow is hidden when the export screen is used for debug files.
        assertEquals(View.GONE, export.findViewById(R.id.trShow).getVisibility());
        export.findViewById(R.id.ibMail).performClick();
        // The started activity wraps the actual mail intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent mail = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"me@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.get(0).toString().endsWith(".zip"));
        // The mail body starts with the stored username and today's date.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Username: tester\nDate: " + today));
    }

    @Test
    public void noRecentObservationFilesToSend() throws Exception {
        // The only backup file has an old timestamp in its name, so nothing counts as recent.
        write("backup", "wn_2001-01-01-10-00-00.zip", 10);
        SettingsAdvancedActivity adv = advanced().get();
        click(adv, R.string.SEND_OBSERVATIONS_FILES);
        // The toast appears at once, so no wait is needed.
        assertEquals(adv.getString(R.string.NO_RECENT_FILES), ShadowToast.getTextOfLatestToast());
    }
}
