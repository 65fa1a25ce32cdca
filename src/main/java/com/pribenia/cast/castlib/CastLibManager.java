/*
 * Wraps the Cast framework's session manager as a process-wide singleton. initialize creates it
 * once, registers it for CastSession events and attaches to a session that is already connected.
 * Attaching stores the session and its RemoteMediaClient, subscribes to status and once-a-second
 * progress updates, and tells consumers onConnected. When a session ends, the manager detaches,
 * stops transcoding through the application's TranscodingCallbacks, hides mini controllers and
 * tells consumers onDisconnected. Playback calls go through client(), which throws when no
 * connected session or media client exists.
 */
package com.pribenia.cast.castlib;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.tracks.OnTracksSelectedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.widgets.MiniControllerDisplay;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's cast manager, with the Cast Companion Library's VideoCastManager calls, over the Cast
 * framework's session manager and media client. Its consumers hear of connection, disconnection,
 * status changes and queue results; its mini controllers get the current item and progress.
 */
public class CastLibManager extends CastManager implements SessionManagerListener<CastSession>,
        RemoteMediaClient.Listener, RemoteMediaClient.ProgressListener {

    /**
     * Operation code handed to consumers' onMediaQueueOperationResult when a queueLoad finishes.
     */
    public static final int QUEUE_OPERATION_LOAD = 1;

    /**
     * Set once by initialize; getInstance and getManager both return this same object.
     */
    private static CastLibManager instance;

    /** Subtitle style set by the application; the media loadMedia loads carry it. */
    public TextTrackStyle textTrackStyle;
    /** Number of the HLS segment the receiver asked for last. */
    public int currentSegment;
    /** Path of the video being cast. */
    public String videoPath;
    /** True when the video is cast as it is, without transcoding. */
    public boolean directPlay;
    /** Frame rate of the running transcode. */
    public float fps;
    /** True once the running transcode has reported its progress. */
    public boolean transcodingProgress;
    /** Position ("HH:MM:SS") the running transcode has reached. */
    public String transcodedTime;

    /**
     * The application context, or the given context when it has none.
     */
    private final Context context;
    private final CastConfiguration configuration;
    /**
     * The application itself when it implements TranscodingCallbacks, otherwise null; every use
     * checks for null first.
     */
    private final TranscodingCallbacks callbacks;
    private final SessionManager sessionManager;
    /**
     * Copy-on-write lists let a listener add or remove itself while an event loop iterates a
     * snapshot, without ConcurrentModificationException.
     */
    private final List<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    private final List<OnTracksSelectedListener> tracksSelectedListeners = new CopyOnWriteArrayList<>();
    private final List<MiniControllerDisplay> miniControllers = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between attach and detach; isConnected and every client lookup start from it.
     */
    private CastSession session;
    /**
     * The client the listeners were added to, kept so detach removes them from that same object.
     */
    private RemoteMediaClient attachedClient;
    private int uiCounter;

    private CastLibManager(Context context, CastConfiguration configuration) {
        // Keeping the application context avoids holding the Activity that first initialized the
        // singleton.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.configuration = configuration;
        this.callbacks = this.context instanceof TranscodingCallbacks ? (TranscodingCallbacks) this.context : null;
        sessionManager = CastContext.getSharedInstance(this.context).getSessionManager();
        // A session that is already connected would not be reported to a listener added now, so it
        // is attached directly below.
        sessionManager.addSessionManagerListener(this, CastSession.class);
        CastSession current = sessionManager.getCurrentCastSession();
        if (current != null && current.isConnected()) attach(current);
    }

    /**
     * Synchronized so racing first calls create one instance; later calls ignore their arguments
     * and return the first instance.
     */
    public static synchronized CastLibManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) instance = new CastLibManager(context, configuration);
        return instance;
    }

    /** Null until {@link #initialize} ran. */
    public static CastLibManager getInstance() {
        return instance;
    }

    public static CastLibManager getManager() {
        return instance;
    }

    public CastConfiguration getConfiguration() {
        return configuration;
    }

    public double getVolumeStep() {
        return configuration.getVolumeStep();
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        // Null and duplicate consumers are ignored, so each one hears each event once.
        if (consumer != null && !consumers.contains(consumer)) consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void addTracksSelectedListener(OnTracksSelectedListener listener) {
        if (listener != null && !tracksSelectedListeners.contains(listener)) tracksSelectedListeners.add(listener);
    }

    /** Called by the tracks chooser with the tracks the user picked. */
    public void notifyTracksSelectedListeners(List<MediaTrack> tracks) {
        // Listeners are notified in the order they were added.
        for (OnTracksSelectedListener l : tracksSelectedListeners) l.onTracksSelected(tracks);
    }

    public void addMiniController(MiniControllerDisplay display) {
        if (display != null && !miniControllers.contains(display)) {
            miniControllers.add(display);
            // A newly added display shows the current item right away instead of waiting for the
            // next status update.
            updateMiniController(display);
        }
    }

    public void removeMiniController(MiniControllerDisplay display) {
        miniControllers.remove(display);
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return CastButtonFactory.setUpMediaRouteButton(context, menu, menuResourceId);
    }

    /** Volume keys change the device volume by step while connected; the event is then consumed. */
    public boolean dispatchVolumeKeyEvent(KeyEvent event, double step) {
        int code = event.getKeyCode();
        // Other keys, or any key while not connected, return false so the system handles them
        // normally.
        if (!isConnected() || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) return false;
        // Only key-down changes the volume; key-up is still consumed, so the phone's own volume
        // never moves. Example: volume 0.5 with step 0.05 becomes 0.55 on up and 0.45 on down.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            session.setVolume(session.getVolume() + (code == KeyEvent.KEYCODE_VOLUME_UP ? step : -step));
        }
        return true;
    }

    public String getDeviceName() {
        // Null when no session is attached.
        return session != null ? session.getCastDevice().getFriendlyName() : null;
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    @Override
    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().hasMediaSession();
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        int state = client().getPlayerState();
        // Buffering counts as playing.
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().isPaused();
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getMediaInfo();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getApproximateStreamPosition();
    }

    /**
     * Unlike the methods that go through client(), these two never throw: without a session or
     * client they report IDLE with no idle reason.
     */
    public int getPlaybackStatus() {
        RemoteMediaClient c = session != null ? session.getRemoteMediaClient() : null;
        return c != null ? c.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
    }

    public int getIdleReason() {
        RemoteMediaClient c = session != null ? session.getRemoteMediaClient() : null;
        return c != null ? c.getIdleReason() : MediaStatus.IDLE_REASON_NONE;
    }

    public void loadMedia(MediaInfo media, long[] activeTracks, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        // The current subtitle style is set on the media object itself, so each load carries
        // whatever style is set at that moment.
        media.setTextTrackStyle(textTrackStyle);
        client().load(media, autoPlay, position, activeTracks, customData);
    }

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        // The callback runs when the receiver answers; every consumer gets QUEUE_OPERATION_LOAD
        // with the result's status code.
        client().queueLoad(items, startIndex, repeatMode, customData)
                .setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaClient.MediaChannelResult result) {
                        for (VideoCastConsumerImpl c : consumers) {
                            c.onMediaQueueOperationResult(QUEUE_OPERATION_LOAD, result.getStatus().getStatusCode());
                        }
                    }
                });
    }

    public void setActiveTrackIds(long[] trackIds) {
        RemoteMediaClient c = session != null ? session.getRemoteMediaClient() : null;
        // Does nothing when there is no session or media client.
        if (c != null) c.setActiveMediaTracks(trackIds);
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        // loadedClient throws CastException when nothing is loaded, so play and pause need loaded
        // media, while stop and seek do not.
        loadedClient().play();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        loadedClient().pause();
    }

    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException {
        client().stop();
    }

    /** A seek backwards is refused while the application has rewinding disabled. */
    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        RemoteMediaClient c = client();
        // Example: with rewinding disabled and the stream at 60000 ms, seek(30000) is dropped
        // silently and seek(90000) goes ahead.
        if (callbacks != null && callbacks.isRewindingDisabled() && position < c.getApproximateStreamPosition()) return;
        c.seek(position);
    }

    /** Loads the media on the device (when shouldStart) and opens the cast controller screen. */
    public void startVideoCastControllerActivity(Context context, MediaInfo media, int position, boolean shouldStart) {
        // When shouldStart is false, the controller screen opens on whatever is already playing.
        if (shouldStart) {
            try {
                loadMedia(media, null, true, position, null);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Logger.e("CastLibManager", "can't load " + media.getContentId() + ": " + e);
                // A failed load logs and returns before the controller screen is opened.
                return;
            }
        }
        // The controller Activity is addressed by class name; startPoint and shouldStart tell it
        // where playback began and whether this call started it.
        Intent intent = new Intent().setClassName(context, "com.pribenia.cast.castlib.CastControllerActivity")
                .putExtra("startPoint", position).putExtra("shouldStart", shouldStart);
        // Starting an Activity from a non-Activity context such as the application or a service
        // requires a new task.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Counts the app's screens showing; the cast notification is for when none is. */
    public void incrementUiCounter() {
        uiCounter++;
    }

    public void decrementUiCounter() {
        // An unmatched decrement leaves the count at zero rather than negative.
        if (uiCounter > 0) uiCounter--;
    }

    public void disconnect() {
        // Passing true also stops casting on the receiver; detach then follows from
        // onSessionEnded.
        sessionManager.endCurrentSession(true);
    }

    private RemoteMediaClient client() throws TransientNetworkDisconnectionException, NoConnectionException {
        // Throws when no session is connected; throws a transient error when the session has no
        // media client yet.
        if (!isConnected()) throw new NoConnectionException();
        RemoteMediaClient c = session.getRemoteMediaClient();
        if (c == null) throw new TransientNetworkDisconnectionException();
        return c;
    }

    private RemoteMediaClient loadedClient() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        RemoteMediaClient c = client();
        // The message names the device taken from the current session.
        if (c.getMediaInfo() == null) throw new CastException("No media is loaded on " + getDeviceName());
        return c;
    }

    private void attach(CastSession s) {
        session = s;
        attachedClient = s.getRemoteMediaClient();
        attachedClient.addListener(this);
        // Progress is requested every 1000 ms and drives the mini controllers' progress bars
        // through onProgressUpdated.
        attachedClient.addProgressListener(this, 1000);
        for (VideoCastConsumerImpl consumer : consumers) consumer.onConnected();
    }

    private void detach() {
        // Returns early when nothing is attached, so a repeated or unmatched session end does
        // nothing.
        if (session == null) return;
        attachedClient.removeListener(this);
        attachedClient.removeProgressListener(this);
        session = null;
        attachedClient = null;
        // The running transcode is stopped whenever the session ends, before displays and
        // consumers are told.
        if (callbacks != null) callbacks.killTranscoding();
        for (MiniControllerDisplay d : miniControllers) d.setVisibility(View.GONE);
        for (VideoCastConsumerImpl consumer : consumers) consumer.onDisconnected();
    }

    private void updateMiniController(MiniControllerDisplay display) {
        RemoteMediaClient c = session != null ? session.getRemoteMediaClient() : null;
        MediaInfo info = c != null ? c.getMediaInfo() : null;
        // The display is hidden when there is no session, no loaded media, or no media session on
        // the receiver.
        if (info == null || !c.hasMediaSession()) {
            display.setVisibility(View.GONE);
            return;
        }
        MediaMetadata m = info.getMetadata();
        display.setVisibility(View.VISIBLE);
        display.setStreamType(info.getStreamType());
        display.setPlaybackStatus(c.getPlayerState(), c.getIdleReason());
        display.setTitle(m != null ? m.getString(MediaMetadata.KEY_TITLE) : null);
        display.setSubtitle(m != null ? m.getString(MediaMetadata.KEY_SUBTITLE) : null);
        // The first metadata image, when there is one, serves as the icon.
        display.setIcon(m != null && !m.getImages().isEmpty() ? m.getImages().get(0).getUrl() : null);
        MediaStatus status = c.getMediaStatus();
        // getIndexById gives null when the current item is not in the queue.
        Integer index = status.getIndexById(status.getCurrentItemId());
        List<MediaQueueItem> queue = status.getQueueItems();
        // The upcoming item is the one after the current one. Example: in a three-item queue,
        // current index 1 shows item 2, and current index 2 shows nothing and hides the upcoming
        // row.
        MediaQueueItem next = index != null && index + 1 < queue.size() ? queue.get(index + 1) : null;
        display.setUpcomingItem(next);
        display.setUpcomingVisibility(next != null);
    }

    @Override
    public void onStatusUpdated() {
        for (MiniControllerDisplay d : miniControllers) updateMiniController(d);
        if (callbacks != null) {
            // An idle player whose idle reason is CANCELED means playback was cancelled, so the
            // transcode feeding it is stopped; the application is then refreshed on every status
            // update either way.
            if (getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE && getIdleReason() == MediaStatus.IDLE_REASON_CANCELED) {
                callbacks.killTranscoding();
            }
            callbacks.refresh();
        }
        // Consumers hear of the status after the mini controllers and the application have been
        // updated.
        for (VideoCastConsumerImpl c : consumers) c.onRemoteMediaPlayerStatusUpdated();
    }

    @Override
    public void onMetadataUpdated() {
        // Metadata changes refresh only the mini controllers; consumers and the application are
        // not told.
        for (MiniControllerDisplay d : miniControllers) updateMiniController(d);
    }

    /**
     * Queue and preload changes trigger nothing here.
     */
    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onProgressUpdated(long progressMs, long durationMs) {
        // Millisecond values are narrowed to int for the displays.
        for (MiniControllerDisplay d : miniControllers) d.setProgress((int) progressMs, (int) durationMs);
    }

    @Override public void onSessionStarting(CastSession s) {}
    /**
     * Both a started and a resumed session are attached, an ended session is detached, and all
     * other session events are ignored.
     */
    @Override public void onSessionStarted(CastSession s, String sessionId) { attach(s); }
    @Override public void onSessionStartFailed(CastSession s, int error) {}
    @Override public void onSessionEnding(CastSession s) {}
    @Override public void onSessionEnded(CastSession s, int error) { detach(); }
    @Override public void onSessionResuming(CastSession s, String sessionId) {}
    @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { attach(s); }
    @Override public void onSessionResumeFailed(CastSession s, int error) {}
}
