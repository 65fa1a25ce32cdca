/*
 * Queries the subtitle service over HTTP in a background task and hands the results to the
 * callbacks on the UI thread. fetchSubtitles reads a JSON array of entries that have a file and a
 * language, and keeps one SubtitleInfo per language that points at the service's /file/ path.
 * downloadSubtitle fetches such a URL into a local file and records its path. Both use open, which
 * fails on any status other than 200.
 */
package com.pribenia.cast.utils.trakt.meta;

import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

/**
 * Asks the subtitle service for a video's subtitles and downloads the chosen one. The service's
 * address is the setting "subtitles.service.url" (a system property; README, stubs/services).
 */
public class SubtitleFetcher {

    /**
     * Read on each call, so a property set while running applies to the next request; when it is
     * unset, the service on local port 8091 is used.
     */
    static String serviceUrl() {
        return System.getProperty("subtitles.service.url", "http://127.0.0.1:8091");
    }

    /**
     * Searches by the metadata's title, season and episode; for each language keeps the file whose
     * name is closest to fileName. Finding none is a failure.
     */
    public void fetchSubtitles(final MetaProvider.MetaData metaData, final String fileName,
                               final SubtitleCallbacks.SubtitleListCallback callback) {
        Task.callInBackground(() -> {
            // Only the title is URL-encoded; season and episode are added only when they are set.
            String query = serviceUrl() + "/search?title=" + URLEncoder.encode(metaData.title, "UTF-8");
            if (metaData.season != null) query += "&season=" + metaData.season;
            if (metaData.episode != null) query += "&episode=" + metaData.episode;
            JSONArray found;
            try (InputStream in = open(query)) {
                found = new JSONArray(MediaUtils.readTextDecoded(in, "UTF-8"));
            }
            String name = MediaUtils.stripExtension(fileName);
            Map<String, SubtitleInfo> best = new HashMap<>();
            Map<String, Float> scores = new HashMap<>();
            for (int i = 0; i < found.length(); i++) {
                JSONObject o = found.getJSONObject(i);
                String file = o.getString("file");
                float score = MediaUtils.similarityScore(MediaUtils.stripExtension(file), name);
                Float kept = scores.get(o.getString("language"));
                // Strictly greater keeps the earliest file on a tie: with scores 0.8, 0.9, 0.9 for
                // one language, the second entry wins.
                if (kept == null || score > kept) {
                    SubtitleInfo info = new SubtitleInfo();
                    info.language = o.getString("language");
                    // URLEncoder turns spaces into "+", which a path segment would take literally,
                    // so they become %20; "My Movie.srt" becomes /file/My%20Movie.srt.
                    info.url = serviceUrl() + "/file/" + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
                    best.put(info.language, info);
                    scores.put(info.language, score);
                }
            }
            if (best.isEmpty()) throw new Exception("No subtitles found for " + metaData.title);
            return best;
        }).continueWith(task -> {
            // A failed request, unreadable JSON or an empty result all arrive here as the task's
            // error.
            if (task.isFaulted()) callback.onFailure(task.getError());
            else callback.onSubtitlesLoaded(task.getResult());
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** Downloads the subtitle (decoded to UTF-8) into the temporary folder and sets its path. */
    public void downloadSubtitle(final SubtitleInfo subtitle, final SubtitleCallbacks.SubtitleDownloadListener listener) {
        Task.callInBackground(() -> {
            // The file is named after the URL's last segment, decoded, so .../file/My%20Movie.srt
            // is saved as My Movie.srt.
            String name = URLDecoder.decode(subtitle.url.substring(subtitle.url.lastIndexOf('/') + 1), "UTF-8");
            File file = new File(new File(System.getProperty("java.io.tmpdir"), "subtitles"), name);
            try (InputStream in = open(subtitle.url)) {
                MediaUtils.copyStreamToFile(in, file);
            }
            subtitle.path = file.getAbsolutePath();
            return subtitle;
        }).continueWith(task -> {
            // String.valueOf turns a null message into the text "null" rather than passing null.
            if (task.isFaulted()) listener.onError(String.valueOf(task.getError().getMessage()));
            else listener.onDownloaded(task.getResult());
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": HTTP " + c.getResponseCode());
        }
        return c.getInputStream();
    }
}
