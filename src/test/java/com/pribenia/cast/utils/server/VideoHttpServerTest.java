/*
 * Checks VideoHttpServer's range support on port 1235 without Robolectric. The server serves a
 * temporary file under its own name and must answer a Range request with 206, the matching
 * Content-Range, the video/mp4 type and exactly those bytes.
 */
package com.pribenia.cast.utils.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoHttpServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private VideoHttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void servesTheRequestedByteRange() throws Exception {
        byte[] data = new byte[5000];
        // Each byte depends on its index, so an offset error shows up in the compared slice; byte
        // 1000, for example, is 7000 mod 256 = 88.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File file = tmp.newFile("movie.mp4");
        Files.write(file.toPath(), data);
        server = LocalServers.start(new VideoHttpServer(file));

        HttpURLConnection c = LocalServers.open(1235, "/movie.mp4");
        c.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1999/5000", c.getHeaderField("Content-Range"));
        assertEquals("video/mp4", c.getContentType());
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), LocalServers.read(c));
    }
}
