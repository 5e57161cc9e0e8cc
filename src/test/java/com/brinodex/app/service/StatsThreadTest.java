/*
 * Checks StatsThread's update check against a local HTTP server. The test binds a server on a free
 * loopback port and points the "update.url" system property at it. It then starts the thread and
 * waits for a request carrying this app's installation id, followed by the log line a good reply
 * produces. The @After method shuts down the thread and the server and clears the property, so
 * later tests see no leftover configuration.
 */
package com.brinodex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.base.BaseApplication;

@RunWith(RobolectricTestRunner.class)
public class StatsThreadTest {
    /**
     * The server's handler thread fills this queue and the test thread drains it; a blocking queue
     * lets the test wait with a timeout.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private StatsThread thread;

    @After
    public void stop() {
        if (thread != null) thread.shutdown();
        if (server != null) server.stop(0);
        System.clearProperty("update.url");
    }

    /**
     * Polls Robolectric's captured log up to 100 times with a 20 ms sleep between passes, so it
     * waits about two seconds for a message starting with the prefix before returning false.
     */
    private boolean logged(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.startsWith(message)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void theUpdateCheckGoesToTheConfiguredHostAndActsOnTheReply() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/checkupdate.php", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A response length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort());

        // The service starts the thread; its first check follows ten seconds later.
        thread = StatsThread.Companion.start(RuntimeEnvironment.getApplication());
        // A check thread an earlier test's service left running may call too; this app's names its own id.
        String request;
        // Requests whose "h" parameter is another id are dropped. A null from a 15-second timeout
        // ends the loop and fails the assertNotNull below.
        do {
            request = requests.poll(15, TimeUnit.SECONDS);
        } while (request != null && !BaseApplication.getInstance().installationId.equals(Uri.parse(request).getQueryParameter("h")));
        assertNotNull(request);
        Uri uri = Uri.parse(request);
        assertEquals("phone", uri.getQueryParameter("device"));
        // a good reply is taken as sent, so the next check waits a day
        assertTrue(logged("sent stats"));
    }
}
