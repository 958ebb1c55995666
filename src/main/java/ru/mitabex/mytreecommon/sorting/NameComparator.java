/*
 * Orders notes by short title, ignoring case; sortList uses it for mode 1 and reversed for mode 2.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.MyNote;

public class NameComparator implements Comparator {
    public NameComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareNames((MyNote)obj, (MyNote)obj1);
    }

    public int compareNames(MyNote note1, MyNote note2) {
        return note1.getShortTitle().compareToIgnoreCase(note2.getShortTitle());
    }
}
