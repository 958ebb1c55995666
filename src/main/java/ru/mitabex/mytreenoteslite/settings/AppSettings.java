package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.TreeListItem;

/**
 * Combines every settings group so callers can hold one settings object.
 */
public interface AppSettings extends
        TreeListItem,
        ArchiveSettings,
        ColorSettings,
        EditSettings,
        ListSizeSettings,
        ListViewSettings,
        SchedulerSettings,
        SecuritySettings,
        ArchivePreferences2 {

    // The names callers use, each mapped once to the member that holds the value.
    default String getInsertPosition() { return getNewNotePosition(); }
    default int getMaxLines() { return getTitleMaxLines(); }
    default int getTextSize() { return getBigFontSize(); }
    default int getTitleTextSize() { return getTitleFontSize(); }
    default int getValueTextSize() { return getValueFontSize(); }
    default int getListTextSize() { return getSmallFontSize(); }
    default boolean isMonospaceFont() { return isCompactMode(); }

    // Row colors: even rows color 1, odd rows the mode-aware color 2.
    default int getEvenRowColor() { return getAlternatingColor1(); }
    default int getRowColorEven() { return getAlternatingColor1(); }
    default int getOddRowColor() { return getAlternatingColor2(); }
    default int getRowColorOdd() { return getAlternatingColor2(); }

    default int getTextColor() { return getNoteTextColor(); }
    default int getTitleColor() { return getNoteTextColor(); }
    default int getPrimaryTextColor() { return getNoteTextColor(); }
    default int getDefaultTitleColor() { return getNoteTextColor(); }
    default int getSubtitleColor() { return getSecondaryTextColor(); }
    default int getDefaultValueColor() { return getSecondaryTextColor(); }
    default int getNoteColor() { return getTertiaryTextColor(); }
    default int getCommentTextColor() { return getTertiaryTextColor(); }
    default int getBackgroundColor() { return getTransparentColor(); }
    default int getDefaultBackground() { return getTransparentColor(); }

    // The current (cursor) row and the multi-selected rows.
    default int getSelectedRowColor() { return getSelectedColor(); }
    default int getCurrentNoteColor() { return getSelectedColor(); }
    default int getSelectedItemColor() { return getCopyColor(); }
}
