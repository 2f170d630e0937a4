/*
 * Walks from the start screen through basic settings to the about screen, then uses the about
 * screen's menu to open the what's-new and contributors screens. Each screen is checked for what
 * it builds: version and user on about, a bold version heading with "- " lines on what's new, and
 * a contributors text with its translation marker filled in and no stacked blank lines.
 */
package org.briletia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.briletia.AboutActivity;
import org.briletia.ContributesActivity;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.TestSupport;
import org.briletia.WhatsNewActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    /** Settings menu "about" shows version and user; its menu opens what's new and the contributors page. */
    @Test
    public void aboutWhatsNewAndContributors() throws Exception {
        new Settings(TestSupport.ctx()).setUsernameWn("tester");
        StartActivity start = TestSupport.startScreen();
        start.findViewById(R.id.btSettings).performClick();
        SettingsBasicActivity basic = TestSupport.next(start);
        shadowOf(basic).clickMenuItem(R.id.about);
        AboutActivity about = TestSupport.next(basic);
        // The about screen fills its fields after a delay; advancing the main looper 200 ms lets
        // that run and hide the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Version 9.6.4", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("tester", ((TextView) about.findViewById(R.id.tvUser)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.progressBar).getVisibility());

        shadowOf(about).clickMenuItem(R.id.whatsnew);
        // The type argument is given explicitly because next's result is used directly for
        // findViewById, so the screen type can't be inferred.
        LinearLayout info = TestSupport.<WhatsNewActivity>next(about).findViewById(R.id.info);
        // Child 0 is the first version's heading and child 1 its first change line.
        TextView heading = (TextView) info.getChildAt(0), line = (TextView) info.getChildAt(1);
        assertEquals("Version 9.6.4", heading.getText().toString());
        assertEquals(Typeface.BOLD, heading.getTypeface().getStyle());
        assertTrue(line.getText().toString().startsWith("- "));

        // On the about screen, the menu item with the about id opens the contributors page.
        shadowOf(about).clickMenuItem(R.id.about);
        info = TestSupport.<ContributesActivity>next(about).findViewById(R.id.info);
        String text = ((TextView) info.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("9.6.4\nThis app records"));
        assertTrue(text, text.contains("\nTranslations:\n"));
        // "#TRANS" must be replaced in the text, and joining the parts must not leave three
        // newlines in a row.
        assertTrue(text, !text.contains("#TRANS") && !text.contains("\n\n\n"));
    }
}
