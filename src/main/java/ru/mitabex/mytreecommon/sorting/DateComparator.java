package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;
import java.util.Date;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.util.DateConverter;

/**
 * Sorts notes by the time their reminder applies. A null note, a reminder date of 0 or less, or no
 * reminder dates all count as 0, so those notes sort first.
 */
public class DateComparator implements Comparator {
    public DateComparator() {
    }

    public int compareDates(MyNote fw1, MyNote fw2) {
        long ms1 = 0L;
        long ms2 = 0L;

        for(int k = 0; k < 2; ++k) {
            long time1 = 0L;
            int d0 = 0;
            long options = 0L;
            int ed = 0;
            int rr = 0;
            if (k == 0) {
                if (fw1 == null) {
                    continue;
                }

                time1 = fw1.getReminderDate();
                if (time1 <= 0L) {
                    continue;
                }

                options = fw1.getReminderDone();
                ed = fw1.getReminderCheckDays();
                d0 = fw1.getReminderPeriod();
                rr = fw1.getRepeatDays();
            } else {
                if (fw2 == null) {
                    continue;
                }

                time1 = fw2.getReminderDate();
                if (time1 <= 0L) {
                    continue;
                }

                options = fw2.getReminderDone();
                ed = fw2.getReminderCheckDays();
                d0 = fw2.getReminderPeriod();
                rr = fw2.getRepeatDays();
            }

            Date[][] edg = DateConverter.getReminderDates(time1, ed, d0, options, rr);
            if (edg != null) {
                int dret = DateConverter.getReminderState(edg, time1, ed, d0, options, false, false);
                Date d1 = edg[DateConverter.ROW_CURRENT][DateConverter.COLUMN_DATE];
                Date d2 = edg[DateConverter.ROW_NEXT][DateConverter.COLUMN_DATE];
                long current = d1.getTime();
                // The time the note sorts by
                if (options != 0L) {
                    // A negative value holds a time directly, and its absolute value is used. For
                    // example, -1700000000000 sorts at 1700000000000.
                    if (options < 0L) {
                        options *= -1L;
                    } else if (dret == 5) {
                        if (d0 > 0) {
                            options = d2.getTime();
                        }
                    } else {
                        options = current;
                    }
                } else {
                    options = current;
                }

                if (k == 0) {
                    ms1 = options;
                } else {
                    ms2 = options;
                }
            }
        }

        return Long.valueOf(ms1).equals(ms2) ? 0 : (Long.valueOf(ms1).compareTo(ms2));
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareDates((MyNote)obj, (MyNote)obj1);
    }
}
