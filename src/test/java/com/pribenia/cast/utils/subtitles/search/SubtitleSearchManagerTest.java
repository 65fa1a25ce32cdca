/*
 * Runs the subtitle search and download path against a Python script that serves a folder of SRT
 * files. The script is started once for the class, with its address in the subtitles.service.url
 * system property. The first test searches by file name and movie title, downloads the English
 * match, and serves it through SubtitleManager to check the WebVTT text. The second test checks
 * that a title with no match ends in an error callback and clears the searching flag.
 */
package com.pribenia.cast.utils.subtitles.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribenia.cast.utils.server.LocalServers;
import com.pribenia.cast.utils.server.SubtitleManager;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;
import com.pribenia.cast.utils.trakt.meta.MetaProvider;
import com.pribenia.cast.utils.trakt.meta.SubtitleCallbacks;
import com.pribenia.cast.utils.trakt.meta.SubtitleFetcher;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchManagerTest {
    /**
     * This is a class rule, so the folder outlives each test and the service started in
     * startService keeps serving it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws Exception {
        File dir = tmp.newFolder("subs");
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nCafé\n\n";
        // The two English files for the same movie differ in resolution. The 1080p file is written
        // in windows-1252, so the é in Café checks decoding. The 480p file holds only x, so
        // serving it would fail the final assert.
        Files.write(new File(dir, "Big.Movie.2010.1080p.en.srt").toPath(), srt.getBytes(Charset.forName("windows-1252")));
        Files.write(new File(dir, "Big.Movie.2010.480p.en.srt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Big.Movie.fr.srt").toPath(), srt.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Other.Film.en.srt").toPath(), srt.getBytes(StandardCharsets.UTF_8));
        System.setProperty("subtitles.service.url", StubServices.start("subtitle_service.py", dir));
    }

    /**
     * Only the title is set; the second test expects that title to appear in the failure message.
     */
    private static MetaProvider.MetaData movie(String title) {
        MetaProvider.MetaData meta = new MetaProvider.MetaData();
        meta.title = title;
        return meta;
    }

    @Test
    public void findsOnePerLanguageAndDownloadsItAsWebVtt() throws Exception {
        AtomicReference<Map<String, SubtitleInfo>> found = new AtomicReference<>();
        SubtitleSearchManager.getInstance().searchSubtitles("Big.Movie.2010.1080p.mkv", movie("Big Movie"),
                new SubtitleCallbacks.SubtitleListCallback() {
                    @Override
                    public void onSubtitlesLoaded(Map<String, SubtitleInfo> subtitles) {
                        found.set(subtitles);
                    }
                });
        StubServices.idleUntil(() -> found.get() != null);
        // Four files give two languages, one entry each. Set.equals compares contents, so a
        // TreeSet can be compared with the map's key set.
        assertEquals(new TreeSet<>(Arrays.asList("en", "fr")), found.get().keySet());

        AtomicReference<SubtitleInfo> downloaded = new AtomicReference<>();
        new SubtitleFetcher().downloadSubtitle(found.get().get("en"), new SubtitleCallbacks.SubtitleDownloadListener() {
            @Override
            public void onDownloaded(SubtitleInfo subtitle) {
                downloaded.set(subtitle);
            }

            @Override
            public void onError(String error) {
                // A download error fails the test through an AssertionError thrown from this
                // callback.
                throw new AssertionError(error);
            }
        });
        StubServices.idleUntil(() -> downloaded.get() != null);

        // served as ChromecastApplication does: the file closest to the video's name, decoded from windows-1252
        ArrayList<SubtitleInfo> list = new ArrayList<>(Collections.singletonList(downloaded.get()));
        // SubtitleManagerTest also uses port 1233; LocalServers.start waits if the port is still
        // held, and the finally block frees it.
        SubtitleManager server = LocalServers.start(new SubtitleManager(list, RuntimeEnvironment.getApplication()));
        try {
            // Index 0 selects the one downloaded file, and the URL below is expected to be that
            // file's name with .vtt in place of .srt.
            server.setSubtitle(new File(downloaded.get().path), 0);
            URL vtt = new URL("http://127.0.0.1:1233/Big.Movie.2010.1080p.en.vtt");
            try (InputStream in = vtt.openStream()) {
                assertEquals("WEBVTT FILE\n\n1\n00:00:01.000 --> 00:00:02.000\nCafé\n\n",
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void noMatchReportsTheFailure() throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        SubtitleSearchManager.getInstance().searchSubtitles("Unknown.mkv", movie("Unknown Film"),
                new SubtitleCallbacks.SubtitleListCallback() {
                    @Override
                    public void onSubtitlesLoaded(Map<String, SubtitleInfo> subtitles) {
                        throw new AssertionError("found " + subtitles);
                    }

                    // The first test does not override onSubtitlesError, so SubtitleListCallback
                    // must provide a body for it.
                    @Override
                    public void onSubtitlesError(Exception e) {
                        failure.set(e);
                    }
                });
        StubServices.idleUntil(() -> failure.get() != null);
        assertTrue(failure.get().getMessage().contains("Unknown Film"));
        // The searching flag must also be cleared when a search fails, not only when it succeeds.
        assertTrue(!SubtitleSearchManager.getInstance().isSearching());
    }
}
