/*
 * A list adapter over the activity's file list that tracks one selected index. Each row shows the
 * file name without its "_branch.mtnt" suffix, the date, time and size, an optional comment, and
 * an icon for the storage type and encryption. The selected row is highlighted, and its storage
 * type is reported to a SelectionListener each time that row is drawn.
 */
package ru.mitabex.mytreenoteslite.ui.branchFileRestore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.mitabex.mytreecommon.FileEntry;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Класс "Адаптер файлов ветвей"
 */

public class BranchFileRestoreAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<FileEntry> branchFiles;
    /**
     * Holds -1 when no row is selected.
     */
    private int selectedPosition;
    private SelectionListener selectionListener;
    private final AppSettings settings = MainApplication.getStorage();

    BranchFileRestoreAdapter(Context ctx, ArrayList<FileEntry> files) {
        context = ctx;
        branchFiles = files;
        // Selects the first row, or none when the list is empty.
        setSelectedPosition((branchFiles.size() > 0) ? 0 : -1);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void setSelectedPosition(int position) {
        // Indexes at or past the end become -1, and smaller values are kept as given. For example,
        // with 3 files, position 3 becomes -1 and position 2 stays 2.
        selectedPosition = (position >= branchFiles.size()) ? -1 : position;
    }

    void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getCount() {
        return branchFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return branchFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row index, so ids shift when entries are removed.
        return position;
    }

    /**
     * Создаёт или заполняет элемент списка файлов
     *
     * @param pos         позиция элемента
     * @param convertView повторно используемый элемент
     * @param parent      родительский список
     * @return элемент списка
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Even rows get the first colour and odd rows the second: row 0 gets colour 1, row 1 gets
        // colour 2.
        int colorChoice = (pos % 2 == 0) ? settings.getAlternatingColor1() : settings.getAlternatingColor2();
        View view = convertView;
        // Fixed text colours are set only when a row is first inflated. The colour of text3 is set
        // again on every bind below, because it depends on the selection.
        if (view == null) {
            view = inflater.inflate(R.layout.backup_list_item, parent, false);
            ((TextView) view.findViewById(R.id.text1)).setTextColor(settings.getNoteTextColor());
            ((TextView) view.findViewById(R.id.text2)).setTextColor(settings.getSecondaryTextColor());
            ((TextView) view.findViewById(R.id.text3)).setTextColor(settings.getTertiaryTextColor());
        }
        FileEntry item = (FileEntry) getItem(pos);

        String nameStr;
        int lastPoint = item.getName().lastIndexOf("_branch.mtnt");
        // For "notes_branch.mtnt", lastPoint is 5 and the name shown is "notes". Requiring a value
        // above 0 keeps a name that starts with the suffix, such as "_branch.mtnt", whole.
        if (lastPoint > 0) {
            nameStr = item.getName().substring(0, lastPoint);
        }
        else {
            nameStr = item.getName();
        }
        Date dateTime = item.getDate();
        // The date and time formats follow the device's locale and 12/24-hour setting.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);

        String dateStr = df.format(dateTime) + " " + tf.format(dateTime) + " " + item.formatSize();
        // The comment is shown as the third line. The activity also uses this value as the file
        // path for import and deletion.
        String commentStr = item.getComment();

        //image
        int imgStorage = R.drawable.ic_memory_invisible;
        // isEncrypted() picks the secure icon variant. Storage types other than 0, 1 and 3 fall to
        // the visible-memory icon.
        if (item.getOrder() == 0) { // скрытый файл в памяти
            imgStorage = R.drawable.ic_memory_invisible;
            if (item.isEncrypted())
                imgStorage = R.drawable.ic_memory_invisible_secure;
        }
        else if (item.getOrder() == 3) { // SD-карта
            imgStorage = R.drawable.ic_sd;
            if (item.isEncrypted())
                imgStorage = R.drawable.ic_sd_secure;
        }
        else if (item.getOrder() == 1) { // Google Drive
            imgStorage = R.drawable.ic_gd;
            if (item.isEncrypted())
                imgStorage = R.drawable.ic_gd_secure;
        }
        else { // видимый файл в памяти
            imgStorage = R.drawable.ic_memory_visible;
            if (item.isEncrypted())
                imgStorage = R.drawable.ic_memory_visible_secure;
        }

        ((ImageView) view.findViewById(R.id.imageSecure)).setImageResource(imgStorage);
        ((TextView) view.findViewById(R.id.text1)).setText(nameStr);
        ((TextView) view.findViewById(R.id.text2)).setText(dateStr);
        TextView text3 = view.findViewById(R.id.text3);
        // An empty comment hides the third line entirely. Otherwise it is made visible again,
        // since a recycled row may have been hidden.
        if (commentStr.isEmpty()) {
            text3.setVisibility(View.GONE);
        } else {
            text3.setText(commentStr);
            text3.setVisibility(View.VISIBLE);
        }

        // The listener is called on every redraw of the selected row, not only when the selection
        // changes.
        if (pos == selectedPosition) {
            view.setBackgroundColor(settings.getSelectedColor());
            text3.setTextColor(settings.getSecondaryTextColor());
            if (selectionListener != null) {
                selectionListener.onItemSelected(item.getOrder());
            }
        } else {
            view.setBackgroundColor(colorChoice);
            text3.setTextColor(settings.getTertiaryTextColor());
        }
        return view;
    }

    /**
     * Интерфейс для реализации обработчика выбора файла в списке
     */
    public interface SelectionListener {
        /**
         * Вызывается при отображении выбранного файла в списке
         *
         * @param order - тип хранилища выбранного файла
         */
        void onItemSelected(int order);
    }
}
