package org.briletia.location;

import androidx.annotation.NonNull;

/**
 * An offline map offered for download: its download url, the country (or region) it covers and
 * its size in bytes. Sorted by country name, ignoring case.
 */
public class OSMfile implements Comparable<OSMfile> {

    private final String url;
    private final String country;
    private final long filesize;

    public OSMfile(String url, String country, long size) {
        this.url = url;
        this.country = country;
        this.filesize = size;
    }

    public String getUrl() {
        return url;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Size in bytes.
     */
    public long getFilesize() {
        return filesize;
    }

    @Override
    public int compareTo(@NonNull OSMfile other) {
        String a = country == null ? "" : country;
        String b = other.country == null ? "" : other.country;
        return a.compareToIgnoreCase(b);
    }
}
