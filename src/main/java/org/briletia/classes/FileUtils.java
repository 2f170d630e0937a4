package org.briletia.classes;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listing of files in a folder and its sub folders.
 */
public class FileUtils {

    /**
     * Returns the files in dir, and in the folders below it, whose names the filter accepts. The
     * filter is applied to files only; every sub folder is searched. The result is sorted by path
     * and is never null: a missing or unreadable folder gives an empty array.
     *
     * @param dir    folder to search
     * @param filter filter on the file names, or null for all files
     */
    public File[] listFilesAsArray(File dir, FilenameFilter filter) {
        List<File> result = new ArrayList<>();
        if (dir != null) {
            collect(dir, filter, result);
        }
        File[] files = result.toArray(new File[0]);
        Arrays.sort(files);
        return files;
    }

    private void collect(File dir, FilenameFilter filter, List<File> result) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                collect(entry, filter, result);
            } else if (filter == null || filter.accept(dir, entry.getName())) {
                result.add(entry);
            }
        }
    }
}
