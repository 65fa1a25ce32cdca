package com.fenveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Where the device is, for ad targeting: its IP address and country (from the device itself, no
 * outside service) and its last known location. What is found is stored, and the load methods
 * read it back.
 */
public final class LocationHelper {
    private static LocationHelper instance;
    private final Context context;

    public interface LocationCallback {
        void onLocationFound(Location location);

        /** Not reported by this helper: addresses would need an outside geocoding service. */
        void onAddressFound(Address address);
    }

    private LocationHelper(Context context) {
        this.context = context;
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.fenveto.LOCATION_PREFS", Context.MODE_PRIVATE);
    }

    /** Stores this device's IPv4 address and its country: the mobile network's, else the locale's. */
    public void fetchIpLocation() {
        String ip = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        ip = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.ee("AdsManager", "No network interfaces", e);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getNetworkCountryIso() : null;
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        prefs(context).edit().putString("ip", ip).putString("country", country.toUpperCase(Locale.US)).apply();
    }

    /** Reports (and stores) the last known network location, or null without one or without permission. */
    public void requestLocation(LocationCallback callback) {
        Location location = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            DebugLog.ww("AdsManager", "No location: " + e.getMessage());
        }
        if (location != null) {
            prefs(context).edit().putFloat("lat", (float) location.getLatitude())
                    .putFloat("lon", (float) location.getLongitude()).apply();
        }
        callback.onLocationFound(location);
    }

    public static String loadCountryCode(Context context) {
        return prefs(context).getString("country", null);
    }

    public String loadIp(Context context) {
        return prefs(context).getString("ip", null);
    }

    public float loadLatitude(Context context) {
        return prefs(context).getFloat("lat", 0);
    }

    public float loadLongitude(Context context) {
        return prefs(context).getFloat("lon", 0);
    }
}
