/*
 * Builds the dialog from the media's tracks. Text tracks go into one list behind a leading "none"
 * row, and audio tracks into a second list that is hidden when there are none; tracks of other
 * types are left out. Track lists and name lists are filled in the same order, so a checked row
 * maps back to its track by position. OK collects at most one track of each kind and passes the
 * list, which may be empty, to the listeners.
 */
package com.pribenia.cast.castlib.tracks.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a text track (or none) and an audio track of the media; OK hands the picked
 * tracks (text first) to CastLibManager's tracks-selected listeners.
 */
public class TracksChooserDialog extends DialogFragment {

    /**
     * Set only by newInstance and not saved in the arguments, so a dialog the system recreates has
     * null here and lists only "none".
     */
    private MediaInfo mediaInfo;
    /**
     * Filled in onCreateDialog in the same order as the text name list, minus its leading "none"
     * row.
     */
    private final List<MediaTrack> textTracks = new ArrayList<>();
    private final List<MediaTrack> audioTracks = new ArrayList<>();

    /** The media is kept in the instance: callers replace the arguments afterwards. */
    public static TracksChooserDialog newInstance(MediaInfo mediaInfo) {
        TracksChooserDialog dialog = new TracksChooserDialog();
        dialog.mediaInfo = mediaInfo;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.tracks_chooser_dialog, null);
        final ListView textList = (ListView) content.findViewById(R.id.text_tracks);
        final ListView audioList = (ListView) content.findViewById(R.id.audio_tracks);
        List<String> textNames = new ArrayList<>();
        List<String> audioNames = new ArrayList<>();
        // Row 0 is "none", so text row n stands for textTracks entry n - 1.
        textNames.add(getString(R.string.tracks_none));
        if (mediaInfo != null && mediaInfo.getMediaTracks() != null) {
            for (MediaTrack track : mediaInfo.getMediaTracks()) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    textTracks.add(track);
                    textNames.add(track.getName());
                } else if (track.getType() == MediaTrack.TYPE_AUDIO) {
                    audioTracks.add(track);
                    audioNames.add(track.getName());
                }
            }
        }
        textList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, textNames));
        audioList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, audioNames));
        // Starts with "none" checked; no audio row is checked at first.
        textList.setItemChecked(0, true);
        audioList.setVisibility(audioTracks.isEmpty() ? View.GONE : View.VISIBLE);

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(R.string.cast_tracks_chooser_dialog_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        List<MediaTrack> selected = new ArrayList<>();
                        int text = textList.getCheckedItemPosition();
                        // Row 2, for example, adds textTracks.get(1); row 0 ("none") adds nothing.
                        if (text > 0) selected.add(textTracks.get(text - 1));
                        int audio = audioList.getCheckedItemPosition();
                        // With no audio row checked, the position is -1 and nothing is added; the
                        // upper bound also covers a list hidden for having no audio tracks.
                        if (audio >= 0 && audio < audioTracks.size()) selected.add(audioTracks.get(audio));
                        CastLibManager.getInstance().notifyTracksSelectedListeners(selected);
                    }
                })
                .setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, null)
                .create();
    }
}
