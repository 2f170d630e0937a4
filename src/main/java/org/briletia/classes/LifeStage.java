/*
 * Represents a life stage of a species group and keeps every life stage from RegionDB in one
 * static list, loaded on first use. That list is kept sorted by compareTo: defaults first, then
 * the most recently used when the sort-order setting is "recent", then the stored ordering.
 * Lookups by id, name or default scan the list and fall back to a group's default or to a
 * placeholder with ids 0, never null. setLastUsed stores the new time in the cached entry and the
 * database and re-sorts the list; resetLifeStages drops the cache so the next call reloads it.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class LifeStage extends BaseAttribute implements Comparable<LifeStage> {

    private final int lifeStageId;
    private final int speciesGroupId;
    /**
     * Shared by all callers; an empty list means not loaded, so a table with no rows is queried
     * again on every access.
     */
    private static ArrayList<LifeStage> LIFESTAGES = new ArrayList<>();

    public LifeStage(Context ctx, int speciesGroupId, int lifeStageId, String name, int order, long lastUsed, boolean isDefault, boolean active) {
        super(ctx, name, order, lastUsed, isDefault, active);
        this.speciesGroupId = speciesGroupId;
        this.lifeStageId = lifeStageId;
    }

    @Override
    public int compareTo(LifeStage secondLifeStage) {
        // A default stage sorts before a non-default one whatever its lastUsed; two non-defaults
        // with equal lastUsed fall through to the lower order value first.
        if (isDefault != secondLifeStage.isDefault) {
            return -Boolean.compare(isDefault, secondLifeStage.isDefault);
        }
        // Recency counts only when the times differ and the setting is "recent", and then the
        // newer time comes first.
        if (lastUsed != secondLifeStage.lastUsed && settings.getLifeStagesSortOrder().equals("recent")) {
            return -Long.compare(lastUsed, secondLifeStage.lastUsed);
        }
        return Integer.compare(order, secondLifeStage.order);
    }

    public int getLifeStageId() {
        return lifeStageId;
    }

    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    /**
     * Updates this object and the cached entry with the same id, which may be a different
     * instance, then re-sorts and stores the time through updateLifeStageLastUsed.
     */
    public void setLastUsed() {
        lastUsed = System.currentTimeMillis();
        getLifeStageById(ctx, this.getLifeStageId()).lastUsed = lastUsed;
        updateLifeStageLastUsed(ctx, this.getLifeStageId());
    }

    private static LifeStage unknownLifeStage(Context ctx) {
        return new LifeStage(ctx, 0, 0, "", 0, 0, false, false);
    }

    public static ArrayList<LifeStage> getLifeStages(Context ctx) {
        if (!LIFESTAGES.isEmpty()) {
            return LIFESTAGES;
        }
        RegionDB regionDB = new RegionDB(ctx);
        Cursor cursor = regionDB.getLifeStages();
        while (cursor.moveToNext()) {
            LIFESTAGES.add(new LifeStage(ctx,
                    cursor.getInt(cursor.getColumnIndexOrThrow("species_group_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("life_stage_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("ordering")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("last_used")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_default")) == 1,
                    cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1));
        }
        cursor.close();

        // Sorted once after loading, with all species groups in one list.
        Collections.sort(LIFESTAGES);
        return LIFESTAGES;
    }

    private static void updateLifeStageLastUsed(Context ctx, int lifeStageId) {
        LifeStage lifeStage = getLifeStageById(ctx, lifeStageId);
        int i = getLifeStages(ctx).indexOf(lifeStage);
        // Only an entry found in the list leads to the re-sort and the database write.
        if (i >= 0 && lifeStage != null) {
            getLifeStages(ctx).set(i, lifeStage);
            // Re-sorting here keeps the "recent" order current after the time change.
            Collections.sort(LIFESTAGES);
            // update database
            RegionDB regionDB = new RegionDB(ctx);
            regionDB.updateLifeStageLastUsed(lifeStage.lifeStageId, lifeStage.lastUsed);
        }
    }

    public static LifeStage getLifeStageById(Context ctx, int lifeStageId) {
        return getLifeStageById(ctx, lifeStageId, 0);
    }

    /**
     * The id is matched across all species groups; speciesGroupId only picks the fallback, where 0
     * gives the placeholder and any other value that group's default, preferring the one set in
     * Settings. E.g. a missing id 99 with group 3 returns getDefaultLifeStage(ctx, 3, true).
     */
    public static LifeStage getLifeStageById(Context ctx, int lifeStageId, int speciesGroupId) {
        ArrayList<LifeStage> lifeStages = getLifeStages(ctx);
        for (int i = 0; i < lifeStages.size(); i++) {
            if (lifeStages.get(i).lifeStageId == lifeStageId) {
                return lifeStages.get(i);
            }
        }
        return (speciesGroupId == 0)
                ? unknownLifeStage(ctx)
                : getDefaultLifeStage(ctx, speciesGroupId, true);
    }

    public static LifeStage getLifeStage(Context ctx, int speciesGroupId, String lifeStageName) {
        return getLifeStage(ctx, speciesGroupId, lifeStageName, true);
    }

    public static LifeStage getLifeStage(Context ctx, int speciesGroupId, String lifeStageName, boolean preferDefault) {
        ArrayList<LifeStage> lifeStages = getLifeStages(ctx);
        for (int i = 0; i < lifeStages.size(); i++) {
            // The name match ignores case and is limited to the given group; the first hit in
            // sorted order wins.
            if (lifeStages.get(i).speciesGroupId == speciesGroupId && lifeStages.get(i).name.equalsIgnoreCase(lifeStageName)) {
                return lifeStages.get(i);
            }
        }
        return getDefaultLifeStage(ctx, speciesGroupId, preferDefault);
    }

    public static LifeStage getDefaultLifeStage(Context ctx, int speciesGroupId, boolean preferSettings) {
        if (preferSettings) {
            // settings is the inherited field, created here if still null.
            if (settings == null) {
                settings = new Settings(ctx);
            }
            int preferredLifeStageId = settings.getDefaultLifeStageId(speciesGroupId);
            if (preferredLifeStageId > 0) {
                // The preferred id is looked up with group 0, so it is not checked against
                // speciesGroupId, and an id no longer present gives the placeholder instead of the
                // flagged default.
                return getLifeStageById(ctx, preferredLifeStageId);
            }
        }
        ArrayList<LifeStage> lifeStages = getLifeStages(ctx);
        for (int i = 0; i < lifeStages.size(); i++) {
            // Otherwise, the first entry of that group flagged is_default, in sorted order.
            if (lifeStages.get(i).speciesGroupId == speciesGroupId && lifeStages.get(i).isDefault) {
                return lifeStages.get(i);
            }
        }
        return unknownLifeStage(ctx);
    }

    public static int count(Context ctx) {
        F.debugLog(ctx, "count life stages");
        return getLifeStages(ctx).size();
    }

    /**
     * Uses the same filter over the same sorted list as getLifeStageIds, so index i in one array
     * matches index i in the other as long as the list does not change between the calls.
     */
    public static String[] getLifeStageNames(Context ctx, int speciesGroupId, boolean includeInactives) {
        ArrayList<String> lifeStageNames = new ArrayList<>();
        for (LifeStage lifeStage : getLifeStages(ctx)) {
            if (lifeStage.speciesGroupId == speciesGroupId && (lifeStage.isActive || includeInactives)) {
                lifeStageNames.add(lifeStage.name);
            }
        }
        return lifeStageNames.toArray(new String[0]);
    }

    public static String[] getLifeStageIds(Context ctx, int speciesGroupId, boolean includeInactives) {
        ArrayList<String> lifeStageIds = new ArrayList<>();
        for (LifeStage lifeStage : getLifeStages(ctx)) {
            if (lifeStage.speciesGroupId == speciesGroupId && (lifeStage.isActive || includeInactives)) {
                lifeStageIds.add(Integer.toString(lifeStage.lifeStageId));
            }
        }
        return lifeStageIds.toArray(new String[0]);
    }

    /**
     * Active non-default ids from every species group, not from a single group.
     */
    public static ArrayList<Integer> getNonDefaultLifeStageIds(Context ctx) {
        ArrayList<Integer> lifeStageIds = new ArrayList<>();
        for (LifeStage lifeStage : getLifeStages(ctx)) {
            if (lifeStage.isActive && !lifeStage.isDefault) {
                lifeStageIds.add(lifeStage.lifeStageId);
            }
        }
        return lifeStageIds;
    }

    public static void resetLifeStages() {
        LIFESTAGES = new ArrayList<>();
    }

    public static boolean isValid(Context ctx, int speciesGroupId, int lifeStageId) {
        // An unknown id gives the placeholder with group 0, so it passes only when speciesGroupId
        // is 0; a stage 5 of group 2 passes for group 2 and fails for group 3.
        return getLifeStageById(ctx, lifeStageId).getSpeciesGroupId() == speciesGroupId;
    }

}
