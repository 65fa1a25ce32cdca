/*
 * Shows local images in a grid fed by a loader and sends a tapped image to the chooser for
 * casting. Each load result replaces imagePaths with the paths read from the cursor and sets the
 * column count from the screen width. Those paths feed both the slide show button and the list
 * built for the chooser. A tap while no cast device is connected is kept in pendingItem while the
 * activity is asked to pick TV playback, and onCastConnected opens it later. openImage and
 * collectImages share selectedIndex: openImage resets it, collectImages sets it, then openImage
 * reads it.
 */
package com.pribenia.cast.explorer.image;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.activity.base.CastActivityAbstract;
import com.pribenia.cast.dialog.SlideShowDialogFragment;
import com.pribenia.cast.explorer.common.LocalMediaExplorerFragment;
import com.pribenia.cast.explorer.common.MediaFormats;
import com.pribenia.cast.explorer.common.loader.ExplorerLoader;
import com.pribenia.cast.explorer.smb.util.DisplayUtils;
import com.pribenia.cast.ui.ChooserLauncher;
import com.pribenia.cast.utils.CastUtils;

import com.pribenia.cast.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ImageFragment extends LocalMediaExplorerFragment {

    public static final String TAG = ImageFragment.class.getSimpleName();

    /**
     * Paths of every row in the latest load result, in cursor order; null until the first load
     * finishes.
     */
    private ArrayList<String> imagePaths;
    /**
     * Position of the tapped image in the list collectImages returns; openImage resets it before
     * that call and reads it after.
     */
    private int selectedIndex;
    /**
     * The tapped item waiting for a cast connection; a later tap without a connection replaces it,
     * so only the latest tap is opened.
     */
    ImageItem pendingItem;

    @NonNull
    @Override
    public Loader onCreateLoader(final int id, @NonNull final Bundle bundle) {
        return createLoader(id, bundle);
    }

    @Override
    public void onLoadFinished(final Loader loader, @NonNull final Object resultObject) {
        // The loader's result arrives untyped and is cast to a load result before the shared
        // handling.
        onLoadResult(loader, (ExplorerLoader.LoadResult) resultObject);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume restart the loader with no filter; onResume's super call then
        // applies again a query still in the search box, so the list matches its text.
        applyQuery(null);
    }

    @Override
    protected void onCastConnected() {
        // Nothing happens when no tap was deferred; otherwise the item is opened once and then
        // forgotten.
        if (pendingItem != null) {
            openImage(pendingItem);
            clearPendingItem();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollbarHidden = true;
        // The adapter starts with no cursor; rows come from later load results.
        adapter = new ImageAdapter(getActivity(), null, this);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slideShowButton.setVisibility(View.VISIBLE);
        slideShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final @NonNull View v) {
                final Activity activity = getActivity();
                // The dialog is shown only while an activity is attached and not finishing; it
                // gets the paths from the last load, and setCancelable(false) stops back presses
                // and outside taps from dismissing it.
                if ((activity != null) && !activity.isFinishing()) {
                    SlideShowDialogFragment slideShow = SlideShowDialogFragment.newInstance(imagePaths);
                    slideShow.setCancelable(false);
                    slideShow.show(((MainActivity) activity).getSupportFragmentManager(), SlideShowDialogFragment.TAG);
                }
            }
        });

    }

    @Override
    public void onResume() {
        applyQuery(null);
        super.onResume();
    }

    @Override
    public void onLoadResult(final Loader<ExplorerLoader.LoadResult> loader, @NonNull final ExplorerLoader.LoadResult loadResult) {
        super.onLoadResult(loader, loadResult);
        // Replaced on every load, so the slide show and the chooser list follow the current
        // filter.
        imagePaths = readPaths(loadResult.cursor);
        final int gridSpacing = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int spanCount = 3;// 3 - default value
        if (isAdded()) {
            // Example: 1080 px wide, a 48 px margin and density 3 give 984 px, which is 328 dp,
            // and 328 / 112 gives 2 columns. The float is truncated before the integer division;
            // a pane narrower than 112 still gets one column.
            // If the fragment is not added, 3 columns are kept.
            final int screenWidth = DisplayUtils.getScreenWidth(getActivity()) - 2 * gridSpacing;
            final float widthDp = DisplayUtils.pxToDp(getActivity(), screenWidth);
            spanCount = Math.max(1, (int) widthDp / 112);
        }
        layoutManager.setSpanCount(spanCount);
    }

    @Override
    protected void onItemClick(@NonNull final Cursor cursor, @NonNull final View view) {
        ImageItem imageItem = new ImageItem(cursor);
        // The activity must be a CastActivityAbstract; its connection state decides whether the
        // image opens now or after connecting.
        if (((CastActivityAbstract) getActivity()).isChromecastConnected()) {
            openImage(imageItem);
        } else {
            Logger.debug("We aren't connected, mediaRouteBtnPerformClick");
            // Kept for onCastConnected, which opens it once selecting TV playback brings a
            // connection.
            pendingItem = imageItem;
            ((CastActivityAbstract) getActivity()).selectTvPlayback();
        }
    }

    public void clearPendingItem() {
        pendingItem = null;
    }

    private void openImage(final ImageItem imageItem) {
        File file = new File(imageItem.path);
        String title = file.getName();

        // Reset here because collectImages only writes it on a match or when it must fall back to
        // index 0.
        selectedIndex = -1;
        List<File> files = collectImages(file);

        CastUtils.reportLocalFileOpened(getActivity(), file);
        // The chooser gets the tapped file's name as title, the whole image list and the index at
        // which to start.
        ChooserLauncher.getInstance().show(getActivity(), title, selectedIndex, files);
    }

    @NonNull
    @Override
    protected String getSearchHint() {
        return getString(R.string.search_for_images);
    }

    @Override
    public void applyQuery(@Nullable final String query) {
        // Every query restarts the same loader id on the image content URI, so the previous result
        // is replaced rather than added to; null loads without a filter.
        restartLoader(32768, ImageLoader.CONTENT_URI, query);
    }

    @NonNull
    public ImageLoader createLoader(final int id, @NonNull final Bundle bundle) {
        return new ImageLoader(getActivity(), bundle);
    }


    /**
     * Builds the chooser list from imagePaths in load order and records the tapped file's position
     * in selectedIndex; it needs a finished load, because imagePaths is read directly. A path
     * equal to the tapped one, ignoring case, adds the tapped File itself. Other paths are kept
     * only when their extension is in the image set and they are readable non-directories.
     * Example: paths a.jpg and B.PNG with b.png tapped give [a.jpg, b.png] and index 1, if a.jpg
     * passes the checks. With no match the tapped file goes first at index 0; if nothing is kept,
     * it is returned alone in an immutable list.
     */
    public List<File> collectImages(final File file) {
        List<File> fileList = new ArrayList<File>();
        String lowerCase = file.getPath().toLowerCase();
        for (int index = 0; index < imagePaths.size(); index++) {
            String path = imagePaths.get(index);
            if (lowerCase.equals(path.toLowerCase())) {
                // The index is taken before the add, so it points at the entry added next; a path
                // listed twice leaves the later position.
                selectedIndex = fileList.size();
                fileList.add(file);
            } else {
                File f = new File(path);
                String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();
                if ((MediaFormats.IMAGE_EXTENSIONS.contains(ext)) && (!f.isDirectory()) && (f.canRead())) {
                    fileList.add(f);
                }
            }

        }
        if (fileList.isEmpty()) {
            fileList = Collections.singletonList(file);
            selectedIndex = 0;
        } else {
            if (selectedIndex < 0) {
                fileList.add(0, file);
                selectedIndex = 0;
            }
        }
        return fileList;
    }

    /**
     * A null cursor gives an empty list; otherwise moveToNext walks forward from the cursor's
     * current position and leaves it past the last row.
     */
    private ArrayList<String> readPaths(final Cursor cursor) {
        final ArrayList<String> result = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem(cursor);
                result.add(item.path);
            }
        }
        return result;
    }
}
