/*
 * Application singleton that connects Chromecast playback to the rest of the app. In onCreate it
 * stores itself as the static instance, starts analytics, and binds the NotificationService that
 * transcoding calls are forwarded to. It then configures the cast library with a receiver id
 * chosen from the build flavor and the stored premium flag. Forwarded calls are logged or silently
 * dropped while that binding is absent. A tracks-selected listener turns an audio or subtitle
 * choice into a reload of the current media at the current position, built from the shared
 * contentUrl, contentType, mediaInfo, tracks and subtitles fields, which callers must fill first.
 * The remaining methods send analytics hits and read or write small flags in SharedPreferences.
 */
package com.pribenia.cast.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pribenia.cast.BuildConfig;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.ui.Settings;
import com.pribenia.cast.utils.server.AudioHttpServer;
import com.pribenia.cast.utils.server.FileHttpServer;
import com.pribenia.cast.utils.server.HlsFileServer;
import com.pribenia.cast.utils.server.MediaQueueHelper;
import com.pribenia.cast.utils.server.SmbVideoServer;
import com.pribenia.cast.utils.server.SubtitleManager;
import com.pribenia.cast.utils.server.VideoHttpServer;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;
import com.pribenia.cast.utils.trakt.meta.MetaProvider;
import com.pribenia.cast.utils.trakt.meta.SubtitleCallbacks;
import com.pribenia.cast.utils.trakt.meta.SubtitleFetcher;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * refresh, killTranscoding and isRewindingDisabled are the TranscodingCallbacks overrides; the
 * first two go to the bound NotificationService.
 */
public class ChromecastApplication extends Application implements com.pribenia.cast.castlib.TranscodingCallbacks {
    private static String TAG = "ChromecastApplication";

    /**
     * These server fields start null and are not assigned anywhere in this class; other code reads
     * and sets them through the public fields.
     */
    public HlsFileServer hlsServer = null;
    public VideoHttpServer videoServer = null;
    public FileHttpServer fileServer = null;
    public AudioHttpServer audioServer = null;

    /**
     * Must be set before a subtitle track is selected, because the tracks listener calls
     * addSubtitle and setSubtitle on it through getInstance().
     */
    public SubtitleManager subtitleManager = null;
    public SmbVideoServer smbServer = null;

    private CastDevice castDevice = null;
    private GoogleApiClient apiClient = null;
    private RemoteMediaPlayer mediaPlayer = null;
    private MetaProvider.MetaData metaData = null;
    private SubtitleFetcher subtitleFetcher = null;
    /**
     * Downloadable subtitles, addressed by 1-based track id: track id 3 maps to subtitles.get(2).
     */
    public ArrayList<SubtitleInfo> subtitles = null;
    public Context context = null;
    /**
     * mediaInfo, tracks, contentType and contentUrl describe what is being cast; every track
     * reload rebuilds a MediaInfo from them, so they must match the loaded media. tracks is
     * changed in place: a local subtitle is appended, and a downloaded one replaces the slot at
     * its id minus one.
     */
    public MediaInfo mediaInfo = null;
    public MediaQueueHelper mediaQueue;
    public List<MediaTrack> tracks;
    public String contentType = "";
    public String contentUrl = "";
    public boolean loading = false;




    /**
     * Synchronized on the application, so concurrent callers fetch the APP tracker from
     * AnalyticsTrackers one at a time; AnalyticsTrackers.init in onCreate must have run first.
     */
    public Tracker getTracker() {
        // Get the app's shared tracker instance here.
        synchronized (this) {
            return AnalyticsTrackers.getInstance().getTracker(
                    AnalyticsTrackers.Target.APP);
        }
    }

