/*
 * Fills the layout's info container with one TextView per line of a raw text resource chosen by
 * device language: the "nl" variant for Dutch, otherwise the other one. A line starting with an
 * asterisk becomes a bold, padded heading with the asterisk dropped. Every other line, empty ones
 * included, gets a "- " prefix as a list item.
 */
package org.briletia;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class WhatsNewActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew);
	    makeText();
	}

	private void makeText() {
        final LinearLayout layout = findViewById(R.id.info);
        InputStream ins;
        // getLanguage returns only the language code, so any Dutch regional locale also picks the
        // Dutch text.
        if (Locale.getDefault().getLanguage().compareTo("nl") == 0)
            ins = getResources().openRawResource(R.raw.whatsnew_nl);
        else
            ins = getResources().openRawResource(R.raw.whatsnew_uk);
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                TextView tv = new TextView(this);
                // The length check guards the startsWith test, so an empty line falls to the
                // list-item branch and shows as "- ".
                if ((line.length() > 0) && (line.startsWith("*")))
                {
                    tv.setPadding(3,15,0,5);
                    tv.setTypeface(null,Typeface.BOLD);
                    line = line.substring(1);
                }
                else
                    line = "- "+line;
                tv.setText(line);
                layout.addView(tv);
            }
        } catch (IOException e) {
            // A read failure is only logged; lines already added stay on screen.
            F.debugLog(ctx, "whatsnew", e);
        } finally {
            try {
                // Closing the reader also closes the raw resource stream it wraps.
                reader.close();
            } catch (IOException e) {
                F.debugLog(ctx, "whatsnew", e);
            }
        }
    }
}
