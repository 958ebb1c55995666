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

    public int compareEntries(FileEntry fileentry, FileEntry fileentry1)
    {
        // The operands are swapped, so entries sort by getDate with the latest first.
        return fileentry1.getDate().compareTo(fileentry.getDate());
    }
}
