package ru.mitabex.mytreenoteslite;

import ru.mitabex.mytreecommon.selection.NoteSelection;

/**
 * The app keeps the loaded tree, the password and the list's cursor in statics: each test starts
 * and ends without them.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() {
        MainApplication.setCurrentNote(null);
        MainApplication.setSecret(null);
        NoteSelection.currentNote = null;
        NoteSelection.nextNote = null;
        NoteSelection.selectedIds.clear();
    }
}
