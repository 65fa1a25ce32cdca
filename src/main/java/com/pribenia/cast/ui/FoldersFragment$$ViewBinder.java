/*
 * Connects FoldersFragment's grid and empty-message fields to views in its inflated layout.
 * findRequiredView fails if either id is missing from the source view, so both views must exist in
 * that layout.
 */
package com.pribenia.cast.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.ButterKnife;

import com.pribenia.cast.R;

public class FoldersFragment$$ViewBinder<T extends FoldersFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.folders_grid_view, "field 'mGridView'");
    target.mGridView = finder.castView(view, R.id.folders_grid_view, "field 'mGridView'");
    view = finder.findRequiredView(source, R.id.message_layout_no_videos, "field 'mNoVideoMsgView'");
    target.mNoVideoMsgView = finder.castView(view, R.id.message_layout_no_videos, "field 'mNoVideoMsgView'");
  }

  /**
   * Nulls both references so the fragment keeps no hold on a view tree it no longer shows.
   */
  @Override public void unbind(T target) {
    target.mGridView = null;
    target.mNoVideoMsgView = null;
  }
}
