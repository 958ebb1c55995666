/*
 * Supplies the rows of a color-picking spinner. Each row is a simple_spinner_item view whose
 * background is the parsed color string at that position, and only the last row carries text, the
 * "transparent" label. The caller's array must hold strings that Color.parseColor accepts, with
 * its transparent entry placed last.
 */
package ru.mitabex.mytreenoteslite.widgetNote;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.mitabex.mytreenoteslite.R;

public class ColorSpinnerAdapter extends BaseAdapter
{
    private final String[] colors;
    private final LayoutInflater inflater;

    public ColorSpinnerAdapter(Context act, String[] colors)
    {
        this.colors = colors;
        this.inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return colors.length;
    }

    @Override
    public Object getItem(int position)
    {
        return colors[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * BaseAdapter's drop-down view falls back to this method, so the open list shows the same
     * swatches. A reused row gets its text reset, so a recycled last row does not keep its label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (position == getCount() - 1)
        {
            tv.setText(R.string.word_transparent);
        }
        else
        {
            tv.setText("");
        }
        view.setBackgroundColor(Color.parseColor(colors[position]));

        return view;
    }
}
