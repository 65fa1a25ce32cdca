/*
 * Shows cursor rows of videos as square grid cells with a title, an extension, a duration and a
 * thumbnail. The base cursor adapter calls `createItemHolder` and `bindViewHolder`, which hand off
 * to `createVideoHolder` and `bindItem`. The cell size is read when a holder is inflated, so
 * `setItemSize` has to run before holders are created. Thumbnails come from Glide. When Glide
 * fails, `ThumbnailLoadListener` extracts a frame on a background task and applies it on the UI
 * thread only if the holder's tag still equals that video's path. A duration of zero in the cursor
 * falls back to `CacheHelper`.
 */
package com.pribenia.cast.explorer.video;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.CacheHelper;
import com.pribenia.cast.explorer.common.ExplorerFiles;
import com.pribenia.cast.explorer.common.adapter.ExplorerCursorAdapter;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.Logger;

import java.util.concurrent.Callable;

public class VideoAdapter extends ExplorerCursorAdapter {

    /**
     * Width and height stay equal, so cells are square. Both are zero until `setItemSize` is
     * called.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * Attached to every inflated item view. May be null.
     */
    @Nullable
    private final View.OnClickListener clickListener;

    @Override
    protected void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor) {
        // The cast holds because every holder this adapter creates comes from `createVideoHolder`.
        bindItem((VideoViewHolder) holder, cursor);
    }

    @Override
    @NonNull
    protected RecyclerView.ViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    VideoAdapter(@Nullable Context context, @Nullable Cursor cursor, @Nullable View.OnClickListener clickListener) {
        super(context, cursor);
        this.clickListener = clickListener;
    }

    /**
     * Affects only holders inflated after the call. Views that already exist keep the layout
     * params they were created with.
     */
    void setItemSize(int value) {
        itemWidth = itemHeight = value;
    }

    @NonNull
    protected VideoViewHolder createVideoHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so that layout attributes resolve, and `false` leaves attaching the
        // view to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_grid_view_item, parent, false);
        // Replaces the inflated layout params with the square size. If `setItemSize` has not run
        // yet, the size is zero by zero.
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        view.setOnClickListener(clickListener);

        return new VideoViewHolder(view);
    }

    protected void bindItem(@NonNull VideoViewHolder viewHolder, Cursor cursor) {
        final CacheVideoItem videoItem = new CacheVideoItem(cursor);

        // Holders are recycled, so the progress, play and cover views are reset on every bind.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.playImage.setVisibility(View.VISIBLE);
        viewHolder.videoItemCoverView.setVisibility(View.VISIBLE);
        // Tells a late thumbnail frame whether the holder still shows this video.
        viewHolder.itemView.setTag(videoItem.getPath());

        // A zero duration is treated as unknown and looked up through `CacheHelper`. A null result
        // leaves it at zero, so the label is hidden below.
        if (videoItem.getDuration() == 0) {
            final Long duration = CacheHelper.findDuration(videoItem);

            if (duration != null) {
                videoItem.setDuration(duration);
            }
        }

        if (videoItem.getDuration() != 0) {
            viewHolder.videoDuration.setText(MediaUtils.formatDuration(videoItem.getDuration()));
            viewHolder.videoDuration.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the cell layout does not
            // shift between bound items.
            viewHolder.videoDuration.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(videoItem.getFileName())) {
            // The title drops only the last extension. `movie.final.mp4` gives index 11 and the
            // title `movie.final`, while `.hidden` gives index 0, so the whole name is kept.
            final int index = videoItem.getFileName().lastIndexOf('.');
            final String name = videoItem.getFileName();
            final String title = index > 0 ? name.substring(0, index) : name;
            viewHolder.videoItemTitleView.setText(title);
            viewHolder.extension.setText(ExplorerFiles.extensionOf(videoItem.getFileName()));
        }

        // Any Throwable from starting the load is logged, and the cell stays as reset above, with
        // no thumbnail request.
        try {
            Glide.with(viewHolder.videoItemCoverView.getContext())
                    .load(videoItem.getPath())
                    .listener(new ThumbnailLoadListener(viewHolder, videoItem.getPath(), videoItem.getDuration()))
                    .into(viewHolder.videoItemCoverView);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * `ButterKnife.bind` in the constructor fills the annotated fields through the matching
     * ViewBinder, so the fields can be used as soon as the holder exists.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.progress_bar)
        ProgressBar progressBar;
        @Bind(R.id.play_image)
        ImageView playImage;
        @Bind(R.id.place_holder_movie)
        ImageView placeHolderMovie;
        @Bind(R.id.video_item_name)
        TextView videoItemTitleView;
        @Bind(R.id.movie_image)
        ImageView videoItemCoverView;
        @Bind(R.id.duration)
        public TextView videoDuration;

        @Bind(R.id.extension)
        TextView extension;

        VideoViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Handles Glide's result for one holder and one path. A success only hides the placeholder,
     * and a failure starts the frame-extraction fallback.
     */
    private static class ThumbnailLoadListener implements RequestListener<String, GlideDrawable> {

        @NonNull
        private final VideoAdapter.VideoViewHolder holder;
        @NonNull
        private final String path;

        /**
         * Halved to pick the seek point. A duration of 90000 gives 45000. A duration of zero seeks
         * to the start.
         */
        private final long duration;

        ThumbnailLoadListener(@NonNull VideoViewHolder holder, @NonNull String path, long duration) {
            this.holder = holder;
            this.path = path;
            this.duration = duration;
        }

        @Override
        public boolean onException(final Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

            Logger.debug("Thumbnail: glide exception");
            // The placeholder is shown at once, before the background extraction finishes.
            holder.placeHolderMovie.setVisibility(View.VISIBLE);
            // When Glide fails, fall back to a frame taken from the middle of the video
            Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {

                    Logger.debug("Thumbnail: glide background call");
                    return MediaUtils.extractFrame(path, duration / 2);
                }
            }).continueWith(new Continuation<Bitmap, Object>() {
                @Override
                public Object then(Task<Bitmap> task) throws Exception {

                    Logger.debug("Thumbnail: glide continue call");
                    Bitmap bitmap = task.getResult();
                    // A null frame leaves the placeholder visible, and a holder rebound to
                    // another video meanwhile keeps that one's thumbnail.
                    if (bitmap != null && path.equals(holder.itemView.getTag())) {
                        try {
                            Logger.debug("Thumbnail: bitmap frame set");

                            holder.videoItemCoverView.setImageBitmap(bitmap);

                            Logger.debug("Thumbnail: placeholder hide");
                            holder.placeHolderMovie.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            // If setting the bitmap throws, the cover view is hidden and the
                            // placeholder is left visible.
                            Logger.error(ex, "Thumbnail: bitmap set error: " + ex);

                            holder.videoItemCoverView.setVisibility(View.GONE);
                            holder.placeHolderMovie.setVisibility(View.VISIBLE);
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

            // Returning false lets Glide continue its own failure handling on the target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            holder.placeHolderMovie.setVisibility(View.GONE);
            // False lets Glide put the drawable into the cover view itself.
            return false;
        }
    }

}
