/*
 * Helpers for a cast app's local media. They clean file names into searchable titles and read
 * year, season and episode markers from them. They also score string similarity, decode text of
 * unknown encoding and rewrite it as UTF-8, format durations, and probe video files for a frame, a
 * duration and whether the cast device plays them. cleanTitle normalises a raw name; trimAtYear,
 * trimAtEpisodeMarker and the two extract methods then cut or read markers from such a string. All
 * members are static, and the only data shared between calls is the fixed release-tag list.
 */
package com.pribenia.cast.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pribenia.cast.ui.Settings;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaUtils {

    /**
     * Matched case-insensitively against a cleaned title. The list order does not matter because
     * cleanTitle keeps the shortest cut. " HC" carries its leading space, and the last entry is
     * two backslash characters.
     */
    private static final String[] RELEASE_TAGS = new String[]{
            "HDTV", "BRRip", "x264", "480p", "720p", "1080p", "TELESYNC", "NEWSOURCE", "TRUEFRENCH",
            "UNCUT", "HDTC", "HDTS", " HC", "TCRip", "HDCAM", "XVID", "DVDRip", "WEB-DL", "DVD",
            "WEBRip", "HQCAM", "DVDSCR", "BDRip", "HDRip", "PROPER", "/", "\\\\"
    };

    /**
     * On API 8 and above this returns the platform's external cache directory. Below that, it
     * builds the same-shaped path by hand under external storage; that path is only a File object,
     * and nothing is created on disk for it here.
     */
    public static File getCacheDir(Context context) {
        File cacheDir;
        if (isApi8OrAbove()) {
            cacheDir = context.getExternalCacheDir();
        } else {
            final String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
        }
        return cacheDir;
    }

    public static boolean isApi8OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Trims the video title removing [HQ], (2013), etc.
     * @param title the video title
     * @return trimmed title
     */
    public static String cleanTitle(String title) {

        // A null title yields an empty string rather than an exception.
        if (title == null) {
            return "";
        }

        // remove all bracket tags
        title = title
                .replaceAll("\\[(.*?)\\]", "")
                .replaceAll("\\{(.*?)\\}", "")
                .replaceAll("\\((.*?)\\)", "");

        // replace underscores, dots and pluses with spaces
        title = title.replaceAll("[_.+]+", " ");

        // remove any leftover brackets
        title = title.replaceAll("[\\{\\[\\]\\(\\)\\}]+", "");

        // cut the title before the earliest release tag
        String shortestTitle = title;
        // Each tag can only shorten the title. Take "The.Movie.[HQ].2013.720p.x264.mkv": the
        // earlier steps turn it into "The Movie 2013 720p x264 mkv". Here 720p is found at 15 and
        // x264 at 20, so the cut at 15 wins. Collapsing spaces and trimming then give "The Movie
        // 2013".
        for (String tag : RELEASE_TAGS) {
            int tagIndex = title.toLowerCase(Locale.US).indexOf(tag.toLowerCase());
            // A tag at index 0 is ignored, so a title that starts with a tag is never cut to
            // nothing. Only the first occurrence of each tag is considered.
            if (tagIndex > 0) {
                String currentTitle = title.substring(0, tagIndex);
                if (shortestTitle.length() > currentTitle.length()) {
                    shortestTitle = currentTitle;
                }
            }
        }
        title = shortestTitle;

        // remove duplicated whitespace
        title = title.replaceAll("\\s+", " ");

        // limit the title to 40 characters
        title = title.substring(0, Math.min(title.length(), 40)).trim();

        // The result is at most 40 characters. The cut happens before trim, so any trailing space
        // left by the cut is removed.
        return title;
    }

    /**
     * Cuts at the first four-digit run starting with 19 or 20, wherever it sits, so "The Movie
     * 2013" gives "The Movie". A year at the very start leaves an empty string, and no match
     * returns the input trimmed.
     */
    public static String trimAtYear(String cleanTitle) {
        String movieTitleWithYear = "(19|20)\\d{2}";
        Pattern moviePatternYear = Pattern.compile(movieTitleWithYear);
        Matcher regexYearMatcher = moviePatternYear.matcher(cleanTitle);

        String result = cleanTitle;
        if (regexYearMatcher.find()) {
            result = cleanTitle.substring(0, regexYearMatcher.start());
        }
        return result.trim();
    }

    /**
     * Cuts at the first uppercase S or E followed by two or more digits, so "Show Name S02E05
     * Pilot" gives "Show Name". Matching is case-sensitive, so a lowercase "s02e05" is left in
     * place.
     */
    public static String trimAtEpisodeMarker(String cleanTitle) {
        String episodeMarker = "(S\\d{2,}|E\\d{2,})|((S\\d{2,}E\\d{2,}))";
        Pattern episodePattern = Pattern.compile(episodeMarker);
        Matcher episodeMatcher = episodePattern.matcher(cleanTitle);

        String result = cleanTitle;
        if (episodeMatcher.find()) {
            result = cleanTitle.substring(0, episodeMatcher.start());
        }
        return result.trim();
    }

    /**
     * Returns the digits after the first uppercase S followed by at least two digits, so "Show
     * S02E05" gives 2; it returns -1 when no such marker exists. A digit run too large for an int
     * makes Integer.valueOf throw; that is logged and -1 is returned.
     */
    public static int extractSeasonNumber(String clearTitle) {
        String s2 = "S\\d{2,}";
        Pattern seasonNumberPattern = Pattern.compile(s2);
        Matcher seasonMatcher = seasonNumberPattern.matcher(clearTitle);
        int result = -1;
        try {
            if (seasonMatcher.find()) {
                String s = seasonMatcher.group();
                s = s.substring(1);
                result = Integer.valueOf(s);
            }
        } catch (Exception e) {
            Logger.e("extractSeasonFromName", e.getMessage());
        }
        return result;
    }

    /**
     * Works like extractSeasonNumber but for the first uppercase E plus two or more digits: "Show
     * S02E05" gives 5, and absence or overflow gives -1.
     */
    public static int extractEpisodeNumber(String clearTitle) {
        String s2 = "E\\d{2,}";
        Pattern episodeNumberPattern = Pattern.compile(s2);
        Matcher episodeMatcher = episodeNumberPattern.matcher(clearTitle);
        int result = -1;
        try {
            if (episodeMatcher.find()) {
                String s = episodeMatcher.group();
                s = s.substring(1);
                result = Integer.valueOf(s);
            }
        } catch (Exception e) {
            Logger.e("extractEpisodeFromName", e.getMessage());
        }
        return result;
    }

    /**
     *
     * @param s1 string 1
     * @param s2 string 2
     * @return a float between 0 and 1 - 1 exact match, 0 no a match
     */
    public static float similarityScore(String s1, String s2) {
        String longer, shorter;

        // Two empty strings would divide 0 by 0 below, so they score 1 here. Neither argument may
        // be null, since isEmpty is called on both.
        if (s1.isEmpty() && s2.isEmpty()) return 1.0f;
        float result;
        // Score is 1 minus the Levenshtein distance over the longer length: "kitten" and "sitting"
        // differ by 3 edits over 7 characters, giving about 0.571. Each branch only picks which
        // string counts as longer.
        if (s1.length() > s2.length()) {
            longer = s1;
            shorter = s2;
            result = 1.0f - (float) org.apache.commons.lang3.StringUtils.getLevenshteinDistance(shorter, longer) / longer.length();
        } else {
            longer = s2;
            shorter = s1;
            result = 1.0f - (float) org.apache.commons.lang3.StringUtils.getLevenshteinDistance(shorter, longer) / longer.length();
        }
        return result;
    }

    /**
     * Removes only a final dot plus exactly three letters or digits: "clip.mkv" becomes "clip",
     * while "clip.webm" and "clip.ts" are returned unchanged.
     */
    public static String stripExtension(String fileName) {
        return fileName.replaceAll("\\.[a-zA-Z0-9]{3}$", "");
    }

    /**
     * Reads the whole stream into memory. It guesses the charset from the bytes fed to the
     * detector, then decodes every buffered byte with that guess, using UTF-8 when nothing is
     * detected.
     */
    public static String readTextDecoded(InputStream in, String overrideFromEncoding) throws IOException {
        org.mozilla.universalchardet.UniversalDetector cd = new org.mozilla.universalchardet.UniversalDetector(null);
        BomAwareInputStream ba = new BomAwareInputStream(in);
        // skipBom runs before the first read, so whatever it consumes reaches neither the detector
        // nor the output.
        ba.skipBom();
        byte[] buffer = new byte[1024];

        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = ba.read(buffer)) != -1) {
            // The detector stops being fed once it reports done, but every chunk is still buffered
            // for decoding.
            if (!cd.isDone()) {
                cd.handleData(buffer, 0, len);
            }
            bos.write(buffer, 0, len);
        }

        cd.dataEnd();
        String encoding = cd.getDetectedCharset();
        cd.reset();

        if (encoding != null && !encoding.isEmpty()) {
            // A MACCYRILLIC guess is decoded as Windows-1256 instead.
            if ("MACCYRILLIC".equals(encoding)) {
                encoding = "Windows-1256";
            }
        } else {
            encoding = "UTF-8";
        }

        byte[] result = bos.toByteArray();
        String out;
        Charset detectedCharset = Charset.forName(encoding);
        CharsetDecoder detectedDecoder = detectedCharset.newDecoder();
        // The strict decoder throws CharacterCodingException on malformed or unmappable bytes. In
        // that case the bytes are decoded again through the String constructor with the same
        // charset name.
        try {
            out = detectedDecoder.decode(ByteBuffer.wrap(result)).toString();
        } catch (CharacterCodingException e) {
            out = new String(result, encoding);
        }

        return out;
    }

    /**
     * Turns milliseconds into s, mm:ss or h:mm:ss, with seconds always two digits and fractions of
     * a second dropped. For example, 42000 gives "42" and 65000 gives "01:05". 3725000 is 3725 s,
     * or 62 minutes, so it gives "1:02:05".
     */
    public static String formatDuration(long duration) {
        long dseconds = duration / 1000;
        long hseconds = dseconds % 60;
        String seconds;
        if ( hseconds < 10 ) {
            seconds = "0" + hseconds;
        } else {
            seconds = hseconds + "";
        }
        String result = seconds;
        long minutes = dseconds / 60;
        // Minutes appear only when at least one whole minute exists. Hours are taken from the
        // total minutes, so an hour-long value always shows minutes too.
        if ( minutes != 0 ) {
            long mminutes = minutes % 60;
            String mins;
            if ( mminutes < 10 ) {
                mins = "0" + mminutes;
            } else {
                mins = mminutes + "";
            }
            result = mins + ":" + result;
        }
        long hours = minutes / 60;
        if ( hours != 0 ) {
            result = hours + ":" + result;
        }
        return result;
    }

    /**
     * Whatever the input encoding, the file is written as UTF-8 after readTextDecoded's detection.
     */
    public static void copyStreamToFile(InputStream streamToCopy, File finalFile) throws IOException {
        String capturedString = readTextDecoded(streamToCopy, null);
        writeTextToFile(capturedString, finalFile, "UTF-8");
    }

    public static void writeStringToFile(String captured, File finalFile) throws IOException {
        // getBytes uses the platform default charset, and copyStreamToFile then re-detects the
        // encoding of those bytes before writing UTF-8.
        InputStream inputStream = new ByteArrayInputStream(captured.getBytes());
        MediaUtils.copyStreamToFile(inputStream, finalFile);
    }

    /**
     * Each element is followed by a newline, the last one included, and null elements are written
     * as "null".
     */
    public static void writeLinesToFile(String[] captured, File finalFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String s : captured) {
            sb.append(s).append("\n");
        }
        writeStringToFile(sb.toString(), finalFile);
    }

    /**
     * Replaces any existing file: it is deleted first, parent directories are made if needed, and
     * the text is written in the given encoding. If the parent cannot be made or the file cannot
     * be created, the method returns without writing and without throwing.
     */
    public static void writeTextToFile(String captured, File finalFile, String encoding) throws IOException {
        Logger.e("META_AND_SUBS_TEST", "Saving to path: " + finalFile.toString());

        if (finalFile.exists()) {
            finalFile.delete();
        }
        // mkdirs returns false when the directories already exist, hence the exists check after
        // it.
        if (finalFile.getParentFile().mkdirs() || finalFile.getParentFile().exists()) {
            if (finalFile.exists() || finalFile.createNewFile()) {
                Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(finalFile), encoding));
                output.write(captured);
                output.close();
                Logger.d("META_AND_SUBS_TEST", "Saved!");
            }
        }
    }



    /** The MediaStore address of a video, by its id. */
    public static String getSourcePath(long videoId) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString();
    }

    /** A frame near timeMs of a video file; null when it can't be read. */
    public static Bitmap extractFrame(String path, long timeMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, hence the conversion from milliseconds.
            return retriever.getFrameAtTime(timeMs * 1000);
        } catch (RuntimeException e) {
            Logger.e("MediaUtils", "No frame from " + path + ": " + e);
            return null;
        } finally {
            // Errors from release are swallowed so they cannot replace the frame or the null
            // already being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
    /** The cast device plays video up to 1920x1080 (either way round). */
    public static boolean isResolutionSupported(FFmpegMediaMetadataRetriever retriever) {
        // Orientation does not matter: 1080x1920 gives max 1920 and min 1080 and passes, while
        // 2560x1440 fails. Both width and height must be present as integers, or parseInt throws.
        int width = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        return Math.max(width, height) <= 1920 && Math.min(width, height) <= 1080;
    }

    /** The cast device plays up to 30 frames a second. */
    public static boolean isFramerateSupported(FFmpegMediaMetadataRetriever retriever) {
        // Rounding means 29.97 counts as 30 and passes, while 30.5 rounds to 31 and fails. A
        // missing frame rate makes the parse throw.
        return Math.round(Float.parseFloat(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE))) <= 30;
    }

    /** An item for a local video file; loadMetadata reads its duration and support. */
    public static CacheVideoItem createVideoItem(String path) {
        return new CacheVideoItem(path, null);
    }

    /**
     * Reads the file's duration and whether the cast device plays its video (H.264, VP8 or VP9) without
     * transcoding; with "Always transcode MP4" on, an .mp4 is transcoded.
     */
    public static void loadMetadata(CacheVideoItem item) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(item.getPath());
            String duration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration leaves the item's duration untouched.
            if (duration != null) {
                item.setDuration(Long.parseLong(duration));
            }
            String codec = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC);
            // The extension check ignores case, so "CLIP.MP4" counts as .mp4. When forced, the
            // item is unsupported whatever its codec.
            boolean forced = item.getPath().toLowerCase(Locale.US).endsWith(".mp4") && Settings.isForceMp4Transcoding();
            // Codec names must match exactly in lower case.
            item.setSupported(!forced && ("h264".equals(codec) || "vp8".equals(codec) || "vp9".equals(codec)));
        } catch (RuntimeException e) {
            Logger.e("MediaUtils", "No metadata for " + item.getPath() + ": " + e);
        } finally {
            retriever.release();
        }
    }

}
