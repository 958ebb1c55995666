package ru.mitabex.mytreecommon.util;

public final class DateConverter {

    private DateConverter() {
    }

    // Stored dates are epoch milliseconds already
    public static long convert(long date) {
        return date;
    }
}
