/*
 * Models one selectable species list, identified by a region list id and a language code, plus two
 * synthetic entries (region list -101 and -100) that stand for all sets and for the sets flagged
 * as part of the combined group. Instances come from RegionDB cursor rows or the static factories.
 * Static helpers load, filter, sort and resolve them again by hash, display name, observation or
 * species. Equality and hashing use only the "regionListId_languageIso" hash, so list removal and
 * lookups treat two sets with the same list and language as one. Ordering needs each instance's
 * Context because its last tie-break is the display name.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.R;
import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;

public class RegionSet implements Comparable<RegionSet>
{
    private final Context ctx;
    /**
     * Joins region list id and language code in hash(); it is public and non-final, so changing it
     * makes hashes built afterwards differ from hashes built before.
     */
    public static String RegionListAndLanguageSeparator = "_";

    private int sortOrder;
    private final int regionListId, regionId;
    private int speciesGroupId;
    private String languageIso;
    private String checksum;
    /**
     * Read from the "favorite" column; true puts the set into the combined group (-100) used by
     * getRelatedRegionSets and getSpeciesGroupIds.
     */
    private final boolean isPartOfCombinedGroup;

    /**
     * Created lazily by getSettings and then shared by every instance, so it keeps the Context of
     * whichever set first called getSortingField.
     */
    private static Settings settings;

    /**
     * Builds the placeholder returned when a lookup finds nothing: both ids are 0, so isEmpty() is
     * true, and sort order 999 places it after any set with a lower sort order.
     */
    public RegionSet(Context ctx)
    {
        super();
        this.ctx = ctx;
        this.regionListId = 0;
        this.regionId = 0;
        this.speciesGroupId = 0;
        this.languageIso = "";
        this.isPartOfCombinedGroup = false;
        this.checksum = "";
        this.sortOrder = 999;
    }

    public RegionSet(Context ctx, int regionListId, int regionId, int speciesGroupId, int sortOrder, String languageIso, String checksum, boolean isPartOfCombinedGroup)
    {
        super();
        this.ctx = ctx;
        this.regionListId = regionListId;
        this.regionId = regionId;
        this.speciesGroupId = speciesGroupId;
        this.sortOrder = sortOrder;
        this.languageIso = languageIso;
        this.isPartOfCombinedGroup = isPartOfCombinedGroup;
        this.checksum = checksum;
    }

    /**
     * Reads the row at the cursor's current position; the caller owns the cursor and must already
     * have moved it onto a row, and each column lookup throws if that column is absent.
     */
    public RegionSet(Context ctx, Cursor regionSetCursor)
    {
        super();
        this.ctx = ctx;
        this.regionListId = regionSetCursor.getInt(regionSetCursor.getColumnIndexOrThrow("region_list_id"));
        this.regionId = regionSetCursor.getInt(regionSetCursor.getColumnIndexOrThrow("region_id"));
        this.speciesGroupId = regionSetCursor.getInt(regionSetCursor.getColumnIndexOrThrow("species_group_id"));
        this.languageIso = regionSetCursor.getString(regionSetCursor.getColumnIndexOrThrow("language_iso"));
        // Only a stored value of 1 marks membership in the combined group; every other value means
        // not a member.
        this.isPartOfCombinedGroup = regionSetCursor.getInt(regionSetCursor.getColumnIndexOrThrow("favorite")) == 1;
        this.checksum = regionSetCursor.getString(regionSetCursor.getColumnIndexOrThrow("checksum"));
        this.sortOrder = regionSetCursor.getInt(regionSetCursor.getColumnIndexOrThrow("sort_order_region_list"));
    }

    /**
     * Compares sortOrder first; on a tie it compares getSpeciesGroupOrRegionListId, then the
     * display name. Example: all-species (sort 0, key -101) against combined (sort 0, key -100)
     * gives -101 < -100, so all-species comes first.
     */
    @Override
    public int compareTo(RegionSet o)
    {
        if (this.sortOrder != o.getSortOrder())
        {
            return Integer.compare(this.sortOrder, o.getSortOrder());
        }
        //their sort order equals

        int speciesGroupOrRegionList1 = getSpeciesGroupOrRegionListId();
        int speciesGroupOrRegionList2 = o.getSpeciesGroupOrRegionListId();
        if (speciesGroupOrRegionList1 != speciesGroupOrRegionList2)
        {
            return Integer.compare(speciesGroupOrRegionList1, speciesGroupOrRegionList2);
        }

        return this.extendedName(ctx).compareTo(o.extendedName(ctx));
    }

    /**
     * A null or non-RegionSet argument lands in the catch and yields false; otherwise equality
     * depends on the hash alone, ignoring regionId, speciesGroupId, sortOrder and checksum.
     */
    public boolean equals(Object o)
    {
        try
        {
            RegionSet rs = (RegionSet) o;
            return this.getHash().equals(rs.getHash());
        } catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Uses getHash() like equals, so equal sets always share a hash code.
     */
    @Override
    public int hashCode()
    {
        return getHash().hashCode();
    }

    /**
     * The hash of this set is "-101_" because languageIso is empty; getRelatedRegionSets removes
     * it by that hash.
     */
    public static RegionSet allSpeciesRegionset(Context ctx)
    {
        return new RegionSet(ctx, -101, 0, 0, 0, "", "", false);
    }

    /**
     * Hash "-100_"; because the method is private, callers reach this set only through
     * getRegionSets, getRelatedRegionSets or getRegionSetByHash.
     */
    private static RegionSet combinedGroupRegionset(Context ctx)
    {
        return new RegionSet(ctx, -100, 0, 0, 0, "", "", false);
    }

    /**
     * The synthetic -101 and -100 sets are not empty because their region list id is nonzero, even
     * though their regionId is 0.
     */
    public boolean isEmpty()
    {
        return regionId == 0 && regionListId == 0;
    }

    @NonNull
    public String toString()
    {
        return regionId + " " + regionListId + " " + languageIso;
    }

    /**
     * Example: regionListId 12 with languageIso "en" gives "12_en".
     */
    public String getHash()
    {
        return hash(regionListId, languageIso);
    }

    public RegionList getRegionList()
    {
        return RegionList.getRegionList(ctx, regionListId);
    }

    public void setSpeciesGroupId(int speciesGroupId)
    {
        this.speciesGroupId = speciesGroupId;
    }

    public String getLanguageIso()
    {
        return languageIso;
    }

    public void setLanguageIso(String languageIso)
    {
        this.languageIso = languageIso;
    }

    /**
     * Maps a null checksum to "" so that isOutdated can call equals without a null check.
     */
    public String getChecksum()
    {
        return checksum == null ? "" : checksum;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    /**
     * Renumbers the sets 0, 1, 2 … in the list's current order, overwriting their sort order, then
     * persists that order through RegionDB. For example, [c, a, b] ends as c=0, a=1, b=2.
     */
    public static void setSortOrder(Context ctx, @NonNull ArrayList<RegionSet> regionSets)
    {
        int i = 0;
        for (RegionSet rs : regionSets)
        {
            rs.sortOrder = i++;
        }

        new RegionDB(ctx).setRegionSetSortOrder(regionSets);
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public String extendedName(Context ctx)
    {
        return extendedName(ctx, true, true);
    }

    /**
     * Returns fixed resource strings for the two synthetic lists, otherwise the region list's own
     * name, with the local language name if requested. In compact form the last character of the
     * list name is dropped and ", language)" appended, so "Birds (DE)" with "Deutsch" becomes
     * "Birds (DE, Deutsch)". The full form appends " (Deutsch)" instead.
     */
    public String extendedName(Context ctx, boolean compact, boolean includeLanguage)
    {
        RegionList list = RegionList.getRegionList(ctx, regionListId);
        if (list.getRegionListId() == -101)
        {
            return ctx.getString(R.string.ALL_SPECIES);
        }

        if (list.getRegionListId() == -100)
        {
            return ctx.getString(R.string.COMBINED_GROUPS);
        }

        String result = list.extendedName(ctx, compact);

        if (!includeLanguage)
        {
            return result;
        }

        String languageName = Language.getLanguageByIso(ctx, languageIso).getNameLocal();
        return compact ? result.substring(0, result.length() - 1) + ", " + languageName + ")" : result + " (" + languageName + ")";
    }

    public boolean isPartOfCombinedGroup()
    {
        return isPartOfCombinedGroup;
    }

    public int getRegionListId()
    {
        return regionListId;
    }

    public int getRegionId()
    {
        return regionId;
    }

    /**
     * Supplies the key compareTo uses after sort order: -101 or -100 for the general sets, the
     * species group id for every other set.
     */
    public int getSpeciesGroupOrRegionListId()
    {
        return (regionListId == -101 || regionListId == -100) ?
    regionListId : speciesGroupId;
    }

    /**
     * For all species it returns every loaded set except the two synthetic ones, removed through
     * hash equality. For the combined group it returns only the flagged sets, and for any other
     * set a list holding just that set.
     */
    @NonNull
    public static ArrayList<RegionSet> getRelatedRegionSets(Context ctx, RegionSet rs)
    {
        ArrayList<RegionSet> list;

        switch (rs.getRegionListId())
        {
            case -101:
                list = getRegionSets(ctx);
                list.remove(allSpeciesRegionset(ctx));
                list.remove(combinedGroupRegionset(ctx));
                break;
            case -100:
                list = new ArrayList<>();
                for (RegionSet rsTemp : getRegionSets(ctx))
                {
                    if (rsTemp.isPartOfCombinedGroup())
                    {
                        list.add(rsTemp);
                    }
                }
                break;
            default:
                //a specific species group
                list = new ArrayList<RegionSet>()
                {{
                        add(rs);
                    }};
        }

        return list;
    }

    /**
     * Reloads every set on each call and keeps those whose regionId equals id, in the sorted order
     * of getRegionSets.
     */
    public static ArrayList<RegionSet> getRegionSets(Context ctx, int id)
    {
        ArrayList<RegionSet> regionSets = new ArrayList<>();

        for (RegionSet rs : getRegionSets(ctx))
        {
            if (rs.getRegionId() == id)
            {
                regionSets.add(rs);
            }
        }

        return regionSets;
    }

    /**
     * Like the one-id variant, but a set must also match regionListId.
     */
    public static ArrayList<RegionSet> getRegionSets(Context ctx, int id, int regionListId)
    {
        ArrayList<RegionSet> regionSets = new ArrayList<>();

        for (RegionSet regionSet : getRegionSets(ctx))
        {
            if (regionSet.getRegionId() == id && regionSet.getRegionListId() == regionListId)
            {
                regionSets.add(regionSet);
            }
        }

        return regionSets;
    }

    /**
     * Queries the database on each call. The all-species entry is always added, the combined entry
     * only when RegionDB reports at least one combined-group set, and the stored rows follow. The
     * closing sort sets the returned order.
     */
    public static ArrayList<RegionSet> getRegionSets(Context ctx)
    {
        RegionDB db = new RegionDB(ctx);

        ArrayList<RegionSet> list = new ArrayList<>();
        list.add(allSpeciesRegionset(ctx));

        if (db.getCombinedGroupRegionSets().size() > 0)
        {
            list.add(combinedGroupRegionset(ctx));
        }

        Cursor cursor = db.getRegionSets();
        while (cursor.moveToNext())
        {
            list.add(new RegionSet(ctx, cursor));
        }

        cursor.close();
        Collections.sort(list);

        return list;
    }

    /**
     * Hashes starting with "-101" or "-100" are rebuilt as the synthetic sets without a database
     * lookup; any other hash is resolved by RegionDB.
     */
    public static RegionSet getRegionSetByHash(Context ctx, String cursorRegionSetHash)
    {
        if (cursorRegionSetHash.startsWith(Integer.toString(-101)))
        {
            return allSpeciesRegionset(ctx);
        }

        if (cursorRegionSetHash.startsWith(Integer.toString(-100)))
        {
            return combinedGroupRegionset(ctx);
        }

        return new RegionDB(ctx).getRegionSetByHash(cursorRegionSetHash);
    }

    public ArrayList<Species> getRegionSetSpecies()
    {
        return Species.getRegionSetSpecies(ctx, this);
    }

    /**
     * With includeCombinedServerRegionSets false, the two general lists are left out. Names use
     * the compact form with language, one of the forms getRegionSetByExtendedName matches.
     */
    public static ArrayList<String> getRegionSetNames(Context ctx, boolean includeCombinedServerRegionSets)
    {
        ArrayList<String> regionSetNames = new ArrayList<>();

        for (RegionSet rs : getRegionSets(ctx))
        {
            if (!includeCombinedServerRegionSets && rs.isGeneralList())
            {
                continue;
            }
            regionSetNames.add(rs.extendedName(ctx));
        }

        return regionSetNames;
    }

    /**
     * For all species, collects the group id of every set from getRegionSets; for the combined
     * group, only those of flagged sets; otherwise just this set's own group id. The list may
     * repeat ids, and callers here only test it with contains.
     */
    public ArrayList<Integer> getSpeciesGroupIds()
    {
        ArrayList<Integer> speciesGroupIds = new ArrayList<>();

        switch (getRegionListId())
        {
            case -101:
            case -100:
                for (RegionSet rs : RegionSet.getRegionSets(ctx))
                {
                    if (regionListId != -101 && !rs.isPartOfCombinedGroup)
                    {
                        continue;
                    }
                    speciesGroupIds.add(rs.speciesGroupId);
                }
                break;
            default:
                speciesGroupIds.add(speciesGroupId);
        }

        return speciesGroupIds;
    }

    private static Settings getSettings(Context ctx)
    {
        if (settings == null)
        {
            settings = new Settings(ctx);
        }
        return settings;
    }

    /**
     * A stored hash is used first unless it is null, empty or starts with "0-". If it is skipped
     * or resolves to null, the set is looked up by the observation's country, language and
     * species, with group id 0.
     */
    public static RegionSet getRegionSetByObservation(@NonNull Context ctx, Observation obs)
    {
        String cursorRegionSetHash = obs.getRegionSetHash();
        if (cursorRegionSetHash != null && !cursorRegionSetHash.isEmpty() && !cursorRegionSetHash.startsWith("0-"))
        {
            RegionSet rs = RegionSet.getRegionSetByHash(ctx, cursorRegionSetHash);
            if (rs != null) return rs;
        }

        return RegionSet.getRegionSet(ctx, obs.getCountryISO(), obs.getLanguageIso(), 0, obs.getSpeciesId());
    }

    /**
     * Group-based lookup: speciesId is passed as 0 and isAvailable defaults to true through the
     * private overload.
     */
    public static RegionSet getRegionSetBySpeciesGroupId(Context ctx, String countryIso, String languageIso, int speciesGroupId)
    {
        return getRegionSet(ctx, countryIso, languageIso, speciesGroupId, 0);
    }

    public static RegionSet getRegionSetBySpeciesGroupId(Context ctx, String countryIso, String languageIso, int speciesGroupId, boolean isAvailable)
    {
        return getRegionSet(ctx, countryIso, languageIso, speciesGroupId, 0, isAvailable);
    }

    /**
     * Species-based lookup: speciesGroupId is passed as 0.
     */
    public static RegionSet getRegionSetBySpeciesId(Context ctx, String countryIso, String languageIso, int speciesId, boolean isAvailable)
    {
        return getRegionSet(ctx, countryIso, languageIso, 0, speciesId, isAvailable);
    }

    public static RegionSet getRegionSetBySpeciesId(Context ctx, String countryIso, String languageIso, int speciesId)
    {
        return getRegionSet(ctx, countryIso, languageIso, 0, speciesId);
    }

    private static RegionSet getRegionSet(Context ctx, String countryIso, String languageIso, int speciesGroupId, int speciesId)
    {
        return getRegionSet(ctx, countryIso, languageIso, speciesGroupId, speciesId, true);
    }

    /**
     * Every public country/language lookup ends here; RegionDB does the matching on group or
     * species and availability.
     */
    private static RegionSet getRegionSet(Context ctx, String countryIso, String languageIso, int speciesGroupId, int speciesId, boolean isAvailable)
    {
        return new RegionDB(ctx).getRegionSet(countryIso, languageIso, speciesGroupId, speciesId, isAvailable);
    }

    /**
     * Tries four name forms (compact or full, with or without language) for each set in sorted
     * order and returns the first match, so a name shared by two sets resolves to the earlier one.
     * With no match it returns a set whose isEmpty() is true.
     */
    public static RegionSet getRegionSetByExtendedName(Context ctx, String extendedRegionSetName)
    {
        ArrayList<Boolean> booleans = new ArrayList<Boolean>()
        {{
                add(true);
                add(false);
            }};

        for (RegionSet rs : getRegionSets(ctx))
        {
            for (boolean compact : booleans)
            {
                for (boolean inclLang : booleans)
                {
                    if (rs.extendedName(ctx, compact, inclLang).equals(extendedRegionSetName))
                    {
                        return rs;
                    }
                }
            }
        }

        return new RegionSet(ctx);
    }

    public static String hash(int regionListId, String languageIso)
    {
        return regionListId + RegionListAndLanguageSeparator + languageIso;
    }

    public boolean isGeneralList()
    {
        return regionListId == -101 || regionListId == -100;
    }

    /**
     * Returns 1 only when the display setting for this set's group key is 1; any other stored
     * value maps to 2.
     */
    public int getSortingField()
    {
        return getSettings(ctx).getFirstNameToDisplay(getSpeciesGroupOrRegionListId()) == 1 ?
    1 : 2;
    }

    /**
     * Any difference between the local checksum (null read as "") and the one InternetClass
     * reports counts as outdated, including a null online value.
     */
    public boolean isOutdated(InternetClass ic)
    {
        String onlineChecksum = ic.getChecksum(this);
        return !getChecksum().equals(onlineChecksum);
    }

    /**
     * Finds the species' group, then walks the related sets in order and returns the first species
     * RegionDB finds in a set covering that group. With no hit it returns new Species(ctx).
     */
    public Species getSpecies(Context ctx, int speciesId)
    {
        RegionDB db = new RegionDB(ctx);
        int speciesGroupId = db.getSpeciesGroupId(speciesId);

        for (RegionSet rs : getRelatedRegionSets(ctx, this))
        {
            if (rs.getSpeciesGroupIds().contains(speciesGroupId))
            {
                Species s = db.getSingleRegionSetSpecies(rs, speciesId);
                if (s != null)
                {
                    return s;
                }
            }
        }

        return new Species(ctx);
    }

    @NonNull
    public static ArrayList<RegionSet> getCombinedGroupRegionSets(Context ctx)
    {
        return new RegionDB(ctx).getCombinedGroupRegionSets();
    }

    @NonNull
    public static ArrayList<RegionSet> getAllRegionSets(Context ctx)
    {
        return new RegionDB(ctx).getAllRegionSets();
    }

    /**
     * Narrows a general list to the concrete set that holds the species. For all species it scans
     * every stored non-general set, for the combined group only combined-group sets, requiring
     * first the species group and then the species id. speciesId 0 returns rs unchanged; a
     * non-general rs, or no match, yields an empty RegionSet.
     */
    public static RegionSet getRegionSetFromGenericGroup(Context ctx, RegionSet rs, int speciesId)
    {
        if (speciesId == 0) return rs;

        int speciesGroupId = Species.getSpeciesGroupId(ctx, speciesId);
        int listId = rs.getRegionListId();
        if (listId == -101)
        {
            for (RegionSet rsTemp : RegionSet.getAllRegionSets(ctx))
            {
                if (rsTemp.isGeneralList()) continue;
                if (!rsTemp.getSpeciesGroupIds().contains(speciesGroupId)) continue;
                for (Species s : rsTemp.getRegionSetSpecies())
                {
                    if (s.getSpeciesId() == speciesId)
                    {
                        return rsTemp;
                    }
                }
            }
        }
        else if (listId == -100)
        {
            for (RegionSet rsTemp : RegionSet.getCombinedGroupRegionSets(ctx))
            {
                if (!rsTemp.getSpeciesGroupIds().contains(speciesGroupId)) continue;
                for (Species s : rsTemp.getRegionSetSpecies())
                {
                    if (s.getSpeciesId() == speciesId)
                    {
                        return rsTemp;
                    }
                }
            }
        }

        return new RegionSet(ctx);
    }
}
