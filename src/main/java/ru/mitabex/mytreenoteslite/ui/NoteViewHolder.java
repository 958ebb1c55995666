/*
 * Holds the views of one note row, each looked up once by id when the row is inflated, so binding
 * can set them directly. Adapters create it from an inflated row and then fill its title, value,
 * icon and side layouts for each note they show.
 */
package ru.mitabex.mytreenoteslite.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.mitabex.mytreenoteslite.R;

public class NoteViewHolder extends RecyclerView.ViewHolder
{
    public final TextView pathView;
    public final LinearLayout rootLayout;
    public final LinearLayout leftLayout;
    public final ImageView iconView;
    public final LinearLayout middleLayout;
    public final TextView titleView;
    public final TextView valueView;
    public final LinearLayout rightLayout;

    /**
     * itemView must be inflated from a layout that has these ids; an id it lacks leaves its field
     * null.
     */
    public NoteViewHolder(View itemView)
    {
        super(itemView);

        pathView = itemView.findViewById(R.id.lvMain_Top_TextView_Path);
        rootLayout = itemView.findViewById(R.id.lvMain_All_LL);
        leftLayout = itemView.findViewById(R.id.lvMain_Left_LL);
        iconView = itemView.findViewById(R.id.lvMain_Left_ImageView_Icon);
        middleLayout = itemView.findViewById(R.id.lvMain_Middle_LL);
        titleView = itemView.findViewById(R.id.lvMain_Middle_TextView_Title);
        valueView = itemView.findViewById(R.id.lvMain_Middle_TextView_Value);
        rightLayout = itemView.findViewById(R.id.lvMain_Right_LL);
    }
}
