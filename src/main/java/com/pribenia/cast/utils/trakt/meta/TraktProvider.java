/*
 * Looks up metadata through the Trakt API. fetchMeta runs a text search on an AsyncTask background
 * thread and picks the result whose title scores highest against the query. It converts that
 * result's movie, episode or show into a MetaData, then hands the record and any caught exception
 * to the callback in onPostExecute. One static TraktV2 client is shared by all instances, and its
 * endpoint is forced to a configurable value. Conversion failures are only logged, so a partly
 * filled record can still be delivered.
 */
package com.pribenia.cast.utils.trakt.meta;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.MediaUtils;
import com.uwetrottmann.trakt.v2.TraktV2;
import com.uwetrottmann.trakt.v2.entities.BaseEntity;
import com.uwetrottmann.trakt.v2.entities.Episode;
import com.uwetrottmann.trakt.v2.entities.Movie;
import com.uwetrottmann.trakt.v2.entities.SearchResult;
import com.uwetrottmann.trakt.v2.entities.Show;
import com.uwetrottmann.trakt.v2.enums.Type;

import java.util.ArrayList;

import retrofit.RestAdapter;

public class TraktProvider extends MetaProvider {
    // The API address is the setting "trakt.api.url" (a system property; README, stubs/services).
    static TraktV2 trakt = new TraktV2() {
        @Override
        protected RestAdapter.Builder newRestAdapterBuilder() {
            return new RestAdapter.Builder() {
                @Override
                public RestAdapter.Builder setEndpoint(String endpoint) {
                    // The endpoint the library passes in is ignored; the property value, or the
                    // built-in default when the property is unset, is used instead.
                    return super.setEndpoint(System.getProperty("trakt.api.url", "http://127.0.0.1:8092"));
                }
            };
        }
    };
    static String tag = "TraktProvider";

    {
        // Runs for every new instance, setting the key again on the static client shared by all
        // instances.
        trakt.setApiKey("YOUR_TRAKT_API_KEY");
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void fetchMeta(final String title, final Type type,
                          MetaCallback callback) {

        MetaTask task = new MetaTask(callback) {
            @Override
            protected MetaData doInBackground(Void... params) {
                try {
                    // Any exception here, including from the cast, is logged and the callback
                    // receives null with the exception.
                    ArrayList<SearchResult> results = (ArrayList<SearchResult>) trakt.search()
                            .textQuery(title, type, null, null, null);
                    if (results != null && !results.isEmpty()) {
                        // index and score stay 0 unless a result beats them, so when no title
                        // scores above zero the first result is used; because the comparison is
                        // strict, ties keep the earlier result. For scores 0.4, 0.7, 0.7 the
                        // choice is index 1.
                        int index = 0;
                        float score = 0f;
                        // pick the result whose title is most similar to the query
                        for (int i = 0; i < results.size(); i++) {
                            BaseEntity entity = null;
                            SearchResult r = results.get(i);
                            if (r.movie != null)
                                entity = r.movie;
                            else if (r.episode != null)
                                entity = r.episode;
                            else if (r.show != null)
                                entity = r.show;

                            if (entity != null) {
                                float thisScore = MediaUtils.similarityScore(
                                        entity.title, title);
                                if (thisScore > score) {
                                    score = thisScore;
                                    index = i;
                                }
                            }

                        }
                        SearchResult best = results.get(index);
                        // If the chosen result holds none of the three entities, control falls
                        // through and null is delivered with a null error.
                        if (best.movie != null)
                            return movieMeta(best.movie);
                        if (best.episode != null)
                            return episodeMeta(best.episode);
                        if (best.show != null)
                            return showMeta(best.show);
                    }
                } catch (Exception e) {
                    Logger.error(tag, e.getMessage());
                    // Kept on the task so deliver can pass it to the callback together with the
                    // null result.
                    error = e;
                }
                return null;
            }
        };
        // Returns at once; as AsyncTask requires, fetchMeta has to be called on the main thread.
        task.execute();
    }

    private MetaData movieMeta(Movie movie) {
        Logger.d("META_AND_SUBS_TEST", "Creating movie meta.");

        MetaData meta = new MetaData();
        // Fields are assigned in order inside one try, so a null ids or images stops the copy
        // there. Earlier fields stay set, later ones stay null, and the partial record is still
        // returned.
        meta.type = 0;
        try {
            if (movie.genres != null)
                meta.genres = movie.genres.toArray(new String[movie.genres
                        .size()]);
            meta.overview = movie.overview;
            meta.imdbId = stripImdbPrefix(movie.ids.imdb);
            meta.year = movie.year;
            meta.rating = movie.rating;
            meta.runtime = movie.runtime;
            meta.trailer = movie.trailer;
            meta.tagline = movie.tagline;
            meta.title = movie.title;
            // Both values come from the full-size images; if either is missing, images stays null
            // while every other field is already copied.
            meta.images = new MetaData.Images(movie.images.poster.full,
                    movie.images.fanart.full);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

        return meta;
    }

    private MetaData episodeMeta(Episode episode) {
        Logger.d("META_AND_SUBS_TEST", "Creating episode meta.");
        MetaData meta = new MetaData();
        // Only the episode's own fields are copied; year, runtime, genres and tagline stay null.
        meta.type = 1;
        try {
            meta.overview = episode.overview;
            meta.imdbId = stripImdbPrefix(episode.ids.imdb);
            meta.title = episode.title;
            meta.rating = episode.rating;
            meta.season = episode.season;
            meta.episode = episode.number;
            meta.images = new MetaData.Images(episode.images.poster.full,
                    episode.images.fanart.full);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

        return meta;
    }

    private MetaData showMeta(Show show) {
        Logger.d("META_AND_SUBS_TEST", "Creating show meta.");
        MetaData meta = new MetaData();
        meta.type = 2;
        try {
            if (show.genres != null)
                meta.genres = show.genres.toArray(new String[show.genres.size()]);
            meta.imdbId = stripImdbPrefix(show.ids.imdb);
            meta.overview = show.overview;
            meta.title = show.title;
            meta.year = show.year;
            meta.rating = show.rating;
            meta.images = new MetaData.Images(show.images.poster.full,
                    show.images.fanart.full);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

        return meta;
    }

    /**
     * For example "tt123" becomes "123"; a null or short id is returned as it is.
     */
    private String stripImdbPrefix(String id) {
        if (id != null && id.startsWith("tt")) {
            return id.substring(2);
        }

        return id;
    }

    /**
     * Each use supplies doInBackground, which may set error before returning. The callback must
     * not be null, because deliver calls it unconditionally.
     */
    abstract class MetaTask extends AsyncTask<Void, Void, MetaData> {

        protected Exception error;
        private MetaCallback callback;

        @Override
        protected void onPostExecute(MetaData result) {
            deliver(result);
        }

        public MetaTask(MetaCallback callback) {
            this.callback = callback;
        }

        protected void deliver(MetaData result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground has finished, so error already holds
            // whatever the background step caught, or null.
            callback.onMetaLoaded(result, error);
        }
    }
}
