/*
 * Fetches a VAST ad over HTTP, plays it through a VASTPlayer and reports each stage to BaseAd's
 * trigger methods. The config supplies the tag template and retry settings. initSdk captures the
 * WebView user agent and the screen metrics. onRequest gets the advertising id, either from
 * ConfigPrefs or by fetching it, then builds the tag URL and calls requestVast. requestVast
 * downloads the response on a background thread and hands the text to a new player, whose listener
 * marks readiness, retries error 5 up to maxRetries times and maps the other errors.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.nexage.sourcekit.vast.VASTPlayer;
import org.nexage.sourcekit.vast.VASTPlayerListener;

public final class VastAdWrapper extends BaseAd {


    /**
     * Static, so only the first instance in the process to run initSdk starts the IP location
     * lookup.
     */
    private static boolean ipLocationFetched;
    protected String vastTag;
    private String tagTemplate;
    private AsyncTask<String, Void, String> requestTask;
    private VASTPlayer vastPlayer;
    private DisplayMetrics displayMetrics;
    /**
     * Handed to the player as a string, as the fourth entry of networkInfo.
     */
    private int skipTime;
    private String userAgent;
    boolean playerReady;

    /**
     * maxRetries, retryDelay and retryCount drive the error-5 retry loop in requestVast.
     * retryDelay is the delay in milliseconds given to Handler.postDelayed.
     */
    int maxRetries;
    int retryDelay;
    int retryCount;
    private ExternalVastPlayback externalPlayback;

    protected VastAdWrapper(Context context) {
        super(context);
        ready = true;
    }

    protected final void setExternalVastPlayback(ExternalVastPlayback externalPlayback) {
        this.externalPlayback = externalPlayback;
        // If a player already exists it gets the new playback at once. Otherwise the stored value
        // is passed in when requestVast builds the next player.
        if(vastPlayer != null) {
            vastPlayer.setExternalVastPlayback(externalPlayback);
            log("External vast playback set for vast player");
        }
    }

    @Override
    protected final boolean parseConfig(JSONObject config) {

        boolean res = false;
        // res stays false if loadConfig rejects the config or if any read below throws
        // MissingConfigException.
        if(loadConfig(config, "unknown", "vast")) {

            try {
                tagTemplate = JsonConfigReader.getString(config, "tag", null);
                maxRetries = JsonConfigReader.getInt(config, "retryNumber", 0, 5);
                retryDelay = JsonConfigReader.getInt(config, "retryDelay", 1, 500);
                skipTime = JsonConfigReader.getInt(config, "skipTime", 1, 0);
                // When playbackType is anything other than ALL, it is appended to adType, so the
                // reported adType also names the playback kind.
                if (this.playbackType != PlaybackType.ALL) {
                    this.adType += this.playbackType;
                }
                res = true;
            } catch (JsonConfigReader.MissingConfigException e) {

            }

        }

        return res;
    }

    @Override
    protected final void initSdk(final Activity activity) {

        if(!ipLocationFetched) {
            ipLocationFetched = true;
            LocationHelper.getInstance(activity).fetchIpLocation();
        }


        // A WebView has to be created on the UI thread, so the user agent is read there. This runs
        // asynchronously, and until it has run userAgent stays null, both in prepareTag and in
        // fetchVast, which then sends no User-Agent header.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                WebView webView = new WebView(activity);
                userAgent = webView.getSettings().getUserAgentString();
            }
        });


        initialized = true;
        // The screen metrics are captured once here and later passed to AdUrlBuilder each time a
        // tag is built.
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    }

    @Override
    protected final void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    protected final void onPause(Activity activity) {
        super.onPause(activity);
    }

    @Override
    protected final void onRequest(Context context) {

        // Each new request starts the retry count over from zero.
        retryCount = 0;
        // Status 100 means the tag is ready and the download starts. Any other value, 101 in this
        // class, clears playerReady and reports an init error with the flag true.
        final IntCallback callback = new IntCallback() {

            @Override
            public final void onValue(int statusCode) {

                if(statusCode == 100) {
                    requestVast();
                } else {
                    DebugLog.ee("AdsManager", "Failed setting tag");
                    playerReady = false;
                    triggerAdInitError("Failed setting tag", true);
                }

            }

        };

        // With no template or no context no URL can be built, so the request fails at once with
        // 101.
        if(tagTemplate == null || tagTemplate.isEmpty() || this.context == null) {
            callback.onValue(101);
        } else if (ConfigPrefs.getAdId(this.context) == null) {

            // With no stored ad id, the id is fetched, and both it and the limit-ad-tracking flag
            // are saved to ConfigPrefs before the tag is built. If the fetch yields null info or a
            // null id, the callback is never invoked and nothing further happens for this request.
            DeviceInfo.fetchAdvertisingId(this.context, new DeviceInfo.AdIdCallback() {
                @Override
                public final void onAdvertisingIdReady(AdvertisingIdClient.Info adInfo) {

                    if (adInfo != null && adInfo.getId() != null) {

                        boolean dnT = adInfo.isLimitAdTrackingEnabled();
                        ConfigPrefs.setDoNotTrack(VastAdWrapper.this.context, dnT);
                        String adId = adInfo.getId();
                        ConfigPrefs.setAdId(VastAdWrapper.this.context, adId);
                        prepareTag(callback, dnT, adId);

                    }

                }
            });
        } else {
            // Later requests reuse the stored id and the stored tracking flag.
            boolean dnT = ConfigPrefs.isDoNotTrack(this.context);
            prepareTag(callback, dnT, ConfigPrefs.getAdId(this.context));
        }


    }

    /**
     * Sets vastTag to the full request URL built from the configured tag and device data. Any
     * exception while building reports 101.
     */
    private void prepareTag(IntCallback callback, boolean dnT, String adId) {

        try {
            vastTag = AdUrlBuilder.buildUrl(tagTemplate, this.context, dnT, adId ,this.userAgent, displayMetrics);
            DebugLog.dd("AdsManager", "Tag prepared:" + vastTag);
            callback.onValue(100);
        } catch (Exception e) {
            DebugLog.dd("AdsManager","Tag preparation failed");
            DebugLog.dd("AdsManager", e.getMessage());
            callback.onValue(101);
        }

    }

    /**
     * Downloads the response for vastTag on the thread pool, then builds a fresh VASTPlayer from
     * it in onPostExecute on the UI thread. It is called from onRequest's callback and again by
     * each retry.
     */
    protected final void requestVast() {

        DebugLog.dd("AdsManager", "Vast request");

        if (vastTag != null) {

            // Cancelling the earlier task stops an older download from building a player after a
            // newer one has started, because a cancelled AsyncTask skips onPostExecute.
            if(requestTask != null)
                requestTask.cancel(true);
            requestTask = new AsyncTask<String, Void, String>() {

                @Override
                protected final String doInBackground(String... tags) {
                    return fetchVast(tags);
                }

                @Override
                protected final void onPostExecute(String result) {

                    // networkInfo carries configId, network, adType and skipTime, in that order.
                    String[] networkInfo = new String[] {configId, network, adType, Integer.toString(skipTime)};
                    // Every finished download replaces vastPlayer. This happens even when
                    // fetchVast returned an empty string after a failure, and that empty text is
                    // still passed to loadVideoWithData.
                    vastPlayer = new VASTPlayer(context, new VASTPlayerListener() {

                        @Override
                        public final void vastReady() {
                            playerReady = true;
                            triggerAdAvailable();
                        }

                        @Override
                        public final void vastError(int error) {
                            log("vast error received:"+ error);
                            // error 5 is retried, error 1 is reported as non-fatal
                            if(error == 5){

                                // retryCount is compared before it is incremented. With maxRetries
                                // 2, errors seen at counts 0 and 1 schedule retries, and the third
                                // error, at count 2, reports the ad unavailable.
                                if(retryCount++ < maxRetries) {
                                    // new Handler() binds to the looper of the current thread, so
                                    // the retry runs on the thread that delivered vastError.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {

                                            // The retry is skipped if an ad became ready in the
                                            // meantime or stopRequests was called.
                                            if(!isReady() && !requestsStopped) {
                                                DebugLog.dd("AdsManager", "VAST " + configId + " retry:" + retryCount);
                                                requestVast();
                                            }

                                        }
                                    }, retryDelay);


                                } else {
                                    log("retries requests reached max");
                                    triggerAdUnavailable();
                                }

                            } else if (error == 1) {
                                triggerAdInitError(String.valueOf(error), false);

                            } else {
                                triggerAdInitError(String.valueOf(error), true);

                            }
                        }

                        @Override
                        public final void vastClick() {
                            triggerAdClick();
                        }

                        @Override
                        public final void vastComplete() {
                            triggerAdComplete();
                        }

                        @Override
                        public final void vastDismiss() {
                            triggerAdClose();
                        }


                    }, externalPlayback, null, networkInfo);


                    vastPlayer.loadVideoWithData(result);

                }

                // Returns the body with each line ending in CRLF, or an empty string on any
                // failure. A non-200 status is turned into an IOException and logged. If reading
                // fails partway, the lines read so far are still returned. Only tags[0] is
                // requested.
                private String fetchVast(String... tags) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        HttpClient client = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet(tags[0]);
                        if(userAgent != null)
                            httpGet.setHeader("User-Agent", userAgent);
                        HttpResponse response = client.execute(httpGet);

                        StatusLine statusLine = response.getStatusLine();
                        InputStream stream;
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        // A gzip Content-Encoding is unwrapped with GZIPInputStream so that the
                        // body can be read as text lines.
                        if (contentEncoding != null
                                && contentEncoding.getValue()
                                .equalsIgnoreCase("gzip")) {
                            stream = new GZIPInputStream(response.getEntity().getContent());
                        } else {
                            stream = response.getEntity().getContent();
                        }
                        int statusCode = statusLine.getStatusCode();
                        if (statusCode == 200) {
                            // The body is decoded as UTF-8 whatever charset the response declares.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line + "\r\n");
                            }
                            reader.close();
                        } else {
                            // The stream is closed before throwing, because the catch below does
                            // not close it.
                            stream.close();
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                    } catch (Exception exc) {
                        log("Request failed:" + exc.getMessage());
                    }
                    return builder.toString();
                }

            };
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vastTag);
        } else {
            // With no tag nothing is downloaded; playerReady is cleared and the request ends in an
            // init error.
            DebugLog.ee("AdsManager", "Can't request ad, tag is null");
            playerReady = false;
            triggerAdInitError("Can't request ad, tag is null", true);

        }

    }

    @Override
    protected final void showAd(PlayAdListener listener) {

        // Callers should check isReady first, since play is called on vastPlayer with no null
        // check.
        triggerAdStart();
        vastPlayer.play();

    }

    @Override
    protected final boolean isReady() {
        // playerReady is set only by vastReady, so a player that is still loading does not count as
        // ready.
        return vastPlayer != null && playerReady;
    }

    @Override
    protected final void stopRequests() {
        super.stopRequests();
        if(requestTask != null)
            requestTask.cancel(true);
        // Pushing retryCount past maxRetries makes any later error 5 go straight to
        // triggerAdUnavailable instead of scheduling another retry.
        retryCount = maxRetries+1;
    }

}
