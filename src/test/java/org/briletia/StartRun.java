package org.briletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): with the server stand-in running and the state a finished first run leaves (logged
 * in, basic data and one region set downloaded from the stand-in through the app's own classes, a GPS fix), runs
 * the app from its launcher as a user meets it, prints the visible texts of the screen it shows and writes a
 * screenshot. -Dtap=<id name of a start-screen tile> taps that tile first; -Dshot=<png path> sets the screenshot
 * file (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp", shadows = org.briletia.location.ShadowPlayServices.class,
        instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class StartRun {

    @Test
    public void run() throws Exception {
        TestSupport.startServer();
        TestSupport.ready();
        Activity screen = StartActivityTest.launch(new Intent(Intent.ACTION_MAIN));
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            screen.findViewById(screen.getResources().getIdentifier(tap, "id", screen.getPackageName())).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            TestSupport.waitFor(() -> false, 2000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the layout pass after the last texts
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
        TestSupport.stopServer();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
