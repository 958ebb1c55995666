package ru.mitabex.mytreecommon.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A keyword may hold one date template in braces, {type:pattern} (see R.array.templateHelp).
 * The type is one of TEMPLATE_TYPES: "now" inserts the current date and time, "date" asks for a
 * date and "time" for a time first. The pattern is a SimpleDateFormat pattern, e.g.
 * {now:dd.MM.yyyy HH:mm}.
 */
public final class DateTemplates {

    public static final String[] TEMPLATE_TYPES = {"now", "date", "time"};

    // Any other non-empty type, shown as a syntax error
    private static final String SYNTAX_ERROR = "error";

    public static final String[] templates = {
            "{now:dd.MM.yyyy}",
            "{now:HH:mm}",
            "{now:dd.MM.yyyy HH:mm}",
            "{now:EEEE, d MMMM yyyy}",
            "{date:dd.MM.yyyy}",
            "{time:HH:mm}"
    };

    private DateTemplates() {
    }

    // The first "{...}" in text, braces included, or "" when there is none
    public static String extractTemplate(String text) {
        if (text == null) return "";
        int start = text.indexOf('{');
        int end = start < 0 ? -1 : text.indexOf('}', start);
        return end < 0 ? "" : text.substring(start, end + 1);
    }

    // "" for no template, a TEMPLATE_TYPES entry, or another value for bad syntax
    public static String getTemplateType(String template) {
        if (template == null || template.isEmpty()) return "";
        if (getFormat(template) == null) return SYNTAX_ERROR;
        return template.substring(1, template.indexOf(':'));
    }

    /**
     * Replaces the template in text with date written by its pattern. Mode 1 gives the text to
     * insert, mode 2 the preview shown in lists, which is the same text. Text with no template or
     * bad syntax comes back unchanged.
     */
    public static String applyTemplate(String text, int mode, Date date) {
        String template = extractTemplate(text);
        SimpleDateFormat format = getFormat(template);
        if (format == null) return text;
        int start = text.indexOf(template);
        return text.substring(0, start) + format.format(date) + text.substring(start + template.length());
    }

    private static SimpleDateFormat getFormat(String template) {
        int colon = template.indexOf(':');
        if (colon < 0 || colon == template.length() - 2) return null;
        String type = template.substring(1, colon);
        if (!type.equals(TEMPLATE_TYPES[0]) && !type.equals(TEMPLATE_TYPES[1]) && !type.equals(TEMPLATE_TYPES[2])) {
            return null;
        }
        try {
            return new SimpleDateFormat(template.substring(colon + 1, template.length() - 1), Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
