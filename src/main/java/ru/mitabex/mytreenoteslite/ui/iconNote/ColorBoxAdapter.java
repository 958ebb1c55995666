/*
 * Supplies a grid or list with square color swatches, one per color string, each drawn from a box
 * drawable tinted to that color. The swatch at the stored selected position uses the marked box
 * drawable instead, so the host moves the mark by calling setSelectedPosition and then refreshing
 * the view.
 */
package ru.mitabex.mytreenoteslite.ui.iconNote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import ru.mitabex.mytreenoteslite.R;

class ColorBoxAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> colors;
    private final int boxSize;
    /**
     * Starts at 0, so the first swatch is drawn marked until the host sets another index.
     */
    private int selectedPosition;

    ColorBoxAdapter(Context context, ArrayList<String> colors) {
        this.context = context;
        this.colors = colors;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Swatch edge in pixels is 48 dp scaled by densityDpi/160, e.g. 48 × 480/160 = 144 px on a
        // 480 dpi screen.
        boxSize = Math.round(48.0f * (metrics.densityDpi / 160.0f));
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @Override
    public int getCount() {
        return colors.size();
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
    @SuppressLint("RestrictedApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView;
        if (convertView == null) {
            iconView = new ImageView(context);
            iconView.setLayoutParams(new AbsListView.LayoutParams(boxSize, boxSize));
        } else {
            iconView = (ImageView) convertView;
        }
        // mutate() gives this swatch its own drawable state, so tinting it does not recolor other
        // swatches that load the same resource.
        Drawable box = DrawableCompat.wrap(
                (position == selectedPosition
                        ? AppCompatResources.getDrawable(context, R.drawable.icon_box_marked)
                        : AppCompatResources.getDrawable(context, R.drawable.icon_box)).mutate());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; SRC_IN
        // keeps the box's shape from its alpha and fills it with this color.
        DrawableCompat.setTint(box, Color.parseColor(colors.get(position)));
        DrawableCompat.setTintMode(box, PorterDuff.Mode.SRC_IN);
        iconView.setImageDrawable(box);
        return iconView;
    }
}
