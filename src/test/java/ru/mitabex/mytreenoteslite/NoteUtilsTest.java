package ru.mitabex.mytreenoteslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.util.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class NoteUtilsTest {

    private static List<String> titles(MyNote parent) {
        List<String> result = new ArrayList<>();
        for (MyNote n : parent.getChildren()) result.add(n.getTile());
        return result;
    }

    @Test
    public void firstStartCreatesTheDefaultDatabaseOnce() {
        Context context = RuntimeEnvironment.getApplication();
        File db = new File(context.getFilesDir(), "MyTreeNotes.mtnt");
        assertFalse(db.exists());

        assertTrue(NoteUtils.createDefaultBase());
        MyNote root = new MyNote(null);
        assertEquals(NoteStorage.LoadResult.OK, NoteStorage.getInstance().loadDatabase(root));
        assertEquals(Arrays.asList("Welcome", "Folder", "Shopping list"), titles(root));
        MyNote folder = root.getChildren().get(1);
        assertTrue(folder.isFolderClassic());
        assertEquals(Arrays.asList("First note in the folder", "Second note in the folder"), titles(folder));
        assertEquals("Bread\nMilk\nTea", root.getChildren().get(2).getValue());
        // Normalised on the way: every note has a date now.
        assertTrue(folder.getChildren().get(1).getDate() > 0);

        // An existing database is never replaced.
        assertFalse(NoteUtils.createDefaultBase());
    }

    private static String readAs(byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return NoteUtils.readTextFile(file.getPath());
    }

    @Test
    public void textFilesAreReadInTheirCharsetAndCleaned() throws IOException {
        String text = "Привет\r\nмир";
        // A UTF-16 byte order mark decides; the mark itself is not part of the text.
        byte[] utf16 = ("\uFEFF" + text).getBytes("UTF-16LE");
        assertEquals("Привет\nмир", readAs(utf16));
        // Valid UTF-8 without a mark is UTF-8; anything else is windows-1251.
        assertEquals("Привет\nмир", readAs(text.getBytes("UTF-8")));
        assertEquals("Привет\nмир", readAs(text.getBytes(Charset.forName("windows-1251"))));
        // Control characters 1, 12, 27 and surrogate pairs are dropped, tabs stay.
        assertEquals("a\tbcd", readAs("a\u0001\t\u000Cb\u001Bc\uD83D\uDE00d".getBytes("UTF-8")));
    }

    @Test
    public void aPhotoTakenSidewaysIsTurnedUpright() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(StoragePaths.getVisibleMemoryPath(), "photo.jpg");
        assertTrue(photo.getParentFile().mkdirs());
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap upright = NoteUtils.loadSmallBitmap("", "photo.jpg");
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void iconNamesPerCategoryAndTintedIcons() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> all = IconHelper.getIconNames(0);
        assertEquals(12, all.size());
        assertEquals(Arrays.asList("it"), IconHelper.getIconNames(5));
        assertEquals(Arrays.asList("transport"), IconHelper.getIconNames(12));
        for (String name : all) assertNotNull(IconHelper.getIconDrawable(context, name, "#FF0000"));
        assertNull(IconHelper.getIconDrawable(context, "unknown", "#FF0000"));
        assertNotNull(IconHelper.getIconDrawable(context, "food", "not a colour"));

        // 13 = the icons used in the current tree, in table order.
        MyNote root = new MyNote(null);
        new MyNote(root).setIcons(new ArrayList<>(Arrays.asList("tools", "#00FF00")));
        new MyNote(new MyNote(root)).setIcons(new ArrayList<>(Arrays.asList("food", "#0000FF")));
        MainApplication.setCurrentNote(root);
        assertEquals(Arrays.asList("food", "tools"), IconHelper.getIconNames(13));
        MainApplication.setCurrentNote(null);
        assertTrue(IconHelper.getIconNames(13).isEmpty());
    }
}
