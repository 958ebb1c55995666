/*
 * Settable base protection, password flag and lock time, with clear() to re-read them.
 */
package ru.mitabex.mytreenoteslite.settings;

public interface SecuritySettings {
    void clear();

    void setBaseProtected(boolean protectBase);
    void setLockTime(int lockTime);
    void setPasswordEnabled(boolean passwordEnabled);

    int getLockTime();
}
