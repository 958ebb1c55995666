package ru.mitabex.mytreecommon.view;

/**
 * An entry in a tree view with depth, leaf and expansion state.
 */
public interface TreeItem {

    boolean isLeaf();
    boolean isExpanded();
    boolean isVisible();
    boolean isSelectable();
    int getDepth();

    public void clear();

}
