package org.briletia.classes;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

@SuppressWarnings("unused")
public class Test {

    private final Context ctx;

    public Test(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Run all tests.
     */
    public void tests() {
        // This is the only test run here. The toast appears only if it returns without throwing;
        // results are reported through the debug log.
        testSanitizeNames();

        ToastCompat.makeText(ctx, "OK", Toast.LENGTH_SHORT).show();
    }

    /**
     * Testing sanitizing of species names: sanitizes the local name of every species in every
     * region set.
     */
    private void testSanitizeNames() {
        F.debugLog(ctx, "Testing sanitizing species names");

        RegionDB db = new RegionDB(ctx);
        for (RegionSet set : RegionSet.getRegionSets(ctx)) {
            // An empty needle with mode 0 is passed to fetch every species of the set. The
            // sanitized name is thrown away, so this only checks that no local name makes
            // sanitizing throw.
            for (Species s : db.getSpeciesList(set, "", 0)) {
                Diacritics.getSanitizedName(ctx, s.getNameLocal());
            }
        }
    }

    /**
     * Testing real-time species selection based on sets of letters, using the NL species list.
     */
    private void testSpeciesSelect() {

        F.debugLog(ctx, "Testing species selection");

        RegionDB db = new RegionDB(ctx);
        RegionSet set = RegionSet.getRegionSetByHash(ctx, "5001_nl");
        // getRegionSetByHash returns null when no set has this hash, so the test logs it and
        // stops.
        if(set==null){
            F.debugLog(ctx, "Geen NL vogellijst gevonden");
            return;
        }

        // Default settings for real-time species selection
        Settings settings = new Settings(ctx);
        settings.setUseFilterOnBeginChars(false); // perform "fuzzy" search
        settings.setSpeciesDisplayFormat(1, 1);

        settings.setUseExotic(1, false);
        settings.setUseMultiSpecies(1, true);
        settings.setUseHybrids(1, false);
        settings.setUseAlternativeNames(1, true);
        settings.setUseSubspecies(1, false);
        settings.setUseSynonyms(1, false);
        settings.setUseVariants(1, false);

        // Store each combination of consecutive letters ("needle") and the names of the species (if
        // any), then check it if the names displayed are correct (per respective selected list).
        HashMap<String, ArrayList<String>> letterCombinations = new HashMap<>();
        letterCombinations.put("m", new ArrayList<>(Arrays.asList("Madeirastormvogeltje", "Madeiravink")));
        letterCombinations.put("me", new ArrayList<>(Arrays.asList("Meerkoet", "Mees onbekend")));
        letterCombinations.put("mee", new ArrayList<>(Arrays.asList("Meerkoet", "Mees onbekend")));
        letterCombinations.put("mees", new ArrayList<>(Arrays.asList("Mees onbekend", "Zwarte mees")));
        letterCombinations.put("g b s", new ArrayList<>(Collections.singletonList("Grote Bonte Specht")));
        // An empty expected list means the needle must match no species at all.
        letterCombinations.put("grote onzin", new ArrayList<String>());

        // HashMap iteration order is unspecified, so the log lines come out in no fixed order.
        // Each needle is checked on its own.
        for (Map.Entry<String, ArrayList<String>> entry : letterCombinations.entrySet()) {
            final String needle = entry.getKey();
            final ArrayList<String> speciesNames = entry.getValue();

            final ArrayList<Species> speciesList = db.getSpeciesList(set, needle, 1);
            // Only the first speciesNames.size() results are kept, so extra matches after the
            // expected ones don't fail the check. For example, "m" passes if the first two results
            // are the two expected names, whatever follows.
            final ArrayList<String> speciesNamesList = convertSpeciesListToStrings(speciesList,
                    speciesNames.size());

            final boolean allMatch;
            // Truncating to an empty expectation always yields an empty list, so the untruncated
            // result is checked instead.
            if (speciesNames.isEmpty()) {
                allMatch = speciesList.isEmpty();
            } else {
                allMatch = equalArrayLists(speciesNames, speciesNamesList);
            }
            String message = allMatch ? "OK" : "NOK";
            message += " Testing " + needle;
            if (!allMatch) {
                message += ", expected: " + speciesNames + ", got: " + speciesNamesList;
            }
            F.debugLog(ctx, message);
        }
    }

    /**
     * Converts an array of species to an array of species' local names.
     *
     * @param speciesList The array of species.
     * @param maxResults  Maximum number of species to be added.
     * @return The converted array.
     */
    private ArrayList<String> convertSpeciesListToStrings(ArrayList<Species> speciesList,
                                                          int maxResults) {

        ArrayList<String> names = new ArrayList<>();

        // Zero or fewer maxResults, or an empty speciesList, gives an empty list.
        final int maxSize = Math.min(maxResults, speciesList.size());
        for (int i = 0; i < maxSize; i++) {
            names.add(speciesList.get(i).getNameLocal());
        }
        return names;
    }

    /**
     * Checks if two arrays of strings have the same elements in the same order (ignoring case).
     *
     * @param ArrayList1 First array for the comparison.
     * @param ArrayList2 Second array for the comparison.
     * @return A boolean indicating whether the two input arrays are the same.
     */
    private boolean equalArrayLists(ArrayList<String> ArrayList1, ArrayList<String> ArrayList2) {
        // Order matters and case is ignored, so "Grote Bonte Specht" equals "grote bonte specht".
        // A null element in ArrayList1 throws NullPointerException.
        if (ArrayList1.size() != ArrayList2.size()) {
            return false;
        } else {
            for (int i = 0; i < ArrayList1.size(); i++) {
                if (!ArrayList1.get(i).equalsIgnoreCase(ArrayList2.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
