/*
 * Binds a device row's views into its ViewHolder. bind finds the name text view and the selection
 * container by their ids as required views and casts each into its field. unbind sets both fields
 * back to null so the holder no longer keeps the row's views.
 */
package com.pribenia.cast.dialog;

import android.view.View;

import butterknife.ButterKnife;

import com.pribenia.cast.R;

public class ChromecastDeviceListAdapter$ViewHolder$$ViewBinder<T extends ChromecastDeviceListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chromecast_device_name, "field 'mDeviceName'");
    target.mDeviceName = finder.castView(view, R.id.chromecast_device_name, "field 'mDeviceName'");
    view = finder.findRequiredView(source, R.id.selected_frame_container, "field 'selectedContainer'");
    target.selectedContainer = finder.castView(view, R.id.selected_frame_container, "field 'selectedContainer'");
  }

  @Override public void unbind(T target) {
    target.mDeviceName = null;
    target.selectedContainer = null;
  }
}
