/*
 * Links ItemTouchHelper gestures on the profile photo list to a DragCallback. Long-press drags in
 * any direction are allowed on every row except a trailing add-photo row, and swipe flags stay 0.
 * Each move step goes to moveItem, and drag start and end are reported so the listener can restyle
 * the card.
 */
package com.ixmevo.eyesup.profile.photos

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

class PhotoTouchCallback(private val listener: DragCallback) : ItemTouchHelper.Callback() {
    /**
     * Remembers the holder from drag start, because the idle callback that ends a drag passes no
     * holder.
     */
    private var draggedViewHolder: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        var dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        // With fewer than six photos the adapter adds a last add-photo row, so that row gets no
        // drag flags.
        if (position == recyclerView.adapter!!.itemCount - 1 && (recyclerView.adapter as ProfileImageAdapter).photos.size < 6) {
            dragFlags = 0
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        listener.moveItem(source.adapterPosition, target.adapterPosition, source)
        return true
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        var position = viewHolder.adapterPosition
        listener.removeItemAt(position)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // 2 and 0 match ItemTouchHelper.ACTION_STATE_DRAG and ACTION_STATE_IDLE.
        if (actionState == 2) {
            draggedViewHolder = viewHolder
            listener.onDragStart(viewHolder!!)
        } else if (actionState == 0) {
            if (draggedViewHolder != (null)) {
                listener.onDragEnd(draggedViewHolder!!)
            }
        }
    }
}
