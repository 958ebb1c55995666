package ru.mitabex.mytreecommon.view;

/**
 * Both a list panel and a tree item, with one clear for both.
 */
public interface TreeListItem extends ListPanel, TreeItem {

    @Override
    void clear();

    // Settings read through MyTreeApp.getSettings(): isExpanded is the light-theme flag.
    default boolean isLightTheme() { return isExpanded(); }

    default boolean isAutoFolderEnabled() { return isSelectable(); }

}
