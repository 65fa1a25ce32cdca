package com.pribenia.cast.utils.subtitles.info;

/**
 * One subtitle found for a video: its language code, where the subtitle service serves it and,
 * once downloaded, the local file's path.
 */
public class SubtitleInfo {
    public String language;
    public String url;
    public String path;
}
