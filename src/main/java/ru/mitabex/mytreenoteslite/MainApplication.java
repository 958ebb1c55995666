package ru.mitabex.mytreenoteslite;

import android.app.Application;
import android.content.Context;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.util.CryptoProvider;
import ru.mitabex.mytreenoteslite.settings.AppSettings;
import ru.mitabex.mytreenoteslite.settings.SettingsStore;

/**
 * The application: holds the one settings object, the loaded note tree and the database password.
 */
public class MainApplication extends Application {
    private static Context appContext;
    private static SettingsStore storage;
    private static MyNote currentNote;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        storage = new SettingsStore(appContext);
        // Before the first NoteStorage.getInstance(), which keeps MyTreeApp's settings.
        MyTreeApp.initialize(appContext, storage);
        NoteStorage.getInstance().setContext(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AppSettings getStorage() {
        return storage;
    }

    public static MyNote getCurrentNote() {
        return currentNote;
    }

    public static void setCurrentNote(MyNote note) {
        currentNote = note;
    }

    // The database password, null when the database is not protected.
    public static CharSequence getSecret() {
        return MyTreeApp.getPendingText();
    }

    // saveDatabase encrypts with MyTreeApp's pending text, loadDatabase decrypts with CommonUtils.pendingText.
    public static void setSecret(CharSequence secret) {
        MyTreeApp.setPendingText(secret);
        CommonUtils.pendingText = secret;
    }

    public static CryptoProvider getCrypto() {
        return MyTreeApp.getCipher();
    }
}
