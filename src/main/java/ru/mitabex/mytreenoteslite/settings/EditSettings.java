/*
 * Read-only editor options plus clear(), which EditPreferences uses to re-read them.
 */
package ru.mitabex.mytreenoteslite.settings;

public interface EditSettings {
    void clear();
    boolean isCapSentences();
    boolean isCursorAtStart();
    boolean isReadMode();
    boolean isSaveWithoutConfirmation();
}
