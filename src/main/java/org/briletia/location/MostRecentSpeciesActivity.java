/*
 * Shows today's observations as a single-choice list and returns the tapped one's species and
 * activity to the caller. Each radio button keeps its observation id in the tag, and the click
 * listener rebuilds the Observation from that id to fill the result.
 */
package org.briletia.location;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.Observation;
import org.briletia.classes.Species;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class MostRecentSpeciesActivity extends MyActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mostrecentspecies);
		List<Observation> observations = observationDB.todaysSpeciesActivitiesObservations(35);
		RadioGroup rgMainObjects = (RadioGroup) findViewById(R.id.rgMain);
		RadioButton rb;
		String activity;

		for(Observation o: observations) {
			// The label is the local species name followed by the activity name looked up by id.
			activity = Activity.getActivityById(ctx,  o.getActivityId()).getName();
			rb = new RadioButton(ctx);
			rb.setTag(o.getId());
			// A generated id keeps each button distinct inside the RadioGroup so its single-choice
			// checking works.
			rb.setId(View.generateViewId());
			rb.setText(o.getSpeciesNameLocal() + ", " + activity);
			rb.setTextColor(Color.BLACK);
			rb.setOnClickListener(radioListener);
			rgMainObjects.addView(rb);
		}
	}

	View.OnClickListener radioListener= v -> {
	    int observationId = F.toIntSafe(v.getTag());
		// Only a positive id leads on; anything else leaves the screen open with no result set.
		if(observationId > 0) {
			Observation o = new Observation(ctx, observationId);
			Species s = o.getSpecies();
			Intent intent = act.getIntent();
			intent.putExtra("species_id", s.getSpeciesId());
			intent.putExtra("species_name_local", s.getNameLocal());
			intent.putExtra("activity_id", o.getActivityId());
			intent.putExtra("region_set_hash", o.getRegionSet().getHash());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
