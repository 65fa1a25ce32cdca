/*
 * Holds the state and lifecycle shared by ad network adapters. After loadConfig fills the settings
 * from JSON, init resets the one-shot event flags and binds a Handler to the calling thread.
 * requestAd then runs the subclass's onRequest and a status-check loop that polls isReady until
 * the ad is available or the check budget runs out. Each trigger method posts its work to the main
 * thread, logs its event at most once per init cycle and forwards it to the current listeners.
 * Availability results go through AdResultRunnable, which stops further checks, and compareTo
 * orders ads by loadConfig's randomised priority, highest first.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

//Base class for ad networks sdk control.
public abstract class BaseAd implements Comparable {

    protected Context context;

    protected boolean active;
    /**
     * A random value derived from chance in loadConfig; compareTo puts higher values first.
     */
    protected float priority;
    public double chance;

    /**
     * Sets the wait before the fourth and later status checks, and caps the wait before the third
     * at 500.
     */
    protected int checkDelay;
    /**
     * The number of isReady polls allowed per request; the run after the last poll reports
     * unavailable.
     */
    protected int checkNumber;
    /**
     * Counts the checks done in the current request cycle and also selects the delay in
     * computeDelay.
     */
    protected int checkCount;

    public String adType;
    public String network;
    public String configId;

    public PlaybackType playbackType;

    protected AdsManager.AdReadyListener adListener;
    /**
     * Starts as a DefaultPlayAdListener and is replaced, possibly by null, in playAd; the playback
     * triggers null-check it.
     */
    protected PlayAdListener playAdListener;

    protected boolean initialized;
    protected boolean ready;

    private boolean enabled;
    /**
     * Once true, status checks and the availability and init-error triggers are ignored until init
     * clears it, while playback triggers still fire.
     */
    protected boolean requestsStopped;
    private boolean pending;
    private boolean availableSent;
    /**
     * Package-private together with requestSent because the request and result runnables read and
     * set them.
     */
    boolean resultSent;
    private boolean unavailableSent;
    boolean requestSent;
    private boolean startSent;
    private boolean closeSent;
    private boolean completeSent;
    private boolean clickSent;
    private boolean playbackErrorSent;
    private boolean initErrorSent;

    /**
     * Created in init, so it is null before init and the status checks run on the thread that
     * called init.
     */
    private Handler handler;

    public BaseAd(Context context) {
        this.context = context;
        this.playAdListener = new DefaultPlayAdListener();
    }

    // Logging

    protected final void log(String message) {
        // Requires configId from loadConfig, or toUpperCase throws NullPointerException.
        DebugLog.dd("AdsManager", configId.toUpperCase() + ": " + message);
    }

    //Requesting ads

    // Init request

    protected final void init(AdsManager.AdReadyListener listener) {
        log("initiating ad.");
        adListener = listener;
        // new Handler() binds to the current thread's Looper, so init must run on a thread that
        // has one.
        handler = new Handler();
        enabled = true;
        checkCount = 0;
        // Clearing these flags lets the same instance go through another request cycle after a
        // previous one delivered its result.
        requestsStopped = false;
        availableSent = false;
        unavailableSent = false;
        pending = false;
        resultSent = false;

        requestSent = false;
        startSent = false;
        closeSent = false;
        completeSent = false;
        initErrorSent = false;
        playbackErrorSent = false;
        clickSent = false;
    }

    protected void onRequest(Context c) {
    }

    // Request
    protected final void requestAd(Context c) {
        // The request event is sent later on the main thread, while onRequest runs synchronously
        // below on the caller's thread.
        postToMain(new AdRequestRunnable(this));
        log("starting ad request.");
        onRequest(c);
        // Reset before computeDelay so that the first check is posted with no delay; handler is
        // null unless init ran first.
        checkCount = 0;
        handler.postDelayed(checkRunnable, computeDelay());
    }

    // Repeatedly calls isReady() with growing delays until checkNumber checks are done
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop after stopRequests, whether that came from onPause or from a delivered
            // result.
            if (requestsStopped) {
                return;
            }
            // Example with checkNumber 3: three runs each increment checkCount and poll isReady,
            // and if none was ready the fourth run reports unavailable.
            if (checkCount < checkNumber) {
                checkCount++;
                log("Status check.");
                if (isReady()) {
                    triggerAdAvailable();
                } else {
                    if (checkRunnable != null) {
                        handler.postDelayed(checkRunnable, computeDelay());
                    }
                }
            } else {
                // Reached on the run after the last poll, or on the very first run when
                // checkNumber is 0, without calling isReady again.
                triggerAdUnavailable();
                log("Max checks reached.");
            }
        }
    };

    // Returns the delay for the current request cycle.
    private int computeDelay() {
        // Called after checkCount is incremented, so checkDelay 2000 gives waits of 0, 150, 500,
        // 2000, 2000 and so on, and checkDelay 300 gives 0, 150, 300, 300.
        switch (checkCount) {
            case 0:
                return 0;
            case 1:
                return 100 + 50;
            case 2:
                return Math.min(500, checkDelay);
            default:
                return checkDelay;
        }
    }

    // Handing ads over to publisher

    protected final void playAd(PlayAdListener l) {
        // Stored before the ready check so the playback triggers reach this listener, even when it
        // is null.
        this.playAdListener = l;
        if (isReady()) {
            // The last-shown time is committed before showing; with a null listener the time is
            // still recorded but nothing is shown.
            context.getSharedPreferences(AdsManager.ADS_MANAGER_PREF, Context.MODE_PRIVATE).edit().putLong(AdsManager.LAST_AD_SHOWN_KEY, System.currentTimeMillis()).commit();
            if (l != null) {
                showAd(l);
            }
        } else {
            String msg = "Can\'t play " + configId.toUpperCase() + " ad, player is null or ad not ready.";
            if (l != null) {
                l.onAdError(msg);
            }
            DebugLog.ee("AdsManager", msg);
        }
    }

    // Others

    protected void onStart() {
    }

    protected void onStop(Activity activity) {
    }

    protected void onResume(Activity activity) {

    }

    protected void onPause(Activity activity) {
        log("onPause");
        // Stopping here lasts until the next init, and AdColonyAd2 keeps it by calling super.
        stopRequests();
    }

    protected void onDestroy(Activity activity) {

    }

    protected void stopRequests() {
        if (requestsStopped) {
            return;
        }
        log("Stop requests.");
        // removeCallbacks drops only pending posts of checkRunnable; the flag below also blocks a
        // run that is already queued elsewhere.
        if ((handler != null) && (checkRunnable != null)) {
            handler.removeCallbacks(checkRunnable);
        }
        this.requestsStopped = true;
    }

    // Defines what to show
    protected abstract void showAd(PlayAdListener playAdListener);

    protected abstract void initSdk(Activity activity) throws AdException;

    // Checks ad availability
    protected abstract boolean isReady();

    // Parse config
    protected abstract boolean parseConfig(JSONObject config);

    // Working with config

    /**
     * Loads, parses and applies configuration.
     */
    protected final boolean loadConfig(JSONObject config, String defaultNetwork, String defaultType) {
        try {
            // Settings read before a missing value stay assigned even when this method returns
            // false.
            checkNumber = JsonConfigReader.getInt(config, "checkNumber", 0, 5);
            checkDelay = JsonConfigReader.getInt(config, "checkDelay", 1, 2000);
            final boolean active;
            active = config.optBoolean("active");
            this.active = JsonConfigReader.requireValue(active, active, null,
                    "active", "AdsManager");
            chance = JsonConfigReader.getDouble(config, "chance", "AdsManager");
            network = JsonConfigReader.getString(config, "network", defaultNetwork);
            configId = JsonConfigReader.getString(config, "configId", defaultNetwork);
            adType = JsonConfigReader.getString(config, "type", defaultType);
            String pt = JsonConfigReader.getString(config, "playbackType", "all");
            // Unknown strings fall back to ALL, the same as the default "all".
            switch (pt) {
                case "regular":
                    playbackType = PlaybackType.REGULAR;
                    break;
                case "cast":
                    playbackType = PlaybackType.CAST;
                    break;
                case "all":
                    playbackType = PlaybackType.ALL;
                    break;
                default:
                    playbackType = PlaybackType.ALL;
            }
        } catch (JsonConfigReader.MissingConfigException e) {
            return false;
        }
        // Math.random is in [0, 1), so priority falls in [0, chance × 1000); chance 0.5 gives up
        // to 500. A missing value returns before this line, so priority keeps its old value.
        priority = (float) (Math.random() * chance) * 1000.0F;
        return true;
    }

    // Comparable interface methods
    @Override
    public int compareTo(Object o) {
        // Sorts higher priority first.
        return Float.compare(((BaseAd) o).priority, priority);
    }

    /**
     * An inner, non-static class, so it can only be created with an enclosing BaseAd instance, as
     * in a subclass's instance method.
     */
    final class AdException extends Exception {
        public AdException(String msg) {
            super(msg);
        }
    }

    // Triggering events

    protected final void triggerAdAvailable() {
        // The nested post means the event is logged on one main-thread turn and the listener is
        // called on a later one.
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Ignored once requests are stopped, so a late availability signal after a
                // delivered result or onPause has no effect.
                if (requestsStopped)
                    return;
                if (!availableSent) {
                    new EventLogger().sendEvent(204, adType, configId, network, context);
                    log("Triggered AD_AVAILABLE.");
                    availableSent = true;
                    postToMain(new AdResultRunnable(BaseAd.this, true));
                } else {
                    log("Attempt to send triggerAdAvailable multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdUnavailable() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (requestsStopped)
                    return;
                // Both the check loop and a subclass can call this; only the first call in a cycle
                // gets through.
                if (!unavailableSent) {
                    new EventLogger().sendEvent(203, adType, configId, network, context);
                    log("Triggered AD_UNAVAILABLE.");
                    unavailableSent = true;
                    postToMain(new AdResultRunnable(BaseAd.this, false));
                } else {
                    log("Attempt to send triggerAdUnavailable multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdStart() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Playback triggers skip the requestsStopped check, because the result runnable
                // stops requests before any ad is shown.
                if (!startSent) {
                    new EventLogger().sendEvent(201, adType, configId, network, context);
                    if (playAdListener != null) {
                        playAdListener.onStart();
                    }
                    startSent = true;
                    log("Triggered AD_START.");
                } else {
                    log("Attempt to send triggerAdStart multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdClose() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Close sends no logged event and only notifies the listener.
                if (!closeSent) {
                    if (playAdListener != null) {
                        playAdListener.onAdClose();
                    }
                    closeSent = true;
                    log("Triggered AD_CLOSE.");
                } else {
                    log("Attempt to send triggerAdClose multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdComplete() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!completeSent) {
                    new EventLogger().sendEvent(202, adType, configId, network, context);
                    if (playAdListener != null) {
                        playAdListener.onAdComplete();
                    }
                    completeSent = true;
                    log("Triggered AD_COMPLETE.");
                } else {
                    log("Attempt to send triggerAdComplete multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdClick() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!clickSent) {
                    new EventLogger().sendEvent(304, adType, configId, network, context);
                    if (playAdListener != null) {
                        playAdListener.onAdClick();
                    }
                    clickSent = true;
                    log("Triggered AD_CLICK.");
                } else {
                    log("Attempt to send triggerAdClick multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdPlaybackError(final String errorMessage) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!playbackErrorSent) {
                    if (playAdListener != null) {
                        playAdListener.onAdError(errorMessage);
                    }
                    playbackErrorSent = true;
                    log("Triggered AD_PLAYBACK_ERROR.");
                } else {
                    log("Attempt to send triggerAdPlaybackError multiple times rejected.");
                }
            }
        });
    }

    protected final void triggerAdInitError(final String errorMessage, final boolean networkError) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (requestsStopped)
                    return;
                if (!initErrorSent) {
                    // A null message is logged as an empty string.
                    String msg = (errorMessage == null) ? "" : errorMessage;
                    // The networkError flag selects which of the two event codes is sent.
                    if (networkError) {
                        new EventLogger().sendEvent(308, adType, configId, network, context);
                    } else {
                        new EventLogger().sendEvent(307, adType, configId, network, context);
                    }
                    initErrorSent = true;
                    log("Triggered AD_ERROR. Message: " + msg);
                    // An init error counts as an unavailable result, so it also stops the status
                    // checks.
                    postToMain(new AdResultRunnable(BaseAd.this, false));
                } else {
                    log("Attempt to send triggerAdInitError multiple times rejected.");
                }
            }
        });
    }

    private static void postToMain(Runnable r) {
        // Posts run in order on the main thread's queue, and they are deferred even when this is
        // called from the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(r);
    }
}
