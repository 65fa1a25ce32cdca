/*
 * Keeps a local copy of the Cast receiver's media queue and checks whether each newly loaded video
 * actually starts playing. One lazily created instance registers a session listener with the Cast
 * SessionManager. When a session starts or resumes, it copies the queue from the
 * RemoteMediaClient's MediaStatus, attaches a media listener and installs a custom message
 * channel. The media listener then refreshes the queue copy, current item, preloaded item and
 * active tracks on each status callback and notifies the single QueueListener. Edits such as
 * remove, clear, move and jump are sent to the receiver by item id, and the copy catches up on
 * later callbacks. A main-thread Handler runs a two-stage watchdog after each video metadata
 * update, posting EventBus messages and finally ending the session if playback never reaches
 * playing or paused.
 */
package com.pribenia.cast.queue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.chromecast.CastSessionHelper;
import com.pribenia.cast.chromecast.listeners.MediaListener;
import com.pribenia.cast.chromecast.listeners.SessionListener;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.MediaInfoCache;
import com.pribenia.cast.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * This is a singleton class that keeps a queue. This is one direction sync... this object does not
 * sync the queue with remote player, but the other way only.
 */
public class QueueDataProvider {

    /**
     * Created by getInstance; it stays null if construction throws, because that exception is
     * swallowed there.
     */
    private static QueueDataProvider instance;
    /**
     * Taken from the "media_path" key of a video's custom data in onMetadataUpdated; the delayed
     * wrong-item post is only sent while this is non-null.
     */
    public String lastMediaPath = null;
    /**
     * The queue.
     */
    private final List<MediaQueueItem> queueItems = new CopyOnWriteArrayList<>();
    /**
     * Held only by removeItem and clearQueue; the other readers and writers of queueItems do not
     * take it.
     */
    private final Object queueLock = new Object();
    /**
     * Set true when the synced remote queue is null or empty, false when items are copied in;
     * reloadQueue leaves it as is when the remote queue is null or empty.
     */
    private boolean queueEmpty = true;
    /**
     * A single listener; setQueueListener replaces any earlier one, and null disables
     * notifications.
     */
    private QueueListener queueListener;
    /**
     * Always the application context, so the long-lived singleton never holds an Activity.
     */
    private final Context context;
    /**
     * Mirrors the receiver's queue repeat mode, starting as REPEAT_MODE_REPEAT_OFF until the first
     * sync or reload.
     */
    private int repeatMode;
    private boolean initialized;
    private MediaQueueItem currentItem;
    /**
     * Last active track ids seen, kept so track info is cached only when the selection changes.
     */
    private ActiveTracks activeTracks;
    /**
     * Reset to NO whenever the watchdog or a status update sees the player playing or paused.
     */
    public ReloadState reloadState = ReloadState.NO;
    /**
     * Handles messages on the custom namespace; it is registered again on every started or resumed
     * session.
     */
    CastSessionHelper messageChannel = new CastSessionHelper();
    /**
     * Ties the queue copy and the watchdog to the session lifecycle: load on start or resume,
     * clear on end.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener() {

        // Time in milliseconds when the latest session began starting; -1 until the first one.
        private long sessionStartTime = -1;

        @Override
        public void onSessionStarting(CastSession castSession) {
            super.onSessionStarting(castSession);
            sessionStartTime = System.currentTimeMillis();
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            super.onSessionEnding(castSession);
            // A session ending within 3000 ms of starting counts as a failed start, so a forced
            // replay is requested. Example: starting at t and ending at t+2500 gives 2500 < 3000
            // and posts; ending at t+3500 posts nothing. The start time is not cleared, so each
            // ending is measured against the latest start.
            if (sessionStartTime > 0 && (System.currentTimeMillis() - sessionStartTime) < 3000) {
                Logger.error("RECEIVER: restart user click failed, force it again");
                Logger.debug("RECEIVER_WRONG_ITEM_PLAY_FORCE message post");
                EventBus.getDefault().post(new EventBusMsg(EventBusMsg.What.RECEIVER_WRONG_ITEM_PLAY_FORCE));
            }
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            super.onSessionResumed(castSession, wasSuspended);
            // Reloading also attaches mediaClientListener to this session's client, which the
            // watchdog and queue sync rely on.
            reloadQueue();
            setupMessageChannel(castSession);
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            super.onSessionStarted(castSession, sessionId);
            reloadQueue();
            setupMessageChannel(castSession);
        }

        private void setupMessageChannel(CastSession castSession) {
            try {
                // Registering the callbacks can throw IOException; it is only logged, and the
                // session goes on without the channel.
                castSession.setMessageReceivedCallbacks(CastSessionHelper.getNamespace(), messageChannel);
            } catch (IOException e) {
                Logger.error("Exception while creating channel with receiver", e);
            }
        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            super.onSessionEnded(castSession, error);
            // Stops any pending watchdog run, so it cannot end a later session on behalf of this
            // one.
            cancelStateObserver();
            QueueDataProvider.this.reset();
            // Notified after reset so the listener sees an empty queue and no current item.
            if (queueListener != null) {
                queueListener.onQueueUpdated();
            }
        }
    };
    /**
     * Bound to the main looper, so stateObserver runs on the main thread whichever thread
     * schedules it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Whether the watchdog's next run is its first check. Cancelling the watchdog sets it again,
     * so every video starts with the first check.
     */
    private boolean firstRun = true;
    private final Runnable stateObserver = new Runnable() {

        @Override
        public void run() {
            Logger.verbose("RECEIVER: state observe runnable");
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient != null) {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    int playerState = mediaStatus.getPlayerState();
                    // Playing or paused means the video started, so the watchdog stops and its
                    // stage flag resets.
                    if (playerState == MediaStatus.PLAYER_STATE_PLAYING
                            || playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                        cancelStateObserver();
                        reloadState = ReloadState.NO;
                    } else {
                        // Worked timeline: metadata at 0 s schedules a run at 15 s. If not playing
                        // then, RECEIVER_RANGE_NOT_SATISFIABLE is posted and the next run comes at
                        // 75 s. If still not playing at 75 s, the session is ended.
                        if (firstRun) {
                            Logger.verbose("RECEIVER: state observe runnable first run");
                            EventBus.getDefault().post(new EventBusMsg(EventBusMsg.What.RECEIVER_RANGE_NOT_SATISFIABLE));
                            firstRun = false;
                            scheduleStateObserver(60000);
                            return;
                        }
                        Logger.verbose("RECEIVER: state observe runnable second run");
                        // Looks up the Cast context through the application singleton instead of
                        // the stored context field.
                        SessionManager sessionManager =
                                CastContext.getSharedInstance(ChromecastApplication.getInstance()).getSessionManager();
                        if (sessionManager != null) {
                            // Second check: playback still hasn't started, so the session is ended
                            // and the receiver stopped (true). firstRun is reset below, as
                            // cancelStateObserver does, so the next video gets a fresh two-stage
                            // check.
                            sessionManager.endCurrentSession(true);
                            Logger.debug("RECEIVER: Current session end");
                            // Created on the main-thread run, so this Handler uses the main
                            // looper; the 800 ms delay comes after the session end request.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("RECEIVER_WRONG_ITEM_PLAY message post");
                                    if (lastMediaPath != null) {
                                        EventBus.getDefault().post(
                                                new EventBusMsg(EventBusMsg.What.RECEIVER_WRONG_ITEM_PLAY));
                                    } else {
                                        Logger.error("Can't post reload request since it is null");
                                    }
                                }
                            }, 800);
                            firstRun = true;
                        }

                    }
                }
            }
        }
    };
    /**
     * Receives RemoteMediaClient callbacks and keeps the queue copy, current item, preloaded item
     * and track cache in step with the receiver.
     */
    private final RemoteMediaClient.Listener mediaClientListener = new MediaListener() {

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
            Logger.verbose("QUEUE metadata updated");
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient == null) {
                return;
            }

            // Assigns the outer mediaInfo field, not a local variable.
            mediaInfo = remoteMediaClient.getMediaInfo();
            // Only content types beginning with "video/" save the path and arm the watchdog; other
            // media leave both untouched.
            if (mediaInfo != null && mediaInfo.getContentType().startsWith("video/")) {
                try {
                    // Missing custom data or a missing "media_path" key is caught and logged, and
                    // the watchdog is still scheduled.
                    JSONObject customData = mediaInfo.getCustomData();
                    lastMediaPath = customData.getString("media_path");
                    Logger.debug("RECEIVER: saving last load request locally: " + lastMediaPath);
                } catch (Throwable e) {
                    Logger.error("RECEIVER: error saving last request " + e);
                }
                // scheduleStateObserver drops any pending run first, so repeated metadata updates
                // restart the 15 s wait rather than stacking runs.
                scheduleStateObserver(15000);
            }
        }

        @Override
        public void onQueueStatusUpdated() {
            super.onQueueStatusUpdated();
            Logger.verbose("QUEUE Queue status updated");
            // Syncs before notifying, so the listener reads the refreshed list.
            syncQueue();
            if (queueListener != null) {
                queueListener.onQueueUpdated();
            }
        }

        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            Logger.verbose("QUEUE Status updated");
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient == null) {
                return;
            }

            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus != null) {
                int currentId = mediaStatus.getCurrentItemId();
                // Replaces the current item only when one is already known and its id differs; a
                // null currentItem stays null until a sync or reload.
                if (currentItem != null && currentItem.getItemId() != currentId) {
                    Logger.verbose("QUEUE Current item is outdated");
                    currentItem = mediaStatus.getItemById(currentId);
                }
                if (currentItem != null) {
                    MediaInfo mediaInfo = currentItem.getMedia();
                    Logger.verbose("QUEUE current item: " + ((mediaInfo != null) ? mediaInfo.getMetadata()
                            .getString(MediaMetadata.KEY_TITLE) : "unknown"));
                    // Wrapped so the new ids can be compared with the previous selection through
                    // ActiveTracks.equals.
                    ActiveTracks tracks = new ActiveTracks(mediaStatus.getActiveTrackIds());
                    if (activeTracks == null || !activeTracks.equals(tracks)) {
                        activeTracks = tracks;
                        // Tracks are cached only when the receiver reports active ids and the item
                        // carries media.
                        if (activeTracks.trackIds != null && mediaInfo != null) {
                            MediaInfoCache.getInstance().storeTracks(
                                    mediaInfo.getMediaTracks());
                        }
                    }
                }
                int playerState = mediaStatus.getPlayerState();
                if (playerState == MediaStatus.PLAYER_STATE_PLAYING
                        || playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                    cancelStateObserver();
                    reloadState = ReloadState.NO;
                }
            }
        }

        @Override
        public void onPreloadStatusUpdated() {
            super.onPreloadStatusUpdated();
            Logger.verbose("QUEUE preload status updated");
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient == null) {
                return;
            }

            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus != null) {
                // Null when the receiver reports no preloaded item for that id.
                preloadedItem = mediaStatus.getQueueItemById(mediaStatus.getPreloadedItemId());
                Logger.verbose("onRemoteMediaPreloadStatusUpdated() with item=" + preloadedItem);
                if (queueListener != null) {
                    queueListener.onQueueUpdated();
                }
            }
        }

        // Unlike reloadQueue, this empties the copy and sets queueEmpty even when the client or
        // status is missing.
        private void syncQueue() {
            List<MediaQueueItem> queue = null;
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient != null) {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    queue = mediaStatus.getQueueItems();
                    repeatMode = mediaStatus.getQueueRepeatMode();
                    currentItem = mediaStatus.getQueueItemById(
                            mediaStatus.getCurrentItemId());
                    if (currentItem != null) {
                        MediaInfo mediaInfo = currentItem.getMedia();
                        Logger.verbose("QUEUE current item: " + ((mediaInfo != null) ? mediaInfo.getMetadata()
                                .getString(MediaMetadata.KEY_TITLE) : ""));
                    }
                }
            }

            // Clear followed by addAll is two separate writes, so a reader on another thread can
            // briefly see an empty list.
            queueItems.clear();
            if (queue == null) {
                Logger.verbose("QUEUE is cleared");
                queueEmpty = true;
            } else {
                Logger.verbose("QUEUE is updated with a list of size: " + queue.size());
                if (queue.size() > 0) {
                    queueItems.addAll(queue);
                    queueEmpty = false;
                } else {
                    queueEmpty = true;
                }
            }
        }
    };
    /**
     * Last media info seen in onMetadataUpdated.
     */
    private MediaInfo mediaInfo;

    /**
     * Registers the session listener before loading, so a queue that already exists is picked up
     * and later sessions are tracked. Any exception thrown here is swallowed by getInstance.
     */
    private QueueDataProvider(Context context) {
        this.context = context.getApplicationContext();
        repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
        initialized = false;
        currentItem = null;
        CastContext castContext = CastContext.getSharedInstance(this.context);
        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        reloadQueue();
    }

    /**
     * Uses the application instance as the context.
     */
    public static synchronized QueueDataProvider getInstance() {
        return getInstance(ChromecastApplication.getInstance());
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; after a failed construction
     * it returns null and the next call tries again.
     */
    public static synchronized QueueDataProvider getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new QueueDataProvider(context);
            }
        } catch (Throwable t) {
            // ignore
        }
        return instance;
    }

    /**
     * Linear search by receiver item id; returns the local index, or -1 when the list is empty or
     * no item matches.
     */
    public int indexOfItem(int itemId) {
        if (queueItems.isEmpty()) {
            return -1;
        }
        try {
            for (int i = 0; i < queueItems.size(); i++) {
                if (queueItems.get(i).getItemId() == itemId) {
                    return i;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore
            Logger.debug(e);
        }
        return -1;
    }

    /**
     * position is a local index turned into an item id; the copy is not changed here, and an
     * out-of-range position throws.
     */
    public void removeItem(int position) {
        synchronized (this.queueLock) {
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient == null) {
                return;
            }
            remoteMediaClient.queueRemoveItem(queueItems.get(position).getItemId(), null);
        }
    }

    /**
     * Example: local ids 7, 8 and 9 become the array [7, 8, 9] sent in one request. The local list
     * is then emptied at once, without waiting for the receiver.
     */
    public void clearQueue() {
        synchronized (this.queueLock) {
            if (queueItems.isEmpty()) {
                return;
            }
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
            if (remoteMediaClient == null) {
                return;
            }

            int[] items = new int[queueItems.size()];
            for (int i = 0; i < queueItems.size(); i++) {
                items[i] = queueItems.get(i).getItemId();
            }
            remoteMediaClient.queueRemoveItems(items, null);
            queueItems.clear();
        }
    }

    /**
     * fromPosition is a local index turned into an item id, while toPosition goes to the receiver
     * as the new index.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
        if (remoteMediaClient == null) {
            return;
        }
        remoteMediaClient.queueMoveItemToNewIndex(queueItems.get(fromPosition).getItemId(),
                toPosition, null);
    }

    public int getQueueSize() {
        return queueItems.size();
    }

    public MediaQueueItem getItem(int index) {
        return queueItems.get(index);
    }

    /**
     * Clears only the queue, queueEmpty and currentItem; preloadedItem, repeatMode and
     * lastMediaPath keep their values.
     */
    public void reset() {
        queueItems.clear();
        queueEmpty = true;
        currentItem = null;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns 1, not a sentinel such as -1, when there is no current item.
     */
    public int getCurrentItemId() {
        return currentItem == null ? 1 : currentItem.getItemId();
    }

    /*
     * Returns the upcoming (preloaded) item or null if it does not exist
     */
    public MediaQueueItem getUpcomingItem() {
        Logger.verbose("[upcoming] getUpcomingItem() returning " + preloadedItem);
        return preloadedItem;
    }

    /**
     * Set by reloadQueue and onPreloadStatusUpdated; it is not cleared by reset.
     */
    private MediaQueueItem preloadedItem;

    public void setQueueListener(QueueListener queueListener) {
        this.queueListener = queueListener;
    }

    /**
     * Returns the live list itself, so callers see later syncs, and their iterations run over a
     * snapshot.
     */
    public List<MediaQueueItem> getQueueItems() {
        return this.queueItems;
    }

    /**
     * Pulls the whole queue from the receiver, but it returns early and leaves local state
     * untouched when there is no client, no status or an empty remote queue.
     */
    public void reloadQueue() {
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
        if (remoteMediaClient == null) {
            return;
        }
        // Attached before the status check, so later callbacks arrive even if no status exists
        // yet.
        remoteMediaClient.addListener(mediaClientListener);
        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        if (mediaStatus == null) {
            return;
        }
        List<MediaQueueItem> items = mediaStatus.getQueueItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        queueItems.clear();
        queueItems.addAll(items);

        repeatMode = mediaStatus.getQueueRepeatMode();
        currentItem = mediaStatus.getQueueItemById(mediaStatus.getCurrentItemId());
        if (currentItem != null) {
            MediaInfo mediaInfo = currentItem.getMedia();
            Logger.verbose("Queue current item: " + ((mediaInfo != null) ? mediaInfo.getMetadata()
                    .getString(MediaMetadata.KEY_TITLE) : ""));
        }
        queueEmpty = false;
        preloadedItem = mediaStatus.getQueueItemById(mediaStatus.getPreloadedItemId());
    }

    /**
     * Removes the given item and every item after it. Example: ids [4, 5, 6, 7] with item 6 at
     * index 2 give an array of length 4 - 2 = 2, holding [6, 7].
     */
    public void removeItemsAfter(View view, MediaQueueItem item) {
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
        if (remoteMediaClient == null) {
            return;
        }

        int startRemoving = indexOfItem(item.getItemId());
        int[] itemsToRemove = new int[getQueueSize() - startRemoving];
        for (int i = 0; i < itemsToRemove.length; i++) {
            itemsToRemove[i] = queueItems.get(startRemoving + i).getItemId();
        }

        remoteMediaClient.queueRemoveItems(itemsToRemove, null);
    }

    public void jumpToItem(View view, MediaQueueItem item) {
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(context);
        if (remoteMediaClient == null) {
            return;
        }
        // Sent by item id, so the item must still exist on the receiver, not just in the local
        // copy.
        remoteMediaClient.queueJumpToItem(item.getItemId(), null);
    }

    public boolean isQueueEmpty() {
        return queueEmpty;
    }

    public void scheduleStateObserver(long delay) {
        Logger.debug("RECEIVER: posting state observer");
        // Removing first keeps at most one pending run; firstRun is kept, so a rescheduled run
        // continues the current stage.
        handler.removeCallbacks(stateObserver);
        handler.postDelayed(stateObserver, delay);
    }

    public void cancelStateObserver() {
        Logger.debug("RECEIVER: removing state observer");
        handler.removeCallbacks(stateObserver);
        // Resetting the flag makes the next scheduled run start at the first stage.
        firstRun = true;
    }

    public enum ReloadState {
        NO,
        FIRST,
        SECOND
    }

    /**
     * Called after a queue sync, a preload change or a session end.
     */
    public interface QueueListener {

        void onQueueUpdated();
    }

    /**
     * Value wrapper for active track ids that compares arrays element by element and in order, so
     * [1, 2] differs from [2, 1].
     */
    private static class ActiveTracks {

        long[] trackIds;

        ActiveTracks(long[] ids) {
            trackIds = ids;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ActiveTracks)) {
                return false;
            }

            // Two null arrays are equal, but null and an empty array are not.
            if (this.trackIds == null && ((ActiveTracks) o).trackIds == null) {
                return true;
            } else if (this.trackIds == null || ((ActiveTracks) o).trackIds == null) {
                return false;
            }

            if (this.trackIds.length == 0 && ((ActiveTracks) o).trackIds.length == 0) {
                return true;
            }

            if (this.trackIds.length == 0 || ((ActiveTracks) o).trackIds.length == 0) {
                return false;
            }

            if (this.trackIds.length != ((ActiveTracks) o).trackIds.length) {
                return false;
            }

            try {
                for (int i = 0; i < this.trackIds.length; i++) {
                    if (this.trackIds[i] != ((ActiveTracks) o).trackIds[i]) {
                        return false;
                    }
                }
            } catch (Throwable t) {
                Logger.debug(t);
                return false;
            }
            return true;
        }
    }
}
