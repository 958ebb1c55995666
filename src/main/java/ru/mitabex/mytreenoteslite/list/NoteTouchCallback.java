/*
 * Turns ItemTouchHelper gestures on the note list into ListGestures calls and DraggableHolder row
 * hooks. Vertical drags become moveItem calls, sideways swipes become removeItem, and a row is
 * told when it is picked up and when it is released. Long-press drag and touch swipe are both
 * switched off, so gestures start only through the helper's startDrag or startSwipe.
 */
package ru.mitabex.mytreenoteslite.list;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class NoteTouchCallback extends ItemTouchHelper.Callback {

    private final ListGestures listener;

    public NoteTouchCallback(ListGestures listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag flags UP | DOWN, swipe flags START | END
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is updating,
        // and removeItem receives that value unchanged.
        listener.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() { return false; }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Every view holder in this list must implement DraggableHolder, or this cast throws
            // ClassCastException.
            DraggableHolder mainHolder = (DraggableHolder) viewHolder;
            if (mainHolder != null) {
                mainHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() { return false; }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // moves to or from position 0 are only allowed when the root folder is shown
        if (!listener.isRootFolder() && (viewHolder.getAdapterPosition() == 0 || target.getAdapterPosition() == 0)) {
            return false;
        }
        // Returning true tells ItemTouchHelper the row has moved, so the drag continues from the
        // new position.
        listener.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((DraggableHolder) viewHolder).onItemClear();
    }
}
