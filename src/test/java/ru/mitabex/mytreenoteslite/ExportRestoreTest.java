/*
 * Drives the main screen's toolbar through a whole export and restore cycle and reads the result
 * from the tree in MainApplication and from the files written to storage. Each test starts with
 * cleared static state, storage permission and mounted storage, then builds MainActivity. The
 * helpers model the real flow. export fills the shared export dialog. openList starts the list
 * screen from the intent the main screen recorded and checks one file's row. importFrom confirms
 * inside that list and then hands the list's result back to the main screen by hand, since the two
 * activities are built separately. tree() turns the note tree into a string of titles so that
 * whole trees can be compared with one assertion.
 */
package ru.mitabex.mytreenoteslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.ui.backupFileRestore.BackupFileRestoreActivity;
import ru.mitabex.mytreenoteslite.ui.baseFileRestore.BaseFileRestoreActivity;
import ru.mitabex.mytreenoteslite.ui.branchFileRestore.BranchFileRestoreActivity;
import ru.mitabex.mytreenoteslite.widgetNote.WidgetNote;
import ru.mitabex.mytreenoteslite.widgetNote.WidgetNoteConfigureActivity;

/**
 * Export of the database and of a branch, restore from the base and backup lists, branch import
 * in its four modes and the automatic backup, all through the main screen's toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportRestoreTest {
    /**
     * View ids of the list screens' Import and Delete toolbar items, clicked through findViewById.
     */
    private static final int IMPORT = 1020, DELETE = 1030;
    /**
     * Kept so a test can pause and resume the main screen, which triggers the backup check.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Kept so importFrom can recreate the branch list while its confirmation is open.
     */
    private ActivityController<? extends Activity> listController;

    /**
     * Resets before anything else so that statics left by an earlier test do not leak in.
     * Permission and mounted storage are set before start(), so the activity begins with writable
     * shared storage.
     */
    @Before
    public void setUp() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
    }

    /**
     * Also called from setUp, so the static state is cleared both before and after each test.
     */
    @After
    public void reset() {
        AppState.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * The loaded tree lives in the application's static state, not in the activity, so it survives
     * start() and reset() only as that state allows.
     */
    private static MyNote root() {
        return MainApplication.getCurrentNote();
    }

    // Titles of the tree below the root, e.g. "F[A,B],C".
    private static String tree(MyNote note) {
        StringBuilder s = new StringBuilder();
        for (MyNote child : note.getChildren()) {
            if (s.length() > 0) s.append(',');
            s.append(child.getTile());
            if (child.getChildCount() > 0) s.append('[').append(tree(child)).append(']');
        }
        return s.toString();
    }

    /**
     * A missing fragment fails with its tag as the message. The dialog is read from the framework
     * fragment manager the screens use for these dialogs.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Idling after the click lets the dialog's callbacks, toasts and any follow-up transaction run
     * before the caller checks them.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Database and branch export share the "dialogexport" dialog; item picks which toolbar entry
     * opens it.
     */
    private void export(int item, String name, String password, String confirm) {
        main.findViewById(item).performClick();
        AlertDialog d = dialog(main, "dialogexport");
        ((EditText) d.findViewById(R.id.editTextFileName)).setText(name);
        ((EditText) d.findViewById(R.id.editTextExportPassword)).setText(password);
        ((EditText) d.findViewById(R.id.editTextExportConfirmPassword)).setText(confirm);
        ok(d);
    }

    // Opens a list from the toolbar and selects the row of the named file.
    private <T extends Activity> T openList(int item, Class<T> screen, String fileName) {
        main.findViewById(item).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        listController = controller;
        T list = controller.get();
        if (fileName != null) {
            ListView rows = list.findViewById(listId(screen));
            int position = -1;
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                if (((FileEntry) rows.getAdapter().getItem(i)).getName().equals(fileName)) position = i;
            assertTrue(fileName + " listed", position >= 0);
            rows.performItemClick(null, position, position);
        }
        return list;
    }

    /**
     * Every screen other than the base and backup lists falls through to the branch list's id.
     */
    private static int listId(Class<?> screen) {
        return screen == BaseFileRestoreActivity.class ? R.id.listViewBase
                : screen == BackupFileRestoreActivity.class ? R.id.listViewBackup : R.id.listViewBranch;
    }

    // Taps Import, confirms and hands the list's result to the main screen.
    private void importFrom(Activity list, String tag) {
        list.findViewById(IMPORT).performClick();
        ok(dialog(list, tag));
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    // The branch list asks the mode first, then confirms.
    private void importFrom(Activity list, String tag, int mode) {
        list.findViewById(IMPORT).performClick();
        AlertDialog choice = dialog(list, tag);
        choice.getListView().setItemChecked(mode, true);
        ok(choice);
        // The screen turns while the confirmation is shown.
        if (mode == 2) list = listController.recreate().get();
        ok(dialog(list, "branchSelectType"));
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers the password dialog the main screen shows when it restores an encrypted file.
     */
    private void password(String text) {
        AlertDialog d = dialog(main, "dialogfilepassword");
        ((EditText) d.findViewById(R.id.editPassword)).setText(text);
        ok(d);
    }

    /**
     * Decodes as UTF-8 only for the prefix checks below.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void exportedDatabaseIsRestoredFromTheBaseListWithItsPassword() throws Exception {
        root().addNote("id-kept", "Kept", "", "", 0, 1000L, 0, 0, 0, 0, 0, "");
        main.saveDatabase();
        // Recorded to show at the later check that exporting leaves the database date as it was.
        long savedDate = NoteStorage.databaseDate;
        // The expected tree after restore: it includes Kept but not Added, which is only made
        // after the export.
        String before = tree(root());

        export(R.id.menu_export_database, "plain", "", "");
        // The file name is the typed name plus "_base.mtnt", in the visible storage path.
        File plain = new File(StoragePaths.getVisiblePath(), "plain_base.mtnt");
        // Empty passwords give a plain XML file, while the encrypted export below does not start
        // with the XML header.
        assertTrue(read(plain).startsWith("<?xml"));
        assertEquals(main.getString(R.string.toast_text_export_done, plain.getPath()), ShadowToast.getTextOfLatestToast());
        // Passwords that differ keep the dialog open.
        export(R.id.menu_export_database, "secret", "pw1", "pw2");
        assertEquals(main.getString(R.string.toast_text_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        // The same dialog instance stays open, so fixing the confirm field and pressing OK again
        // completes the export.
        AlertDialog d = dialog(main, "dialogexport");
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.editTextExportConfirmPassword)).setText("pw1");
        ok(d);
        File secret = new File(StoragePaths.getVisiblePath(), "secret_base.mtnt");
        assertFalse(read(secret).startsWith("<?xml"));
        assertEquals(savedDate, NoteStorage.databaseDate);

        root().addNote("id-added", "Added", "", "", 0, 2000L, 0, 0, 0, 0, 0, "");
        main.saveDatabase();
        // A wrong password is refused and the tree stays.
        importFrom(openList(R.id.menu_restore_base, BaseFileRestoreActivity.class, "secret_base.mtnt"), "baseRestore");
        password("bad");
        // The tree still holds Added, so it differs from the exported one.
        assertNotEquals(before, tree(root()));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_text_wrong_password))
                || ShadowToast.showedToast(main.getString(R.string.toast_text_database_decrypt_error)));
        importFrom(openList(R.id.menu_restore_base, BaseFileRestoreActivity.class, "secret_base.mtnt"), "baseRestore");
        password("pw1");
        assertEquals(before, tree(root()));
        // It was saved as the database.
        reset();
        // start() after reset() loads from disk, so equal trees here mean the restore was written
        // as the database.
        start();
        assertEquals(before, tree(root()));

        // Delete from the list: the file and its row go.
        BaseFileRestoreActivity list = openList(R.id.menu_restore_base, BaseFileRestoreActivity.class, "plain_base.mtnt");
        // The row count is taken before deleting, to check that exactly one row goes.
        int rows = ((ListView) list.findViewById(R.id.listViewBase)).getAdapter().getCount();
        list.findViewById(DELETE).performClick();
        ok(dialog(list, "baseDelete"));
        assertFalse(plain.exists());
        assertEquals(rows - 1, ((ListView) list.findViewById(R.id.listViewBase)).getAdapter().getCount());
    }

    @Test
    public void exportWithNoDestinationWritesNothing() {
        // Without the permission there is no visible destination, so the export stops with a toast
        // and no file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        export(R.id.menu_export_database, "none", "", "");
        assertEquals(main.getString(R.string.toast_text_internal_memory_visible_is_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StoragePaths.getVisiblePath(), "none_base.mtnt").exists());
    }

    // The local tree each import starts from: A changed after the export, B moved out and older
    // than in the file, C deleted.
    private void localTree() {
        // The tree is set as the current note before start(), and the root is then made the folder
        // shown, which mode 3 imports into.
        reset();
        MyNote local = new MyNote(null);
        MyNote folder = local.addNote("F", "F", "", "", 0, 1000L, 0, 0, 0, 0x100, 0, "");
        folder.addNote("A", "A-local", "", "", 0, 3000L, 0, 0, 0, 0, 0, "");
        local.addNote("B", "B-old", "", "", 0, 500L, 0, 0, 0, 0, 0, "");
        MainApplication.setCurrentNote(local);
        start();
        NoteSelection.nextNote = local;
    }

    @Test
    public void branchIsImportedInEachMode() {
        // The exported branch is F with A, B and C, all dated 1000.
        MyNote folder = root().addNote("F", "F", "", "", 0, 1000L, 0, 0, 0, 0x100, 0, "");
        for (String id : new String[]{"A", "B", "C"})
            folder.addNote(id, id, "", "", 0, 1000L, 0, 0, 0, 0, 0, "");
        // The branch export takes the current note, here F.
        NoteSelection.currentNote = folder;
        export(R.id.menu_export_branch, "work", "", "");
        assertTrue(new File(StoragePaths.getVisiblePath(), "work_branch.mtnt").length() > 56);
        // Sent through a content uri that the receiving app may read.
        BranchFileRestoreActivity shared = openList(R.id.menu_import_branch, BranchFileRestoreActivity.class, "work_branch.mtnt");
        // 1040 is the id of the list's share item, and "branchShare" is the tag of its
        // confirmation.
        shared.findViewById(1040).performClick();
        ok(dialog(shared, "branchShare"));
        // The share is wrapped in a chooser, whose target intent is read from EXTRA_INTENT.
        Intent send = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Takes the share list's start request off the queue so that each later importFrom pairs
        // with its own openList.
        shadowOf(main).getNextStartedActivityForResult();

        // Traced from the local tree. Local A (3000) is newer than the file's A (1000), so it
        // keeps its title in every mode. Local B (500) is older, so modes 1 and 2 update it to
        // "B". C is missing, so modes 1 to 3 add it. Mode 0 appends the whole branch as a third
        // root child.
        String[] expected = {
                "F[A-local],B-old,F[A,B,C]", // 0: a copy with new ids
                "F[A-local,C],B",            // 1: newer notes updated, missing ones added
                "F[A-local,B,C]",            // 2: also moved back into place
                "F[A-local],B-old,C"};       // 3: only the missing ones, into the folder shown
        for (int mode = 0; mode < 4; mode++) {
            // Each mode starts from a fresh local tree, so the results do not build on one
            // another.
            localTree();
            BranchFileRestoreActivity list = openList(R.id.menu_import_branch, BranchFileRestoreActivity.class, "work_branch.mtnt");
            importFrom(list, "branchRestore", mode);
            assertEquals("mode " + mode, expected[mode], tree(root()));
            // The copy appended in mode 0 must not reuse the exported folder's id.
            if (mode == 0) assertNotEquals("F", root().getChildren().get(2).getId());
        }
        // Saved as the database.
        reset();
        start();
        assertEquals(expected[3], tree(root()));

    }

    @Test
    public void aWidgetShowsItsNoteRenamedByABranchImport() {
        MyNote folder = root().addNote("F", "F", "", "", 0, 1000L, 0, 0, 0, 0x100, 0, "");
        MyNote a = folder.addNote("A", "A", "", "", 0, 1000L, 0, 0, 0, 0, 0, "");
        NoteSelection.currentNote = folder;
        export(R.id.menu_export_branch, "renamed", "", "");
        // A widget shows A, then named A-old and older than in the file, not on screen.
        a.setTitle("A-old");
        a.setDate(500L);
        // With no current note and a refresh, the main list no longer shows the folder holding A.
        NoteSelection.currentNote = null;
        main.refresh();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        int widgetId = widgets.createWidget(WidgetNote.class, R.layout.widget_note);
        // Binds the new widget to note A before the import changes it.
        WidgetNoteConfigureActivity.saveNote(main, widgetId, a);
        importFrom(openList(R.id.menu_import_branch, BranchFileRestoreActivity.class, "renamed_branch.mtnt"), "branchRestore", 1);
        assertEquals("A", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.editTextFind)).getText().toString());
    }

    @Test
    public void dueBackupIsListedAndRestoredAndAFailingOneNotified() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Daily backups to the default folder (location 2) are on by default: the app's own
        // folder, with shared storage unmounted and no permission. A later session: the first
        // one, which wrote the default database, keeps its save date.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The notification check below uses id 90001, which is expected to be absent after a
        // successful backup.
        NoteStorage.keepSaveDate = false;
        main.saveDatabase();
        String before = tree(root());
        // Pausing and resuming the main screen runs the backup check, and the backup lands in the
        // Backup folder under the app's files directory.
        controller.pause().resume();
        File[] backups = new File(app.getFilesDir(), "Backup").listFiles();
        assertEquals(1, backups.length);
        // Backup names end in _backup followed by one digit from 1 to 7.
        assertTrue(backups[0].getName().matches(".*_backup[1-7]\\.mtnt"));
        assertNull(shadowOf(notifications).getNotification(90001));

        // Added after the backup, so restoring it must bring the tree back to before.
        root().addNote("id-later", "Later", "", "", 0, 2000L, 0, 0, 0, 0, 0, "");
        main.saveDatabase();
        BackupFileRestoreActivity list = openList(R.id.menu_restore_backup, BackupFileRestoreActivity.class, backups[0].getName());
        assertEquals(1, ((ListView) list.findViewById(R.id.listViewBackup)).getAdapter().getCount());
        importFrom(list, "backupRestore");
        assertEquals(before, tree(root()));

        // Custom folder (4) with no path: the backup fails, and with none in the last day it is
        // notified; the tap opens the main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("pref_key_archives_location", "4").commit();
        // Makes the storage read the changed preference before the next resume.
        MainApplication.getStorage().reload();
        controller.pause().resume();
        Notification n = shadowOf(notifications).getNotification(90001);
        assertNotNull(n);
        assertEquals(app.getString(R.string.backupcreator_error_create_backup), shadowOf(n).getContentTitle());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A later success clears it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        MainApplication.getStorage().reload();
        controller.pause().resume();
        assertNull(shadowOf(notifications).getNotification(90001));
    }
}
