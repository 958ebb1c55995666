/*
 * Scans several storage roots for backup files and lets the user return one to the caller for
 * restoring, or delete it from disk. onCreate builds the toolbar and fills backupFiles either by a
 * scan or from saved state. It then hands that same list to BackupFileAdapter, whose cursor moves
 * on row clicks. The import and delete buttons open a ConfirmDialog with an action code. The code
 * comes back through onConfirmed, which uses the adapter cursor to pick the entry. The list and
 * cursor are saved in onSaveInstanceState, so a recreated activity reuses the saved list and skips
 * the scan.
 */
package ru.mitabex.mytreenoteslite.ui.backupFileRestore;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreecommon.sorting.ReverseNameComparator;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * BackupFileRestoreActivity shows the list of backup files and lets the user restore or delete one of them
 */
public class BackupFileRestoreActivity extends AppCompatActivity implements ConfirmDialog.ActionResultListener {
  private final AppSettings settings = MainApplication.getStorage();
  /**
   * The same ArrayList object is held by the adapter, so removals here need only a
   * notifyDataSetChanged.
   */
  private ArrayList<FileEntry> backupFiles;
  private BackupFileAdapter adapter;

  /**
   * Bundle keys for the serialized list and the cursor.
   */
  private final String listKey = "listBackupFiles";
  private final String selectionKey = "lvSelectedPosition";

  /**
   * Action codes passed to ConfirmDialog and matched again in onConfirmed.
   */
  private final int restoreRequest = 1;
  private final int deleteRequest = 2;
  /**
   * Toolbar button ids, matched in menuListener.
   */
  private final int closeMenuId = 1000;
  private final int importMenuId = 1020;
  private final int deleteMenuId = 1030;

  /**
   * Медод получения списка файлов backup из разных папок.
   * Поиск производится по файлам .mtnt, в названии которых присутствует подстрока backup
   */
  private void loadBackupFiles() {
    // Get backup files list
    String fullName, storagePath;
    // Loop variables shared by the whole scan below.
    File file, subFile;

    // Pairs a root path with the type code that each file found under it gets as its order, which
    // the adapter maps to an icon.
    class SearchRoot {
      int type;
      String path;

      SearchRoot(String path, int type) {
        this.path = path;
        this.type = type;
      }

      /**
       * Equality on both path and type lets the HashSet drop a root added twice with the same path
       * and code. The same path with different codes is kept as two roots.
       */
      @Override
      public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) {
          return true;
        }
        if (getClass() != o.getClass()) {
          return false;
        }
        SearchRoot item = (SearchRoot) o;
        if (path == null ? item.path != null : !path.equals(item.path)) {
          return false;
        }
        if (type != item.type) return false;
        //noinspection RedundantIfStatement
        return true;
      }

