/*
 * Shows a species name and a warning split into rows. Each button then closes the screen after
 * returning a certainty code to the caller.
 */
package org.briletia.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.views.MyActivity;

public class ShowWarningActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_warning);

        final TableLayout tl = findViewById(R.id.tableLayout1);
        final String speciesNameLocal = getIntent().getStringExtra("species_name_local");
        final TextView tvSpecies = findViewById(R.id.tvSpecies);
        tvSpecies.setText(speciesNameLocal);

        final String warning = getIntent().getStringExtra("warning");
        if (warning != null) {
            // Each '@' starts a new row, so "a@b" gives the rows "a" and "b". With no warning
            // extra, no rows are added.
            String[] lines = warning.split("@");
            for (String line : lines) {
                TableRow tr = new TableRow(ctx);

                final ImageView iv = new ImageView(ctx);
                iv.setImageResource(R.drawable.ic_nest_3);
                iv.setPadding(5, 5, 5, 5);
                iv.setAdjustViewBounds(true);
                iv.setMaxHeight(10);
                iv.setMaxWidth(10);
                // The row cell is fixed at 64 × 44 pixels, and the 10-pixel max size with adjusted
                // bounds limits the icon inside it.
                iv.setLayoutParams(new TableRow.LayoutParams(64, 44));
                tr.addView(iv);

                TextView tv = new TextView(ctx);
                tv.setText(line);
                tv.setTextSize(18);
                tv.setPadding(5, 5, 5, 5);
                tr.addView(tv);
                tl.addView(tr);
            }
        }
    }

    /**
     * Sure, unsure and cancel return RESULT_OK with 1, 2 or 3 under the key "centainty", which the
     * caller must read by that exact spelling. Any other view finishes without setting a result,
     * so the caller gets RESULT_CANCELED.
     */
    public void onClick(final View view) {
        final Intent intent = getIntent();

        if (view.getId() == R.id.btSure) {
            intent.putExtra("centainty", 1);
            setResult(Activity.RESULT_OK, intent);
        }

        if (view.getId() == R.id.btUnsure) {
            intent.putExtra("centainty", 2);
            setResult(Activity.RESULT_OK, intent);
        }

        if (view.getId() == R.id.btCancel) {
            intent.putExtra("centainty", 3);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }
}
