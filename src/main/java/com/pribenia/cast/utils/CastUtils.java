/*
 * Routes each kind of file to its casting path and builds the MediaInfo objects the receiver
 * loads. Local videos, audio and images, and SMB files, are exposed through three HTTP servers
 * kept on the application object. Each server is created and started on first use and afterwards
 * only repointed, so it holds one current file. Transcoding state also lives on the application
 * object. prepareCasting, cleanUp and handleStopClick kill a running transcode before anything
 * else goes out.
 */
package com.pribenia.cast.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.activity.base.CastCallbacks;
import com.pribenia.cast.explorer.audio.AudioItem;
import com.pribenia.cast.explorer.common.ExplorerFiles;
import com.pribenia.cast.explorer.common.ExplorerUtils;
import com.pribenia.cast.explorer.common.MediaFormats;
import com.pribenia.cast.queue.ui.QueueListViewActivity;
import com.pribenia.cast.ui.ChooserLauncher;
import com.pribenia.cast.utils.server.FileHttpServer;
import com.pribenia.cast.utils.server.SmbVideoServer;
import com.pribenia.cast.utils.server.VideoHttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jcifs.smb.SmbFile;

/**
 * Casting on the Cast framework: what the device is sent for each kind of file, and the local
 * servers that hand it local files.
 */
public class CastUtils {
    private static final String TAG = "CastUtils";

