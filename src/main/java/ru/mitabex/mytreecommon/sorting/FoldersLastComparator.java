/*
 * Puts uncompleted tasks ahead of completed ones and orders each group by short title, ignoring
 * case; sortList uses it in mode 5 for task-list folders.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.MyNote;

public class FoldersLastComparator implements Comparator {
    public FoldersLastComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareFoldersLast((MyNote)obj, (MyNote)obj1);
    }

    public int compareFoldersLast(MyNote note1, MyNote note2) {
        if (note1.isTaskCompleted() == note2.isTaskCompleted()) {
            return note1.getShortTitle().compareToIgnoreCase(note2.getShortTitle());
        } else {
            return note1.isTaskCompleted() ? 1 : -1;
        }
    }
}
