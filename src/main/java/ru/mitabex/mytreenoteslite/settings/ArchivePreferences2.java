package ru.mitabex.mytreenoteslite.settings;

/**
 * Backup schedule flags plus a reset, merged into AppSettings.
 */
public interface ArchivePreferences2 {
	void clear();

	boolean isDailyBackupEnabled();

	boolean isWeeklyBackupEnabled();
}
