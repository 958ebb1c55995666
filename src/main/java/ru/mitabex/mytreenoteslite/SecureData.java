package ru.mitabex.mytreenoteslite;

/**
 * Hides the app's own strings behind slots. It holds no values: get returns the default it is
 * given.
 */
public final class SecureData {
    public static final int slot9 = 9;
    public static final int slot20 = 20;
    public static final int slot25 = 25;
    public static final int slot26 = 26;
    public static final int slot27 = 27;
    public static final int slot28 = 28;
    public static final int slot29 = 29;
    public static final int slot35 = 35;

    private static final SecureData instance = new SecureData();

    private SecureData() {
    }

    public static SecureData getInstance() {
        return instance;
    }

    public Object get(int slot, Object defaultValue) {
        return defaultValue;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
