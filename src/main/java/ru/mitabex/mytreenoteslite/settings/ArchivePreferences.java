/*
 * Loads four archive options from shared preferences into fields when built and on each clear(),
 * then serves them from those fields. The location is stored as a string and is checked against
 * the allowed values array before it is parsed to an int, so a value outside the list falls back
 * to the resource default.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Arrays;

import ru.mitabex.mytreenoteslite.R;

/**
 * Archive settings cached from preferences; setArchiveLocation writes through, and the rest are
 * read-only.
 */
public class ArchivePreferences implements ArchiveSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private int archivesLocation;
    private String customPath;
    private boolean daily;
    private boolean beginDay;

    public ArchivePreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyArchivesLocation = "pref_key_archives_location";
        try {
            String location = preferences.getString(keyArchivesLocation, resources.getString(R.string.preferenceArchivesLocation));
            // Example: a stored string missing from listArchivesLocationValues is swapped for the
            // resource default, so only a listed value or the default reaches parseInt.
            if (!Arrays.asList(resources.getStringArray(R.array.listArchivesLocationValues)).contains(location)) {
                location = resources.getString(R.string.preferenceArchivesLocation);
            }
            archivesLocation = Integer.parseInt(location);
        } catch (NumberFormatException e) {
            // Reached only if the chosen string, default included, does not parse as an int.
            archivesLocation = 2;
        }

        String keyCustomPath = "pref_key_archives_path_custom";
        customPath = preferences.getString(keyCustomPath, "");

        String keyDaily = "pref_key_archives_daily";
        daily = preferences.getBoolean(keyDaily, resources.getBoolean(R.bool.preferenceArchivesDaily));

        String keyBeginDay = "pref_key_archives_begin_day";
        beginDay = preferences.getBoolean(keyBeginDay, resources.getBoolean(R.bool.preferenceArchivesBeginDay));
    }

    @Override
    public void setArchiveLocation(int position) {
        // Skipping an equal value avoids a needless write. The location is stored as a string so
        // that clear() can read it back with getString.
        if (this.archivesLocation != position) {
            this.archivesLocation = position;
            preferences.edit().putString("pref_key_archives_location", String.valueOf(position)).apply();
        }
    }

    @Override
    public int getArchiveLocation() {
        return archivesLocation;
    }

    @Override
    public String getCustomPath() {
        return customPath;
    }

    @Override
    public boolean isArchiveDailyEnabled() {
        return daily;
    }

    @Override
    public boolean isArchiveBeginDayEnabled() {
        return beginDay;
    }
}
