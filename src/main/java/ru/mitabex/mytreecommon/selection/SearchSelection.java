/*
 * Shows one folder at a time. rebuildList lists the folder's matching children and records that
 * folder in nextNote. moveTo opens a folder or, when given the folder already shown, closes it and
 * shows its parent. moveToNext steps back up one level. Each path ends in rebuildList, which first
 * lets the base class open the current note's ancestors.
 */
package ru.mitabex.mytreecommon.selection;

import java.util.ArrayList;
import java.util.Iterator;

import ru.mitabex.mytreecommon.MyNote;

public class SearchSelection extends NoteSelection {
    public SearchSelection() {
    }

    @Override
    public boolean moveToNext(ArrayList<MyNote> list) {
        boolean retVal = false;
        super.moveToNext(list);
        // Stops at level 0, so it never climbs above that level; it returns true only when a
        // parent exists to list.
        if (nextNote != null && nextNote.getLevel() > 0) {
            nextNote.setFlagFolderOpen(false, false);
            currentNote = nextNote;
            nextNote = nextNote.getParent();
            if (nextNote != null && this.rebuildList(nextNote, list)) {
                retVal = true;
            }
        }

        return retVal;
    }

    @Override
    public boolean moveTo(MyNote folder, ArrayList<MyNote> list) {
        super.moveTo(folder, list);
        boolean retVal = false;
        if (folder.equals(nextNote)) {
            folder.setFlagFolderOpen(false, false);
            retVal = this.rebuildList(folder.getParent(), list);
        } else if (folder.getChildCount() > 0L || this.getAutoExpand() && folder.isFolderClassic()) {
            currentNote = folder;
            // Flips the folder's open flag, then lists its children whether it is now open or
            // closed.
            folder.setFlagFolderOpen(!folder.isFlagFolderOpen(!this.getAutoExpand()), !this.getAutoExpand());
            return this.rebuildList(folder, list);
        }

        // A leaf only becomes the current note and returns false, leaving the list unchanged.
        currentNote = folder;
        return retVal;
    }

    // Lists the folder's children that match the search text, sorted, with the folder itself first unless it is the root.
    @Override
    public boolean rebuildList(MyNote folder, ArrayList<MyNote> list) {
        super.rebuildList(folder, list);
        list.clear();
        nextNote = folder;
        // A child is kept when its getTile or getValue text contains the search text, ignoring
        // case; with no search text, every child is kept.
        boolean selSearchText = this.getSearchText() != null && this.getSearchText().length() > 0;
        Iterator childIterator = folder.getChildren().iterator();

        while(true) {
            MyNote n;
            do {
                if (!childIterator.hasNext()) {
                    super.sortList(nextNote, list);
                    if (nextNote.getParent() != null) {
                        list.add(0, nextNote);
                    }

                    // currentNote is set here only when nothing set it earlier.
                    if (list.size() > 0 && currentNote == null) {
                        currentNote = list.get(0);
                    }

                    return true;
                }

                n = (MyNote)childIterator.next();
            } while(selSearchText && !n.getTile().toLowerCase().contains(this.getSearchText().toLowerCase()) && !n.getValue().toLowerCase().contains(this.getSearchText().toLowerCase()));

            list.add(n);
        }
    }
}
