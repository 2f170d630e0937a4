package org.briletia.settings;

import android.content.Intent;
import android.os.Bundle;

import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.database.SpeciesDB;
import org.briletia.views.MyActivity;

/**
 * Shows no layout of its own. It opens a picker with the group names and stores the chosen group
 * as the current group, or as the host group in mode 4.
 */
public class SelectGroup extends MyActivity {

    private final static int GROEP = 99;
    private Settings settings;
    private int modus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = new Settings(this);

        try {
            // Any failure reading the mode falls back to mode 0.
            this.modus = bundle.getInt("modus");
        } catch (Exception e) {
            this.modus = 0;
        }

        final SpeciesDB db = new SpeciesDB(this).open();
        // mode 4 selects a host group
        final String groups[] = db.getGroupNames(true, this.modus == 4);
        final String selected = db.getGroupName(settings.getGroupId());
        db.close();

        final Intent intent = new Intent(this, SelectOptionActivity.class);
        intent.putExtra("title", getString(R.string.SPECIES_GROUP));
        intent.putExtra("options", groups);
        intent.putExtra("selected", selected);
        startActivityForResult(intent, GROEP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            case GROEP:
                if (resultCode == RESULT_OK && intent != null) {
                    String selected = intent.getStringExtra("selected");
                    // A missing or empty choice is returned as cancelled and nothing is stored.
                    if (selected == null || selected.length() <= 0) {
                        setResult(RESULT_CANCELED, intent);
                    } else {
                        SpeciesDB db = new SpeciesDB(this).open();
                        int newGroupId = db.getGroupIdFromGroupname(selected);
                        db.close();

                        boolean changed;
                        // group_changed tells the caller whether the chosen id differs from the
                        // one stored before.
                        if (modus == 4) {
                            changed = newGroupId != settings.getHostGroupId();
                            settings.setHostGroupId(newGroupId);
                        } else {
                            changed = newGroupId != settings.getGroupId();
                            settings.setGroupId(newGroupId);
                        }

                        intent.putExtra("group_changed", changed);
                        setResult(RESULT_OK, intent);
                    }
                }
                // Finishes in every case. A cancelled picker sets no result, so the caller gets
                // RESULT_CANCELED.
                finish();
                break;
        }
    }
}
