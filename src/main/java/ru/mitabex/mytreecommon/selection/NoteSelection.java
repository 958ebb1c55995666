/*
 * Shared base for tree selections. Subclasses override moveTo, moveToNext and rebuildList to fill
 * a caller's list. This class keeps the cursor notes, a set of selected ids and a stack of pending
 * ids in static fields, so every instance and caller sees the same values. Helpers open or
 * collapse branches through each note's open flag, and sortList orders a folder's children by that
 * folder's sort mode. The base rebuildList opens the current note's ancestors, and subclasses call
 * it before they list.
 */
package ru.mitabex.mytreecommon.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.sorting.DateComparator;
import ru.mitabex.mytreecommon.sorting.FoldersFirstComparator;
import ru.mitabex.mytreecommon.sorting.FoldersLastComparator;
import ru.mitabex.mytreecommon.sorting.LongFieldComparator;
import ru.mitabex.mytreecommon.sorting.NameComparator;
import ru.mitabex.mytreecommon.sorting.ReversedTextComparator;

public abstract class NoteSelection {
    /**
     * The note the cursor is on; being static, it is shared by all selection instances.
     */
    public static MyNote currentNote;
    /**
     * In the subclasses, the folder being listed or the note to return to; TreeRoot falls back to
     * it when currentNote is null.
     */
    public static MyNote nextNote;
    /**
     * Set true by the constructor. When true, classic folders without children may also be opened,
     * and its negation is passed as the second argument to the open-flag calls.
     */
    private boolean autoExpand;
    private String searchText;
    public static int selectedCount;
    /**
     * Ids of selected notes; addSelected and removeSelected put a note and its descendants in or
     * out together.
     */
    public static final ArrayList<String> selectedIds = new ArrayList();
    /**
     * Used as a stack: addPendingId pushes at the end, and pop and peek read the last entry.
     */
    public static final ArrayList<String> pendingIds = new ArrayList();
    public static boolean hasPending = false;
    public static String focusId = "";
    public static String rootId = "";

    public NoteSelection() {
        this.autoExpand = true;
    }

    public boolean moveToNext(ArrayList<MyNote> currentList) {
        return true;
    }

    public boolean moveTo(MyNote note, ArrayList<MyNote> currentList) {
        return true;
    }

    public void setSearchText(String value) {
        this.searchText = value;
    }

    // Opens every ancestor of the current note.
    public boolean rebuildList(MyNote folder, ArrayList<MyNote> currentList) {
        MyNote note = currentNote;
        if (currentNote != null) {
            while(true) {
                note = note.getParent();
                if (note == null) {
                    return true;
                }
                note.setFlagFolderOpen(true, false);
            }
        } else {
            return true;
        }
    }

    /**
     * Removes and returns the newest pending id, or the empty string when there is none;
     * hasPending is left as it was, while hasPendingIds follows the list size.
     */
    public static String popPendingId() {
        int sz = pendingIds.size();
        if (sz == 0) {
            return "";
        }
        String id = pendingIds.get(sz - 1);
        pendingIds.remove(sz - 1);
        return id;
    }

    public static void addPendingId(String id) {
        // Null ids and ids whose length is not exactly 36 are dropped without error.
        if (id != null && id.length() == 36) {
            pendingIds.add(id);
            hasPending = true;
        }
    }

    /**
     * A note already selected is skipped entirely, so its descendants are not walked again.
     */
    public static void addSelected(MyNote n) {
        if (!selectedIds.contains(n.getId())) {
            selectedIds.add(n.getId());
            markChildrenSelected(n);
        }
    }

    public static String peekPendingId() {
        int sz = pendingIds.size();
        return sz == 0 ? "" : pendingIds.get(sz - 1);
    }

    /**
     * Deselecting a note also deselects its chain of selected ancestors, stopping at the first one
     * not selected, and then its selected descendants; e.g. with root R, folder F and note N all
     * selected, removing N drops N, F and R.
     */
    public static void removeSelected(MyNote n) {
        if (selectedIds.contains(n.getId())) {
            selectedIds.remove(n.getId());
            MyNote parent = n.getParent();

            while(parent != null && selectedIds.contains(parent.getId())) {
                selectedIds.remove(parent.getId());
                parent = parent.getParent();
            }

            unmarkChildrenSelected(n);
        }
    }

    /**
     * Resets the pending ids and the focus and root ids, but leaves selectedIds as they are.
     */
    public static void clearSelection() {
        pendingIds.clear();
        hasPending = false;
        focusId = "";
        rootId = "";
    }

    public static boolean hasPendingIds() {
        return pendingIds.size() > 0;
    }

    /**
     * Recursion stops below any child already selected, so that child's subtree is taken as
     * selected already.
     */
    private static void markChildrenSelected(MyNote n) {
        Iterator iterator = n.getChildren().iterator();

        while(iterator.hasNext()) {
            MyNote ch = (MyNote)iterator.next();
            if (!selectedIds.contains(ch.getId())) {
                selectedIds.add(ch.getId());
                markChildrenSelected(ch);
            }
        }

    }

    /**
     * Mirrors markChildrenSelected: descent stops at any child that is not selected.
     */
    private static void unmarkChildrenSelected(MyNote n) {
        Iterator iterator = n.getChildren().iterator();

        while(iterator.hasNext()) {
            MyNote ch = (MyNote)iterator.next();
            if (selectedIds.contains(ch.getId())) {
                selectedIds.remove(ch.getId());
                unmarkChildrenSelected(ch);
            }
        }

    }

