/*
 * Shows an ad area, an info button and a play/pause button, and controls remote Cast playback
 * through CastLibManager. The play/pause button acts only when the current remote media title
 * contains "vast". The button's tag records which icon is shown, and the button starts in the
 * pause state. A successful play or pause updates the icon and tells the host FfmpegActivity to
 * resume or pause the ad. Taps on the info button and on the ad area both call showAd.
 */
package com.pribenia.cast.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;

public class VastControlsFragment extends Fragment {
    private RelativeLayout adSpace;
    private ImageView infoButton;
    private ImageView playButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vast_control_fragment, container, false);

        adSpace = v.findViewById(R.id.ad_space_vast);
        infoButton = v.findViewById(R.id.info_vast);
        playButton = v.findViewById(R.id.play_vast);

        // The tag starts as the pause icon, so the first tap takes the pause branch. The click
        // handler unboxes this tag, so it has to be set before any click.
        playButton.setTag(R.drawable.ic_pause_circle_blue_80dp);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoPage();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A play icon means playback was paused here, so this tap tries to resume.
                if ((Integer) playButton.getTag() == R.drawable.ic_play_circle_blue_80dp) {
                    try {
                        // The remote state is checked as well as the tag. If the receiver is not
                        // paused, nothing changes and the icon stays as it is.
                        if (CastLibManager.getInstance().isRemoteMediaPaused()) {

                            String title = CastLibManager.getInstance().getRemoteMediaInformation().getMetadata().getString(MediaMetadata.KEY_TITLE);

                            // getString can return null, so the check for null comes before
                            // contains.
                            if (title != null && title.contains("vast")) {
                                CastLibManager.getInstance().play();
                                // The activity is told and the icon is changed only after play()
                                // returns; if play() throws, the catch blocks skip both.
                                onPlaybackStarted();

                                playButton.setTag(R.drawable.ic_pause_circle_blue_80dp);
                                playButton.setImageResource(R.drawable.ic_pause_circle_blue_80dp);
                            }
                        }
                    } catch (TransientNetworkDisconnectionException e) {
                        // Connection failures are only printed, and the button keeps its current
                        // icon and tag.
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // The mirror of the play branch: it pauses only if the receiver reports
                        // that media is playing.
                        if (CastLibManager.getInstance().isRemoteMediaPlaying()) {

                            String title = CastLibManager.getInstance().getRemoteMediaInformation().getMetadata().getString(MediaMetadata.KEY_TITLE);
                            if (title != null && title.contains("vast")) {
                                CastLibManager.getInstance().pause();
                                onPlaybackStopped();

                                playButton.setTag(R.drawable.ic_play_circle_blue_80dp);
                                playButton.setImageResource(R.drawable.ic_play_circle_blue_80dp);
                            }
                        }
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        adSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoPage();
            }
        });

        return v;
    }

    private void openInfoPage() {
        // The host must be an FfmpegActivity, or this cast throws ClassCastException.
        FfmpegActivity activity = (FfmpegActivity) getActivity();
        activity.showAd();
    }

    private void onPlaybackStarted() {
        FfmpegActivity activity = (FfmpegActivity) getActivity();
        activity.resumeAd();
    }

    private void onPlaybackStopped() {
        FfmpegActivity activity = (FfmpegActivity) getActivity();
        activity.pauseAd();
    }
}
