/*
 * Pairs a species group id with a flag saying whether that group is preselected; the constructor
 * sets both fields through the setters.
 */
package org.briletia.classes;

public class SpeciesGroupPreSelectionClass {
    private int speciesGroupId;
    private boolean preSelection;

    public SpeciesGroupPreSelectionClass(int speciesGroupId, boolean preSelection) {
        setSpeciesGroupId(speciesGroupId);
        setPreSelection(preSelection);
    }

    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    public void setSpeciesGroupId(int speciesGroupId) {
        this.speciesGroupId = speciesGroupId;
    }

    public boolean isPreselected() {
        return preSelection;
    }

    public void setPreSelection(boolean preSelection) {
        this.preSelection = preSelection;
    }
}
