/*
 * Presents the whole tree as one flat list. rebuildList walks from the root of the given note
 * depth-first, adding each sorted child and descending into open folders, then keeps only notes
 * whose short title contains the search text. moveTo toggles a folder open or shut and rebuilds;
 * moveToNext does nothing here. Cursor state lives in the static currentNote and nextNote of
 * NoteSelection and is shared with every other selection.
 */
package ru.mitabex.mytreecommon.selection;

import java.util.ArrayList;
import java.util.Iterator;

import ru.mitabex.mytreecommon.MyNote;

public class FlatSelection extends NoteSelection {
    public FlatSelection() {
    }

    /**
     * Appends the folder's children in pre-order, each group sorted by its own folder's sort mode;
     * children are copied first, so sorting never reorders the folder's own collection.
     */
    private void flattenChildren(MyNote folder, ArrayList<MyNote> list) {
        ArrayList<MyNote> children = new ArrayList();
        children.addAll(folder.getChildren());
        super.sortList(folder, children);
        Iterator childIterator = children.iterator();

        while(childIterator.hasNext()) {
            MyNote ch = (MyNote)childIterator.next();
            list.add(ch);
            if (ch.isFlagFolderOpen(!this.getAutoExpand()) && ch.getChildCount() > 0L) {
                this.flattenChildren(ch, list);
            }
        }

        // The filter runs at every level over the whole list built so far; because the test is the
        // same each time, the end list is every flattened note whose title matches, ignoring case.
        if (this.getSearchText() != null && this.getSearchText().length() > 0) {
            ArrayList<MyNote> matches = new ArrayList();
            Iterator listIterator = list.iterator();

            while(listIterator.hasNext()) {
                MyNote note = (MyNote)listIterator.next();
                if (note.getShortTitle().toLowerCase().contains(this.getSearchText().toLowerCase())) {
                    matches.add(note);
                }
            }

            list.clear();
            list.addAll(matches);
        }

    }

    @Override
    public boolean moveToNext(ArrayList<MyNote> list) {
        super.moveToNext(list);
        return false;
    }

    @Override
    public boolean moveTo(MyNote folder, ArrayList<MyNote> list) {
        super.moveTo(folder, list);
        boolean retVal = false;
        currentNote = folder;
        // A leaf returns false and leaves the list as it was, with nextNote set to its parent.
        if (folder.getChildCount() > 0L || this.getAutoExpand() && folder.isFolderClassic()) {
            if (folder.isFlagFolderOpen(!this.getAutoExpand())) {
                folder.setFlagFolderOpen(false, false);
                nextNote = folder.getParent();
            } else {
                folder.setFlagFolderOpen(true, !this.getAutoExpand());
                nextNote = folder;
            }

            this.rebuildList(folder, list);
            retVal = true;
        } else {
            nextNote = folder.getParent();
        }

        return retVal;
    }

    @Override
    public boolean rebuildList(MyNote folder, ArrayList<MyNote> list) {
        super.rebuildList(folder, list);
        list.clear();
        MyNote realParent = folder.getRoot();
        this.flattenChildren(realParent, list);
        return true;
    }
}
