/*
 * Holds the two toolbar flags from shared preferences, read on construction and on each clear(),
 * with resource booleans as defaults when a key is absent.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.mitabex.mytreenoteslite.R;

/**
 * Reads the two toolbar flags.
 */
public class ToolbarPreferences implements ToolbarSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private boolean bigToolbarIcon;
    private boolean toolbarPosition;

    public ToolbarPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        // Loads the values immediately, so the getters are valid as soon as the object exists.
        clear();
    }

    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyBigToolbarIcon = "pref_key_toolbar_big_icon";
        bigToolbarIcon = preferences.getBoolean(keyBigToolbarIcon,
                resources.getBoolean(R.bool.preferenceToolbarBigIcon));

        String keyToolbarPosition = "pref_key_toolbar_position";
        // getBoolean throws ClassCastException if the key holds a non-boolean. Nothing here
        // catches it, so it propagates out of clear() and the constructor.
        toolbarPosition = preferences.getBoolean(keyToolbarPosition,
                resources.getBoolean(R.bool.preferenceToolbarPosition));
    }

    @Override
    public boolean isLargeIcons() {
        // Returns the pref_key_toolbar_big_icon flag.
        return bigToolbarIcon;
    }

    @Override
    public boolean isToolbarAtBottom() {
        // Returns the pref_key_toolbar_position flag.
        return toolbarPosition;
    }
}
