/*
 * Wires the two buttons of the audio mode dialog to the fragment's handler methods when
 * ButterKnife.bind is called.
 */
package com.pribenia.cast.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pribenia.cast.R;

public class ChoosePlayAudioModeDialogFragment$$ViewBinder<T extends ChoosePlayAudioModeDialogFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when the id is missing from the layout, and its error message
        // names the method.
        view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_play_now_btn, "method 'onPlayNowBtnClicked'");
        // DebouncingOnClickListener drops further clicks until its reset is posted, so a fast
        // double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPlayNowBtnClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.choose_play_mode_dialog_add_to_queue_btn, "method 'onAddToQueueBtnClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddToQueueBtnClicked();
            }
        });
    }

    /**
     * Nothing to release, since no views are stored on the target.
     */
    @Override
    public void unbind(T target) {
    }
}
