/*
 * Shows videos from a cursor as square cells in a RecyclerView grid, with each row turned into a
 * MediaItem that supplies title, extension, duration and cover. setItemSize must be called before
 * cells are created, because each new cell fixes that size into its layout params. Binding fills
 * the text at once, then starts an asynchronous media-info load and a Glide cover load. The item
 * is stored as the cell's tag, so a late info result for a recycled cell is dropped.
 */
package com.pribenia.cast.explorer.video.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.FileUtils;
import com.pribenia.cast.explorer.common.MediaMetadataUtils;
import com.pribenia.cast.format.TimeFormatter;
import com.pribenia.cast.utils.MediaInfoLoader;
import com.pribenia.cast.utils.MediaItem;

public class VideoAdapter extends BaseMediaAdapter {

    /**
     * Shared by every cell; the listener receives the clicked item view, not a position.
     */
    private View.OnClickListener clickListener;
    private int itemHeight;
    private int itemWidth;

    public VideoAdapter(Context context, Cursor cursor, View.OnClickListener clickListener) {
        super(context, cursor);
        this.clickListener = clickListener;
    }

    /**
     * Both sides take one value, so cells are square. Until this is called both are 0, and cells
     * created earlier keep their old size.
     */
    public void setItemSize(int size) {
        this.itemHeight = size;
        this.itemWidth = size;
    }

    @Override
    protected String getEmptyMessage() {
        return context.getString(R.string.medias_not_found);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_grid_view_item,
                parent, false);
        // These params replace the inflated layout's own, so the cell size comes from setItemSize
        // and not from the XML.
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        VideoViewHolder viewHolder = new VideoViewHolder(view);
        viewHolder.itemView.setOnClickListener(clickListener);
        return viewHolder;
    }

    @Override
    protected void onBindViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor) {
        // Built from the row the cursor currently points at.
        final MediaItem mediaItem = new MediaItem(cursor);
        final VideoViewHolder viewHolder = (VideoViewHolder) holder;
        // Tells a late info load whether the holder still shows this item.
        viewHolder.itemView.setTag(mediaItem);
        MediaInfoLoader.load(mediaItem, new MediaInfoLoader.LoadListener() {
            @Override
            public void onLoaded(boolean success) {
                // A holder rebound to another item meanwhile is left to that item's load.
                if (viewHolder.itemView.getTag() != mediaItem) {
                    return;
                }
                if (success) {
                    viewHolder.progressBar.setVisibility(View.INVISIBLE);
                    viewHolder.playImage.setVisibility(View.VISIBLE);
                    if (MediaMetadataUtils.getArtwork(mediaItem) != null) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.playImage.setVisibility(View.VISIBLE);
                    }
                    // Overwrites the duration text set synchronously below, once the loaded info
                    // has a duration.
                    if (MediaMetadataUtils.getDuration(mediaItem) != null) {
                        viewHolder.videoDuration.setText(TimeFormatter.format(mediaItem.duration));
                    }
                } else {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.playImage.setVisibility(View.INVISIBLE);
                }
            }
        });
        // With an empty path, the title and extension views keep whatever the cell showed before.
        if (!TextUtils.isEmpty(mediaItem.path)) {
            String title;
            // The title is the path cut at its last dot: "clips/trip.mp4" gives "clips/trip",
            // while a path with no dot (pos -1) or a leading dot only (".mp4", pos 0) is kept
            // whole. A dot in a folder name also cuts there: "my.dir/video" gives "my".
            int pos = mediaItem.path.lastIndexOf(".");
            if (pos > 0) {
                title = mediaItem.path.substring(0, pos);
            } else {
                title = mediaItem.path;
            }
            viewHolder.videoItemTitleView.setText(title);
            viewHolder.extension.setText(FileUtils.getExtension(mediaItem.path));
        }
        // Shows the cursor's duration right away; the info load above may replace it.
        viewHolder.videoDuration.setText(TimeFormatter.format(mediaItem.duration));
        Glide.with(context).load(mediaItem.url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        viewHolder.placeHolderMovie.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        viewHolder.placeHolderMovie.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(viewHolder.videoItemCoverView);
    }

    /**
     * Its fields are filled in the constructor by the generated ViewBinder.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.play_image)
        public ImageView playImage;
        @Bind(R.id.progress_bar)
        public ProgressBar progressBar;
        @Bind(R.id.place_holder_movie)
        public ImageView placeHolderMovie;
        @Bind(R.id.video_item_name)
        public TextView videoItemTitleView;
        @Bind(R.id.movie_image)
        public ImageView videoItemCoverView;
        @Bind(R.id.duration)
        public TextView videoDuration;
        @Bind(R.id.extension)
        public TextView extension;

        public VideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
