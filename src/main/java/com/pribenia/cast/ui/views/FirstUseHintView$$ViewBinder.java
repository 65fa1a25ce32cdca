/*
 * Wires the hint's "got it" button to FirstUseHintView.onClick through a debouncing listener. The
 * button id must be present in the inflated layout.
 */
package com.pribenia.cast.ui.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;

public class FirstUseHintView$$ViewBinder<T extends FirstUseHintView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_first_usage_got_it, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  /**
   * No fields are bound, so there is nothing to clear.
   */
  @Override public void unbind(T target) {
  }
}
