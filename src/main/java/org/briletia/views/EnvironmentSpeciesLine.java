/*
 * Shows one species as a tappable header with its observation count and a collapsible list of the
 * given SelectLine rows beneath it. The constructor inflates the layout, applies theme colours
 * through Line.setColor, fills in the species name and count, then calls toggleObservations once
 * so the line starts collapsed. Each tap on the rl header flips showObs. The rows are attached to
 * llObservations on the first expansion and afterwards are only shown or hidden.
 */
package org.briletia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.fonts.TextViewRobotoRegular;

public class EnvironmentSpeciesLine extends Line {

    private final String species;
    List<SelectLine> observationLines;
    private TextViewRobotoBold tvSpecies;
    private TextViewRobotoRegular tvNumObservations;
    /**
     * Starts true only so that the toggle at the end of initializeViews flips it to false, leaving
     * the rows hidden at first.
     */
    private boolean showObs = true;

    public EnvironmentSpeciesLine(Context ctx, String species, List<SelectLine> observationLines) {
        super(ctx);
        this.species = species;
        this.observationLines = observationLines;
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        inflater.inflate(R.layout.environment_species_line, this);

        tvSpecies = findViewById(R.id.tvSpecies);
        tvNumObservations = findViewById(R.id.tvNumObservations);
        setColor();
        findViewById(R.id.rl).setOnClickListener(view -> toggleObservations());
        setSpecies(species);
        setNumObservations();
        toggleObservations();
    }

    public void setSpecies(String s) {
        if (s.isEmpty()) {
            tvSpecies.setText("");
        } else {
            tvSpecies.setText(s);
        }
    }

    public void setNumObservations() {
        int numObservations = observationLines.size();
        // The singular string is used only for exactly one observation; zero and counts above one
        // take the plural, e.g. an empty list gives "0 " followed by the OBSERVATIONS text.
        tvNumObservations.setText(numObservations + " " + (numObservations == 1 ? ctx.getString(R.string.OBSERVATION) : ctx.getString(R.string.OBSERVATIONS)));
    }

    private void toggleObservations() {
        showObs = !showObs;
        LinearLayout llObservations = findViewById(R.id.llObservations);
        ImageView icon = findViewById(R.id.ivSpeciesExpand);
        icon.setImageResource(showObs ? R.drawable.chevron_right : R.drawable.chevron_down);
        icon.getLayoutParams().height = 60;
        icon.getLayoutParams().width = 60;
        // Rows are added only on the first expansion, while the container is still empty; later
        // toggles reuse the attached children instead of adding them again.
        if (showObs && (llObservations.getChildCount() == 0)) {
            //add the observations
            for (SelectLine observationLine : observationLines) {
                llObservations.addView(observationLine);
            }
        }
        // Every child is cast to SelectLine, so llObservations must hold only the rows added
        // above.
        for (int i = 0; i < llObservations.getChildCount(); i++) {
            SelectLine observationLine = (SelectLine) llObservations.getChildAt(i);
            observationLine.setVisibility(showObs ? View.VISIBLE : View.GONE);
        }
    }

    public TextView getSpeciesTextView() {
        return findViewById(R.id.tvSpecies);
    }
}
