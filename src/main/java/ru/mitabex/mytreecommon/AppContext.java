package ru.mitabex.mytreecommon;

import android.content.Context;

final class AppContext {

    private AppContext() {
    }

    static Context get() {
        return MyTreeApp.getAppContext();
    }
}
