package org.briletia;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.briletia.classes.Language;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class ContributesActivity extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whatsnew);

        makeText();
    }

    private void makeText() {
        LinearLayout linearLayout = findViewById(R.id.info);

        //Read text from about_info which is based on the ui language
        String lang  = settings.getUIlang();
        // getIdentifier returns 0 when no resource has that name, so an unsupported language code
        // falls back to about_info_en.
        int resId = ctx.getResources().getIdentifier("about_info_" + lang, "raw", getPackageName());
        if (resId == 0) resId = ctx.getResources().getIdentifier("about_info_en", "raw", getPackageName());

        InputStream inputStream = getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder(getString(R.string.COPYRIGHT_TEXT) + " Example Nature Trust" + "\n\n" + F.getVersion(ctx));
        String line;
        try {
            while (( line = reader.readLine()) != null) {
                // A #TRANS line is appended with no separator because the text from getTranslators
                // already starts with a newline.
                if (line.startsWith("#TRANS")) line = getTranslators();
                else if (sb.length() > 0) sb.append("\n");
                sb.append(line);
            }
        } catch (IOException e) {
            F.debugLog(ctx, "about_info", e);
        } finally {
            try { reader.close(); } catch (IOException ignored) { }
        }
        //year
        sb.append("\n\n").append(getString(R.string.COPYRIGHT_YEARS).replace("2012", Constants.dateFormatYear.format(F.today())));
        //add TextView to linear layout
        TextView textView = new TextView(this);
        textView.setId(View.generateViewId());
        textView.setTextSize(16);
        // Triple newlines, such as those left around the translator block, are collapsed to double
        // newlines.
        textView.setText(sb.toString().replace("\n\n\n", "\n\n"));
        linearLayout.addView(textView);
    }

    /**
     * Expects each line as "iso;name" and outputs "Language: name" under a TRANSLATIONS heading. A
     * line without a semicolon throws, is caught and ends the list, and the text built so far is
     * returned.
     */
    public String getTranslators() {
        int resId = ctx.getResources().getIdentifier("translators", "raw", getPackageName());
        InputStream inputStream = getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder("\n" + getString(R.string.TRANSLATIONS) + ":\n");
        String line;
        try {
            while (( line = reader.readLine()) != null) {
                String[] translator = line.split(";");
                sb.append(Language.getLanguageByIso(ctx, translator[0])).append(": ").append(translator[1]).append("\n");
            }
        } catch (Exception e) {
            F.debugLog(ctx, "getTranslators", e);
        } finally {
            try { reader.close(); } catch (IOException ignored) { }
        }
        return sb.toString();
    }
}
