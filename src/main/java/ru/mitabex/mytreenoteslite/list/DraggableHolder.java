/*
 * Row hooks that NoteTouchCallback calls when a touch gesture picks a row up and when it is
 * released.
 */
package ru.mitabex.mytreenoteslite.list;

public interface DraggableHolder {
    void onItemClear();
    void onItemSelected();
}
