package ru.mitabex.mytreecommon.util;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreecommon.view.TreeListItem;

/**
 * Folders the app reads and writes. Every member returns "" when its place is unavailable.
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    // Primary shared storage
    public static String getExternalStorageRoot() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "";
        File root = Environment.getExternalStorageDirectory();
        return root == null ? "" : root.getPath();
    }

    // The app's folder on a removable card: exchange files there (storage code 3)
    public static String getSecondaryStorageRoot() {
        Context context = MyTreeApp.getAppContext();
        if (context == null) return "";
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length < 2 || dirs[1] == null
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) return "";
        return dirs[1].getPath();
    }

    // The private folder that holds MyTreeNotes.mtnt (storage code 0)
    public static String getHiddenMemoryPath() {
        Context context = MyTreeApp.getAppContext();
        return context == null ? "" : context.getFilesDir().getPath();
    }

    // <root>/MyTreeNotes: pictures, texts, exchange and backups below it
    public static String getVisibleMemoryPath() {
        String root = getExternalStorageRoot();
        return root.isEmpty() ? "" : root + File.separator + "MyTreeNotes";
    }

    // Exchange files in memory (storage code 2)
    public static String getVisiblePath() {
        String dir = getVisibleMemoryPath();
        return dir.isEmpty() ? "" : dir + File.separator + "Exchange";
    }

    // Backups, archive location 2: the app's own folder, which needs no permission
    public static String getDefaultArchivesPath() {
        String hidden = getHiddenMemoryPath();
        File dir = new File(hidden, "Backup");
        return hidden.isEmpty() || !(dir.isDirectory() || dir.mkdirs()) ? "" : dir.getPath();
    }

    // Backups on the card, archive location 3
    public static String getAlternateArchivesPath() {
        String dir = getSecondaryStorageRoot();
        return dir.isEmpty() ? "" : dir + File.separator + "Backup";
    }

    // Backups in the custom folder, archive location 4: one leading separator, none trailing
    public static String getCustomDir() {
        TreeListItem settings = MyTreeApp.getSettings();
        String path = settings == null || settings.getCustomPath() == null ? "" : settings.getCustomPath();
        if (!path.isEmpty() && path.charAt(0) != File.separatorChar) path = File.separator + path;
        while (path.length() > 0 && path.charAt(path.length() - 1) == File.separatorChar)
            path = path.substring(0, path.length() - 1);
        return path;
    }

    // Backups of the chosen archive location
    public static String getStoragePath() {
        TreeListItem settings = MyTreeApp.getSettings();
        switch (settings == null ? 2 : settings.getArchiveLocation()) {
            case 2:
                return getDefaultArchivesPath();
            case 3:
                return getAlternateArchivesPath();
            case 4:
                return getCustomDir();
            default:
                return "";
        }
    }
}
