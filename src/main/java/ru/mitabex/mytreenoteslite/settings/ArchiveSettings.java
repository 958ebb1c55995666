package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.ListPanel;

/**
 * The archive settings of ListPanel.
 */
public interface ArchiveSettings extends ListPanel { }
