/*
 * Binds the seven views of a video grid cell into the holder's fields and clears them again. Each
 * view is found by id with findRequiredView and then cast to its field's type with castView. The
 * quoted text names the field in any error message. unbind nulls the same fields, so the holder no
 * longer references the views.
 */
package com.pribenia.cast.explorer.video.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.pribenia.cast.R;

public class VideoAdapter$VideoViewHolder$$ViewBinder<T extends VideoAdapter.VideoViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the inflated layout, instead of
    // returning null.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.play_image, "field 'playImage'");
    target.playImage = finder.castView(view, R.id.play_image, "field 'playImage'");
    view = finder.findRequiredView(source, R.id.place_holder_movie, "field 'placeHolderMovie'");
    target.placeHolderMovie = finder.castView(view, R.id.place_holder_movie, "field 'placeHolderMovie'");
    view = finder.findRequiredView(source, R.id.video_item_name, "field 'videoItemTitleView'");
    target.videoItemTitleView = finder.castView(view, R.id.video_item_name, "field 'videoItemTitleView'");
    view = finder.findRequiredView(source, R.id.movie_image, "field 'videoItemCoverView'");
    target.videoItemCoverView = finder.castView(view, R.id.movie_image, "field 'videoItemCoverView'");
    view = finder.findRequiredView(source, R.id.duration, "field 'videoDuration'");
    target.videoDuration = finder.castView(view, R.id.duration, "field 'videoDuration'");
    view = finder.findRequiredView(source, R.id.extension, "field 'extension'");
    target.extension = finder.castView(view, R.id.extension, "field 'extension'");
  }

  /**
   * Clears exactly the seven fields that bind assigned.
   */
  @Override public void unbind(T target) {
    target.progressBar = null;
    target.playImage = null;
    target.placeHolderMovie = null;
    target.videoItemTitleView = null;
    target.videoItemCoverView = null;
    target.videoDuration = null;
    target.extension = null;
  }
}
