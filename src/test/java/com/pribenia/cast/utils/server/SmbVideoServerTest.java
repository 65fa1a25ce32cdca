/*
 * Streams a file from an SMB share through SmbVideoServer. SambaServer.start gives the host, the
 * share's credentials are registered with the SmbClient singleton, and the first file listed in
 * Movies is served. The @After hook stops the server even when an assert fails, which frees its
 * port.
 */
package com.pribenia.cast.utils.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pribenia.cast.explorer.smb.SambaServer;
import com.pribenia.cast.explorer.smb.SmbClient;
import com.pribenia.cast.explorer.smb.SmbCredentials;
import com.pribenia.cast.explorer.smb.SmbNode;

import java.net.HttpURLConnection;
import java.util.Arrays;

import jcifs.smb.SmbFile;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbVideoServerTest {
    private SmbVideoServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void streamsAByteRangeOfAFileListedFromAPasswordShare() throws Exception {
        SmbFile movies = new SmbFile("smb://" + SambaServer.start() + "/videos/Movies/");
        SmbClient.getInstance().setCredentials(movies, new SmbCredentials(SambaServer.USER, SambaServer.PASSWORD));
        // listFiles gives an Rx observable; toBlocking().single() waits for the one list it emits.
        SmbNode clip = SmbClient.getInstance().listFiles(movies).toBlocking().single().get(0);
        server = LocalServers.start(new SmbVideoServer(clip.getPath(), clip.getFile().length()));

        HttpURLConnection c = LocalServers.open(1238, "/");
        c.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        // The Range end is inclusive, so 1000-1999 is 1000 bytes, matching copyOfRange with its
        // exclusive end of 2000. The total of 3000 is expected to be the listed file's length.
        assertEquals("bytes 1000-1999/3000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(SambaServer.CLIP, 1000, 2000), LocalServers.read(c));
    }
}
