package com.pribenia.cast.explorer.smb.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenia.cast.explorer.smb.SmbNode;

import java.util.ArrayList;
import java.util.List;

/** SMB servers, shares, folders and files as named tiles; a click goes to the listener. */
public class SmbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final View.OnClickListener clickListener;
    private final List<SmbNode> items = new ArrayList<>();
    private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    public SmbAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(SmbNode node) {
        items.add(node);
        notifyItemInserted(items.size() - 1);
    }

    public void addItems(List<SmbNode> nodes) {
        int start = items.size();
        items.addAll(nodes);
        notifyItemRangeInserted(start, nodes.size());
    }

    public List<SmbNode> getItems() {
        return items;
    }

    public SmbNode getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setOnClickListener(clickListener);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