    /**
     * Opens each child that has children or, with autoExpand, any classic folder, and recurses
     * only into the children that have children.
     */
    private void expandDescendants(MyNote folder) {
        Iterator iterator = folder.getChildren().iterator();

        while(iterator.hasNext()) {
            MyNote ch = (MyNote)iterator.next();
            long count = ch.getChildCount();
            if (count > 0L || this.autoExpand && ch.isFolderClassic()) {
                ch.setFlagFolderOpen(true, !this.autoExpand);
                if (count > 0L) {
                    this.expandDescendants(ch);
                }
            }
        }

    }

    /**
     * Same test as expandDescendants, but closes the flag instead of opening it.
     */
    private void collapseDescendants(MyNote folder) {
        Iterator iterator = folder.getChildren().iterator();

        while(iterator.hasNext()) {
            MyNote ch = (MyNote)iterator.next();
            long count = ch.getChildCount();
            if (count > 0L || this.autoExpand && ch.isFolderClassic()) {
                ch.setFlagFolderOpen(false, false);
                if (count > 0L) {
                    this.collapseDescendants(ch);
                }
            }
        }

    }

    /**
     * Opens n, unless it is the root of its tree, and then every qualifying descendant; a leaf
     * that is not a classic folder is left alone.
     */
    public void expandBranch(MyNote n) {
        MyNote realParent = n.getRoot();
        long count = n.getChildCount();
        if (count > 0L || this.autoExpand && n.isFolderClassic()) {
            if (!realParent.equals(n)) {
                n.setFlagFolderOpen(true, !this.autoExpand);
            }

            if (count > 0L) {
                this.expandDescendants(n);
            }
        }
    }

    // Sorts by the folder's sort mode; folders may then be moved ahead of plain notes.
    public void sortList(MyNote folder, ArrayList<MyNote> list) {
        // Collections.sort is stable, so equal keys keep their order. Mode 0 or any value outside
        // 1 to 10 leaves the order unchanged, and modes 5 and 6 sort only in a task-list folder.
        int sortMode = folder.getSort();
        switch(sortMode) {
            case 1:
                Collections.sort(list, new NameComparator());
                break;
            case 2:
                Collections.sort(list, Collections.reverseOrder(new NameComparator()));
                break;
            case 3:
                Collections.sort(list, new ReversedTextComparator());
                break;
            case 4:
                Collections.sort(list, Collections.reverseOrder(new ReversedTextComparator()));
                break;
            case 5:
                if (folder.isFolderListOfTasks()) {
                    Collections.sort(list, new FoldersLastComparator());
                }
                break;
            case 6:
                if (folder.isFolderListOfTasks()) {
                    Collections.sort(list, new FoldersFirstComparator());
                }
                break;
            case 7:
                Collections.sort(list, new LongFieldComparator());
                break;
            case 8:
                Collections.sort(list, Collections.reverseOrder(new LongFieldComparator()));
                break;
            case 9:
                Collections.sort(list, new DateComparator());
                break;
            case 10:
                Collections.sort(list, Collections.reverseOrder(new DateComparator()));
        }

        // Stable partition: classic folders and notes with children move ahead of the rest, each
        // group keeping its sorted order, e.g. [a, F, b] with F a folder becomes [F, a, b]. It
        // runs for any positive mode, even when modes 5 or 6 did not sort.
        if (sortMode > 0 && folder.isFolderSortFirst()) {
            ArrayList<MyNote> top = new ArrayList();
            ArrayList<MyNote> bottom = new ArrayList();
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                MyNote n = (MyNote)iterator.next();
                if (n.isFolderClassic() || n.getChildCount() > 0L) {
                    top.add(n);
                } else {
                    bottom.add(n);
                }
            }

            list.clear();
            list.addAll(top);
            list.addAll(bottom);
        }

    }

    /**
     * Climbs n to the child of the root that holds it, then collapses that top-level branch and
     * its descendants. It then lifts currentNote to its own top-level ancestor and points nextNote
     * at the root. currentNote, when set, must lie below the root, because the loop climbs until
     * its parent is the root.
     */
    public void syncCursor(MyNote n) {
        MyNote realParent = n.getRoot();
        if (!realParent.equals(n)) {
            while(!realParent.equals(n.getParent())) {
                n = n.getParent();
            }
        }

        long count = n.getChildCount();
        if (count > 0L || this.autoExpand && n.isFolderClassic()) {
            if (!realParent.equals(n)) {
                n.setFlagFolderOpen(false, false);
            }

            if (count > 0L) {
                this.collapseDescendants(n);
            }
        }

        if (currentNote != null) {
            while(!realParent.equals(currentNote.getParent())) {
                currentNote = currentNote.getParent();
            }

            nextNote = currentNote.getParent();
        }

    }

    public String getSearchText() {
        return this.searchText;
    }

    public boolean getAutoExpand() {
        return this.autoExpand;
    }

    /**
     * The name of the note being worked on: the current note, or else the folder shown.
     */
    public static final class TreeRoot {
        /**
         * Returns the empty string when both notes are null.
         */
        public static String getCurrentName() {
            MyNote n = currentNote != null ? currentNote : nextNote;
            return n == null ? "" : n.getShortTitle();
        }
    }
}
