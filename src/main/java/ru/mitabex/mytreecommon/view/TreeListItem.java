/*
 * Joins the archive settings and the general settings into one type with a single clear method.
 */
package ru.mitabex.mytreecommon.view;

public interface TreeListItem extends ListPanel, TreeItem {

    @Override
    void clear();

}
