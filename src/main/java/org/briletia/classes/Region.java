/*
 * Represents regions read from the region table and offers lookups by id, ISO code, name and type
 * that return an empty Region when nothing matches. Each static lookup calls getRegions, which
 * runs a fresh query, builds every Region, closes the cursor and sorts by name. Lookups therefore
 * scan a name-sorted list and return the first match in that order. getCountryNames also consults
 * recorded observations, and getRegionNamesWithLists draws on region sets.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.R;
import org.briletia.database.ObservationDB;
import org.briletia.database.RegionDB;
import org.briletia.utilities.F;

public class Region implements Comparable<Region>
{
    private final int regionId;
    private final String name; // Australia etc.
    private final String countryIsoCode;
    private final int typeId;
    private final int continentId; // e.g. Oceania if region is Australia

    /**
     * The empty Region returned by failed lookups has id 0, empty name and ISO code, and type and
     * continent 0.
     */
    public Region()
    {
        regionId = 0;
        name = "";
        countryIsoCode = "";
        typeId = 0;
        continentId = 0;
    }

    public Region(final int newRegionId, final String newName, final String newCountryIsoCode, final int newTypeId, final int newContinentId)
    {
        regionId = newRegionId;
        name = newName;
        countryIsoCode = newCountryIsoCode;
        typeId = newTypeId;
        continentId = newContinentId;
    }

    @Override
    public String toString()
    {
        // A region with an empty ISO code prints as just its name; otherwise it prints as, for
        // example, "Australia (AU)".
        return name + (countryIsoCode.isEmpty() ? "" : " (" + countryIsoCode + ")");
    }

    /**
     * Equality looks only at regionId; any cast failure or null argument is caught and reported as
     * not equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        try
        {
            return (regionId == ((Region) o).regionId);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Orders by name using case-sensitive String comparison, which is the order getRegions
     * returns.
     */
    @Override
    public int compareTo(final Region region)
    {
        return name.compareTo(region.getName());
    }

    public String getCountryIsoCode()
    {
        return countryIsoCode;
    }

    public String getName()
    {
        return name;
    }

    public int getRegionId()
    {
        return regionId;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public int getContinentId()
    {
        return continentId;
    }

    /**
     * Names pass through F.capitalizeWords as they are read, so name lookups must match that
     * stored form.
     */
    public static ArrayList<Region> getRegions(final Context context)
    {
        final ArrayList<Region> ret = new ArrayList<>();
        final Cursor cursor = (new RegionDB(context)).getRegions();
        while (cursor.moveToNext())
        {
            final Region region = new Region(
                    cursor.getInt(cursor.getColumnIndexOrThrow("region_id")),
                    F.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("name"))),
                    cursor.getString(cursor.getColumnIndexOrThrow("country_iso")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("region_type_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("region_continent_id"))
            );
            ret.add(region);
        }
        cursor.close();
        // Sorting happens after the cursor is closed, so every caller sees regions in name order.
        Collections.sort(ret);
        return ret;
    }

    /**
     * Reads the whole table for each call, so calling this in a loop repeats the query every time.
     */
    public static Region getRegionById(final Context context, final int regionId)
    {
        for (final Region region : getRegions(context))
        {
            if (region.regionId == regionId) return region;
        }
        return new Region();
    }

    public static Region getRegionByIsoCode(final Context context, final String isoCode)
    {
        // A null or empty code returns the empty Region straight away, before any query, so
        // regions without an ISO code cannot be found here.
        if (isoCode == null || isoCode.isEmpty())
            return new Region();
        for (final Region region : getRegions(context))
        {
            if (region.countryIsoCode.equals(isoCode)) return region;
        }
        return new Region();
    }

    public static Region getRegionByName(final Context context, final String name)
    {
        for (final Region region : getRegions(context))
        {
            if (region.name.equals(name)) return region;
        }
        return new Region();
    }

    /**
     * The optional ALL_COUNTRIES label is added before the loop and stays first, since the regions
     * that follow are already name-sorted and the result is not sorted again.
     */
    public static String[] getCountryNames(final Context context,
                                           final boolean addAllCountries,
                                           final boolean addCountriesWithoutIso,
                                           final boolean showOnlyObservedCountries)
    {
        ArrayList<String> regionIsoCodes = new ArrayList<>();
        if (showOnlyObservedCountries)
        {
            // The observed list is only loaded when it is needed; otherwise an empty list is used
            // and the filter below is skipped.
            regionIsoCodes = (new ObservationDB(context)).getCountryIsoList();
        }
        final ArrayList<String> listSelection = new ArrayList<>();
        if (addAllCountries) listSelection.add(context.getString(R.string.ALL_COUNTRIES));
        for (final Region region : Region.getRegions(context))
        {
            // The two filters apply in turn: first regions without an ISO code are dropped unless
            // requested, then regions whose code is not in the observed list are dropped.
            if (!addCountriesWithoutIso && region.countryIsoCode.isEmpty()) continue;
            if (showOnlyObservedCountries && !regionIsoCodes.contains(region.countryIsoCode)) continue;
            listSelection.add(region.getName());
        }
        return listSelection.toArray(new String[listSelection.size()]);
    }

    public static ArrayList<String> getRegionNamesWithLists(final Context context)
    {
        final ArrayList<Integer> regionsId = new ArrayList<>();
        for (final RegionSet regionSet : RegionSet.getRegionSets(context))
        {
            // Region id 0 is skipped and duplicates are removed, so each region appears once
            // however many sets refer to it.
            if (regionSet.getRegionId() != 0 && !regionsId.contains(regionSet.getRegionId()))
            {
                regionsId.add(regionSet.getRegionId());
            }
        }
        final ArrayList<String> regionsName = new ArrayList<>();
        // Each id is resolved with its own full table read; an id that is not found adds the empty
        // Region's name.
        for (final int regionId : regionsId) regionsName.add(Region.getRegionById(context, regionId).getName());
        Collections.sort(regionsName);
        return regionsName;
    }

    /**
     * Returns the first region with type 1 in name order, or the empty Region if there is none.
     */
    public static Region getWorldRegion(final Context context)
    {
        for (final Region region : Region.getRegions(context))
        {
            if (region.typeId == 1) return region;
        }
        return new Region();
    }
}
