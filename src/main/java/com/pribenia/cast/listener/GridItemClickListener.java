package com.pribenia.cast.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pribenia.cast.adapter.FolderAdapter;

/** A tap on a folder of the folders grid opens it. */
public class GridItemClickListener implements AdapterView.OnItemClickListener {

    private final GridView gridView;

    public GridItemClickListener(GridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((FolderAdapter) gridView.getAdapter()).open(position);
    }
}
