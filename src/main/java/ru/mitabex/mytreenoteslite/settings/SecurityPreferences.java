/*
 * Keeps the two security flags and the lock time from shared preferences in fields, and writes
 * changes back through its setters. clear() re-reads all three from storage. Each setter updates
 * the field and stores the value only when it differs, using apply().
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.mitabex.mytreenoteslite.R;

public class SecurityPreferences implements SecuritySettings {
    private final Context context;
    private final SharedPreferences preferences;

    private boolean protectBase;
    private boolean passwordEnabled;
    /**
     * Stored as a string, so setLockTime writes String.valueOf and clear() parses it back. A
     * non-numeric stored value becomes 20.
     */
    private int lockTime;

    public SecurityPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        clear();
    }

    @Override
    public void clear() {
        Resources resources = context.getResources();

        String keyBaseProtect = "pref_key_base_protect";
        protectBase = preferences.getBoolean(keyBaseProtect, resources.getBoolean(R.bool.preferenceSecurityBaseProtect));

        String keyPasswordEnable = "pref_key_password";
        passwordEnabled = preferences.getBoolean(keyPasswordEnable, resources.getBoolean(R.bool.preferenceSecurityPassword));

        String keyLockTime = "pref_key_lock_time";
        try {
            String lockTimeString = preferences.getString(keyLockTime, resources.getString(R.string.preferenceSecurityLockTime));
            lockTime = Integer.parseInt(lockTimeString);
        } catch (NumberFormatException e) {
            lockTime = 20;
        }
    }

    @Override
    public void setBaseProtected(boolean protectBase) {
        // Comparing first avoids an editor write when nothing changed.
        if (this.protectBase != protectBase) {
            this.protectBase = protectBase;
            // apply() updates the in-memory preference map at once and writes to disk in the
            // background, so a clear() that follows reads the new value.
            preferences.edit().putBoolean("pref_key_base_protect", protectBase).apply();
        }
    }

    @Override
    public void setLockTime(int lockTime) {
        if (this.lockTime != lockTime) {
            this.lockTime = lockTime;
            preferences.edit().putString("pref_key_lock_time", String.valueOf(lockTime)).apply();
        }
    }

    @Override
    public void setPasswordEnabled(boolean passwordEnabled) {
        if (this.passwordEnabled != passwordEnabled) {
            this.passwordEnabled = passwordEnabled;
            preferences.edit().putBoolean("pref_key_password", passwordEnabled).apply();
        }
    }

    @Override
    public int getLockTime() {
        return lockTime;
    }

}
