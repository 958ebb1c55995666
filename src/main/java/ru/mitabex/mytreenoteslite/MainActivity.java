package ru.mitabex.mytreenoteslite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.GestureTouchListener;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.backup.BackupChannel;
import ru.mitabex.mytreenoteslite.backup.BackupScheduler;
import ru.mitabex.mytreenoteslite.ui.backupFileRestore.BackupFileRestoreActivity;
import ru.mitabex.mytreenoteslite.ui.baseFileRestore.BaseFileRestoreActivity;
import ru.mitabex.mytreenoteslite.ui.branchFileRestore.BranchFileRestoreActivity;
import ru.mitabex.mytreenoteslite.ui.statistics.ExportDialogFragment;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreecommon.dialog.ContactDialogFragment;
import ru.mitabex.mytreecommon.selection.FlatSelection;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreecommon.selection.SearchSelection;
import ru.mitabex.mytreenoteslite.list.ItemActions;
import ru.mitabex.mytreenoteslite.list.NoteTouchCallback;
import ru.mitabex.mytreenoteslite.settings.AppSettings;
import ru.mitabex.mytreenoteslite.ui.DividerItemDecoration;
import ru.mitabex.mytreenoteslite.ui.NoteAdapter;
import ru.mitabex.mytreenoteslite.ui.colorNote.ColorNoteActivity;
import ru.mitabex.mytreenoteslite.ui.iconNote.IconNoteActivity;
import ru.mitabex.mytreenoteslite.ui.keyword.KeywordActivity;
import ru.mitabex.mytreenoteslite.ui.share.ShareActivity;
import ru.mitabex.mytreenoteslite.ui.statistics.PasswordDialog;
import ru.mitabex.mytreenoteslite.ui.tree.FlatNoteAdapter;
import ru.mitabex.mytreenoteslite.ui.tree.TreeNoteAdapter;
import ru.mitabex.mytreenoteslite.ui.about.AboutActivity;
import ru.mitabex.mytreenoteslite.ui.myPassword.MyPassword;
import ru.mitabex.mytreenoteslite.ui.settings.FragmentPreferences;
import ru.mitabex.mytreenoteslite.widgetNote.WidgetNoteConfigureActivity;

/**
 * The note list: tree mode (folders open in place) or folder mode (one folder at a time, rows
 * can be dragged). Every other screen is reached from its toolbar.
 */
