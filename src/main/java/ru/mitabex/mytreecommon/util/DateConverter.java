package ru.mitabex.mytreecommon.util;

import java.util.Calendar;
import java.util.Date;

public final class DateConverter {

    // Rows of getReminderDates: the occurrence now due and the one after it
    public static final int ROW_CURRENT = 0;
    public static final int ROW_NEXT = 1;
    public static final int COLUMN_DATE = 0;

    // getReminderState: the current occurrence is marked done
    public static final int STATE_DONE = 5;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateConverter() {
    }

    // Stored dates are epoch milliseconds already
    public static long convert(long date) {
        return date;
    }

    public static Date toDate(long date) {
        return new Date(date);
    }

    /**
     * The current occurrence (the last one at or before now, or the first one while it is still
     * ahead) and the next one. Periods 1..5 repeat every week, month, 3 months, 6 months and year;
     * repeatDays > 0 repeats every that many days; otherwise the reminder happens once and both
     * rows hold its date. Null when there is no date.
     */
    public static Date[][] getReminderDates(long date, int checkDays, int period, long done, int repeatDays) {
        if (date <= 0) return null;
        long now = System.currentTimeMillis();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(date);
        Calendar next = (Calendar) current.clone();
        if (repeatDays > 0 || (period >= 1 && period <= 5)) {
            step(next, period, repeatDays);
            while (next.getTimeInMillis() <= now) {
                current.setTimeInMillis(next.getTimeInMillis());
                step(next, period, repeatDays);
            }
        }
        return new Date[][]{{current.getTime()}, {next.getTime()}};
    }

    private static void step(Calendar calendar, int period, int repeatDays) {
        if (repeatDays > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, repeatDays);
        } else if (period == 1) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (period == 2) {
            calendar.add(Calendar.MONTH, 1);
        } else if (period == 3) {
            calendar.add(Calendar.MONTH, 3);
        } else if (period == 4) {
            calendar.add(Calendar.MONTH, 6);
        } else {
            calendar.add(Calendar.YEAR, 1);
        }
    }

    /**
     * STATE_DONE when done (a positive time) falls at or after the start of the current
     * occurrence's check window (checkDays before it), else 0. The two flags are not used here.
     */
    public static int getReminderState(Date[][] dates, long date, int checkDays, int period, long done,
                                       boolean notify, boolean widget) {
        if (dates == null || done <= 0) return 0;
        long checkStart = dates[ROW_CURRENT][COLUMN_DATE].getTime() - checkDays * DAY_MILLIS;
        return done >= checkStart ? STATE_DONE : 0;
    }
}
