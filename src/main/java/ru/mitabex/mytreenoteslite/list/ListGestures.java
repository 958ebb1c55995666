package ru.mitabex.mytreenoteslite.list;

/**
 * Receives gestures from NoteTouchCallback; isRootFolder decides whether moves touching position
 * 0 are allowed.
 */
public interface ListGestures {
    void removeItem(int position);
    void moveItem(int from, int to);
    boolean isRootFolder();
}
