/*
 * Checks that InstallReferrerReceiver, given an install-referrer broadcast, stores the UTM fields
 * in the referrer preferences, leaves the referrer in PERMANENT_CONFIG_PREFS and sends the click
 * id to a postback URL. A local HttpServer on a free port records each request's path and query in
 * a queue. The test points the receiver at that server through the install.postback.url system
 * property, and the finally block removes the property and stops the server.
 */
package com.pribenia.cast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.pribenia.cast.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void referrerIsStoredForwardedAndClickIdPostedBack() throws Exception {
        final BlockingQueue<String> postbacks = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back below to build the postback
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is queued as one path?query string, so a single equality checks both; a
            // request with no query would queue the text "null" after the question mark.
            postbacks.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("install.postback.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/postback");
        try {
            Context context = RuntimeEnvironment.getApplication();
            String referrer = "utm_source=news&utm_medium=email&click_id=42";
            new InstallReferrerReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));

            assertEquals("news", ChromecastApplication.getUtmSource(context));
            assertEquals("email", context.getSharedPreferences("com.pribenia.cast.referrer", Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.utm_medium), null));
            // handed on to the ads library's receiver
            assertTrue(context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE)
                    .getString("referrer", "").contains("click_id"));
            // poll waits up to 10 seconds, so the postback may arrive on another thread after
            // onReceive returns; cid must carry the click_id value 42.
            assertEquals("/postback?cid=42", postbacks.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("install.postback.url");
            server.stop(0);
        }
    }
}
