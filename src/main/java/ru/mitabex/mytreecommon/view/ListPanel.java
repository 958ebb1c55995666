package ru.mitabex.mytreecommon.view;

/**
 * A list panel with a title, an active state and a settable position.
 */
public interface ListPanel {

    boolean isEnabled();
    String getTitle();
    boolean isActive() ;
    void setPosition(int pos) ;
    int getPosition() ;
    void clear();

}
