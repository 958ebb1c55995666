/*
 * Reads four editor options from shared preferences into fields when built and on each clear(),
 * using resource defaults for absent keys.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.mitabex.mytreenoteslite.R;

public class EditPreferences implements EditSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private boolean capSentences;
    private boolean cursorAtStart;
    private boolean readMode;
    private boolean saveWithoutConfirmation;

    public EditPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    /**
     * Re-reads every key, so values written since the last call are picked up.
     */
    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyCapSentences = "pref_key_edit_cap_sentences";
        capSentences = preferences.getBoolean(keyCapSentences,
                resources.getBoolean(R.bool.preferenceEditCapSentences));

        String keyCursorPosition = "pref_key_cursor_position";
        try {
            String position = preferences.getString(keyCursorPosition, resources.getString(R.string.preferenceEditCursorPosition));
            // The cursor preference is a list value string. Only "0" means the cursor starts at
            // the beginning; any other value does not.
            cursorAtStart = position.equals("0");
        } catch (Exception e) {
            cursorAtStart = true;
        }

        String keyEditReadMode = "pref_key_edit_read_mode";
        readMode = preferences.getBoolean(keyEditReadMode,
                resources.getBoolean(R.bool.preferenceEditReadMode));

        saveWithoutConfirmation = preferences.getBoolean("pref_key_edit_save_without_confirmation",
                resources.getBoolean(R.bool.preferenceEditSaveWithoutConfirmation));
    }

    @Override
    public boolean isCapSentences() {
        return capSentences;
    }

    @Override
    public boolean isCursorAtStart() {
        return cursorAtStart;
    }

    @Override
    public boolean isReadMode() {
        return readMode;
    }

    @Override
    public boolean isSaveWithoutConfirmation() {
        return saveWithoutConfirmation;
    }
}
