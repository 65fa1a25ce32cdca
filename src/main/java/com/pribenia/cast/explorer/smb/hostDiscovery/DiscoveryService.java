/*
 * Scans the device's subnet for hosts on the IntentService worker thread: it derives a host
 * address range from the local address and prefix length, hands it to a HostScanner, and relays
 * each found IP and the scan's end to the ResultReceiver carried in the intent.
 */
package com.pribenia.cast.explorer.smb.hostDiscovery;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import com.pribenia.cast.utils.Logger;

/**
 * This service use to make the actual network scan to discover available
 * hosts/devices
 * 
 */
public class DiscoveryService extends IntentService {
	static String TAG = DiscoveryService.class.getSimpleName();

	public DiscoveryService() {
		super(DiscoveryService.class.getSimpleName());

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.log("onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Resets the static flag shared with HostScanner before a new scanner is built.
		HostScanner.running = false;
		final ResultReceiver receiver = intent
				.getParcelableExtra(HostsReceiver.EXTRA_RECEIVER);

		HostScanner scanner = new HostScanner(new HostScanner.ScanListener() {

			@Override
			public void onScanFinished() {
				if (receiver != null) {
					Bundle bundle = new Bundle();
					// The scan's end arrives as an empty bundle, told apart from a found host only
					// by the missing ip key.
					receiver.send(Activity.RESULT_OK, bundle);
				}
			}

			@Override
			public void onHostFound(String ip) {
				if (receiver != null) {
					Bundle bundle = new Bundle();
					bundle.putString("ip", ip);
					receiver.send(Activity.RESULT_OK, bundle);
				}
				
			}

		});

		NetworkInfo info = new NetworkInfo(getApplication());
		long ip = NetworkInfo.ipToLong(info.address);
		long startHost, endHost;
		int shift = 32 - info.prefixLength;
		if (info.prefixLength < 31) {
			// first and last usable host addresses of the subnet
			startHost = ((ip >> shift) << shift) + 1;
			endHost = (startHost | ((1 << shift) - 1)) - 1;

		} else {
			// Prefixes 31 and 32 keep every address in range; with 32 the shift is 0, so the range
			// is only the device's own address.
			startHost = (ip >> shift) << shift;
			endHost = startHost | ((1 << shift) - 1);

		}
		scanner.scan(ip, startHost, endHost);
		scanner.start();
	}
}