    /**
     * The screen name stays set on the shared tracker for later hits, and dispatchLocalHits pushes
     * queued hits now instead of waiting for periodic dispatch.
     */
    public void sendScreenView(String screenName) {
        Tracker t = getTracker();
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Dispatch hits stored locally.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    @Override
    public void refresh() {
        // Forwarded only while the NotificationService binding is up; otherwise the refresh is
        // dropped with an error log.
        if (bound) {
            if (service != null)
                service.refresh();
            else
                Logger.error(TAG, "mServer is null");
        }
        else
            Logger.error(TAG, "NOT BOUND");
    }

    /**
     * A null exception is ignored. Any other goes out as a non-fatal hit whose description
     * StandardExceptionParser builds from the current thread name and the exception.
     */
    public void sendException(Exception e) {
        if (e != null) {
            getTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(this, null)
                                    .getDescription(Thread.currentThread().getName(), e))
                    .setFatal(false)
                    .build()
            );
        }
    }

    public void sendEvent(String category, String action, String label) {
        // Category, action and label are sent as one event hit with no value attached.
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Records an impression of the premium product in the list named Menu Opened; any exception is
     * caught so an analytics failure does not reach the caller.
     */
    public void trackMenuOpened() {
        try {
            Product product =
                    new Product()
                            .setId("premium")
                            .setName("Megacast-Pro")
                            .setCategory("InApp")
                            .setBrand("Megacast");

            HitBuilders.ScreenViewBuilder builder =
                    new HitBuilders.ScreenViewBuilder().addImpression(product, "Menu Opened");

            Tracker t = getTracker();
            // Set screen name.
            t.setScreenName("menu_opened");
            // Send a screen view.
            t.send(builder.build());
        }
        catch(Exception e){}
    }

    public void trackMenuClick() {
        try {
            Product product =
                    new Product()
                            .setId("premium")
                            .setName("Megacast-Pro")
                            .setCategory("InApp")
                            .setBrand("Megacast");
            // The click action uses the same list name as the impression in trackMenuOpened, so
            // both hits refer to one product list.
            ProductAction action = new ProductAction("click")
                    .setProductActionList("Menu Opened");


            HitBuilders.ScreenViewBuilder builder =
                    new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(action);

            Tracker t = getTracker();
            // Set screen name.
            t.setScreenName("menu_opened");
            // Send a screen view.
            t.send(builder.build());
        }
        catch(Exception e){}
    }

    public void trackPurchase() {
        try {
            Product product =
                    new Product()
                            .setId("premium")
                            .setName("Megacast-Pro")
                            .setCategory("InApp")
                            .setBrand("Megacast")
                            .setPrice(4.99)
                            .setQuantity(1);

            // The affiliation comes from getUtmSource, so it reads unknown_source until
            // saveUtmSource has stored a value; revenue is set separately from the product price.
            ProductAction action = new ProductAction("purchase")
                    .setTransactionId("T12345")
                    .setTransactionAffiliation(getUtmSource(getApplicationContext()))
                    .setTransactionRevenue(3.49);


            HitBuilders.ScreenViewBuilder builder =
                    new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(action);

            Tracker t = getTracker();
            // Set screen name.
            t.setScreenName("transaction");
            // &cu is the currency parameter. Set on the tracker, it travels with every later hit
            // from this tracker, as the screen name does, not only with this purchase.
            t.set("&cu", "EUR");
            // Send a screen view.
            t.send(builder.build());
        }
        catch(Exception e){}
    }


    public void setMetaData(MetaProvider.MetaData metaData) {
        this.metaData = metaData;
    }
    public MetaProvider.MetaData getMetaData() { return metaData; }

    /**
     * Returns the object stored at the start of onCreate; it is null before that point.
     */
    public static ChromecastApplication getInstance() {
        return instance;
    }
    private static ChromecastApplication instance;

    /** Whether the user has premium; ads stay off while it is true. Billing sets it. */
    public static boolean isPro = false;
    private static List<String> purchases = new ArrayList<>();
    private final PurchaseManager purchaseManager = new PurchaseManager();
    /**
     * Number of startBusy calls not yet matched by stopBusy. Both changes are synchronized on the
     * application, and stopBusy never takes the count below zero, so an extra call at zero has no
     * effect.
     */
    private int busyCount = 0;

    /**
     * Reads the static instance, so it throws NullPointerException if called before onCreate has
     * run.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static ChromecastApplication getCastController() {
        return instance;
    }

    public static PurchaseManager getPurchaseManager() {
        return instance.purchaseManager;
    }

    /**
     * Copies the list, so later changes to the caller's list do not show here; a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public static void setPurchases(List<String> owned) {
        purchases = new ArrayList<>(owned);
    }

    /** Marks work that keeps the app busy, such as connecting to a device; paired with stopBusy. */
    public synchronized void startBusy() {
        busyCount++;
    }

    public synchronized void stopBusy() {
        if (busyCount > 0) {
            busyCount--;
        }
    }

    /** A progress dialog is up: the app is busy until it is dismissed. */
    public void startProgressBusy() {
        startBusy();
    }

    /**
     * Only logs the current busy count and leaves it unchanged.
     */
    public void onActivityResumed() {
        Logger.d(TAG, "activity resumed, busy = " + busyCount);
    }

    /** Keeps the stored premium state in step with what billing says. */
    public class PurchaseManager {
        /**
         * Delegates to the outer setPremium, which commits the flag to the MainActivity
         * preferences file.
         */
        public void setPremium(boolean premium) {
            ChromecastApplication.this.setPremium(premium);
        }

        public void refresh() {
            // Overwrites the stored flag with whatever BillingHelper reports now, whether true or
            // false.
            setPremium(com.billing.core.BillingHelper.isPremium());
        }

        /**
         * The flag is refreshed before the purchase hit is sent; trackPurchase catches its own
         * exceptions.
         */
        public void onPurchaseComplete() {
            refresh();
            trackPurchase();
        }
    }


    /**
     * serviceConnection sets service and bound together. The forwarding methods below check them
     * and do nothing useful until onServiceConnected has run after the bindService call in
     * onCreate.
     */
    private NotificationService service;
    private boolean bound;

    /**
     * When unbound, it logs an error instead of transcoding, so the segment is dropped rather than
     * held for later.
     */
    public void transcodeSegment(File file, boolean start) {
        if (bound) {
            if (service != null)
                service.transcodeSegment(file, start);
            else
                Logger.error(TAG, "mServer is null");
        }
        else
            Logger.error(TAG, "NOT BOUND");
    }

    /**
     * Returns the empty string while unbound, which callers cannot tell apart from an empty result
     * from the service.
     */
    public String extractAudio(File file) {
        if (bound && service != null) {
            return service.extractAudio(file);
        }
        return "";
    }

    /**
     * The one-shot consumer is registered before queueLoad so it is already in place when the load
     * result comes back.
     */
    public void loadQueue(MediaQueueItem[] items, int index) throws com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException,
            com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException {

        final com.pribenia.cast.castlib.CastLibManager castManager = com.pribenia.cast.castlib.CastLibManager.getInstance();
        castManager.addVideoCastConsumer(new com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl() {
            @Override
            public void onMediaQueueOperationResult(int operationId, int statusCode) {
                if (operationId == com.pribenia.cast.castlib.CastLibManager.QUEUE_OPERATION_LOAD) {
                    // Status 0 is success; the active track ids are then cleared so the new queue
                    // starts with no track selected.
                    if (statusCode == 0) {
                        castManager.setActiveTrackIds(new long[]{});
                    }
                    // Removed after the first load result whatever its status; results of other
                    // queue operations leave it registered.
                    castManager.removeVideoCastConsumer(this);
                }
            }
        });
        castManager.queueLoad(items, index, 0, null);
    }

    public void queueSegment(File file) {
        if (bound && service != null) {
            service.queueSegment(file);
        }
    }

    @Override
    public void killTranscoding() {
        Logger.d(TAG, "Kill called");
        if (bound) {
            if (service != null) {
                service.killFfmpeg();
            }
        }
    }

    /** Leaving a transcoding: it stops, and the device stops playing what it produced. */
    public void releaseCast() {
        killTranscoding();
        // With no cast session the client is null. Then only the stop is skipped, and CastUtils
        // state is still reset.
        RemoteMediaClient client = CastUtils.getRemoteMediaClient(this);
        if (client != null) {
            client.stop();
        }
        CastUtils.resetState();
    }

    /**
     * Writes straight into the service's field, so the value is lost if the service is not bound
     * yet.
     */
    public void setDuration(long time) {
        if (bound) {
            if (service != null) {
                service.duration = time;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so the rest of startup can load
        // classes from secondary dex files.
        MultiDex.install(this);
    }

    /**
     * The service holds the activity reference; while unbound the call is ignored and nothing is
     * stored.
     */
    public void setFfmpegActivity(FfmpegActivity activity) {
        if (bound) {
            if (service != null) {
                service.activity = activity;
            }
        }
    }

    public void setCastDevice(CastDevice castDevice)  { this.castDevice = castDevice; }
    public void setApiClient(GoogleApiClient apiClient) { this.apiClient = apiClient; }
    public void setMediaPlayer(RemoteMediaPlayer mediaPlayer) { this.mediaPlayer = mediaPlayer; }

    /**
     * Absolute path of the directory that MediaUtils.getCacheDir returns for the application
     * context.
     */
    public String getCachePath() {
        return MediaUtils.getCacheDir(getApplicationContext()).getAbsolutePath();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics starts first so that failures later in onCreate, including cast
        // initialization, can be logged to it.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // Must be set before anything that calls getInstance, getCastController or getAppContext.
        instance = this;

        AnalyticsTrackers.init(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);

        // The serviceStart file is wiped and normalStart reset to 0 on every process start.
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file from disk.
        SharedPreferences preferences = getSharedPreferences("serviceStart", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putInt("normalStart", 0);
        editor.apply();
        Intent intent = new Intent(this, NotificationService.class);
        // Binding is asynchronous: service and bound stay unset until onServiceConnected, so
        // forwarding calls made right after startup are dropped.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        NotificationService.deleteTempFiles(getApplicationContext());

        // Receiver id by flavor: pro picks CAST_APP_ID_PREMIUM and bitxpro picks
        // CAST_APP_ID_BITX_PREMIUM. free and bitxfree pick their free id unless isPremium() is
        // true, and any other flavor keeps CAST_APP_ID_FREE. Because isPremium returns true when
        // the flag was never written, a free build whose flag was never stored picks the premium
        // id.
        String id_of_app = "CAST_APP_ID_FREE";
                if(BuildConfig.FLAVOR.equals("pro")) {
                    id_of_app = "CAST_APP_ID_PREMIUM";
        }
                if(BuildConfig.FLAVOR.equals("free")) {
                    id_of_app = "CAST_APP_ID_FREE";
                    if(isPremium()) id_of_app = "CAST_APP_ID_PREMIUM";
                }
if(BuildConfig.FLAVOR.equals("bitxpro")) {
    id_of_app = "CAST_APP_ID_BITX_PREMIUM";
    }
                if(BuildConfig.FLAVOR.equals("bitxfree")) {
                    id_of_app = "CAST_APP_ID_BITX_FREE";
                    if(isPremium()) id_of_app = "CAST_APP_ID_BITX_PREMIUM";
                }

        // Enables auto and Wi-Fi reconnection, caption management, lock screen and notification
        // support, and passes the device's default locale in the launch options.
        com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration castConfiguration =
                 new com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration.Builder(id_of_app)
                        .enableAutoReconnect()
                        .enableCaptionManagement()
                        .enableDebug()
                        .enableLockScreen()
                        .enableNotification()
                        .enableWifiReconnection()
                        .setCastControllerImmersive(true)
                        .setLaunchOptions(false, Locale.getDefault())
                        .setNextPrevVisibilityPolicy(2)
                        .addNotificationAction(1, true)
                        .addNotificationAction(4, true)
                        .build();

        // A failed initialization is not rethrown. Its stack trace goes to Crashlytics as a log
        // line and startup continues, which is why the code below checks getInstance() for null.
        try {
            com.pribenia.cast.castlib.CastLibManager.initialize(this, castConfiguration);
        } catch (Exception e) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String exceptionAsString = sw.toString();
                com.crashlytics.android.Crashlytics.log(exceptionAsString);
            }catch (Exception p) {

            }
        }

        Logger.d("onCreate", "Called");



        if (com.pribenia.cast.castlib.CastLibManager.getInstance() != null) {
            updateTextTrackStyle();

            com.pribenia.cast.castlib.CastLibManager.getInstance().addTracksSelectedListener(new com.google.android.libraries.cast.companionlibrary.cast.tracks.OnTracksSelectedListener() {
                @Override
                public void onTracksSelected(List<MediaTrack> mtracks) {
                    // The style is rebuilt on every selection, so caption settings changed in
                    // Settings take effect with the next reload.
                    updateTextTrackStyle();

                    // Created on the first selection and reused afterwards.
                    if (subtitleFetcher == null) {
                        subtitleFetcher = new SubtitleFetcher();
                    }

                    // Only the first selected track chooses the branch. Null logs, an empty list
                    // does nothing, an audio track reloads with that audio, id 0 means a local
                    // subtitle file, and any other id is a downloadable subtitle.
                    if (mtracks == null) {
                        Logger.d(TAG, "Null Tracks passed");
                    } else if(mtracks.size()==0) {

                    } else if (mtracks != null && mtracks.get(0).getType() == MediaTrack.TYPE_AUDIO) {
                        Logger.d(TAG, "tracks audio");
                        Logger.d(TAG, "contentID = "+mtracks.get(0).getContentId());
                        Logger.d(TAG, "mtracks size = "+tracks.size());
                        // The media is reloaded rather than switched in place. The url, type,
                        // metadata and track list stay the same, only this audio id is active,
                        // autoplay is on, and the current position is cast to int.
                        long audioid = mtracks.get(0).getId();
                        Logger.d(TAG, "id = "+audioid);
                        MediaInfo info = new MediaInfo.Builder(contentUrl)
                                .setContentType(contentType)
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setMetadata(mediaInfo.getMetadata())
                                .setMediaTracks(tracks)
                                .build();
                        try {
                            long position = com.pribenia.cast.castlib.CastLibManager.getInstance().getCurrentMediaPosition();
                            com.pribenia.cast.castlib.CastLibManager.getInstance().loadMedia(info, new long[]{audioid}, true, (int)position,null);
                        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException e) {
                            e.printStackTrace();
                        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException e) {
                            e.printStackTrace();
                        }
                    } else if (mtracks !=null && mtracks.size()>0 && mtracks.get(0).getId() == 0) {
                        // For a local subtitle the content id is a file path. The file is
                        // registered with subtitleManager, and its base name without extension
                        // forms the .vtt URL.
                        File file = new File(mtracks.get(0).getContentId());
                        getInstance().subtitleManager.addSubtitle(file);
                        Logger.d(TAG, "File abs path: "+file.getAbsolutePath());
                        // Example: /sdcard/film.en.srt loses only its last extension to become
                        // /sdcard/film.en, then everything up to the last slash, leaving film.en.
                        String path = mtracks.get(0).getContentId().replaceFirst("[.][^.]+$", "");
                        path = path.substring(path.lastIndexOf('/')+1);
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        int ip = wm.getConnectionInfo().getIpAddress();
                        String ipAddress = String.format("http://%d.%d.%d.%d:1233/", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                        String subip = ipAddress + path + ".vtt";
                        Logger.d(TAG, " path: "+path);
                        Logger.d(TAG, " subip: "+subip);

                        // The new id is one past the current list size, for example 4 when tracks
                        // holds 3. The track is appended and becomes the only active id in the
                        // reload.
                        long track_id = tracks.size() + 1;
                        MediaTrack track = new MediaTrack.Builder(
                                track_id, MediaTrack.TYPE_TEXT)
                                .setName("Local Subtitle")
                                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                .setContentId(subip)
                                .setLanguage("en")
                                .build();
                        tracks.add(track);

                        MediaInfo info = new MediaInfo.Builder(contentUrl)
                                .setContentType(contentType)
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setMetadata(mediaInfo.getMetadata())
                                .setMediaTracks(tracks)
                                .build();
                        try {
                            long position = com.pribenia.cast.castlib.CastLibManager.getInstance().getCurrentMediaPosition();
                            Logger.d("position", "position ="+position);
                            com.pribenia.cast.castlib.CastLibManager.getInstance().loadMedia(info, new long[]{track_id}, true, (int)position,null);
                        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException e) {
                            e.printStackTrace();
                        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException e) {
                            e.printStackTrace();
                        }
                    } else {
                     if(mtracks !=null && mtracks.size()>0) {
                         long id = mtracks.get(0).getId();
                         // Ids here are 1-based positions in subtitles: id 2 downloads
                         // subtitles.get(1), and its track later replaces tracks.get(1). Ids above
                         // the list size are ignored.
                         if (id <= subtitles.size()) {
                             SubtitleInfo subtitle = subtitles.get((int) id - 1);

                             Logger.d(TAG, "index = " + id);
                             // Copied into a final local so the anonymous download callback can
                             // use it.
                             final long index = id;
                             subtitleFetcher.downloadSubtitle(subtitle, new SubtitleCallbacks.SubtitleDownloadListener() {
                                 @Override
                                 public void onDownloaded(SubtitleInfo subtitle) {
                                     Logger.d(TAG, "onResponse downloadSubtitleFiles lang =" + subtitle.language);
                                     Logger.d(TAG, "onResponse index = " + index);
                                     File subtitleFile = new File(subtitle.path);
                                     String path = subtitle.path.replaceFirst("[.][^.]+$", "");
                                     path = path.substring(path.lastIndexOf('/') + 1);
                                     getInstance().subtitleManager.setSubtitle(subtitleFile, ((int) index - 1));
                                     String subip = contentUrl.substring(0, contentUrl.length() - 1) + "3/" + path + ".vtt";
                                     String lang = subtitle.language;
                                     String display = lang;
                                     try {
                                         // Turns the code into a display name, such as en into
                                         // English under an English default locale; an empty
                                         // display name keeps the raw code.
                                         Locale locale = new Locale(lang);
                                         String dis = locale.getDisplayLanguage();
                                         if (dis.equals("")) {

                                         } else display = dis;
                                     } catch (Exception p) {
                                         p.printStackTrace();
                                     }

                                     MediaTrack track = new MediaTrack.Builder(
                                             index, MediaTrack.TYPE_TEXT)
                                             .setName(display)
                                             .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                             .setContentId(subip)
                                             .setLanguage(subtitle.language)
                                             .build();
                                     // Replaces rather than appends, so the track keeps the slot
                                     // and id of its subtitle entry.
                                     tracks.set((int) index - 1, track);

                                     MediaInfo info = new MediaInfo.Builder(contentUrl)
                                             .setContentType(contentType)
                                             .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                             .setMetadata(mediaInfo.getMetadata())
                                             .setMediaTracks(tracks)
                                             .build();
                                     try {
                                         long position = com.pribenia.cast.castlib.CastLibManager.getInstance().getCurrentMediaPosition();
                                         // A disconnection during the reload is only printed, and
                                         // the subtitle is then not applied.
                                         com.pribenia.cast.castlib.CastLibManager.getInstance().loadMedia(info, new long[]{index}, true, (int) position, null);
                                     } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException e) {
                                         e.printStackTrace();
                                     } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException e) {
                                         e.printStackTrace();
                                     }
                                 }

                                 @Override
                                 public void onError(String error) {
                                     // A failed download only logs; the current media is not
                                     // reloaded.
                                     Logger.d(TAG, "onError downloadSubtitleFiles = " + error);
                                 }
                             });
                         }
                     }
                    }
                }
            });
        }
    }

    @Override
    public boolean isRewindingDisabled() {
        // Passes the Settings flag through unchanged to the transcoding callbacks.
        if(Settings.isDisableRewinding()) return true;
        else return false;
    }
    /**
     * Keeps bound and service in step with the NotificationService binding, clearing both on
     * disconnect. The binder is cast to NotificationService.LocalBinder, so the service must run
     * in this process.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("HelperActivity", "onServiceDisconnected");
            bound = false;
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d("HelperActivity", "onServiceConnected");

            bound = true;
            NotificationService.LocalBinder localBinder = (NotificationService.LocalBinder) binder;
            service = localBinder.getService();
        }
    };

    /**
     * Replaces the manager's textTrackStyle with a fresh one built from Settings; does nothing
     * while the manager is absent.
     */
    public void updateTextTrackStyle() {
        if (com.pribenia.cast.castlib.CastLibManager.getInstance() != null) {
            com.pribenia.cast.castlib.CastLibManager.getInstance().textTrackStyle = createTextTrackStyle();
        }
    }

    private TextTrackStyle createTextTrackStyle() {
        TextTrackStyle trackStyle = new TextTrackStyle();
        trackStyle.setFontScale(Settings.getFontScale());
        // Opacity settings 0 to 4 map to alpha bytes FF, BF, 80, 3F and 00; any other value keeps
        // FF.
        int opacity = Settings.getCaptionOpacity();
        Logger.d(TAG, "background opacity int = "+opacity);
        String alpha = "FF";
        switch(opacity)
        {
            case 0: // %100
                alpha = "FF";
                break;
            case 1: // %75
                alpha = "BF";
                break;
            case 2: // %50
                alpha = "80";
                break;
            case 3: // %25
                alpha = "3F";
                break;
            case 4: // Transparent
                alpha = "00";
                break;
        }


        // parseColor reads #AARRGGBB, so setting 2 yields #80010101, a near-black background at
        // about half opacity (128 of 255).
        trackStyle.setBackgroundColor(Color.parseColor("#"+alpha+"010101"));
        trackStyle.setWindowType(1);
        // The window colour is opaque black in ARGB form.
        trackStyle.setWindowColor(0xFF000000);
        return trackStyle;
    }

    /**
     * utm source and medium share the referrer file, under keys taken from string resources;
     * commit writes synchronously.
     */
    public static void saveUtmSource(Context context, String utmSource) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.pribenia.cast.referrer",MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(context.getResources().getString(R.string.utm_source), utmSource);
        ed.commit();
    }

    /**
     * Returns unknown_source until saveUtmSource has stored a value.
     */
    public static String getUtmSource(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.pribenia.cast.referrer",MODE_PRIVATE);
        String defaultValue = "unknown_source";
        return sharedPref.getString(context.getResources().getString(R.string.utm_source), defaultValue);
    }

    /**
     * The vast cast flag lives in its own preferences file and reads false until it is first set.
     */
    public static void setVastCastEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.pribenia.cast.vastcast",MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean(context.getResources().getString(R.string.vast_cast), enabled);
        ed.commit();
    }

    public static boolean isVastCastEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.pribenia.cast.vastcast",MODE_PRIVATE);
        return sharedPref.getBoolean(context.getResources().getString(R.string.vast_cast), false);
    }

    public static void saveUtmMedium(Context context, String utmMedium) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.pribenia.cast.referrer",MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(context.getResources().getString(R.string.utm_medium), utmMedium);
        ed.commit();
    }

    /**
     * Commits synchronously to the MainActivity file under the R.string.mega_cast_is_premium key,
     * the same file and key that isPremium reads.
     */
    public void setPremium(boolean s) {
        SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getResources().getString(R.string.mega_cast_is_premium), s);
        editor.commit();
    }

    /**
     * Returns true when the key has never been written, so the flag reads false only after
     * setPremium(false).
     */
    public boolean isPremium() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MainActivity", Context.MODE_WORLD_READABLE);
        boolean i = sharedPref.getBoolean(getResources().getString(R.string.mega_cast_is_premium), true);
        return i;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d("onLowMemory", "Called");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Kills any running transcoding through the bound service as the application terminates;
        // nothing happens if it is unbound.
        killTranscoding();

        Logger.d("onTerminate", "Called");
    }
}
