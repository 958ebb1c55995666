/*
 * Position-based callbacks for list rows: moving, binding, icon taps, opening, toggling and plain
 * clicks.
 */
package ru.mitabex.mytreenoteslite.list;

public interface ItemActions {
    void onItemMoved(int startPosition, int targetPosition);
    void onCurrentItemBound(int position);
    void onIconClicked(int position);
    void onItemOpened(int position);
    void onItemToggled(int position);
    void onItemClicked(int position);
}
