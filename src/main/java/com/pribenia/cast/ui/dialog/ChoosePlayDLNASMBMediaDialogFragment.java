/*
 * Dialog that lets the user play a media item now or add it to the queue. newInstance stores the
 * handler, and each click method calls it and then dismisses. onCreateDialog builds a centered
 * dialog with no title that closes on outside touches, then binds the buttons.
 */
package com.pribenia.cast.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pribenia.cast.R;
import com.pribenia.cast.ui.dialog.callback.PlayModeHandler;

public class ChoosePlayDLNASMBMediaDialogFragment extends DialogFragment {

    /**
     * Static, so every instance shares it, and the most recent newInstance call decides which
     * handler all of them use.
     */
    private static PlayModeHandler playModeHandler;

    /**
     * Use this instead of the constructor, because both click handlers call the handler it sets.
     */
    public static ChoosePlayDLNASMBMediaDialogFragment newInstance(PlayModeHandler handler) {
        playModeHandler = handler;
        return new ChoosePlayDLNASMBMediaDialogFragment();
    }

    @OnClick(R.id.choose_play_mode_dialog_play_now_btn)
    void onPlayNowBtnClicked() {
        playModeHandler.playNow();
        dismiss();
    }

    @OnClick(R.id.choose_play_mode_dialog_add_to_queue_btn)
    void onAddToQueueBtnClicked() {
        // The toast appears only when addToQueue returns true; the dialog closes either way.
        if (playModeHandler.addToQueue())
            Toast.makeText(getActivity(), R.string.queue_item_added_to_queue, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.choose_play_mode_dialog_layout, null);
        // The view is inflated with no parent because the dialog window becomes its container
        // here.
        dialog.getWindow().setContentView(contentView);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCanceledOnTouchOutside(true);

        // Binding runs after inflation so the generated binder can find both buttons in
        // contentView.
        ButterKnife.bind(this, contentView);
        return dialog;
    }
}
