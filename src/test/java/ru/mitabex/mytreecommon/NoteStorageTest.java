package ru.mitabex.mytreecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.mitabex.mytreecommon.NoteStorage.LoadResult;
import ru.mitabex.mytreecommon.sorting.DateComparator;
import ru.mitabex.mytreenoteslite.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class NoteStorageTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void clearSecret() {
        MainApplication.setSecret(null);
    }

    private static File databaseFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "MyTreeNotes.mtnt");
    }

    private static MyNote sampleTree() {
        MyNote root = new MyNote(null);
        root.setKeyword("root keyword");
        root.setMap("{\"colors\":\"1\"}");
        root.setDate(500L);
        MyNote folder = root.addNote("id-folder", "Папка <&> \"A\"", "first line\nsecond line", "kw", 2,
                1000L, 0, 0, 0, 0x100 | 0x8, 0, "");
        folder.addNote("id-child", "Child", "", "", 0, 2000L, 1700000000000L, 3, 1, 0x4, -1700000100000L,
                "{\"RPD\":\"3\"}");
        root.addNote("id-leaf", "Leaf", "v", "", 0, 3000L, 0, 0, 0, 0, 0, "");
        return root;
    }

    private static void assertSameTree(MyNote expected, MyNote actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getKeyword(), actual.getKeyword());
        assertEquals(expected.getSort(), actual.getSort());
        assertEquals(expected.getDate(), actual.getDate());
        assertEquals(expected.getMap(), actual.getMap());
        assertEquals(expected.getFlags(), actual.getFlags());
        if (!"ROOT".equals(expected.getId())) {
            assertEquals(expected.getTile(), actual.getTile());
            assertEquals(expected.getValue(), actual.getValue());
            assertEquals(expected.getReminderDate(), actual.getReminderDate());
            assertEquals(expected.getReminderCheckDays(), actual.getReminderCheckDays());
            assertEquals(expected.getReminderPeriod(), actual.getReminderPeriod());
            assertEquals(expected.getReminderDone(), actual.getReminderDone());
        }
        List<MyNote> e = expected.getChildren();
        List<MyNote> a = actual.getChildren();
        assertEquals(e.size(), a.size());
        for (int i = 0; i < e.size(); i++) assertSameTree(e.get(i), a.get(i));
    }

    @Test
    public void savesAndLoadsThePlainDatabase() throws IOException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertSame(MainApplication.getStorage(), MyTreeApp.getSettings());

        MyNote saved = sampleTree();
        assertTrue(NoteStorage.getInstance().saveDatabase(saved, 123456L));
        String text = new String(Files.readAllBytes(databaseFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("<?xml"));
        assertTrue(text.contains("<DB ver=\"8\" date=\"123456\">"));
        assertFalse(NoteStorage.getInstance().hasEncryptedDatabase());

        MyNote loaded = new MyNote(null);
        assertEquals(LoadResult.OK, NoteStorage.getInstance().loadDatabase(loaded));
        assertSameTree(saved, loaded);
        assertEquals(123456L, NoteStorage.databaseDate);
    }

    @Test
    public void encryptedDatabaseOpensOnlyWithItsPassword() throws IOException {
        MyNote saved = sampleTree();
        MainApplication.setSecret("1234");
        assertTrue(NoteStorage.getInstance().saveDatabase(saved, 1L));
        String text = new String(Files.readAllBytes(databaseFile().toPath()), StandardCharsets.UTF_8);
        assertFalse(text.startsWith("<?xml"));
        assertFalse(text.contains("Child"));
        assertTrue(NoteStorage.getInstance().hasEncryptedDatabase());

        MyNote loaded = new MyNote(null);
        assertEquals(LoadResult.OK, NoteStorage.getInstance().loadDatabase(loaded));
        assertSameTree(saved, loaded);

        // "1235" differs from "1234" only in the bit DES ignores in a raw key byte
        for (String wrong : Arrays.asList("1235", "4321", null)) {
            CommonUtils.pendingText = wrong;
            assertEquals(LoadResult.WRONG_PASSWORD, NoteStorage.getInstance().loadDatabase(new MyNote(null)));
        }

        // Removing the password saves the database as plain XML again
        MainApplication.setSecret(null);
        assertTrue(NoteStorage.getInstance().saveDatabase(saved, 2L));
        assertFalse(NoteStorage.getInstance().hasEncryptedDatabase());
        assertEquals(LoadResult.OK, NoteStorage.getInstance().loadDatabase(new MyNote(null)));
    }

    @Test
    public void aFailedSaveKeepsTheDatabase() {
        MyNote saved = sampleTree();
        assertTrue(NoteStorage.getInstance().saveDatabase(saved, 1L));
        // A title with a character that XML cannot hold
        MyNote bad = sampleTree();
        MyNote.findById(bad, "id-child").setTitle("bell \u0007");
        assertFalse(NoteStorage.getInstance().saveDatabase(bad, 2L));
        // A disk that fills up after the first 100 bytes
        Context app = RuntimeEnvironment.getApplication();
        NoteStorage.getInstance().setContext(new ContextWrapper(app) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        super.write(b, off, Math.min(len, 100));
                        if (len > 100) throw new IOException("No space left on device");
                    }
                };
            }
        });
        try {
            assertFalse(NoteStorage.getInstance().saveDatabase(sampleTree(), 3L));
        } finally {
            NoteStorage.getInstance().setContext(app);
        }
        MyNote loaded = new MyNote(null);
        assertEquals(LoadResult.OK, NoteStorage.getInstance().loadDatabase(loaded));
        assertSameTree(saved, loaded);
    }

    private static LoadResult loadFile(String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(databaseFile())) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return NoteStorage.getInstance().loadDatabase(new MyNote(null));
    }

    @Test
    public void badFilesGiveTheirLoadResult() throws IOException {
        assertEquals(LoadResult.FILE_NOT_FOUND, NoteStorage.getInstance().loadDatabase(new MyNote(null)));
        String header = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";
        assertEquals(LoadResult.DATABASE_CORRUPTED, loadFile(header.substring(0, 56)));
        assertEquals(LoadResult.DATABASE_CORRUPTED, loadFile(header + "<notes><T id=\"a\" title=\"not a database\" /></notes>"));
        assertEquals(LoadResult.DATABASE_VERSION_NEWER, loadFile(header + "<DB ver=\"9\" date=\"1\"><T id=\"ROOT\" /></DB>"));
        assertEquals(LoadResult.OK, loadFile(header + "<DB ver=\"8\" date=\"1\"><T id=\"ROOT\" /></DB>"));
    }

    @Test
    public void notesWithChildrenLoadAsFolders() {
        MyNote root = new MyNote(null);
        MyNote parent = root.addNote("id-parent", "Parent", "", "", 0, 1L, 0, 0, 0, 0, 0, "");
        parent.addNote("id-child", "Child", "", "", 0, 1L, 0, 0, 0, 0, 0, "");
        root.addNote("id-leaf", "Leaf", "", "", 0, 1L, 0, 0, 0, 0x8, 0, "");
        assertFalse(parent.isFolderClassic());
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1L));

        MyNote loaded = new MyNote(null);
        assertEquals(LoadResult.OK, NoteStorage.getInstance().loadDatabase(loaded));
        MyNote loadedParent = MyNote.findById(loaded, "id-parent");
        assertTrue(loadedParent.isFolderClassic());
        assertEquals(0x100, loadedParent.getFlags());
        MyNote loadedLeaf = MyNote.findById(loaded, "id-leaf");
        assertFalse(loadedLeaf.isFolderClassic());
        assertEquals(0x8, loadedLeaf.getFlags());
        assertFalse(MyNote.findById(loaded, "id-child").isFolderClassic());
    }

    @Test
    public void dateComparatorOrdersByTheReminderTimeThatApplies() {
        long now = System.currentTimeMillis();
        MyNote root = new MyNote(null);
        MyNote inTwoDays = root.addNote("2", "once in 2 days", "", "", 0, 1L, now + 2 * DAY, 0, 0, 0, 0, "");
        MyNote weeklyDone = root.addNote("4", "weekly, done: next in 4 days", "", "", 0, 1L, now - 10 * DAY, 0, 1, 0, now - DAY / 24, "");
        MyNote none = root.addNote("0", "no reminder", "", "", 0, 1L, 0, 0, 0, 0, 0, "");
        MyNote doneAt = root.addNote("3", "done time given as minus 3 days ahead", "", "", 0, 1L, now + DAY, 0, 0, 0, -(now + 3 * DAY), "");
        MyNote weeklyDue = root.addNote("1", "weekly, due 3 days ago", "", "", 0, 1L, now - 10 * DAY, 0, 1, 0, 0, "");
        MyNote tomorrow = root.addNote("1b", "once tomorrow", "", "", 0, 1L, now + DAY - 1000, 0, 0, 0, 0, "");
        MyNote everyFiveDays = root.addNote("5", "every 5 days from 12 days ago: due 2 days ago", "", "", 0, 1L,
                now - 12 * DAY + 1000, 0, 1, 0, 0, "{\"RPD\":\"5\"}");

        List<MyNote> notes = new ArrayList<>(root.getChildren());
        Collections.sort(notes, new DateComparator());
        List<String> ids = new ArrayList<>();
        for (MyNote n : notes) ids.add(n.getId());
        assertEquals(Arrays.asList("0", "1", "5", "1b", "2", "3", "4"), ids);
    }
}