public class MainActivity extends AppCompatActivity implements ItemActions,
        PasswordDialog.PasswordDialogListener, ConfirmDialog.ActionResultListener,
        ContactDialogFragment.ContactActionListener, BackupScheduler.BackupListener {

    // ConfirmDialog request codes
    private static final int CONFIRM_EXIT = 1;
    // Request codes of the note icon, colours and keywords screens
    private static final int REQUEST_NOTE_ICON = 601;
    private static final int REQUEST_NOTE_COLORS = 602;
    private static final int REQUEST_NOTE_KEYWORDS = 603;
    // Request codes of the base, backup and branch file lists
    private static final int REQUEST_RESTORE_BASE = 801;
    private static final int REQUEST_RESTORE_BACKUP = 802;
    private static final int REQUEST_IMPORT_BRANCH = 803;
    // Request codes of the settings and password screens
    private static final int REQUEST_SETTINGS = 901;
    private static final int REQUEST_PASSWORD = 902;

    private final AppSettings settings = MainApplication.getStorage();
    // Filled by the selection and read by the adapter; never replaced.
    private final ArrayList<MyNote> notes = new ArrayList<>();
    private NoteSelection selection;
    private NoteAdapter adapter;
    private RecyclerView list;
    private ItemTouchHelper dragHelper;
    private ScrollableToolbar toolbar;
    private MyNote root;
    // The dragged note, and whether it has moved since the long press.
    private MyNote dragNote;
    private boolean dragMoved;
    // Position of the current note, reported while binding.
    private int currentPosition = -1;
    // The toolbar's place and icon size the screen was built with.
    private boolean toolbarAtBottom;
    private boolean largeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(1, ContextCompat.getColor(this,
                settings.isLightTheme() ? R.color.lv_DividerColor : R.color.lv_DividerColor_Dark)));

        toolbar = new ScrollableToolbar(this);
        largeIcon = settings.isLargeIcons();
        toolbarAtBottom = settings.isToolbarAtBottom();
        toolbar.setLargeIcon(largeIcon);
        addToolbarItems();
        toolbar.setOnMenuItemClickListener(this::onToolbarItemClick);
        toolbar.attachToolbar(this, (LinearLayout) findViewById(R.id.mainLayout), toolbarAtBottom);

        if (savedInstanceState == null) showNewsIfNew();
        if (savedInstanceState == null) takeWidgetNote(getIntent());
        root = MainApplication.getCurrentNote();
        if (root != null) {
            showList();
        } else {
            NoteUtils.createDefaultBase();
            if (CommonUtils.pendingText != null || !NoteStorage.getInstance().hasEncryptedDatabase())
                openDatabase();
            else
                new PasswordDialog().show(getFragmentManager(), "dialogenterpassword");
        }
    }

    /**
     * The toolbar's items: one line per screen, toolbar.addImageButton(R.id.x, R.drawable.x,
     * R.string.x) or toolbar.addOverflowItem(...), handled in onToolbarItemClick.
     */
    private void addToolbarItems() {
        toolbar.addImageButton(R.id.menu_search, R.drawable.icon_search, R.string.word_search);
        toolbar.addImageButton(R.id.menu_expand, R.drawable.icon_expand, R.string.word_expand);
        toolbar.addImageButton(R.id.menu_collapse, R.drawable.icon_collapse, R.string.word_collapse);
        toolbar.addImageButton(R.id.menu_note_icon, R.drawable.icon_note_icon, R.string.text_note_icon);
        toolbar.addImageButton(R.id.menu_note_colors, R.drawable.icon_palette, R.string.text_note_colors);
        toolbar.addImageButton(R.id.menu_note_keywords, R.drawable.icon_keywords, R.string.word_keywords);
        toolbar.addImageButton(R.id.menu_share, R.drawable.icon_share, R.string.word_share);
        toolbar.addImageButton(R.id.menu_export_database, R.drawable.icon_export_database, R.string.action_Export_Database);
        toolbar.addImageButton(R.id.menu_export_branch, R.drawable.icon_export_branch, R.string.action_Export_Branch);
        toolbar.addImageButton(R.id.menu_restore_base, R.drawable.icon_import_database, R.string.action_Import_Database);
        toolbar.addImageButton(R.id.menu_restore_backup, R.drawable.icon_restore_backup, R.string.action_Restore_Backup);
        toolbar.addImageButton(R.id.menu_import_branch, R.drawable.icon_import_branch, R.string.action_Import_Branch);
        toolbar.addImageButton(R.id.menu_settings, R.drawable.icon_settings, R.string.action_settings);
        toolbar.addImageButton(R.id.menu_about, R.drawable.icon_about, R.string.action_About);
    }

    private boolean onToolbarItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                if (selection != null) askSearchText();
                return true;
            case R.id.menu_expand: // the whole branch of the current note, or of the folder shown
                if (selection != null) selection.expandBranch(getSelectedNote());
                refresh();
                return true;
            case R.id.menu_collapse: // the top-level branch of the current note
                if (selection != null) selection.syncCursor(getSelectedNote());
                refresh();
                return true;
            case R.id.menu_share: // ShareActivity reads the current note and the selection
                if (NoteSelection.currentNote != null) startActivity(new Intent(this, ShareActivity.class));
                return true;
            case R.id.menu_note_icon:
            case R.id.menu_note_colors:
            case R.id.menu_note_keywords:
                startNoteScreen(item.getItemId());
                return true;
            case R.id.menu_export_database:
            case R.id.menu_export_branch:
                showExportDialog(item.getItemId() == R.id.menu_export_database ? 0 : 1);
                return true;
            case R.id.menu_restore_base:
                startActivityForResult(new Intent(this, BaseFileRestoreActivity.class), REQUEST_RESTORE_BASE);
                return true;
            case R.id.menu_restore_backup:
                startActivityForResult(new Intent(this, BackupFileRestoreActivity.class), REQUEST_RESTORE_BACKUP);
                return true;
            case R.id.menu_import_branch:
                startActivityForResult(new Intent(this, BranchFileRestoreActivity.class), REQUEST_IMPORT_BRANCH);
                return true;
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, FragmentPreferences.class), REQUEST_SETTINGS);
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_NOTE_ICON:
            case REQUEST_NOTE_COLORS:
            case REQUEST_NOTE_KEYWORDS:
                if (resultCode == RESULT_OK && data != null) storeNoteScreenResult(requestCode, data);
                break;
            case REQUEST_RESTORE_BASE:
            case REQUEST_RESTORE_BACKUP:
            case REQUEST_IMPORT_BRANCH:
                if (resultCode == RESULT_OK && data != null) onFileChosen(requestCode, data);
                break;
            case REQUEST_SETTINGS:
                if (resultCode == RESULT_OK && data != null) onSettingsChanged(data);
                break;
            default:
                break;
        }
    }

    // The icon, colours or keywords screen for the current note, given what the note has now.
    private void startNoteScreen(int itemId) {
        MyNote note = NoteSelection.currentNote;
        if (note == null) return;
        if (itemId == R.id.menu_note_keywords) {
            startActivityForResult(new Intent(this, KeywordActivity.class)
                    .putExtra("keyword", note.getKeyword()), REQUEST_NOTE_KEYWORDS);
            return;
        }
        Intent intent = new Intent(this, itemId == R.id.menu_note_icon ? IconNoteActivity.class : ColorNoteActivity.class);
        ArrayList<String> colors = note.getColors();
        if (colors.size() > 1)
            intent.putExtra("colorText", colors.get(0)).putExtra("colorBackground", colors.get(1));
        if (itemId == R.id.menu_note_colors) {
            startActivityForResult(intent, REQUEST_NOTE_COLORS);
            return;
        }
        ArrayList<String> icons = note.getIcons();
        if (icons.size() == 2)
            intent.putExtra("iconName", icons.get(0)).putExtra("iconColor", icons.get(1));
        startActivityForResult(intent.putExtra("noteTitle", note.getShortTitle()), REQUEST_NOTE_ICON);
    }

    // What the icon, colours or keywords screen chose is stored on the current note and saved.
    private void storeNoteScreenResult(int requestCode, Intent data) {
        MyNote note = NoteSelection.currentNote;
        if (note == null) return;
        if (requestCode == REQUEST_NOTE_ICON)
            note.setIcons(new ArrayList<>(Arrays.asList(data.getStringExtra("iconName"), data.getStringExtra("iconColor"))));
        else if (requestCode == REQUEST_NOTE_COLORS)
            note.setColors(new ArrayList<>(Arrays.asList(data.getStringExtra("colorText"), data.getStringExtra("colorBackground"))));
        else
            note.setKeyword(data.getStringExtra("keyword"));
        saveDatabase();
        refresh();
    }

    /**
     * The note the screens work on: the highlighted one, or else the folder shown.
     */
    public MyNote getSelectedNote() {
        return NoteSelection.currentNote != null ? NoteSelection.currentNote : NoteSelection.nextNote;
    }

    public boolean saveDatabase() {
        return saveDatabase(notes);
    }

    // The widgets showing one of the changed notes take its new content.
    private boolean saveDatabase(List<MyNote> changed) {
        WidgetNoteConfigureActivity.updateWidgetsForNotes(this, changed);
        return NoteStorage.getInstance().saveDatabase(root, System.currentTimeMillis());
    }

    // Only the notes holding the text are listed; an empty text lists all. Folder mode searches the
    // title or text of the folder's children; tree mode (FlatSelection) only the titles of open rows.
    private void askSearchText() {
        EditText input = new EditText(this);
        input.setText(selection.getSearchText());
        new AlertDialog.Builder(this).setTitle(R.string.word_search).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    selection.setSearchText(input.getText().toString());
                    refresh();
                })
                .setNegativeButton(R.string.word_cancel, null).show();
    }

    /**
     * Lists the current folder again (after notes were added, changed or removed) and redraws.
     */
    public void refresh() {
        if (adapter == null) return;
        selection.rebuildList(NoteSelection.nextNote, notes);
        adapter.refreshLayout();
    }

    // Loads the database file; a wrong password asks again.
    private void openDatabase() {
        MyNote newRoot = new MyNote(null);
        NoteStorage.LoadResult result = NoteStorage.getInstance().loadDatabase(newRoot);
        if (result == NoteStorage.LoadResult.OK) {
            MainApplication.setSecret(CommonUtils.pendingText);
            useRoot(newRoot);
            showList();
            moveToHandedFolder();
        } else if (result == NoteStorage.LoadResult.WRONG_PASSWORD) {
            CommonUtils.pendingText = null;
            Toast.makeText(this, R.string.toast_text_wrong_password, Toast.LENGTH_SHORT).show();
            new PasswordDialog().show(getFragmentManager(), "dialogenterpassword");
        } else {
            Toast.makeText(this, R.string.toast_text_database_corrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // A newly loaded tree becomes the app's; the list starts again at its top.
    private void useRoot(MyNote newRoot) {
        MainApplication.setCurrentNote(newRoot);
        root = newRoot;
        NoteSelection.currentNote = null;
        NoteSelection.nextNote = null;
        NoteSelection.selectedIds.clear();
    }

    @Override
    public void onPasswordEntered(String password) {
        if (importPath != null) { // the password of a chosen base, backup or branch file
            CommonUtils.pendingHint = password;
            importFile();
            return;
        }
        CommonUtils.pendingText = password;
        openDatabase();
    }

    @Override
    public void onCancelled() {
        if (importPath != null) { // no password for the chosen file: nothing is imported
            importPath = null;
            return;
        }
        finish();
    }

    // Builds the selection and adapter of the mode the settings give.
    private void showList() {
        if (NoteSelection.nextNote == null) NoteSelection.nextNote = root;
        if (settings.isFolderMode()) {
            selection = new SearchSelection();
            FlatNoteAdapter flatAdapter = new FlatNoteAdapter(this, notes, this);
            adapter = flatAdapter;
            dragHelper = new ItemTouchHelper(new NoteTouchCallback(flatAdapter) {
                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    onDragEnded();
                }
            });
            dragHelper.attachToRecyclerView(list);
            list.setOnTouchListener(null);
        } else {
            selection = new FlatSelection();
            adapter = new TreeNoteAdapter(this, notes, this);
            if (dragHelper != null) dragHelper.attachToRecyclerView(null);
            list.setOnTouchListener(new GestureTouchListener(this) {
                @Override
                public boolean onTapConfirmed(int x, int y) {
                    int position = positionAt(x, y);
                    if (position >= 0) onItemClicked(position);
                    return position >= 0;
                }

                @Override
                public void onLongPressAt(int x, int y) {
                    int position = positionAt(x, y);
                    if (position >= 0) onItemToggled(position);
                }
            });
        }
        selection.rebuildList(NoteSelection.nextNote, notes);
        list.setAdapter(adapter);
        adapter.refreshLayout();
    }

    private int positionAt(int x, int y) {
        View child = list.findChildViewUnder(x, y);
        return child == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(child);
    }

    private void toggleSelected(MyNote note) {
        if (NoteSelection.selectedIds.contains(note.getId()))
            NoteSelection.removeSelected(note);
        else
            NoteSelection.addSelected(note);
        adapter.refreshLayout();
    }

    // Tap on a row: enters or toggles a folder, or makes the note current.
    @Override
    public void onItemClicked(int position) {
        MyNote note = notes.get(position);
        if (!NoteSelection.selectedIds.isEmpty()) {
            toggleSelected(note);
            return;
        }
        selection.moveTo(note, notes);
        adapter.refreshLayout();
    }

    // Long press on a row: drags it in a manually sorted folder, else starts the selection.
    @Override
    public void onItemToggled(int position) {
        MyNote note = notes.get(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (!NoteSelection.selectedIds.isEmpty()) {
            toggleSelected(note);
        } else if (dragHelper != null && settings.isFolderMode() && holder != null
                && NoteSelection.nextNote.getSort() == 0 && !note.equals(NoteSelection.nextNote)) {
            dragNote = note;
            dragMoved = false;
            dragHelper.startDrag(holder);
        } else {
            toggleSelected(note);
        }
    }

    // A drag step: the rows and the notes in the folder swap places.
    @Override
    public void onItemMoved(int from, int to) {
        Collections.swap(notes, from, to);
        adapter.notifyItemMoved(from, to);
        MyNote moved = notes.get(to);
        MyNote other = notes.get(from);
        if (to > from)
            NoteSelection.nextNote.addChildAfter(moved, other);
        else
            NoteSelection.nextNote.addChildBefore(moved, other);
        dragMoved = true;
    }

    // The drag is over: a moved row saves the new order, a row left in place is selected.
    private void onDragEnded() {
        if (dragNote == null) return;
        if (dragMoved)
            saveDatabase();
        else
            NoteSelection.addSelected(dragNote);
        dragNote = null;
        list.post(adapter::refreshLayout);
    }

    // Tap on the icon while selecting.
    @Override
    public void onIconClicked(int position) {
        toggleSelected(notes.get(position));
    }

    // Tap on the link icon: one link opens, several are offered in a list.
    @Override
    public void onItemOpened(int position) {
        MyNote note = notes.get(position);
        String[] links = note.getLinks();
        if (links.length == 1)
            openLink(links[0]);
        else if (links.length > 1)
            ContactDialogFragment.newInstance(note.getShortTitle(), links)
                    .show(getSupportFragmentManager(), "dialoglinks");
    }

    // The current note's row was bound: only its position is kept.
    @Override
    public void onCurrentItemBound(int position) {
        currentPosition = position;
    }

    private void openLink(String entry) {
        String[] parts = entry.split("\n");
        String link = parts[parts.length - 1];
        Intent intent;
        if (CommonUtils.phoneMatcher(link).find())
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
        else if (CommonUtils.emailMatcher(link).find())
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + link));
        else if (CommonUtils.mtnIdMatcher(link).find()) {
            onItemSelected(link);
            return;
        } else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
        }
    }

    // A note link ("mtn:" + id): moves to that note.
    @Override
    public void onItemSelected(String link) {
        MyNote note = MyNote.findById(root, link.substring(link.indexOf(':') + 1));
        if (note != null) showInFolder(note);
    }

    // The note becomes current, shown in its folder.
    private void showInFolder(MyNote note) {
        NoteSelection.currentNote = note;
        NoteSelection.nextNote = note.getParent();
        refresh();
        if (notes.indexOf(note) >= 0) list.scrollToPosition(notes.indexOf(note));
    }

    // Back ends the selection, then leaves the folder, then exits.
    @Override
    public void onBackPressed() {
        if (!NoteSelection.selectedIds.isEmpty()) {
            NoteSelection.selectedIds.clear();
            adapter.refreshLayout();
        } else if (selection != null && selection.moveToNext(notes)) {
            adapter.refreshLayout();
        } else if (settings.isConfirmExit()) {
            new ConfirmDialog(CONFIRM_EXIT, R.string.main_confirm_exit).show(getFragmentManager(), "dialogexit");
        } else {
            finish();
        }
    }

    @Override
    public void onConfirmed(int requestCode, int resultCode) {
        if (requestCode == CONFIRM_EXIT && resultCode == DialogInterface.BUTTON_POSITIVE)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The quick note and the widget's settings load the database file anew: so does the list.
        if (root != null && !root.equals(MainApplication.getCurrentNote())) openDatabase();
        // The selection may have changed on another screen.
        if (adapter != null) adapter.refreshLayout();
        askPasswordIfExpired();
        moveToHandedFolder();
        new BackupScheduler(this, this).runIfDue();
    }

    // A tap on the note widget (WidgetNote): its note is handed over as the quick note's folder
    // is, and onResume moves to it.
    private void takeWidgetNote(Intent intent) {
        if (!"OnClickWidgetNote".equals(intent.getAction())) return;
        getSharedPreferences("new_intent_data", MODE_PRIVATE).edit()
                .putString("keyWidgetNoteId", intent.getStringExtra("id"))
                .putBoolean("keyWidgetEditNote", intent.getBooleanExtra("edit", false)).apply();
    }

    // A folder handed over in "new_intent_data" (the quick note's "Go to folder"): the list
    // opens it and shows it. A plain note is shown current in its folder, as a note link is.
    private void moveToHandedFolder() {
        SharedPreferences prefs = getSharedPreferences("new_intent_data", MODE_PRIVATE);
        String id = prefs.getString("keyWidgetNoteId", null);
        if (id == null || adapter == null) return;
        prefs.edit().remove("keyWidgetNoteId").remove("keyWidgetEditNote").apply();
        MyNote folder = MyNote.findById(root, id);
        if (folder == null) return;
        if (folder.getChildCount() == 0 && !folder.isFolderClassic()) {
            showInFolder(folder);
            return;
        }
        for (MyNote n = folder; n.getParent() != null; n = n.getParent())
            n.setFlagFolderOpen(true, !selection.getAutoExpand());
        NoteSelection.currentNote = folder.getParent() != null ? folder : null;
        NoteSelection.nextNote = folder;
        refresh();
        if (notes.indexOf(folder) >= 0) list.scrollToPosition(notes.indexOf(folder));
    }

    // Settings, password lock and About ---------------------------------------------------------

    // Back from the settings: a new theme, toolbar place or icon size recreates the screen, a new
    // folder mode rebuilds the list in that mode, and the list is measured again for changed font
    // and line settings.
    private void onSettingsChanged(Intent data) {
        if (data.getBooleanExtra("themeChange", false) || settings.isToolbarAtBottom() != toolbarAtBottom
                || settings.isLargeIcons() != largeIcon) {
            recreate();
            return;
        }
        if (adapter == null) return;
        if (data.getBooleanExtra("folderModeChange", false)) {
            showList();
        } else {
            adapter.invalidateLayout();
            refresh();
        }
    }

    /**
     * While the database has a password, the lock time (minutes; 0 = the default session time)
     * applies: once the app was left for longer, the password is asked again, as the settings
     * screen does.
     */
    private void askPasswordIfExpired() {
        long lockTime = settings.getLockTime() > 0 ? settings.getLockTime() * 60 * 1000L : NoteUtils.sessionTimeout;
        // The idle time counts from now when the lock is switched on.
        if (NoteUtils.idleTimeout == 0) NoteUtils.lastActivityTime = System.currentTimeMillis();
        NoteUtils.idleTimeout = MainApplication.getSecret() == null ? 0 : lockTime;
        if (NoteUtils.isSessionExpired() && !MyPassword.isShowing) {
            Intent intent = new Intent(this, MyPassword.class);
            intent.putExtra("passwordVariant", MyPassword.variantEnterPassword);
            intent.putExtra("passwordHintResId", R.string.word_enter_password);
            startActivityForResult(intent, REQUEST_PASSWORD);
            MyPassword.isShowing = true;
        }
    }

    @Override
    protected void onPause() {
        // Only evaluates expiry: the idle time counts from leaving the list.
        NoteUtils.isSessionExpired();
        super.onPause();
    }

    // A version other than the last one shown opens About on its news tab, unless "show news"
    // was unticked there.
    private void showNewsIfNew() {
        SharedPreferences prefs = getSharedPreferences("about_settings", MODE_PRIVATE);
        if (prefs.getBoolean("key_cb_show_news", true)
                && !prefs.getString("key_last_release", "").equals(NoteUtils.getAppVersion(this)))
            startActivity(new Intent(this, AboutActivity.class).putExtra("cmd", "news"));
    }

    // Export, restore and branch import ----------------------------------------------------------

    // The file chosen in a list, kept while its password is asked (and across recreation).
    private String importPath;
    private int importRequest;
    private int importMode;

    private void showExportDialog(int dialogType) {
        MyNote note = dialogType == 0 ? root : getSelectedNote();
        if (note == null) return;
        ExportDialogFragment dialog = new ExportDialogFragment();
        dialog.setDialogType(dialogType);
        dialog.setFileName(dialogType == 0 ? getString(R.string.app_name) : note.getShortTitle());
        dialog.setEnableGoogleDrive(false);
        dialog.show(getFragmentManager(), "dialogexport");
    }

    /**
     * Writes the database (type 0) or the selected note's branch to the destination (2 memory,
     * 3 SD card), encrypted with the password when one is given. The database's own save date
     * is kept.
     */
    public void exportData(String password, String fileName, int dialogType, int destination) {
        MyNote note = dialogType == 0 ? root : getSelectedNote();
        if (note == null) return;
        byte[] key = password.isEmpty() ? null : MyTreeApp.getCipher().deriveKey(password).getEncoded();
        String dir = destination == 2 ? StoragePaths.getVisiblePath() : destination == 3 ? StoragePaths.getSecondaryStorageRoot() : "";
        NoteStorage.getInstance().ensureFolders();
        Boolean keepSaveDate = NoteStorage.keepSaveDate;
        NoteStorage.keepSaveDate = true;
        NoteStorage.getInstance().saveNotesToStorage(note, fileName, key, destination, System.currentTimeMillis());
        NoteStorage.keepSaveDate = keepSaveDate;
        if (dir.isEmpty()) return; // saveNotesToStorage has told that the place is unavailable
        File file = new File(dir, fileName);
        if (file.length() > 56L)
            Toast.makeText(this, getString(R.string.toast_text_export_done, file.getPath()), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, R.string.toast_text_export_error, Toast.LENGTH_LONG).show();
    }

    // A file chosen in a list: an encrypted one asks its password first.
    private void onFileChosen(int requestCode, Intent data) {
        importRequest = requestCode;
        importMode = data.getIntExtra("importBranchType", 0);
        importPath = data.getStringExtra(requestCode == REQUEST_RESTORE_BASE ? "baseFileName"
                : requestCode == REQUEST_RESTORE_BACKUP ? "backupFileName" : "branchFileName");
        if (importPath == null) return;
        if (data.getBooleanExtra("secure", false))
            new PasswordDialog().show(getFragmentManager(), "dialogfilepassword");
        else
            importFile();
    }

    /**
     * A base or backup file replaces the whole tree; a branch file is merged into the folder
     * shown, in the chosen mode. Either is then saved as the database.
     */
    private void importFile() {
        String path = importPath;
        importPath = null;
        MyNote loaded = new MyNote(null);
        NoteStorage.LoadResult result = NoteStorage.getInstance().loadNotes(loaded, path);
        CommonUtils.pendingHint = null;
        if (result != NoteStorage.LoadResult.OK) {
            showLoadError(result);
            return;
        }
        ArrayList<MyNote> changed = new ArrayList<>();
        if (importRequest == REQUEST_IMPORT_BRANCH) {
            MyNote.mergeTree(loaded, NoteSelection.nextNote != null ? NoteSelection.nextNote : root,
                    importMode, changed);
            saveDatabase(changed);
            refresh();
            Toast.makeText(this, getString(R.string.toast_text_branch_imported,
                    MyNote.getCreatedCount(), MyNote.getUpdatedCount()), Toast.LENGTH_LONG).show();
            return;
        }
        NoteStorage.getInstance().normalizeNote(loaded);
        useRoot(loaded);
        addBranch(loaded, changed);
        saveDatabase(changed);
        showList();
    }

    // The note and every note below it.
    private static void addBranch(MyNote note, List<MyNote> notes) {
        notes.add(note);
        for (MyNote child : note.getChildren()) addBranch(child, notes);
    }

    private void showLoadError(NoteStorage.LoadResult result) {
        int text;
        switch (result) {
            case WRONG_PASSWORD:
                text = R.string.toast_text_wrong_password;
                break;
            case DECRYPT_ERROR:
                text = R.string.toast_text_database_decrypt_error;
                break;
            case FILE_NOT_FOUND:
                text = R.string.toast_text_file_not_found;
                break;
            case DATABASE_VERSION_NEWER:
                text = R.string.dialog_install_new_version;
                break;
            default:
                text = R.string.toast_text_database_corrupted;
                break;
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("importPath", importPath);
        outState.putInt("importRequest", importRequest);
        outState.putInt("importMode", importMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        importPath = savedInstanceState.getString("importPath");
        importRequest = savedInstanceState.getInt("importRequest");
        importMode = savedInstanceState.getInt("importMode");
    }

    // Automatic backups (run on resume): a success clears the error notification, a failing
    // backup overdue for a day posts it.
    @Override
    public void onBackupFinished(boolean success) {
        if (success) BackupScheduler.cancelErrorNotification();
    }

    @Override
    public void onBackupOverdue() {
        new BackupChannel(getApplicationContext());
        BackupScheduler.showErrorNotification();
    }
}
