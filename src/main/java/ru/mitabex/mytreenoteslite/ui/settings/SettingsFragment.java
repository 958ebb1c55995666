/*
 * Builds the settings list from R.xml.preferences and keeps each entry's enabled state and summary
 * in step with the stored SharedPreferences values. updateSummaries recomputes them all on start
 * and after security or archive-location changes. onSharedPreferenceChanged is registered only
 * between onResume and onPause; it refreshes the entry for the changed key and then reloads the
 * app's settings storage. The archive location drives both the path summary and
 * updateArchivesPath, which normalizes a custom path, creates it when missing and retitles the
 * entry by whether it is a writable directory. Ticking database protection opens the password
 * dialog, and losing the password clears that tick.
 */
package ru.mitabex.mytreenoteslite.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

import ru.mitabex.mytreecommon.util.DateConverter;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;

/**
 * Фрагмент с настройками приложения
 */

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both fields refer to the same "pref_key_base_protect" entry; this one is typed as a checkbox
     * so it can be unchecked directly.
     */
    private CheckBoxPreference baseProtectCheckBox;
    private Preference baseProtectPreference;
    private Preference passwordPreference;
    private Preference lockTimePreference;
    private Preference cursorPositionPreference;
    private ListPreference titleMaxLinesPreference;
    private ListPreference valueMaxLinesPreference;
    private ListPreference themePreference;
    private ListPreference actionLinkPreference;
    private ListPreference archivesLocationPreference;
    private Preference newNotePositionPreference;
    private EditTextPreference archivesPathPreference;
    /**
     * Fallback for the custom archive path. It is set in onCreate before updateArchivesPath first
     * needs it.
     */
    private String defaultArchivesPath;
    private Preference permissionsPreference;
    private Resources resources;

    /**
     * Matched in onActivityResult to recognise a return from the system app-details screen opened
     * by the permissions entry.
     */
    private final int requestCode = 10;

    /**
     * Parses the stored string and falls back to the default when it is not a number. For example,
     * a stored "3" formats the template with 3, while "x" uses the parsed default. The default
     * itself must be numeric, or the second parse throws.
     */
    private String readMaxLines(String prefListViewMaxLinesKey, String listViewMaxLinesDefault) {
        String valueStr = getPreferenceManager().getSharedPreferences().getString(prefListViewMaxLinesKey,
                listViewMaxLinesDefault);
        int value;
        try {
            value = Integer.parseInt(valueStr);
        } catch (Exception ex) {
            value = Integer.parseInt(listViewMaxLinesDefault);
        }
        return String.format(getResources().getString(R.string.maximum_number_of_rows),
                value);
    }

    /**
     * The database-protection entry can be changed only while no secret is set; the password and
     * lock-time entries only while one is.
     */
    private void updateSummaries() {
        baseProtectPreference.setEnabled(MainApplication.getSecret() == null);
        passwordPreference.setEnabled(MainApplication.getSecret() != null);
        lockTimePreference.setEnabled(MainApplication.getSecret() != null);
        try {
            // The custom path is editable only when the location value is "4". Any exception while
            // reading it disables the entry.
            archivesPathPreference.setEnabled(
                    getPreferenceManager().getSharedPreferences().getString("pref_key_archives_location",
                            resources.getString(R.string.preferenceArchivesLocation)
                    ).equals("4")
            );
        } catch (Exception ex) {
            archivesPathPreference.setEnabled(false);
        }
        baseProtectPreference.setSummary(getBaseProtectSummary());
        passwordPreference.setSummary(getPasswordSummary());
        lockTimePreference.setSummary(getLockTimeSummary());
        cursorPositionPreference.setSummary(getCursorPositionSummary());
        titleMaxLinesPreference.setSummary(readMaxLines("pref_key_listview_title_maxlines",
                resources.getString(R.string.preferenceListViewTitleMaxLines)));
        valueMaxLinesPreference.setSummary(readMaxLines("pref_key_listview_value_maxlines",
                resources.getString(R.string.preferenceListViewValueMaxLines)));
        themePreference.setSummary(getThemeSummary());
        actionLinkPreference.setSummary(getActionLinkSummary());
        archivesLocationPreference.setSummary(getArchivesTimeSummary());
        newNotePositionPreference.setSummary(getNewNotePositionSummary());
        archivesPathPreference.setSummary(getArchivesPathSummary());
        // The summary names the storage permission when it is granted, and otherwise says that no
        // permissions are granted.
        permissionsPreference.setSummary(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ?
                R.string.word_storage : R.string.text_no_permissions_granted);
    }

    /**
     * Chooses between two fixed summaries by the stored flag, with the default taken from
     * resources.
     */
    private String getBaseProtectSummary() {
        return getPreferenceManager().getSharedPreferences().getBoolean("pref_key_base_protect",
                resources.getBoolean(R.bool.preferenceSecurityBaseProtect)) ?
            getResources().getString(R.string.pref_summary_base_protect_2) :
            getResources().getString(R.string.pref_summary_base_protect);
    }

    private String getPasswordSummary() {
        return getPreferenceManager().getSharedPreferences().getBoolean("pref_key_password",
            resources.getBoolean(R.bool.preferenceSecurityPassword)) ?
            getResources().getString(R.string.pref_summary_password_2) :
            getResources().getString(R.string.pref_summary_password);
    }

    /**
     * A null value becomes "20". An empty value or "0" is shown as sessionTimeout / storedInt. For
     * example, a stored "15" formats the template with 15, and a non-numeric value formats it with
     * 0.
     */
    private String getLockTimeSummary() {
        String result = getPreferenceManager().getSharedPreferences().getString("pref_key_lock_time",
                resources.getString(R.string.preferenceSecurityLockTime));
        if (result == null) result = "20";
        if (result.length() == 0 || result.equals("0"))
            result = String.valueOf(NoteUtils.sessionTimeout / NoteUtils.storedInt);
        try {
            result = String.format(getResources().getString(R.string.pref_summary_lock_time_2),
                    Integer.parseInt(result));
        } catch (Exception ex) {
            result = String.format(getResources().getString(R.string.pref_summary_lock_time_2), 0);
        }
        return result;
    }

    /**
     * "TOP", "AFTER" and "BOTTOM" map to array indexes 0, 1 and 2. A null or unknown key falls
     * through to index 2.
     */
    private String getNewNotePositionSummary() {
        String[] newNotePositionName = getResources().getStringArray(R.array.newNotePositionNames);
        String newNotePositionKey = getPreferenceManager().getSharedPreferences().getString("pref_key_new_note_position",
                resources.getString(R.string.preferenceListViewNewNotePosition));
        String newNotePositionSummary;
        if (newNotePositionKey == null) newNotePositionKey = "BOTTOM";
        switch (newNotePositionKey) {
            case "TOP" : newNotePositionSummary = newNotePositionName[0]; break;
            case "AFTER" : newNotePositionSummary = newNotePositionName[1]; break;
            case "BOTTOM" : default : newNotePositionSummary = newNotePositionName[2]; break;
        }
        return newNotePositionSummary;
    }

    /**
     * Only "0" selects the first name; every other stored value selects the second.
     */
    private String getCursorPositionSummary() {
        String[] cursorPositionName = getResources().getStringArray(R.array.cursorPositionNames);
        String cursorPositionKey = getPreferenceManager().getSharedPreferences().getString("pref_key_cursor_position",
                resources.getString(R.string.preferenceEditCursorPosition));
        String cursorPositionSummary;
        if (cursorPositionKey == null) cursorPositionKey = "0";
        if (cursorPositionKey.equals("0"))
            cursorPositionSummary = cursorPositionName[0];
        else
            cursorPositionSummary = cursorPositionName[1];
        return cursorPositionSummary;
    }

    /**
     * A missing value, or one with no matching entry, is reset to "0" before the entry text is
     * read.
     */
    private String getThemeSummary() {
        if (themePreference.getValue() == null || themePreference.getEntry() == null)
            themePreference.setValue("0");
        return String.format(getResources().getString(R.string.pref_summary_theme_selected),
                themePreference.getEntry());
    }

    /**
     * Same reset pattern as the theme, with the default value taken from resources.
     */
    private String getActionLinkSummary() {
        if (actionLinkPreference.getValue() == null || actionLinkPreference.getEntry() == null)
            actionLinkPreference.setValue(resources.getString(R.string.preferenceActionLinkNote));
        return getResources().getString(R.string.word_action).toString() + ": " +
                actionLinkPreference.getEntry().toString();
    }

    /**
     * Shows the location name plus, when an archive time is known, the date and time of the later
     * of the two stored timestamps.
     */
    private String getArchivesTimeSummary() {
        if (archivesLocationPreference.getValue() == null || archivesLocationPreference.getEntry() == null)
            archivesLocationPreference.setValue("2");
        long beginDay = getPreferenceManager().getSharedPreferences().getLong("pref_key_archives_time_begin_day",
                0L);
        long daily = getPreferenceManager().getSharedPreferences().getLong("pref_key_archives_time_daily", 0L);
        // Keeps the larger timestamp. For example, begin-day 0 and daily 5000 gives 5000; if both
        // are 0, no time text is appended.
        if (beginDay <= daily) beginDay = daily;
        String lastChange = "";
        if (beginDay > 0) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            lastChange = getResources().getString(R.string.text_latest_file_created,
                            dateFormat.format(DateConverter.toDate(beginDay)),
                            timeFormat.format(DateConverter.toDate(beginDay))
                            );
        }
        return archivesLocationPreference.getEntry().toString() + lastChange;
    }

    /**
     * "1" builds a device-specific folder name under the MyTreeNotes folder. "2" and "3" use the
     * storage helper paths, and "4" uses the stored custom path. A null location makes the switch
     * throw, which the catch turns into an empty summary.
     */
    private String getArchivesPathSummary() {
        String summary = "";
        try {
            String location = getPreferenceManager().getSharedPreferences().getString("pref_key_archives_location",
                    resources.getString(R.string.preferenceArchivesLocation));
            switch (location) {
                case "1" :
                    summary = Build.BRAND + "_" + Build.MODEL + "_" +  Build.SERIAL;
                    summary = File.separator + "MyTreeNotes" + File.separator + summary;
                    break;
                case "2" :
                    summary = StoragePaths.getDefaultArchivesPath();
                    break;
                case "3" :
                    summary = StoragePaths.getAlternateArchivesPath();
                    break;
                case "4" :
                    summary = getPreferenceManager().getSharedPreferences().getString("pref_key_archives_path_custom", defaultArchivesPath);
                    break;
                default :
                    summary = "";
                    break;
            }
        } catch (Exception ex) {
            // Ошибку игнорируем, путь не показываем
            summary = "";
        }
        return summary;
    }

    /**
     * Location "1" skips every check, so found stays true and the title shows the normal path
     * label. A null location is treated as "2". Any value outside "1" to "4" is reported as not
     * found.
     */
    private void updateArchivesPath() {
        String location = getPreferenceManager().getSharedPreferences().getString("pref_key_archives_location",
                resources.getString(R.string.preferenceArchivesLocation));
        if (location == null) location = "2";
        boolean found = true;
        String path = "";
        // Свой путь при отсутствии создаётся вместе с родительскими папками.
        // Если папки нет или нет прав записи, путь считается не найденным
        if (!location.equals("1")) {
            switch (location) {
                case "2" :
                    path = StoragePaths.getDefaultArchivesPath();
                    break;
                case "3" :
                    path = StoragePaths.getAlternateArchivesPath();
                    break;
                case "4" :
                    path = getPreferenceManager().getSharedPreferences().getString("pref_key_archives_path_custom", defaultArchivesPath);
                    if (path == null) path = "";
                    // Ensures one leading separator and strips trailing ones. For example,
                    // "Backups/" becomes "/Backups", while "/" is stripped to "" and replaced by
                    // the default path below.
                    if (!path.isEmpty()) {
                        if (path.charAt(0) != File.separatorChar)
                            path = File.separator + path;
                        while (path.length() > 0 && path.charAt(path.length() - 1) == File.separatorChar)
                            path = path.substring(0, path.length() - 1);
                    }
                    if (path.isEmpty()) path = defaultArchivesPath;
                    // Saving the normalized path can trigger the change listener for this key,
                    // which calls this method again. By then the path is already normalized, so
                    // nothing changes on the second pass.
                    archivesPathPreference.setText(path);
                    getPreferenceManager().getSharedPreferences().edit().
                            putString("pref_key_archives_path_custom", path).apply();
                    File folder = new File(path);
                    // mkdirs also creates missing parent folders; if creation fails, the path is
                    // reported as not found.
                    if (!folder.exists()) {
                        found = folder.mkdirs();
                    } else {
                        found = true;
                    }
                    break;
                default :
                    found = false;
                    break;
            }
            // Even an existing or newly created folder must be a writable directory to count as
            // found; any exception counts as not found.
            if (found) {
                try {
                    File root = new File(path);
                    found = root.exists() && root.canWrite() && root.isDirectory();
                } catch (Exception ex) {
                    found = false;
                }
            }
        }
        if (found)
            archivesPathPreference.setTitle(getResources().getString(R.string.text_path) + ":");
        else
            archivesPathPreference.setTitle(R.string.text_path_not_found);
    }

    /*
     * После возврата из настроек приложения заново проверяем путь для архивов
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the app-details screen rechecks the path, because permissions may
        // have changed there.
        if (requestCode == this.requestCode) {
            updateArchivesPath();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Cached once here so the summary helpers can read defaults without calling into the
        // activity again.
        resources = getActivity().getResources();
        baseProtectCheckBox = (CheckBoxPreference) findPreference("pref_key_base_protect");
        baseProtectPreference = findPreference("pref_key_base_protect");
        passwordPreference = findPreference("pref_key_password");
        lockTimePreference = findPreference("pref_key_lock_time");
        cursorPositionPreference = findPreference("pref_key_cursor_position");
        titleMaxLinesPreference = (ListPreference) findPreference("pref_key_listview_title_maxlines");
        valueMaxLinesPreference = (ListPreference) findPreference("pref_key_listview_value_maxlines");
        themePreference = (ListPreference) findPreference("pref_key_theme");
        actionLinkPreference = (ListPreference) findPreference("pref_key_action_link_note");
        archivesLocationPreference = (ListPreference) findPreference("pref_key_archives_location");
        newNotePositionPreference = findPreference("pref_key_new_note_position");
        permissionsPreference = findPreference("pref_key_app_permissions");
        // On API 23 and above the entry opens this app's system details screen; below 23 it is
        // removed from the general category.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionsPreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            startActivityForResult(intent, requestCode);
                            // Returning false leaves the click to the default preference handling
                            // after the intent is started.
                            return false;
                        }
                    }
            );
        } else {
            PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_general_settings");
            pc.removePreference(permissionsPreference);
        }
        // Must be set before updateArchivesPath, which falls back to it when the custom path is
        // empty.
        defaultArchivesPath = StoragePaths.getDefaultArchivesPath();
        archivesPathPreference = (EditTextPreference) findPreference("pref_key_archives_path_custom");
        updateArchivesPath();
        archivesPathPreference.setDefaultValue(defaultArchivesPath);

        // This local shadows the field of the same name and casts the entry so its EditText can be
        // reached.
        EditTextPreference lockTimePreference = (EditTextPreference) findPreference("pref_key_lock_time");
        lockTimePreference.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    EditText editText = editTextPreference.getEditText();
                    try {
                        // A stored "0" is shown in the editor as the effective timeout,
                        // sessionTimeout / storedInt, and non-numeric text is replaced by "0". All
                        // text is then selected, so typing replaces it.
                        if (editText.getText().toString().length() > 0 && Integer.parseInt(editText.getText().toString()) == 0)
                            editText.setText(String.valueOf(NoteUtils.sessionTimeout / NoteUtils.storedInt));
                    } catch (Exception ex) {
                        editText.setText("0");
                    }
                    editTextPreference.getEditText().selectAll();
                    return true;
                }
            }
        );

    }

    @Override
    public void onPause() {
        // The listener is active only between onResume and onPause, so changes made while this
        // screen is paused are not handled here.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Turning protection on opens the password dialog so a password can be set. Turning it off
        // unchecks the box only if it is still checked, which avoids a redundant change.
        if (key.equals("pref_key_base_protect")) {
            boolean baseProtect = sharedPreferences.getBoolean("pref_key_base_protect",
                    resources.getBoolean(R.bool.preferenceSecurityBaseProtect));
            if (baseProtect) {
                PreferenceChangePassword pcp = (PreferenceChangePassword) findPreference("pref_key_password");
                pcp.showDialog(null);
            } else {
                if (baseProtectCheckBox.isChecked())
                    baseProtectCheckBox.setChecked(false);
            }
            updateSummaries();
        }
        // A cleared password flag unchecks database protection; if that changes the stored value,
        // this listener runs again for "pref_key_base_protect".
        if (key.equals("pref_key_password")) {
            boolean hasPassword = sharedPreferences.getBoolean("pref_key_password",
                    resources.getBoolean(R.bool.preferenceSecurityPassword));
            if (hasPassword) {
                passwordPreference.setSummary(getResources().getString(R.string.pref_summary_password_2));
            } else {
                // Пароль не задан — снимаем защиту базы
                baseProtectCheckBox.setChecked(false);
            }
            updateSummaries();
        }
        if (key.equals("pref_key_lock_time")) {
            lockTimePreference.setSummary(getLockTimeSummary());
            updateSummaries();
        }
        if (key.equals("pref_key_new_note_position")) {
            newNotePositionPreference.setSummary(getNewNotePositionSummary());
        }
        if (key.equals("pref_key_cursor_position")) {
            cursorPositionPreference.setSummary(getCursorPositionSummary());
        }
        // Recreating the activity reapplies the theme; FragmentPreferences keeps its original
        // values through its saved state.
        if (key.equals("pref_key_theme")) {
            getActivity().recreate();
        }
        if (key.equals("pref_key_action_link_note")) {
            actionLinkPreference.setSummary(getActionLinkSummary());
        }
        if (key.equals("pref_key_listview_title_maxlines")) {
            String titleMaxLines = readMaxLines("pref_key_listview_title_maxlines",
                    resources.getString(R.string.preferenceListViewTitleMaxLines));
            titleMaxLinesPreference.setSummary(titleMaxLines);
        }
        if (key.equals("pref_key_listview_value_maxlines")) {
            String valueMaxLines = readMaxLines("pref_key_listview_value_maxlines",
                    resources.getString(R.string.preferenceListViewValueMaxLines));
            valueMaxLinesPreference.setSummary(valueMaxLines);
        }
        // Changing the location resets both archive timestamps to 0. The later updateSummaries
        // call then shows the location name without the previous file's time, and the path is
        // rechecked for the new location.
        if (key.equals("pref_key_archives_location")) {
            archivesLocationPreference.setSummary(getArchivesTimeSummary());
            sharedPreferences.edit().putLong("pref_key_archives_time_begin_day", 0L).apply();
            sharedPreferences.edit().putLong("pref_key_archives_time_daily", 0L).apply();
            updateArchivesPath();
            updateSummaries();
        }
        if(key.equals("pref_key_archives_path_custom")) {
            updateArchivesPath();
            archivesPathPreference.setSummary(getArchivesPathSummary());
        }
        // Runs for every key, including ones not handled above, so the app's settings object picks
        // up the new values.
        MainApplication.getStorage().reload();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputed on every start, because values may have changed while the listener was
        // unregistered.
        updateSummaries();
    }

}
