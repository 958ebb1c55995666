/*
 * Renders each colour pair as one row of the list the activity edits, since the adapter keeps the
 * same List instance passed to its constructor. It also keeps the selected index, which the
 * activity reads and sets and then redraws with notifyDataSetChanged. Each row is reused when a
 * recycled view is given and is rebuilt from the pair at its position.
 */
package ru.mitabex.mytreenoteslite.ui.colorNote;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.mitabex.mytreecommon.ColorScheme;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Draws each pair in its text colour on its row colour. A check mark marks the selected row.
 */
public class ColorNoteAdapter extends ArrayAdapter<ColorScheme> {

    private final AppSettings settings = MainApplication.getStorage();
    private final List<ColorScheme> colors;
    /**
     * Starts at 0 by Java default; -1 means no selection.
     */
    private int selectedPosition;

    private final LayoutInflater inflater;

    ColorNoteAdapter(Context context, int resource, List<ColorScheme> objects) {
        super(context, resource, objects);
        colors = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void setSelectedPosition(int position){
        // An index at or past the list size becomes -1, while a negative index is stored as given;
        // with 5 pairs, 5 becomes -1.
        selectedPosition = position>=colors.size() ? -1 : position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A row is inflated only when there is no recycled view, so every field below must be set
        // on every call.
        if(convertView==null)
            convertView = inflater.inflate(
                    R.layout.color_note_list_item, parent, false);

        TextView tvText = convertView.findViewById(R.id.color_note_text);
        TextView tvBackground = convertView.findViewById(R.id.color_note_background);
        ImageView ivCheck = convertView.findViewById(R.id.color_note_check);
        ivCheck.setImageResource(R.drawable.ic_note_selected);

        ColorScheme item = colors.get(position);

        // The font size comes from the settings in sp units.
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getSmallFontSize());

        // Each line is a localised label followed by the hex code, for example the text label then
        // ": #000000".
        tvText.setText(String.format(
                getContext().getResources().getString(R.string.word_text) + ": %1$s",
                item.getForegroundHex()));
        tvText.setTextColor(item.getForegroundColor());

        tvBackground.setText(String.format(
                getContext().getResources().getString(R.string.word_background) + ": %1$s",
                item.getBackgroundHex()));
        // Both lines use the text colour so they read the same on the row colour.
        tvBackground.setTextColor(item.getForegroundColor());

        convertView.setBackgroundColor(item.getBackgroundColor());

        // The check mark is set for every row because views are recycled, and GONE removes its
        // space on rows that are not selected.
        if(position == selectedPosition) {
            ivCheck.setVisibility(View.VISIBLE);
        }else{
            ivCheck.setVisibility(View.GONE);
        }

        return convertView;
    }
}
