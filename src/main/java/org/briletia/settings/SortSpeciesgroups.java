/*
 * Loads the species group names in their stored order into a drag-sort list. A drop moves the
 * dragged name within the adapter and marks the data as changed. On back, unchanged data just
 * closes the screen. Changed data asks whether to save, and if the answer is yes, each name's list
 * position is written as its order. The screen closes whichever answer is given.
 */
package org.briletia.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.database.SpeciesDB;
import org.briletia.draglist.DragSortListView;

public class SortSpeciesgroups extends ListActivity implements DialogReturner {

    private GroupAdapter adapter;
    private Context ctx;
    /**
     * Set by every drop, even one onto the same position, and it decides whether back asks to
     * save.
     */
    private boolean dataChanged = false;
    /**
     * Remove then insert moves the item. For example, [A, B, C] with drop(0, 2) becomes [B, C] and
     * then [B, C, A].
     */
    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            final String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            dataChanged = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sort_species_groups);

        // Kept so onConfirmDialog can open the database with this activity.
        ctx = this;
        // The layout must supply a DragSortListView as the list, or this cast fails.
        DragSortListView lv = (DragSortListView) getListView();
        lv.setDropListener(onDrop);

        List<String> groups = new ArrayList<>();
        SpeciesDB db = new SpeciesDB(this).open();
        Cursor c = db.getSpeciesgroupsInOrder();
        while (c.moveToNext()) {
            groups.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        db.close();

        this.adapter = new GroupAdapter(groups);
        setListAdapter(this.adapter);
    }

    @Override
    public void onBackPressed() {
        if (dataChanged) {
            // 9999 is the request code that onConfirmDialog checks for.
            Dialogs.confirmDialog(this, 9999, R.string.CLOSE_WINDOW, R.string.SAVE_DATA_QUESTION);
        } else {
            finish();
        }
    }

    @Override
    public void onConfirmDialog(int requestCode, int resultCode) {
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                SpeciesDB db = new SpeciesDB(ctx).open(true);
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Each name is mapped back to its id and given its position as the order, so
                    // the top row gets 0.
                    db.setOrder(db.getSpeciesgroupId(adapter.getItem(i)), i);
                }
                db.close();
            }
            // Finishes for both answers. Declining discards the new order.
            finish();
        }
    }

    /**
     * Binds each name to the text view in group_list_item. getView adds nothing beyond the
     * default.
     */
    private class GroupAdapter extends ArrayAdapter<String> {

        public GroupAdapter(List<String> l) {
            super(SortSpeciesgroups.this, R.layout.group_list_item, R.id.artist_name_textview, l);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            return v;
        }
    }
}
