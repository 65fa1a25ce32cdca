/*
 * Runs one metadata lookup at a time through a single TraktProvider, deciding from the video name
 * whether to search for a movie or a show. searchInProgress is set before fetchMeta and cleared in
 * the wrapping callback before the caller's callback runs, so the caller can start another search
 * from inside it.
 */
package com.pribenia.cast.utils.subtitles.search;

import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.trakt.meta.MetaProvider;
import com.pribenia.cast.utils.trakt.meta.TraktProvider;
import com.uwetrottmann.trakt.v2.enums.Type;

public class MetaSearchManager {
    private static MetaSearchManager instance;

    private TraktProvider metaClient;
    private boolean searchInProgress;

    public static MetaSearchManager getInstance() {
        if(instance == null){
            instance = new MetaSearchManager();
        }

        return instance;
    }

    private MetaSearchManager() {
        metaClient= new TraktProvider();
    }

    public void searchMetaData(final String videoName, final MetaProvider.MetaCallback callback){
        // A call made while a search runs is answered at once with null metadata and an exception,
        // and is not queued.
        if (!searchInProgress){
            searchInProgress= true;
            String title = MediaUtils.cleanTitle(videoName);
            title = MediaUtils.trimAtYear(title);
            String fileNameMetaSearch = MediaUtils.trimAtEpisodeMarker(title);

            Logger.d("META_AND_SUBS_TEST", "Name for meta search: " + fileNameMetaSearch);
            Type type;
            // If trimming at an episode marker leaves the cleaned title unchanged the video counts
            // as a movie; any change makes it a show.
            if (fileNameMetaSearch.equals(title)) {
                type = Type.MOVIE;
                Logger.d("META_AND_SUBS_TEST", "Video is movie type");
            }else {
                type = Type.SHOW;
                Logger.d("META_AND_SUBS_TEST", "Video is show type");
            }
            Logger.d("META_AND_SUBS_TEST", "Meta search start...");

            metaClient.fetchMeta(fileNameMetaSearch, type, new MetaProvider.MetaCallback() {
                @Override
                public void onMetaLoaded(MetaProvider.MetaData metaData, Exception e) {
                    searchInProgress= false;
                    callback.onMetaLoaded(metaData, e);
                }
            });

        } else
            callback.onMetaLoaded(null, new Exception("Metadata search already in progress..."));

    }

    public boolean isSearching(){
        return searchInProgress;
    }
}