    /**
     * Returns null unless a current session exists and is connected, so callers can read null as
     * not connected.
     */
    public static RemoteMediaClient getRemoteMediaClient(Context context) {
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    /**
     * Uses the application context, so it works without an activity.
     */
    public static boolean isConnected() {
        return getRemoteMediaClient(ChromecastApplication.getAppContext()) != null;
    }

    /** Forgets the tracks and subtitles of the last transcoded cast. */
    public static void resetState() {
        ChromecastApplication app = ChromecastApplication.getInstance();
        app.subtitles = null;
        app.tracks = null;
        app.loading = false;
    }

    public static void loadMedia(MediaInfo mediaInfo, long[] activeTrackIds, Activity activity, SessionManager sessionManager) {
        CastSession session = sessionManager.getCurrentCastSession();
        // Without a connected session the load is logged and dropped, and the cache is left
        // unchanged.
        if (session == null || !session.isConnected()) {
            Logger.e(TAG, "no session to load " + mediaInfo.getContentId());
            return;
        }
        // The cache is set before the request is sent, even if the load later fails on the device.
        MediaInfoCache.getInstance().setMediaInfo(mediaInfo);
        // Plays at once from position 0 with the given active tracks and no custom data.
        session.getRemoteMediaClient().load(mediaInfo, true, 0, activeTrackIds, null);
    }

    /** Stops a transcoding that is running, before something else is cast. */
    public static void prepareCasting(Activity activity) {
        ChromecastApplication.getInstance().killTranscoding();
        resetState();
    }

    public static void prepareTranscoding(Activity activity, CacheVideoItem item) {
        Logger.debug("prepare transcoding of " + item.getPath());
        prepareCasting(activity);
        // a new video has no movie data until FfmpegActivity's search for it answers
        ChromecastApplication.getInstance().setMetaData(null);
    }

    public static void castUrl(Activity activity, String url, String title) {
        ((CastCallbacks) activity).castHttp(new CacheVideoItem(url, title));
    }

    /** SMB files are streamed by FfmpegActivity through the SMB server. */
    public static void castSmbFile(Activity activity, SmbFile file) {
        Intent intent = new Intent(activity, FfmpegActivity.class);
        intent.putExtra(activity.getString(R.string.video_path_extra_string), "/smb/" + file.getPath().substring("smb://".length()));
        activity.startActivity(intent);
    }

    public static void castLocalFile(Activity activity, File file) {
        // The extension is lowercased so the audio check ignores case. Images are tested first,
        // then audio, and anything else goes out as a video path.
        String extension = ExplorerFiles.extensionOf(file.getName()).toLowerCase(Locale.US);
        if (ExplorerUtils.isImage(file.getName())) {
            // A one-item list at index 0 lets the picture chooser show a single image.
            ChooserLauncher.getInstance().show(activity, file.getName(), 0, Collections.singletonList(file));
        } else if (MediaFormats.AUDIO_EXTENSIONS.contains(extension)) {
            ((CastCallbacks) activity).castMedia(buildMediaInfo(file, null));
        } else {
            ((CastCallbacks) activity).castFilePath(file.getAbsolutePath());
        }
    }

    public static void showNotSupportedFormatDialog(Activity activity, String name) {
        // No dialog is shown for an activity that is finishing.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.not_supported_format_message, name))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public static void handleUnsupportedFile(Activity activity, File file) {
        showNotSupportedFormatDialog(activity, file.getName());
    }

    /** A supported item is played at once, any other goes to FfmpegActivity to be transcoded. */
    public static void castTranscodedItem(Activity activity, CacheVideoItem item) {
        ((com.pribenia.cast.activity.base.CastActivityAbstract) activity).playNow(item);
    }

    public static void castMovie(Activity activity, String subtitlePath, long duration, MediaMetadata metadata,
                                 List<MediaTrack> tracks, String path, boolean live) {
        // Network paths are sent as they are, and local ones become a video server URL.
        String url = ExplorerFiles.isNetworkPath(path) ? path : serveVideo(new File(path));
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType(mimeType(path))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(duration)
                .setMetadata(metadata)
                .setMediaTracks(tracks)
                .build();
        Logger.debug("castMovie " + url + (subtitlePath != null ? " subtitles " + subtitlePath : ""));
        ((CastCallbacks) activity).castMedia(mediaInfo);
    }

    public static void castMovieWithTitle(Activity activity, String subtitlePath, long duration, String title,
                                          String path, boolean live) {
        // Only a title is set, and no tracks are attached.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        castMovie(activity, subtitlePath, duration, metadata, null, path, live);
    }

    /** Stopping from the player also stops the transcoding behind it. */
    public static void handleStopClick() {
        ChromecastApplication.getInstance().killTranscoding();
    }

    /** Loads a queue of the one item on the device. */
    public static void queueLoad(RemoteMediaClient remoteMediaClient, MediaQueueItem item) {
        // Starts at index 0 with repeat off and no custom data, replacing whatever queue the
        // device held.
        remoteMediaClient.queueLoad(new MediaQueueItem[]{item}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
    }

    /** The expanded controls' playlist button opens the playlist. */
    public static void onPlaylistButtonClicked() {
        Context context = ChromecastApplication.getAppContext();
        // NEW_TASK is required because the activity is started from the application context.
        context.startActivity(new Intent(context, QueueListViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Does the same steps as prepareCasting, without needing an activity.
     */
    public static void cleanUp() {
        ChromecastApplication.getInstance().killTranscoding();
        resetState();
    }

    /** A video the device plays as it is. */
    public static void cast(Activity activity, CacheVideoItem item) {
        ((CastCallbacks) activity).tryShowVideoCastDialog(item);
    }

    /** An audio or image file, served with its type by the file server. */
    public static MediaInfo buildMediaInfo(File file, AudioItem item) {
        // Photo or music type is chosen from the name alone. The audio item's tags take precedence
        // over the file name for title and artist.
        boolean image = ExplorerUtils.isImage(file.getName());
        MediaMetadata metadata = new MediaMetadata(image ? MediaMetadata.MEDIA_TYPE_PHOTO : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, item != null && item.title != null ? item.title : file.getName());
        if (item != null && item.artist != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, item.artist);
        }
        String mimeType = mimeType(file.getName());
        MediaInfo.Builder builder = new MediaInfo.Builder(serveFile(file, mimeType))
                .setContentType(mimeType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata);
        // Duration is set only when an AudioItem is given, so images get none.
        if (item != null) {
            builder.setStreamDuration(item.duration);
        }
        return builder.build();
    }

    /**
     * Only the event is recorded here; unlike the SMB variant below, nothing is cast.
     */
    public static void reportLocalFileOpened(Activity activity, File file) {
        ChromecastApplication.getInstance().sendEvent("Local", "open", ExplorerFiles.extensionOf(file.getName()));
    }

    /** An SMB file that is no image is cast; images are shown by the caller. */
    public static void reportFileOpened(Activity activity, SmbFile file) {
        ChromecastApplication.getInstance().sendEvent("SMB", "open", ExplorerFiles.extensionOf(file.getName()));
        if (!ExplorerUtils.isImage(file.getName())) {
            castSmbFile(activity, file);
        }
    }

    /** The address at which the device reaches this phone's servers. */
    static String serverUrl(int port) {
        WifiManager wifiManager = (WifiManager) ChromecastApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress packs the Wi-Fi address with its first octet in the lowest byte: 0x0A01A8C0
        // gives 192.168.1.10.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "http://%d.%d.%d.%d:%d/", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff), port);
    }

    /** Points the video server (:1235) at the file, starting it once. */
    public static String serveVideo(File file) {
        ChromecastApplication app = ChromecastApplication.getInstance();
        // Later calls only swap the file on the running server. A failed start is reported, but
        // the server stays assigned, so later calls do not start it again.
        if (app.videoServer == null) {
            app.videoServer = new VideoHttpServer(file);
            try {
                app.videoServer.start();
            } catch (IOException e) {
                app.sendException(e);
            }
        } else {
            app.videoServer.file = file;
        }
        // The name is URL-encoded and appended, so "a b.mp4" gives ".../a%20b.mp4".
        return serverUrl(1235) + Uri.encode(file.getName());
    }

    /** Points the file server (:1239) at the file and its type, starting it once. */
    public static String serveFile(File file, String mimeType) {
        ChromecastApplication app = ChromecastApplication.getInstance();
        if (app.fileServer == null) {
            app.fileServer = new FileHttpServer(file, mimeType);
            try {
                app.fileServer.start();
            } catch (IOException e) {
                app.sendException(e);
            }
        } else {
            // File and type are swapped together so the type always matches the file.
            app.fileServer.file = file;
            app.fileServer.mimeType = mimeType;
        }
        return serverUrl(1239) + Uri.encode(file.getName());
    }

    /**
     * Points the SMB server (:1238) at an smb:// file, starting it once. Its size is not read here,
     * on the main thread: a whole file is served without it.
     */
    public static String serveSmb(SmbFile file) {
        ChromecastApplication app = ChromecastApplication.getInstance();
        if (app.smbServer == null) {
            app.smbServer = new SmbVideoServer(file.getPath(), 1024 * 1024 * 1024);
            try {
                app.smbServer.start();
            } catch (IOException e) {
                app.sendException(e);
            }
        } else {
            // Later calls only swap the url on the running server.
            app.smbServer.url = file.getPath();
        }
        return serverUrl(1238) + Uri.encode(file.getName());
    }

    /** The type the device is told, from the file name's extension. */
    public static String mimeType(String name) {
        // Matching uses the lowercased extension, so "a.MKV" gives video/x-matroska, while
        // unlisted ones such as "a.avi" fall to video/mp4.
        switch (ExplorerFiles.extensionOf(name).toLowerCase(Locale.US)) {
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "flac": return "audio/flac";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            default: return "video/mp4";
        }
    }
}
