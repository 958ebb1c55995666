package ru.mitabex.mytreenoteslite.settings;

/**
 * The toolbar flags, known to AppSettings under the backup names of ArchivePreferences2.
 */
public interface ToolbarSettings extends ArchivePreferences2 { }
