/*
 * Starts one subtitle list search at a time from already fetched metadata, handing each search to
 * a new SubtitleFetcher. The busy flag is set before the fetch and cleared in both the success and
 * failure callbacks before the caller's callback runs, so a new search may be started from inside
 * either one. A concurrent call fails at once rather than waiting.
 */
package com.pribenia.cast.utils.subtitles.search;

import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;
import com.pribenia.cast.utils.trakt.meta.MetaProvider;
import com.pribenia.cast.utils.trakt.meta.SubtitleCallbacks;
import com.pribenia.cast.utils.trakt.meta.SubtitleFetcher;

import java.util.Map;

public class SubtitleSearchManager {
    private static SubtitleSearchManager instance;

    private boolean searchInProgress;
    public static SubtitleSearchManager getInstance() {
        if(instance == null){
            instance = new SubtitleSearchManager();
        }

        return instance;
    }

    private SubtitleSearchManager() {
    }



    public void searchSubtitles(final String fileName, final MetaProvider.MetaData metaData, final SubtitleCallbacks.SubtitleListCallback callback){
        // The null check comes before the busy test, so a missing metaData fails without setting
        // searchInProgress and never blocks later searches.
        if (metaData == null) {
            callback.onFailure(new Exception("MetaData is null"));
            return;
        }
        if (!searchInProgress) {

            Logger.d("META_AND_SUBS_TEST", "fileName: " + fileName);
            searchInProgress= true;
            Logger.d("META_AND_SUBS_TEST", "Meta data available." + metaData.toString());

            String title = MediaUtils.cleanTitle(fileName);
            title = MediaUtils.trimAtYear(title);

            //for shows, prefer season and episode numbers parsed from the file name
            if (metaData.type == 2) {
                int newSeasonNumber = MediaUtils.extractSeasonNumber(title);
                if (newSeasonNumber >= 0) {
                    // This writes into the caller's MetaData object, so the override remains after
                    // the search returns.
                    metaData.season = newSeasonNumber;
                    Logger.d("META_AND_SUBS_TEST", "Overriding season number:" + metaData.season);
                }
                int newEpisodeNumber = MediaUtils.extractEpisodeNumber(title);
                if (newEpisodeNumber >= 0) {
                    metaData.episode = newEpisodeNumber;
                    Logger.d("META_AND_SUBS_TEST", "Overriding episode number:" + metaData.episode);
                }
            }

            Logger.d("META_AND_SUBS_TEST", "Getting subtitles list...");
            SubtitleFetcher subtitleFetcher = new SubtitleFetcher();
            // fileName goes to the fetcher unchanged, while the cleaned title is used only to
            // parse the season and episode numbers.
            subtitleFetcher.fetchSubtitles(metaData, fileName, new SubtitleCallbacks.SubtitleListCallback() {
                @Override
                public void onSubtitlesLoaded(final Map<String, SubtitleInfo> subtitlesMap){
                    searchInProgress= false;
                    callback.onSubtitlesLoaded(subtitlesMap);
                }

                @Override
                public void onFailure(Exception e) {
                    searchInProgress= false;
                    Logger.error("META_AND_SUBS_TEST", "Subtitles list fetch failed. Exception:" + e.getMessage());
                    callback.onFailure(e);
                }
            });
        } else {
            Logger.error("META_AND_SUBS_TEST", "Subtitles search already in progress...");
            callback.onFailure(new Exception("Subtitles search already in progress..."));
        }

    }

    public boolean isSearching(){
        return searchInProgress;
    }
}
