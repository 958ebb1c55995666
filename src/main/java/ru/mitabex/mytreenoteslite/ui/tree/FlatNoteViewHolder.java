/*
 * Row holder for the flat list that drops the whole row to half opacity in onItemSelected and
 * restores full opacity in onItemClear.
 */
package ru.mitabex.mytreenoteslite.ui.tree;

import android.view.View;

import ru.mitabex.mytreenoteslite.list.DraggableHolder;
import ru.mitabex.mytreenoteslite.ui.NoteViewHolder;

public class FlatNoteViewHolder extends NoteViewHolder implements DraggableHolder {

    public final View contentView, indentView;

    public FlatNoteViewHolder(View view) {
        super(view);
        // Both fields point at the same rootLayout view, so FlatNoteAdapter's click handlers and
        // margins land on one view.
        contentView = rootLayout;
        indentView = rootLayout;
    }

    @Override
    public void onItemSelected() {
        itemView.setAlpha(0.5F);
    }

    @Override
    public void onItemClear() {
        itemView.setAlpha(1.0F);
    }
}
