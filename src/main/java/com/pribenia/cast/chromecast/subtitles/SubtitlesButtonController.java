/*
 * Reads the text tracks again from the media client on each status update and on each click, so
 * the button and the list follow the device's current media. The chooser checks the row of an
 * active text track. Picking a track passes it on as a one-item list. Picking "None" sends the
 * device's active track ids, less every text track id.
 */
package com.pribenia.cast.chromecast.subtitles;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The expanded controls' subtitles button: enabled while the media has text tracks; a click lists
 * them (and "None"). A chosen track goes, as the tracks chooser's choice does, to CastLibManager's
 * tracks-selected listeners (the application downloads and serves it, then sets it); "None" turns
 * the text tracks off, other active tracks kept.
 */
public class SubtitlesButtonController extends UIController {

    private final ImageView button;
    private final Activity activity;

    public SubtitlesButtonController(ImageView button, Activity activity) {
        this.button = button;
        this.activity = activity;
        button.setImageResource(R.drawable.ic_subtitles);
        // Disabled until a status update finds text tracks.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooser();
            }
        });
    }

    @Override
    public void onMediaStatusUpdated() {
        button.setEnabled(!textTracks().isEmpty());
    }

    private List<MediaTrack> textTracks() {
        List<MediaTrack> tracks = new ArrayList<>();
        RemoteMediaClient client = getRemoteMediaClient();
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        if (info != null && info.getMediaTracks() != null) {
            for (MediaTrack track : info.getMediaTracks()) {
                if (track.getType() == MediaTrack.TYPE_TEXT) tracks.add(track);
            }
        }
        return tracks;
    }

    private void showChooser() {
        final RemoteMediaClient client = getRemoteMediaClient();
        final List<MediaTrack> tracks = textTracks();
        // State may have changed since the button was enabled, so there is no dialog without a
        // client or text tracks, or while the activity is finishing.
        if (client == null || tracks.isEmpty() || activity.isFinishing()) return;
        MediaStatus status = client.getMediaStatus();
        // An empty array when there is no status, so nothing but "None" is checked and "None" sets
        // no tracks.
        final long[] active = status != null && status.getActiveTrackIds() != null ? status.getActiveTrackIds() : new long[0];
        String[] names = new String[tracks.size() + 1];
        names[0] = activity.getString(R.string.tracks_none);
        int checked = 0;
        for (int i = 0; i < tracks.size(); i++) {
            names[i + 1] = tracks.get(i).getName();
            // If several text tracks are active, the last matching row is checked; with none
            // active, row 0 ("None") stays checked.
            for (long id : active) if (id == tracks.get(i).getId()) checked = i + 1;
        }
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row, so row n stands for tracks entry n - 1.
                        if (which > 0) {
                            CastLibManager.getInstance().notifyTracksSelectedListeners(Collections.singletonList(tracks.get(which - 1)));
                        } else {
                            List<Long> ids = new ArrayList<>();
                            // For example, active ids {1, 5, 7} with 5 a text track leave {1, 7}
                            // to set.
                            for (long id : active) {
                                boolean text = false;
                                for (MediaTrack track : tracks) text |= track.getId() == id;
                                if (!text) ids.add(id);
                            }
                            long[] trackIds = new long[ids.size()];
                            for (int i = 0; i < trackIds.length; i++) trackIds[i] = ids.get(i);
                            client.setActiveMediaTracks(trackIds);
                        }
                        // There is no OK button; the first tap applies the choice and closes the
                        // list.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
