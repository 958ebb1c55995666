/*
 * A single facade over all the settings groups, which share the app's default SharedPreferences.
 * The constructor builds each group, and each group loads its own values as it is built. The
 * getters and setters forward to the group that owns each option, and reload() asks every group to
 * re-read storage.
 */
package ru.mitabex.mytreenoteslite.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore implements AppSettings {
    /**
     * The one preferences instance handed to every group, so they all read and write the same
     * default file.
     */
    private final SharedPreferences preferences;
    private final ListViewSettings listViewSettings;
    private final ListSizeSettings listSettings;
    private final ColorSettings colorSettings;
    private final ToolbarSettings toolbarSettings;
    private final ArchiveSettings backupSettings;
    private final GeneralSettings settingsSettings;
    private final SecuritySettings securitySettings;
    private final SchedulerSettings schedulerSettings;
    private final EditSettings editSettings;

    public SettingsStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each group's constructor reads its keys immediately; only the colors depend on
        // construction order.
        this.securitySettings = new SecurityPreferences(context, preferences);
        this.listSettings = new ListSizePreferences(context, preferences);
        this.settingsSettings = new GeneralPreferences(context, preferences);
        this.listViewSettings = new ListViewPreferences(context, preferences);
        this.editSettings = new EditPreferences(context, preferences);
        this.toolbarSettings = new ToolbarPreferences(context, preferences);
        this.schedulerSettings = new SchedulerPreferences(context, preferences);
        this.backupSettings = new ArchivePreferences(context, preferences);
        // Must stay after settingsSettings is built: ColorPreferences reads its isLightTheme()
        // during construction, so a null here would throw.
        this.colorSettings = new ColorPreferences(context, settingsSettings);
    }

    @Override
    public void reload() {
        securitySettings.clear();
        listSettings.clear();
        settingsSettings.clear();
        listViewSettings.clear();
        editSettings.clear();
        toolbarSettings.clear();
        schedulerSettings.clear();
        backupSettings.clear();
        // Must run after settingsSettings.clear(). The palette is picked from the theme flag that
        // call just re-read; moved earlier, it would keep the old theme's colors.
        colorSettings.reload();
    }

    @Override
    public void clear() {
        // Only re-reads storage; it does not erase any stored preference.
        reload();
    }

    @Override
    public int getTitleMaxLines() {
        // This getter and those below forward to the owning group and return the value cached at
        // that group's last clear(), not the live preference.
        return listViewSettings.getTitleMaxLines();
    }

    @Override
    public int getTitleFontSize() {
        return listViewSettings.getTitleFontSize();
    }

    @Override
    public int getValueMaxLines() {
        return listViewSettings.getValueMaxLines();
    }

    @Override
    public int getValueFontSize() {
        return listViewSettings.getValueFontSize();
    }

    @Override
    public String getNewNotePosition() {
        return listViewSettings.getNewNotePosition();
    }

    @Override
    public boolean isOpenOneClick() {
        return listViewSettings.isOpenOneClick();
    }

    @Override
    public boolean isAlternatingColors() {
        return listViewSettings.isAlternatingColors();
    }

    @Override
    public boolean isShowPath() {
        return listViewSettings.isShowPath();
    }

    @Override
    public int getBigFontSize() {
        // These sizes are fixed constants in ListSizePreferences, not user choices.
        return listSettings.getBigFontSize();
    }

    @Override
    public int getSmallFontSize() {
        return listSettings.getSmallFontSize();
    }

    @Override
    public int getDateFontSize() {
        return listSettings.getDateFontSize();
    }

    @Override
    public boolean isMonospaceFont() {
        return listSettings.isMonospaceFont();
    }

    @Override
    public int getAlternatingColor1() {
        return colorSettings.getAlternatingColor1();
    }

    @Override
    public int getAlternatingColor2() {
        // Example: with alternating colors off, both getters return alternatingColor1, so the two
        // alternating colors are identical.
        return isAlternatingColors() ? colorSettings.getAlternatingColor2() : colorSettings.getAlternatingColor1();
    }

    @Override
    public int getNoteTextColor() {
        return colorSettings.getNoteTextColor();
    }

    @Override
    public int getSecondaryTextColor() {
        return colorSettings.getSecondaryTextColor();
    }

    @Override
    public int getTertiaryTextColor() {
        return colorSettings.getTertiaryTextColor();
    }

    @Override
    public int getSelectedColor() {
        return colorSettings.getSelectedColor();
    }

    @Override
    public int getCopyColor() {
        return colorSettings.getCopyColor();
    }

    @Override
    public int getTransparentColor() {
        return colorSettings.getTransparentColor();
    }

    @Override
    public boolean isLargeIcons() {
        return toolbarSettings.isLargeIcons();
    }

    @Override
    public boolean isToolbarAtBottom() {
        return toolbarSettings.isToolbarAtBottom();
    }

    @Override
    public void setArchiveLocation(int position) {
        // Writes through to storage in ArchivePreferences; the other archive values have no
        // setter.
        backupSettings.setArchiveLocation(position);
    }

    @Override
    public int getArchiveLocation() {
        // A parsed list value, or 2 if the chosen string does not parse.
        return backupSettings.getArchiveLocation();
    }

    @Override
    public String getCustomPath() {
        return backupSettings.getCustomPath();
    }

    @Override
    public boolean isArchiveDailyEnabled() {
        return backupSettings.isArchiveDailyEnabled();
    }

    @Override
    public boolean isArchiveBeginDayEnabled() {
        return backupSettings.isArchiveBeginDayEnabled();
    }

    @Override
    public boolean isLightTheme() {
        // Reflects the last clear(). Colors follow a theme change only after reload().
        return settingsSettings.isLightTheme();
    }

    @Override
    public boolean isFolderMode() {
        // True when pref_key_folder_mode holds "0".
        return settingsSettings.isFolderMode();
    }

    @Override
    public boolean isClassicFoldersEnabled() {
        // GeneralPreferences always sets this to true.
        return settingsSettings.isClassicFoldersEnabled();
    }

    @Override
    public boolean isConfirmExit() {
        return settingsSettings.isConfirmExit();
    }

    @Override
    public int getActionLinkNote() {
        // Parsed from a validated list string, or 0 if that string does not parse.
        return settingsSettings.getActionLinkNote();
    }

    @Override
    public boolean isCapSentences() {
        return editSettings.isCapSentences();
    }

    @Override
    public boolean isCursorAtStart() {
        return editSettings.isCursorAtStart();
    }

    @Override
    public boolean isReadMode() {
        return editSettings.isReadMode();
    }

    @Override
    public boolean isSaveWithoutConfirmation() {
        return editSettings.isSaveWithoutConfirmation();
    }

    @Override
    public int getCalendarId() {
        return schedulerSettings.getCalendarId();
    }

    @Override
    public void setBaseProtected(boolean protectBase) {
        // Each security setter persists the value immediately and skips unchanged values.
        securitySettings.setBaseProtected(protectBase);
    }

    @Override
    public void setLockTime(int lockTime) {
        securitySettings.setLockTime(lockTime);
    }

    @Override
    public void setPasswordEnabled(boolean passwordEnabled) {
        securitySettings.setPasswordEnabled(passwordEnabled);
    }

    @Override
    public int getLockTime() {
        return securitySettings.getLockTime();
    }

}
