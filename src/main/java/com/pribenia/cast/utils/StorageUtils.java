package com.pribenia.cast.utils;

import android.content.Context;
import android.os.Environment;

import com.pribenia.cast.ui.Settings;

import java.io.File;
import java.util.Locale;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Where transcoding writes its files, and the ffmpeg arguments it runs (tab separated, so a path may
 * hold spaces). The HLS segments of "movie.mkv" are movie_0.ts, movie_1.ts, ... of about 6 s each
 * beside list.m3u8: the names HlsFileServer and FfmpegActivity.writePlaylist look for.
 */
public class StorageUtils {
    static final int SEGMENT_SECONDS = 6;

    /** The folder of list.m3u8, its segments, the rewritten playlist and track.aac. */
    public static File getMovieFolder(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getFilesDir();
        }
        return context.getExternalFilesDir(null);
    }

    /** ffmpeg prints the streams of an input given no output. */
    public static String buildProbeCommand(File file) {
        return "-hide_banner\t-i\t" + file.getAbsolutePath();
    }

    public static String buildAudioCommand(String input, File output) {
        return "-y\t-i\t" + input + "\t-vn\t-c:a\taac\t-ac\t2\t-b:a\t192k\t" + output.getAbsolutePath();
    }

    public static String buildTranscodeCommand(String input, File playlist, String folder, String segmentName, int startNumber) {
        return buildTranscodeCommand(input, playlist, folder, segmentName, startNumber, SEGMENT_SECONDS);
    }

    static String buildTranscodeCommand(String input, File playlist, String folder, String segmentName, int startNumber, int segmentSeconds) {
        return "-y\t-i\t" + input
                + "\t-map\t0:v:0\t-map\t0:a:0?\t-c:v\tlibx264\t-preset\t" + preset(input) + "\t-pix_fmt\tyuv420p"
                + "\t-force_key_frames\texpr:gte(t,n_forced*" + segmentSeconds + ")"
                + "\t-c:a\taac\t-ac\t2\t-b:a\t192k"
                + "\t-f\thls\t-hls_time\t" + segmentSeconds + "\t-hls_list_size\t0\t-start_number\t" + startNumber
                + "\t-hls_segment_filename\t" + new File(folder, segmentName + "_%d.ts").getAbsolutePath()
                + "\t" + playlist.getAbsolutePath();
    }

    /**
     * x264's preset named by the Settings speed for the video's height: below 720 lines SD, below 1080 720p,
     * else 1080p. A height that can't be read counts as SD.
     */
    private static String preset(String input) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        int height = 0;
        try {
            retriever.setDataSource(input);
            height = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Logger.e("StorageUtils", "No video height for " + input + ": " + e);
        } finally {
            retriever.release();
        }
        String speed = height < 720 ? Settings.getSdTranscodingSpeed() : height < 1080 ? Settings.get720pTranscodingSpeed() : Settings.get1080pTranscodingSpeed();
        return speed.replace(" ", "").toLowerCase(Locale.US);
    }
}
