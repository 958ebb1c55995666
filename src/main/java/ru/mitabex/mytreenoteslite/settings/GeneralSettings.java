package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.TreeItem;

/**
 * Reuses TreeItem's methods; GeneralPreferences maps the theme, folder mode and other flags onto
 * them.
 */
public interface GeneralSettings extends TreeItem {

}
