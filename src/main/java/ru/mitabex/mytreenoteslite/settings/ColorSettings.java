package ru.mitabex.mytreenoteslite.settings;

/**
 * List colors resolved for the current theme; reload() resolves them again.
 */
public interface ColorSettings {
    void reload();

    int getAlternatingColor1();
    int getAlternatingColor2();
    int getNoteTextColor();
    int getSecondaryTextColor();
    int getTertiaryTextColor();
    int getSelectedColor();
    int getCopyColor();
    int getTransparentColor();
}
