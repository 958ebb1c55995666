package ru.mitabex.mytreenoteslite.settings;

/**
 * The toolbar flags plus a reset, merged into AppSettings.
 */
public interface ArchivePreferences2 {
	void clear();

	boolean isLargeIcons();

	boolean isToolbarAtBottom();
}
