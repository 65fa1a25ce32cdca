/* Stand-in for the Cast Companion Library (cast.CastConfiguration): the cast manager's settings, made by its Builder. */
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastConfiguration {
    private final String applicationId;
    private boolean autoReconnect;
    private boolean captionManagement;
    private boolean debug;
    private boolean lockScreen;
    private boolean notification;
    private boolean wifiReconnection;
    private boolean castControllerImmersive;
    private boolean relaunchIfRunning;
    private Locale locale;
    private int nextPrevVisibilityPolicy;
    private final List<Integer> notificationActions = new ArrayList<>();
    private boolean liveStream;
    private double volumeStep = 0.05;

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() { return applicationId; }
    public boolean isLiveStream() { return liveStream; }
    public double getVolumeStep() { return volumeStep; }

    public static class Builder {
        private final CastConfiguration c;

        public Builder(String applicationId) {
            c = new CastConfiguration(applicationId);
        }

        public Builder enableAutoReconnect() { c.autoReconnect = true; return this; }
        public Builder enableCaptionManagement() { c.captionManagement = true; return this; }
        public Builder enableDebug() { c.debug = true; return this; }
        public Builder enableLockScreen() { c.lockScreen = true; return this; }
        public Builder enableNotification() { c.notification = true; return this; }
        public Builder enableWifiReconnection() { c.wifiReconnection = true; return this; }
        public Builder setCastControllerImmersive(boolean immersive) { c.castControllerImmersive = immersive; return this; }
        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) { c.relaunchIfRunning = relaunchIfRunning; c.locale = locale; return this; }
        public Builder setNextPrevVisibilityPolicy(int policy) { c.nextPrevVisibilityPolicy = policy; return this; }
        /**
         * Unlike the Cast Companion Library, this stub ignores showInCompactView and records only
         * the action itself.
         */
        public Builder addNotificationAction(int action, boolean showInCompactView) { c.notificationActions.add(action); return this; }
        /**
         * This stub returns the builder's own object, so later calls on the same builder still
         * change a configuration already built; the library's build makes a new configuration.
         */
        public CastConfiguration build() { return c; }
    }
}
