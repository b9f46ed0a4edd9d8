/*
 * Drives TvAppActivity end to end under Robolectric. It installs a Hall package, serves a
 * 50000-byte file from a loopback HTTP server and starts the activity. A PhoneStub then connects
 * to the socket receiver and sends string, sensor and text-input events. Between steps, run lets
 * both the main looper and real threads advance; at the end the test closes everything and prints
 * the field's text, the view count, the file size, what the phone received and the service's
 * UserLog lines.
 */
package com.seldanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.seldanix.service_server_core.CastLinkerSocketReceiver;
import com.seldanix.stubs.Host;
import com.seldanix.stubs.PhoneStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part: Robolectric runs the app beside the Hall and phone stand-ins and a web server. */
@RunWith(RobolectricTestRunner.class)
public class TvAppExample {
    /**
     * Advances the paused main looper and real time together in 10 ms steps, so work on other
     * threads can post results that the next idle then runs; run(1000) makes 100 steps.
     */
    static void run(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Host.installHall(RuntimeEnvironment.getApplication(), "{\"VersionCode\":\"2\",\"VersionName\":\"1.0.2\"}");
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // download URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/level1.bin", exchange -> {
            // A declared length of 50000 lets the downloader report percentages; the body is all
            // zero bytes.
            exchange.sendResponseHeaders(200, 50000);
            exchange.getResponseBody().write(new byte[50000]);
            exchange.close();
        });
        http.start();
        ActivityController<TvAppActivity> controller = Robolectric.buildActivity(TvAppActivity.class).setup();
        TvAppActivity app = controller.get();
        run(1000);
        PhoneStub phone = new PhoneStub(CastLinkerSocketReceiver.getInstance().getPort(), "Living-room phone");
        run(300);
        phone.send("{\"event\":\"string\",\"target\":\"phoneBroadcast\",\"message\":\"player 1 ready\"}");
        phone.send("{\"event\":\"sensor\",\"type\":1,\"timestamp\":5,\"values\":[0.5,9.8]}");
        // Focus is set through the shadow so that getCurrentFocus returns the field before the
        // text-input event arrives.
        shadowOf(app).setCurrentFocus(app.nameField);
        phone.send("{\"event\":\"ime\",\"text\":\"Alice\"}");
        app.downloadLevel("http://localhost:" + http.getAddress().getPort() + "/level1.bin");
        run(500);
        System.out.println("name field: " + app.nameField.getText());
        System.out.println("views on screen: " + ((ViewGroup) app.findViewById(android.R.id.content)).getChildCount() + " (field and web view)");
        System.out.println("level file: " + new File(app.getFilesDir(), "levels/level1.bin").length() + " bytes");
        // Reports a new activity state, which the proxy stores and sends to the service.
        app.client.notifyActivityStateChange(4);
        run(100);
        // The activity is taken through pause, stop and destroy, and the longer wait after it lets
        // the resulting messages and lifecycle work run.
        controller.pause().stop().destroy();
        run(2000);
        phone.close();
        http.stop(0);
        phone.mReceived.forEach(line -> System.out.println("phone received: " + line));
        ShadowLog.getLogsForTag("UserLog").forEach(log -> System.out.println("service user log: " + log.msg));
    }
}
