/*
 * Orders notes by their getDate value, smallest first; sortList uses it for mode 7 and reversed
 * for mode 8.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.MyNote;

public class LongFieldComparator implements Comparator {
    public LongFieldComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareLongFields((MyNote)obj, (MyNote)obj1);
    }

    public int compareLongFields(MyNote note1, MyNote note2) {
        return Long.valueOf(note1.getDate()).compareTo(Long.valueOf(note2.getDate()));
    }
}
