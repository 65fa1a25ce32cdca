/*
 * Fills the view fields of a video grid item holder by looking up each id in the source view and
 * casting the result to the field's type, and `unbind` clears the same seven fields. The field
 * name in each quoted string is what the finder reports when the lookup or cast fails, so the
 * strings must match the fields they describe.
 */
package com.pribenia.cast.explorer.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pribenia.cast.R;

public class VideoAdapter$VideoViewHolder$$ViewBinder<T extends VideoAdapter.VideoViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is paired with a cast for the same id, so one required id that is missing from the
   * item layout stops the bind before any later field is set.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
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
   * Nulls every field that `bind` sets, so the holder stops holding its views; a holder used after
   * this will hit null fields until it is bound again.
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
