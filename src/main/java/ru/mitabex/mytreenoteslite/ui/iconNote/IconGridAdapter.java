/*
 * Feeds a grid of icons for one category at a time, with names from IconHelper and drawables
 * rendered in a single fixed color. setCategory swaps the name list and redraws, and getKeyword
 * maps a tapped cell back to its icon name.
 */
package ru.mitabex.mytreenoteslite.ui.iconNote;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.mitabex.mytreenoteslite.IconHelper;

class IconGridAdapter extends BaseAdapter {
    private final Context context;
    private final String iconColor;
    private final int padding, iconSize;
    private ArrayList<String> items;

    IconGridAdapter(Context context, String iconColor) {
        this.context = context;
        this.iconColor = iconColor;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 4 dp and 48 dp are turned into pixels with the density scale densityDpi/160; at 320 dpi
        // that is 8 px of padding inside a 96 px cell.
        this.padding = Math.round(4.0f * (metrics.densityDpi / 160.0f));
        this.iconSize = Math.round(48.0f * (metrics.densityDpi / 160.0f));
        // Category 0 is shown until setCategory picks another.
        items = IconHelper.getIconNames(0);
    }

    String getKeyword(int position) {
        // Positions past the end give an empty name instead of throwing.
        return position < items.size() ? items.get(position) : "";
    }

    public void setCategory(int category) {
        items = IconHelper.getIconNames(category);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView;
        if (convertView == null) {
            iconView = new ImageView(context);
            iconView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            // Size and padding are set once, when the view is created; recycled views keep them
            // and only get a new drawable.
            iconView.setPadding(padding, padding, padding, padding);
        } else {
            iconView = (ImageView) convertView;
        }
        iconView.setImageDrawable(IconHelper.getIconDrawable(context, items.get(position), iconColor));
        return iconView;
    }
}
