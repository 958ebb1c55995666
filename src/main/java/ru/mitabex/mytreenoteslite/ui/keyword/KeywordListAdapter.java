/*
 * Renders each keyword as a row with an alternating or selected background. For keywords
 * containing a date template, it shows the template filled in with the current date plus a label
 * naming the template kind. It reads the same list object KeywordActivity edits and the activity's
 * selectedPosition, so the activity only needs notifyDataSetChanged after changing either.
 */
package ru.mitabex.mytreenoteslite.ui.keyword;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class KeywordListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<String> keywords;
    private final AppSettings settings = MainApplication.getStorage();
    /**
     * Kept to read selectedPosition on every getView call.
     */
    private final KeywordActivity activity;

    KeywordListAdapter(KeywordActivity activity, ArrayList<String> keywords) {
        this.keywords = keywords;
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public Object getItem(int i) {
        return keywords.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the row id.
        return i;
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        // Even rows get the first alternating color, odd rows the second.
        int color = (position%2 == 0)?settings.getAlternatingColor1():settings.getAlternatingColor2();
        if(cView == null){
            cView = inflater.inflate(R.layout.keyword_list_item, parent, false);
            TextView tvRow = cView.findViewById(R.id.keyword_lv_tvRow);
            // Text color is set only when a row view is first inflated; recycled views keep it.
            tvRow.setTextColor(settings.getNoteTextColor());
        }
        TextView tvRow = cView.findViewById(R.id.keyword_lv_tvRow);
        TextView tvTemplate = cView.findViewById(R.id.keyword_lv_tvRow_template);
        tvRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getSmallFontSize());
        String row = keywords.get(position);
        String template = DateTemplates.extractTemplate(row);
        String templateDescription = DateTemplates.getTemplateType(template);
        // Both the extracted template and its type must be non-empty to show the filled-in text;
        // otherwise the raw keyword is shown and the label is set to GONE, which matters because a
        // recycled view may still show a label from another row.
        if(template.length() > 0 && templateDescription.length() > 0){
            row = DateTemplates.applyTemplate(row, 1, Calendar.getInstance().getTime());
            String info;
            Context context = cView.getContext();
            // The type is matched against the first three TEMPLATE_TYPES entries; any other type
            // gets the syntax error label.
            if(templateDescription.equals(DateTemplates.TEMPLATE_TYPES[0])) {
                info = context.getResources().getString(R.string.text_template_current_date);
            } else {
                if(templateDescription.equals(DateTemplates.TEMPLATE_TYPES[1])) {
                    info = context.getResources().getString(R.string.text_template_choice_date);
                } else {
                    if(templateDescription.equals(DateTemplates.TEMPLATE_TYPES[2])) {
                        info = context.getResources().getString(R.string.text_template_choice_time);
                    } else info = context.getResources().getString(R.string.text_template_syntax_error);
                }
            }
            tvTemplate.setText(info);
            tvTemplate.setVisibility(View.VISIBLE);
        } else tvTemplate.setVisibility(View.GONE);
        tvRow.setText(row);
        // The background is set in both branches so recycled rows don't keep a previous selection
        // color.
        if(position == activity.selectedPosition){
            cView.setBackgroundColor(settings.getSelectedColor());
        }
        else cView.setBackgroundColor(color);
        return cView;
    }
}
