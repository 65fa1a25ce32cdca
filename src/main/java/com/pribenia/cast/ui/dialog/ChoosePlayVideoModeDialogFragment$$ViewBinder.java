/*
 * Binds the play-mode dialog's cover image and its two buttons to the fragment. Clicks go through
 * ButterKnife's DebouncingOnClickListener, which drops repeat clicks until the main thread loop
 * comes round again, and then call the fragment's handlers.
 */
package com.pribenia.cast.ui.dialog;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;

public class ChoosePlayVideoModeDialogFragment$$ViewBinder<T extends ChoosePlayVideoModeDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_bg_img, "field 'mBgCover'");
    target.mBgCover = finder.castView(view, R.id.choose_play_mode_dialog_bg_img, "field 'mBgCover'");
    view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_play_now_btn, "method 'onPlayNowBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPlayNowBtnClicked();
      }
    });
    // findOptionalView returns null instead of failing when the layout lacks this id, so dialogs
    // inflated without an add-to-queue button still bind and that handler is never wired.
    view = finder.findOptionalView(source, R.id.choose_play_mode_dialog_add_to_queue_btn, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onAddToQueueBtnClicked();
        }
      });
    }
  }

  /**
   * Only the image field is cleared; the click listeners stay on their views.
   */
  @Override public void unbind(T target) {
    target.mBgCover = null;
  }
}
