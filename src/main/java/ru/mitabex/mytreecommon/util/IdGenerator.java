package ru.mitabex.mytreecommon.util;

import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    // 36 characters, the length that note links (mtn:<id>) and selections expect
    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
