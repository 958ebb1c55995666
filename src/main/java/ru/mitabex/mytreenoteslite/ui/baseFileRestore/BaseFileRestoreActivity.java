/*
 * Lists the files returned by NoteStorage.searchFiles("base.mtnt") and lets the user either return
 * one to the caller for importing or delete it from disk. onCreate builds the toolbar, loads the
 * list from the search or from saved state, and passes that same list to BaseFileAdapter. Row
 * clicks move the adapter's cursor. The import and delete buttons open a ConfirmDialog whose
 * action code comes back through onConfirmed. The list and cursor are saved across recreation in
 * the same bundle keys this activity reads back.
 */
package ru.mitabex.mytreenoteslite.ui.baseFileRestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Активити отображающее список файлов с расширением base
 * BaseFileRestoreActivity shows the list of base files and lets the user import or delete one of them
 */
public class BaseFileRestoreActivity extends AppCompatActivity implements ConfirmDialog.ActionResultListener {

  private final AppSettings settings = MainApplication.getStorage();
  /**
   * The same list object is held by the adapter, so removals here only need a notify.
   */
  private ArrayList<FileEntry> baseFiles;
  private BaseFileAdapter adapter;

  /**
   * Bundle keys for the serialized list and the cursor.
   */
  private final String listKey = "listBaseFiles";
  private final String selectionKey = "lvSelectedPosition";

  /**
   * Action codes sent to ConfirmDialog and matched in onConfirmed.
   */
  private final int restoreRequest = 1;
  private final int deleteRequest = 2;
  /**
   * Toolbar button ids matched in menuListener.
   */
  private final int closeMenuId = 1000;
  private final int importMenuId = 1020;
  private final int deleteMenuId = 1030;

  /**
   * This runs when a confirm dialog closes, and any result but BUTTON_POSITIVE does nothing. The
   * position indexes baseFiles directly because the adapter holds the same list.
   */
  @Override
  public void onConfirmed(int action, int result) {
    if (result == DialogInterface.BUTTON_POSITIVE) {
      Intent intent;
      File file;
      int position = adapter.getSelectedPosition();
      switch (action) {
        case restoreRequest:
          intent = new Intent();
          // The result carries the path held in the comment, the label, the encrypted flag and the
          // order code as importType, and then the activity closes with RESULT_OK.
          intent.putExtra("baseFileName", baseFiles.get(position).getComment());
          intent.putExtra("fileId", baseFiles.get(position).getLabel());
          intent.putExtra("secure", baseFiles.get(position).isEncrypted());
          intent.putExtra("importType", baseFiles.get(position).getOrder());
          setResult(Activity.RESULT_OK, intent);
          finish();
          break;
        case deleteRequest:
          file = new File(baseFiles.get(position).getComment());
          // The list and cursor change only when the file existed and was deleted. A failed delete
          // leaves everything as it was.
          if (file.exists() && file.delete()) {
            baseFiles.remove(position);
            adapter.setSelectedPosition(-1); // DELETED item. We don't reckon select current item
            adapter.notifyDataSetChanged();
          }
          break;
      }
    }
  }

  @Override
  @SuppressLint("RestrictedApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so the layout uses the light or dark style.
    setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
    setContentView(R.layout.activity_base_file_restore);

    // Toolbar buttons
    ScrollableToolbar scrollableToolbar = new ScrollableToolbar(this);
    scrollableToolbar.setLargeIcon(settings.isLargeIcons());
    scrollableToolbar.setButtonGlowId(importMenuId);
    scrollableToolbar.setOnMenuItemClickListener(menuListener);
    // Close goes in at index 0, ahead of the import and delete buttons.
    scrollableToolbar.addImageButtonAt(closeMenuId, R.drawable.icon_arrow_left,
        R.string.word_close, 0);
    scrollableToolbar.addImageButton(importMenuId, R.drawable.icon_import_database, R.string.word_import);
    scrollableToolbar.addImageButton(deleteMenuId, R.drawable.icon_delete, R.string.word_delete);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);
    scrollableToolbar.attachToolbar(this, linearLayout, settings.isToolbarAtBottom());

    // With saved state the serialized list is reused and no new search runs.
    baseFiles = savedInstanceState != null ?
        (ArrayList<FileEntry>) savedInstanceState.getSerializable(listKey) :
        NoteStorage.getInstance().searchFiles("base.mtnt");

    // The adapter starts its cursor on row 0 or -1. A saved cursor replaces it later in
    // onRestoreInstanceState, which Android calls after onCreate.
    adapter = new BaseFileAdapter(this, baseFiles);
    ListView listView = (ListView) findViewById(R.id.listViewBase);
    listView.setAdapter(adapter);
    listView.setDivider(ContextCompat.getDrawable(this,
        settings.isLightTheme() ? R.color.lv_DividerColor : R.color.lv_DividerColor_Dark));
    listView.setDividerHeight(1);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the cursor to the tapped row, and the notify repaints the highlight.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restore state members from saved instance
    if (savedInstanceState.containsKey(selectionKey)) {
      adapter.setSelectedPosition(savedInstanceState.getInt(selectionKey));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The whole list is saved so a recreated activity does not repeat the search.
    outState.putSerializable(listKey, baseFiles);
    if (adapter.getSelectedPosition() >= 0) {
      outState.putInt(selectionKey, adapter.getSelectedPosition());
    }
    super.onSaveInstanceState(outState);
  }

  private final ScrollableToolbar.OnMenuItemClickListener
      menuListener = new ScrollableToolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      switch (item.getItemId()) {
        case closeMenuId:
          finish();
          return true;
        case importMenuId:
          // With an empty list or no selected row the click is consumed but no dialog appears. The
          // dialog's action code comes back to onConfirmed.
          if (baseFiles.size() > 0 && adapter.getSelectedPosition() >= 0) {
            final ConfirmDialog diag = new ConfirmDialog(restoreRequest,
                R.string.import_title, R.string.import_message);
            diag.show(getFragmentManager(), "baseRestore");
          }
          return true;
        case deleteMenuId:
          // Delete follows the same guard as import, so onConfirmed never reads the list at -1.
          if (baseFiles.size() > 0 && adapter.getSelectedPosition() >= 0) {
            final ConfirmDialog diag = new ConfirmDialog(deleteRequest,
                R.string.database_delete_title, R.string.database_delete_message);
            diag.show(getFragmentManager(), "baseDelete");
          }
          return true;
      }
      // Unknown ids return false, leaving the click unconsumed.
      return false;
    }
  };

}
