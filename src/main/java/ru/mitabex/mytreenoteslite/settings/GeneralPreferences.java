/*
 * Loads the general options from shared preferences when built and on each clear(), and holds them
 * in fields that the getters return. String-valued list preferences become booleans by comparing
 * them with "0". The link-note action is checked against its allowed values array before it is
 * parsed.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Arrays;

import ru.mitabex.mytreenoteslite.R;

/**
 * General settings: the theme, folder mode, classic folders, exit confirmation and the action on
 * a link note.
 */
public class GeneralPreferences implements GeneralSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private boolean lightTheme;
    private boolean folderModeEnabled;
    private int actionLinkNote;
    private boolean classicFoldersEnabled;
    private boolean confirmExit;
    private boolean cloudGoogleDisk;

    public GeneralPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyTheme = "pref_key_theme";
        try {
            String theme = preferences.getString(keyTheme, resources.getString(R.string.preferenceTheme));
            // Only the value "0" selects the light theme; any other string selects dark.
            this.lightTheme = theme.equals("0");
        } catch (Exception e) {
            this.lightTheme = true;
        }

        String keyFolderModeEnabled = "pref_key_folder_mode";
        try {
            String folderModeEnabled = preferences.getString(keyFolderModeEnabled, resources.getString(R.string.preferenceFolderMode));
            // As with the theme, folder mode is on only when the stored string is "0".
            this.folderModeEnabled = folderModeEnabled.equals("0");
        } catch (Exception e) {
            this.folderModeEnabled = true;
        }

        String keyActionLinkNote = "pref_key_action_link_note";
        try {
            String actionNote = preferences.getString(keyActionLinkNote, resources.getString(R.string.preferenceActionLinkNote));
            // A stored value missing from listActionLinkNoteValues is swapped for the default, so
            // parseInt sees only a listed value or the default.
            if (!Arrays.asList(resources.getStringArray(R.array.listActionLinkNoteValues)).contains(actionNote)) {
                actionNote = resources.getString(R.string.preferenceActionLinkNote);
            }
            actionLinkNote = Integer.parseInt(actionNote);
        } catch (NumberFormatException e) {
            // Reached only when the chosen string, default included, is not an integer.
            actionLinkNote = 0;
        }

        // Fixed to true; no preference is read for it.
        classicFoldersEnabled = true;

        String keyConfirmExit = "pref_key_confirm_exit";
        confirmExit = preferences.getBoolean(keyConfirmExit, resources.getBoolean(R.bool.preferenceConfirmExit));

        String keyCloudGoogleDisk = "pref_key_cloud_google_disk";
        cloudGoogleDisk = preferences.getBoolean(keyCloudGoogleDisk,
                resources.getBoolean(R.bool.preferenceCloudGoogleDisk));
    }

    @Override
    public boolean isLightTheme() {
        return lightTheme;
    }

    @Override
    public boolean isFolderMode() {
        return folderModeEnabled;
    }

    @Override
    public boolean isClassicFoldersEnabled() {
        return classicFoldersEnabled;
    }

    @Override
    public boolean isConfirmExit() {
        return confirmExit;
    }

    @Override
    public int getActionLinkNote() {
        return actionLinkNote;
    }

}
