/*
 * Holds the list font sizes and the monospace flag. Both are set by clear(), which the constructor
 * calls, so the getters work immediately.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sizes are fixed constants and no preference is read, so clear() always restores 22, 20 and 20
 * with the monospace font off.
 */
public class ListSizePreferences implements ListSizeSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private int bigFontSize;
    private int smallFontSize;
    private int dateFontSize;
    private boolean monospaceFont;

    public ListSizePreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    @Override
    public int getBigFontSize() {
        return bigFontSize;
    }

    @Override
    public int getSmallFontSize() {
        return smallFontSize;
    }

    @Override
    public int getDateFontSize() {
        return dateFontSize;
    }

    @Override
    public boolean isMonospaceFont() {
        return monospaceFont;
    }

    /**
     * No setter exists, so calling clear() again leaves the values exactly as they were.
     */
    @Override
    public void clear() {
        context.getResources();

        bigFontSize = 22;
        smallFontSize = 20;
        dateFontSize = 20;
        monospaceFont = false;
    }

}
