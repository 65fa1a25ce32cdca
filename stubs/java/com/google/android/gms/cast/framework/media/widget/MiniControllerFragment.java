/* Stand-in for Google Play services' Cast framework (media.widget.MiniControllerFragment): a small bar with the current item and play/pause, shown while media is loaded; a tap opens the expanded controller the Cast options name. */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

/**
 * Unlike the library's fragment, it shows no thumbnail image and reads no button configuration
 * from its layout attributes, since it does not override onInflate.
 */
public class MiniControllerFragment extends Fragment {
    private static final int[] BUTTONS = {R.id.button_0, R.id.button_1, R.id.button_2};
    private UIMediaController uiMediaController;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.cast_mini_controller, container, false);
        root.setVisibility(View.GONE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastOptions options = CastContext.getSharedInstance(getActivity()).getCastOptions();
                CastMediaOptions media = options != null ? options.getCastMediaOptions() : null;
                if (media != null && media.getExpandedControllerActivityClassName() != null) {
                    startActivity(new Intent().setClassName(getActivity(), media.getExpandedControllerActivityClassName()));
                }
            }
        });
        uiMediaController = new UIMediaController(getActivity());
        uiMediaController.bindTextViewToMetadataOfCurrentItem((TextView) root.findViewById(R.id.title_view), MediaMetadata.KEY_TITLE);
        uiMediaController.bindTextViewToMetadataOfCurrentItem((TextView) root.findViewById(R.id.subtitle_view), MediaMetadata.KEY_SUBTITLE);
        uiMediaController.bindViewToPlayPauseToggle(root.findViewById(R.id.button_play_pause_toggle));
        uiMediaController.bindViewToUIController(root, new UIController() {
            @Override
            public void onMediaStatusUpdated() {
                root.setVisibility(getRemoteMediaClient() != null && getRemoteMediaClient().hasMediaSession() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSessionEnded() {
                super.onSessionEnded();
                root.setVisibility(View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        uiMediaController.dispose();
        super.onDestroyView();
    }

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }

    /** Slots 0 to 2 hold the app's own buttons. */
    public final ImageView getButtonImageViewAt(int slot) {
        return (ImageView) root.findViewById(BUTTONS[slot]);
    }
}
