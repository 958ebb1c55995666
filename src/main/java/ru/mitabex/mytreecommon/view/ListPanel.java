package ru.mitabex.mytreecommon.view;

/**
 * The archive settings: when and where backups are written.
 */
public interface ListPanel {

    boolean isArchiveBeginDayEnabled();
    String getCustomPath();
    boolean isArchiveDailyEnabled() ;
    void setArchiveLocation(int pos) ;
    int getArchiveLocation() ;
    void clear();

}
