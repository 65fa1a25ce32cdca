/* Stand-in for Google Play services' Cast framework (media.RemoteMediaClient): controls the stand-in receiver's player (RemoteMediaPlayer) and passes its updates to listeners. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Commands here go to a local RemoteMediaPlayer instead of a receiver, and that player's four
 * status callbacks are passed on to every listener added here.
 */
public class RemoteMediaClient {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Runnable> progressListeners = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RemoteMediaPlayer player = new RemoteMediaPlayer(new Listener() {
        @Override public void onStatusUpdated() { for (Listener l : listeners) l.onStatusUpdated(); }
        @Override public void onMetadataUpdated() { for (Listener l : listeners) l.onMetadataUpdated(); }
        @Override public void onQueueStatusUpdated() { for (Listener l : listeners) l.onQueueStatusUpdated(); }
        @Override public void onPreloadStatusUpdated() { for (Listener l : listeners) l.onPreloadStatusUpdated(); }
    });

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Tells the listener the position and duration every periodMs while it is registered. */
    public void addProgressListener(final ProgressListener listener, final long periodMs) {
        removeProgressListener(listener);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (hasMediaSession()) listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                main.postDelayed(this, periodMs);
            }
        };
        synchronized (progressListeners) {
            progressListeners.put(listener, tick);
        }
        main.post(tick);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable tick;
        synchronized (progressListeners) {
            tick = progressListeners.remove(listener);
        }
        if (tick != null) main.removeCallbacks(tick);
    }

    public MediaStatus getMediaStatus() { return player.getMediaStatus(); }
    public MediaInfo getMediaInfo() { return player.getMediaInfo(); }
    public long getApproximateStreamPosition() { return player.getApproximateStreamPosition(); }
    public long getStreamDuration() { return player.getStreamDuration(); }

    public int getPlayerState() {
        MediaStatus s = getMediaStatus();
        return s != null ? s.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
    }

    public int getIdleReason() {
        MediaStatus s = getMediaStatus();
        return s != null ? s.getIdleReason() : MediaStatus.IDLE_REASON_NONE;
    }

    public boolean isPlaying() { return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING; }
    public boolean isPaused() { return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED; }
    public boolean isBuffering() { return getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING; }

    /** True while media is loaded and not idle. */
    public boolean hasMediaSession() {
        int state = getPlayerState();
        return getMediaInfo() != null && state != MediaStatus.PLAYER_STATE_IDLE && state != MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public PendingResult<MediaChannelResult> load(MediaInfo info) { return load(info, true, 0); }
    public PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long position) { return load(info, autoplay, position, null, null); }

    public PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long position, long[] activeTrackIds, JSONObject customData) {
        return player.load(info, autoplay, position, activeTrackIds, customData);
    }

    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        return player.queueLoad(items, startIndex, repeatMode, customData);
    }

    public PendingResult<MediaChannelResult> queueJumpToItem(int itemId, JSONObject customData) { return player.queueJumpToItem(itemId, customData); }
    public PendingResult<MediaChannelResult> queueRemoveItem(int itemId, JSONObject customData) { return player.queueRemoveItems(new int[]{itemId}, customData); }
    public PendingResult<MediaChannelResult> queueRemoveItems(int[] itemIds, JSONObject customData) { return player.queueRemoveItems(itemIds, customData); }
    public PendingResult<MediaChannelResult> queueMoveItemToNewIndex(int itemId, int newIndex, JSONObject customData) { return player.queueMoveItemToNewIndex(itemId, newIndex, customData); }
    public PendingResult<MediaChannelResult> play() { return player.play(null); }
    public PendingResult<MediaChannelResult> pause() { return player.pause(null); }
    public PendingResult<MediaChannelResult> seek(long position) { return player.seek(position, null); }
    public PendingResult<MediaChannelResult> stop() { return player.stop(null); }
    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) { return player.setActiveMediaTracks(trackIds); }

    public interface Listener {
        void onStatusUpdated();
        void onMetadataUpdated();
        void onQueueStatusUpdated();
        void onPreloadStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }
}
