package ru.mitabex.mytreenoteslite.list;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

/**
 * Turns list gestures into ListGestures calls; every holder given to it must implement
 * DraggableHolder.
 */
public class NoteTouchCallback extends f.a {

    private final ListGestures listener;

    public NoteTouchCallback(ListGestures listener) {
        this.listener = listener;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        // drag flags UP | DOWN, swipe flags START | END
        return b(3, 48);
    }

    @Override
    public void a(RecyclerView.x viewHolder, int direction) {
        // Any swipe direction removes the item; the direction argument is ignored.
        listener.removeItem(viewHolder.e());
    }

    @Override
    public boolean a() { return false; }

    @Override
    public void b(RecyclerView.x viewHolder, int actionState) {
        if (actionState != 0) {
            // Unchecked cast: a holder not implementing DraggableHolder throws ClassCastException
            // here.
            DraggableHolder mainHolder = (DraggableHolder) viewHolder;
            if (mainHolder != null) {
                mainHolder.onItemSelected();
            }
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public boolean b() { return false; }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.x viewHolder, RecyclerView.x target) {
        // moves to or from position 0 are only allowed when dragging is enabled
        if (!listener.isDragEnabled() && (viewHolder.e() == 0 || target.e() == 0)) {
            return false;
        }
        // The listener's list is updated before true is returned.
        listener.moveItem(viewHolder.e(), target.e());
        return true;
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        // The holder is cleared only after the superclass has run, and it must implement
        // DraggableHolder.
        super.d(recyclerView, viewHolder);
        ((DraggableHolder) viewHolder).onItemClear();
    }
}
