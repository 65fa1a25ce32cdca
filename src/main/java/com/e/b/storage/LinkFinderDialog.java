/*
 * Resolves an offer's tracking link to a store link for one package and opens it, using a hidden
 * WebView only when no fresh cached result exists. findAndOpen tries checkCached, then handleLink
 * on the raw link. If neither resolves it, the dialog shows, the WebView loads the link, each
 * overridden navigation goes through handleLink, and MarketLauncher is posted as a 15-second
 * fallback. A resolved link is saved by app name with a timestamp under resolvedUrls and reused
 * for up to 24 hours. A link containing ".apk" instead arms DownloadTask, which saves the file in
 * the app's files folder and hands it to the package installer.
 */
package com.e.b.storage;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.offerwall.ui.resources.ResourceIds;
import com.offerwall.sdk.model.Offer;
import com.offerwall.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Dialog for opening Play Action by link
public class LinkFinderDialog extends Dialog {

    final static String TAG = "LinkFinder";

    /**
     * Name the cache map is saved under; the constructor checks it with getFileStreamPath, so it
     * names a file in the app's private files folder.
     */
    final static String resolvedUrls = "resolved_url";

    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, that is 24 hours.
     */
    long timeThreshold = 1000 * 60 * 60 * 24;

    /**
     * May be null; notifyClosed checks it before each call.
     */
    private CloseListener closeListener;

    private WebView webView;
    private Context context;

    public interface CloseListener {
        void onClose();
    }

    /**
     * Counts reloads of the original link after load errors. Once it reaches redirectLimit,
     * onReceivedError tries handleLink on the failing link instead of reloading.
     */
    private int redirectCount = 0;
    private int redirectLimit = 3;

    /**
     * apkUrl and downloadPending are set together by handleLink for a link containing ".apk".
     * onPageFinished starts the download and then clears the flag.
     */
    private String apkUrl = "";

    private boolean downloadPending = false;

    /**
     * Result of the last handleLink call from shouldOverrideUrlLoading; when true, onPageFinished
     * closes the dialog.
     */
    private boolean handleUrl = false;

    /**
     * Set by findAndOpen before checkCached reads it without a null check; handleLink treats null
     * as already handled.
     */
    private Offer offer;

    Handler handler = new Handler();
    /**
     * A single shared instance, so each removeCallbacks(marketLauncher) cancels exactly the
     * fallback posted by findAndOpen.
     */
    MarketLauncher marketLauncher = new MarketLauncher();

    // fallback: opens the market page of the package when link resolution takes too long
    private class MarketLauncher implements Runnable {
        /**
         * Assigned by findAndOpen just before the runnable is posted.
         */
        public String packageName;

        @Override
        public void run() {
            // The fallback link carries only the package id, with no referrer.
            String marketUrl = "market://details?id="+packageName;
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(marketUrl));

            // Clears any other pending post of this runnable before the dialog is closed.
            handler.removeCallbacks(marketLauncher);
            notifyClosed();
            closeDialog();

