/*
 * Fetches an ads configuration as JSON over HTTP, builds one network wrapper per listed ad,
 * initializes their SDKs, then requests ads and plays one picked at random, weighted by each ready
 * ad's chance. initSdks must run first: its background task hands the response to parseAndInitSdk,
 * which fills initSdksAdList. loadAds then pushes the matching wrappers through prepareAd into
 * shared prepared, ready and sequential lists. Each wrapper's readiness callback moves it from
 * prepared to ready, or starts the next queued request. playAd draws from the ready list and stops
 * the other requests, while the lifecycle methods forward to every wrapper and save or replay a
 * load interrupted by onPause.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides a flexible way for managing interstitial ads from several providers.
 * The ads configuration is fetched from a server and one wrapper is created for each configured ad.
 * The ad to play is picked at random, weighted by the chance of each ready ad.
 * In sequential request mode the ads are requested one after another, in parallel mode all at once.
 */
public class AdsManager {
    public static final String LOG_TAG = "AdsManager";
    private static final String CONFIG_URL = "http://127.0.0.1:8080/v/ads_manager.php?app=";
    private static final String REQUEST_MODE_PARALLEL = "parallel";
    private static final String REQUEST_MODE_SEQUENTIAL = "sequential";
    /**
     * Fallback delay in milliseconds, 15 * 60 * 1000 = 900000, used when the config's minDelay is
     * missing or not positive.
     */
    private static final long MIN_DELAY_DEFAULT = 15 * 60 * 1000;
    /**
     * loadAds reads the last-shown time in milliseconds from this preference file and key,
     * defaulting to 0 when absent.
     */
    static final String ADS_MANAGER_PREF = "com.fenveto.ADS_MANAGER_PREF";
    static final String LAST_AD_SHOWN_KEY = "com.fenveto.LAST_AD_SHOWN_KEY";

    /**
     * Single shared instance; all manager state lives on it.
     */
    private static AdsManager instance = null;
    /**
     * Set by parseAndInitSdk from requestMode; true unless the config says "parallel".
     */
    private boolean sequential;
    /**
     * Ensures only the first prepareAd call of a load starts the sequential queue; reset by each
     * loadAds pass.
     */
    private boolean sequentialStarted;

    /**
     * Hash of the activity that was paused mid-load; onResume replays tempLoadList only when the
     * same activity returns, then resets this to 0.
     */
    private int curActivityId;
    /**
     * Set once playAd starts an ad; blocks further playAd calls and halts the sequential chain
     * until the next loadAds pass clears it.
     */
    private boolean adStarted;
    /**
     * Set by preloadAds for one loadAds pass, during which only wrappers whose ready flag is set
     * are prepared; cleared after that pass.
     */
    private boolean adsPreloaded;
    private PlaybackType globalPlaybackType = PlaybackType.ALL;
    /**
     * Minimum gap in milliseconds between shown ads, taken from the config.
     */
    private long minDelay;
    private LoadAdsListener loadAdsListener;
    private InitSdksListener initSdksListener;
    private ExternalVastPlayback externalVastPlayback;
    /**
     * Snapshot of pending ads saved by onPause; when non-null, loadAds prepares these instead of
     * the full list and skips the delay check.
     */
    private List<BaseAd> tempLoadList;
    /**
     * Ads that finished loading and can be played
     */
    private List<BaseAd> readyAdsList;
    /**
     * Ads whose request result is still pending
     */
    private List<BaseAd> preparedAdsList;
    /**
     * Queue of ads waiting to be requested in sequential mode
     */
    private List<BaseAd> sequentialAdsList;
    /**
     * List of all networks available
     */
    private List<BaseAd> initSdksAdList;
    /**
     * Config fetch; cancelled by a new initSdks call, stopAllRequests, onStop and onPause.
     */
    private AsyncTask<String, String, String> loadTask;
    /**
     * Optional "extra" object from the config; null when the config has none.
     */
    private JSONObject extra;

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Marks the pass as a preload so that only already-ready wrappers are prepared, and runs it
     * without a listener.
     */
    public void preloadAds(Context context) {
        DebugLog.dd(LOG_TAG, "Preloading ads...");
        adsPreloaded = true;
        loadAds(context, null);
    }

