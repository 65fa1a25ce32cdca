/*
 * Handles the Play Store install-referrer broadcast. It URL-decodes the referrer extra, splits it
 * on '&' into key=value pairs, and picks out click_id, utm_source and utm_medium. Each click_id
 * starts a background thread that sends it as the cid query parameter of a GET request, with
 * retries. The utm values are saved through ChromecastApplication. After parsing, whether or not
 * it succeeded, the same intent is passed on to IR and to the analytics CampaignTrackingReceiver.
 */
package com.pribenia.cast.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.fenveto.IR;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action is ignored completely, including the forwarding to the other two
        // receivers below.
        if (intent != null && intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
            Logger.warn(TAG, "referrer received");
            boolean launchActivity = false;
            try {
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    // The referrer arrives percent-encoded, so "utm_source%3Dx%26click_id%3D42"
                    // becomes "utm_source=x&click_id=42". An invalid escape throws, and the outer
                    // catch then skips the parsing and storeCampaign.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    Logger.warn(TAG, "referrer: " + referrer);

                    String[] values = referrer.split("&");
                    int len = values.length;
                    // An absent key leaves its value as an empty string, so storeCampaign gets
                    // empty strings rather than null.
                    String utmSource = "";
                    String utmMedium = "";
                    for (int i = 0; i < len; i++) {
                        String value = values[i];
                        // Matching is by prefix, so "click_id=abc" yields "abc". A duplicate
                        // click_id pair starts a second, independent reporting thread.
                        if (value.startsWith("click_id=")) {
                            final String clickId = value.substring("click_id=".length());
                              // The request runs on its own thread so onReceive returns without
                              // waiting on the network.
                              Thread th = new Thread() {
                                  // Attempt budget. Each non-200 response or exception spends one,
                                  // and a 200 sets it to zero, so at most three requests are made.
                                  private int retry = 3;

                                  @Override
                                  public void run() {
                                      // report the click id, retrying up to three times
                                      while (retry > 0) {

                                          try {
                                              // The endpoint comes from the install.postback.url
                                              // system property, falling back to a loopback
                                              // address. The click id is appended as it stands as
                                              // the cid parameter.
                                              URL url = new URL(System.getProperty("install.postback.url", "http://127.0.0.1:8095/postback") + "?cid=" + clickId);

                                              HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                              // Only the connect timeout is set; reading the
                                              // response uses the connection's default.
                                              urlConnection.setConnectTimeout(15000);
                                              urlConnection.setRequestMethod("GET");
                                              urlConnection.setDoInput(true);
                                              urlConnection.connect();
                                              int response = urlConnection.getResponseCode();
                                              Logger.info("tracking_test", "Response:" + response);
                                              // A 4xx or 5xx status makes getInputStream throw, so
                                              // such responses are counted in the catch block,
                                              // which retries at once without sleeping.
                                              InputStream is = urlConnection.getInputStream();
                                              String result = readResponse(is, 100);
                                              if (result != null)
                                                  Logger.info("tracking_test", "Response: " + result);

                                              if (response == 200)
                                                  retry = 0;
                                              else {
                                                  Logger.info("tracking_test", "Response: " + result + ", retrying...");
                                                  retry--;
                                                  // An interrupt during this sleep throws into the
                                                  // catch below, which spends one more attempt.
                                                  sleep(1000);
                                              }
                                          } catch (Exception e) {
                                              retry--;
                                              e.printStackTrace();
                                              Logger.warn("tracking_test", e.toString());
                                          }

                                      }
                                  }
                            };
                            th.start();
                        } else if (value.startsWith("utm_source=")) {
                            utmSource = value.substring("utm_source=".length());
                        } else if (value.startsWith("utm_medium=")) {
                            utmMedium = value.substring("utm_medium=".length());
                        }
                    }

                    // Runs once after the loop, with the last utm_source and utm_medium values
                    // seen.
                    storeCampaign(context, utmSource, utmMedium);

                } else {
                    Logger.warn(TAG, "referrer is NULL");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (launchActivity) {
                context.startActivity(null);
            }
            // Forwarding runs even when the referrer was missing or failed to parse, because the
            // try above catches every exception.
            new IR().onReceive(context, intent);
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
    }

    private void storeCampaign(Context context, String utmSource, String utmMedium) {
        ChromecastApplication.saveUtmSource(context, utmSource);
        ChromecastApplication.saveUtmMedium(context, utmMedium);
    }


    /**
     * Decodes the stream as UTF-8 and returns what a single read call delivers, up to len
     * characters. Longer or chunked bodies are cut short, and end of stream (-1) gives an empty
     * string.
     */
    public String readResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int read = reader.read(buffer);
        return new String(buffer, 0, Math.max(read, 0));
    }
}
