/*
 * Butter Knife binder for the connected dialog. It first runs the parent dialog's bindings, then
 * wires the disconnect button to the dialog's disconnect method through a debouncing click
 * listener, so a burst of taps does not fire it repeatedly.
 */
package com.pribenia.cast.dialog.connected;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;
import com.pribenia.cast.dialog.AbstractChromecastRouteDialog$$ViewBinder;

// Generated code from Butter Knife. Do not modify!
public class ChromecastMediaRouteConnectedDialog$$ViewBinder<T extends ChromecastMediaRouteConnectedDialog> extends AbstractChromecastRouteDialog$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails if the id is missing from the inflated layout, and the description
    // string names the binding in that error.
    view = finder.findRequiredView(source, R.id.disconnect_btn_view, "method 'disconnect'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.disconnect();
      }
    });
  }

  /**
   * No fields are bound at this level, so unbinding only delegates to the parent binder.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
