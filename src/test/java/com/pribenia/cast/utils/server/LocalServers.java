/*
 * Test helper shared by the server tests: start retries a server whose port is taken, and open and
 * read make plain HTTP requests to 127.0.0.1.
 */
package com.pribenia.cast.utils.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Starts the app's servers on 127.0.0.1 and reads from them; a port still held by another build is waited for. */
public final class LocalServers {
    static {
        HttpServer.bindAddress = "127.0.0.1";
    }

    public static <T extends HttpServer> T start(T server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                server.start();
                return server;
            } catch (BindException e) {
                // Other exceptions propagate at once. A BindException is retried every 200 ms, and
                // the 151st failure, about 30 seconds in, is rethrown.
                if (i == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    static HttpURLConnection open(int port, String path) throws IOException {
        // The connection is not made yet, so callers can still set headers such as Range before
        // reading.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static byte[] read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
