/*
 * Shows each group as a row with a checkbox that reflects its collection-group membership in the
 * database. A tick toggles membership in the database immediately through the shared listener. The
 * menu toggle inverts every group and then redraws from the database. OK simply closes the screen.
 * Cancel walks all groups and sets each membership from the snapshot taken on the first drawList.
 * Back is ignored, so leaving goes through one of the two buttons.
 */
package org.briletia.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.R;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

/**
 * Edits which groups belong to the collection group. Every tick is written to the database at
 * once. Cancel writes back the state recorded when the list was first drawn.
 */
public class GroupsForCollectiongroupActivity extends MyActivity {

    /**
     * Ids of the groups that were in the collection group when drawList first ran. Cancel restores
     * this set.
     */
    private final ArrayList<Integer> checkedGroups = new ArrayList<>();

    /**
     * True once checkedGroups holds the state from the first drawList.
     */
    private boolean stateRecorded;

    /**
     * The group id comes from the tag and the database value is toggled. The box state itself is
     * never read, so box and database agree only because both flip on each click.
     */
    private final View.OnClickListener myClickListener = v -> {

        final int groupId = F.toIntSafe(v.getTag().toString());

        final SpeciesDB db = new SpeciesDB(ctx).open(true);
        db.toggleCollectionGroup(groupId);
        db.close();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_for_compositiongroup);

        drawList();
    }

    /**
     * Rebuilds every row from the database. It runs at creation and again after the toggle-all
     * menu item.
     */
    private void drawList() {

        final LinearLayout llMain = findViewById(R.id.llMain);
        llMain.removeAllViews();

        final SpeciesDB db = new SpeciesDB(ctx).open();
        final Cursor c = db.getGroupCursor(true, false);

        while (c.moveToNext()) {

            final int groupId = c.getInt(c.getColumnIndex("_id"));
            final String groupName = db.getGroupName(groupId);

            final RelativeLayout rl = new RelativeLayout(ctx);

            final TextView tv = new TextView(ctx);
            tv.setText(groupName);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setPadding(20, 20, 20, 20);

            rl.addView(tv);
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // -1 is RelativeLayout.TRUE, which centres the name vertically.
            rp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

            final MyCheckBox cb = new MyCheckBox(ctx);
            // The state is read from the database on every draw, so a redraw after toggle-all
            // shows the inverted values.
            cb.setChecked(db.isInCollectionGroup(groupId));
            cb.setTag(groupId);
            rl.addView(cb);
            RelativeLayout.LayoutParams rp2 = (RelativeLayout.LayoutParams) cb.getLayoutParams();
            rp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            cb.setOnClickListener(myClickListener);

            // Only the first draw fills the snapshot. Later redraws happen after toggle-all and
            // would otherwise record changed values.
            if (!stateRecorded && cb.isChecked()) {
                checkedGroups.add(groupId);
            }

            llMain.addView(rl);
        }
        c.close();
        db.close();
        // Set after the loop, so the whole first list is recorded before later draws stop adding.
        stateRecorded = true;
    }

    public void onClick(final View view) {
        if (view.getId() == R.id.btOk) {
            finish();
        }

        // Cancel sets every group explicitly. For example, with the snapshot {3, 7}, group 3
        // becomes a member again and group 5 is removed, whatever was ticked meanwhile.
        if (view.getId() == R.id.btCancel) {

            final SpeciesDB db = new SpeciesDB(ctx).open(true);
            final Cursor c = db.getGroupCursor(true, false);
            while (c.moveToNext()) {
                final int groupId = c.getInt(c.getColumnIndex("_id"));
                db.setCollectionGroup(groupId, checkedGroups.contains(groupId));
            }
            c.close();
            db.close();
            finish();
        }
    }

    /**
     * The empty body disables back, so unsaved-looking edits cannot be left without choosing OK or
     * Cancel.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.groups_for_collectiongroup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toggles each group's membership in the database, then redraws so the boxes show the new
        // values.
        if (item.getItemId() == R.id.toggle) {
            final SpeciesDB db = new SpeciesDB(ctx).open(true);
            final Cursor c = db.getGroupCursor(true, false);
            while (c.moveToNext()) {
                db.toggleCollectionGroup(c.getInt(c.getColumnIndex("_id")));
            }
            c.close();
            db.close();
            drawList();
            return true;
        }
        return false;
    }
}
