/*
 * Shows a centered, untitled dialog that offers to play a media item now or add it to the cast
 * queue. newInstance stores an AudioModeController for the item, and onCreateDialog inflates the
 * layout and binds the buttons. Each button calls the controller and then dismisses the dialog.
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

import com.google.android.gms.cast.MediaInfo;
import com.pribenia.cast.R;
import com.pribenia.cast.common.AudioModeInfo;
import com.pribenia.cast.ui.dialog.controller.AudioModeController;

public class ChoosePlayAudioModeDialogFragment extends DialogFragment {
    public static final String TAG = ChoosePlayAudioModeDialogFragment.class.getSimpleName();
    /**
     * Static, so each newInstance call replaces the controller used by every instance of this
     * dialog, including one already showing.
     */
    private static AudioModeController audioModeController;

    public static ChoosePlayAudioModeDialogFragment newInstance(MediaInfo info, AudioModeInfo audioModeInfo) {
        final ChoosePlayAudioModeDialogFragment fragment = new ChoosePlayAudioModeDialogFragment();

        audioModeController = new AudioModeController(info, audioModeInfo);
        return fragment;
    }

    @OnClick(R.id.choose_play_mode_dialog_add_to_queue_btn)
    void onAddToQueueBtnClicked() {
        // The toast appears only when addToQueue returns true; the dialog is dismissed either way.
        if (audioModeController.addToQueue()) {
            Toast.makeText(getActivity(), R.string.queue_item_added_to_queue, Toast.LENGTH_SHORT).show();
        }
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.choose_play_mode_dialog_layout, null);

        final Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(contentView);
            final WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
        }
        dialog.setCanceledOnTouchOutside(true);
        // Binding runs the generated ViewBinder, which calls the package-private click methods, so
        // they must not become private.
        ButterKnife.bind(this, contentView);
        return dialog;
    }

    @OnClick(R.id.choose_play_mode_dialog_play_now_btn)
    void onPlayNowBtnClicked() {
        audioModeController.playNow();
        this.dismiss();
    }


}
