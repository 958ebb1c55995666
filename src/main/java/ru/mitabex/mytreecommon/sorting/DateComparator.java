/*
 * Orders notes by a reminder time worked out for each note through DateConverter. Depending on the
 * done state, that time is the current occurrence, the next occurrence or the stored done value.
 * Notes that are null or have no reminder date get key 0, so they come before notes with positive
 * keys.
 */
package ru.mitabex.mytreecommon.sorting;

import java.util.Comparator;
import java.util.Date;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.util.DateConverter;

public class DateComparator implements Comparator {
    public DateComparator() {
    }

    public int compareDates(MyNote note1, MyNote note2) {
        long ms1 = 0L;
        long ms2 = 0L;

        // Pass 0 fills ms1 from note1 and pass 1 fills ms2 from note2 with the same steps; each
        // continue leaves that key at 0.
        for(int k = 0; k < 2; ++k) {
            long time1 = 0L;
            int period = 0;
            long options = 0L;
            int checkDays = 0;
            int repeatDays = 0;
            if (k == 0) {
                if (note1 == null) {
                    continue;
                }

                time1 = note1.getReminderDate();
                if (time1 <= 0L) {
                    continue;
                }

                options = note1.getReminderDone();
                checkDays = note1.getReminderCheckDays();
                period = note1.getReminderPeriod();
                repeatDays = note1.getRepeatDays();
            } else {
                if (note2 == null) {
                    continue;
                }

                time1 = note2.getReminderDate();
                if (time1 <= 0L) {
                    continue;
                }

                options = note2.getReminderDone();
                checkDays = note2.getReminderCheckDays();
                period = note2.getReminderPeriod();
                repeatDays = note2.getRepeatDays();
            }

            Date[][] reminderDates = DateConverter.getReminderDates(time1, checkDays, period, options, repeatDays);
            // When DateConverter returns no dates, the key also stays 0.
            if (reminderDates != null) {
                int reminderState = DateConverter.getReminderState(reminderDates, time1, checkDays, period, options, false, false);
                Date d1 = reminderDates[DateConverter.ROW_CURRENT][DateConverter.COLUMN_DATE];
                Date d2 = reminderDates[DateConverter.ROW_NEXT][DateConverter.COLUMN_DATE];
                long current = d1.getTime();
                // The time the note sorts by
                if (options != 0L) {
                    // A negative done value is used as its absolute value, e.g. -5000 gives key
                    // 5000. In the done state a repeating reminder (period above 0) uses the next
                    // occurrence, while a non-repeating one keeps the stored done value. Otherwise
                    // the current occurrence is used.
                    if (options < 0L) {
                        options *= -1L;
                    } else if (reminderState == DateConverter.STATE_DONE) {
                        if (period > 0) {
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

        // Both branches give the same sign as Long.compare, so equal keys return 0.
        return Long.valueOf(ms1).equals(ms2) ? 0 : (Long.valueOf(ms1).compareTo(ms2));
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return this.compareDates((MyNote)obj, (MyNote)obj1);
    }
}
