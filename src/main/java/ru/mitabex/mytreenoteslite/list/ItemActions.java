package ru.mitabex.mytreenoteslite.list;

/**
 * Each method receives list positions; onItemMoved gets the start and target of one move.
 */
public interface ItemActions {
    void onItemMoved(int startPosition, int targetPosition);
    void onItemSwiped(int position);
    void onItemLongPressed(int position);
    void onItemOpened(int position);
    void onItemToggled(int position);
    void onItemCopied(int position);
}
