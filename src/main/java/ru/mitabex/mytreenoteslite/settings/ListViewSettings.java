/*
 * List display options, title and value line limits and font sizes, with clear() to re-read them.
 */
package ru.mitabex.mytreenoteslite.settings;

public interface ListViewSettings {

    String getNewNotePosition();
    boolean isOpenOneClick();
    boolean isAlternatingColors();
    boolean isShowPath();

    int getTitleMaxLines();
    int getTitleFontSize();
    int getValueMaxLines();
    int getValueFontSize();

    void clear();
}
