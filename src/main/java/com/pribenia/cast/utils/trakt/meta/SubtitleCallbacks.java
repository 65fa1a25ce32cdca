package com.pribenia.cast.utils.trakt.meta;

import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;

import java.util.Map;

/** Callbacks of SubtitleFetcher. Both are called on the main thread. */
public class SubtitleCallbacks {

    public interface SubtitleListCallback {
        /** Languages mapped to the subtitle chosen for each. */
        void onSubtitlesLoaded(Map<String, SubtitleInfo> subtitles);

        /** The fetcher reports errors here; callers that only know onSubtitlesError get them there. */
        default void onFailure(Exception e) {
            onSubtitlesError(e);
        }

        default void onSubtitlesError(Exception e) {
        }
    }

    public interface SubtitleDownloadListener {
        /** Downloaded: subtitle.path is the local file. */
        void onDownloaded(SubtitleInfo subtitle);

        void onError(String error);
    }
}
