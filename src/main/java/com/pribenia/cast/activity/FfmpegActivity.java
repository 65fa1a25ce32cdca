/*
 * Takes a video path from the launching intent and gets it cast. SMB paths go through a local SMB
 * bridge on a worker thread, and HTTP URLs go straight to the cast controller. Local files are
 * either served whole or turned into an HLS stream. For local files, a metadata and subtitle
 * search runs alongside numbered messages posted to PlayerHandler, and both lead to prepareServers
 * and then playWithAd, which may show an ad before castToDevice. castToDevice builds the
 * MediaInfo, with subtitle and audio tracks pointing at this device's Wi-Fi address, starts the
 * cast controller and finishes. The callbacks, handler and buttons share isStreaming, subtitleMap,
 * audioTrackPath and videoDuration, while servers, track lists and the MediaInfo live on the
 * ChromecastApplication singleton.
 */
package com.pribenia.cast.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.ui.Settings;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.StorageUtils;
import com.pribenia.cast.utils.VastPlayback;
import com.pribenia.cast.utils.server.AudioHttpServer;
import com.pribenia.cast.utils.server.HlsFileServer;
import com.pribenia.cast.utils.server.SmbVideoServer;
import com.pribenia.cast.utils.server.SubtitleManager;
import com.pribenia.cast.utils.server.VideoHttpServer;
import com.pribenia.cast.utils.subtitles.search.MetaSearchManager;
import com.pribenia.cast.utils.subtitles.search.SubtitleSearchManager;
import com.fenveto.AdsManager;
import com.fenveto.LoadAdsListener;
import com.fenveto.PlayAdListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jcifs.smb.SmbFile;

/**
 * Prepares a local, SMB or HTTP video for casting, starting the local servers
 * and an optional ad before playback.
 */
public class FfmpegActivity extends Activity implements View.OnClickListener {
    /**
     * Tag for every Logger call here and the screen name passed to sendScreenView.
     */
    private static final String LOG_TAG = FfmpegActivity.class
            .getSimpleName();
    private RelativeLayout rootLayout;
    /**
     * Hidden while transcoding; handler cases 2, 9 and 10 show it. Its listener is this activity,
     * which forces HLS, until case 9 or 10 rewires it to call castToDevice directly.
     */
    Button playButton;

    /**
     * Shown by handler cases 2 and 3, with case 3 also setting its text from msg.obj; case 9 hides
     * it.
     */
    TextView timeLeftMessage;
    TextView timeLeftLabel;

    /**
     * Receives the frame-rate string of handler case 0 and is shown or hidden together with
     * fpsValue.
     */
    TextView fpsTextView;
    TextView fpsValue;
    TextView lowFpsMessage;
    TextView waitMessage;
    ProgressBar loadingProgress;

    /**
     * Built from the raw intent path before the SMB decode. The local-file branches pass it to
     * extractAudio, transcodeSegment and queueSegment, and read its name for the title and the
     * subtitle search.
     */
    private File videoFile = null;
    /**
     * Path or URL from the intent. For SMB sources it is rewritten to the part after "/smb/". When
     * not streaming, prepareServers serves it as a plain local file.
     */
    private String videoPath;

    /**
     * Set by writePlaylist to list.m3u8 in getStorageDir(), the playlist it reads segment lines
     * from.
     */
    private File playlistFile = null;
    private File streamFile = null;
    /**
     * Lower-cased text after the last dot of the raw path. If the path has no dot, lastIndexOf
     * gives -1 and the whole path is used. It picks queueing for mp4 and mkv, direct play for
     * webm, transcoding otherwise, and the MIME type in castToDevice.
     */
    private String videoExtension = "";
    /**
     * Empty until writePlaylist sets it to the video's base name plus "_.m3u8"; prepareServers
     * resolves it in the movie folder for the HLS server.
     */
    private String streamFileName = "";
    /**
     * Milliseconds, with 0 meaning unknown. It comes from the intent, then MediaStore;
     * writePlaylist replaces 0 with four hours, and castToDevice passes a stream duration only
     * when it is non-zero.
     */
    private long videoDuration;
    
    /**
     * Path of the audio extracted by extractAudio when the legacy audio fix is on. While it stays
     * empty, no audio server is set up and no audio track is added to the cast.
     */
    private String audioTrackPath = "";

    /**
     * Created without a title by initPlayer.
     */
    private ProgressDialog progressDialog;

    // Handles the Cast object

    CastLibManager castManager = null;
    /**
     * Extras of the launching intent, read for the video path, the mimeType, and the audio and
     * force flags.
     */
    Bundle intentExtras = null;

    /**
     * Snapshot of the app-wide metadata taken in castToDevice to fill the cast title and images.
     */
    com.pribenia.cast.utils.trakt.meta.MetaProvider.MetaData mediaMetaData = null;
    /**
     * True when the video goes out as HLS on port 1234, false when the whole file is served on
     * port 1235. prepareServers, castToDevice and the search callbacks read it; the callbacks
     * start playback themselves only while it is false.
     */
    private boolean isStreaming = false;

    /**
     * Created while the activity is constructed on the main thread, so the implicit Handler()
     * binds it to the main looper and every message and delayed play runs there.
     */
    public PlayerHandler handler = new PlayerHandler(this);

    /*vast vars*/

    private RelativeLayout vastContainer;
    /**
     * Set when an ad is already ready at creation or when an ad request reports status 200. The
     * load listeners can set it after onCreate returns; playWithAd skips the ad while it is false.
     */
    private boolean adLoaded;

    /**
     * Plays VAST ads inside vastContainer; showAd, resumeAd and pauseAd forward to it, and onPause
     * and onResume pause and resume it.
     */
    private VastPlayback vastPlayback;

