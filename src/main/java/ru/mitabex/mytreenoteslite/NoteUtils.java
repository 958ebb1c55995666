/*
 * Static helpers shared by the activities. They load note image links as bitmaps, taking either a
 * MediaStore content URI or a path relative to StoragePaths.getVisibleMemoryPath(). They also
 * convert between content URIs, file paths and display names through ContentResolver queries, open
 * linked files, and read imported text files. The class also holds process-wide mutable state:
 * finish requests, the idle-session clock checked by isSessionExpired, and values read from
 * SecureData once when the class is initialized. Where a helper takes both a URI and a path, a
 * non-empty URI wins, and failures mostly end in an empty string, a placeholder bitmap or false
 * rather than an exception. createDefaultBase seeds the note database from a language-specific raw
 * resource when no database file exists.
 */
package ru.mitabex.mytreenoteslite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.util.CharsetDetector;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreecommon.NoteStorage;

/**
 * Общие вспомогательные функции для всех активити
 */
public class NoteUtils {

    /**
     * Builds a square size×size thumbnail. A non-empty thumnail URI wins. Its last path segment is
     * parsed as the MediaStore id, the MICRO_KIND thumbnail is stretched to size×size without
     * keeping its aspect ratio, and it is turned by the ORIENTATION column. Otherwise filePath is
     * taken relative to the visible memory path. Both strings empty gives defaultImage, and a
     * missing file gives brokenImage. Any exception, such as a non-numeric last segment or a null
     * argument, also ends in brokenImage.
     */
    public static Bitmap loadThumbnail(String thumnail, String filePath, int size) {
        Bitmap picThumbnail = null;
        try {
            if (thumnail.length() > 0) {
                Uri imageUri = Uri.parse(thumnail);
                picThumbnail = Bitmap.createScaledBitmap(MediaStore.Images.Thumbnails.getThumbnail(MainApplication.getAppContext().getContentResolver(),
                        Long.parseLong(imageUri.getLastPathSegment()), MediaStore.Images.Thumbnails.MICRO_KIND, null), size, size, false);
                // The angle comes from the media row rather than EXIF, so any positive value such
                // as 90 or 270 is applied directly as degrees.
                Cursor picCur = MainApplication.getAppContext().getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                if (picCur != null) {
                    if (picCur.moveToFirst()) {
                        int orientation = picCur.getInt(0);
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            // Because the bitmap was already scaled to size×size, rotating the
                            // full square loses nothing; the result is still size×size for 90, 180
                            // or 270.
                            picThumbnail = Bitmap.createBitmap(picThumbnail, 0, 0, size, size, matrix, true);
                        }
                    }
                    picCur.close();
                }
            } else if (filePath.length() > 0) {
                String imagePath = StoragePaths.getVisibleMemoryPath() + File.separator + filePath;
                if (new File(imagePath).exists()) {

                    // The whole image is decoded before scaling, so a large photo costs
                    // full-resolution memory for a moment. A decode failure that returns null
                    // makes createScaledBitmap throw, which the outer catch turns into
                    // brokenImage.
                    picThumbnail = BitmapFactory.decodeFile(imagePath);
                    picThumbnail = Bitmap.createScaledBitmap(picThumbnail, size, size, false);

                    // A failing EXIF read is ignored, and the thumbnail is then returned
                    // unrotated.
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(imagePath);
                    } catch (IOException ignored) {
                    }
                    if (exif != null) {
                        int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);

                        // Only the three rotation tags are handled. Any other positive tag,
                        // including the mirrored ones, leaves the scaled bitmap as it is.
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                                picThumbnail = Bitmap.createBitmap(picThumbnail, 0, 0, size, size, matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                                picThumbnail = Bitmap.createBitmap(picThumbnail, 0, 0, size, size, matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                                picThumbnail = Bitmap.createBitmap(picThumbnail, 0, 0, size, size, matrix, true);
                            }
                        }
                    }
                } else {
                    return brokenImage;
                }
            } else {
                return defaultImage;
            }
        } catch (Exception e) {
            picThumbnail = null;
        }
        // Covers both the caught exception and any decode step that yielded null, so callers never
        // receive null.
        if (picThumbnail == null) {
            picThumbnail = brokenImage;
        }
        return picThumbnail;
    }

    public static int finishCount = 0;
    public static boolean finishRequested = false;
    public static long lastTapTime = 0;
    public static boolean syncRunning = false;
    /**
     * Only raises the private resetRequired flag; nothing in this class clears it.
     */
    public static void resetPending() {
        resetRequired = true;
    }
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, that is 20 minutes.
     */
    public static long sessionTimeout = 20 * 60 * 1000;
    /**
     * Zero switches the idle check in isSessionExpired off.
     */
    public static long idleTimeout = 0;
    public static long lastActivityTime = 0;
    /**
     * Read from SecureData once, at class initialization, with "" as the default when the slot
     * holds nothing.
     */
    public static String savedKey = (String) SecureData.getInstance().get(SecureData.slot9, "");
    public static boolean enabled = false;

    /**
     * Returns true when finishRequested is set, so the calling activity can stop its own work at
     * once. finish() is skipped when the activity is already finishing, which avoids a second
     * finish call.
     */
    public static boolean finishIfRequested(Activity activity) {
        if (NoteUtils.finishRequested) {
            if (!activity.isFinishing()) activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Sums up a checklist note as 0 when the note is null or not shown as a list. It returns 2
     * when it has no non-empty lines or none of them is checked, 1 when every non-empty line is
     * checked, and 3 for a mix. Blank lines are ignored, and a line counts as checked when it
     * starts with "[+]" or "{+}". For example, "[+]milk\n\nbread" has 2 lines and 1 check, giving
     * 3.
     */
    public static int getCheckState(MyNote mn) {
        int checkState = 0;
        if (mn != null) {
            if (mn.isTextAsList()) {
                String s = mn.getValue();
                String[] list = s.split("\n");
                int linesCount = 0;
                int checkCount = 0;
                for (String line : list) {
                    if (!line.isEmpty()) {
                        ++linesCount;
                        if (line.startsWith("[+]") || line.startsWith("{+}")) ++checkCount;
                    }
                }
                // An empty value splits to one empty string, so linesCount stays 0 and the note
                // counts as unchecked (2) rather than complete.
                if (linesCount == 0 || linesCount > 0 && checkCount == 0) {
                    checkState = 2;
                } else if (linesCount == checkCount) {
                    checkState = 1;
                } else {
                    checkState = 3;
                }

            }
        }
        return checkState;
    }

    /**
     * Same source choice and fallbacks as loadThumbnail, but it returns the larger MINI_KIND
     * thumbnail or the full decoded file without scaling. Rotation here uses the bitmap's own
     * width and height, so a 640×480 image rotated 90 degrees comes back as 480×640.
     */
    public static Bitmap loadSmallBitmap(String linkStr, String path) {
        Bitmap bmpImage = null;
        try {
            if (linkStr.length() > 0) {
                Uri linkUri = Uri.parse(linkStr);
                bmpImage = MediaStore.Images.Thumbnails.getThumbnail(MainApplication.getAppContext().getContentResolver(),
                        Long.parseLong(linkUri.getLastPathSegment()), MediaStore.Images.Thumbnails.MINI_KIND, null);
                Cursor picCur = MainApplication.getAppContext().getContentResolver().query(linkUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                if (picCur != null) {
                    if (picCur.moveToFirst()) {
                        int orientation = picCur.getInt(0);
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            bmpImage = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
                        }
                    }
                    picCur.close();
                }
            } else if (path.length() > 0) {
                String fullPath = StoragePaths.getVisibleMemoryPath() + File.separator + path;
                if (new File(fullPath).exists()) {
                    bmpImage = BitmapFactory.decodeFile(fullPath);
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(fullPath);
                    } catch (IOException ignored) {
                    }
                    if (exif != null) {
                        int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);
                        // A positive tag other than 90, 180 or 270, such as 1 for normal, leaves
                        // the matrix as identity. The image is then passed through createBitmap
                        // without turning.
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                            }
                            bmpImage = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
                        }
                    }
                } else {
                    return brokenImage;
                }
            } else {
                return defaultImage;
            }
        } catch (Exception e) {
            bmpImage = null;
        }
        if (bmpImage == null) {
            bmpImage = brokenImage;
        }
        return bmpImage;
    }

    /**
     * Turns a URI into a file path. A "file" scheme gives its path directly; any other scheme is
     * looked up through the MediaStore DATA column of its first row. A null scheme or a failing
     * query is caught and gives "".
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        try {
            String uriScheme = contentUri.getScheme();
            String path = "";
            if (uriScheme.equals("file")) { // "/storage/emulated/0/image.jpg"
                path = contentUri.getPath();
            } else { // "content://..."
                String[] fileColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(contentUri, fileColumn, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
            return path;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Normalizes a media link. It looks up the file path behind the link, then asks
     * findMediaUriByPath for the images content URI of that path. The result is "" when the link
     * is empty, the query finds nothing, or anything throws.
     */
    public static String resolveMediaUri(Context context, String link) {
        if (link.length() <= 0) return "";
        String path = "";
        try {
            ContentResolver cr = MainApplication.getAppContext().getContentResolver();
            String[] fileColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = cr.query(Uri.parse(link), fileColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = findMediaUriByPath(context, cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            path = "";
        }
        if (path == null) path = "";
        return path;
    }

    /**
     * Starts true and is set again by resetPending.
     */
    private static boolean resetRequired = true;

    /**
     * Gives the installed versionName of this app's package, or "?" when the package manager
     * cannot find it.
     */
    public static String getAppVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo("ru.mitabex.mytreenoteslite",
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Takes the first signing certificate of this app's package, hashes its bytes with MD5 and
     * hex-encodes the 16-byte digest into 32 lowercase characters. It returns "" when any step
     * fails.
     */
    public static String getSignatureHash(PackageManager pm) {
        String signatureKey = "";
        try {
            Signature[] signatures = pm.getPackageInfo("ru.mitabex.mytreenoteslite",
                    PackageManager.GET_SIGNATURES).signatures;
            Signature sig = signatures[0];
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sig.toByteArray());
            byte[] digestBytes = md.digest();
            signatureKey = toHex(digestBytes);
        } catch (Exception ignored) {
        }
        return signatureKey;
    }

    public static String stripControlChars(String str) {
        // Удаляет некоторые управляющие символы и суррогатные пары
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // A high surrogate is dropped together with the character after it, so a whole
            // supplementary character such as an emoji disappears. For example, "a😀b" becomes
            // "ab".
            if (Character.isHighSurrogate(c)) i++;
            else if (c == 1 || c == 65279 || c == 27 || c == 12) continue;
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Lowercase hex with two characters per byte. Masking with 0xff turns a negative byte such as
     * -1 into 255, written "ff". Values below 0x10 get a leading "0", so 0x0A becomes "0a" and not
     * "a".
     */
    private static String toHex(byte[] digest) {
        StringBuffer hexString = new StringBuffer(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            if ((digest[i] & 0x0ff) < 0x10) hexString.append("0");
            hexString.append(Long.toString(digest[i] & 0x0ff, 16));
        }
        return hexString.toString();
    }

    /**
     * Passing true focuses the view and forces the soft keyboard open; false hides it using the
     * view's window token. A null view does nothing, and system-service failures are swallowed.
     */
    public static void showKeyboard(View field, boolean showHide) {
        if (field == null) return;
        try {
            if (showHide) {
                field.requestFocus();
                ((InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(field, InputMethodManager.SHOW_FORCED);
            } else {
                ((InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sliding idle check that only runs while a current note is open and idleTimeout is non-zero.
     * A call within the timeout refreshes lastActivityTime. Once expired, the clock is left alone,
     * so later calls keep returning true until lastActivityTime is reset elsewhere. With
     * idleTimeout 300000 and lastActivityTime 1000000, a call at 1200000 returns false and stores
     * 1200000. A call at 1600000 then returns true.
     */
    public static boolean isSessionExpired() {
        if (NoteUtils.idleTimeout == 0) return false;
        if (MainApplication.getCurrentNote() == null) return false;
        long currentTime;
        currentTime = System.currentTimeMillis();
        if (currentTime - NoteUtils.lastActivityTime > NoteUtils.idleTimeout) return true;
        lastActivityTime = currentTime;
        return false;
    }

    /**
     * Opens a linked file in an external viewer with ACTION_VIEW and returns whether the activity
     * was started. A URI is used as given. A relative path must exist and must already be known to
     * MediaStore. Empty arguments or a missing file return false quietly, and a failure to start
     * the activity shows a toast.
     */
    public static boolean openFile(Context context, String strUri, String strPath) {
        boolean success = false;
        try {
            Intent intent;
            if (strUri.length() > 0) {
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
            } else if (strPath.length() > 0) {
                String fullPath = StoragePaths.getVisibleMemoryPath() + File.separator + strPath;
                File file = new File(fullPath);
                if (!file.exists()) return false;
                String contentUri = findMediaUriByPath(context, fullPath);
                if (contentUri.length() > 0) {
                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(contentUri));
                } else {
                    // When the file is not yet indexed, a media scan is requested and false is
                    // returned. A later attempt can then find its content URI.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(file));
                    MainApplication.getAppContext().sendBroadcast(mediaScanIntent);
                    return false;
                }
            } else
                return false;
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
        }
        return success;
    }

    /**
     * For a URI, existence is checked against the file path stored in its DATA column rather than
     * the URI itself. For a path, the check uses the visible memory folder. Both arguments empty,
     * a missing row or any exception gives false.
     */
    public static boolean fileExists(String strUri, String strPath) {
        boolean success = false;
        try {
            if (strUri.length() > 0) {
                ContentResolver cr = MainApplication.getAppContext().getContentResolver();
                String[] fileColumn = {MediaStore.Images.Media.DATA};
                try (Cursor cursor = cr.query(Uri.parse(strUri), fileColumn, null, null, null)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            File f = new File(cursor.getString(0));
                            success = f.exists();
                        }
                        cursor.close();
                    }
                }
            } else if (strPath.length() > 0) {
                String fullPath = StoragePaths.getVisibleMemoryPath() + File.separator + strPath;
                File file = new File(fullPath);
                success = file.exists();
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * Decoded when the class is initialized, so MainApplication.getAppContext() must already
     * return a context the first time NoteUtils is touched.
     */
    public static final Bitmap defaultImage = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_action_imagelnk);
    public static final Bitmap brokenImage = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.ic_action_imagelnk_broken);

    /**
     * These constants are read once from SecureData during class initialization. Later changes to
     * those slots are not seen here.
     */
    public static final String keyOne = (String) SecureData.getInstance().get(SecureData.slot25, "");
    public static final String keyTwo = (String) SecureData.getInstance().get(SecureData.slot26, "");
    public static final String keyThree = (String) SecureData.getInstance().get(SecureData.slot27, "");
    public static final String keyFour = (String) SecureData.getInstance().get(SecureData.slot28, "");
    public static final String keyFive = (String) SecureData.getInstance().get(SecureData.slot29, "");
    public static final int storedInt = (Integer) SecureData.getInstance().get(SecureData.slot35, 0);
    public static final String secureText = (String) SecureData.getInstance().get(SecureData.slot20, "");

    /**
     * Looks up the images content URI for a file path by matching the DATA column. The external
     * volume is searched only when WRITE_EXTERNAL_STORAGE is granted, and the internal volume is
     * searched when that search finds nothing. The first matching _ID is appended to the volume
     * URI, so id 42 on external storage gives EXTERNAL_CONTENT_URI followed by "/42". No match
     * gives "".
     */
    public static String findMediaUriByPath(Context context, String path) {
        String result = "";
        ContentResolver cr = MainApplication.getAppContext().getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        String selection = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
        String[] selectionArgs = {path};
        // Сначала ищем в EXTERNAL, если есть разрешение, затем в INTERNAL
        Cursor cursor = null;
        if (
                androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + cursor.getString(0);
                cursor.close();
            }
        }
        if (result.length() == 0) {
            cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    result = MediaStore.Images.Media.INTERNAL_CONTENT_URI + File.separator + cursor.getString(0);
                cursor.close();
            }
        }
        if (result == null) result = "";
        return result;
    }

    /**
     * Same two-volume search as findMediaUriByPath, but it matches DISPLAY_NAME. When several
     * images share a name, the first row returned wins.
     */
    public static String findMediaUriByName(Context context, String name) {
        String result = "";
        ContentResolver cr = MainApplication.getAppContext().getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = {name};
        // Сначала ищем в EXTERNAL, если есть разрешение, затем в INTERNAL
        Cursor cursor = null;
        if (
                androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + cursor.getString(0);
                cursor.close();
            }
        }
        if (result.length() == 0) {
            cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    result = MediaStore.Images.Media.INTERNAL_CONTENT_URI + File.separator + cursor.getString(0);
                cursor.close();
            }
        }
        if (result == null) result = "";
        return result;
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8, so "aGk=" gives "hi". The decode
     * call sits outside the try, so malformed input throws IllegalArgumentException to the caller.
     */
    public static String decodeBase64(String encodedString) {
        byte[] data;
        data = Base64.decode(encodedString, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Returns the OpenableColumns.DISPLAY_NAME of the first row for the URI. An empty input, no
     * row, a null column or a failed query gives "".
     */
    public static String getDisplayName(String uriString) {
        if (uriString.length() <= 0) return "";
        String path = "";
        try {
            ContentResolver cr = MainApplication.getAppContext().getContentResolver();
            String[] fileColumn = {OpenableColumns.DISPLAY_NAME};
            Cursor cursor = cr.query(Uri.parse(uriString), fileColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            path = "";
        }
        if (path == null) path = "";
        return path;
    }


    /**
     * Creates MyTreeNotes.mtnt in the app's files directory only when it is missing or
     * zero-length. The content is copied from a raw resource chosen by the default locale's
     * language: ten languages are matched and everything else gets English. It returns true once
     * the copy succeeds, even if the reload afterwards does not report OK. It returns false when
     * the file already had content or an IOException occurred.
     */
    public static boolean createDefaultBase() {
        Context context = MainApplication.getAppContext();

        File file = new File(context.getFilesDir().getPath() + File.separator + "MyTreeNotes.mtnt");
        if (!file.exists() || file.length() == 0) {
            int fileId = R.raw.base_default_en;
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                fileId = R.raw.base_default_ru;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                fileId = R.raw.base_default_de;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
                fileId = R.raw.base_default_fr;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("it"))
                fileId = R.raw.base_default_it;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                fileId = R.raw.base_default_es;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl"))
                fileId = R.raw.base_default_pl;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("uk"))
                fileId = R.raw.base_default_uk;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("be"))
                fileId = R.raw.base_default_be;
            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("bg"))
                fileId = R.raw.base_default_bg;

            // Set before copying so that NoteStorage keeps the save date across the load and save
            // below.
            NoteStorage.keepSaveDate = true;
            try (InputStream inputStream = context.getResources().openRawResource(fileId);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int size = 0;
                byte[] buffer = new byte[1024];

                // Copies in 1 KB chunks until read returns -1 at the end of the resource.
                while ((size = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, size);
                }
                inputStream.close();
                outputStream.close();

                // The copied base is loaded into a temporary root, normalized and saved again,
                // stamped with SecureData's clock. If loading does not return OK, the raw copy is
                // left as it is.
                MyNote rootTemp = new MyNote(null);
                NoteStorage.LoadResult loadResult = NoteStorage.getInstance().loadDatabase(rootTemp);
                if (loadResult == NoteStorage.LoadResult.OK) {
                    NoteStorage.getInstance().normalizeNote(rootTemp);
                    NoteStorage.getInstance().saveDatabase(rootTemp,
                            SecureData.getInstance().currentTimeMillis());
                }

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the MediaStore DATA path behind a link without further mapping. It gives "" for an
     * empty link, no row, a null value or a failed query.
     */
    public static String getDataPath(String link) {
        if (link.length() <= 0) return "";
        String path = "";
        try {
            ContentResolver cr = MainApplication.getAppContext().getContentResolver();
            String[] fileColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = cr.query(Uri.parse(link), fileColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            path = "";
        }
        if (path == null) path = "";
        return path;
    }

    /**
     * Reads a text file for import. A missing file shows a toast and returns "". An empty file
     * returns "" quietly, and anything over 900,000 bytes shows a size-limit toast and returns "".
     * The charset comes from CharsetDetector. Lines are joined with "\n", so "a\r\nb\n" becomes
     * "a\nb", and the result passes through stripControlChars.
     */
    public static String readTextFile(String path) {
        String text = "";

        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(MainApplication.getAppContext(), R.string.toast_text_not_found, Toast.LENGTH_LONG).show();
            return text;
        } else if (file.length() == 0) {
            return text;
        } else {
            if (file.length() > 900000) { // 900k
                Toast.makeText(MainApplication.getAppContext(), R.string.toast_text_import_txt_limit, Toast.LENGTH_LONG).show();
                return text;
            }
        }

        try {
            InputStream in = new FileInputStream(file);
            StringBuilder stringBuilder = new StringBuilder();
            boolean firstString = true;
            Charset charset = new CharsetDetector().detect(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            String receiveString = "";
            try {
                while ((receiveString = reader.readLine()) != null) {
                    if (!firstString) {
                        stringBuilder.append("\n").append(receiveString);
                    } else {
                        stringBuilder.append(receiveString);
                        firstString = false;
                    }
                }
                reader.close();
            } catch (IOException e) {
                // A read error partway through discards everything read so far, so the caller gets
                // "" rather than a truncated text.
                stringBuilder = new StringBuilder();
                e.printStackTrace();
            }
            in.close();
            if (stringBuilder.length() > 0) text = stringBuilder.toString();
        } catch (
                IOException e) {
            e.printStackTrace();
            // Covers failures to open the file or detect its charset.
            return "";
        }

        return stripControlChars(text);
    }

}
