/*
 * Species models one species row: its ids, local and scientific names with diacritic-sanitized
 * copies used for sorting, rarity, exotic flag, taxonomy sort keys, last-used time and the hash of
 * the region set it came from. Instances are built from field values, from another Species, or
 * from a RegionDB cursor row. Static helpers find a RegionSet and ask it for a species, or load
 * every species of a region set. Sorting runs through Collections.sort and compareTo, which read
 * the static SORT_LOCAL_OR_SCIENTIFIC flag, the sort order in a shared, lazily created Settings,
 * and the filter text held by SelectSpeciesActivity. The Parcel form carries only the id, both
 * names and the rarity.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.RegionDB;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Species implements Parcelable, Comparable<Species> {
    /**
     * One Settings shared by every instance and static helper; getSettings creates it on first use
     * with whichever context it receives first.
     */
    private static Settings settings;
    private Context ctx;
    /**
     * Shared by all comparisons: 1 makes compareTo use sanitized local names, any other value uses
     * sanitized scientific names. It starts at 0 (scientific) and keeps the last value sort()
     * stored, so calling Collections.sort directly reuses that value.
     */
    public static int SORT_LOCAL_OR_SCIENTIFIC;
    private int speciesId;
    private int speciesGroupId;
    private String nameLocal;
    /**
     * The sanitized names are computed or copied only in constructors; setNameLocal and
     * setNameScientific leave them unchanged, and sorting reads these fields.
     */
    private String sanitizedNameLocal;
    private String nameScientific;
    private String sanitizedNameScientific;
    private String languageIso;
    private int rarity;
    private boolean isExotic;
    private String speciesType;
    private int taxoId;
    private int sortOrderRank;
    private int sortOrderTaxo;
    private long lastUsed;
    private boolean isAlternativeName;
    private String regionSetHash;
    /**
     * Left null by the no-argument constructor; getDeterminationRequirements returns "" in that
     * case.
     */
    private String determinationRequirements;


    /**
     * Empty placeholder with zero ids and empty strings; determinationRequirements stays null.
     */
    public Species(Context ctx) {
        this.ctx = ctx;
        speciesId = 0;
        speciesGroupId = 0;
        nameLocal = "";
        sanitizedNameLocal = "";
        nameScientific = "";
        sanitizedNameScientific = "";
        languageIso = "";
        rarity = 0;
        isExotic = false;
        speciesType = "";
        taxoId = 0;
        sortOrderRank = 0;
        sortOrderTaxo = 0;
        lastUsed = 0;
        isAlternativeName = false;
        regionSetHash = "";
    }


    /**
     * Sanitized names are derived here from the raw names through Diacritics, so both must be
     * given before sorting uses them.
     */
    public Species(Context ctx, int speciesId, int speciesGroupId, String nameLocal, String nameScientific, String languageIso, int rarity, boolean isExotic, String speciesType, int taxoId, int sortOrderRank, int sortOrderTaxo, String determinationRequirements, long lastUsed, boolean isAlternativeName, String regionSetHash) {
        this.ctx = ctx;

        this.speciesId = speciesId;
        this.speciesGroupId = speciesGroupId;
        this.nameLocal = nameLocal;
        this.sanitizedNameLocal = Diacritics.getSanitizedName(ctx, nameLocal);
        this.nameScientific = nameScientific;
        this.sanitizedNameScientific = Diacritics.getSanitizedName(ctx, nameScientific);
        this.languageIso = languageIso;
        this.rarity = rarity;
        this.isExotic = isExotic;
        this.speciesType = speciesType;
        this.taxoId = taxoId;
        this.sortOrderRank = sortOrderRank;
        this.sortOrderTaxo = sortOrderTaxo;
        this.lastUsed = lastUsed;
        this.determinationRequirements = determinationRequirements;
        this.isAlternativeName = isAlternativeName;
        this.regionSetHash = regionSetHash;
    }

    /**
     * Copies the other species' sanitized names as they are instead of recomputing them, and
     * attaches the given context in place of the source's.
     */
    public Species(Context ctx, Species species) {
        this.ctx = ctx;

        this.speciesId = species.speciesId;
        this.speciesGroupId = species.speciesGroupId;
        this.nameLocal = species.nameLocal;
        this.sanitizedNameLocal = species.sanitizedNameLocal;
        this.nameScientific = species.nameScientific;
        this.sanitizedNameScientific = species.sanitizedNameScientific;
        this.languageIso = species.languageIso;
        this.rarity = species.rarity;
        this.isExotic = species.isExotic;
        this.speciesType = species.speciesType;
        this.taxoId = species.taxoId;
        this.sortOrderRank = species.sortOrderRank;
        this.sortOrderTaxo = species.sortOrderTaxo;
        this.lastUsed = species.lastUsed;
        this.determinationRequirements = species.determinationRequirements;
        this.isAlternativeName = species.isAlternativeName;
        this.regionSetHash = species.regionSetHash;
    }

    /**
     * Builds from a cursor row whose rarity column is used directly; the region set hash comes
     * from the caller, not from the row.
     */
    public Species(Context ctx, Cursor cursor, String regionSetHash) {
        this.ctx = ctx;

        this.speciesId = F.getCursorInt(cursor, "species_id");
        this.nameLocal = F.getCursorString(cursor, "name");
        sanitizedNameLocal = Diacritics.getSanitizedName(ctx, nameLocal);
        this.nameScientific = F.getCursorString(cursor, "sci_name");
        sanitizedNameScientific = Diacritics.getSanitizedName(ctx, nameScientific);
        this.languageIso = F.getCursorString(cursor, "language_iso");
        this.rarity = F.getCursorInt(cursor, "rarity");
        this.isExotic = F.getCursorBoolean(cursor, "exotic");
        this.speciesGroupId = F.getCursorInt(cursor, "species_group_id");
        this.taxoId = F.getCursorInt(cursor, "taxo_id");
        this.sortOrderRank = F.getCursorInt(cursor, "sort_order_rank");
        this.sortOrderTaxo = F.getCursorInt(cursor, "sort_order_taxo");
        this.speciesType = F.getCursorString(cursor, "speciestype");
        this.determinationRequirements = F.getCursorString(cursor, "determination_requirements");
        this.lastUsed = F.getCursorLong(cursor, "last_used");
        this.isAlternativeName = F.getCursorBoolean(cursor, "is_alt_name");
        this.regionSetHash = regionSetHash;
    }

    /**
     * Builds from a row of the region-set species query, which also carries min_rarity and
     * region_list_id.
     */
    public Species(Context ctx, Cursor cursor) {
        this.ctx = ctx;

        this.speciesId = F.getCursorInt(cursor, "species_id");
        this.nameLocal = F.getCursorString(cursor, "name");
        sanitizedNameLocal = Diacritics.getSanitizedName(ctx, nameLocal);
        this.nameScientific = F.getCursorString(cursor, "sci_name");
        sanitizedNameScientific = Diacritics.getSanitizedName(ctx, nameScientific);
        this.languageIso = F.getCursorString(cursor, "language_iso");
        int minRarity = F.getCursorInt(cursor, "min_rarity");
        int rarity = F.getCursorInt(cursor, "rarity");
        // A nonzero min_rarity wins over rarity: min_rarity 0 with rarity 3 gives 3, min_rarity 2
        // with rarity 3 gives 2.
        this.rarity = minRarity == 0 ? rarity : minRarity;
        this.isExotic = F.getCursorBoolean(cursor, "exotic");
        this.speciesGroupId = F.getCursorInt(cursor, "species_group_id");
        this.taxoId = F.getCursorInt(cursor, "taxo_id");
        this.sortOrderRank = F.getCursorInt(cursor, "sort_order_rank");
        this.sortOrderTaxo = F.getCursorInt(cursor, "sort_order_taxo");
        this.speciesType = F.getCursorString(cursor, "speciestype");
        this.determinationRequirements = F.getCursorString(cursor, "determination_requirements");
        this.lastUsed = F.getCursorLong(cursor, "last_used");
        this.isAlternativeName = F.getCursorBoolean(cursor, "is_alt_name");
        // The hash is derived from the row's region_list_id and language_iso, so species from
        // different region sets in one result keep their own hash.
        this.regionSetHash = RegionSet.hash(F.getCursorInt(cursor, "region_list_id"), F.getCursorString(cursor, "language_iso"));
    }

    /**
     * Returns the shared Settings, creating it once; later calls ignore their context argument.
     */
    private static Settings getSettings(Context ctx) {
        if (settings == null) {
            settings = new Settings(ctx);
        }
        return settings;
    }


    @Override
    public String toString() {
        return nameLocal + " (" + nameScientific + ")";
    }

    /**
     * Identity is the species id alone, so two rows with the same id but different names or region
     * sets are equal. A null or non-Species argument makes the cast or field access throw, and the
     * catch turns that into false.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        try {
            sameSame = speciesId == ((Species) object).speciesId;
        } catch (Exception exception) {
        }

        return sameSame;
    }


    /**
     * Looks up the region list, asks Settings which name to show first for that list's species
     * group, and returns the scientific name for value 2. Any other value returns the local name,
     * falling back to the scientific name when the local name is null or empty.
     */
    public String getName(int regionListId) {
        RegionList regionList = RegionList.getRegionList(ctx, regionListId);
        int firstNameToDisplay = getSettings(ctx).getFirstNameToDisplay(regionList.getSpeciesGroupId());

        if (firstNameToDisplay == 2) {
            return getNameScientific();
        } else {
            String nameLocal = getNameLocal();
            if (nameLocal == null || nameLocal.isEmpty()) {
                return getNameScientific();
            } else {
                return nameLocal;
            }
        }
    }


    /**
     * Sorts the list in place; the flag must be stored before Collections.sort because every
     * compareTo call reads it.
     */
    public static void sort(ArrayList<Species> speciesList, int localOrScientific) {
        SORT_LOCAL_OR_SCIENTIFIC = localOrScientific; // 1 == local name, anything else == scientific name
        Collections.sort(speciesList);
    }

    /**
     * Picks the sanitized local or scientific names according to the static flag and hands them,
     * with rarity and last-used time, to compare.
     */
    @Override
    public int compareTo(Species species) {
        String thisName;
        String thatName;

        if (SORT_LOCAL_OR_SCIENTIFIC == 1) {
            thisName = getSanitizedNameLocal();
            thatName = species.getSanitizedNameLocal();
        } else {
            thisName = getSanitizedNameScientific();
            thatName = species.getSanitizedNameScientific();
        }

        int rarity = getRarity();
        int thatRarity = species.getRarity();

        long lastUsed = getLastUsed();
        long thatLastUsed = species.getLastUsed();

        return compare(rarity, thatRarity, lastUsed, thatLastUsed, thisName, thatName);
    }

    /**
     * Applies keys in priority order: last used when Settings says "recent", then rarity when it
     * says "rarity", then how closely each name matches the filter text, and finally plain
     * alphabetical order.
     */
    private int compare(int rarity, int thatRarity, long lastUsed, long thatLastUsed, String name, String thatName) {
        // Newer first: lastUsed 500 against 200 gives -Long.compare = -1, so this species sorts
        // ahead. Equal times fall through to the later keys.
        if (lastUsed != thatLastUsed && getSettings(ctx).getSpeciesSortOrder().equals("recent")) {
            return -Long.compare(lastUsed, thatLastUsed);
        }

        // A rarity of 0 counts as 1, so 0 against 1 is a tie and falls through to the name keys.
        if (rarity == 0) {
            rarity = 1;
        }

        if (thatRarity == 0) {
            thatRarity = 1;
        }

        // Lower rarity numbers come first; e.g. 1 against 3 returns negative.
        if (rarity != thatRarity && getSettings(ctx).getSpeciesSortOrder().equals("rarity")) {
            return Integer.compare(rarity, thatRarity);
        }

        // The filter is matched against the sanitized names with plain, case-sensitive String
        // methods; null or empty skips all match tiers.
        String filterText = SelectSpeciesActivity.speciesFilterText;

        if (filterText != null && !filterText.isEmpty()) {
            // First tier is an exact match; two exact matches tie at 0.
            if (name.equals(filterText)) {
                return thatName.equals(filterText) ? 0 : -1;
            }

            if (thatName.equals(filterText)) {
                return 1;
            }

            // Second tier: the name starts with the filter followed by a space, e.g. filter "blue"
            // matches "blue tit" but not "bluethroat". Within a tier, names sort alphabetically.
            String startsWithFilterTextAndSpace = filterText + " ";
            boolean startsWithAndSpace = name.startsWith(startsWithFilterTextAndSpace);
            boolean thatStartsWithAndSpace = thatName.startsWith(startsWithFilterTextAndSpace);

            if (startsWithAndSpace && !thatStartsWithAndSpace) {
                return -1;
            } else if (!startsWithAndSpace && thatStartsWithAndSpace) {
                return 1;
            } else if (startsWithAndSpace) {
                return name.compareTo(thatName);
            }

            // Third tier: the filter is a whole word after the first word, either between spaces
            // or at the end, e.g. "great blue heron" or "little blue".
            String containsFilterTextAndSpace = " " + filterText + " ";
            String endsWithSpaceAndFilterText = " " + filterText;
            boolean containsFilterText = name.contains(containsFilterTextAndSpace);

            if (!containsFilterText) {
                containsFilterText = name.endsWith(endsWithSpaceAndFilterText);
            }

            boolean thatContainsFilterText = thatName.contains(containsFilterTextAndSpace);

            if (!thatContainsFilterText) {
                thatContainsFilterText = thatName.endsWith(endsWithSpaceAndFilterText);
            }

            if (containsFilterText && !thatContainsFilterText) {
                return -1;
            } else if (!containsFilterText && thatContainsFilterText) {
                return 1;
            } else if (containsFilterText) {
                return name.compareTo(thatName);
            }

            // Fourth tier: the name starts with the filter with no word break required, e.g.
            // "bluethroat".
            boolean startsWithFilterText = name.startsWith(filterText);
            boolean thatStartsWithFilterText = thatName.startsWith(filterText);

            if (startsWithFilterText && !thatStartsWithFilterText) {
                return -1;
            } else if (!startsWithFilterText && thatStartsWithFilterText) {
                return 1;
            } else if (startsWithFilterText) {
                return name.compareTo(thatName);
            }

            // Fifth tier: a later word begins with the filter, e.g. " blue" inside "great
            // bluebird".
            boolean containsSpaceAndFilterText = name.contains(endsWithSpaceAndFilterText);
            boolean thatContainsSpaceAndFilterText = thatName.contains(endsWithSpaceAndFilterText);

            if (containsSpaceAndFilterText && !thatContainsSpaceAndFilterText) {
                return -1;
            } else if (!containsSpaceAndFilterText && thatContainsSpaceAndFilterText) {
                return 1;
            } else if (containsSpaceAndFilterText) {
                return name.compareTo(thatName);
            }

            // Sixth tier: the filter appears anywhere, e.g. inside "skyblue"; names in this tier
            // and names with no match each fall back to alphabetical order.
            boolean containsFilterTextOnly = name.contains(filterText);
            boolean thatContainsFilterTextOnly = thatName.contains(filterText);

            if (containsFilterTextOnly && !thatContainsFilterTextOnly) {
                return -1;
            } else if (!containsFilterTextOnly && thatContainsFilterTextOnly) {
                return 1;
            }

            return name.compareTo(thatName);
        }

        // With no filter, order is String.compareTo on the sanitized names, which compares UTF-16
        // code units, so case affects order.
        return name.compareTo(thatName);
    }

    public long getLastUsed() {
        return lastUsed;
    }


    /**
     * The name setters change only the raw names; getName and toString see the change, sorting
     * does not.
     */
    public void setNameLocal(String nameLocal) {
        this.nameLocal = nameLocal;
    }

    public void setNameScientific(String nameScientific) {
        this.nameScientific = nameScientific;
    }

    public void setRarity(int rarity) {
        this.rarity = rarity;
    }

    public void setSpeciesGroupId(int speciesGroupId) {
        this.speciesGroupId = speciesGroupId;
    }

    public void setLanguageIso(String languageIso) {
        this.languageIso = languageIso;
    }

    public void setExotic(boolean exotic) {
        isExotic = exotic;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Never returns null: a null value becomes "".
     */
    public String getDeterminationRequirements() {
        return determinationRequirements != null ? determinationRequirements : "";
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(int speciesId) {
        this.speciesId = speciesId;
    }

    public String getLanguageIso() {
        return languageIso;
    }

    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    /**
     * An empty local name falls back to the scientific name, while a null local name is returned
     * as null.
     */
    public String getNameLocal() {
        return nameLocal != null && nameLocal.isEmpty() ? nameScientific : nameLocal;
    }

    public String getNameScientific() {
        return nameScientific;
    }

    public String getSanitizedNameLocal() {
        return sanitizedNameLocal;
    }

    public String getSanitizedNameScientific() {
        return sanitizedNameScientific;
    }

    public boolean isExotic() {
        return isExotic;
    }

    public int getTaxoId() {
        return taxoId;
    }

    public int getSortOrderRank() {
        return sortOrderRank;
    }

    public int getSortOrderTaxo() {
        return sortOrderTaxo;
    }

    public String getSpeciesType() {
        return speciesType;
    }

    public int getRarity() {
        return rarity;
    }

    public boolean isAlternativeName() {
        return isAlternativeName;
    }

    public String getRegionSetHash() {
        return regionSetHash;
    }




    public void setSpeciesType(String speciesType) {
        this.speciesType = speciesType;
    }

    public void setTaxoId(int taxoId) {
        this.taxoId = taxoId;
    }

    public void setSortOrderRank(int sortOrderRank) {
        this.sortOrderRank = sortOrderRank;
    }

    public void setSortOrderTaxo(int sortOrderTaxo) {
        this.sortOrderTaxo = sortOrderTaxo;
    }

    public void setDeterminationRequirements(String determinationRequirements) {
        this.determinationRequirements = determinationRequirements;
    }

    public void setIsAlternativeName(boolean isAlternativeName) {
        this.isAlternativeName = isAlternativeName;
    }






    @Override
    public int describeContents() {
        return 0;
    }






    /**
     * Only the id, both raw names and rarity are written; the Parcel constructor must read them in
     * this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(speciesId);
        dest.writeString(nameLocal);
        dest.writeString(nameScientific);
        dest.writeInt(rarity);
    }

    /**
     * Restores the four parceled fields; ctx, the sanitized names and other strings stay null and
     * the remaining numbers stay zero.
     */
    protected Species(Parcel in) {
        speciesId = in.readInt();
        nameLocal = in.readString();
        nameScientific = in.readString();
        rarity = in.readInt();
    }

    /**
     * Creator used by Android to rebuild Species objects from a Parcel.
     */
    public static final Creator<Species> CREATOR = new Creator<Species>() {
        @Override
        public Species createFromParcel(Parcel in) {
            return new Species(in);
        }

        @Override
        public Species[] newArray(int size) {
            return new Species[size];
        }
    };

    /**
     * Stamps the current time in memory first and then writes the same value to RegionDB for this
     * species id, so both agree.
     */
    public void setLastUsed(Context ctx) {
        F.debugLog(ctx, "setting setLastUsed", this.toString());
        this.lastUsed = System.currentTimeMillis();
        RegionDB regionDB = new RegionDB(ctx);
        regionDB.updateSpeciesLastUsed(speciesId, lastUsed);
    }





    /////////////// Static methods ///////////////


    public static Species getHostSpecies(Context ctx, Observation observation) {
        // Uses the observation's host region set when present; otherwise finds one from the
        // observation's country, language and host species id before asking it for the species.
        RegionSet regionSet = observation.getHostRegionSet();
        regionSet = regionSet != null ? regionSet : RegionSet.getRegionSetBySpeciesId(ctx, observation.getCountryISO(), observation.getLanguageIso(), observation.getHostSpeciesId());
        Species hostSpecies = regionSet.getSpecies(ctx, observation.getHostSpeciesId());

        return hostSpecies;
    }

    public static Species getSingleSpecies(Context ctx, RegionSet regionSet, int speciesId) {
        // With no region set given, the lookup runs with null country and language and only the
        // species id.
        regionSet = regionSet != null ? regionSet : RegionSet.getRegionSetBySpeciesId(ctx, null, null, speciesId);
        Species species = regionSet.getSpecies(ctx, speciesId);

        return species;
    }

    public static Species getSingleSpecies(Context ctx, String countryIso, String languageIso, int speciesId) {
        // Finds the region set that holds this species for the given country and language and asks
        // it for the species.
        RegionSet regionSet = RegionSet.getRegionSetBySpeciesId(ctx, countryIso, languageIso, speciesId);
        Species species = regionSet.getSpecies(ctx, speciesId);

        return species;
    }

    public static boolean speciesExists(Context ctx, int speciesId) {
        return new RegionDB(ctx).speciesExists(speciesId);
    }

    /**
     * Finds the species through the last known country from Settings and the device language,
     * passing false as the lookup's extra argument.
     */
    public static Species getSingleSpecies(Context ctx, int speciesId) {
        Settings settings = getSettings(ctx);
        String countryIso = settings.getLastKnownCountryIso();
        String languageIso = F.deviceLanguageIso();

        RegionSet regionSet = RegionSet.getRegionSetBySpeciesId(ctx, countryIso, languageIso, speciesId, false);
        Species species = regionSet.getSpecies(ctx, speciesId);

        return species;
    }

    /**
     * Builds parallel, index-aligned lists of region list ids and language codes, then reads all
     * their species in one cursor.
     */
    public static ArrayList<Species> getRegionSetSpecies(Context ctx, RegionSet regionSet) {
        RegionDB regionDB = new RegionDB(ctx);
        ArrayList<Integer> regionListIds = new ArrayList<>();
        ArrayList<String> languageIsos = new ArrayList<>();

        switch (regionSet.getRegionListId()) {
            // -101 expands to every region set from RegionSet.getRegionSets.
            case -101: // all region sets
                for (RegionSet regSet : RegionSet.getRegionSets(ctx)) {
                    regionListIds.add(regSet.getRegionListId());
                    languageIsos.add(regSet.getLanguageIso());
                }

                break;

            // -100 expands to the combined group region sets from RegionDB.
            case -100: // combined group region sets
                for (RegionSet regSet : regionDB.getCombinedGroupRegionSets()) {
                    regionListIds.add(regSet.getRegionListId());
                    languageIsos.add(regSet.getLanguageIso());
                }

                break;

            // Any other id uses only this region set and its language.
            default:
                regionListIds.add(regionSet.getRegionListId());
                languageIsos.add(regionSet.getLanguageIso());
                break;
        }

        ArrayList<Species> species = new ArrayList<>();
        Cursor cursor = regionDB.getRegionSetsSpecies(regionListIds, languageIsos);

        // Rows with a nonzero last_used are inserted at index 0, so they end up in front in
        // reverse cursor order: rows A(0), B(5), C(9) give [C, B, A].
        while (cursor.moveToNext()) {
            // Move recently used species to the top of the list
            long lastUsed = cursor.getLong(cursor.getColumnIndexOrThrow("last_used"));

            if (lastUsed == 0) {
                species.add(new Species(ctx, cursor));
            } else {
                species.add(0, new Species(ctx, cursor));
            }
        }

        // Closed after the loop because the cursor is created and owned here.
        cursor.close();

        return species;
    }

    /**
     * Looks up the species group id for a species id directly in RegionDB.
     */
    public static int getSpeciesGroupId(Context ctx, int speciesId) {
        return new RegionDB(ctx).getSpeciesGroupId(speciesId);
    }
}
