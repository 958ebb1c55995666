/*
 * Orders FileEntry objects by descending date, by comparing the second argument's date with the
 * first's.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.FileEntry;

public class ReverseNameComparator implements Comparator {
    public ReverseNameComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareEntries((FileEntry)obj, (FileEntry)obj1);
    }

    public int compareEntries(FileEntry entry1, FileEntry entry2)
    {
        return entry2.getDate().compareTo(entry1.getDate());
    }
}
