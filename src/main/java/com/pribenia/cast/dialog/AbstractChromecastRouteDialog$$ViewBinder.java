/*
 * Binds the dialog's device list view: bind finds the required view by its id and casts it into
 * mDeviceListView, and unbind sets that field back to null so the view is no longer held.
 */
package com.pribenia.cast.dialog;

import android.view.View;

import butterknife.ButterKnife;

import com.pribenia.cast.R;

public class AbstractChromecastRouteDialog$$ViewBinder<T extends AbstractChromecastRouteDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chromecast_device_list, "field 'mDeviceListView'");
    target.mDeviceListView = finder.castView(view, R.id.chromecast_device_list, "field 'mDeviceListView'");
  }

  @Override public void unbind(T target) {
    target.mDeviceListView = null;
  }
}
