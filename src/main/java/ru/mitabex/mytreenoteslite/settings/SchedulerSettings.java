/*
 * Scheduler options exposed to callers: the selected calendar id, plus clear() to re-read them.
 */
package ru.mitabex.mytreenoteslite.settings;

public interface SchedulerSettings {
    void clear();

    int getCalendarId();

}
