/*
 * Callbacks for dragging RecyclerView items: drag start, moves between two adapter positions, drag
 * end, and removal at a position.
 */
package com.ixmevo.eyesup.profile.photos;

import android.support.v7.widget.RecyclerView;

public interface DragCallback {
    void onDragStart(RecyclerView.ViewHolder viewHolder);
    void moveItem(int fromPosition, int toPosition, RecyclerView.ViewHolder viewHolder);
    void onDragEnd(RecyclerView.ViewHolder viewHolder);
    void removeItemAt(int position);
}
