/*
 * Static helpers report device and app state for ad requests. They cover hashing text to lowercase
 * hex, a persistent device ID, network type and roaming, screen state, and debug flags.
 * getDeviceId reuses md5Hex and keeps its result under the "device_id" key in the default shared
 * preferences, so later calls return the stored value. fetchAdvertisingId queries Play Services on
 * a pool thread and reports the result through AdIdCallback on the main thread.
 */
package com.fenveto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class DeviceInfo {

    /**
     * Hours are not wrapped at 24, and minutes and seconds are remainders, e.g. 3,725,000 ms gives
     * 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so "01:02:05".
     */
    public static String formatDuration(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

	/**
	 * ISO-8859-1 maps each char to one byte, so length() equals the byte count; the 20-byte digest
	 * becomes 40 lowercase hex chars, and any exception, including a null input, yields "".
	 */
	public static String sha1Hex(String in_text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(in_text.getBytes("iso-8859-1"), 0, in_text.length());
			byte[] sha1hash = md.digest();

			StringBuffer strBuffer = new StringBuffer();
			for (int i=0; i<sha1hash.length; i++) {
			    int halfbyte = (sha1hash[i] >>> 4) & 0x0F;
			    int two_halfs = 0;
			    do {
			        if ((halfbyte >= 0) && (halfbyte <= 9))
			            strBuffer.append((char) ('0' + halfbyte));
			        else
			            strBuffer.append((char) ('a' + (halfbyte - 10)));
			        halfbyte = sha1hash[i] & 0x0F;
			    } while(two_halfs++ < 1);
			}
			return strBuffer.toString();
		} catch(Exception e) {
			return "";
		}
	}

	/**
	 * Uses the platform default charset; only NoSuchAlgorithmException is caught, so a null
	 * message throws to the caller.
	 */
	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				String h = Integer.toHexString(b & 0xFF);
				// Bytes below 16 give one digit, e.g. 0x0A → "a" → "0a", keeping the result at 32
				// chars.
				while (h.length() < 2)
					h = "0" + h;
				sb.append(h);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Blocks the calling thread until one ping to the fixed host exits; only exit code 0 counts as
	 * reachable, and failure to start or an interruption gives false.
	 */
	public static boolean hasInternetAccess() {
		boolean isReachable;
		Runtime runtime = Runtime.getRuntime();
		String host = "8.8.8.8";
		try {
			Process pingProcess = runtime.exec("/system/bin/ping -c 1 " + host);
			int exitValue = pingProcess.waitFor();
			pingProcess.destroy();
			isReachable = (exitValue == 0);
		} catch (Exception e) {
			return false;
		}
		return isReachable;
	}

	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context context) {
	    // On API 20+ the screen counts as on if any display is in a state other than STATE_OFF, so
	    // dozing displays count as on.
	    if (android.os.Build.VERSION.SDK_INT >= 20) {
	
	        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
	        boolean screenon = false;
	        for (Display display : dm.getDisplays()) {
	            if (display.getState() != Display.STATE_OFF) {
	                screenon = true;
	            }
	        }
	        return screenon;
	    } else {
	        return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	    }
	}
	
	// Returns a stored device ID, or derives one (MD5 of android_id, serial or a random UUID) and stores it
	public static String getDeviceId(Context context) {
		String deviceId = null;
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // Once stored, the value is returned as is and never re-derived.
	    deviceId = prefs.getString("device_id", null);
	    
	    if (deviceId == null) {

	        // Marks that the current candidate must be replaced, by the serial or finally by a
	        // random UUID.
	        boolean badDeviceId = false;
		    try {
			    deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

			    // Checks
		        if (deviceId == null) {
		        	// Null, empty or all-zero IDs are rejected.
		        	badDeviceId = true;
		        } else if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")) {
		        	badDeviceId = true;
		        } else {
		        	// Lowercasing makes the same ID hash the same regardless of case.
		        	deviceId = deviceId.toLowerCase(Locale.US);
		        }

		        if (badDeviceId) {
					// Below API 9 the flag stays true, so a random UUID is used.
					if (android.os.Build.VERSION.SDK_INT >= 9) {
						deviceId = getSerial();

						// Checks
						if (deviceId == null) {
							// The serial is also rejected when it is "unknown".
							badDeviceId = true;
						} else if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")
								|| deviceId.equals("unknown")) {
							badDeviceId = true;
						} else {
							deviceId = deviceId.toLowerCase(Locale.US);
							badDeviceId = false;
						}
					}
		        }
			} catch (Exception e) {
		        // Any exception during lookup also falls back to a random UUID.
		        badDeviceId = true;
			}

		    // If deviceId is bad, make a new one
		    if (badDeviceId) deviceId = UUID.randomUUID().toString();

		    // Every source is hashed, so the stored ID is always 32 hex chars.
		    deviceId = DeviceInfo.md5Hex(deviceId);
		    
		    // Persist so the same ID is returned next time
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("device_id", deviceId);
		    // commit() writes synchronously, so the ID is on disk before it is returned.
		    editor.commit();
	    }

		return deviceId;
		
	}

    /**
     * Reads the static Build.SERIAL field by reflection; any failure, including a null field value
     * making toString() throw, returns null.
     */
    private static String getSerial() {
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.Build");
            Field f = c.getDeclaredField("SERIAL");
            if (!f.isAccessible()) {
				f.setAccessible(true);
			}
			serial = f.get(Build.class).toString();
        } catch (Exception e) {
        }

        return serial;
    }

	/**
	 * Gets the Advertising ID (Google Play Services)
	 */
	@SuppressLint("StaticFieldLeak")
	public static void fetchAdvertisingId(final Context context, final AdIdCallback callback) {

		// doInBackground runs on the shared thread pool, in parallel with other tasks, and
		// onPostExecute on the main thread.
		new AsyncTask<Void, Integer, AdvertisingIdClient.Info>() {

			@Override
			protected AdvertisingIdClient.Info doInBackground(Void... params) {

				// Stays null when Play Services is missing, needs repair or fails with an IO
				// error, so the callback can receive null.
				AdvertisingIdClient.Info adIdInfo = null;
				try {
					adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException |
						GooglePlayServicesRepairableException |
						IOException ignored) {

				}
				return adIdInfo;
			}

			@Override
			protected void onPostExecute(AdvertisingIdClient.Info adId) {
				callback.onAdvertisingIdReady(adId);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * The name comes from the application's manifest meta-data, not from its label.
     */
    public static String getAppName(Context context) {

		String name = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// This is null when the meta-data key is absent, and "" when the app declares no
			// meta-data or the package lookup fails.
			if (ai.metaData != null) name = ai.metaData.getString("com.fenveto.appname");
		} catch (PackageManager.NameNotFoundException e) {
		}

		return name;
	}

    /**
     * Returns "wifi", "carrier" or ""; AdUrlBuilder maps these to "w", "c" and "u" for
     * [NETWORK_SHORT].
     */
    public static String getNetworkType(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWifi = false;
        boolean isCarrier = false;

		// On API 23+ only the active network is checked; below it, Wi-Fi is tested first, so it
		// wins when both networks are connected.
		if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				int type = activeNetwork.getType();
				if (type == ConnectivityManager.TYPE_WIFI) isWifi = true;
				if (type == ConnectivityManager.TYPE_MOBILE) isCarrier = true;
			}
		} else {

			NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mWifi != null && mWifi.isConnected()) {
				isWifi = true;
				isCarrier = false;
			} else if (mMobile != null && mMobile.isConnected()) {
				isWifi = false;
				isCarrier = true;
			}

		}

		if (isWifi) return "wifi";
		if (isCarrier) return "carrier";
		return "";
	}


	/**
	 * On API 23+ this reports roaming for the active connected network of any type; below it, the
	 * mobile network's flag is read even when not connected.
	 */
	public static boolean isRoaming(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isRoaming = false;

		if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				isRoaming = activeNetwork.isRoaming();
			}
		} else {
			NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetwork != null) isRoaming = mobileNetwork.isRoaming();
		}
		
        return isRoaming;
    }

	/**
	 * The operator name is URL-encoded by AdUrlBuilder before it fills [CARRIER].
	 */
	public static String getCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	/**
	 * Logs the warning on every call while the flag from C.isDebug is true.
	 */
	public static boolean isDebugActive(Context context) {
		boolean isDebug = C.isDebug(context);
		if (isDebug) DebugLog.ee("Fenveto", "DEBUG IS ACTIVE!!! IF THIS IS PRODUCTION, SET C.init(this,false)");
		return isDebug;
	}

	/**
	 * Reads the isTablet boolean resource; any exception, such as a missing resource, gives false.
	 */
	public static boolean isTablet(Context context) {
		try {
			return context.getResources().getBoolean(R.bool.isTablet);
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * && short-circuits, so C.isLogHidden is consulted only when debug is active, and each call
     * while debug is on logs the warning.
     */
    public static boolean shouldLogDebug(Context context) {
        return isDebugActive(context) && !C.isLogHidden(context);
    }

	/**
	 * Called once per fetchAdvertisingId call, on the main thread; adInfo may be null.
	 */
	public interface AdIdCallback {
		void onAdvertisingIdReady(AdvertisingIdClient.Info adInfo);
	}
}
