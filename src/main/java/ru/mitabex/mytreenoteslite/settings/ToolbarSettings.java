package ru.mitabex.mytreenoteslite.settings;

/**
 * The toolbar flags, as ArchivePreferences2 declares them.
 */
public interface ToolbarSettings extends ArchivePreferences2 { }