            context.startActivity(marketIntent);
        }
    }

    //constructor
    public LinkFinderDialog(Context context, CloseListener closeListener){
        super(context, ResourceIds.StyleIds.DialogLinkFinder);

        try {
            // only the first time: the links resolved earlier stay cached
            if (!context.getFileStreamPath(resolvedUrls).exists()) {
                // Seeds an empty map so the later loads in cacheUrl and getCachedUrl find a file
                // to read; a failed save is only printed.
                FileStorage.saveObject(context, resolvedUrls, new HashMap<String, CacheEntry>());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        View view = getLayoutInflater().inflate(ResourceIds.LayoutIds.dialog_link_finder, null);
        this.setContentView(view);

        this.closeListener = closeListener;

        this.context = context;

        webView = (WebView) view.findViewById(ResourceIds.ViewIds.web_view);
        // Kept hidden, since it is used only to follow the link's redirects, never to show the
        // page.
        webView.setVisibility(View.GONE);

        // Stops any load still running when the dialog goes away, so WebView callbacks stop acting
        // on a closed dialog.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(webView != null) {
                    webView.stopLoading();
                }
            }
        });

        // Only a cancel, such as back or an outside tap, reports through here. Dismissal by
        // closeDialog does not cancel, so the code paths that use it call notifyClosed themselves.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyClosed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the dialog is cancelable this fires onCancel, which calls notifyClosed; the
        // fallback is then removed so it cannot open the store afterwards.
        super.onBackPressed();

        handler.removeCallbacks(marketLauncher);
        closeDialog();
    }

    private void notifyClosed() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /**
     * Needs a non-null offer, since offer.getUrl is called at once. The offer must be stored
     * before checkCached runs, because checkCached reads it.
     */
    public void findAndOpen(String packageName, Offer offer){
        this.offer = offer;

        final String originalUrl = offer.getUrl();

        final String pkgName = packageName;

        // check if link is already cached
        // no need to open webview if yes
        if (!checkCached()) {
            // link was not in cache, we do need webview
            if (handleLink(originalUrl, pkgName)) {
                // link already handled, no need to open webview
                return;
            }

            show();

            // Lets page scripts run so that redirects made by script are followed too.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.log(TAG, "shouldOverrideUrlLoading, Loading url:" + url);

                    // Returning true stops the WebView from loading that link itself; a matching
                    // store link has already been handed to openPlay by handleLink.
                    handleUrl = handleLink(url, pkgName);

                    Logger.log(TAG, "shouldOverrideUrlLoading, mHandleUrl:" + handleUrl);


                    return handleUrl;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    Logger.log(TAG, "onPageFinished,  url = " + url + " , handleUrl = " + handleUrl);

                    // The flag comes from handleLink seeing an ".apk" link; the download starts
                    // only once a page has finished loading.
                    if (downloadPending) {
                        Toast.makeText(context.getApplicationContext(), "Download started", Toast.LENGTH_SHORT).show();
                        new DownloadTask(context, apkUrl).execute();
                        handler.removeCallbacks(marketLauncher);
                        notifyClosed();
                        closeDialog();
                    }

                    if (handleUrl) {
                        handler.removeCallbacks(marketLauncher);
                        notifyClosed();
                        closeDialog();
                    }

                    // Cleared after every finished page, so one ".apk" link starts at most one
                    // download.
                    downloadPending = false;
                }

                @Override
                public void onLoadResource(WebView webView, String url) {
                    Logger.log(TAG, "onLoadResource" + ", url = " + url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    Logger.log(TAG, "onReceivedError, Error loading url = " + failingUrl);

                    Logger.log(TAG, "onReceivedError, original url = " + originalUrl);

                    // With redirectLimit 3, the first three errors reload the original link (count
                    // 0, 1, 2 → 3). The fourth error checks whether the failing link is itself the
                    // store link.
                    if (redirectCount < redirectLimit) {
                        Logger.log(TAG, "onReceivedError, load again url = " + originalUrl);
                        webView.loadUrl(originalUrl);
                        redirectCount++;
                    } else {
                        if (handleLink(failingUrl, pkgName)) {
                            handler.removeCallbacks(marketLauncher);
                            closeDialog();
                        }
                    }
                }
            });

            // Replaces any fallback left by an earlier call, then schedules the store page for
            // 15,000 ms, that is 15 seconds, from now.
            handler.removeCallbacks(marketLauncher);
            marketLauncher.packageName = packageName;
            handler.postDelayed(marketLauncher, 15000);

            Logger.log(TAG, " Fetching app from trafficpossee.");

            // Loading starts only after the client is installed, so no redirect is missed.
            webView.loadUrl(originalUrl);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // check cache for link already stored
    private boolean checkCached() {
        // On a hit this also opens the store and closes the dialog, so the caller must not open
        // the WebView.
        boolean res = false;

        final String appName = offer.getAppName();

        // check if link is already in the cache
        final String cachedUrl = getCachedUrl(appName);

        // link is already in the cache, just start market intent, no need to use webview
        if (!TextUtils.isEmpty(cachedUrl)) {
            Logger.log(TAG, "checkIsCached, Url cached = " + cachedUrl);

            openPlay(cachedUrl);

            handler.removeCallbacks(marketLauncher);
            notifyClosed();
            closeDialog();

            res = true;
        }

        return res;
    }

    // analyze loaded url and start market intent if necessary
    // return true if handled or if there is no offer
    private boolean handleLink(String url, String pkgName) {
        // Returns true when the link was opened or when there is no offer. Either way the caller
        // should stop following links.
        boolean res = false;

        if (offer != null) {
            String validUrl = validateUrl(url, pkgName);

            if (validUrl != null) {
                Logger.log(TAG, "checkStart, valid, Url = " + validUrl);

                // Cached under the offer's app name, not under the package id checked by
                // validateUrl.
                cacheUrl(offer.getAppName(), validUrl);
                openPlay(validUrl);
                handler.removeCallbacks(marketLauncher);
                notifyClosed();
                closeDialog();

                res = true;
            } else {
                Logger.log(TAG, "checkStart, not valid, Url = " + url);

                // Matches ".apk" anywhere in the link, in any case, e.g. "…/App.APK?x=1".
                if (url.toLowerCase().contains(".apk")) {
                    Logger.log(TAG, "apk is found");

                    downloadPending = true;

                    apkUrl = url;
                }
            }
        } else {
            Logger.log(TAG, "checkStart, offersRinAd = null, Url = " + url);

            res = true;
        }

        return res;
    }

    // store url to cache
    private void cacheUrl(String appName, String url) {
        // Loads the saved map, adds or replaces this app's entry, then saves the whole map back.
        // If the load fails, the fresh empty map is used, so the save leaves only this one entry.
        long currentTime = System.currentTimeMillis();

        HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

        try {
            cache = (HashMap<String, CacheEntry>) FileStorage.loadObject(context, resolvedUrls);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        cache.put(appName, new CacheEntry(appName, url, currentTime));

        try {
            FileStorage.saveObject(context, resolvedUrls, cache);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // get cached url
    private String getCachedUrl(String appName) {
        // Prunes expired entries, saves the pruned map, reloads it and looks up the app name. Any
        // load or save failure returns null, which sends findAndOpen down the WebView path.
        long currentTime = System.currentTimeMillis();

        HashMap<String, CacheEntry> cache;

        try {
            cache = (HashMap<String, CacheEntry>) FileStorage.loadObject(context, resolvedUrls);

            for (Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, CacheEntry> entry = it.next();
                // Age of the entry in milliseconds. For example, an entry stored 25 hours ago is
                // 90,000,000 old, which exceeds 86,400,000 and is removed.
                long timeEntry = currentTime - entry.getValue().getTimestamp();

                Logger.log(TAG, "Link: " + entry.getValue().getValue() + " / Link time: " + timeEntry);

                if (timeEntry > timeThreshold) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map.
                    it.remove();
                }
            }

            FileStorage.saveObject(context, resolvedUrls, cache);

            cache = (HashMap<String, CacheEntry>) FileStorage.loadObject(context, resolvedUrls);

            CacheEntry entry = cache.get(appName);

            if (entry != null) {
                long timeEntry = currentTime - entry.getTimestamp();

                // An age exactly equal to the threshold survives pruning (which uses >) but is not
                // returned here (which uses <).
                if (timeEntry < timeThreshold) {
                    return entry.getValue();
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }


    // check if market url is found
    // return url for further use
    private String validateUrl(String url, String pkgName) {
        // Both markers must appear. The package id is the text between "details?id=" and the next
        // "&", or to the end of the link.
        String res = null;

        if (url.contains("details?id=") && url.contains("referrer=")) {
            Logger.log(TAG, "isValidUrl, Market link found");

            final int i = url.indexOf("details?id=");

            String packageId = url.substring(i + "details?id=".length());

            final int j = packageId.indexOf("&");

            // no "&" after the id: the id runs to the end of the link
            if (j >= 0) {
                packageId = packageId.substring(0, j);
            }

            final int k = url.indexOf("referrer=");

            // Everything after "referrer=" is taken, but it is only logged.
            String referrer = url.substring(k + "referrer=".length());

            Logger.log(TAG, "isValidUrl, package:" + packageId + " / referrer:" + referrer);

            // An exact package match is required; a store link for any other package gives null.
            if (pkgName.equals(packageId)) {
                if (!url.contains("market://") && url.contains("https://play.google.com/store/apps/")) {
                    url = url.replaceAll("https://play.google.com/store/apps/", "market://");
                }

                res = url;
            }
        }

        return res;
    }

    // open appstore with referrer value in intent
    public void openPlay(String url) {
        Logger.log(TAG, "openPlay, open Url = " + url);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(url));

        try {
            // When no app handles the link, the exception is only printed; callers still close the
            // dialog.
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void closeDialog() {
        // Only a showing dialog is dismissed. The dismiss runs 1000 ms later on a Handler bound to
        // the calling thread's looper, and any exception from it is printed.
        if (this != null && this.isShowing() ) {
            Logger.log(TAG, "closeDialog");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        LinkFinderDialog.this.dismiss();
                    }catch(IllegalArgumentException e){
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Async task to download apk
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Downloads the file into appOffer.apk in the files folder. The result is null on success
         * or error text otherwise; onPostExecute uses it to choose between the installer and an
         * error toast.
         */
        private String url = "";

        private Context context;
        private PowerManager.WakeLock wakeLock;

        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;

        public DownloadTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL furl = new URL(url);
                connection = (HttpURLConnection) furl.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returned text becomes the "Download error" toast in onPostExecute.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // the app's own files folder: other apps can read the package for the installer but not replace it
                File f = new File(context.getFilesDir(), "appOffer.apk");

                // download the file
                input = connection.getInputStream();

                // Overwrites any earlier appOffer.apk.
                output = new FileOutputStream(f);

                f.setReadable(true, false);

                // Reads in 4 KB chunks. Progress uses long arithmetic, e.g. 500,000 of 2,000,000
                // bytes gives 500,000 * 100 / 2,000,000 = 25.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a bad link or an I/O error, becomes its toString as the
                // error result.
                return e.toString();
            } finally {
                // Streams and the connection are released on every path, including the early
                // returns.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. It is tagged with the
            // class name and released in onPostExecute.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder
                    .setContentTitle("App Download")
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Download in progress"))
                    .setContentText("Download in progress")
                    .setTicker("Download in progress");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The notification is posted only when progress is published. When the server reports
            // no length, no progress notification appears.
            notificationBuilder.setProgress(100, progress[0], false);
            notificationManager.notify(1, notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            // Cancels the same id 1 used for the progress notification.
            notificationManager.cancel(1);
            if (result != null)
                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();

                // Rebuilds the same path that doInBackground wrote to.
                File f = new File(context.getFilesDir(), "appOffer.apk");

                try{
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Points the installer at a file link with the package MIME type.
                    // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an
                    // activity.
                    i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                } catch (Exception e) {
                    // A failed start is shown as a toast, and whether the file exists is logged to
                    // help tell a missing file from a missing installer.
                    Toast.makeText(context,"Install error: "+e, Toast.LENGTH_SHORT).show();
                    if(new File(context.getFilesDir(), "appOffer.apk").exists()){
                        Logger.log(TAG, "file exists");
                    } else {
                        Logger.log(TAG, "file doesnt exists");
                    }
                }
            }
        }
    }
}
