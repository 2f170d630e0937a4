/*
 * StandardActivity maps a species id to a default activity id and a flag saying the number is
 * always one. All rows are read from RegionDB once into a static list, and that list is reused
 * afterwards. getStandardActivity scans that list for a species id.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.briletia.database.RegionDB;

public class StandardActivity {
    private int speciesId;
    private int activityId;
    private boolean numberAlwaysOne;
    /**
     * Final and static, so it is filled on the first successful load; nothing here clears it, so
     * later RegionDB changes are not seen.
     */
    private static final ArrayList<StandardActivity> STANDARD_ACTIVITIES = new ArrayList<>();

    public StandardActivity(int speciesId, int activityId, boolean numberAlwaysOne) {
        setSpeciesId(speciesId);
        setActivityId(activityId);
        setNumberAlwaysOne(numberAlwaysOne);
    }

    public int getSpeciesId () {
        return speciesId;
    }

    public void setSpeciesId (int speciesId) {
        this.speciesId = speciesId;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public boolean getNumberAlwaysOne() {
        return numberAlwaysOne;
    }

    public void setNumberAlwaysOne(boolean numberAlwaysOne) {
        this.numberAlwaysOne = numberAlwaysOne;
    }



    public static ArrayList<StandardActivity> getStandardActivities(Context ctx) {
        // A non-empty list counts as loaded; an empty result re-queries on each call.
        if (!STANDARD_ACTIVITIES.isEmpty()) {
            return STANDARD_ACTIVITIES;
        }

        RegionDB regionDB = new RegionDB(ctx);
        Cursor cursor = regionDB.getStandardActivities();

        while (cursor.moveToNext()) {
            // The indicator column counts as true for any value above 0.
            STANDARD_ACTIVITIES.add(new StandardActivity(
                    cursor.getInt(cursor.getColumnIndexOrThrow("species_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("activity_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("number_always_one_ind")) > 0
            ));
        }

        cursor.close();

        return STANDARD_ACTIVITIES;
    }

    /**
     * Linear scan returning the first entry for the species, or null when none exists, so callers
     * must handle null.
     */
    public static StandardActivity getStandardActivity(Context ctx, int speciesId) {
        ArrayList<StandardActivity> standardActivities = getStandardActivities(ctx);

        for (StandardActivity standardActivity : standardActivities) {
            if (standardActivity.speciesId == speciesId) {
                return standardActivity;
            }
        }

        return null;
    }
}
