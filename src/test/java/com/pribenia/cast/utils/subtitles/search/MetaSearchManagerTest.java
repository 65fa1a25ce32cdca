/*
 * Checks that MetaSearchManager turns a release-style file name into a Trakt lookup and picks the
 * right entry. A Python script started by StubServices answers from a JSON catalogue, and its
 * address goes into the trakt.api.url system property. idleUntil pumps the main looper until the
 * callback has stored a result.
 */
package com.pribenia.cast.utils.subtitles.search;

import static org.junit.Assert.assertEquals;

import com.pribenia.cast.utils.trakt.meta.MetaProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MetaSearchManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsTheMovieOfAFileNameThroughTrakt() throws Exception {
        File catalogue = tmp.newFile("catalogue.json");
        // Two decoys come first: a 2014 movie whose title contains Big Movie, and a show with that
        // exact title. The expected match is the 2010 movie, the year the file name carries.
        Files.write(catalogue.toPath(), ("[{\"type\":\"movie\",\"title\":\"The Big Movie Returns\",\"year\":2014},"
                + "{\"type\":\"show\",\"title\":\"Big Movie\",\"year\":2011},"
                + "{\"type\":\"movie\",\"title\":\"Big Movie\",\"year\":2010,\"overview\":\"A big one.\","
                + "\"ids\":{\"imdb\":\"tt0123456\"},\"images\":{\"poster\":{\"full\":\"http://127.0.0.1/p.jpg\"},"
                + "\"fanart\":{\"full\":\"http://127.0.0.1/f.jpg\"}}}]").getBytes(StandardCharsets.UTF_8));
        System.setProperty("trakt.api.url", StubServices.start("trakt_search.py", catalogue));

        AtomicReference<MetaProvider.MetaData[]> found = new AtomicReference<>();
        MetaSearchManager.getInstance().searchMetaData("Big.Movie.2010.1080p.BRRip.mkv",
                (meta, e) -> found.set(new MetaProvider.MetaData[]{meta}));
        StubServices.idleUntil(() -> found.get() != null);

        MetaProvider.MetaData meta = found.get()[0];
        assertEquals(0, meta.type);
        assertEquals("Big Movie", meta.title);
        assertEquals(Integer.valueOf(2010), meta.year);
        assertEquals("A big one.", meta.overview);
        // The tt prefix of the IMDb id is expected to be stripped, and images.fanart is expected
        // to hold the fanart URL, not the poster's.
        assertEquals("0123456", meta.imdbId);
        assertEquals("http://127.0.0.1/f.jpg", meta.images.fanart);
    }
}
