/*
 * Represents species lists tied to a region and species group, optionally with a custom name,
 * loaded from the region database together with two fixed entries with ids -101 and -100.
 * getRegionLists(Context) builds the full sorted list, and each lookup scans it afresh, returning
 * an empty RegionList (all ids 0) when nothing matches. The region-scoped variant searches the
 * region, its continent and the world region for each species group. extendedName produces the
 * display text that getRegionListByExtendedName later matches back.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.R;
import org.briletia.database.RegionDB;
import org.briletia.utilities.F;

public class RegionList implements Comparable<RegionList>
{
    private final int regionListId;
    private final int regionId;
    private final int speciesGroupId;
    private final String customName;

    public RegionList()
    {
        regionListId = 0;
        regionId = 0;
        speciesGroupId = 0;
        customName = "";
    }

    public RegionList(final int newRegionListId, final int newRegionId, final int newSpeciesGroupId,
                      final String newCustomName)
    {
        regionListId = newRegionListId;
        regionId = newRegionId;
        speciesGroupId = newSpeciesGroupId;
        customName = newCustomName;
    }

    /**
     * Copies the fields from the set's own RegionList, so the result is a separate object with the
     * same values.
     */
    public RegionList(final RegionSet regionSet)
    {
        regionListId = regionSet.getRegionList().getRegionListId();
        regionId = regionSet.getRegionList().getRegionId();
        speciesGroupId = regionSet.getRegionList().getSpeciesGroupId();
        customName = regionSet.getRegionList().getCustomName();
    }

    /**
     * When F.sign differs for the two ids, orders by raw id; otherwise orders by species group,
     * then region, then id. A thrown exception, such as a null argument, is treated as equal.
     */
    @Override
    public int compareTo(final RegionList regionList)
    {
        try
        {
            if (F.sign(regionListId) != F.sign(regionList.getRegionListId()))
                return Integer.compare(regionListId, regionList.getRegionListId());
            final int valGroup = Integer.compare(speciesGroupId, regionList.speciesGroupId);
            if (valGroup != 0) return valGroup;
            final int valRegion = Integer.compare(regionId, regionList.regionId);
            if (valRegion != 0) return valRegion;
            return Integer.compare(regionListId, regionList.regionListId);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return regionId + " " + regionListId;
    }

    public String extendedName(final Context context)
    {
        return extendedName(context, false);
    }

    /**
     * Without a custom name the species group's text is used; with includingRegion the region name
     * is added, e.g. "Birds (Netherlands)".
     */
    public String extendedName(final Context context, final boolean includingRegion)
    {
        // -101: all species, -100: combined groups
        if (regionListId == -101)
        {
            return context.getString(R.string.ALL_SPECIES);
        }
        if (regionListId == -100)
        {
            return context.getString(R.string.COMBINED_GROUPS);
        }
        final String name = (customName.isEmpty() ? SpeciesGroup.getSpeciesGroup(context,
                getSpeciesGroupId()).toString() : customName);
        if (!includingRegion) return name;
        final Region region = Region.getRegionById(context, regionId);
        return name + " (" + region.getName() + ")";
    }

    public int getRegionListId()
    {
        return regionListId;
    }

    public int getRegionId()
    {
        return regionId;
    }

    public int getSpeciesGroupId()
    {
        return speciesGroupId;
    }

    public String getCustomName()
    {
        return customName;
    }

    public static ArrayList<RegionList> getRegionLists(final Context context)
    {
        final ArrayList<RegionList> list = new ArrayList<>();
        // Both fixed entries have region and group 0; they are added before the database rows and
        // are then placed by the same sort.
        list.add(new RegionList(-101, 0,
                0, ""));
        list.add(new RegionList(-100, 0,
                0, ""));
        final Cursor cursor = (new RegionDB(context)).getRegionLists();
        while (cursor.moveToNext())
        {
            final int regionId = cursor.getInt(cursor.getColumnIndexOrThrow("region_id"));
            final int regionListId = cursor.getInt(cursor.getColumnIndexOrThrow("region_list_id"));
            final int speciesGroupId = cursor.getInt(cursor.getColumnIndexOrThrow("species_group_id"));
            final String customName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            // Column values are passed straight through, so a null name column would give a null
            // customName.
            list.add(new RegionList(regionListId, regionId, speciesGroupId, customName));
        }
        cursor.close();
        Collections.sort(list);
        return list;
    }

    public static RegionList getRegionList(final Context context, final int regionListId)
    {
        for (final RegionList list : RegionList.getRegionLists(context))
        {
            if (list.regionListId == regionListId)
            {
                return list;
            }
        }
        return new RegionList();
    }

    public static RegionList getRegionList(final Context context, final int regionId, final int speciesGroupId)
    {
        for (final RegionList list : RegionList.getRegionLists(context))
        {
            if ((list.regionId == regionId) && (list.speciesGroupId == speciesGroupId))
            {
                return list;
            }
        }
        return new RegionList();
    }

    public static ArrayList<RegionList> getRegionLists(final Context context, final int regionId)
    {
        final Region region = Region.getRegionById(context, regionId);
        // Search order is the region itself, then its continent, then the world region; an unknown
        // regionId yields the empty Region, whose continent id is 0.
        final int[] regionIds = {
                regionId, region.getContinentId(), Region.getWorldRegion(context).getRegionId()};

        final ArrayList<RegionList> list = new ArrayList<>();
        for (final SpeciesGroup sg : SpeciesGroup.getSpeciesGroups(context))
        {
            boolean hasList = false;
            for (int i = 0; i < 3; i++)
            {
                final RegionList regionList = RegionList.getRegionList(context, regionIds[i], sg.getSpeciesGroupId());
                // A found list has a non-zero regionId. This rejects the empty result and also the
                // fixed -101/-100 entries, which a lookup for region 0 and group 0 could otherwise
                // return.
                if (regionList.regionId != 0)
                {
                    // The first list found for a group is always kept; lists from wider scopes are
                    // added only if they carry a custom name. For example, plain country and world
                    // lists for the same group yield just the country list.
                    if (!hasList || !regionList.customName.isEmpty())
                    {
                        list.add(regionList);
                    }
                    hasList = true;
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Filters the full list, including the fixed entries, which match only when speciesGroupId is
     * 0; the original sort order is kept.
     */
    public static ArrayList<RegionList> getRegionListsBySpeciesGroupId(final Context context, final int speciesGroupId)
    {
        final ArrayList<RegionList> list = new ArrayList<>();
        for (final RegionList regionList : getRegionLists(context))
        {
            if (regionList.speciesGroupId == speciesGroupId) list.add(regionList);
        }
        return list;
    }

    public ArrayList<Species> getRegionListSpecies(final Context context)
    {
        final int spGroupId = getSpeciesGroupId();
        final Region region = Region.getRegionById(context, regionId);
        // Looks up the region's ISO code and finds the region set for that code and this list's
        // species group, passing null as the second argument.
        return RegionSet.getRegionSetBySpeciesGroupId(context, region.getCountryIsoCode(),
                null, spGroupId).getRegionSetSpecies();
    }

    public static RegionList getRegionListByExtendedName(final Context context, final String name)
    {
        for (final RegionList regionList : RegionList.getRegionLists(context))
        {
            // Each entry is tried with and without its region suffix, so the first list in sort
            // order whose plain name matches wins when several lists share a group name.
            if (regionList.extendedName(context, true).equals(name)) return regionList;
            if (regionList.extendedName(context, false).equals(name)) return regionList;
        }
        return new RegionList();
    }
}
