package ru.mitabex.mytreenoteslite.settings;

import ru.mitabex.mytreecommon.view.TreeItem;

/**
 * The general settings of TreeItem.
 */
public interface GeneralSettings extends TreeItem {

}