    /**
     * Subtitle search result keyed by an id string, null until a search callback stores it.
     * castToDevice turns each entry into a text track.
     */
    HashMap<String, com.pribenia.cast.utils.subtitles.info.SubtitleInfo> subtitleMap = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(LOG_TAG, "FfmpegActivity onCreate called!");
        // Refreshes the app-wide text track style before any MediaInfo is built in this activity.
        ChromecastApplication.getInstance().updateTextTrackStyle();
        setContentView(R.layout.activity_home);
        // Each launch starts with directPlay off; handler cases 5 and 7 may turn it on later.
        CastLibManager.getInstance().directPlay = false;
        intentExtras = getIntent().getExtras();
        // The extra's key is a string resource, so the sender must put the path under that same
        // resource string.
        videoPath = intentExtras
                .getString(getApplicationContext().getResources().getString(
                                R.string.video_path_extra_string));
        rootLayout = (RelativeLayout) findViewById(R.id.activity_home_llayout);
        playButton = (Button) findViewById(R.id.play_command);
        timeLeftMessage = (TextView) findViewById(R.id.message_time_left);
        timeLeftLabel = (TextView) findViewById(R.id.time_left_label);
        fpsTextView = (TextView) findViewById(R.id.fps_textview);
        fpsValue = (TextView) findViewById(R.id.fps);
        lowFpsMessage = (TextView) findViewById(R.id.message_wait_low_fps);
        waitMessage = (TextView) findViewById(R.id.message_wait);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);
        // Publishes the raw, still undecoded path to the cast manager before any branch rewrites
        // videoPath.
        CastLibManager.getInstance().videoPath = videoPath;

        // [ADS]: Initialize Vast container
        vastContainer = (RelativeLayout) findViewById(R.id.vast_container);
        // The VAST view must exist before the ad manager below may be handed it.
        vastPlayback = new VastPlayback(this, vastContainer);

        //Only for Non Premium Free Builds
        if ("free".contains("free") && !ChromecastApplication.getInstance().isPremium()) {
            // With VAST casting enabled, the ad manager gets vastPlayback, directly if an ad is
            // already ready or together with the load request; otherwise ads load without it.
            if (ChromecastApplication.isVastCastEnabled(getApplicationContext())) {
                if (AdsManager.getInstance().isAdReady()) {
                    AdsManager.getInstance().setExternalVastPlayback(vastPlayback);
                    adLoaded = true;
                } else {
                    AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                        @Override
                        public void onLoadResult(int i) {
                        }

                        @Override
                        public void onAdRequestResult(int i, String s) {
                            // Only status 200 counts as loaded; any other result leaves adLoaded
                            // false, so playWithAd casts without an ad.
                            if (200 == i) {
                                adLoaded = true;
                            }
                        }

                        @Override
                        public void onError(String s) {
                        }
                    }, vastPlayback);
                }
            } else {
                if (AdsManager.getInstance().isAdReady()) {
                    adLoaded = true;
                } else {
                    AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                        @Override
                        public void onLoadResult(int i) {
                        }

                        @Override
                        public void onAdRequestResult(int i, String s) {
                            if (200 == i) {
                                adLoaded = true;
                            }
                        }

                        @Override
                        public void onError(String s) {
                        }
                    });
                }
            }
        }

        // Every non-null path gets a File, an extension and the intent duration, SMB and HTTP
        // sources included.
        if (videoPath != null) {
            videoFile = new File(videoPath);
            videoExtension = videoPath.substring(videoPath
                    .lastIndexOf(".") + 1).toLowerCase();
            readVideoDuration();
        }

        // Branch choice: a path containing "/smb" in any case goes to SMB; else one starting with
        // "http" or "/http" is cast by URL; anything else is handled as a local file.
        if (videoPath != null && videoPath.toLowerCase().contains("/smb")) {

            // Decoding first lets escaped characters such as spaces appear as plain text in the
            // SMB URL.
            videoPath = Uri.decode(videoPath);


            videoPath = videoPath.substring(videoPath.toLowerCase().indexOf("/smb") + 5);

            final String smbPath = videoPath;

            // SmbFile network calls run on this worker thread; it finishes the activity whether or
            // not casting starts.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String mimeType = null;


                        SmbFile smbFile = new SmbFile("smb://" + smbPath);


                        Logger.debug(LOG_TAG, "test: " + smbFile.getName());
                        // Only an existing, readable file is cast; anything else falls through to
                        // the last finish() of the thread.
                        if (smbFile.exists()) {
                            if (smbFile.canRead()) {

                                Logger.debug(LOG_TAG, "can play: " + smbFile.getName());

                                // Starts or retargets the app-wide SMB bridge before building the
                                // cast URL that points at it.
                                setupStreamSource("smb://" + smbPath, smbFile.length());

                                if (intentExtras != null) {
                                    mimeType = intentExtras.getString("mimeType");
                                }
                                if (mimeType == null) {
                                    mimeType = "video/mp4";
                                }
                                // Fresh empty track and subtitle lists, so SMB sources are cast
                                // without subtitles.
                                ChromecastApplication.getInstance().tracks = new LinkedList<MediaTrack>();
                                ChromecastApplication.getInstance().subtitles = new ArrayList<com.pribenia.cast.utils.subtitles.info.SubtitleInfo>();

                                // The subtitle server is created and started once per app; later
                                // launches only hand it the new list.
                                if (ChromecastApplication.getInstance().subtitleManager == null) {
                                    ChromecastApplication.getInstance().subtitleManager = new SubtitleManager(ChromecastApplication.getInstance().subtitles, getApplicationContext());
                                    try {
                                        ChromecastApplication.getInstance().subtitleManager.start();
                                        Logger.info("subtitleServer", "subtitleServer initialized .");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        ChromecastApplication.getInstance().sendException(e);
                                        Logger.info("subtitleServer", "subtitleServer initialized.");
                                    }
                                } else {
                                    ChromecastApplication.getInstance().subtitleManager.updateSubtitles(ChromecastApplication.getInstance().subtitles, getApplicationContext());
                                }
                                String contentUrl;

                                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                                // WifiManager reports the IPv4 address with its first octet in the
                                // lowest byte, so the masks and shifts print the bytes from low to
                                // high to get dotted order. Port 1238 is the port this URL uses
                                // for the SMB bridge.
                                contentUrl = String.format("http://%d.%d.%d.%d:1238", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

                                ChromecastApplication.getInstance().sendEvent("Video", "smb", mimeType);

                                MediaMetadata mMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                                mMetaData.putString(MediaMetadata.KEY_TITLE, "MegaCast Player");
                                ChromecastApplication.getInstance().contentUrl = contentUrl;
                                // Tracks are null and no duration is set, so the receiver gets the
                                // bridged file with no text tracks.
                                MediaInfo media = new MediaInfo.Builder(contentUrl)
                                        .setContentType(mimeType)
                                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(mMetaData)
                                        .setMediaTracks(null)
                                        .build();
                                // The MediaInfo, content URL and type are kept on the app
                                // singleton for the cast controller after this activity finishes.
                                ChromecastApplication.getInstance()
                                        .mediaInfo = media;
                                ChromecastApplication.getInstance()
                                        .contentType = mimeType;

                                castManager = CastLibManager.getInstance();
                                // Called from the worker thread; the controller activity takes
                                // over and this one finishes.
                                castManager.startVideoCastControllerActivity(FfmpegActivity.this, media, 0, true);

                                //Close Activity
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        // Any SMB or cast error is only printed, and the finish() below still
                        // runs.
                        e.printStackTrace();
                    }

                    // If something goes wrong or thread gets here go back
                    finish();
                }
            });
            thread.start();
        } else if (videoPath != null && (videoPath.toLowerCase().startsWith("http") | videoPath.toLowerCase().startsWith("/http"))) {
            String mimeType = intentExtras.getString("mimeType");
            // Falls back to video/mp4 when the sender gave no type.
            if (mimeType == null) {
                mimeType = "video/mp4";
            }
            ChromecastApplication.getInstance().subtitles = new ArrayList<com.pribenia.cast.utils.subtitles.info.SubtitleInfo>();

            ChromecastApplication.getInstance().tracks = new LinkedList<MediaTrack>();
            if (ChromecastApplication.getInstance().subtitleManager == null) {
                ChromecastApplication.getInstance().subtitleManager = new SubtitleManager(ChromecastApplication.getInstance().subtitles, getApplicationContext());
                try {
                    ChromecastApplication.getInstance().subtitleManager.start();
                    Logger.info("subtitleServer", "subtitleServer initialized .");
                } catch (IOException e) {
                    e.printStackTrace();
                    ChromecastApplication.getInstance().sendException(e);
                    Logger.info("subtitleServer", "subtitleServer initialized.");
                }
            } else {
                ChromecastApplication.getInstance().subtitleManager.updateSubtitles(ChromecastApplication.getInstance().subtitles, getApplicationContext());
            }
            String contentUrl;


            // The path itself is the cast URL; no local server is involved.
            contentUrl = videoPath;

            ChromecastApplication.getInstance().sendEvent("Video", "http", mimeType);

            MediaMetadata mMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mMetaData.putString(MediaMetadata.KEY_TITLE, "MegaCast Player");
            ChromecastApplication.getInstance().contentUrl = contentUrl;
            MediaInfo media = new MediaInfo.Builder(contentUrl)
                    .setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mMetaData)
                    .setMediaTracks(null)
                    .build();
            ChromecastApplication.getInstance()
                    .mediaInfo = media;
            ChromecastApplication.getInstance()
                    .contentType = mimeType;

            castManager = CastLibManager.getInstance();
            castManager.startVideoCastControllerActivity(this, media, 0, true);

            //Close Activity
            finish();
        } else {

            // Analytics events: the extension, plus 720p or 1080p whenever those digits appear
            // anywhere in the path.
            ChromecastApplication.getInstance().sendEvent("Video", "Play", videoExtension);

            if (videoPath.toLowerCase().contains("720")) {
                ChromecastApplication.getInstance().sendEvent("Video", "Play", "720p");
            }

            if (videoPath.toLowerCase().contains("1080")) {
                ChromecastApplication.getInstance().sendEvent("Video", "Play", "1080p");
            }

            // When the intent gave no duration, MediaStore is asked for the DURATION of the row
            // whose DATA column equals the path. No row, or a null cursor, leaves it at 0.
            if (videoDuration == 0) {
                final Cursor mediaCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DURATION}, MediaStore.Video.Media.DATA + "=? ", new String[]{videoPath}, null);
                if (mediaCursor != null) {
                    // Verify the cursor
                    if (!mediaCursor.moveToFirst()) {
                        // no media on the device
                    } else {
                        videoDuration = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    }
                    mediaCursor.close();
                }
            }

            // Audio requests post message 8. Because the handler runs on this main looper, that
            // message is handled only after onCreate returns and the views are set up.
            boolean audio = intentExtras.getBoolean("audio", false);
            if (audio) {
                Settings.enableAudioTranscoding();
                Message msg = Message.obtain();
                msg.setTarget(handler);
                msg.what = 8;
                msg.sendToTarget();
            }
            // Stores this activity as the app-wide context before the searches and segment work
            // start.
            ChromecastApplication.getInstance().context = this;

            final String fileName = videoFile.getName();
            // The cleaned title is the query for the metadata search, while subtitle searches use
            // the raw file name.
            final String finalName = MediaUtils.cleanTitle(fileName);

            // Search results arrive through callbacks. One that runs while isStreaming is false
            // prepares the servers and plays; one that sees isStreaming true only stores
            // subtitleMap for the later castToDevice.
            if (ChromecastApplication.getInstance().getMetaData() != null) {
                // Metadata is already known: fetch the subtitle list directly
                com.pribenia.cast.utils.subtitles.search.SubtitleSearchManager.getInstance().searchSubtitles(fileName, ChromecastApplication.getInstance().getMetaData(), new com.pribenia.cast.utils.trakt.meta.SubtitleCallbacks.SubtitleListCallback() {
                    @Override
                    public void onSubtitlesLoaded(Map<String, com.pribenia.cast.utils.subtitles.info.SubtitleInfo> subtitleInfos) {
                        // Stored before the isStreaming check, so playback started later by the
                        // handler still carries these subtitles.
                        subtitleMap = (HashMap<String, com.pribenia.cast.utils.subtitles.info.SubtitleInfo>) subtitleInfos;
                        Logger.debug(LOG_TAG, "isStreaming = " + isStreaming);
                        if (!isStreaming) {
                            // With the legacy audio fix, the audio is extracted first and play is
                            // delayed 20 s by scheduleDelayedPlay; otherwise playback starts at
                            // once.
                            if (Settings.isLegacyAudioFix()) {
                                CastLibManager.getInstance().directPlay = false;
                                audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                                prepareServers();
                                castManager = CastLibManager.getInstance();
                                scheduleDelayedPlay();
                            } else {
                                prepareServers();
                                castManager = CastLibManager.getInstance();
                                playWithAd();
                            }
                        }
                    }

                    @Override
                    public void onSubtitlesError(Exception e) {
                        // A failed subtitle fetch still goes on to playback, using whatever
                        // subtitleMap already held.
                        Logger.error("META_AND_SUBS_TEST", "Subtitles list fetch failed. Exception:" + e.getMessage());
                        if (!isStreaming) {
                            if (Settings.isLegacyAudioFix()) {
                                CastLibManager.getInstance().directPlay = false;
                                audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                                prepareServers();
                                castManager = CastLibManager.getInstance();
                                scheduleDelayedPlay();
                            } else {
                                prepareServers();
                                castManager = CastLibManager.getInstance();
                                playWithAd();
                            }
                        }
                    }
                });
            } else if (videoDuration > 1000 * 60 * 10) {
                // No metadata yet: look it up only for videos longer than ten minutes
                com.pribenia.cast.utils.subtitles.search.MetaSearchManager.getInstance().searchMetaData(finalName, new com.pribenia.cast.utils.trakt.meta.MetaProvider.MetaCallback() {
                    @Override
                    public void onMetaLoaded(com.pribenia.cast.utils.trakt.meta.MetaProvider.MetaData metaData, Exception e) {
                        //Fetch subtitles only when metadata was found
                        Logger.debug("META_AND_SUBS_TEST", "GetMetaData");
                        if (metaData != null) {
                            // Found metadata is stored app-wide, so castToDevice uses its title
                            // and images and later launches take the direct subtitle branch.
                            ChromecastApplication.getInstance().setMetaData(metaData);
                            com.pribenia.cast.utils.subtitles.search.SubtitleSearchManager.getInstance().searchSubtitles(fileName, metaData, new com.pribenia.cast.utils.trakt.meta.SubtitleCallbacks.SubtitleListCallback() {
                                @Override
                                public void onSubtitlesLoaded(Map<String, com.pribenia.cast.utils.subtitles.info.SubtitleInfo> subtitleInfos) {
                                    subtitleMap = (HashMap<String, com.pribenia.cast.utils.subtitles.info.SubtitleInfo>) subtitleInfos;
                                    Logger.debug(LOG_TAG, "isStreaming = "+isStreaming);
                                    if (!isStreaming) {
                                        if (Settings.isLegacyAudioFix()) {

                                            CastLibManager.getInstance().directPlay = false;
                                            audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                                            prepareServers();
                                            castManager = CastLibManager.getInstance();
                                            scheduleDelayedPlay();
                                        } else {
                                            prepareServers();
                                            castManager = CastLibManager.getInstance();
                                            playWithAd();
                                        }
                                    }
                                }

                                @Override
                                public void onSubtitlesError(Exception e) {
                                    Logger.error("META_AND_SUBS_TEST", "Subtitles list fetch failed. Exception:" + e.getMessage());
                                    if (!isStreaming) {
                                        if (Settings.isLegacyAudioFix()) {
                                            CastLibManager.getInstance().directPlay = false;
                                            audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                                            prepareServers();
                                            castManager = CastLibManager.getInstance();
                                            scheduleDelayedPlay();
                                        } else {
                                            prepareServers();
                                            castManager = CastLibManager.getInstance();
                                            playWithAd();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Cleared metadata makes castToDevice use the file name as the title;
                            // playback goes on without new subtitles.
                            ChromecastApplication.getInstance().setMetaData(null);
                            if (!isStreaming) {
                                if (Settings.isLegacyAudioFix()) {
                                    CastLibManager.getInstance().directPlay = false;
                                    audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                                    prepareServers();
                                    castManager = CastLibManager.getInstance();
                                    scheduleDelayedPlay();
                                } else {
                                    prepareServers();
                                    castManager = CastLibManager.getInstance();
                                    playWithAd();
                                }
                            }

                            if(e != null){
                                Logger.error("META_AND_SUBS_TEST", e.getMessage());
                            }else{
                                Logger.error("META_AND_SUBS_TEST", "Meta data not available");
                            }

                        }
                    }
                });
            }
            // Sends the screen view and wires the play button before the global state is reset.
            ChromecastApplication.getInstance().sendScreenView(LOG_TAG);
            initPlayer();

            ChromecastApplication.getInstance().setFfmpegActivity(this);

            //Reset Global State
            ChromecastApplication.getInstance().setMediaPlayer(null);
            ChromecastApplication.getInstance().setCastDevice(null);
            ChromecastApplication.getInstance().setApiClient(null);
            // Forcing comes from Settings or from the intent's force extra; either one sends the
            // file to transcoding whatever its extension.
            boolean shouldForce = Settings.isForceMp4Transcoding();

            Logger.debug(LOG_TAG,"ShouldForce = "+shouldForce);
            boolean force = intentExtras.getBoolean("force", false);
            // Audio requests were already handed to message 8, so no video pipeline is chosen for
            // them.
            if (!audio) {
                // Pipeline choice: forced runs and unknown extensions are transcoded with the
                // progress views shown, mp4 and mkv are queued, and webm is served as it is.
                if(shouldForce | force) {
                    isStreaming = true;
                    ChromecastApplication.getInstance().transcodeSegment(videoFile, true);
                    loadingProgress.setVisibility(View.VISIBLE);
                    waitMessage.setVisibility(View.VISIBLE);
                    fpsValue.setVisibility(View.VISIBLE);
                    fpsTextView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
                else if (videoExtension.toLowerCase().contains("mp4") || videoExtension.toLowerCase().contains("mkv")) {
                    isStreaming = true;
                    ChromecastApplication.getInstance().queueSegment(videoFile);
                } else if (videoExtension.toLowerCase().contains("webm")) {
                    // webm stays unstreamed, but nothing here starts playback; it begins from a
                    // search callback or a handler message.
                    isStreaming = false;
                } else {
                    isStreaming = true;
                    ChromecastApplication.getInstance().transcodeSegment(videoFile, true);
                    loadingProgress.setVisibility(View.VISIBLE);
                    waitMessage.setVisibility(View.VISIBLE);
                    fpsValue.setVisibility(View.VISIBLE);
                    fpsTextView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
            }

        }


    }

    /**
     * Only the first call creates and starts the app-wide SMB bridge with this URL and length;
     * later calls only replace its url.
     */
    private void setupStreamSource(String smbUrl, long fileLenght) {
        if (ChromecastApplication.getInstance().smbServer == null) {

            ChromecastApplication.getInstance().smbServer = new SmbVideoServer(smbUrl, fileLenght);

            try {
                // A start failure is printed and reported, and the caller still goes on to build
                // the cast URL.
                ChromecastApplication.getInstance().smbServer.start();
            } catch (Exception e) {
                e.printStackTrace();
                ChromecastApplication.getInstance().sendException(e);
            }

        } else {
            ChromecastApplication.getInstance().smbServer.url = smbUrl;
        }

    }
    
    /**
     * Points the app-wide servers at the current media: the HLS server at the stream playlist when
     * isStreaming, else the plain video server at videoPath, plus the audio server when an
     * extracted track exists. Each server is created and started on first use and only retargeted
     * afterwards, so one instance of each kind is shared across launches.
     */
    private void prepareServers() {
        // The stream playlist is looked up in the movie folder under streamFileName, which
        // writePlaylist sets.
        File folder = StorageUtils.getMovieFolder(this);
        final File stream = new File(folder, streamFileName);
        if (isStreaming) {
            if (ChromecastApplication.getInstance().hlsServer == null) {
                ChromecastApplication.getInstance().hlsServer = new HlsFileServer(stream);
                try {
                    ChromecastApplication.getInstance().hlsServer.start();
                    Logger.debug("Httpd", "Web server initialized for streaming.");

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    ChromecastApplication.getInstance().sendException(ioe);
                    Logger.debug("Httpd", "The server could not start.");
                }
            } else {
                ChromecastApplication.getInstance().hlsServer.setFile(stream);
            }
        } else {
            // The whole file is served from the local path when not streaming.
            final File file = new File(videoPath);
            if (ChromecastApplication.getInstance().videoServer == null) {
                ChromecastApplication.getInstance().videoServer = new VideoHttpServer(file);

                try {
                    ChromecastApplication.getInstance().videoServer.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    ChromecastApplication.getInstance().sendException(e);
                }
            } else {
                ChromecastApplication.getInstance().videoServer.file = file;
            }

        }

        // Runs only after extractAudio has given audioTrackPath a value.
        if(audioTrackPath != ""){
            if (ChromecastApplication.getInstance().audioServer == null) {
                ChromecastApplication.getInstance().audioServer = new AudioHttpServer(new File(audioTrackPath));
                try {
                    ChromecastApplication.getInstance().audioServer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    ChromecastApplication.getInstance().sendException(e);
                }
            } else {
                ChromecastApplication.getInstance().audioServer.file = new File(audioTrackPath);
            }
        }
    }

    /**
     * The play is posted through the activity's handler, so playWithAd, and through it
     * castToDevice, run on the main thread 20 s later; onDestroy drops it if the activity is gone
     * by then.
     */
    void scheduleDelayedPlay() {
        // Each call posts its own Runnable, so two calls schedule two plays.
        final Runnable play = new Runnable() {
            public void run() {
                playWithAd();
            }
        };
        handler.postDelayed(play, TimeUnit.SECONDS.toMillis(20));
    }

    /**
     * Shows the same confirmation as the back key; both buttons go to dialogListener.
     */
    public void onClickCancel(View view) {
        // prompt a dialog
        new AlertDialog.Builder(this).setMessage("Are you sure you want to exit? \n You will lose all progress!")
                .setPositiveButton("Yes", dialogListener).setNegativeButton("No", dialogListener).show();
    }

    //=========================================================================

    public void playWithAd(){
        // Every playback start goes through here. With an ad loaded and no premium, the ad runs
        // first, and castToDevice follows when the ad closes or fails, not when it completes.
        Logger.debug(LOG_TAG, "playVideoWithAd " + adLoaded);
        if (!adLoaded || ChromecastApplication.getInstance().isPremium()) {
            castToDevice();
            return;
        }

        AdsManager.getInstance().playAd(new PlayAdListener() {
            @Override
            public void onAdClick(){
                Logger.debug(LOG_TAG, "onAdClick: ");

                // A click on the ad posts message 10, which shows the play button wired straight
                // to castToDevice so the user can start the cast by hand.
                Message message = Message.obtain();
                message.setTarget(handler);

                message.what = 10;
                message.sendToTarget();
            }

            @Override
            public void onAdComplete() {
                // Only logs; the cast waits for onAdClose.
                Logger.debug(LOG_TAG, "onAdComplete: ");
            }

            @Override
            public void onAdClose() {
                Logger.debug(LOG_TAG, "onAdClose: ");
                castToDevice();
            }

            @Override
            public void onAdError(String errorCode) {
                Logger.debug(LOG_TAG, "onAdError: " + errorCode);
                castToDevice();
            }

            @Override
            public void onStart() {
                Logger.debug(LOG_TAG, "onStart: ");
            }
        });
    }

    /**
     * Builds the MediaInfo for the local-file paths and hands it to the cast controller. The title
     * and images come from the app-wide metadata, or the file name becomes the title; text tracks
     * come from subtitleMap and an audio track from audioTrackPath. The server URL and type depend
     * on isStreaming. It finishes the activity at the end.
     */
    public void castToDevice(){

        MediaMetadata mMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetaData = ChromecastApplication.getInstance().getMetaData();
        if (mediaMetaData != null) {
            if (mediaMetaData.title != null) {
                mMetaData.putString(MediaMetadata.KEY_TITLE, mediaMetaData.title);
            }

            if (mediaMetaData.images != null) {
                // A Uri.parse or WebImage error drops the remaining images but keeps the title.
                try {
                    if (mediaMetaData.images.poster != null) {
                        Uri uri = Uri.parse(mediaMetaData.images.poster);

                        mMetaData.addImage(new WebImage(uri));
                    }

                    if (mediaMetaData.images.fanart != null) {
                        Uri uri = Uri.parse(mediaMetaData.images.fanart);

                        mMetaData.addImage(new WebImage(uri));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            mMetaData.putString(MediaMetadata.KEY_TITLE, videoFile.getName());
        }


        // One Wi-Fi address is used for the subtitle, audio and video URLs, so the receiver
        // reaches all of them on this device.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        ArrayList<com.pribenia.cast.utils.subtitles.info.SubtitleInfo> subs = new ArrayList<>();
        List<MediaTrack> tracks = new LinkedList<MediaTrack>();

        if (subtitleMap != null) {
            if (subtitleMap != null && !subtitleMap.isEmpty()) {
                // HashMap key order fixes the track order. subs gets the entries in that same
                // order, so track id i+1 and subs index i name the same subtitle.
                ArrayList<String> keys = new ArrayList<String>(subtitleMap.keySet());

                // Subtitle tracks are served as <server>/<track id>
                String subtitleServer = String.format("http://%d.%d.%d.%d:1233/", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                String name;
                for (int i = 0; i < keys.size(); i++) {

                    com.pribenia.cast.utils.subtitles.info.SubtitleInfo in = subtitleMap.get(keys.get(i));
                    subs.add(in);
                    try {
                        // A Locale turns a language code into a display name; an empty name or any
                        // exception falls back to the raw code.
                        Locale loc = new Locale(in.language);
                        name = loc.getDisplayLanguage();
                        if (name.equals("")) name = in.language;
                    } catch (Exception e) {
                        ChromecastApplication.getInstance().sendException(e);
                        name = in.language;
                    }

                    // Track ids start at 1, and each content id is the subtitle server URL plus
                    // that id; for example, the third key gets id 3 and path /3 on port 1233.
                    com.google.android.gms.cast.MediaTrack chromecastSubtitle = new com.google.android.gms.cast.MediaTrack.Builder(i+1,
                            com.google.android.gms.cast.MediaTrack.TYPE_TEXT)
                            .setName(name)
                            .setSubtype(com.google.android.gms.cast.MediaTrack.SUBTYPE_SUBTITLES)
                            .setContentId(subtitleServer + (i + 1))
                            .setLanguage(in.language)
                            .build();

                    tracks.add(chromecastSubtitle);
                }

            }
        }

        if (audioTrackPath != "") {
            String audioFileServer = String.format("http://%d.%d.%d.%d:1236/track.aac", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

            // The audio track takes the next free id. With two subtitle tracks it gets id 3,
            // served as track.aac on port 1236.
            com.google.android.gms.cast.MediaTrack audioTrack = new com.google.android.gms.cast.MediaTrack.Builder(tracks.size() + 1,
                    com.google.android.gms.cast.MediaTrack.TYPE_AUDIO)
                    .setName("Audio Track")
                    .setContentId(audioFileServer)
                    .setLanguage("en")
                    .setContentType("audio/aac")
                    .build();
            Logger.debug(LOG_TAG, "Created an audio track with id ="+tracks.size());
            tracks.add(audioTrack);
        }

        // Replaces the app-wide lists with the ones this cast uses and hands them to the subtitle
        // server, created and started here if it is not yet running.
        ChromecastApplication.getInstance().subtitles = subs;
        ChromecastApplication.getInstance().tracks = tracks;

        if (ChromecastApplication.getInstance().subtitleManager == null) {
            ChromecastApplication.getInstance().subtitleManager = new SubtitleManager(ChromecastApplication.getInstance().subtitles, getApplicationContext());
            try {
                ChromecastApplication.getInstance().subtitleManager.start();
                Logger.info("subtitleServer", "subtitleServer initialized .");
            } catch (IOException e) {
                e.printStackTrace();
                ChromecastApplication.getInstance().sendException(e);
                Logger.info("subtitleServer", "subtitleServer initialized.");
            }
        } else {
            ChromecastApplication.getInstance().subtitleManager.updateSubtitles(ChromecastApplication.getInstance().subtitles, getApplicationContext());
        }

        //Set media MediaInfo

        String contentUrl;
        String mimeType;

        // When streaming, HLS on 1234 with the mpegURL type; otherwise the whole file on 1235,
        // typed webm for webm extensions and mp4 for every other extension.
        if (isStreaming) {
            contentUrl = String.format("http://%d.%d.%d.%d:1234", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            mimeType = "application/x-mpegURL";
            ChromecastApplication.getInstance().sendEvent("Video", "Stream", "Transcoding");
        } else {
            contentUrl = String.format("http://%d.%d.%d.%d:1235", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            if (videoExtension.toLowerCase().contains("webm")) {
                mimeType = "video/webm";
            } else {
                mimeType = "video/mp4";
            }
            ChromecastApplication.getInstance().sendEvent("Video", "Stream", "Not transcoding");
        }


        ChromecastApplication.getInstance().contentUrl = contentUrl;
        ChromecastApplication.getInstance().contentType = mimeType;

        MediaInfo media = null;
        // An unknown duration (0) omits setStreamDuration; otherwise the millisecond value goes to
        // the receiver.
        if (videoDuration == 0) {
            media = new MediaInfo.Builder(contentUrl)
                    .setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mMetaData)
                    .setMediaTracks(tracks)
                    .build();
        } else {
            media = new MediaInfo.Builder(contentUrl)
                    .setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mMetaData)
                    .setMediaTracks(tracks)
                    .setStreamDuration(videoDuration)
                    .build();
        }

        ChromecastApplication.getInstance().mediaInfo = media;


        // castManager is assigned by onResume and by the callers before they reach playWithAd.
        castManager.startVideoCastControllerActivity(this, media, 0, true);

        // Finishing removes this activity once the controller is started; onDestroy then drops any
        // pending handler work.
        finish();
    }

    @Override
    public void onDestroy() {
        // Every pending message and delayed play of the handler is for this activity's screen and
        // cast, so none may run once it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void showAd() {
        vastPlayback.show();
    }

    public void resumeAd() {
        vastPlayback.resume();
    }

    public void pauseAd() {
        vastPlayback.pause();
    }

    /**
     * Sets the play button listener and creates the progress dialog
     */
    private void initPlayer() {
        // Until handler case 9 or 10 replaces the listener, a click goes to onClick, which forces
        // the HLS path.
        this.playButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
    }

    /*
     * Uses the external files directory when storage is mounted, else the internal one
     */
    private File getStorageDir() {
        // writePlaylist reads list.m3u8 from this directory and writes the stream playlist into
        // the same directory.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return getApplicationContext().getFilesDir();
        }
        return getApplicationContext().getExternalFilesDir(null);
    }

    /*
     * Dialog listener
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes releases the cast state and leaves. No changes nothing, and the dialog just
            // closes.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Logger.debug(LOG_TAG, "YES");
                    ChromecastApplication.getInstance().releaseCast();
                    finish();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Logger.debug(LOG_TAG, "NO");

                    break;
            }
        }
    };

    /*
     * Handles key events in this activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only shows the dialog and is consumed, so the platform's default back handling does
        // not finish the activity; other keys go to super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to exit? \n You will lose all progress!")
                        .setPositiveButton("Yes", dialogListener)
                        .setNegativeButton("No", dialogListener).show();

                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Forces HLS from whatever segments exist so far: rewrite the playlist, point the servers
        // at it, then play. Errors are printed and reported, and the activity stays open.
        switch (view.getId()) {
            case R.id.play_command:
                //Manually Force streaming with Play button
                try {
                    isStreaming = true;
                    writePlaylist();
                    prepareServers();
                    castManager = CastLibManager.getInstance();
                    playWithAd();
                } catch (Exception e) {
                    e.printStackTrace();
                    ChromecastApplication.getInstance().sendException(e);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Rewrites the encoder's playlist into a complete playlist that covers the
     * whole video duration, with segment URLs on the local stream server
     */
    void writePlaylist() {
        //Playlist file contains all the segments

        String fileNameWithExtension = videoFile.getName();
        // The input list.m3u8 must name at least the first segment and be followed by the second
        // segment's EXTINF line, whose length is reused for every later segment.
        playlistFile = new File(getStorageDir(), "list.m3u8");
        // Strips only the last extension: "a.b.mkv" gives "a.b", and segments are then named
        // a.b_0.ts, a.b_1.ts and so on.
        String fileName = fileNameWithExtension
                .replaceFirst("[.][^.]+$", "");
        streamFileName = fileName+ "_.m3u8";
        streamFile = new File(getStorageDir(), streamFileName);

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Segment URLs point at port 1234, the port castToDevice uses for the HLS stream.
        String ipString = String.format("http://%d.%d.%d.%d:1234", (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        // try-with-resources closes both files even when parsing throws.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile)));
             Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(streamFile), "UTF8"))) {
            String strLine = br.readLine();

            double playlistDuration = 0.0;
            String duration = "";
            while (strLine != null) {
                // Lines up to the first one naming the file are copied as they are. The last
                // EXTINF among them is the first segment's length, which ends up in
                // playlistDuration in ms.
                if (strLine.contains(fileName)) {
                    // Write the first segments

                    out.append(ipString + "/" + fileName + "_0.ts");
                    out.append("\n");
                    // The line after the first segment is taken as the second segment's EXTINF; it
                    // is written back and reused for all generated segments.
                    duration = br.readLine();
                    out.append(duration);
                    out.append("\n");
                    out.append(ipString + "/" + fileName + "_1.ts");
                    out.append("\n");
                    break;
                } else {
                    if (strLine.contains("EXTINF")) {
                        // The number is cut from after the last ':' to one character before the
                        // last ','; "#EXTINF:10.000000," yields "10.00000", which is 10000 ms.
                        playlistDuration = Double.parseDouble(strLine.substring(strLine
                                .lastIndexOf(":") + 1, strLine.lastIndexOf(",") - 1)) * 1000;
                    }
                    out.append(strLine);
                    out.append("\n");
                    strLine = br.readLine();
                }
            }

            if (videoDuration == 0L) {
                // Fall back to four hours when the duration is unknown
                videoDuration = 14400000L;
            }

            // Same cut as above, applied to the reused EXTINF line. If no line named the file,
            // duration is still empty here and this parse throws into the catch.
            double segmentDuration = Double.parseDouble(duration.substring(
                    duration.lastIndexOf(":") + 1,
                    duration.lastIndexOf(",") - 1)) * 1000;

            // Define size of segments
            long numSegments = (long) (videoDuration / segmentDuration) - 2;
            // Example: a 95000 ms video with both EXTINF lines at 10 s gives numSegments = (long)
            // 9.5 − 2 = 7, so segments _2 to _8 are generated. The remainder is ((95000 − 10000) %
            // 10000) / 1000 = 5 s for _9, and segments 0 to 9 add up to 95 s.
            long remainderDuration = (long) ((videoDuration - playlistDuration) % segmentDuration) / 1000;

            // Each generated segment repeats the reused EXTINF line and gets index i+2, after the
            // two copied ones.
            for (int i = 0; i < numSegments; i++) {
                // Write all remaining segments with the first segment's duration
                out.append(duration);
                out.append("\n");
                out.append(ipString + "/" + fileName + "_" + (i + 2)
                        + ".ts");
                out.append("\n");
            }
            // Write the remainder segment
            out.append("#EXTINF:" + remainderDuration + ".000000,");
            out.append("\n");
            out.append(ipString + "/" + fileName + "_"
                    + (2 + numSegments) + ".ts");
            out.append("\n");

            // Close playlist
            out.append("#EXT-X-ENDLIST");
            out.append("\n");

        } catch (Exception ex) {
            // Any read, parse or write error is only printed; streamFile then holds whatever was
            // written before it.
            ex.printStackTrace();
        }

    }

    private void readVideoDuration() {
        // The key is a string resource, and a missing extra gives 0, meaning unknown.
        videoDuration = getIntent().getLongExtra(getResources()
                        .getString(R.string.ffmpeg_arg_video_duration),
                0);
        Logger.debug(LOG_TAG, "" + videoDuration);

        // The duration read from the intent is also passed to setDuration.
        ChromecastApplication.getInstance().setDuration(videoDuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reassigned on every resume, so castToDevice has a manager even when reached from the
        // play button.
        castManager = CastLibManager.getInstance();
        if (castManager != null) {
            // Paired with decrementUiCounter in onPause.
            castManager.incrementUiCounter();
        }
        AdsManager.getInstance().onResume(this);
        try {
            // If remote playback is paused and its title contains "vast", the receiver and the
            // local ad view are resumed. The connection exceptions the cast calls can throw are
            // only printed.
            if (CastLibManager.getInstance() != null && CastLibManager.getInstance().isRemoteMediaPaused()) {
                String title = CastLibManager.getInstance().getRemoteMediaInformation().getMetadata()
                        .getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE);
                if (title != null && title.contains("vast")) {
                    CastLibManager.getInstance().play();
                    vastPlayback.onActivityResume();
                }
            }
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (CastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (castManager != null) {
            castManager.decrementUiCounter();
        }
        AdsManager.getInstance().onPause(this);
        try {
            // Mirror of onResume: a playing remote item whose title contains "vast" is paused when
            // this activity leaves the foreground.
            if (CastLibManager.getInstance() != null && CastLibManager.getInstance().isRemoteMediaPlaying()) {
                String title = CastLibManager.getInstance().getRemoteMediaInformation().getMetadata()
                        .getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE);
                if (title != null && title.contains("vast")) {
                    CastLibManager.getInstance().pause();
                }
            }

        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (CastException e) {
            e.printStackTrace();
        }

        // The local ad view is paused whether or not the remote check succeeded.
        vastPlayback.onActivityPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle to the ad manager, as onStop does.
        AdsManager.getInstance().onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AdsManager.getInstance().onStop(this);
    }

    /**
     * Turns numbered messages into UI changes and playback steps on the main looper. The codes are
     * the what values in the switch, and the ones that start playback share state with the search
     * callbacks through isStreaming.
     */
    public class PlayerHandler extends Handler {
        private Context context;

        /**
         * Player Configuration Message Handler
         *
         * @param ctx Activity Context
         */
        public PlayerHandler(Context ctx) {
            context = ctx;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            int statusCode = msg.what;

            // Every message first turns directPlay off; only case 5 and, for mkv, case 7 turn it
            // back on.
            CastLibManager.getInstance().directPlay = false;

            switch (statusCode) {
                case 0: {
                    // Encoder frame rate update
                    String fps = (String) msg.obj;
                    fpsTextView.setText(fps);
                    // Marks the video as streaming, so later search callbacks leave playback to
                    // the handler.
                    isStreaming = true;
                    break;
                }
                // Codes 1 and 4 do the same: build the HLS playlist, point the HLS server at it
                // and play.
                case 1: {
                    isStreaming = true;
                    writePlaylist();
                    prepareServers();
                    castManager = CastLibManager.getInstance();
                    playWithAd();
                    break;
                }
                // Shows the low frame rate notice with the play button, so the user can start HLS
                // early through onClick, along with the time-left views.
                case 2:
                    loadingProgress.setVisibility(View.VISIBLE);
                    fpsTextView.setVisibility(View.GONE);
                    fpsValue.setVisibility(View.GONE);
                    waitMessage.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    lowFpsMessage.setVisibility(View.VISIBLE);
                    timeLeftMessage.setVisibility(View.VISIBLE);
                    timeLeftLabel.setVisibility(View.VISIBLE);
                    break;
                case 3: {
                    // Remaining time update
                    String timeLeft = (String) msg.obj;
                    // The text arrives in msg.obj as a String.
                    timeLeftMessage.setVisibility(View.VISIBLE);
                    timeLeftMessage.setText(timeLeft);
                    break;
                }
                case 4: {
                    isStreaming = true;
                    writePlaylist();
                    prepareServers();
                    castManager = CastLibManager.getInstance();
                    playWithAd();
                    break;
                }
                // Code 5 plays the file unstreamed with directPlay on. While a subtitle or
                // metadata search is still running nothing happens here; the search callback,
                // finding isStreaming false, starts playback instead.
                case 5: {
                    isStreaming = false;
                    boolean isSearching = SubtitleSearchManager.getInstance().isSearching() | MetaSearchManager.getInstance().isSearching();

                    if (!isSearching) {
                        if (Settings.isLegacyAudioFix()) {
                            CastLibManager.getInstance().directPlay = false;
                            audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                            prepareServers();
                            castManager = CastLibManager.getInstance();
                            scheduleDelayedPlay();
                            // This break leaves the switch, so directPlay stays off on the legacy
                            // path.
                            break;
                        }
                        CastLibManager.getInstance().directPlay = true;
                        prepareServers();
                        castManager = CastLibManager.getInstance();
                        playWithAd();
                    }
                    break;
                }
                // The same transcoding progress views that onCreate shows for forced runs or
                // unknown formats.
                case 6:
                    loadingProgress.setVisibility(View.VISIBLE);
                    waitMessage.setVisibility(View.VISIBLE);
                    fpsValue.setVisibility(View.VISIBLE);
                    fpsTextView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    break;
                // Like code 5, but directPlay is turned on only for mkv, and on the legacy path
                // the wait message tells the user the audio is being fixed.
                case 7: {
                    isStreaming = false;
                    if (videoExtension.toLowerCase().contains("mkv")) {
                        CastLibManager.getInstance().directPlay = true;
                    }
                    boolean isSearching = SubtitleSearchManager.getInstance().isSearching() | MetaSearchManager.getInstance().isSearching();

                    if (!isSearching) {
                        if (Settings.isLegacyAudioFix()) {

                            CastLibManager.getInstance().directPlay = false;
                            audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                            waitMessage.setVisibility(View.VISIBLE);
                            waitMessage.setText("Fixing Audio, Please wait...");

                            prepareServers();
                            castManager = CastLibManager.getInstance();
                            scheduleDelayedPlay();
                        } else {
                            prepareServers();
                            castManager = CastLibManager.getInstance();
                            playWithAd();
                        }
                    }
                    break;
                }

                // Audio-only path, posted by onCreate for audio requests. It turns on audio
                // transcoding, then plays unstreamed like code 7, with the same wait for a running
                // search.
                case 8: {
                    isStreaming = false;
                    CastLibManager.getInstance().directPlay = false;
                    Settings.enableAudioTranscoding();
                    boolean isSearching = SubtitleSearchManager.getInstance().isSearching() | MetaSearchManager.getInstance().isSearching();

                    if (!isSearching) {
                        if (Settings.isLegacyAudioFix()) {

                            CastLibManager.getInstance().directPlay = false;
                            audioTrackPath = ChromecastApplication.getInstance().extractAudio(videoFile);
                            prepareServers();
                            waitMessage.setVisibility(View.VISIBLE);
                            waitMessage.setText("Fixing Audio, Please wait...");
                            castManager = CastLibManager.getInstance();
                            scheduleDelayedPlay();

                        } else {
                            prepareServers();
                            castManager = CastLibManager.getInstance();
                            playWithAd();
                        }
                    }
                    break;
                }
                // Hides the progress views and rewires the play button to cast at once, without an
                // ad or server setup.
                case 9: {
                    timeLeftMessage.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    fpsTextView.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            castToDevice();
                        }
                    });

                    break;
                }

                // Posted by a click on the ad; the play button then casts directly.
                case 10:
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            castToDevice();
                        }
                    });
                    break;
                // Makes the VAST ad container visible.
                case 11:
                    vastContainer.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
