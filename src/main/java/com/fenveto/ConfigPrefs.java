/*
 * Stores and reads configuration values in two shared preference files, "CONFIG_PREFS" and
 * "PERMANENT_CONFIG_PREFS", each value under a short fixed key. Each setter opens its file and
 * commits synchronously, so the value is on disk when the call returns. Each getter supplies a
 * default when its key is absent. A getter sees a value only when it uses the same file and key as
 * the setter, as the pairs for "adid", "dnt", "wui" and "uwui" do.
 */
package com.fenveto;

import android.content.Context;

public final class ConfigPrefs {

    protected static void setMdaCount(Context context, int count) {
        // "mda" goes to CONFIG_PREFS, not the permanent file where the interval and id values
        // live.
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putInt("mda", count).commit();
    }

    protected static void setWifiUpdateInterval(Context context, long interval) {
        // Read back by getWifiUpdateInterval from the same file and key.
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putLong("wui", interval).commit();
    }

    protected static void setUnwifiUpdateInterval(Context context, long interval) {
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putLong("uwui", interval).commit();
    }

    protected static void setInstallTime(Context context, long time) {
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putLong("iwt", time).commit();
    }

    protected static void setMaxDownloadBytes(Context context, long bytes) {
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putLong("mdl", bytes).commit();
    }

    protected static void setAdId(Context context, String id) {
        // Read back by getAdId, which returns null when this was never called.
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putString("adid", id).commit();
    }

    protected static void setDoNotTrack(Context context, boolean doNotTrack) {
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putBoolean("dnt", doNotTrack).commit();
    }

    protected static void setCampaignCap(Context context, float campaignCap) {
        // The float keys from "cc" through "rap" all go to CONFIG_PREFS and are stored as given,
        // with no range check.
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("cc", campaignCap).commit();
    }

    protected static void setVideoViewValue(Context context, float videoView) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("cvv", videoView).commit();
    }

    protected static void setViewed25(Context context, float viewed25) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("v25", viewed25).commit();
    }

    protected static void setViewed50(Context context, float viewed50) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("v50", viewed50).commit();
    }

    protected static void setViewed75(Context context, float viewed75) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("v75", viewed75).commit();
    }

    protected static void setViewed100(Context context, float viewed100) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("v100", viewed100).commit();
    }

    protected static void setClickInBanner(Context context, float clicksInBanner) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("cib", clicksInBanner).commit();
    }

    protected static void setClickInAd(Context context, float clickInAd) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("cia", clickInAd).commit();
    }

    protected static void setPlayAdChance(Context context, float playAdChance) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("pac", playAdChance).commit();
    }

    protected static void setRewardAdPercent(Context context, float rewardAdPercent) {
        context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).edit().putFloat("rap", rewardAdPercent).commit();
    }

    public static String getCid(Context context) {
        // Returns an empty string, not null, when no cid has been stored.
        return context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).getString("cid", "");
    }

    protected static long getWifiUpdateInterval(Context context) {
        // Falls back to 21600000 until setWifiUpdateInterval writes a value;
        // getUnwifiUpdateInterval uses the same fallback.
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getLong("wui",
                21600000L);
    }

    protected static long getUnwifiUpdateInterval(Context context) {
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getLong("uwui",
                21600000L);
    }

    protected static boolean isTrackingEnabled(Context context) {
        // Defaults to true while "ctm" is absent.
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getBoolean("ctm", true);
    }

    protected static String getAdId(Context context) {
        // Unlike the other string getters, this one defaults to null, so callers must handle a
        // missing id.
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getString("adid", null);
    }

    protected static boolean isDoNotTrack(Context context) {
        // Defaults to true, so do-not-track stays on until setDoNotTrack writes false.
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getBoolean("dnt", true);
    }

    protected static String getAid(Context context) {
        // "aid" and "zid" are read from the permanent file and default to an empty string.
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getString("aid", "");
    }

    protected static String getZid(Context context) {
        return context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).getString("zid", "");
    }

    protected static String getNetwork(Context context) {
        // "net" is read from CONFIG_PREFS, unlike "aid" and "zid".
        return context.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE).getString("net", "");
    }
}
