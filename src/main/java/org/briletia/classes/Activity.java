/*
 * Keeps activities from the region database in one static list, loaded once and kept sorted.
 * `getActivities` fills the cache on first use. Every lookup, filter and default choice reads that
 * cache. `setLastUsed` stamps an activity, re-sorts the list and writes the time back to the
 * database. `resetActivities` drops the cache so the next call reloads it. Lookups that miss fall
 * back to a configured or flagged default activity, or to a zero-id placeholder.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Activity extends BaseAttribute implements Comparable<Activity> {
	/**
	 * Shared cache, returned by reference from `getActivities`, so a caller that changes the
	 * returned list changes the cache too.
	 */
	private static ArrayList<Activity> ACTIVITIES = new ArrayList<>();
	private final int speciesGroupId, activityId;
	private final boolean isBMP;

	public Activity(final Context ctx, final int speciesGroupId, final int activityId, final String name,
					final int order, final long lastUsed, final boolean isDefault, final boolean isActive,
				    final boolean isBMP) {
		super(ctx, name, order, lastUsed, isDefault, isActive);

		this.speciesGroupId = speciesGroupId;
		this.activityId = activityId;
		this.isBMP = isBMP;
	}

	public Activity() {
		super(null, "", 0, 0L, false, false);

		this.speciesGroupId = 0;
		this.activityId = 0;
		this.isBMP = false;
	}

	/**
	 * Default activities sort first. Then, with the sort setting at `recent`, newer `lastUsed`
	 * comes first; otherwise ascending `order`. Example with the setting on `recent`: two
	 * non-defaults with `lastUsed` 5 and 9 give 9 first. Relies on the static `settings` set by
	 * `BaseAttribute`'s constructor.
	 */
	@Override
	public int compareTo(final Activity other) {
		if (isDefault != other.isDefault) {
			return -Boolean.compare(isDefault, other.isDefault);
		}

		if (lastUsed != other.lastUsed && settings.getActivitiesSortOrder().equals("recent")) {
			return -Long.compare(lastUsed, other.lastUsed);
		}

		return Integer.compare(order, other.order);
	}

	public int getActivityId() {
		return this.activityId;
	}

	public int getSpeciesGroupId() {
		return this.speciesGroupId;
	}

	public void setLastUsed() {
		this.lastUsed = System.currentTimeMillis();
		// Looks up the cached entry with this id. It is that entry's lastUsed that gets written to
		// the database, so it gets this time too.
		getActivityById(this.ctx, this.getActivityId()).lastUsed = this.lastUsed;
		Activity.updateActivityLastUsed(this.ctx, this.getActivityId());
	}

	public boolean isBMP() {
		return this.isBMP;
	}

	/**
	 * Placeholder for lookups that find nothing. Its activity and species-group ids are 0 and it
	 * is inactive and not default.
	 */
	private static Activity unknownActivity(final Context ctx) {
		// Returns an Activity object with default values
		return new Activity(ctx, 0, 0, "", 0, 0, false, false, false);
	}

	public static ArrayList<Activity> getActivities(final Context ctx) {
		// The cache counts as loaded only when it is non-empty, so an empty query result hits the
		// database again on every call.
		if (!ACTIVITIES.isEmpty()) {
			return ACTIVITIES;
		}

		Cursor cur = new RegionDB(ctx).getActivities();

		while (cur.moveToNext()) {
			Activity Activity = new Activity(ctx,
					cur.getInt(cur.getColumnIndexOrThrow("species_group_id")),
					cur.getInt(cur.getColumnIndexOrThrow("activity_id")),
					cur.getString(cur.getColumnIndexOrThrow("name")),
					cur.getInt(cur.getColumnIndexOrThrow("ordering")),
					cur.getLong(cur.getColumnIndexOrThrow("last_used")),
					cur.getInt(cur.getColumnIndexOrThrow("is_default")) == 1,
					cur.getInt(cur.getColumnIndexOrThrow("active")) == 1,
					cur.getInt(cur.getColumnIndexOrThrow("bmp_ind")) == 1
			);
			ACTIVITIES.add(Activity);
		}

		cur.close();

		// Sorting once here keeps callers that take the first match in a predictable order, such
		// as the default scan in `getDefaultActivity`.
		Collections.sort(ACTIVITIES);

		return ACTIVITIES;
	}

	/**
	 * Writes the stamped `lastUsed` of the cached entry to the database. It re-sorts first,
	 * because with the `recent` sort order that timestamp moves the entry.
	 */
	private static void updateActivityLastUsed(final Context ctx, final int activityId) {
		Activity activity = getActivityById(ctx, activityId);
		final int index = getActivities(ctx).indexOf(activity);

		if (index >= 0 && activity != null) {
			getActivities(ctx).set(index, activity);
			Collections.sort(ACTIVITIES);

			new RegionDB(ctx).updateActivityLastUsed(activity.activityId, activity.lastUsed);
		}
	}

	public static Activity getActivityById(final Context ctx, final int Id) {
		return getActivityById(ctx, Id, 0);
	}

	/**
	 * Searches the cache in sorted order for the id. On a miss it returns the placeholder when
	 * `defaultSpeciesGroupId` is 0. Otherwise it returns that group's default activity, with
	 * inactive defaults allowed.
	 */
	public static Activity getActivityById(final Context ctx, final int Id, final int defaultSpeciesGroupId) {
		final ArrayList<Activity> activities = getActivities(ctx);

		for (int i = 0; i < activities.size(); ++i) {
			if (activities.get(i).activityId == Id) {
				return activities.get(i);
			}
		}

		if (defaultSpeciesGroupId == 0) {
			return unknownActivity(ctx);
		}

		return getDefaultActivity(ctx, defaultSpeciesGroupId, true, false, 0);
	}

	public static Activity getActivity(final Context ctx, final int speciesGroupId, final String name) {
		return getActivity(ctx, speciesGroupId, name, true);
	}

	/**
	 * Matches the name case-insensitively within the species group, whether or not the activity is
	 * active. `allowInactive` only reaches the fallback to the group's default.
	 */
	public static Activity getActivity(final Context ctx, final int speciesGroupId, final String name,
										final boolean allowInactive) {
		for (Activity Activity: getActivities(ctx)) {
			if (Activity.speciesGroupId == speciesGroupId && Activity.name.equalsIgnoreCase(name)) {
				return Activity;
			}
		}

		return getDefaultActivity(ctx, speciesGroupId, allowInactive, false, 0);
	}

	/**
	 * Tries the sources in order. First the standard's activity, when `useStandard` is set,
	 * `standardId` is non-zero and the standard is found. Next, only with `allowInactive`, the
	 * default activity id stored in settings for the group. Then the first cached activity of the
	 * group flagged as default. Last, the placeholder. A stored settings id not in the cache
	 * yields the placeholder, not the flagged default.
	 */
	public static Activity getDefaultActivity(final Context ctx, final int speciesGroupId, final boolean allowInactive,
												final boolean useStandard, final int standardId) {
		StandardActivity standardActivity;
		if (useStandard && standardId != 0) {
			standardActivity = StandardActivity.getStandardActivity(ctx, standardId);
		} else {
			standardActivity = null;
		}

		if (standardActivity != null) {
			return getActivityById(ctx, standardActivity.getActivityId());
		}

		if (allowInactive) {
			// The static `settings` is set only once some `BaseAttribute` has been constructed, so
			// it may still be null here.
			if (settings == null) {
				settings = new Settings(ctx);
			}

			final int SettingActivityId = settings.getDefaultActivityId(speciesGroupId);

			if (SettingActivityId != 0) {
				return getActivityById(ctx, SettingActivityId);
			}
		}

		final ArrayList<Activity> Activities = getActivities(ctx);

		for (int i = 0; i < Activities.size(); ++i) {
			Activity a = Activities.get(i);

			if (a.speciesGroupId == speciesGroupId && a.isDefault) {
				return a;
			}
		}

		return unknownActivity(ctx);
	}

	/**
	 * Loads the cache if needed as a side effect.
	 */
	public static int count(final Context ctx) {
		F.debugLog(ctx,"count activities");
		return getActivities(ctx).size();
	}

	/**
	 * Keeps the cache's sort order. See `isValid` for how `allowInactive` and `bmpOnly` filter.
	 */
	public static String[] getActivityNames(final Context ctx, final int speciesGroupId,
											final boolean allowInactive, final boolean bmpOnly) {
		ArrayList<String> temp = new ArrayList<>();
		String[] activityNames;

		for (Activity activity: getActivities(ctx)) {
			if (activity.speciesGroupId == speciesGroupId && activity.isValid(allowInactive, bmpOnly)) {
				temp.add(activity.name);
			}
		}

		activityNames = new String[temp.size()];

		for (int i = 0; i < temp.size(); ++i) {
			activityNames[i] = temp.get(i);
		}

		return activityNames;
	}

	/**
	 * When a standard applies (`useStandard` and a positive `standardId` that is found), returns
	 * only its activity id. That id comes out as "0" if the activity is not in the cache.
	 * Otherwise returns the group's ids as strings, in cache order.
	 */
	public static String[] getActivityIds(final Context ctx, final int speciesGroupId, final boolean allowInactive,
											final boolean useStandard, final int standardId) {
		StandardActivity standardActivity;
		if (useStandard && standardId > 0) {
			standardActivity = StandardActivity.getStandardActivity(ctx, standardId);
		} else {
			standardActivity = null;
		}

		if (standardActivity != null) {
			return new String[]{Integer.toString(getActivityById(ctx, standardActivity.getActivityId()).getActivityId())};
		}

		ArrayList<String> temp = new ArrayList<>();
		final ArrayList<Activity> activities = getActivities(ctx);
		String[] result;
		for (Activity activity: activities) {
			if (activity.speciesGroupId == speciesGroupId && activity.isValid(allowInactive, useStandard)) {
				temp.add(Integer.toString(activity.activityId));
			}
		}

		result = new String[temp.size()];

		for (int i = 0; i < temp.size(); ++i) {
			result[i] = temp.get(i);
		}

		return result;
	}

	/**
	 * Names of active, BMP, non-default activities in species group 1, in cache order.
	 */
	public static String[] getNonDefaultBirdActivities(final Context ctx) {
		ArrayList<String> temp = new ArrayList<>();
		String[] result;

		for (Activity Activity: getActivities(ctx)) {
			if (Activity.speciesGroupId == 1 && Activity.isActive && Activity.isBMP && !Activity.isDefault) {
				temp.add(Activity.name);
			}
		}

		result = new String[temp.size()];

		for (int i = 0; i < temp.size(); ++i) {
			result[i] = temp.get(i);
		}

		return result;
	}

	/**
	 * Ids of active, non-default activities across all species groups.
	 */
	public static ArrayList<Integer> getNonDefaultActivityIds(final Context ctx) {
		ArrayList<Integer> nonDefaultActivityIds = new ArrayList<>();
		for (Activity Activity: getActivities(ctx)) {
			if (Activity.isActive && !Activity.isDefault) {
				nonDefaultActivityIds.add(Activity.activityId);
			}
		}

		return nonDefaultActivityIds;
	}

	public static void resetActivities() {
		ACTIVITIES = new ArrayList<>();
	}

	/**
	 * Active, or inactive with `allowInactive`. The BMP filter only narrows species group 1.
	 * Example: with `bmpOnly` true, a group-1 activity with `isBMP` false fails, while any group-2
	 * activity passes.
	 */
	private boolean isValid(final boolean allowInactive, final boolean bmpOnly) {
		final boolean isActive = this.isActive || allowInactive;
		final boolean bmp = this.speciesGroupId != 1 || !bmpOnly || this.isBMP;

		return isActive && bmp;
	}

	/**
	 * An unknown id resolves to the placeholder with group 0, so it counts as valid only for
	 * `speciesGroupId` 0.
	 */
	public static boolean isValid(final Context ctx, final int speciesGroupId, final int activityId) {
		final int SpeciesGroupOfActivity = getActivityById(ctx, activityId).getSpeciesGroupId();

		return SpeciesGroupOfActivity == speciesGroupId;
	}
}
