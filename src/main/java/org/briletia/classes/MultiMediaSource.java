package org.briletia.classes;

/**
 * A downloadable package of multimedia (images, sounds, maps, descriptions) for one species
 * group. Size is in bytes; selected tells whether the user ticked it for download.
 */
public class MultiMediaSource {

    private final String url;
    private final int speciesGroupId;
    private final int size;
    private final String name;
    private boolean selected;

    public MultiMediaSource(String url, int speciesGroupId, int size, String name, boolean selected) {
        this.url = url;
        this.speciesGroupId = speciesGroupId;
        this.size = size;
        this.name = name;
        this.selected = selected;
    }

    public String getUrl() {
        return url;
    }

    public int getSpeciesGroupId() {
        return speciesGroupId;
    }

    /**
     * Size in bytes.
     */
    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
