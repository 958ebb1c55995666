/*
 * Reads the list view options from shared preferences into fields when built and on each clear();
 * the getters only return those fields. Each list-valued preference is checked against its allowed
 * values array from resources, and an unlisted value falls back to the resource default. The
 * max-lines values are then parsed to ints, while the two font sizes are fixed constants rather
 * than preferences.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import ru.mitabex.mytreenoteslite.R;

public class ListViewPreferences implements ListViewSettings {
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Kept as the raw stored string, already limited to a value in newNotePositionValues or the
     * default.
     */
    private String newNotePosition;
    private boolean openOneClick;
    private boolean alternatingColors;
    private boolean showReminderDate;
    private boolean showPath;
    private int titleMaxLines;
    private int titleFontSize;
    private int valueMaxLines;
    private int valueFontSize;

    public ListViewPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    /**
     * Re-reads every key, so values written since the last call are picked up.
     * SettingsStore.reload() calls it.
     */
    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyNewNotePosition = "pref_key_new_note_position";
        newNotePosition = preferences.getString(keyNewNotePosition,
                resources.getString(R.string.preferenceListViewNewNotePosition));
        List<String> newNotePositionStrings = Arrays.asList(resources.getStringArray(R.array.newNotePositionValues));
        // An unlisted value is replaced with the resource default, so callers get either a listed
        // value or the default, not arbitrary text.
        if (!newNotePositionStrings.contains(newNotePosition)) {
            newNotePosition = resources.getString(R.string.preferenceListViewNewNotePosition);
        }

        String keyOpenOneClick = "pref_key_listview_open_one_click";
        openOneClick = preferences.getBoolean(keyOpenOneClick,
                resources.getBoolean(R.bool.preferenceListViewOpenOneClick));

        String keyAlternationColors = "pref_key_listview_alternation_colors";
        alternatingColors = preferences.getBoolean(keyAlternationColors,
                resources.getBoolean(R.bool.preferenceListViewAlternationColors));

        String keyShowReminderDate = "pref_key_listview_show_reminder_date";
        showReminderDate = preferences.getBoolean(keyShowReminderDate,
                resources.getBoolean(R.bool.preferenceListViewShowReminderDate));

        // No item on the settings screen writes this key, so the resource default holds.
        showPath = preferences.getBoolean("pref_key_listview_show_path",
                resources.getBoolean(R.bool.preferenceListViewShowPath));

        String keyTitleMaxLines = "pref_key_listview_title_maxlines";
        try {
            String maxLines = preferences.getString(keyTitleMaxLines,
                    resources.getString(R.string.preferenceListViewTitleMaxLines));
            // Only strings found in list_num_1_to_9, or the default, reach parseInt.
            if (!Arrays.asList(resources.getStringArray(R.array.list_num_1_to_9)).contains(maxLines)) {
                maxLines = resources.getString(R.string.preferenceListViewTitleMaxLines);
            }
            titleMaxLines = Integer.parseInt(maxLines);
        } catch (NumberFormatException e) {
            // Falls back to 3 only if the chosen string, default included, fails to parse.
            titleMaxLines = 3;
        }

        // Fixed; no preference is read for the title font size.
        titleFontSize = 20;

        String keyValueMaxLines = "pref_key_listview_value_maxlines";
        try {
            String maxLines = preferences.getString(keyValueMaxLines,
                    resources.getString(R.string.preferenceListViewValueMaxLines));
            // Value lines are checked against list_num_0_to_30, a different array from the one
            // used for titles.
            if (!Arrays.asList(resources.getStringArray(R.array.list_num_0_to_30)).contains(maxLines)) {
                maxLines = resources.getString(R.string.preferenceListViewValueMaxLines);
            }
            valueMaxLines = Integer.parseInt(maxLines);
        } catch (NumberFormatException e) {
            valueMaxLines = 3;
        }

        // Fixed, like titleFontSize.
        valueFontSize = 12;
    }

    @Override
    public String getNewNotePosition() {
        return newNotePosition;
    }

    @Override
    public boolean isOpenOneClick() {
        return openOneClick;
    }

    @Override
    public boolean isAlternatingColors() {
        return alternatingColors;
    }

    @Override
    public boolean isShowPath() {
        return showPath;
    }

    @Override
    public int getTitleMaxLines() {
        return titleMaxLines;
    }

    @Override
    public int getTitleFontSize() {
        return titleFontSize;
    }

    @Override
    public int getValueMaxLines() {
        return valueMaxLines;
    }

    @Override
    public int getValueFontSize() {
        return valueFontSize;
    }

}