      @Override
      public int hashCode() {
        // hashCode mixes the same two fields that equals compares. For a null path and type 2 it
        // gives 37 * 37 + 2 = 1371.
        int result = 37 + (path == null ? 0 : path.hashCode());
        result = 37 * result + type;
        return result;
      }
    }

    HashSet<SearchRoot> searchDirectories = new HashSet<>();
    searchDirectories.add(new SearchRoot(StoragePaths.getHiddenMemoryPath(), 0));
    searchDirectories.add(new SearchRoot(StoragePaths.getVisibleMemoryPath(), 2));
    // The storage path counts as sd card unless it lies in memory
    storagePath = StoragePaths.getStoragePath();
    // A storage path inside the app's own or the visible memory gets that root's code 0 or 2, so a
    // file found from both roots makes one entry.
    int pathType = storagePath.startsWith(StoragePaths.getHiddenMemoryPath()) ? 0
        : !storagePath.contains(StoragePaths.getExternalStorageRoot()) ? 3 : 2;
    // The storage root is added with the code computed above, and the HashSet collapses it if it
    // equals an earlier root.
    searchDirectories.add(new SearchRoot(storagePath, pathType));
    searchDirectories.add(new SearchRoot(StoragePaths.getSecondaryStorageRoot(), 3));

    HashSet<FileEntry> files = new HashSet<>();
    Queue<File> queue;
    for (SearchRoot searchDirectory : searchDirectories) {
      // Roots with an empty path or a path that does not exist are skipped.
      if (!searchDirectory.path.isEmpty()) {
        file = new File(searchDirectory.path);
        if (file.exists()) {
          // looking for backup files recursively
          queue = new LinkedList<>();
          // The queue lives across the labeled loop. When a directory is dequeued, continue
          // searchLoop lists that directory and appends its children behind the entries already
          // waiting. The tree is therefore walked breadth-first, and the break runs only once the
          // queue is empty.
          searchLoop:
          while (true) {
            // listFiles returns null for unreadable or non-directory paths, and then nothing is
            // queued.
            File[] children = file.listFiles();
            if (children != null) {
              queue.addAll(Arrays.asList(children));
            }
            while (!queue.isEmpty()) {
              subFile = queue.remove();
              if (subFile.isDirectory()) {
                file = subFile;
                continue searchLoop;
              } else if (subFile.isFile() && subFile.getName().toLowerCase().contains("backup") &&
                  subFile.getName().toLowerCase().endsWith(".mtnt") && subFile.length() > 56) {
                fullName = subFile.getName();
                Date date = new Date(subFile.lastModified());
                FileEntry fileEntry = new FileEntry(fullName, date);
                fileEntry.setEncrypted(NoteStorage.getInstance().isEncryptedFile(subFile));
                // The entry's order records which root found it.
                fileEntry.setOrder(searchDirectory.type);
                fileEntry.setSize(subFile.length());
                // The comment holds the full path. onConfirmed returns or deletes by it, and the
                // adapter shows it as the third line.
                fileEntry.setComment(subFile.getPath());
                files.add(fileEntry);
              }
            }
            break;
          }
        }
      }
    }
    // Set iteration order is undefined, so the list is sorted with ReverseNameComparator to give a
    // stable display order.
    backupFiles = new ArrayList<>();
    backupFiles.addAll(files);
    Collections.sort(backupFiles, new ReverseNameComparator());
  }

  @Override
  public void onConfirmed(int action, int result) {
    // Any button other than the positive one leaves everything unchanged.
    if (result == DialogInterface.BUTTON_POSITIVE) {
      Intent intent;
      File file;
      // The menu listener opens a dialog only while the cursor is 0 or more, so this indexes a
      // real entry.
      int position = adapter.getSelectedPosition();
      switch (action) {
        case restoreRequest:
          intent = new Intent();
          // The caller gets the file path, the entry label and the encrypted flag, and this
          // activity then closes with RESULT_OK.
          intent.putExtra("backupFileName", backupFiles.get(position).getComment());
          intent.putExtra("fileId", backupFiles.get(position).getLabel());
          intent.putExtra("secure", backupFiles.get(position).isEncrypted());
          setResult(Activity.RESULT_OK, intent);
          finish();
          break;
        case deleteRequest:
          file = new File(backupFiles.get(position).getComment());
          // The entry leaves the list only when the file existed and the delete succeeded.
          // Otherwise the list and cursor stay as they were.
          if (file.exists() && file.delete()) {
            backupFiles.remove(position);
            adapter.setSelectedPosition(-1); // DELETED item. We don't reckon select current item
            adapter.notifyDataSetChanged();
          }
          break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so the layout inflates with the chosen light or dark
    // style.
    setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
    setContentView(R.layout.activity_backup_file_restore);

    // Toolbar buttons
    ScrollableToolbar scrollableToolbar = new ScrollableToolbar(this);
    scrollableToolbar.setLargeIcon(settings.isLargeIcons());
    scrollableToolbar.setButtonGlowId(importMenuId);
    scrollableToolbar.setOnMenuItemClickListener(menuListener);
    // The close button is inserted at index 0, ahead of import and delete.
    scrollableToolbar.addImageButtonAt(closeMenuId, R.drawable.icon_arrow_left,
        R.string.word_close, 0);
    scrollableToolbar.addImageButton(importMenuId, R.drawable.icon_import_database, R.string.word_import);
    scrollableToolbar.addImageButton(deleteMenuId, R.drawable.icon_delete, R.string.word_delete);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutMain);
    scrollableToolbar.attachToolbar(this, linearLayout, settings.isToolbarAtBottom());

    // A saved bundle supplies the previously scanned list, so the file system is not walked again.
    if (savedInstanceState != null) {
      backupFiles = (ArrayList<FileEntry>) savedInstanceState.getSerializable(listKey);
    } else {
      loadBackupFiles();
    }

    // The new adapter starts its cursor on row 0 or -1. A saved cursor is applied afterwards in
    // onRestoreInstanceState, which Android calls after onCreate.
    adapter = new BackupFileAdapter(this, backupFiles);
    ListView listView = (ListView) findViewById(R.id.listViewBackup);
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
    // The whole list is serialized so onCreate can skip the scan on recreation.
    outState.putSerializable(listKey, backupFiles);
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
          // Without a non-empty list and a selected row the click is still consumed but no dialog
          // opens. The dialog reports back through onConfirmed with the given action code.
          if (backupFiles.size() > 0 && adapter.getSelectedPosition() >= 0) {
            final ConfirmDialog diag = new ConfirmDialog(restoreRequest,
                R.string.action_Restore_Backup, R.string.backup_message);
            diag.show(getFragmentManager(), "backupRestore");
          }
          return true;
        case deleteMenuId:
          if (backupFiles.size() > 0 && adapter.getSelectedPosition() >= 0) {
            final ConfirmDialog diag = new ConfirmDialog(deleteRequest,
                R.string.backup_delete_title, R.string.backup_delete_message);
            diag.show(getFragmentManager(), "backupDelete");
          }
          return true;
      }
      // Ids not handled above return false, so the click is reported as not consumed.
      return false;
    }
  };

}
