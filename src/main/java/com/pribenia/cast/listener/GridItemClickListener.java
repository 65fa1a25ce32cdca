package com.pribenia.cast.listener;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pribenia.cast.adapter.FolderAdapter;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.CastUtils;

/** A tap on a folder of the folders grid opens it; a tap on a video in it casts the video. */
public class GridItemClickListener implements AdapterView.OnItemClickListener {

    private final GridView gridView;

    public GridItemClickListener(GridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderAdapter adapter = (FolderAdapter) gridView.getAdapter();
        if (!adapter.open(position)) {
            CastUtils.cast((Activity) gridView.getContext(), new CacheVideoItem(adapter.getItem(position), null));
        }
    }
}
