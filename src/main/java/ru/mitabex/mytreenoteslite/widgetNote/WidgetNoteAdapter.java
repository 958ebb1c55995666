/*
 * Adapts a list of notes into rows for a widget's note list, showing an icon, the short title and
 * a highlight on one selected row. The constructor selects the first note when there is one, and
 * setSelectedPosition moves the highlight without refreshing the list. The selected row's text
 * color, background and size can be restyled later from strings, and each of those setters
 * triggers a redraw. Every other row uses alternating background colors and the text color and
 * font size from the app settings.
 */
package ru.mitabex.mytreenoteslite.widgetNote;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class WidgetNoteAdapter extends BaseAdapter {
    //-----------------------------------------------------------------------------------------
    private final AppSettings settings = MainApplication.getStorage();
    //-----------------------------------------------------------------------------------------
    private final Context context;
    private final List<MyNote> notes;
    /**
     * Index of the highlighted row, or -1 for none; a negative value never equals a row index, so
     * no row is highlighted.
     */
    private int selectedPosition;
    private final LayoutInflater inflater;
    private int selectedTextColor, selectedBackgroundColor, selectedTextSize;
    //------------------------------------------------------------------------------------------
    public WidgetNoteAdapter(Context context, List<MyNote> notes) {
        this.context = context;
        this.notes = notes;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //------
        setSelectedPosition(notes.size() > 0 ? 0 : -1);
        selectedTextColor = Color.WHITE;
        selectedBackgroundColor = Color.BLACK;
        selectedTextSize = 12;
    }
    //------------------------------------------------------------------------------------------
    // Folder icon for notes with children (or marked as folders when enabled),
    // otherwise a sheet icon chosen by the number of text lines (up to 7).
    private int getIconResource(MyNote note) {
        int row, icon;
        //-------
        row = 0;
        // A note counts as a folder if it has children, or, when classic folders are enabled, if
        // it is marked as a classic folder.
        if (note.getChildCount() > 0) row = 1;
        if (row == 0) {
            if (settings.isClassicFoldersEnabled()) if (note.isFolderClassic()) row = 1;
        }
        if (row == 1) {
            // A folder with children gets the full icon, with a note overlay when its text is not
            // blank; a classic folder with no children gets the closed-folder icon.
            if (note.getChildCount() > 0) {
                if (note.getValue().trim().length() > 0) {
                    icon = R.drawable.ic_folder_full_note;
                } else {
                    icon = R.drawable.ic_folder_full;
                }
            } else {
                icon = R.drawable.ic_folder_close;
            }
        } else {
            row = 0;
            // The blank check trims the text, but the split uses the raw text and keeps trailing
            // empty parts, so "a\n" gives 2 parts. The limit of 7 caps the count, so the default
            // case covers seven or more lines.
            if (note.getValue().trim().length() > 0) row = note.getValue().split("\n", 7).length;
            switch (row) {
                case 0:
                    icon = R.drawable.ic_sheet0;
                    break;
                case 1:
                    icon = R.drawable.ic_sheet1;
                    break;
                case 2:
                    icon = R.drawable.ic_sheet2;
                    break;
                case 3:
                    icon = R.drawable.ic_sheet3;
                    break;
                case 4:
                    icon = R.drawable.ic_sheet4;
                    break;
                case 5:
                    icon = R.drawable.ic_sheet5;
                    break;
                case 6:
                    icon = R.drawable.ic_sheet6;
                    break;
                default:
                    icon = R.drawable.ic_sheet7;
            }
        }
        //--------
        return icon;
    }
    //------------------------------------------------------------------------------------------
    void setSelectedPosition(int position) {
        // A position past the end clears the selection to -1. This does not call
        // notifyDataSetChanged, so callers must refresh the views themselves.
        selectedPosition = position < notes.size() ? position : -1;
    }
    //------------------------------------------------------------------------------------------
    public void setSelectedTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string.
        selectedTextColor = Color.parseColor(color);
        notifyDataSetChanged();
    }
    //------------------------------------------------------------------------------------------
    public void setSelectedBackgroundColor(String color) {
        selectedBackgroundColor = Color.parseColor(color);
        notifyDataSetChanged();
    }
    //------------------------------------------------------------------------------------------
    public void setSelectedTextSize(String size) {
        // Integer.parseInt throws NumberFormatException for non-numeric input; the value is
        // applied in sp in getView.
        selectedTextSize = Integer.parseInt(size);
        notifyDataSetChanged();
    }
    //------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return notes.size();
    }
    //------------------------------------------------------------------------------------------
    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }
    //------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int position) {
        // The row index doubles as the item id, so ids are not stable if the list order changes.
        return position;
    }
    //------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int color;
        if (convertView == null) {
            // Recycled views may keep the selected styling from an earlier row, so both branches
            // below reset every property they touch.
            convertView = inflater.inflate(R.layout.widget_note_row, parent, false);
        }
        // Even rows take the first alternating color and odd rows the second; for example, row 3
        // uses color 2.
        if (position % 2 == 0) {
            color = settings.getAlternatingColor1();
        } else {
            color = settings.getAlternatingColor2();
        }
        ImageView imageViewIcon = convertView.findViewById(R.id.imageViewIcon);
        TextView textViewTitle = convertView.findViewById(R.id.text1);
        ImageView imageViewSelected = convertView.findViewById(R.id.image1);
        //----------------
        final MyNote note = notes.get(position);
        imageViewIcon.setImageResource(getIconResource(note));
        textViewTitle.setText(note.getShortTitle());

        if (position == selectedPosition) {
            textViewTitle.setTextColor(selectedTextColor);
            // setTextSize with no unit uses sp, the same unit as the unselected branch.
            textViewTitle.setTextSize(selectedTextSize);
            textViewTitle.setBackgroundColor(selectedBackgroundColor);
            // The row background stays black whatever selectedBackgroundColor is; only the title
            // uses the configurable color.
            convertView.setBackgroundColor(Color.BLACK);
            imageViewSelected.setVisibility(View.VISIBLE);
        } else {
            textViewTitle.setTextColor(settings.getNoteTextColor());
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getBigFontSize());
            textViewTitle.setBackgroundColor(color);
            convertView.setBackgroundColor(color);
            // GONE removes the selection marker from the layout instead of leaving empty space.
            imageViewSelected.setVisibility(View.GONE);
        }
        //----------------
        return convertView;
    }
    //------------------------------------------------------------------------------------------
}
