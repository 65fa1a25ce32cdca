/*
 * Butter Knife binder for the controller dialog. bind looks up four views and stores them in the
 * dialog's package-private fields: device name, cover image, asset title and elapsed-time label.
 * It then attaches debounced click listeners to the disconnect and cancel buttons that call
 * disconnect and close. unbind nulls those four fields so the dialog keeps no view references
 * afterwards.
 */
package com.pribenia.cast.dialog.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;

// Generated code from Butter Knife. Do not modify!
public class ChromecastMediaRouteControllerDialog$$ViewBinder<T extends ChromecastMediaRouteControllerDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // Each required lookup fails if the id is absent from the layout; the quoted text names the
    // field or method in that failure.
    view = finder.findRequiredView(source, R.id.connected_device_txt_view, "field 'mDeviceNameView'");
    // castView converts the found view to the field's declared type, TextView or ImageView, and
    // fails if the layout holds a different view type there.
    target.mDeviceNameView = finder.castView(view, R.id.connected_device_txt_view, "field 'mDeviceNameView'");
    view = finder.findRequiredView(source, R.id.control_dialog_asset_cover, "field 'mCoverView'");
    target.mCoverView = finder.castView(view, R.id.control_dialog_asset_cover, "field 'mCoverView'");
    view = finder.findRequiredView(source, R.id.control_dialog_asset_title, "field 'mAssetTitleView'");
    target.mAssetTitleView = finder.castView(view, R.id.control_dialog_asset_title, "field 'mAssetTitleView'");
    view = finder.findRequiredView(source, R.id.control_dialog_asset_duration, "field 'mAssetDurationView'");
    target.mAssetDurationView = finder.castView(view, R.id.control_dialog_asset_duration, "field 'mAssetDurationView'");
    view = finder.findRequiredView(source, R.id.disconnect_btn_view, "method 'disconnect'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.disconnect();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_btn_view, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.close();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.mDeviceNameView = null;
    target.mCoverView = null;
    target.mAssetTitleView = null;
    target.mAssetDurationView = null;
  }
}
