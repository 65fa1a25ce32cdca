/*
 * Shows folders in a grid backed by FolderAdapter and lets that adapter handle Back navigation.
 * onCreateView inflates and binds the layout, shows an empty-state message when the adapter starts
 * with no items, and derives the column count from the screen width less both side margins.
 */
package com.pribenia.cast.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pribenia.cast.R;
import com.pribenia.cast.adapter.FolderAdapter;
import com.pribenia.cast.listener.GridItemClickListener;
import com.pribenia.cast.explorer.smb.util.DisplayUtils;

public class FoldersFragment extends Fragment implements BackHandler {

    @Bind(R.id.folders_grid_view)
    GridView mGridView;
    @Bind(R.id.message_layout_no_videos)
    ViewGroup mNoVideoMsgView;

    FolderAdapter adapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders_fragment_view_layout, container, false);
        ButterKnife.bind(this, view);

        adapter = new FolderAdapter(getActivity());
        // Checked once, against the adapter's item count at creation.
        mNoVideoMsgView.setVisibility((adapter.getCount() > 0) ? View.GONE : View.VISIBLE);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new GridItemClickListener(mGridView));

        int startMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int columnsCount = R.integer.folders_grid_view_column_count;

        if (isAdded()) {
            // Example: if the width left after margins converts to 349.3dp, the cast truncates it
            // to 349 and 349 / 160 gives 2 columns.
            int displayWidth = DisplayUtils.getScreenWidth(getActivity()) - (startMargin * 2);
            float dpWidth = DisplayUtils.pxToDp(getActivity(), displayWidth);
            // one column per 160dp of available width
            columnsCount = (int) dpWidth / 160;
        }
        mGridView.setNumColumns(columnsCount);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Back handling belongs to the adapter; this passes its result through unchanged.
        return adapter.navigateBack();
    }
}
