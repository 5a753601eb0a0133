/*
 * Generic RecyclerView adapter over a cursor. Before asking the subclass to bind a row, it moves
 * the cursor to that row's position. Item ids come from the _id column, so RecyclerView can follow
 * rows across cursor swaps. A null cursor shows an empty list.
 */
package com.mivorio.dev137436.app253349;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor with an _id column; the owner keeps the cursor's life cycle.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    protected CursorAdapter() {
        // Stable ids tie views and animations to rows by _id rather than by position. RecyclerView
        // refuses this setting once an observer is attached, so it is made in the constructor.
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Shows the new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // A full refresh is used because the new cursor can differ in every row.
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Binds the row the cursor has been moved to.
     */
    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A position the cursor can't reach leaves the holder as it was.
        if (cursor != null && cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the query has no _id
            // column.
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        return RecyclerView.NO_ID;
    }
}
