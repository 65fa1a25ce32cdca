/*
 * Stand-in for Google Play services' Cast API (RemoteMediaPlayer): here it is the stand-in Cast
 * receiver's media player itself. Loading fetches the content URL over HTTP (a failing URL ends in
 * an IDLE/ERROR status); a MediaInfo without a duration, not an image, gets the content's (Debian's
 * ffprobe on the URL), as a receiver reads it from the media. Then the player buffers and plays with
 * a position that advances with the clock, up to the duration; play, pause, seek, stop, track and
 * queue commands change that state and tell the listener (on the main thread).
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaPlayer {
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;
    public static final int STATUS_REPLACED = 2103;
    /** How much of the content the receiver reads before it starts playing. */
    private static final int BUFFER_BYTES = 64 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RemoteMediaClient.Listener listener;
    private final List<MediaQueueItem> queue = new ArrayList<>();
    private int nextItemId = 1;
    private int currentItemId = MediaQueueItem.INVALID_ITEM_ID;
    private int repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long[] activeTrackIds;
    private long position;
    private long positionTime;
    private int generation;
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            onEndOfMedia();
        }
    };

    /**
     * The library's RemoteMediaPlayer has a no-argument constructor and separate listener setters,
     * and its commands take a GoogleApiClient first and answer with its own nested
     * MediaChannelResult; in this stub one listener is fixed at construction and commands take no
     * client.
     */
    public RemoteMediaPlayer(RemoteMediaClient.Listener listener) {
        this.listener = listener;
    }

    public synchronized MediaStatus getMediaStatus() {
        if (mediaInfo == null) return null;
        return new MediaStatus(mediaInfo, playerState, idleReason, getApproximateStreamPosition(), activeTrackIds,
                currentItemId, repeatMode, queue);
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
    }

    public synchronized long getApproximateStreamPosition() {
        long p = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) p += SystemClock.elapsedRealtime() - positionTime;
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo info, boolean autoplay, long playPosition,
                                                                    long[] activeTrackIds, JSONObject customData) {
        MediaQueueItem item;
        synchronized (this) {
            queue.clear();
            item = add(new MediaQueueItem.Builder(info).build());
            repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
        }
        return start(item, autoplay, playPosition, activeTrackIds);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode,
                                                                         JSONObject customData) {
        // A null or empty array or an out-of-range start index gives a failed result here, where
        // the library's queueLoad throws IllegalArgumentException.
        if (items == null || items.length == 0 || startIndex < 0 || startIndex >= items.length) {
            return done(STATUS_FAILED, "bad queue");
        }
        synchronized (this) {
            queue.clear();
            for (MediaQueueItem i : items) add(i);
            this.repeatMode = repeatMode;
        }
        MediaQueueItem first = queue.get(startIndex);
        return start(first, first.getAutoplay(), 0, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> queueJumpToItem(int itemId, JSONObject customData) {
        MediaQueueItem item = find(itemId);
        if (item == null) return done(STATUS_FAILED, "no item " + itemId);
        return start(item, true, 0, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> queueRemoveItems(int[] itemIds, JSONObject customData) {
        MediaQueueItem next = null;
        boolean currentRemoved = false;
        synchronized (this) {
            int currentIndex = indexOf(currentItemId);
            // An empty array succeeds here with nothing removed, and a null one throws
            // NullPointerException; the library throws IllegalArgumentException for either.
            for (int id : itemIds) {
                int i = indexOf(id);
                if (i < 0) continue;
                queue.remove(i);
                if (id == currentItemId) currentRemoved = true;
                else if (i < currentIndex) currentIndex--;
            }
            if (currentRemoved) {
                if (currentIndex < queue.size()) next = queue.get(currentIndex);
                else finish(MediaStatus.IDLE_REASON_FINISHED);
            }
        }
        notifyQueue();
        if (next != null) return start(next, true, 0, null);
        if (currentRemoved) notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> queueMoveItemToNewIndex(int itemId, int newIndex, JSONObject customData) {
        synchronized (this) {
            int i = indexOf(itemId);
            if (i < 0 || newIndex < 0) return done(STATUS_FAILED, "no item " + itemId);
            MediaQueueItem item = queue.remove(i);
            queue.add(Math.min(newIndex, queue.size()), item);
        }
        notifyQueue();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> play(JSONObject customData) {
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PAUSED) return done(STATUS_FAILED, "nothing paused");
            positionTime = SystemClock.elapsedRealtime();
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
        }
        notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> pause(JSONObject customData) {
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return done(STATUS_FAILED, "nothing playing");
            position = getApproximateStreamPosition();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> seek(long to, JSONObject customData) {
        synchronized (this) {
            if (mediaInfo == null || playerState == MediaStatus.PLAYER_STATE_IDLE) return done(STATUS_FAILED, "no media");
            long duration = getStreamDuration();
            position = Math.max(0, duration > 0 ? Math.min(to, duration) : to);
            positionTime = SystemClock.elapsedRealtime();
        }
        notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> stop(JSONObject customData) {
        synchronized (this) {
            if (mediaInfo == null) return done(STATUS_FAILED, "no media");
            generation++;
            position = getApproximateStreamPosition();
            queue.clear();
            finish(MediaStatus.IDLE_REASON_CANCELED);
        }
        notifyQueue();
        notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    public PendingResult<RemoteMediaClient.MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        synchronized (this) {
            if (mediaInfo == null) return done(STATUS_FAILED, "no media");
            activeTrackIds = trackIds;
        }
        notifyStatus();
        return done(STATUS_SUCCEEDED, null);
    }

    /** Starts an item of the queue: buffering while its URL is fetched, then playing (or paused). */
    private PendingResult<RemoteMediaClient.MediaChannelResult> start(final MediaQueueItem item, final boolean autoplay,
                                                                      final long startPosition, long[] tracks) {
        final PendingResult<RemoteMediaClient.MediaChannelResult> result = new PendingResult<>();
        final int gen;
        synchronized (this) {
            gen = ++generation;
            mediaInfo = item.getMedia();
            currentItemId = item.getItemId();
            activeTrackIds = tracks;
            position = Math.max(0, startPosition);
            playerState = MediaStatus.PLAYER_STATE_BUFFERING;
            idleReason = MediaStatus.IDLE_REASON_NONE;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onMetadataUpdated();
            }
        });
        notifyQueue();
        notifyStatus();
        new Thread("cast-receiver-fetch") {
            @Override
            public void run() {
                final MediaInfo m = item.getMedia();
                final String error = fetch(m.getContentId());
                // an image has no duration: it stays shown
                final boolean timed = m.getStreamDuration() <= 0 && !String.valueOf(m.getContentType()).startsWith("image/");
                final long duration = error == null && timed ? probe(m.getContentId()) : -1;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (RemoteMediaPlayer.this) {
                            // A later start or stop raises generation, so this fetch's outcome is
                            // dropped and the result is STATUS_REPLACED, the code the library
                            // gives a request replaced by a later one.
                            if (gen != generation) {
                                result.setResult(channelResult(STATUS_REPLACED, "replaced by a later command"));
                                return;
                            }
                            if (error == null) {
                                if (duration > 0) {
                                    mediaInfo = new MediaInfo.Builder(m.getContentId()).setContentType(m.getContentType())
                                            .setStreamType(m.getStreamType()).setMetadata(m.getMetadata()).setMediaTracks(m.getMediaTracks())
                                            .setCustomData(m.getCustomData()).setStreamDuration(duration).build();
                                    mediaInfo.setTextTrackStyle(m.getTextTrackStyle());
                                }
                                playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                                positionTime = SystemClock.elapsedRealtime();
                            } else {
                                finish(MediaStatus.IDLE_REASON_ERROR);
                            }
                        }
                        notifyStatus();
                        result.setResult(error == null ? channelResult(STATUS_SUCCEEDED, null) : channelResult(STATUS_FAILED, error));
                    }
                });
            }
        }.start();
        return result;
    }

    /** Reads the first bytes of the content; returns null when that worked, else what went wrong. */
    private static String fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            int code = c.getResponseCode();
            if (code >= 400) return "HTTP " + code + " for " + url;
            byte[] buf = new byte[8192];
            int total = 0;
            try (InputStream in = c.getInputStream()) {
                for (int n; total < BUFFER_BYTES && (n = in.read(buf)) > 0; ) total += n;
            }
            return total > 0 ? null : "no content at " + url;
        } catch (Exception e) {
            Log.w("CastReceiver", "cannot load " + url + ": " + e);
            return e.toString();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The content's duration in ms as ffprobe reads it from the URL; -1 when it can't tell. */
    private static long probe(String url) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", url).start();
            String out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
            return p.waitFor() == 0 ? (long) (Double.parseDouble(out) * 1000) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void onEndOfMedia() {
        MediaQueueItem next = null;
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
            long duration = getStreamDuration();
            if (duration <= 0 || getApproximateStreamPosition() < duration) return;
            int i = indexOf(currentItemId);
            if (repeatMode == MediaStatus.REPEAT_MODE_REPEAT_SINGLE) next = queue.get(i);
            else if (i + 1 < queue.size()) next = queue.get(i + 1);
            else if (repeatMode == MediaStatus.REPEAT_MODE_REPEAT_ALL && !queue.isEmpty()) next = queue.get(0);
            else {
                position = duration;
                finish(MediaStatus.IDLE_REASON_FINISHED);
            }
        }
        if (next != null) start(next, true, 0, null);
        else notifyStatus();
    }

    private void finish(int reason) {
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = reason;
    }

    private MediaQueueItem add(MediaQueueItem item) {
        MediaQueueItem copy = new MediaQueueItem.Builder(item.getMedia()).setAutoplay(item.getAutoplay())
                .setPreloadTime(item.getPreloadTime()).build();
        copy.itemId = nextItemId++;
        queue.add(copy);
        return copy;
    }

    private synchronized MediaQueueItem find(int itemId) {
        int i = indexOf(itemId);
        return i < 0 ? null : queue.get(i);
    }

    private int indexOf(int itemId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId() == itemId) return i;
        }
        return -1;
    }

    private void notifyStatus() {
        main.removeCallbacks(endOfMedia);
        synchronized (this) {
            long duration = getStreamDuration();
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
                main.postDelayed(endOfMedia, Math.max(0, duration - getApproximateStreamPosition()));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusUpdated();
            }
        });
    }

    private void notifyQueue() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueueStatusUpdated();
            }
        });
    }

    private void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private static PendingResult<RemoteMediaClient.MediaChannelResult> done(int code, String message) {
        PendingResult<RemoteMediaClient.MediaChannelResult> r = new PendingResult<>();
        r.setResult(channelResult(code, message));
        return r;
    }

    private static RemoteMediaClient.MediaChannelResult channelResult(int code, String message) {
        final Status status = new Status(code, message);
        return new RemoteMediaClient.MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }
}
