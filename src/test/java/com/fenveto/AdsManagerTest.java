/*
 * Tests AdsManager's init, load and play flow against an HttpServer started on a free local port
 * before each test. The server answers "/vast" with a fixed VAST 2.0 document, or with an empty
 * body while emptyVasts is positive, and every other path with the config JSON the test built. It
 * records each raw query so tests can check the URLs the manager built. init() sets that config
 * and waits for the "init 300" callback, and only then do loadAds and playAd run. All listeners
 * append short strings to the shared events list, which await() polls while it drives the main
 * looper.
 */
package com.fenveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** AdsManager's mediation with the config, and a VAST tag, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * Bound to port 0 so the OS picks a free port; tests read it back with getAddress().getPort()
     * to build the tag URLs.
     */
    private HttpServer server;
    /**
     * JSON body served for any path but "/vast"; init() must assign it before initSdks, since the
     * server reads it only when the request arrives.
     */
    private String config;
    /**
     * Raw query of the latest "/vast" request, overwritten by each one and null until the first.
     */
    private String vastQuery;
    /**
     * Raw query of the latest config request; appNameIsUrlEncoded checks the encoded app name in
     * it.
     */
    private String configQuery;
    /**
     * Number of upcoming "/vast" requests that get an empty body; for example 1 blanks only the
     * next request and serves the full VAST after it.
     */
    private int emptyVasts;
    /**
     * Callback log shared by every listener, in arrival order, as strings like "load 100" or
     * "request 200 vungle".
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    /**
     * Spliced into every ad() entry right after the chance, hence the leading comma; the default
     * gives 2 checks 20 ms apart, and the VAST tests replace it before calling init().
     */
    private String checks = ",\"checkNumber\":2,\"checkDelay\":20";

    @Before
    public void setUp() throws Exception {
        // Backlog 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path alone decides which query is recorded and which body is sent.
            boolean vast = exchange.getRequestURI().getPath().equals("/vast");
            if (vast) vastQuery = exchange.getRequestURI().getRawQuery();
            else configQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = (vast ? "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear>"
                    + "<VideoClicks><ClickThrough>http://127.0.0.1/info</ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile type=\"video/mp4\">http://127.0.0.1/ad.mp4</MediaFile></MediaFiles>"
                    + "</Linear></Creative></Creatives></InLine></Ad></VAST>" : config).getBytes("UTF-8");
            // Post-decrement: the current count is compared and then lowered, and non-VAST
            // requests short-circuit before it, so only "/vast" requests use up the count.
            if (vast && emptyVasts-- > 0) body = new byte[0];
            // For the empty body, length 0 makes HttpServer use chunked encoding, and close() ends
            // that stream with no bytes written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing finishes the exchange; without it the client would keep waiting for the end
            // of the response.
            exchange.close();
        });
        server.start();
        // setup() runs create, start and resume, so the activity is resumed before the SDKs are
        // given it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The URL ends in "?app=" so the app name is appended as the query value; it must be set
        // before initialization reads it.
        System.setProperty("ads.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/config?app=");
        C.initialize(activity, true);
    }

    @After
    public void tearDown() {
        // Cleared so a later test class does not inherit this server's address.
        System.clearProperty("ads.config.url");
        server.stop(0);
    }

    /**
     * Builds one ad entry; for example ad("vungle", 1, "") gives
     * {"type":"vungle","active":true,"chance":1.0,"checkNumber":2,"checkDelay":20,"appId":"a","zoneId":"z"},
     * since a double prints as 1.0; a non-empty extra must start with a comma.
     */
    private String ad(String type, double chance, String extra) {
        return "{\"type\":\"" + type + "\",\"active\":true,\"chance\":" + chance
                + checks + ",\"appId\":\"a\",\"zoneId\":\"z\"" + extra + "}";
    }

    /**
     * Config always has minDelay 60000 ms, which is what makes the second load in the parallel
     * test report 101.
     */
    private void init(String mode, String... ads) throws Exception {
        config = "{\"minDelay\":60000,\"requestMode\":\"" + mode + "\",\"ads\":[" + String.join(",", ads) + "]}";
        AdsManager.getInstance().initSdks(activity, new InitSdksListener() {
            public void onInitResult(int result) { events.add("init " + result); }
            public void onError(String error) { events.add("init error " + error); }
        });
        // Matches any "init 300" already in events, so a test that calls init() twice clears
        // events first.
        await(() -> events.contains("init 300"));
    }

    // loadAds(.., null): AdsManager keeps the external playback of an earlier load, and the VAST
    // test sets one.
    private LoadAdsListener loadListener() {
        return new LoadAdsListener() {
            public void onLoadResult(int result) { events.add("load " + result); }
            // A network name that is empty shows as a trailing space, which is why the tests wait
            // for "request 200 " with the space.
            public void onAdRequestResult(int result, String network) { events.add("request " + result + " " + network); }
            public void onError(String error) { events.add("load error " + error); }
        };
    }

    private PlayAdListener playListener() {
        return new PlayAdListener() {
            public void onStart() { events.add("start"); }
            public void onAdClick() { events.add("click"); }
            public void onAdComplete() { events.add("complete"); }
            public void onAdClose() { events.add("close"); }
            public void onAdError(String error) { events.add("play error " + error); }
        };
    }

    /**
     * Up to 500 rounds, each moving the main looper clock 20 ms and sleeping 10 ms of real time so
     * background fetches can progress: at most 10 s of looper time and about 5 s of real time.
     * Then it asserts the condition, with the events as the failure message.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(events.toString(), condition.call());
    }

    @Test
    public void parallelModePlaysAReadyAdByChanceThenHoldsTheNextOneForMinDelay() throws Exception {
        init("parallel", ad("adcolony", 0, ""), ad("vungle", 1, ""), ad("flurry", 1, ""));
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        // 200 only once every ad has answered; flurry never has one.
        await(() -> events.contains("request 200 "));
        // Index 0 is init's "init 300", so the load result has to be the first callback after it.
        assertEquals("load 100", events.get(1));

        AdsManager.getInstance().playAd(playListener());
        await(() -> events.contains("close"));
        assertTrue(events.contains("complete"));
        // chance 0 is never picked while another ad is ready
        assertTrue(ShadowLog.getLogsForTag("AdsManager").stream().anyMatch(l -> l.msg.equals("Playing ad: vungle")));

        // Issued right after the ad closed, well inside the 60000 ms minDelay, so the load is held
        // and reports 101 at once.
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        assertEquals("load 101", events.get(events.size() - 1));
    }

    @Test
    public void sequentialModeRequestsByPriorityAndReportsWhenNoAdIsReady() throws Exception {
        // requests go out highest priority first: chance 1 ranks above chance 0 (a rare tie keeps config order)
        init("sequential", ad("vungle", 1, ""), ad("adcolony", 0, ""));
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        await(() -> events.contains("request 200 vungle"));

        // Without clearing, the second init() would see the first "init 300" and not wait for the
        // new one.
        events.clear();
        // Neither ad in this config ever becomes ready, so the load ends with the 201 request
        // result.
        init("sequential", ad("flurry", 1, ""), ad("revmob", 1, ""));
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        await(() -> events.contains("request 201 "));
    }

    @Test
    public void vastAdIsFetchedWithItsMacrosFilledAndPlaysThroughTheExternalPlayback() throws Exception {
        int port = server.getAddress().getPort();
        checks = ",\"checkNumber\":10,\"checkDelay\":500"; // the fetch runs in real time
        // The tag carries [WIDTH] and [APP_BUNDLE_ID]; the assertion on vastQuery shows they are
        // replaced by digits and the package name.
        init("parallel", ad("vast", 1, ",\"playbackType\":\"cast\",\"tag\":\"http://127.0.0.1:" + port + "/vast?w=[WIDTH]&b=[APP_BUNDLE_ID]\""));
        final List<String> played = new ArrayList<>();
        // Records the media and click URLs, then reports completion at once, so playback ends with
        // no real player.
        ExternalVastPlayback tv = (mediaUrl, clickUrl, listener) -> {
            played.add(mediaUrl + " " + clickUrl);
            listener.onVastComplete();
        };
        AdsManager.getInstance().loadAds(activity, loadListener(), tv);
        await(() -> events.contains("request 200 "));
        assertTrue(vastQuery, vastQuery.matches("w=\\d+&b=" + activity.getPackageName()));

        AdsManager.getInstance().playAd(playListener());
        await(() -> events.contains("close"));
        assertEquals("[http://127.0.0.1/ad.mp4 http://127.0.0.1/info]", played.toString());
        assertTrue(events.toString(), events.contains("start") && events.contains("complete"));
    }

    @Test
    public void playingAnAdStopsTheRequestsOfTheAdsStillPending() throws Exception {
        // Vungle becomes ready quickly, while flurry with chance 0 is still running its checks
        // when play starts.
        init("parallel", ad("vungle", 1, ""), ad("flurry", 0, ""));
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        shadowOf(Looper.getMainLooper()).idle(); // vungle is ready, flurry still checks
        AdsManager.getInstance().playAd(playListener());
        await(() -> events.contains("close"));
        // One more second of looper time covers flurry's remaining 2 checks of 20 ms; a 201 here
        // would mean its requests went on after playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(events.toString(), events.contains("request 201 "));
    }

    @Test
    public void sdksInitWhenTheAppDeclaresNoMetaData() throws Exception {
        // Sets the application's metaData to null, so initialization must cope with no meta-data
        // at all.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        init("parallel", ad("vungle", 1, ""));
    }

    @Test
    public void appNameIsUrlEncodedInTheConfigAndVastUrls() throws Exception {
        // A name with a space and an ampersand: the config query encodes it as
        // "Cast%20%26%20Play", while the VAST macro is filled form-style as "Cast+%26+Play".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.fenveto.appname", "Cast & Play");
        int port = server.getAddress().getPort();
        checks = ",\"checkNumber\":10,\"checkDelay\":500"; // the fetch runs in real time
        init("parallel", ad("vast", 1, ",\"tag\":\"http://127.0.0.1:" + port + "/vast?n=[URL_ENCODED_APP_NAME]\""));
        assertTrue(configQuery, configQuery.startsWith("app=Cast%20%26%20Play&"));
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        await(() -> events.contains("request 200 "));
        assertEquals("n=Cast+%26+Play", vastQuery);
    }

    @Test
    public void aVastRequestAfterAFailedOneBuildsItsUrlAgainFromTheTag() throws Exception {
        int port = server.getAddress().getPort();
        checks = ",\"checkNumber\":10,\"checkDelay\":500";
        // retryNumber 0 makes the first load give up after the single empty VAST response
        // (emptyVasts = 1), so the second load starts a fresh request.
        init("parallel", ad("vast", 1, ",\"retryNumber\":0,\"tag\":\"http://127.0.0.1:" + port + "/vast?c=[CACHEBUSTER]\""));
        emptyVasts = 1;
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        await(() -> events.contains("request 201 "));
        String first = vastQuery;
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        await(() -> events.contains("request 200 "));
        // [CACHEBUSTER] is filled anew on each build, so a different query shows the URL came from
        // the tag again and did not reuse the first one.
        assertNotEquals(first, vastQuery);
    }

    @Test
    public void vungleReportsEachCallbackOnceWhenRequestedAgain() throws Exception {
        init("parallel", ad("vungle", 1, ""));
        AdsManager.getInstance().onDestroy(activity); // the SDK drops the listeners of earlier tests' wrappers
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        shadowOf(Looper.getMainLooper()).idle();
        AdsManager.getInstance().loadAds(activity, loadListener(), null);
        shadowOf(Looper.getMainLooper()).idle();
        AdsManager.getInstance().playAd(playListener());
        await(() -> events.contains("close"));
        // A wrapper whose listener is still attached to the SDK would log the "multiple times
        // rejected." message.
        assertFalse(ShadowLog.getLogsForTag("AdsManager").stream().anyMatch(l -> l.msg.endsWith("multiple times rejected.")));
    }
}
