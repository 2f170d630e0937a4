package org.briletia.classes;

/**
 * A species that asks for extra attention during part of the year. The period runs from dayStart
 * to dayEnd (days of the year, both inclusive); textId says which text is shown (0 is none).
 */
public class SpecialSpecies {

    private final int speciesId;
    private final int dayStart;
    private final int dayEnd;
    private final int textId;

    public SpecialSpecies(int speciesId, int dayStart, int dayEnd, int textId) {
        this.speciesId = speciesId;
        this.dayStart = dayStart;
        this.dayEnd = dayEnd;
        this.textId = textId;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public int getDayStart() {
        return dayStart;
    }

    public int getDayEnd() {
        return dayEnd;
    }

    public int getTextId() {
        return textId;
    }
}
