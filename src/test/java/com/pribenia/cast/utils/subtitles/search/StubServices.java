package com.pribenia.cast.utils.subtitles.search;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts a stand-in service of stubs/services on 127.0.0.1; waits for callbacks. */
public class StubServices {

    /** Starts the script with its argument on a free port; returns the service's address. */
    public static String start(String script, File arg) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder("python3", "stubs/services/" + script, arg.getPath(), "" + port)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port;
            } catch (Exception e) {
                if (i > 100 || !p.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