    /**
     * The listener is stored before any check, so later readiness callbacks from prepareAd report
     * to the most recent caller.
     */
    public void loadAds(Context context, LoadAdsListener loadAdsListener) {
        this.loadAdsListener = loadAdsListener;
        if (isInitialized()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(ADS_MANAGER_PREF, Context.MODE_PRIVATE);
            long lastTime = sharedPreferences.getLong(LAST_AD_SHOWN_KEY, 0);

            // Example: with the last ad shown 5 minutes ago and minDelay at 15 minutes, this
            // reports 101 and prepares nothing. A replay from tempLoadList bypasses the check.
            if (System.currentTimeMillis() - lastTime < minDelay && tempLoadList == null) {
                DebugLog.dd(LOG_TAG, "Min ad delay not reached.");
                if (loadAdsListener != null) loadAdsListener.onLoadResult(101);
            } else {
                adStarted = false;
                sequentialStarted = false;
                // Fresh lists on every pass, so callbacks still pending from an earlier pass no
                // longer find their ad in preparedAdsList and are ignored. The lists are
                // synchronized wrappers so chooseAd can lock readyAdsList.
                readyAdsList = Collections.synchronizedList(new ArrayList<BaseAd>());
                preparedAdsList = Collections.synchronizedList(new ArrayList<BaseAd>());
                sequentialAdsList = Collections.synchronizedList(new LinkedList<BaseAd>());

                List<BaseAd> list = tempLoadList != null ? tempLoadList : initSdksAdList;
                for (BaseAd ad : list) {
                    // Wrappers whose playback type does not pass the global filter are skipped.
                    if (ad.playbackType.filter(globalPlaybackType)) {
                        // With an external VAST player set, only VAST wrappers for which
                        // isEqualOrAll(CAST) holds are loaded, and each is handed the player.
                        if (externalVastPlayback != null) {
                            if (!(ad instanceof VastAdWrapper && ad.playbackType.isEqualOrAll(PlaybackType.CAST))) {
                                continue;
                            }
                            ((VastAdWrapper) ad).setExternalVastPlayback(externalVastPlayback);
                        }
                        if (!adsPreloaded || ad.ready) {
                            prepareAd(context, ad);
                        }
                    }
                }
                // Preload mode and the saved temp list apply to this one pass only.
                adsPreloaded = false;
                tempLoadList = null;
                DebugLog.dd(LOG_TAG, "Ads loading succeeded, waiting for ads to get ready...");
                // Reported right after requests are queued, before any ad is ready; readiness
                // arrives later through onAdRequestResult.
                if (loadAdsListener != null) loadAdsListener.onLoadResult(100);
            }
        } else {
            // Reached when initSdks was never called, since only initSdks creates initSdksAdList.
            if (loadAdsListener != null)
                loadAdsListener.onError("AdsManager data not valid. Did you call initSdks(Activity activity,InitSdksListener listener) in onCreate of your main activity?");
        }
    }

    /**
     * The player is kept in the field, so later plain loadAds calls, including replays from
     * onResume, keep using it.
     */
    public void loadAds(Context context, LoadAdsListener loadAdsListener, ExternalVastPlayback externalVastPlayback) {
        this.externalVastPlayback = externalVastPlayback;
        loadAds(context, loadAdsListener);
    }

