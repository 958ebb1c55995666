/*
 * Reads scheduler layout, sort and calendar export options from shared preferences into fields
 * when built and on each clear(). Each list-valued key is checked against its allowed values
 * array. An unlisted value is replaced with the resource default before it is parsed to an int,
 * and a parse failure drops to a hard-coded fallback. The export flag depends on the calendar id
 * read just before it, so the id must always be read first.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Arrays;

import ru.mitabex.mytreenoteslite.R;

public class SchedulerPreferences implements SchedulerSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private int schedulerPathMaxLines;
    private int schedulerPathFontSize;
    private int schedulerTitleMaxLines;
    private int schedulerTitleFontSize;
    private int schedulerValueMaxLines;
    private int schedulerValueFontSize;
    private int schedulerSort;
    /**
     * A negative value means no calendar is chosen. clear() sets -1 when the stored id does not
     * parse, which also forces exportToCalendar off.
     */
    private int calendarId;
    private String calendarSummary;
    /**
     * Always false while calendarId is negative, whatever the stored flag says.
     */
    private boolean exportToCalendar;

    public SchedulerPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        // Loads every field now, so the getters are valid right after construction.
        clear();
    }

    /**
     * Re-reads every key. SettingsStore.reload() calls it together with the other settings groups.
     */
    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keySchedulerPathMaxLines = "pref_key_scheduler_path_maxlines";
        try {
            String maxLines = preferences.getString(keySchedulerPathMaxLines, resources.getString(R.string.preferenceSchedulerPathMaxLines));
            // Path and value lines are checked against list_num_0_to_30, but title lines use
            // list_num_1_to_9, so the allowed sets differ.
            if (!Arrays.asList(resources.getStringArray(R.array.list_num_0_to_30)).contains(maxLines)) {
                maxLines = resources.getString(R.string.preferenceSchedulerPathMaxLines);
            }
            schedulerPathMaxLines = Integer.parseInt(maxLines);
        } catch (NumberFormatException e) {
            // Used only when the chosen string, default included, fails to parse. Each key below
            // has its own fallback: 16, 3, 20, 1, 12, 0 and -1, in order.
            schedulerPathMaxLines = 1;
        }

        String keySchedulerPathFontSize = "pref_key_scheduler_path_font_size";
        try {
            String fontSize = preferences.getString(keySchedulerPathFontSize, resources.getString(R.string.preferenceSchedulerPathFontSize));
            // All three font sizes share the listValues array.
            if (!Arrays.asList(resources.getStringArray(R.array.listValues)).contains(fontSize)) {
                fontSize = resources.getString(R.string.preferenceSchedulerPathFontSize);
            }
            schedulerPathFontSize = Integer.parseInt(fontSize);
        } catch (NumberFormatException e) {
            schedulerPathFontSize = 16;
        }

        String keySchedulerTitleMaxLines = "pref_key_scheduler_title_maxlines";
        try {
            String maxLines = preferences.getString(keySchedulerTitleMaxLines, resources.getString(R.string.preferenceSchedulerTitleMaxLines));
            if (!Arrays.asList(resources.getStringArray(R.array.list_num_1_to_9)).contains(maxLines)) {
                maxLines = resources.getString(R.string.preferenceSchedulerTitleMaxLines);
            }
            schedulerTitleMaxLines = Integer.parseInt(maxLines);
        } catch (NumberFormatException e) {
            schedulerTitleMaxLines = 3;
        }

        String keySchedulerTitleFontSize = "pref_key_scheduler_title_font_size";
        try {
            String fontSize = preferences.getString(keySchedulerTitleFontSize, resources.getString(R.string.preferenceSchedulerTitleFontSize));
            if (!Arrays.asList(resources.getStringArray(R.array.listValues)).contains(fontSize)) {
                fontSize = resources.getString(R.string.preferenceSchedulerTitleFontSize);
            }
            schedulerTitleFontSize = Integer.parseInt(fontSize);
        } catch (NumberFormatException e) {
            schedulerTitleFontSize = 20;
        }

        String keySchedulerValueMaxLines = "pref_key_scheduler_value_maxlines";
        try {
            String maxLines = preferences.getString(keySchedulerValueMaxLines, resources.getString(R.string.preferenceSchedulerValueMaxLines));
            if (!Arrays.asList(resources.getStringArray(R.array.list_num_0_to_30)).contains(maxLines)) {
                maxLines = resources.getString(R.string.preferenceSchedulerValueMaxLines);
            }
            schedulerValueMaxLines = Integer.parseInt(maxLines);
        } catch (NumberFormatException e) {
            schedulerValueMaxLines = 1;
        }

        String keySchedulerValueFontSize = "pref_key_scheduler_value_font_size";
        try {
            String fontSize = preferences.getString(keySchedulerValueFontSize, resources.getString(R.string.preferenceSchedulerValueFontSize));
            if (!Arrays.asList(resources.getStringArray(R.array.listValues)).contains(fontSize)) {
                fontSize = resources.getString(R.string.preferenceSchedulerValueFontSize);
            }
            schedulerValueFontSize = Integer.parseInt(fontSize);
        } catch (NumberFormatException e) {
            schedulerValueFontSize = 12;
        }

        String keySchedulerSort = "pref_key_scheduler_sort";
        try {
            String schedulerSort = preferences.getString(keySchedulerSort, resources.getString(R.string.preferenceSchedulerSort));
            if (!Arrays.asList(resources.getStringArray(R.array.listSchedulerSortValues)).contains(schedulerSort)) {
                schedulerSort = resources.getString(R.string.preferenceSchedulerSort);
            }
            // The "this." prefix is required because a local variable with the same name shadows
            // the field.
            this.schedulerSort = Integer.parseInt(schedulerSort);
        } catch (NumberFormatException e) {
            this.schedulerSort = 0;
        }

        String keyCalendarSelectId = "pref_key_scheduler_select_calendar_id";
        try {
            // Unlike the other keys, the id is not checked against any array, so any integer
            // string is accepted, negatives included.
            String id = preferences.getString(keyCalendarSelectId, resources.getString(R.string.preferenceSchedulerSelectCalendarID));
            this.calendarId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            // -1 marks "no calendar"; the export check below relies on it being negative.
            this.calendarId = -1;
        }

        String keyCalendarSelectSummary = "pref_key_scheduler_select_calendar_summary";
        try {
            // A missing key yields the pref_title_note_image_path_not_set string as the summary.
            this.calendarSummary = preferences.getString(keyCalendarSelectSummary, resources.getString(R.string.pref_title_note_image_path_not_set));
        } catch (NumberFormatException e) {
            this.calendarSummary = resources.getString(R.string.pref_title_note_image_path_not_set);
        }

        // Example: with calendarId at -1 the stored export flag is ignored and export stays false;
        // with 5 the flag is read from pref_key_scheduler_export_to_calendar.
        if (this.calendarId < 0) {
            this.exportToCalendar = false;
        } else {
            String keyExportToCalendar = "pref_key_scheduler_export_to_calendar";
            this.exportToCalendar = preferences.getBoolean(keyExportToCalendar, resources.getBoolean(R.bool.preferenceSchedulerExportToCalendar));
        }
    }

    @Override
    public int getCalendarId() {
        return calendarId;
    }
}
