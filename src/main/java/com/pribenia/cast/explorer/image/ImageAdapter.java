package com.pribenia.cast.explorer.image;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pribenia.cast.explorer.common.adapter.ExplorerCursorAdapter;

/** Image thumbnails, one tile per row. */
public class ImageAdapter extends ExplorerCursorAdapter {

    private final View.OnClickListener clickListener;

    public ImageAdapter(Context context, Cursor cursor, View.OnClickListener clickListener) {
        super(context, cursor);
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        int size = (int) (112 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setOnClickListener(clickListener);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor) {
        ImageView view = (ImageView) holder.itemView;
        String path = new ImageItem(cursor).path;
        view.setContentDescription(path);
        Glide.with(view.getContext()).load(path).into(view);
    }
}
