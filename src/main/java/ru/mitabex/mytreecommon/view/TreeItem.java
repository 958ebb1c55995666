package ru.mitabex.mytreecommon.view;

/**
 * The general settings that the common code reads.
 */
public interface TreeItem {

    boolean isFolderMode();
    boolean isLightTheme();
    boolean isConfirmExit();
    boolean isClassicFoldersEnabled();
    int getActionLinkNote();

    public void clear();

}
