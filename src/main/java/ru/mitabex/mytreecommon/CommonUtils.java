/*
 * Static helpers that convert dp to pixels using the display density from MyTreeApp's stored
 * context, build a file-name-safe folder name from the device's build fields, and create regex
 * matchers for phone numbers, e-mail addresses, web URLs and "mtn:" identifiers. Each matcher
 * factory falls back to a matcher over an empty string when creating the matcher throws, so
 * callers get a matcher that finds nothing instead of an exception. Two static fields hold a
 * pending hint and pending text.
 */
package ru.mitabex.mytreecommon;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.util.PatternsCompat;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtils {

    public static CharSequence pendingHint;
    public static CharSequence pendingText;

    public static final Pattern mtnIdPattern = Pattern.compile("\\bmtn:[0-9A-Za-f\\-]{36}\\b");
    /**
     * Matches a '+' followed by 8 to 22 digits, spaces, hyphens or parentheses, e.g. "+1 (555)
     * 123-4567" (16 characters after the plus).
     */
    public static final Pattern phonePattern = Pattern.compile("\\+[0-9 \\-\\(\\)]{8,22}");

    public final static int dpToPx(final int dp) {
        // Scales by densityDpi / 160, e.g. 10 dp on a 480 dpi screen gives 10 * 3 = 30 px;
        // MyTreeApp.initialize must have run first so the context is set.
        return Math.round(dp * ((float) MyTreeApp.getAppContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public final static String deviceFolderName(final boolean preliminarSlash) {
        String folderName = "";
        // Any exception while reading or cleaning the build fields leaves the name empty.
        try {
            folderName = sanitizeFileName(Build.BRAND + "_" + Build.MODEL + "_" + Build.SERIAL).trim();
        } catch (Exception e) {
        }

        // The separator is prepended only to a non-empty name, so the empty case returns "" rather
        // than a lone separator.
        if (preliminarSlash && !folderName.isEmpty()) {
            folderName = File.separator + folderName;
        }

        return folderName;
    }

    public final static Matcher phoneMatcher(final String instr) {
        Matcher result;
        try {
            // Pattern.matcher throws NullPointerException on null input, which lands here and
            // yields an empty-input matcher.
            result = phonePattern.matcher(instr);
        } catch (Exception e) {
            result = phonePattern.matcher("");
        }

        return result;
    }

    @SuppressLint("RestrictedApi")
    public final static Matcher emailMatcher(final String instr) {
        Matcher result;
        try {
            result = PatternsCompat.EMAIL_ADDRESS.matcher(instr);
        } catch (Exception e) {
            result = PatternsCompat.EMAIL_ADDRESS.matcher("");
        }

        return result;
    }

    public final static Matcher mtnIdMatcher(final String instr) {
        Matcher result;
        try {
            result = mtnIdPattern.matcher(instr);
        } catch (Exception e) {
            result = mtnIdPattern.matcher("");
        }

        return result;
    }

    public final static Matcher webUrlMatcher(final String instr) {
        Matcher result;
        try {
            result = PatternsCompat.WEB_URL.matcher(instr);
        } catch (Exception e) {
            result = PatternsCompat.WEB_URL.matcher("");
        }

        return result;
    }

    public final static String sanitizeFileName(final String inp) {
        String result = "";
        if (null != inp) {
            // Spaces, backslashes, pipes, ? * < " : > +, square brackets, slashes, apostrophes and
            // dots each become an underscore; null input returns "".
            result = inp.replaceAll("[ \\\\|\\?\\*<\":>\\+\\[\\]/'.]", "_");
            result = result.replaceAll("\\r\\n|\\r|\\n", "_");
            // Collapses runs of underscores, e.g. "a  b.c" becomes "a__b_c" and then "a_b_c".
            result = result.replaceAll("_+", "_");
        }
        return result;
    }
}
