/* Stand-in for Google Play services' Cast API (MediaStatus): a snapshot of the stand-in receiver's player and queue. */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;
    public static final int REPEAT_MODE_REPEAT_OFF = 0;
    public static final int REPEAT_MODE_REPEAT_ALL = 1;
    public static final int REPEAT_MODE_REPEAT_SINGLE = 2;

    private final MediaInfo mediaInfo;
    private final int playerState;
    private final int idleReason;
    private final long streamPosition;
    private final long[] activeTrackIds;
    private final int currentItemId;
    private final int repeatMode;
    private final List<MediaQueueItem> queueItems;

    MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, long streamPosition, long[] activeTrackIds,
                int currentItemId, int repeatMode, List<MediaQueueItem> queueItems) {
        this.mediaInfo = mediaInfo;
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.streamPosition = streamPosition;
        this.activeTrackIds = activeTrackIds;
        this.currentItemId = currentItemId;
        this.repeatMode = repeatMode;
        this.queueItems = new ArrayList<>(queueItems);
    }

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public int getPlayerState() { return playerState; }
    public int getIdleReason() { return idleReason; }
    public long getStreamPosition() { return streamPosition; }
    public long[] getActiveTrackIds() { return activeTrackIds; }
    public int getCurrentItemId() { return currentItemId; }
    /** The stand-in receiver does not preload. */
    public int getPreloadedItemId() { return MediaQueueItem.INVALID_ITEM_ID; }
    public int getQueueRepeatMode() { return repeatMode; }
    public List<MediaQueueItem> getQueueItems() { return queueItems; }

    public MediaQueueItem getQueueItemById(int itemId) {
        for (MediaQueueItem item : queueItems) {
            if (item.getItemId() == itemId) return item;
        }
        return null;
    }

    public MediaQueueItem getItemById(int itemId) {
        return getQueueItemById(itemId);
    }

    public Integer getIndexById(int itemId) {
        for (int i = 0; i < queueItems.size(); i++) {
            if (queueItems.get(i).getItemId() == itemId) return i;
        }
        return null;
    }
}
