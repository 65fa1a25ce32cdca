/*
 * Defines how media metadata is looked up by title and type. A provider's fetchMeta reports one
 * MetaData record through a MetaCallback. The record's public fields hold movie, episode or show
 * details and optional poster and fanart addresses.
 */
package com.pribenia.cast.utils.trakt.meta;

import com.uwetrottmann.trakt.v2.enums.Type;

import java.util.Arrays;
import java.util.Date;

public class MetaProvider {

    /**
     * Does nothing here and never invokes the callback; TraktProvider overrides it to run the
     * actual lookup.
     */
    public void fetchMeta(String searchTerm, Type type, MetaCallback callback) {}


    public static class MetaData {
        /**
         * TraktProvider sets this to 0 for a movie, 1 for an episode and 2 for a show.
         */
        public int type;
        public String imdbId;
        public String title;
        public String overview;
        public Integer year;
        public Double rating;
        public Integer runtime;
        public String trailer;
        public Images images;
        public String tagline;
        public String[] genres;
        /**
         * season and episode are filled only for episodes; year and genres only for movies and
         * shows; runtime, trailer and tagline only for movies; released and certification are
         * never set by TraktProvider.
         */
        public Integer season;
        public Integer episode;
        public Date released;
        public String certification;

        @Override
        public String toString() {
            return "MetaData [type=" + type + ", title=" + title + ", year="
                    + year + ", season=" + season + ", episode=" + episode
                    + ", imdb_id=" + imdbId + ", released=" + released
                    + ", trailer=" + trailer + ", runtime=" + runtime
                    + ", rating=" + rating + ", tagline=" + tagline
                    + ", overview=" + overview + ", certification="
                    + certification + ", images=" + images + ", genres="
                    + Arrays.toString(genres) + "]";
        }

        public static class Images {
            public String poster;
            public String fanart;

            public Images(String poster, String fanart) {
                this.poster = poster;
                this.fanart = fanart;
            }
        }
    }

    public interface MetaCallback {

        /**
         * From TraktProvider, meta is null when the search found nothing or threw (error is then
         * what it threw), and the call arrives on the main thread.
         */
        void onMetaLoaded(MetaData meta, Exception error);
    }
}
