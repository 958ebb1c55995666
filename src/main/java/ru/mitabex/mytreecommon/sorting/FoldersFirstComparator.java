package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;

import ru.mitabex.mytreecommon.MyNote;

public class FoldersFirstComparator implements Comparator {
    public FoldersFirstComparator() {
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareFoldersFirst((MyNote)obj, (MyNote)obj1);
    }

    public int compareFoldersFirst(MyNote fw1, MyNote fw2) {
        // Completed tasks come first. Within each group, short titles are compared ignoring case.
        if (fw1.isTaskCompleted() == fw2.isTaskCompleted()) {
            return fw1.getShortTitle().compareToIgnoreCase(fw2.getShortTitle());
        } else {
            return fw1.isTaskCompleted() ? -1 : 1;
        }
    }
}
