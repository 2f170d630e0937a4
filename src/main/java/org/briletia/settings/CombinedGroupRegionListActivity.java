/*
 * Shows one checkbox row for each region set except the general list, and on OK writes each box's
 * state to the region database as that set's membership of the combined group. drawList adds the
 * label first and the checkbox second to every row and keeps the set's hash in the checkbox tag.
 * setRegionSets depends on both that child order and that tag to find the set again.
 */
package org.briletia.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.classes.RegionSet;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

public class CombinedGroupRegionListActivity extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.combined_group_regions_list);

        Button btOk = findViewById(R.id.btOk);
        btOk.setOnClickListener(view -> {
            setRegionSets();
            finish();
        });

        drawList();
    }

    private void drawList() {
        LinearLayout ll = findViewById(R.id.llMain);

        // Clears old rows so a redraw does not duplicate them.
        ll.removeAllViews();

        for (RegionSet regionSet : RegionSet.getRegionSets(ctx)) {
            if (regionSet.isGeneralList()) continue;
            RelativeLayout row = new RelativeLayout(ctx);
            TextView label = new TextView(ctx);
            label.setText(regionSet.extendedName(ctx));
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(20, 20, 20, 20);
            row.addView(label);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) label.getLayoutParams();
            // -1 is RelativeLayout.TRUE, centring the label vertically in its row.
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

            MyCheckBox checkBox = new MyCheckBox(ctx);
            checkBox.setChecked(regionSet.isPartOfCombinedGroup());
            // The hash is what setRegionSets uses to look the set up again.
            checkBox.setTag(regionSet.getHash());
            row.addView(checkBox);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ll.addView(row);
        }
    }

    private void setRegionSets() {
        LinearLayout ll = findViewById(R.id.llMain);

        for (int i = 0; i < ll.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) ll.getChildAt(i);
            // Index 1 is the checkbox because drawList adds it after the label.
            MyCheckBox cb = (MyCheckBox) row.getChildAt(1);
            RegionSet regionSet = RegionSet.getRegionSetByHash(ctx, cb.getTag().toString());
            // Every row is written, including unchanged ones.
            regionDB.setRegionSetAsPartOfCombinedGroup(regionSet, cb.isChecked());
        }
    }
}
