/*
 * Shows one row per backup file from a list that the owning activity shares with this adapter.
 * Each row has a display name taken from the file name or its weekday, a date, time and size line,
 * an icon chosen by the entry's order code and encrypted flag, and the entry's comment as a third
 * line. A single cursor index marks one highlighted row. The activity moves it on clicks and calls
 * notifyDataSetChanged so getView repaints. Because the list object is shared, removals the
 * activity makes appear here after that notify.
 */
package ru.mitabex.mytreenoteslite.ui.backupFileRestore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Адаптер списка backup-файлов: название, дата, размер, место хранения и путь файла
 */
public class BackupFileAdapter extends BaseAdapter {
  private final AppSettings settings = MainApplication.getStorage();

  private final List<FileEntry> items;
  private final Context context;
  private final LayoutInflater inflater;

  // Нет селекторов. Только курсор.
  private int selectedPosition;

  /**
   * The cursor starts on the first row, or at -1 when the list is empty.
   */
  BackupFileAdapter(Context context, List<FileEntry> items) {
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
   * Only values at or past the end become -1. With 3 items, 5 becomes -1 and 2 stays 2. Negative
   * values are stored unchanged.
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
    // Parity picks the stripe color: rows 0, 2, 4 use color 1 and rows 1, 3, 5 use color 2.
    int even = position % 2;
    int rowColor;
    if (even == 0) {
      rowColor = settings.getAlternatingColor1();
    } else {
      rowColor = settings.getAlternatingColor2();
    }
    // Text colors for the first two lines are set only on freshly inflated rows, since recycled
    // rows keep them. The third line's color depends on the selection, so it is set on every call
    // at the end.
    if (row == null) {
      row = inflater.inflate(R.layout.backup_list_item, parent, false);
      ((TextView) row.findViewById(R.id.text1)).setTextColor(settings.getNoteTextColor());
      ((TextView) row.findViewById(R.id.text2)).setTextColor(settings.getSecondaryTextColor());
    }
    int backDrop;
    final FileEntry item = (FileEntry) getItem(position);
    String backupName;
    // A name containing "previous" in any case keeps the single character just before the last
    // five (".mtnt"). For "backup_previous2.mtnt" (length 21) that is substring(15, 16) = "2".
    if (item.getName().toLowerCase().contains("previous")) {
      backupName = context.getString(R.string.backupPreviousName) + " " +
          item.getName().substring(item.getName().length() - 5 - 1, item.getName().length() - 5);
    } else {
      // Otherwise the name is the weekday of the file date in the default locale, with its first
      // letter upper-cased, so "monday" becomes "Monday".
      SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
      String weekday = weekdayFormat.format(item.getDate());
      backupName = weekday.substring(0, 1).toUpperCase() + weekday.substring(1);
    }
    // Date and time follow the device's user format settings.
    DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(context);
    DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
    String backupDate = dateFormatter.format(item.getDate()) + " " + timeFormatter.format(item.getDate())
        + " " + item.formatSize();
    ImageView imageView = (ImageView) row.findViewById(R.id.imageSecure);

    // Устанавливаем backDrop
    String comment = item.getComment();
    // Order code 0 picks the hidden-memory icon, 3 the sd icon, 1 the gd icon, and any other
    // value, including 2, the visible-memory icon. Each code has a secure variant for encrypted
    // entries.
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
    ((TextView) row.findViewById(R.id.text1)).setText(backupName);
    ((TextView) row.findViewById(R.id.text2)).setText(backupDate);
    TextView text3 = (TextView) row.findViewById(R.id.text3);
    if (comment.isEmpty()) {
      // GONE rather than INVISIBLE, so a row without a comment takes no space for the third line.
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
      // The selected row's third line uses the secondary text color and the others use the
      // tertiary one, so the color has to be reset on every bind.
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
