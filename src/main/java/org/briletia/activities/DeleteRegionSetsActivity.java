/*
 * Shows the downloaded region sets as checkboxes and deletes the ticked ones from regionDB.
 * showRegionSets rebuilds the list from RegionSet.getRegionSets, skipping general lists and
 * disabling sets that still have unuploaded observations; each checkbox carries its set's hash as
 * its tag. deleteSelectedRegionSets reads those tags back, deletes the matching sets, reports the
 * count and rebuilds the list. When no sets remain, the list is replaced by a notice and the
 * delete button becomes an OK that opens the download screen.
 */
package org.briletia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.RegionSet;
import org.briletia.download.DownloadRegionSetsActivity;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;

public class DeleteRegionSetsActivity extends MyActivity {

    MyImageTextButton btDelete;
    LinearLayout llMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_region_sets);

        llMain = findViewById(R.id.llMain);

        btDelete = findViewById(R.id.btDelete);
        btDelete.setOnClickListener(v -> deleteSelectedRegionSets());

        showRegionSets();
    }

    private void showRegionSets() {

        // Cleared first so that repeated calls after a delete do not stack duplicate rows.
        llMain.removeAllViews();

        ArrayList<RegionSet> regionSets = RegionSet.getRegionSets(ctx);

        for (RegionSet regionSet : regionSets) {

            // this is not a set, but general data
            if (regionSet.isGeneralList()) {
                continue;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));

            boolean unupdated = observationDB.unuploadedObservationPresent(regionSet);

            String text = regionSet.extendedName(ctx);

            // A set with unuploaded observations gets an extra line and a disabled checkbox, so it
            // cannot be chosen for deletion.
            if (unupdated) {
                text += "\n" + getString(R.string.UPLOAD_FIRST);
            }

            // show checkbox with RegionSet hash, name, state, and eventually download date
            MyCheckBox layout = new MyCheckBox(ctx);
            layout.setLayoutParams(params);
            layout.setChecked(false);
            layout.setText(text);
            layout.setEnabled(!unupdated);
            layout.setTag(regionSet.getHash());

            llMain.addView(layout);
        }
    }

    private void deleteSelectedRegionSets() {

        int nrRegionSetsDeleted = 0;

        // cycle screen items to see which are checked

        for (int i = 0; i < llMain.getChildCount(); i++) {

            View obj = llMain.getChildAt(i);

            // An exact class test: only MyCheckBox rows are read, and any other child view is
            // skipped.
            if (obj.getClass() == MyCheckBox.class) {
                MyCheckBox cb = (MyCheckBox) obj;

                if (cb.isChecked()) {

                    String tag = cb.getTag().toString();

                    // get region set
                    RegionSet regionSet = RegionSet.getRegionSetByHash(ctx, tag);

                    // A hash that no longer resolves is skipped and not counted.
                    if (regionSet != null) {
                        regionDB.deleteRegionSet(regionSet);

                        nrRegionSetsDeleted++;
                    }
                }
            }
        }

        // Example: three deleted sets turn "{num}" in the resource text into "3".
        String txt = getString(R.string.REGION_SETS_DELETED).replace("{num}", Integer.toString(nrRegionSetsDeleted));
        ToastCompat.makeText(ctx, txt , Toast.LENGTH_SHORT).show();

        showRegionSets();

        // no region sets left
        if (regionDB.countRegionSets() == 0) {

            TextViewRobotoBold tv = findViewById(R.id.tvTitle);
            tv.setText(R.string.NO_SPECIES_LISTS);

            // when no species lists anymore, show info message and an OK button that opens the download screen
            TextViewRobotoRegular noSpeciesLists = new TextViewRobotoRegular(ctx);
            noSpeciesLists.setText(R.string.NO_SPECIES_LISTS_AVAILABLE);
            noSpeciesLists.setTextSize(16);

            llMain.removeAllViews();
            llMain.addView(noSpeciesLists);

            btDelete.setText(R.string.OK);

            // Replaces the delete listener, so from now on the button opens the download screen
            // and closes this one.
            btDelete.setOnClickListener(v -> {
                startActivity(new Intent(ctx, DownloadRegionSetsActivity.class));
                finish();
            });
        }
    }
}
