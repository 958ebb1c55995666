/*
 * Draws a horizontal line of a set thickness and color under every visible RecyclerView row, and
 * reserves that much space below each row. The constructor prepares one Paint that onDraw reuses
 * for all rows, and setColor changes it for later draws.
 */
package ru.mitabex.mytreenoteslite.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private int height;
    private Paint paint;

    public DividerItemDecoration(int height, int color)
    {
        this.height = height;
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(this.height);
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        // Replaces the base offsets: each row gets only a bottom gap of height pixels, which is
        // where onDraw paints.
        outRect.set(0,0,0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDraw(c, parent, state);

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // The stroke is centred on this y, so with width equal to height it covers half above
            // and half below; height 4 spans top-2 to top+2.
            float top = child.getBottom() + params.bottomMargin;

            c.drawLine(left, top, right, top, paint);
        }
    }
}
