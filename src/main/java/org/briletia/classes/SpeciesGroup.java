/*
 * SpeciesGroup is an id and display name pair, and its static methods serve every group from a
 * list read once from RegionDB and cached. Lookups by name or by id scan that cache and return an
 * empty group with id 0 and name "" when nothing matches. Group names can be limited to groups
 * that appear in ObservationDB. resetSpeciesGroups empties the cache so that the next call reloads
 * it.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.briletia.database.ObservationDB;
import org.briletia.database.RegionDB;

public class SpeciesGroup {
    private final int speciesGroupId;
    private final String name;
    /**
     * Static cache shared by all callers; an empty list counts as not loaded.
     */
    private static ArrayList<SpeciesGroup> SPECIES_GROUPS;

    public SpeciesGroup() {
        speciesGroupId = 0;
        name = "";
    }

    public SpeciesGroup(int speciesGroupId, String name) {
        this.speciesGroupId = speciesGroupId;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    public static ArrayList<SpeciesGroup> getSpeciesGroups(Context ctx) {
        // Only a non-empty cache is returned, so a query that yields no groups runs again on every
        // call.
        if (SPECIES_GROUPS != null && !SPECIES_GROUPS.isEmpty()) {
            return SPECIES_GROUPS;
        }

        SPECIES_GROUPS = new ArrayList<>();
        RegionDB regionDB = new RegionDB(ctx);
        Cursor cursor = regionDB.getSpeciesGroups();

        while (cursor.moveToNext()) {
            SPECIES_GROUPS.add(new SpeciesGroup(cursor.getInt(cursor.getColumnIndexOrThrow("species_group_id")), cursor.getString(cursor.getColumnIndexOrThrow("name"))));
        }

        cursor.close();

        return SPECIES_GROUPS;
    }

    private static SpeciesGroup dummySpeciesGroup() {
        return new SpeciesGroup(0, "");
    }


    /**
     * Exact, case-sensitive name match; the first group with that name wins.
     */
    public static SpeciesGroup getSpeciesGroup(Context ctx, String speciesGroupName) {
        ArrayList<SpeciesGroup> speciesGroups = getSpeciesGroups(ctx);

        for (SpeciesGroup speciesGroup : speciesGroups) {
            if (speciesGroup.name.equals(speciesGroupName)) {
                return speciesGroup;
            }
        }

        return new SpeciesGroup();
    }

    public static SpeciesGroup getSpeciesGroup(Context ctx, int speciesGroupId) {
        ArrayList<SpeciesGroup> speciesGroups = getSpeciesGroups(ctx);

        for (SpeciesGroup speciesGroup : speciesGroups) {
            if (speciesGroup.speciesGroupId == speciesGroupId) {
                return speciesGroup;
            }
        }

        return dummySpeciesGroup();
    }

    /**
     * When onlyObservations is true, only groups whose ids ObservationDB.getSpeciesGroupIds(0L)
     * returns are kept; names follow the cache order.
     */
    public static ArrayList<String> getSpeciesGroupNames(Context ctx, boolean onlyObservations) {
        ArrayList<String> speciesGroupNames = new ArrayList<>();
        ArrayList<Integer> speciesGroupIds = new ArrayList<>();

        if (onlyObservations) {
            ObservationDB observationDB = new ObservationDB(ctx);
            speciesGroupIds = observationDB.getSpeciesGroupIds(0L);
        }


        for (SpeciesGroup speciesGroup : getSpeciesGroups(ctx)) {
            if (onlyObservations && !speciesGroupIds.contains(speciesGroup.speciesGroupId)) {
                continue;
            }

            speciesGroupNames.add(speciesGroup.toString());
        }

        return speciesGroupNames;
    }

    /**
     * Replaces the list when it is null or non-empty and leaves an already empty list alone;
     * either way the next getSpeciesGroups call reloads from RegionDB.
     */
    public static void resetSpeciesGroups() {
        if (SPECIES_GROUPS == null || !SPECIES_GROUPS.isEmpty())  {
            SPECIES_GROUPS = new ArrayList<>();
        }
    }
}
