/*
 * Lists local videos in a grid. The fragment creates a `VideoAdapter` with itself as the click
 * listener and runs the video loader with no query on every start. On each load result it derives
 * the column count and the square cell size from the screen width. Search queries restart the same
 * loader with the query text. Clicking an item casts that video when its row has a video id.
 */
package com.pribenia.cast.explorer.video;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.LocalMediaExplorerFragment;
import com.pribenia.cast.explorer.common.loader.ExplorerLoader;
import com.pribenia.cast.explorer.smb.util.DisplayUtils;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.Logger;

public class VideoFragment extends LocalMediaExplorerFragment {
    public static final String TAG = VideoFragment.class.getSimpleName();

    @Override
    @NonNull
    public Loader onCreateLoader(int id, @NonNull Bundle args) {
        return newVideoLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, @NonNull Object data) {
        // The cast assumes that every loader this fragment starts delivers an
        // `ExplorerLoader.LoadResult`.
        onLoadResult(loader, (ExplorerLoader.LoadResult) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollbarHidden = true;
        // The adapter starts with no cursor, and `this` is its click listener for every item view.
        adapter = new VideoAdapter(getActivity(), null, this);
        Logger.debug("onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("onStart");

        // Runs on each start, so returning to the fragment reloads the full unfiltered list.
        applyQuery(null);
    }

    @Override
    protected void onCastConnected() {
    }

    @Override
    public void onLoadResult(Loader<ExplorerLoader.LoadResult> loader, @NonNull ExplorerLoader.LoadResult data) {
        // A result that arrives after the fragment has been detached is dropped before touching
        // resources or the adapter.
        if (!isAdded()) {
            return;
        }
        Logger.debug("onLoadFinished");
        super.onLoadResult(loader, data);
        getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        int columnCount = 2;
        if (isAdded()) {
            int screenWidth = DisplayUtils.getScreenWidth(getActivity());
            // One column per 160 units of scaled width, using integer division: a scaled width of
            // 400 gives 2 columns. A pane narrower than 160 still gets one.
            columnCount = Math.max(1, (int) DisplayUtils.pxToDp(getActivity(), screenWidth) / 160);


            // If `pxToDp` turns 1080 pixels into 360, there are 2 columns, and each cell is 1080 /
            // 2 = 540 pixels square. This is set before the span count so that holders inflated
            // afterward get the new size.
            int width = screenWidth / columnCount;
            ((VideoAdapter)adapter).setItemSize(width);
        }
        layoutManager.setSpanCount(columnCount);
    }

    @Override
    protected void onItemClick(@NonNull Cursor cursor, @NonNull View view) {
        final CacheVideoItem videoItem = new CacheVideoItem(cursor);

        // Rows without a video id do nothing on click.
        if (videoItem.getVideoId() != null) {
            //cast
            CastUtils.cast(getActivity(), videoItem);
        }
    }

    @Override
    @NonNull
    protected String getSearchHint() {
        return getString(R.string.search_for_videos);
    }

    @Override
    public void applyQuery(@Nullable String query) {
        // Every query, including the null one from `onStart`, goes through loader id 8192 and the
        // same content URI.
        restartLoader(8192, VideoLoader.CONTENT_URI, query);

    }

    /**
     * Receives the args bundle that `onCreateLoader` was given and uses the activity as the
     * loader's context.
     */
    @NonNull
    public VideoLoader newVideoLoader(int id, @NonNull Bundle args) {
        return new VideoLoader(getActivity(), args);
    }
}
