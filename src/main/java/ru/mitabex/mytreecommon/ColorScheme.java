/*
 * Holds a foreground and background color as packed ARGB ints, white on blue by default, settable
 * from ints or from color strings parsed by Color.parseColor, and reports each as a six-digit
 * uppercase hex string without the alpha byte.
 */
package ru.mitabex.mytreecommon;

import android.graphics.Color;

import java.io.Serializable;

public class ColorScheme implements Serializable {
    private Integer foregroundColor;
    private Integer backgroundColor;

    public ColorScheme() {
        super();
        foregroundColor = Color.WHITE;
        backgroundColor = Color.BLUE;
    }

    public ColorScheme(String foregroundColor, String backgroundColor) {
        super();
        // Color.parseColor throws IllegalArgumentException for a string it cannot recognize, so a
        // bad argument fails the constructor.
        this.foregroundColor = Color.parseColor(foregroundColor);
        this.backgroundColor = Color.parseColor(backgroundColor);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = Color.parseColor(backgroundColor);
    }

    public String getBackgroundHex() {
        // Masking with 0xFFFFFF drops the alpha byte, e.g. Color.BLUE 0xFF0000FF becomes 0x0000FF
        // and formats as "#0000FF".
        return String.format("#%06X", (0xFFFFFF & backgroundColor));
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = Color.parseColor(foregroundColor);
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public String getForegroundHex() {
        return String.format("#%06X", (0xFFFFFF & foregroundColor));
    }
}
