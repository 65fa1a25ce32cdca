package com.fenveto;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

import lombok.SneakyThrows;

/**
 * Fills [MACRO] placeholders in an ad URL template from device, app and network state.
 */
public final class AdUrlBuilder {

    /**
     * Builds the fully-substituted URL by replacing all known macros.
     *
     * @param url               URL template containing [MACRO] placeholders
     * @param context           App context
     * @param isDntEnabled      "Do Not Track" (DNT) setting
     * @param advertisingId     The Google Play Services Advertising ID
     * @param webviewUserAgent  the User Agent
     * @param metrics           display metrics used for [WIDTH] and [HEIGHT]
     *
     * @return The modified URL (final)
     */
    @SneakyThrows
    public static String buildUrl(String url, Context context, boolean isDntEnabled,
                           String advertisingId, String webviewUserAgent, DisplayMetrics metrics) {

        // Width, Height (width is always the longer side)
        int screenWidth;
        int screenHeight;
        // Orientation is ignored: a 1080x1920 portrait screen yields [WIDTH]=1920 and
        // [HEIGHT]=1080.
        if (metrics.widthPixels < metrics.heightPixels) {
            screenHeight = metrics.widthPixels;
            screenWidth = metrics.heightPixels;
        } else {
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }

        // Do Not Track
        String DNT = isDntEnabled ? "1" : "0";
        // The same flag is offered as 1/0 and true/false, plus the inverse, so a template can use
        // whichever form its endpoint expects.
        String DNT_BOOL = isDntEnabled ? "true" : "false";

        // Do Track
        String DT = isDntEnabled ? "0" : "1";
        String DT_BOOL = isDntEnabled ? "false" : "true";

        // IP Address
        String ip = LocationHelper.getInstance(context).loadIp(context);

        // User Agent
        String userAgent = URLEncoder.encode(webviewUserAgent, "UTF-8");

        // Cachebuster
        String cachebuster = new BigInteger(130, new SecureRandom()).toString(32);

        // These values are inserted exactly as loaded, with no URL encoding.
        float longitude = LocationHelper.getInstance(context).loadLongitude(context);
        float latitude = LocationHelper.getInstance(context).loadLatitude(context);
        String country = LocationHelper.getInstance(context).loadCountryCode(context);

        // Advertising ID MD5
        String ADVERTISING_ID_MD5 = DeviceInfo.md5Hex(advertisingId);

        // Advertising ID SHA1
        String ADVERTISING_ID_SHA1 = DeviceInfo.sha1Hex(advertisingId);

        // App Bundle
        String APP_BUNDLE = context.getApplicationContext().getPackageName();

        // Play Store URL of the app
        String store_url = "https://play.google.com/store/apps/details?id=" + APP_BUNDLE;
        // Encoded because the store URL contains ?, = and : and is placed inside another URL.
        String APP_STORE_URL = URLEncoder.encode(store_url, "UTF-8");

        // App Name
        String APP_NAME = DeviceInfo.getAppName(context);
        // Encoded because app names can contain spaces and &. A null name stays null.
        if (APP_NAME != null) APP_NAME = URLEncoder.encode(APP_NAME, "UTF-8");

        // App Version
        String APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        if (APP_VERSION != null) APP_VERSION = URLEncoder.encode(APP_VERSION, "UTF-8");

        // Network
        String NETWORK = DeviceInfo.getNetworkType(context);

        // Short form network
        String NETWORK_SHORT_FORM = "u";
        // getNetworkType returns "wifi", "carrier" or "", so "u" covers the empty case.
        if (NETWORK.equals("wifi")) {
            NETWORK_SHORT_FORM = "w";
        } else if (NETWORK.equals("carrier")) {
            NETWORK_SHORT_FORM = "c";
        }

        // Carrier
        String CARRIER = DeviceInfo.getCarrierName(context);
        // Encoded because carrier names can contain spaces.
        CARRIER = URLEncoder.encode(CARRIER, "UTF-8");

        // Build info
        String MAKE = URLEncoder.encode(Build.MANUFACTURER, "UTF-8"); // OEM
        String MODEL = URLEncoder.encode(Build.MODEL, "UTF-8");
        String OS_VERSION = URLEncoder.encode(Build.VERSION.RELEASE + "", "UTF-8");

        // Each replacement scans the output of the earlier ones, so a substituted value that
        // happens to contain a later macro's text is replaced as well. No macro name is a
        // substring of another, because the closing bracket ends each one, so [LOCATION] never
        // matches inside [LOCATION_LAT].
        String newUrl = url;
        newUrl = replacePlaceholder(newUrl, "[WIDTH]", screenWidth + "");
        newUrl = replacePlaceholder(newUrl, "[HEIGHT]", screenHeight + "");
        newUrl = replacePlaceholder(newUrl, "[DO_NOT_TRACK]", DNT);
        newUrl = replacePlaceholder(newUrl, "[DO_TRACK]", DT);
        newUrl = replacePlaceholder(newUrl, "[DO_NOT_TRACK_BOOL]", DNT_BOOL);
        newUrl = replacePlaceholder(newUrl, "[DO_TRACK_BOOL]", DT_BOOL);
        newUrl = replacePlaceholder(newUrl, "[URL_ENCODED_IP_ADDRESS]", ip);
        newUrl = replacePlaceholder(newUrl, "[URL_ENCODED_USER_AGENT]", userAgent);
        newUrl = replacePlaceholder(newUrl, "[LOCATION_LAT]", String.valueOf(latitude));
        newUrl = replacePlaceholder(newUrl, "[LOCATION_LONG]", String.valueOf(longitude));
        newUrl = replacePlaceholder(newUrl, "[LOCATION]", country);
        newUrl = replacePlaceholder(newUrl, "[CACHEBUSTER]", cachebuster);
        newUrl = replacePlaceholder(newUrl, "[ADVERTISING_ID]", advertisingId);
        newUrl = replacePlaceholder(newUrl, "[ADVERTISING_ID_MD5]", ADVERTISING_ID_MD5);
        newUrl = replacePlaceholder(newUrl, "[ADVERTISING_ID_HEX]", ADVERTISING_ID_SHA1);
        newUrl = replacePlaceholder(newUrl, "[URL_ENCODED_APP_STORE_URL]", APP_STORE_URL);
        newUrl = replacePlaceholder(newUrl, "[URL_ENCODED_APP_VERSION]", APP_VERSION);
        newUrl = replacePlaceholder(newUrl, "[URL_ENCODED_APP_NAME]", APP_NAME);
        newUrl = replacePlaceholder(newUrl, "[APP_BUNDLE_ID]", APP_BUNDLE);
        newUrl = replacePlaceholder(newUrl, "[NETWORK]", NETWORK);
        newUrl = replacePlaceholder(newUrl, "[NETWORK_SHORT]", NETWORK_SHORT_FORM);
        newUrl = replacePlaceholder(newUrl, "[CARRIER]", CARRIER);
        newUrl = replacePlaceholder(newUrl, "[MAKE]", MAKE);
        newUrl = replacePlaceholder(newUrl, "[MODEL]", MODEL);
        newUrl = replacePlaceholder(newUrl, "[OS_VERSION]", OS_VERSION);
        return newUrl;
    }

    /**
     * A null value removes the macro rather than inserting the text "null".
     */
    private static String replacePlaceholder(String original, CharSequence target, CharSequence replacement) {
        if (replacement == null) {
            return original.replace(target, "");
        }
        return original.replace(target, replacement);
    }
}
