/*
 * Process-wide static holder: initialize stores the application context, or the given context if
 * it has none, keeps the settings item, clears the pending text and then calls MyNote.MyNoteInit
 * with the stored context. Until initialize runs, getAppContext and getSettings return null, so
 * helpers such as CommonUtils.dpToPx depend on it having run first. It also exposes a single
 * shared CryptoProvider that delegates to DesCipher.
 */
package ru.mitabex.mytreecommon;

import android.content.Context;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ru.mitabex.mytreecommon.view.TreeListItem;
import ru.mitabex.mytreecommon.util.CryptoProvider;
import ru.mitabex.mytreecommon.util.DesCipher;

public final class MyTreeApp {

    /**
     * Volatile so that values written by initialize are visible to reads on other threads.
     */
    private static volatile Context appContext;
    private static volatile TreeListItem settings;
    private static CharSequence pendingText;

    // DES-based provider; keys are 8 bytes long
    private final static CryptoProvider cipher = new CryptoProvider() {
        @Override
        public String encrypt(final String orig, final byte[] keyValue) {
            // The raw key bytes are wrapped directly as a DES key spec; no derivation happens
            // here.
            return DesCipher.encrypt(orig, new SecretKeySpec(keyValue, "DES"));
        }

        @Override
        public String decrypt(final String orig, final byte[] keyValue) {
            return DesCipher.decrypt(orig, new SecretKeySpec(keyValue, "DES"));
        }

        @Override
        public int getKeySize() {
            return 8;
        }

        @Override
        public SecretKey deriveKey(final CharSequence keyString) {
            return DesCipher.deriveKey(keyString);
        }
    };

    public final static Context getAppContext() {
        return appContext;
    }

    public final static void initialize(final Context c, final TreeListItem settings) {
        pendingText = null;
        // Keeping the application context rather than a shorter-lived one avoids holding that
        // context alive through this static field.
        appContext = null != c.getApplicationContext() ? c.getApplicationContext() : c;
        MyTreeApp.settings = settings;
        // Runs after appContext is assigned so MyNote receives the resolved context.
        MyNote.MyNoteInit(appContext);
    }

    public final static void setPendingText(final CharSequence text) {
        pendingText = text;
    }

    public final static TreeListItem getSettings() {
        return settings;
    }

    public final static CryptoProvider getCipher() {
        return cipher;
    }

    public final static CharSequence getPendingText() {
        return pendingText;
    }
}
