/*
 * Lists the stored standard activities, one row per species with its activity, and opens the
 * editors for them. The list is reloaded from SpeciesDB on every resume, so changes made in the
 * add or edit screens show up on return without reading their results. A row click passes the
 * species id, name, activity id and number-always-one value to StandardActivityEditActivity as
 * extras. The menu item opens StandardActivityAddActivity.
 */
package org.briletia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.R;
import org.briletia.classes.StandardActivity;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class StandardActivitiesActivity extends MyActivity {
    private static final int ADD_SPECIES = 99;
    private static final int EDIT_SPECIES = 98;
    /**
     * Public and static, so it is reachable outside this class; it is replaced on every onResume.
     */
    public static ArrayList<StandardActivity> standardActivityList;
    private ListView lv1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_activities);

        lv1 = findViewById(R.id.list);

    }

    protected void onResume() {
        super.onResume();
        SpeciesDB speciesDb = new SpeciesDB(ctx);
        speciesDb.open();
        standardActivityList = speciesDb.getStandardActivitiesSpeciesList();
        speciesDb.close();

        lv1.setAdapter(new SAAdapter(ctx, standardActivityList));

        // The listener is set again on each resume, together with the fresh adapter.
        lv1.setOnItemClickListener((a, v, position, id) -> {
            // getItemAtPosition returns SAAdapter.getItem, which is the StandardActivity itself,
            // so the cast holds.
            StandardActivity sa = (StandardActivity) lv1.getItemAtPosition(position);
            Intent i = new Intent(ctx, StandardActivityEditActivity.class);

            i.putExtra("species_id", F.toIntSafe(sa.get_speciesId()));
            i.putExtra("species_name_local", sa.get_speciesName());
            i.putExtra("activity_id", F.toIntSafe(sa.get_activityId()));
            i.putExtra("number_always_one", sa.get_numberAlwaysOne());
            startActivityForResult(i, EDIT_SPECIES);

        });

    }

    /**
     * Nothing to handle here, since onResume reloads the list after the editor closes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results are not handled

    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.standard_activities, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.toevoegen) {
            Intent i = new Intent(ctx, StandardActivityAddActivity.class);
            startActivity(i);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adapter over the list it is given; rows are recycled through ViewHolder objects stored as
     * view tags.
     */
    public static class SAAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final ArrayList<StandardActivity> searchArrayList;

        private SAAdapter(Context context, ArrayList<StandardActivity> aList) {
            super();
            searchArrayList = aList;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return searchArrayList.size();
        }

        public Object getItem(int position) {
            return searchArrayList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since rows carry no other key here.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated and looked up only for new rows; recycled rows reuse the holder
            // kept in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.custom_row_view_standardactivity, null);
                holder = new ViewHolder();

                holder.tvSpeciesName = convertView.findViewById(R.id.speciesname);
                holder.tvActivity = convertView.findViewById(R.id.spActivity);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvSpeciesName.setText(searchArrayList.get(position).get_speciesName());
            holder.tvActivity.setText(searchArrayList.get(position).get_activity());

            return convertView;
        }

        static class ViewHolder {

            TextView tvSpeciesName;
            TextView tvActivity;
        }

    }

}
