package com.pribenia.cast.explorer.audio;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenia.cast.explorer.common.adapter.ExplorerCursorAdapter;
import com.pribenia.cast.utils.MediaUtils;

/** One line per track: the title, then the artist and the duration. */
public class AudioAdapter extends ExplorerCursorAdapter {

    private final View.OnClickListener clickListener;

    public AudioAdapter(Context context, Cursor cursor, View.OnClickListener clickListener) {
        super(context, cursor);
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        view.setOnClickListener(clickListener);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor) {
        AudioItem item = new AudioItem(cursor);
        TextView title = holder.itemView.findViewById(android.R.id.text1);
        TextView details = holder.itemView.findViewById(android.R.id.text2);
        title.setText(TextUtils.isEmpty(item.title) ? new java.io.File(item.path).getName() : item.title);
        String duration = MediaUtils.formatDuration(item.duration);
        details.setText(TextUtils.isEmpty(item.artist) ? duration : item.artist + "  " + duration);
    }
}
