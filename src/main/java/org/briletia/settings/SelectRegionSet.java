package org.briletia.settings;

import android.content.Intent;
import android.os.Bundle;

import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.RegionSet;
import org.briletia.views.MyActivity;

/**
 * Shows no layout of its own. It opens a picker with the region set names and stores the chosen
 * set as the last used region set of the given mode (4 is the host set). The caller reads the
 * choice back from the settings.
 */
public class SelectRegionSet extends MyActivity {

    private final static int REGION_SET = 99;
    private Settings settings;
    private int modus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = new Settings(this);
        this.modus = bundle == null ? 0 : bundle.getInt("modus");
        String hash = bundle == null ? null : bundle.getString("region_set_hash");

        RegionSet current = (hash == null || hash.isEmpty())
                ? settings.getLastUsedRegionSet(modus) : RegionSet.getRegionSetByHash(this, hash);

        final Intent intent = new Intent(this, SelectOptionActivity.class);
        intent.putExtra("title", getString(R.string.SELECT_LIST));
        intent.putExtra("options", RegionSet.getRegionSetNames(this, true));
        intent.putExtra("selected", current == null ? "" : current.extendedName(this));
        startActivityForResult(intent, REGION_SET);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REGION_SET) return;

        String selected = intent == null ? null : intent.getStringExtra("selected");
        // A cancelled picker or an empty choice stores nothing and returns RESULT_CANCELED.
        if (resultCode == RESULT_OK && selected != null && !selected.isEmpty()) {
            settings.setLastUsedRegionSet(RegionSet.getRegionSetByExtendedName(this, selected), modus);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