    /**
     * Applies the player to the existing wrappers at once; a null argument leaves them unchanged.
     */
    public void setExternalVastPlayback(ExternalVastPlayback externalVastPlayback) {
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                if (externalVastPlayback != null && ad instanceof VastAdWrapper && ad.playbackType.isEqualOrAll(PlaybackType.CAST)) {
                    ((VastAdWrapper) ad).setExternalVastPlayback(externalVastPlayback);
                }
            }
        } else {
            DebugLog.ee(LOG_TAG, "Sdks list is null");
        }
    }

    public void setGlobalPlaybackType(PlaybackType globalPlaybackType) {
        this.globalPlaybackType = globalPlaybackType;
    }

    public PlaybackType getPlaybackType() {
        return globalPlaybackType;
    }

    public JSONObject getExtra() {
        return extra;
    }

    /**
     * True as soon as initSdks creates the list, even before the config arrives; a loadAds call in
     * that window iterates an empty list.
     */
    private boolean isInitialized() {
        return initSdksAdList != null;
    }

    public void initSdks(final Activity activity, final InitSdksListener initSdksListener) {
        DebugLog.dd(LOG_TAG, "Initiating sdks");
        this.initSdksListener = initSdksListener;
        // The list is replaced synchronously, so any earlier wrappers are dropped before the new
        // config is fetched.
        initSdksAdList = Collections.synchronizedList(new ArrayList<BaseAd>());

        // The system property "ads.config.url" can override the base URL; the app name is
        // URL-encoded and appended as the app parameter.
        String url = System.getProperty("ads.config.url", CONFIG_URL) + Uri.encode(DeviceInfo.getAppName(activity));
        // Sent as a fixed value with every config request.
        String versionCode = "18";
        url += "&versionCode=" + versionCode;

        // Called before loadCountryCode; the country parameter is left out when no code is
        // available.
        LocationHelper.getInstance(activity);
        String country = LocationHelper.loadCountryCode(activity);
        String api = Build.VERSION.SDK_INT + "";
        url += "&api=" + api;
        if (country != null) {
            url += "&country=" + country;
        }

        // A fetch still running is cancelled, and it reports through its own onCancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... urls) {
                DebugLog.dd(LOG_TAG, "Fetching ads config from server...");
                HttpURLConnection conn = null;
                try {
                    URL object = new URL(urls[0]);
                    conn = (HttpURLConnection) object.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-length", "0");
                    conn.setUseCaches(false);
                    conn.setAllowUserInteraction(false);
                    // Connect and read each time out after 3000 ms, and a timeout surfaces as an
                    // IOException, which ends in a null result.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.connect();
                    int status = conn.getResponseCode();

                    // Only status 200 or 201 has its body read; any other status falls through and
                    // returns null.
                    switch (status) {
                        case 200:
                        case 201:
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                // readLine strips line endings, so each line is rejoined with a
                                // newline.
                                sb.append(line + "\n");
                            }
                            br.close();
                            return sb.toString();
                    }

                } catch (MalformedURLException ex) {
                    DebugLog.ee(LOG_TAG, ex.getMessage());
                } catch (IOException ex) {
                    DebugLog.ee(LOG_TAG, ex.getMessage());
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ex) {
                            DebugLog.ee(LOG_TAG, ex.getMessage());
                        }
                    }
                }
                // Null tells onPostExecute that the fetch failed.
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                DebugLog.dd(LOG_TAG, "Load task cancelled");
                initSdksListener.onError("Fetching ads config cancelled.");
            }

            @Override
            protected void onPostExecute(String resp) {
                super.onPostExecute(resp);
                if (resp != null) {
                    DebugLog.dd(LOG_TAG, "Got ads configs:" + resp);
                    parseAndInitSdk(activity, resp);
                } else {
                    initSdksListener.onError("Error fetching ads config.");
                }
            }
        };

        DebugLog.dd(LOG_TAG, "Loading config from url:" + url);
        // The thread-pool executor lets the fetch run without waiting behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void playAd(PlayAdListener playAdListener) {
        if (!adStarted) {

            // chooseAd removes the chosen ad from the ready list, so it cannot be picked again in
            // this load.
            BaseAd playAd = chooseAd();

            if (playAd != null) {
                adStarted = true;
                DebugLog.dd(LOG_TAG, "Playing ad: " + playAd.network);
                playAd.playAd(playAdListener);
                // Runs after playback has started; every other wrapper stops requesting, and the
                // config fetch is cancelled too.
                stopAllRequests(playAd);
            } else {
                DebugLog.dd(LOG_TAG, "No ready ads for playing");
                playAdListener.onAdError("No ready ads for playing");
            }

        } else {
            DebugLog.dd(LOG_TAG, "Can't play, ad already started.");
            playAdListener.onAdError("Can't play, ad already started.");
        }
    }

    /**
     * Applies the config in order: delay, request mode, extra, then wrappers. Any exception ends
     * in a single onError carrying its message.
     */
    private void parseAndInitSdk(final Activity activity, String data) {
        DebugLog.dd(LOG_TAG, "Reading ad configs...");
        try {
            JSONObject object = new JSONObject(data);
            minDelay = object.optLong("minDelay");
            // Example: a missing or zero minDelay becomes 900000 ms.
            if (minDelay <= 0) minDelay = MIN_DELAY_DEFAULT;

            // Sequential is the default; any value other than the two known modes keeps it and
            // logs a warning.
            sequential = true;
            String reqMode = object.optString("requestMode");
            if (reqMode.equals(REQUEST_MODE_PARALLEL)) {
                DebugLog.dd(LOG_TAG, "Parallel mode activated");
                sequential = false;
            } else if (reqMode.equals(REQUEST_MODE_SEQUENTIAL)) {
                DebugLog.dd(LOG_TAG, "Sequential mode activated");
                sequential = true;
            } else {
                DebugLog.ww(LOG_TAG, "requestMode parameter missing, setting sequential");
            }

            extra = object.optJSONObject("extra");
            // Clears wrappers from a previous config so a repeated initSdks does not duplicate
            // them.
            initSdksAdList.clear();
            JSONArray array = object.optJSONArray("ads");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Unknown types and configs that fail to parse add nothing to the list.
                    create(activity, jsonObject);
                }
                // Sorted by BaseAd's natural order, which sets the order loadAds prepares in and
                // therefore the sequential request order.
                Collections.sort(initSdksAdList);
                boolean error = false;
                Iterator<BaseAd> iterator = initSdksAdList.iterator();
                while (iterator.hasNext()) {
                    final BaseAd ad = iterator.next();
                    // A wrapper whose SDK init throws is removed through the iterator and reported
                    // individually. After the loop, 300 is sent if none failed and 301 otherwise.
                    try {
                        ad.initSdk(activity);
                    } catch (BaseAd.AdException e) {
                        error = true;
                        String msg = "Error initiating " + ad.network + "sdk";
                        DebugLog.ee(LOG_TAG, msg, e);
                        iterator.remove();
                        initSdksListener.onError(msg);
                    }
                }
                if (!error) {
                    DebugLog.dd(LOG_TAG, "Sdks initialization completed successfully");
                    initSdksListener.onInitResult(300);
                } else {
                    DebugLog.ww(LOG_TAG, "Sdks initialization completed with errors");
                    initSdksListener.onInitResult(301);
                }

            } else {
                DebugLog.dd(LOG_TAG, "Ads array is null");
                initSdksListener.onError("Ads array is null");
            }
        } catch (Exception e) {
            DebugLog.dd(LOG_TAG, "Error reading config:" + e.getMessage());
            initSdksListener.onError(e.getMessage());
        }
    }

    /**
     * Pops the head of the queue and requests it; does nothing on an empty queue.
     */
    private void executeNext(Context context) {
        if (sequentialAdsList.size() > 0) {
            sequentialAdsList.remove(0).requestAd(context);
        }
    }

    /**
     * Maps the "type" field to a wrapper class; an unknown or missing type only logs.
     */
    public void create(Context context, JSONObject json) {
        String type = json.optString("type");
        switch (type) {

            case "vast": {
                DebugLog.dd(LOG_TAG, "Creating VAST wrapper");
                BaseAd wrapper = new VastAdWrapper(context);
                createWrapper(wrapper, json);
            }
            break;
            case "vungle": {
                DebugLog.dd(LOG_TAG, "Creating Vungle wrapper");
                BaseAd wrapper = new VungleAdWrapper(context);
                createWrapper(wrapper, json);
            }
            break;
            case "flurry": {
                DebugLog.dd(LOG_TAG, "Creating Flurry wrapper");
                FlurryInterstitialAdapter adapter = new FlurryInterstitialAdapter(context);
                createWrapper(adapter, json);
            }
            break;
            case "adcolony": {
                DebugLog.dd(LOG_TAG, "Creating AdColony wrapper");
                AdColonyAd2 adColonyAd2 = new AdColonyAd2(context);
                createWrapper(adColonyAd2, json);
            }
            break;
            case "inmobi": {
                DebugLog.dd(LOG_TAG, "Creating InMobi wrapper");
                BaseAd wrapper = new InMobiInterstitialAdapter(context);
                createWrapper(wrapper, json);
            }
            break;
            case "revmob": {
                DebugLog.dd(LOG_TAG, "Creating RevMob wrapper");
                BaseAd wrapper = new RevMobAd(context);
                createWrapper(wrapper, json);
            }
            break;
            case "vdopia": {
                DebugLog.dd(LOG_TAG, "Creating Vdopia wrapper");
                BaseAd wrapper = new VdopiaAdWrapper(context);
                createWrapper(wrapper, json);
            }
            break;
            case "millennial": {
                DebugLog.dd(LOG_TAG, "Creating MillennialMedia wrapper");
                BaseAd wrapper = new MillennialAd(context);
                createWrapper(wrapper, json);
            }
            break;
            default: {
                DebugLog.ee(LOG_TAG, "Unknown ad type");
            }
        }
    }

    /**
     * The wrapper joins initSdksAdList only when parseConfig accepts the JSON.
     */
    private void createWrapper(BaseAd baseAd, JSONObject json) {
        DebugLog.dd(LOG_TAG, json.optString("type").toUpperCase() + ": Loading ad params started...");
        if (!baseAd.parseConfig(json)) {
            DebugLog.dd(LOG_TAG, json.optString("type").toUpperCase() + ": Loading ad params FAILED.");
        } else {
            DebugLog.dd(LOG_TAG, json.optString("type").toUpperCase() + ": Loading ad params SUCCEEDED.");
            initSdksAdList.add(baseAd);
        }
    }

    /**
     * Each ad enters the pending list and the sequential queue. Parallel mode requests it at once,
     * while sequential mode lets the first call start the queue and later calls only enqueue.
     */
    private void prepareAd(final Context context, final BaseAd ad) {
        preparedAdsList.add(ad);
        sequentialAdsList.add(ad);

        ad.init(new AdReadyListener() {
            @Override
            public void onInitCompleted(boolean inited) {
                DebugLog.dd(LOG_TAG, "On init completed " + ad.network + ", result:" + inited);
                // Acts only if the ad is still pending, which filters duplicate callbacks and
                // callbacks from an earlier load whose lists were replaced.
                if (preparedAdsList.remove(ad))
                    if (inited) {
                        DebugLog.dd(LOG_TAG, ad.network + " ad ready. Adding to ready list.");
                        readyAdsList.add(ad);
                        // Sequential mode reports each ready ad by network name and does not
                        // request the next one. Parallel mode reports once, with an empty name,
                        // when the last pending ad finishes.
                        if (sequential) {
                            DebugLog.dd(LOG_TAG, "Ad ready.");
                            if (loadAdsListener != null)
                                loadAdsListener.onAdRequestResult(200, ad.network);
                        } else if (preparedAdsList.size() == 0) {
                            DebugLog.dd(LOG_TAG, "All ads ready.");
                            if (loadAdsListener != null) loadAdsListener.onAdRequestResult(200, "");
                        }
                    } else {
                        // On failure with nothing pending, 201 is sent if no ad is ready and 200
                        // otherwise. Example: queue A, B; A fails, so B is requested; B succeeds
                        // and 200 is sent for B.
                        if (preparedAdsList.size() == 0) {
                            if (readyAdsList.size() == 0) {
                                DebugLog.dd(LOG_TAG, "No ads available.");
                                if (loadAdsListener != null)
                                    loadAdsListener.onAdRequestResult(201, "");
                            } else {
                                DebugLog.dd(LOG_TAG, "All ads ready.");
                                if (loadAdsListener != null)
                                    loadAdsListener.onAdRequestResult(200, "");
                            }
                        } else if (sequential && !adStarted) {
                            executeNext(context);
                        }
                    }
            }
        });

        if (!sequential) {
            ad.requestAd(context);
        } else {
            if (!sequentialStarted) {
                sequentialStarted = true;
                executeNext(context);
            }
        }

    }

    /**
     * Selects an ad using the following rules:
     * - cumulative chance.
     *
     * @return ad
     */
    private BaseAd chooseAd() {
        // Null before the first loadAds, which yields no ad.
        if (readyAdsList != null) {
            synchronized (readyAdsList) {
                // Example: chances 0.5, 0.3 and 0.2 sum to 1.0. A random value of 0.6 gives seek
                // 0.6; the running sum is 0.5, which misses, then 0.8, which hits, so the second
                // ad is picked. An empty list returns null.
                Double cumulChance = 0D;
                for (int i = 0; i < readyAdsList.size(); ++i) {
                    Double chance = readyAdsList.get(i).chance;
                    cumulChance += chance;
                }
                DebugLog.dd(LOG_TAG, "Cumulative chance:" + cumulChance);
                Double val = Math.random();
                Double seek = val * cumulChance;
                Double sum = 0D;
                for (int i = 0; i < readyAdsList.size(); ++i) {
                    Double chance = readyAdsList.get(i).chance;
                    sum += chance;
                    if (seek <= sum) {
                        return readyAdsList.remove(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stops every configured wrapper except the one compared equal to exceptAd; a null argument
     * stops all of them.
     */
    public void stopAllRequests(BaseAd exceptAd) {
        DebugLog.dd(LOG_TAG, "Stop ad requests");
        if (loadTask != null) loadTask.cancel(true);
        if (initSdksAdList != null) {
            synchronized (initSdksAdList) {
                for (int i = 0; i < initSdksAdList.size(); i++) {
                    BaseAd ad = initSdksAdList.get(i);
                    if (ad != null) {
                        if (exceptAd != null && exceptAd.equals(ad)) {
                            continue;
                        }
                        ad.stopRequests();
                    }
                }
            }
        }
    }

    /**
     * Asks each configured wrapper's isReady rather than checking readyAdsList, so it also sees
     * ads made ready outside the current load.
     */
    public boolean isAdReady() {
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                if (ad.isReady()) {
                    return true;
                }
            }
            return false;
        } else {
            DebugLog.ee(LOG_TAG, "Sdks list is null");
            return false;
        }
    }

    /**
     * Each wrapper's exception is caught and logged, so one failing wrapper does not keep the
     * others from getting the lifecycle call.
     */
    public void onStart(Activity activity) {
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                try {
                    ad.onStart();
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onStart", e);
                }
            }
        }
    }

    public void onStop(Activity activity) {
        // Leaving the screen also abandons a config fetch in progress, which reports a
        // cancellation error.
        if (loadTask != null) loadTask.cancel(true);
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                try {
                    ad.onStop(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onStop", e);
                }
            }
        }
    }

    public void onResume(Activity activity) {
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                try {
                    ad.onResume(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onResume", e);
                }
            }
        }
        // Replays a load saved by onPause only when the same activity resumes, and only once,
        // because curActivityId is reset first.
        if (curActivityId == activity.hashCode() && tempLoadList != null && tempLoadList.size() > 0 && activity != null) {
            DebugLog.dd(LOG_TAG, "reading ads from temp list");
            curActivityId = 0;
            if (externalVastPlayback != null) {
                loadAds(activity, loadAdsListener, externalVastPlayback);
            } else {
                loadAds(activity, loadAdsListener);
            }
        }
    }

    public void onPause(Activity activity) {
        // Pausing cancels the config fetch; a pending fetch reports a cancellation error through
        // its listener.
        if (loadTask != null) loadTask.cancel(true);
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                try {
                    ad.onPause(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onPause", e);
                }
            }
        }
        // A load counts as interrupted when ads are still pending, none is playing, the activity
        // is not finishing and no wrapper is ready. The pending ads are copied so the next loadAds
        // can replace preparedAdsList freely.
        if (preparedAdsList != null
                && preparedAdsList.size() > 0
                && !adStarted
                && !activity.isFinishing()
                && !isAdReady()) {
            DebugLog.dd(LOG_TAG, "saving ads to temp list");
            tempLoadList = Collections.synchronizedList(new ArrayList<BaseAd>());
            for (BaseAd ad : preparedAdsList) {
                tempLoadList.add(ad);
            }
            curActivityId = activity.hashCode();
        }

    }

    public void onDestroy(Activity activity) {
        if (initSdksAdList != null) {
            for (BaseAd ad : initSdksAdList) {
                try {
                    ad.onDestroy(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onDestroy", e);
                }
            }
        }
    }

    /**
     * prepareAd passes one of these to each wrapper's init; true moves the ad to the ready list,
     * false lets the next ad be tried.
     */
    protected interface AdReadyListener {

        void onInitCompleted(boolean inited);

    }
}
