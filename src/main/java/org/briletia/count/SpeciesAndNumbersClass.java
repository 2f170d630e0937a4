/*
 * Holds one species' observation and individual counts with two numeric sort keys, and orders
 * instances by the stored count sort setting. With "family" it compares by sortTaxo, then
 * sortSpecies, then name; with any other value it compares by name alone. A static helper finds
 * the first entry with a given name in a list.
 */
package org.briletia.count;

import android.content.Context;

import java.util.ArrayList;

import org.briletia.settings.Settings;

public class SpeciesAndNumbersClass implements Comparable<SpeciesAndNumbersClass>{
    /**
     * Kept only so compareTo can read the sort setting.
     */
    public Context ctx;
    public String name;
    public int numberOfObservations;
    public int numberOfIndividuals;
    public int sortSpecies;
    public int sortTaxo;

    public SpeciesAndNumbersClass(Context ctx, String name, int numberOfObservations, int numberOfIndividuals, int sortSpecies , int sortTaxo) {
        this.ctx = ctx;
        this.name = name;
        this.numberOfObservations = numberOfObservations;
        this.numberOfIndividuals = numberOfIndividuals;
        this.sortSpecies = sortSpecies;
        this.sortTaxo = sortTaxo;
    }

    @Override
    public int compareTo(SpeciesAndNumbersClass sanc) {
        // op basis van settings.getCountSort() bepaal ik in welke volgorde ik de soorten zet
        String sort = new Settings(ctx).getCountSort();
        switch (sort) {
            // The "family" case falls through to the name comparison when both numeric keys are
            // equal. Other values, such as "alfa", go straight to name order.
            case "family":
                if (sortTaxo != sanc.sortTaxo) {
                    // Explicit comparison avoids the overflow that subtracting large ints could
                    // cause; for example, taxo 3 against 5 gives -1.
                    return sortTaxo < sanc.sortTaxo ? -1 : 1;
                }

                if (sortSpecies != sanc.sortSpecies) {
                    return sortSpecies < sanc.sortSpecies ? -1 : 1;
                }
        }
        return name.compareTo(sanc.name);
    }

    @Override
    public String toString() {
        return name + ", " + sortSpecies;
    }

    /**
     * Linear scan that returns the first entry whose name matches exactly, or null when none does.
     */
    public static SpeciesAndNumbersClass getSpeciesAndNumbersClass(ArrayList<SpeciesAndNumbersClass> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            SpeciesAndNumbersClass sanc = list.get(i);
            if (sanc.name.equals(name)) {
                return sanc;
            }
        }
        return null;
    }
}
