package com.pribenia.cast.utils.server;

import android.content.Context;

import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.subtitles.SubtitleConverter;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The subtitle server on port 1233. /<n> serves the n-th subtitle of the list (counted from 1) and
 * /<basename>.vtt a file given to addSubtitle, both as WebVTT (SRT is converted).
 */
public class SubtitleManager extends HttpServer {
    private static final String TAG = "SubtitleManager";
    private ArrayList<SubtitleInfo> subtitles;
    private File vttDir;

    public SubtitleManager(ArrayList<SubtitleInfo> subtitles, Context context) {
        super(1233);
        updateSubtitles(subtitles, context);
    }

    public void updateSubtitles(ArrayList<SubtitleInfo> subtitles, Context context) {
        this.subtitles = subtitles;
        vttDir = new File(context.getCacheDir(), "subtitles");
        vttDir.mkdirs();
    }

    /** Converts a subtitle file to WebVTT; null when it is neither SRT nor VTT or can't be read. */
    public File addSubtitle(File file) {
        try {
            return SubtitleConverter.getInstance().convertSubtitle(file, vttDir, null);
        } catch (IOException e) {
            Logger.e(TAG, "Can't convert " + file + ": " + e);
            return null;
        }
    }

    /** A downloaded file becomes the subtitle at index (from 0) of the list. */
    public File setSubtitle(File file, int index) {
        subtitles.get(index).path = file.getPath();
        return addSubtitle(file);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        File vtt = null;
        if (name.matches("\\d{1,9}")) {
            int n = Integer.parseInt(name);
            if (n >= 1 && n <= subtitles.size() && subtitles.get(n - 1).path != null)
                vtt = addSubtitle(new File(subtitles.get(n - 1).path));
        } else if (name.endsWith(".vtt")) {
            vtt = new File(vttDir, name);
        }
        try {
            if (vtt != null && vtt.isFile()) {
                Response response = newResponse(Response.Status.OK, "text/vtt", new FileInputStream(vtt), vtt.length());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        } catch (IOException e) {
            Logger.e(TAG, "Can't serve " + vtt + ": " + e);
        }
        return newResponse(Response.Status.NOT_FOUND, "text/plain", "Subtitle not found");
    }
}
