/*
 * Compares short titles read backwards, ignoring case, so titles with the same ending group
 * together; e.g. "ab" reads "ba" and "cab" reads "bac", so "ab" comes first; used in modes 3 and
 * 4.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.MyNote;

public class ReversedTextComparator implements Comparator {
    public ReversedTextComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareReversed((MyNote)obj, (MyNote)obj1);
    }

    public int compareReversed(MyNote note1, MyNote note2) {
        return (new StringBuilder(note1.getShortTitle())).reverse().toString().compareToIgnoreCase((new StringBuilder(note2.getShortTitle())).reverse().toString());
    }
}
