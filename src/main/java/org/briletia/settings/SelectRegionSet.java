package org.briletia.settings;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.RegionSet;
import org.briletia.views.MyActivity;

/**
 * Shows no layout of its own. It opens a picker with the region set names and stores the chosen
 * set as the last used set of the mode, or as the host set in mode 4.
 */
public class SelectRegionSet extends MyActivity {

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

        final ArrayList<String> groups = RegionSet.getRegionSetNames(this, true);
        // The caller's set is shown as chosen; without one (or when it is gone), the last used set.
        final String hash = bundle == null ? "" : bundle.getString("region_set_hash", "");
        final RegionSet current = hash.isEmpty() ? null : RegionSet.getRegionSetByHash(this, hash);
        final String selected = (current == null ? settings.getLastUsedRegionSet(modus) : current).extendedName(this);

        final Intent intent = new Intent(this, SelectOptionActivity.class);
        intent.putExtra("title", getString(R.string.SELECT_LIST));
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
                        settings.setLastUsedRegionSet(RegionSet.getRegionSetByExtendedName(this, selected), modus);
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
