/*
 * Shows one row per base file from a list shared with the owning activity. Each row has the file
 * name without its "_base.mtnt" suffix, a date, time and size line, an icon chosen by the entry's
 * order code and encrypted flag, and the entry's comment as a third line. A single cursor index
 * highlights one row. The activity moves it on clicks and calls notifyDataSetChanged so getView
 * repaints.
 */
package ru.mitabex.mytreenoteslite.ui.baseFileRestore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Адаптер списка base-файлов: название, дата, размер, место хранения и путь файла
 */

// Нет селекторов. Только курсор.
public class BaseFileAdapter extends BaseAdapter {
  private final AppSettings settings = MainApplication.getStorage();

  private final List<FileEntry> items;
  private final Context context;
  private final LayoutInflater inflater;
  /**
   * -1 means no row is selected; otherwise it indexes items.
   */
  private int selectedPosition;

  /**
   * The cursor starts on the first row, or at -1 for an empty list.
   */
  BaseFileAdapter(Context context, List<FileEntry> items) {
    this.context = context;
    this.items = items;
    setSelectedPosition(this.items.size() > 0 ? 0 : -1);
    inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  int getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Values at or past the end become -1. With 2 items, 2 becomes -1 and 1 stays 1. Negative values
   * are stored unchanged.
   */
  void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition >= items.size() ? -1 : selectedPosition;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    // Even positions get color 1 and odd positions get color 2.
    int even = position % 2;
    int rowColor;
    if (even == 0) {
      rowColor = settings.getAlternatingColor1();
    } else {
      rowColor = settings.getAlternatingColor2();
    }
    // Colors are set only on freshly inflated rows. The third line's color is overwritten on every
    // call below because it follows the selection.
    if (row == null) {
      row = inflater.inflate(R.layout.backup_list_item, parent, false);
      ((TextView) row.findViewById(R.id.text1)).setTextColor(settings.getNoteTextColor());
      ((TextView) row.findViewById(R.id.text2)).setTextColor(settings.getSecondaryTextColor());
      ((TextView) row.findViewById(R.id.text3)).setTextColor(settings.getTertiaryTextColor());
    }
    int backDrop;
    final FileEntry item = (FileEntry) getItem(position);

    // name
    String baseName;
    // The name is cut before the last "_base.mtnt", so "notes_base.mtnt" shows "notes". An index
    // of 0 or -1 (suffix at the start or missing) keeps the whole name.
    int index = item.getName().lastIndexOf("_base.mtnt");
    baseName = index > 0 ? item.getName().substring(0, index) : item.getName();
    // date, size
    DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(context);
    DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
    String backupDate = dateFormatter.format(item.getDate()) + " " + timeFormatter.format(item.getDate()) +
        " " + item.formatSize();
    // comment
    String comment = item.getComment();

    // image
    ImageView imageView = (ImageView) row.findViewById(R.id.imageSecure);
    // Order code 0 picks the hidden-memory icon, 3 the sd icon, 1 the gd icon, and any other value
    // the visible-memory icon. Each code has a secure variant when the entry is encrypted.
    if (item.getOrder() == 0) {
      backDrop = item.isEncrypted() ? R.drawable.ic_memory_invisible_secure : R.drawable.ic_memory_invisible;
    } else if (item.getOrder() == 3) {
      backDrop = item.isEncrypted() ? R.drawable.ic_sd_secure : R.drawable.ic_sd;
    } else if (item.getOrder() == 1) {
      backDrop = item.isEncrypted() ? R.drawable.ic_gd_secure : R.drawable.ic_gd;
    } else {
      backDrop = item.isEncrypted() ? R.drawable.ic_memory_visible_secure : R.drawable.ic_memory_visible;
    }
    imageView.setImageResource(backDrop);
    // text1
    ((TextView) row.findViewById(R.id.text1)).setText(baseName);
    // text2
    ((TextView) row.findViewById(R.id.text2)).setText(backupDate);
    // text3
    TextView text3 = (TextView) row.findViewById(R.id.text3);
    if (comment.isEmpty()) {
      // GONE removes the third line's space when there is no comment.
      text3.setVisibility(View.GONE);
    } else {
      text3.setText(comment);
      text3.setVisibility(View.VISIBLE);
    }
    // Устанавливаем цвета цветов выделения заметки
    int textColor;
    // Проверяем, установлен ли для данной записи курсор (condition = true)
    // Если да, то выделяем фон.
    if (position == selectedPosition) {
      // The selected row gets the selection background and the secondary text color, while other
      // rows get their stripe color and the tertiary color.
      row.setBackgroundColor(settings.getSelectedColor());
      textColor = settings.getSecondaryTextColor();
    } else {
      row.setBackgroundColor(rowColor);
      textColor = settings.getTertiaryTextColor();
    }
    text3.setTextColor(textColor);
    return row;
  }

}
