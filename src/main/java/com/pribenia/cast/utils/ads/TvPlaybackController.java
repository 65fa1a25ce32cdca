/*
 * Loads an ad's media URL onto the connected cast device's remote media client and follows its
 * status until the ad ends, is replaced or fails, then tells the listener once. The play, pause
 * and stop controls look up the client on each call and act only while the device's current media
 * carries the ad title, so they leave other media alone. suspend and resume are pause and play.
 */
package com.pribenia.cast.utils.ads;

import android.content.Context;

import com.fenveto.ExternalVastPlayback;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Plays a VAST ad's media on the connected cast device, titled "vast" so the rest of the app knows
 * it for the ad, and controls it there. Controls act only while the ad is the device's media.
 */
public class TvPlaybackController implements ExternalVastPlayback {
    static final String AD_TITLE = "vast";

    private final Context context;

    public TvPlaybackController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The current session's media client, or null when there is no session or it isn't connected;
     * looked up again on each call because the session can change.
     */
    private RemoteMediaClient client() {
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    /**
     * Null when nothing is loaded, the media has no metadata, or its title isn't the ad title.
     */
    private RemoteMediaClient adClient() {
        RemoteMediaClient client = client();
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        return info != null && info.getMetadata() != null && AD_TITLE.equals(info.getMetadata().getString(MediaMetadata.KEY_TITLE)) ? client : null;
    }

    @Override
    public void playVast(final String mediaUrl, String clickUrl, final Listener listener) {
        final RemoteMediaClient client = client();
        if (client == null) {
            listener.onVastError("No cast device connected");
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, AD_TITLE);
        client.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                MediaInfo info = client.getMediaInfo();
                // A different content id, or no media at all, means something else replaced the
                // ad, and that counts as complete: casting another video during the ad ends it
                // with onVastComplete.
                boolean replaced = info == null || !mediaUrl.equals(info.getContentId());
                if (replaced || client.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                    // The listener removes itself so the caller hears only once. An idle ad
                    // reports an error only when the idle reason is error, so an ad that finished
                    // or was stopped completes.
                    client.removeListener(this);
                    if (!replaced && client.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
                        listener.onVastError("The cast device could not play the ad");
                    } else {
                        listener.onVastComplete();
                    }
                }
            }

            @Override
            public void onMetadataUpdated() {
            }

            @Override
            public void onQueueStatusUpdated() {
            }

            @Override
            public void onPreloadStatusUpdated() {
            }
        });
        // Autoplays from position 0; the metadata title is what adClient checks later.
        client.load(new MediaInfo.Builder(mediaUrl)
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build(), true, 0);
    }

    public void play() {
        RemoteMediaClient client = adClient();
        if (client != null && client.isPaused()) client.play();
    }

    public void pause() {
        RemoteMediaClient client = adClient();
        if (client != null && client.isPlaying()) client.pause();
    }

    public void stop() {
        RemoteMediaClient client = adClient();
        if (client != null) client.stop();
    }

    /** The screen went away: the ad waits, paused, until resume(). */
    public void suspend() {
        pause();
    }

    public void resume() {
        play();
    }
}
