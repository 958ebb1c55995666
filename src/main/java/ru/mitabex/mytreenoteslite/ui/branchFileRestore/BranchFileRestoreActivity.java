/*
 * Shows the branch backup files found by searching storage for "branch.mtnt" and lets the user
 * import, delete or share the selected one from a toolbar. Each toolbar action only opens a
 * dialog, and the work happens when the dialog result comes back through onConfirmed or
 * onChoiceMade, keyed by request code. Import takes two dialogs: the type chooser returns to
 * onChoiceMade, which stores importType and opens a confirmation with requestSelect, and
 * onConfirmed then returns the result intent and finishes. The selection lives in the adapter, and
 * the file list, selection and importType are kept in the saved-state bundle across recreation.
 */
package ru.mitabex.mytreenoteslite.ui.branchFileRestore;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ActionDialog;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Класс "Активность: Восстановление файлов ветвей"
 */
public class BranchFileRestoreActivity extends AppCompatActivity
        implements ConfirmDialog.ActionResultListener, ActionDialog.ActionDialogListener
{
    /**
     * Read once when the activity is constructed and used for the theme, the toolbar icon size and
     * the toolbar position.
     */
    private final AppSettings settings = MainApplication.getStorage();
    private BranchFileRestoreAdapter adapter;
    private ScrollableToolbar toolbar;
    /**
     * The adapter keeps this same list object, so removing an entry here changes what the list
     * shows once notifyDataSetChanged is called.
     */
    private ArrayList<FileEntry> branchFiles;

    /**
     * Holds a value from 0 to 3 set by onChoiceMade, and is saved so an open confirmation survives
     * recreation.
     */
    private int importType;

    private final String listStateKey = "listBranchFiles";
    private final String selectionStateKey = "lvSelectedPosition";
    private final String importTypeStateKey = "importBranchType";
    /**
     * Request codes tell apart the dialog results arriving in onConfirmed and onChoiceMade.
     */
    private final int requestSelect = 1;
    private final int requestDelete = 2;
    private final int requestShare = 3;
    private final int requestImportType = 4;
    /**
     * Toolbar item ids, checked in menuListener; they are kept apart from the request codes above.
     */
    private final int menuClose = 1000;
    private final int menuImport = 1020;
    private final int menuDelete = 1030;
    private final int menuShare = 1040;

    @Override
    public void onConfirmed(int requestCode, int result) {
        // Negative or neutral answers do nothing. The menu handlers open these dialogs only while
        // a row is selected, so pos is expected to be at least 0 here.
        if (result == DialogInterface.BUTTON_POSITIVE) {
            int pos = adapter.getSelectedPosition();
            switch (requestCode) {
                case requestSelect:
                    Intent intent = new Intent();
                    // getComment() is sent as the file name, and the same value is used as the
                    // path for deletion. Note the two extras: "importBranchType" carries the
                    // chosen mode, while "importType" carries the entry's storage type from
                    // getOrder().
                    intent.putExtra("branchFileName", branchFiles.get(pos).getComment());
                    // importType was set in onChoiceMade just before this confirmation was
                    // shown.
                    intent.putExtra("importBranchType", importType);
                    intent.putExtra("fileId", branchFiles.get(pos).getLabel());
                    intent.putExtra("secure", branchFiles.get(pos).isEncrypted());
                    intent.putExtra("importType", branchFiles.get(pos).getOrder());
                    //setResult
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                case requestDelete:
                    // The entry leaves the list only if the file exists and delete() returns true.
                    // Otherwise nothing changes and no message is shown.
                    File fileDel = new File(branchFiles.get(pos).getComment());
                    if (fileDel.exists()) {
                        if (fileDel.delete()) {
                            branchFiles.remove(pos);
                            // After a removal no row is highlighted, so import, delete and share
                            // are refused until the user taps a row again.
                            adapter.setSelectedPosition(-1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case requestShare:
                    // Unlike deletion, sharing looks up the file by name in the visible storage
                    // directory. An empty path skips sharing.
                    String dirPath = StoragePaths.getVisiblePath();
                    if (!dirPath.isEmpty()) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MyTreeNotes: " + branchFiles.get(pos).getName());

                        //  сформировать текст сообщения
                        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
                        // Uses the default locale with a long date and medium time, for example
                        // "March 5, 2024 10:15:30 AM".
                        String strDate = df.format(branchFiles.get(pos).getDate());
                        String textMessage = "MyTreeNotes: \nFile: " + branchFiles.get(pos).getName() + "\nDate: " + strDate;
                        sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);

                        // Получить файл для отправки
                        File dirFile = new File(dirPath);
                        File openFile = new File(dirFile, branchFiles.get(pos).getName());
                        // A missing file is skipped with no message.
                        if (openFile.exists()) {
                            // Another app may read a file only through a content uri.
                            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", openFile));
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String textTitle = getResources().getString(R.string.send_branch);
                            // The catch covers a chooser that cannot be started, which is reported
                            // with a toast.
                            try {
                                startActivity(Intent.createChooser(sendIntent, textTitle));
                            } catch (Exception ex) {
                                Toast.makeText(this, R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onChoiceMade(int requestCode, int resultCode, int which) {
        // Only the import-type dialog is handled here. A which value outside 0 to 3 leaves title
        // at 0, so no confirmation opens and importType keeps its old value.
        if (requestCode == requestImportType && resultCode == DialogInterface.BUTTON_POSITIVE ) {
            int title = 0;
            int message = 0;
            switch (which) {
                case 0: //id_new
                    importType = 0;
                    title = R.string.text_import_type_id_new;
                    message = R.string.text_import_type_id_new_description_branch;
                    break;
                case 1: //id_update
                    importType = 1;
                    title = R.string.text_import_type_id_update;
                    message = R.string.text_import_type_id_update_description_branch;
                    break;
                case 2: //id_update_and_structure
                    importType = 2;
                    title = R.string.text_import_type_id_update_and_structure;
                    message = R.string.text_import_type_id_update_and_structure_description_branch;
                    break;
                case 3: //id_only_new
                    importType = 3;
                    title = R.string.text_import_type_id_only_new;
                    message = R.string.text_import_type_id_only_new_description_branch;
                    break;
            }
            if (title != 0) {
                // Using requestSelect sends the confirmation's result to the import case in
                // onConfirmed.
                new ConfirmDialog(requestSelect, title, message).show(getFragmentManager(), "branchSelectType");
            }
        }
    }

    /**
     * Создаёт активность
     *
     * @param savedInstanceState сохранённые данные активности
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        setContentView(R.layout.activity_branch_file_restore);

        // создать верхний toolbar
        toolbar = new ScrollableToolbar(this);
        toolbar.setLargeIcon(settings.isLargeIcons());
        toolbar.setButtonGlowId(menuImport);
        toolbar.setOnMenuItemClickListener(menuListener);

        // добавить главные кнопки на toolbar, слева направо
        toolbar.addImageButtonAt(menuClose, R.drawable.icon_arrow_left, R.string.word_close, 0);
        toolbar.addImageButton(menuImport, R.drawable.icon_import_branch, R.string.word_import);
        toolbar.addImageButton(menuDelete, R.drawable.icon_delete, R.string.word_delete);
        toolbar.addImageButton(menuShare, R.drawable.icon_share, R.string.word_share);

        LinearLayout borderLayout = findViewById(R.id.LinearLayoutMain);
        toolbar.attachToolbar(this, borderLayout, settings.isToolbarAtBottom());

        // создать список файлов и обновить элементы списка
        if (savedInstanceState != null) {
            // воссоздание списка
            branchFiles = (ArrayList<FileEntry>) savedInstanceState.getSerializable(listStateKey);
        }
        else {
            // Получить список файлов
            branchFiles = NoteStorage.getInstance().searchFiles("branch.mtnt");
        }

        // связать список с адаптером списка
        ListView lv = findViewById(R.id.listViewBranch);
        // The adapter starts with row 0 selected, or none if the list is empty. A saved selection
        // replaces this later in onRestoreInstanceState, which runs after onCreate.
        adapter = new BranchFileRestoreAdapter(this, branchFiles);
        // отправка доступна только для файлов с типом хранилища 2
        adapter.setSelectionListener(order -> toolbar.setItemEnabled(menuShare, (order == 2)));
        lv.setAdapter(adapter);

        // сделать разделители списка тонкими
        lv.setDivider(androidx.core.content.ContextCompat.getDrawable(this, settings.isLightTheme()
                ? R.color.lv_DividerColor
                : R.color.lv_DividerColor_Dark));
        lv.setDividerHeight(1);
        // notifyDataSetChanged redraws the rows so the highlight moves and the selection listener
        // fires for the new row.
        lv.setOnItemClickListener((parent, itemClicked, position, itemId) -> {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Field initialisers run when the activity is constructed, so this listener already exists
     * when onCreate passes it to the toolbar.
     */
    private final ScrollableToolbar.OnMenuItemClickListener menuListener = new ScrollableToolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {

                case menuClose: {
                    finish();
                    return true;
                }

                case menuImport:
                    // With an empty list the selection is already -1. Either check keeps the
                    // dialog from opening without a selected file.
                    if (branchFiles.size() > 0) {
                        if (adapter.getSelectedPosition() >= 0) {
                            // The four labels follow the order of the which values handled in
                            // onChoiceMade.
                            ActionDialog.newInstance(
                                    requestImportType, R.drawable.ic_warning, R.string.action_Import_Branch,
                                    new String[]{getResources().getString(R.string.text_import_type_id_new),
                                            getResources().getString(R.string.text_import_type_id_update),
                                            getResources().getString(R.string.text_import_type_id_update_and_structure),
                                            getResources().getString(R.string.text_import_type_id_only_new),
                                    },
                                    0, R.string.word_yes, R.string.word_cancel, 0)
                                    .show(getFragmentManager(), "branchRestore");
                        }
                    }
                    // The item counts as handled even when no dialog was shown.
                    return true;

                case menuDelete:
                    if (branchFiles.size() > 0) {
                        if (adapter.getSelectedPosition() >= 0) {
                            new ConfirmDialog(requestDelete, R.string.branch_delete_title,
                                    R.string.branch_delete_message)
                                    .show(getFragmentManager(), "branchDelete");
                        }
                    }
                    return true;

                case menuShare:
                    if (branchFiles.size() > 0) {
                        if (adapter.getSelectedPosition() >= 0) {
                            new ConfirmDialog(requestShare, R.string.branch_share_title,
                                    R.string.branch_share_message)
                                    .show(getFragmentManager(), "branchShare");
                        }
                    }
                    return true;
            }
            // Ids not listed above are left to other handlers.
            return false;
        }
    };

    /**
     * Восстанавливает данные активности
     *
     * @param savedInstanceState сохранённые данные активности
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Восстановить выбранный файл
        if (savedInstanceState.containsKey(selectionStateKey)) {
            // setSelectedPosition turns an index past the end of the list into -1.
            adapter.setSelectedPosition(savedInstanceState.getInt(selectionStateKey));
        }
        // The import type chosen before a confirmation that is still open.
        importType = savedInstanceState.getInt(importTypeStateKey);
    }

    /**
     * Сохраняет данные активности
     *
     * @param outState сохранённые данные активности
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Сохранить список файлов
        outState.putSerializable(listStateKey, branchFiles);
        outState.putInt(importTypeStateKey, importType);

        // Сохранить выбранный файл
        int selection = adapter.getSelectedPosition();
        // A cleared selection (-1) is not stored, so after recreation the adapter's default
        // applies: the first row is selected if the list is not empty.
        if (selection >= 0) {
            outState.putInt(selectionStateKey, selection);
        }
        super.onSaveInstanceState(outState);
    }
}
