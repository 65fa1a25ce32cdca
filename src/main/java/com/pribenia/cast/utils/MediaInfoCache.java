package com.pribenia.cast.utils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;

import java.util.List;

/** The media last handed to the device, and the tracks it had when its active tracks last changed. */
public class MediaInfoCache {
    private static final MediaInfoCache instance = new MediaInfoCache();

    private MediaInfo mediaInfo;
    private List<MediaTrack> tracks;

    public static MediaInfoCache getInstance() {
        return instance;
    }

    public synchronized void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public synchronized void storeTracks(List<MediaTrack> tracks) {
        this.tracks = tracks;
    }
}
