/*
 * Adds one standard activity. The user picks a species through SelectSpeciesActivity and an
 * activity from a spinner filled with the activities of the species group that matches the group
 * id in settings. Leaving with back writes the row via insertStandardactivity, together with the
 * number-always-one checkbox. activityCursor stays open for the spinner and is closed in
 * onDestroy.
 */
package org.briletia.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.briletia.R;
import org.briletia.database.SpeciesDB;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

/**
 * Adds a standard activity for one species. There is no save button; pressing back inserts the
 * row once a species has been chosen.
 */
public class StandardActivityAddActivity extends MyActivity {
    private static final int CHOOSE_SPECIES = 99;
    private Cursor activityCursor;
    private MySpinner spActivity;
    private int speciesId;
    private MyCheckBox cbNumberAlwaysOne;
    private MyImageTextButton btSpecies;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.standard_activity_add);

         btSpecies = findViewById(R.id.btSpecies);
        spActivity = findViewById(R.id.spActivity);
        cbNumberAlwaysOne = findViewById(R.id.cbNumberAlwaysOne);

        // The spinner contents depend on the group id in settings, not on the chosen species.
        refreshActivities();

        // screen full width
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the window to the full screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    private void refreshActivities() {
        SpeciesDB speciesDb = new SpeciesDB(ctx);
        speciesDb.open();
        // settings holds a group id, which is mapped to its species group before activities are
        // selected.
        int speciesgroupId = speciesDb.getSpeciesgroupIdByGroupId(settings.getGroupId());
        activityCursor = speciesDb.selectActivities(speciesgroupId,true);
        spActivity.setData(activityCursor,"name",  null);
        speciesDb.close();
    }
    public void onClick(View v) {

        if (v.getId() == R.id.btSpecies) {
            Intent i = new Intent(ctx, SelectSpeciesActivity.class);
            // modus 3 is passed to the species picker as given; its result returns under
            // CHOOSE_SPECIES.
            i.putExtra("modus", 3);
            startActivityForResult(i, CHOOSE_SPECIES);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code leaves the current species and the button text
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == CHOOSE_SPECIES && data != null) {
            // speciesId stays 0 until a species is chosen; until then back inserts nothing.
            speciesId = data.getIntExtra("species_id", 0);
                btSpecies.setText(data.getStringExtra("species_name_local"));
        }

    }
    /**
     * Back inserts the selected activity and checkbox state if a species was chosen, then finishes.
     */
    public void onBackPressed() {
        if (speciesId == 0) {
            finish();
            return;
        }
        // The selected spinner item is a cursor on the chosen row, so activity_id is read straight
        // from it.
        Cursor activitiesCursor = (Cursor) spActivity.getSelectedItem();
        int activityId = activitiesCursor.getInt(activitiesCursor.getColumnIndex("activity_id"));
        activitiesCursor.close();
        SpeciesDB speciesDb = new SpeciesDB(ctx);
        speciesDb.open();
        speciesDb.insertStandardactivity(speciesId,activityId, cbNumberAlwaysOne.isChecked());
        speciesDb.close();
        finish();
    }
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception while closing is ignored, so destruction always completes.
            activityCursor.close();
        } catch (Exception ignored) {
        }
    }

}
