/*
 * Holds resolved color ints for the note list, so the getters return fields instead of resolving
 * resources on every call. reload() chooses the light or the dark resource set from the general
 * settings' theme flag and overwrites every field. The transparent color is the same for both
 * themes.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;

import androidx.core.content.ContextCompat;

import ru.mitabex.mytreenoteslite.R;

/**
 * Resolves list colors once per reload. The palette depends on GeneralSettings.isLightTheme(), so
 * reload only after general settings are refreshed.
 */
public class ColorPreferences implements ColorSettings {
    private final Context context;
    private final GeneralSettings generalSettings;

    private int alternatingColor1;
    /**
     * SettingsStore returns this only when alternating colors are on, and substitutes
     * alternatingColor1 when they are off.
     */
    private int alternatingColor2;
    private int noteTextColor;
    private int secondaryTextColor;
    private int tertiaryTextColor;
    private int selectedColor;
    private int moveColor;
    private int copyColor;
    private int folderTextColor;
    private int dateTimeColor;
    private int transparentColor;

    public ColorPreferences(Context context, GeneralSettings generalSettings) {
        this.context = context;
        this.generalSettings = generalSettings;
        // Resolves all colors at once, so the getters are valid right after construction.
        this.reload();
    }

    @Override
    public void reload() {
        // The theme is read each time reload() runs, so a theme change shows up only on the next
        // reload().
        if (this.generalSettings.isLightTheme()) {
            // ContextCompat.getColor resolves each resource to a packed ARGB int, applying the
            // context's theme where the platform supports it.
            this.alternatingColor1 = ContextCompat.getColor(context, R.color.lv_BackgroungColor_Alternating1);
            this.alternatingColor2 = ContextCompat.getColor(context, R.color.lv_BackgroungColor_Alternating2);
            this.noteTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_Note);
            this.secondaryTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_2);
            this.tertiaryTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_3);
            this.selectedColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_SelectedNote);
            this.moveColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_MoveNote);
            this.copyColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_CopyNote);
            this.folderTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_Folder);
            this.dateTimeColor = ContextCompat.getColor(context, R.color.lv_TextColor_DateTime);
        } else {
            // Dark palette: each field gets the _Dark counterpart of its light resource. A new
            // color therefore needs an entry in both branches, or it keeps its previous value
            // after a theme switch.
            this.alternatingColor1 = ContextCompat.getColor(context, R.color.lv_BackgroungColor_Alternating1_Dark);
            this.alternatingColor2 = ContextCompat.getColor(context, R.color.lv_BackgroungColor_Alternating2_Dark);
            this.noteTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_Note_Dark);
            this.secondaryTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_2_Dark);
            this.tertiaryTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_3_Dark);
            this.selectedColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_SelectedNote_Dark);
            this.moveColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_MoveNote_Dark);
            this.copyColor = ContextCompat.getColor(context, R.color.lv_BackgroungColor_CopyNote_Dark);
            this.folderTextColor = ContextCompat.getColor(context, R.color.lv_TextColor_Folder_Dark);
            this.dateTimeColor = ContextCompat.getColor(context, R.color.lv_TextColor_DateTime_Dark);
        }
        // Kept outside the branch because one transparent color serves both themes.
        this.transparentColor = ContextCompat.getColor(context, R.color.transparent);
    }

    @Override
    public int getAlternatingColor1() {
        return this.alternatingColor1;
    }

    @Override
    public int getAlternatingColor2() {
        return this.alternatingColor2;
    }

    @Override
    public int getNoteTextColor() {
        return this.noteTextColor;
    }

    @Override
    public int getSecondaryTextColor() {
        return this.secondaryTextColor;
    }

    @Override
    public int getSelectedColor() {
        return this.selectedColor;
    }

    @Override
    public int getCopyColor() {
        return this.copyColor;
    }

    @Override
    public int getTertiaryTextColor() {
        return this.tertiaryTextColor;
    }

    @Override
    public int getTransparentColor() {
            return this.transparentColor;
    }

}
