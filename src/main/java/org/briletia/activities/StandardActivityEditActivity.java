/*
 * Edits the activity and number-always-one flag of an existing standard activity. Extras from the
 * list screen give the species and the original activity. The spinner is filled with the
 * activities of that species' group and preset to the original one. Pressing back stores the
 * current choice via updateStandardactivity and closes the screen.
 */
package org.briletia.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MySpinner;

public class StandardActivityEditActivity extends MyActivity {
    private MySpinner spActivity;
    /**
     * Original activity id from the extras, used only to preselect the spinner row.
     */
    private int activityIdOrg = 0;
    private int speciesId = 0;
    private MyCheckBox cbNumberAlwaysOne;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_activity_edit);

        spActivity = findViewById(R.id.spActivity);
        TextView tvSpeciesName = findViewById(R.id.speciesname);
        cbNumberAlwaysOne = findViewById(R.id.cbNumberAlwaysOne);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to edit, so the screen closes at once.
        if (extras == null) {
            finish();
        } else {
            String speciesName = extras.getString("species_name_local");
            tvSpeciesName.setText(speciesName);
            activityIdOrg = extras.getInt("activity_id");
            String numberAlwaysOne =  extras.getString("number_always_one");
            // The checkbox defaults to checked when no number_always_one string was passed.
            boolean cbNumberAlwaysOneChecked = true;
            if (numberAlwaysOne != null) {
                 cbNumberAlwaysOneChecked = F.string2boolean(numberAlwaysOne);
            }
            speciesId = extras.getInt("species_id");

            // Needs speciesId, so it runs only after the extras are read.
            refreshActivities();
            cbNumberAlwaysOne.setChecked(cbNumberAlwaysOneChecked);
        }
    }

    private void refreshActivities() {
        SpeciesDB speciesDb = new SpeciesDB(ctx);
        speciesDb.open();
        // Activities come from this species' own group, unlike the add screen, which uses the
        // group in settings.
        int speciesgroupId = speciesDb.getSpeciesgroupIdBySpeciesId(speciesId);
        Cursor activitiesCursor = speciesDb.selectActivities(speciesgroupId, true);

        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};
        // Each spinner row shows the name column; as a CursorAdapter, it expects the cursor to
        // contain an _id column.
        SimpleCursorAdapter activityAdapter = new SimpleCursorAdapter(StandardActivityEditActivity.this,
                android.R.layout.simple_spinner_item, activitiesCursor, from, to, 0);
        activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spActivity.setAdapter(activityAdapter);
        // Linear search for the original activity. Example: if activity_id 4 sits at row 2, row 2
        // is selected. With no match, the spinner keeps its default first row.
        for (int i = 0; i < spActivity.getCount(); i++) {
            Cursor currentCursor = (Cursor) spActivity.getItemAtPosition(i);
            if (currentCursor.getInt(currentCursor.getColumnIndex("activity_id")) == activityIdOrg) {
                spActivity.setSelection(i);
                break;
            }
        }

        speciesDb.close();
    }

    public void onBackPressed() {
        // Reads activity_id from the cursor row that the spinner has selected.
        Cursor activitiesCursor = (Cursor) spActivity.getSelectedItem();
        int activityId = activitiesCursor.getInt(activitiesCursor.getColumnIndex("activity_id"));
        activitiesCursor.close();
        SpeciesDB speciesDb = new SpeciesDB(ctx);
        speciesDb.open();
        speciesDb.updateStandardactivity(speciesId,activityId, cbNumberAlwaysOne.isChecked());
        speciesDb.close();
        finish();

    }

}
