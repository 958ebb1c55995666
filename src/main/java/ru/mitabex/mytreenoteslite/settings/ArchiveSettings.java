package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.ListPanel;

/**
 * Reuses ListPanel's methods; getTitle returns the custom archive path.
 */
public interface ArchiveSettings extends ListPanel { }
