/*
 * Checks that SubtitleManager serves an SRT track converted to WebVTT on port 1233, both by track
 * number and by the file's name with a .vtt extension. One SubtitleInfo with only its path set is
 * enough, and the server is stopped after each test.
 */
package com.pribenia.cast.utils.server;

import static org.junit.Assert.assertEquals;

import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubtitleManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SubtitleManager server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void servesSrtTracksAsWebVtt() throws Exception {
        File srt = tmp.newFile("film.en.srt");
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n\n".getBytes(StandardCharsets.UTF_8));
        SubtitleInfo info = new SubtitleInfo();
        info.path = srt.getPath();
        ArrayList<SubtitleInfo> list = new ArrayList<>();
        list.add(info);
        server = LocalServers.start(new SubtitleManager(list, RuntimeEnvironment.getApplication()));
        // The expected conversion adds a WEBVTT FILE header and turns the commas in the timestamps
        // into dots.
        String vtt = "WEBVTT FILE\n\n1\n00:00:01.000 --> 00:00:02.000\nHi\n\n";

        HttpURLConnection byTrack = LocalServers.open(1233, "/1");
        assertEquals("text/vtt", byTrack.getContentType());
        assertEquals(vtt, new String(LocalServers.read(byTrack), StandardCharsets.UTF_8));
        assertEquals(vtt, new String(LocalServers.read(LocalServers.open(1233, "/film.en.vtt")), StandardCharsets.UTF_8));
        // Tracks are numbered from 1, so with one track /2 gives 404.
        assertEquals(404, LocalServers.open(1233, "/2").getResponseCode());
    }
}
