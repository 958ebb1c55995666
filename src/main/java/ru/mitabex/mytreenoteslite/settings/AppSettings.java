/*
 * Combines the settings interfaces into the single type through which the backup scheduler and the
 * note adapter read settings.
 */
package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.TreeListItem;

public interface AppSettings extends
        TreeListItem,
        ArchiveSettings,
        ColorSettings,
        EditSettings,
        ListSizeSettings,
        ListViewSettings,
        SchedulerSettings,
        SecuritySettings,
        ArchivePreferences2 {}
