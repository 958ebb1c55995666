/*
 * Font sizes and monospace flag for list rows, plus clear() to reload them.
 */
package ru.mitabex.mytreenoteslite.settings;

public interface ListSizeSettings {

    int getBigFontSize();
    int getSmallFontSize();
    int getDateFontSize();
    boolean isMonospaceFont();

    void clear();
}
