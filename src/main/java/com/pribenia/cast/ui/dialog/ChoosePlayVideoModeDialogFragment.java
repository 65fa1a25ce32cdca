/*
 * Dialog that offers to play a video now or add it to the queue, with the video's cover as
 * background. getLayoutRes picks the layout from the transcoding state and the item's supported
 * flag. Button clicks notify the optional PlayModeListener and then dismiss. The caller must
 * supply arguments holding a parcelable under "videoItem"; onCreateDialog reads it, and
 * onViewCreated then binds views and loads the cover.
 */
package com.pribenia.cast.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.pribenia.cast.R;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.TranscodingService;

public class ChoosePlayVideoModeDialogFragment extends DialogFragment {
    public static final String TAG = ChoosePlayVideoModeDialogFragment.class.getSimpleName();

    /**
     * Optional; when null, a button tap only dismisses the dialog.
     */
    PlayModeListener playModeListener;
    /**
     * Optional; runs before the DialogFragment's own cancel handling.
     */
    DialogInterface.OnCancelListener cancelListener;

    CacheVideoItem videoItem;

    @Bind(R.id.choose_play_mode_dialog_bg_img)
    ImageView mBgCover;

    @OnClick(R.id.choose_play_mode_dialog_play_now_btn)
    void onPlayNowBtnClicked(){
        if (playModeListener != null) {
            playModeListener.onPlayNow();
        }
        // Dismisses even without a listener, so a tap always closes the dialog.
        dismiss();
    }

    @Nullable
    @OnClick(R.id.choose_play_mode_dialog_add_to_queue_btn)
    void onAddToQueueBtnClicked(){
        if (playModeListener != null) {
            playModeListener.onAddToQueue();
        }
        dismiss();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(getActivity()).inflate(getLayoutRes(), null);
        dialog.getWindow().setContentView(dialogView);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);

        // getArguments() must not be null here.
        videoItem = getArguments().getParcelable("videoItem");

        return dialog;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment sets this returned view as the dialog's content. onCreateDialog has
        // already run by now, so videoItem is set when the layout is chosen here.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before loadCover, which draws into mBgCover.
        ButterKnife.bind(this, view);
        loadCover();
    }

    @Override public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    /**
     * Chooses among three layouts in priority order: a running transcode wins, then an item
     * flagged unsupported, else the default. Example: with no transcode running and an item whose
     * supported flag is false, the transcoded layout is used.
     */
    private @LayoutRes int getLayoutRes(){
        int mode;
        if(TranscodingService.state == TranscodingService.State.Running){
            mode = R.layout.no_queue_play_mode_dialog_layout;
        } else if(videoItem != null && !videoItem.getSupported()){
            mode = R.layout.transcoded_play_mode_dialog_layout;
        } else {
            mode = R.layout.choose_play_mode_dialog_layout;
        }
        return mode;
    }

    /**
     * Does nothing without an item. Glide loads from getTitle(), which is the metadata source when
     * non-empty and otherwise the path, into the background image.
     */
    private void loadCover(){
        if(videoItem != null) {
            String path = videoItem.getTitle();
            Glide.with(getActivity())
                    .load(path)
                    .into(mBgCover);
        }
    }
}
