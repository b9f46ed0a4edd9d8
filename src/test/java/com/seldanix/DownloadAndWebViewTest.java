/*
 * Tests client downloads against a local HTTP server that serves a 40,000-byte file of zeros at
 * /game.bin and records each GET, and tests the web view the client adds to the activity. heard
 * collects server hits and listener callbacks in one list; a CopyOnWriteArrayList is used because
 * they come from different threads. serve must run first in the download tests, since it sets url
 * and connects the client.
 */
package com.seldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadAndWebViewTest extends BridgeTestBase {
    List<String> heard = new CopyOnWriteArrayList<>();
    HttpServer http;
    String url;

    SeldaNixTvBridgeClient.DownloadStatusListener listener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
        public void onProgressUpdate(double progress) { heard.add("progress " + progress); }
        public void onFinished() { heard.add("finished"); }
        public void onFailed(int error_code) { heard.add("failed " + error_code); }
    };

    void serve() throws Exception {
        // Port 0 picks a free port on the loopback interface only.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only paths under /game.bin have a handler; HttpServer answers any other path, such as
        // /missing, with 404.
        http.createContext("/game.bin", exchange -> {
            heard.add("GET");
            // With the length declared up front, the client knows the full size and progress can
            // reach 100.
            exchange.sendResponseHeaders(200, 40000);
            exchange.getResponseBody().write(new byte[40000]);
            exchange.close();
        });
        http.start();
        url = "http://localhost:" + http.getAddress().getPort();
        connect(LIB_V2);
    }

    @After
    public void stopServing() {
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void downloadsMovesAndReports() throws Exception {
        serve();
        File folder = new File(activity.getFilesDir(), "games");
        long start = System.currentTimeMillis();
        client.downloadFile(url + "/game.bin", "game.bin", folder.getPath(), listener, 200, 2, true);
        waitFor(() -> heard.contains("finished"));
        assertTrue(System.currentTimeMillis() - start >= 200);
        // The GET comes first, so no listener callback fired before the request reached the
        // server.
        assertEquals("GET", heard.get(0));
        // The last two callbacks must be full progress followed by finished.
        assertEquals(List.of("progress 100.0", "finished"), heard.subList(heard.size() - 2, heard.size()));
        assertEquals(40000, new File(folder, "game.bin").length());
        heard.clear();
        client.downloadFile(url + "/game.bin", "game.bin", folder.getPath(), listener, 0, 1, false);
        // These two downloads run together and their callbacks may come in either order, hence
        // containsAll; the server's 404 surfaces as "failed 404".
        client.downloadFile(url + "/missing", "x", null, listener, 0, 1, true);
        waitFor(() -> heard.size() == 2);
        assertTrue(heard.containsAll(List.of("finished", "failed 404")));
    }

    @Test
    public void installWebFileStartsTheInstaller() throws Exception {
        serve();
        client.installWebFile(url + "/game.bin", "game.apk", 0, 1, true);
        // Waits for the download to finish and the installer to be started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's file URI points at the downloaded file, checked by its full size.
        assertEquals(40000, new File(intent.getData().getPath()).length());
    }

    @Test
    public void webViewShowsReplacesAndDestroys() throws Exception {
        connect(LIB_V2);
        ViewGroup content = activity.findViewById(android.R.id.content);
        client.showWebView("page-one");
        client.showWebView("page-two");
        // The second show replaced the first view and did not add a second one.
        assertEquals(1, content.getChildCount());
        assertEquals("page-two", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        client.destroyWebView(() -> heard.add("destroyed"));
        // Destruction and its callback are checked at once, with no waitFor, so both must happen
        // before destroyWebView returns.
        assertEquals(0, content.getChildCount());
        assertEquals(List.of("destroyed"), heard);
    }
}
