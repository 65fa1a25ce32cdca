package com.pribenia.cast.explorer.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** A RecyclerView adapter over a cursor: one item per row. */
public abstract class ExplorerCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    protected ExplorerCursorAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the new cursor and returns the old one without closing it. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor);
        }
    }

    @NonNull
    protected abstract RecyclerView.ViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType);

    protected abstract void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor);
}
