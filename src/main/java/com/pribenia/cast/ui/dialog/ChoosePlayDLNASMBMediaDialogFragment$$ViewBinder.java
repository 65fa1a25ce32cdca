/*
 * Connects the dialog's two buttons to its click methods. Each button is found by id and given a
 * DebouncingOnClickListener, which drops repeat clicks arriving in quick succession, and then
 * calls onPlayNowBtnClicked or onAddToQueueBtnClicked. No views are stored in fields, so unbind
 * has nothing to clear.
 */
package com.pribenia.cast.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;

public class ChoosePlayDLNASMBMediaDialogFragment$$ViewBinder<T extends ChoosePlayDLNASMBMediaDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_play_now_btn, "method 'onPlayNowBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onPlayNowBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_add_to_queue_btn, "method 'onAddToQueueBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onAddToQueueBtnClicked();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
