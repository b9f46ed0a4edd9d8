package com.seldanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_server_core.CastLinkerSocketReceiver;
import com.seldanix.stubs.HallService;
import com.seldanix.stubs.Host;
import com.seldanix.stubs.PhoneStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Connects a client in an activity to the Hall stand-in, and a phone stand-in to the phone link. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    static final String LIB_V2 = "{\"VersionCode\":\"2\",\"VersionName\":\"1.0.2\"}";

    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    HallService hall;
    SeldaNixTvBridgeClient client;
    PhoneStub phone;
    /**
     * Counts init callbacks; connect waits for it to become positive.
     */
    int inited = 0;

    /**
     * Counts "UserLog" records whose message contains text.
     */
    static long userLogs(String text) {
        return ShadowLog.getLogsForTag("UserLog").stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Runs up to 500 rounds of 10 ms looper time plus a 5 ms real sleep, about 5 s of looper time
     * in all, then asserts so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    void connect(String hall_lib) throws Exception {
        // Keeps a Hall a test installed itself, as when a test preloads an older library.
        if (hall == null) {
            hall = Host.installHall(RuntimeEnvironment.getApplication(), hall_lib);
        }
        client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(activity, "pair",
                new SeldaNixTvBridgeClient.ControlPageSetting("start-page", "1.0"), () -> inited++);
        waitFor(() -> inited > 0);
    }

    void connectPhone() throws Exception {
        // The phone link is a singleton shared by all tests, so its bound port is asked for, not
        // fixed.
        phone = new PhoneStub(CastLinkerSocketReceiver.getInstance().getPort(), "Pixel");
        waitFor(client::isPhoneConnected);
    }

    @After
    public void disconnect() throws Exception {
        if (client != null) {
            client.disconnectFromService();
            // Delivers the disconnect messages before real time passes for the ping.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1100); // the service's next ping finds the client gone, so no later test hears of it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        if (phone != null) {
            phone.close();
        }
    }
}
