/*
 * Tests MessengerServerBase on its own, built on the application with content "content" and pair
 * "pair". Receiver records each control message as "msg" plus its cmd and each rough status change
 * as "old>new". report feeds internal text messages through onIpcMessage and idles the main looper
 * so the posted handling runs. The tests check routing by class number, parsing of activity state
 * reports, end and crash user-log records, and the ping monitor.
 */
package com.seldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.seldanix.service_server_core.MessengerServer;
import com.seldanix.service_server_core.MessengerServerBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.chromium.userlog.UserLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessengerServerBaseTest {
    static class Receiver implements MessengerServerBase.AsyncIpcMessageReceiver {
        final Bundle reply = new Bundle();
        final List<String> seen = new ArrayList<>();
        /**
         * Returns the same reply Bundle every time so the routing test can check it by identity.
         */
        public Bundle OnControlMessage(Bundle ipc_obj) { seen.add("msg" + ipc_obj.getInt("cmd")); return reply; }
        public void SetMessengerServer(MessengerServerBase caller) { }
        public void OnLinkedActivityStatusChange(int o, int n) { seen.add(o + ">" + n); }
    }

    /**
     * Building a MessengerServer also opens the phone link singleton.
     */
    MessengerServerBase base = new MessengerServerBase(RuntimeEnvironment.getApplication(),
            new MessengerServer(RuntimeEnvironment.getApplication()), "content", "pair");

    Receiver receiver = new Receiver();

    void report(String internal_msg) {
        base.onIpcMessage(MessengerServerBase.BuildIpcInternalBundle(internal_msg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void report(int state) {
        report("reportActState{\"newState\":" + state + "}");
    }

    @Test
    public void routesByClassAndTakesInternalMessages() {
        base.RegisterMessageReceiver(50, receiver);
        assertSame(receiver.reply, base.onIpcMessage(MessengerServerBase.buildIpcBundle(50, 7, null)));
        // Class 51 has no receiver, so the call returns null and nothing is recorded.
        assertNull(base.onIpcMessage(MessengerServerBase.buildIpcBundle(51, 7, null)));
        report(2);
        // State 2 moves the rough status from 12 to 10.
        assertEquals(List.of("msg7", "12>10"), receiver.seen);
        report("reportActState{\"newState\":");
        report("getActStateResult{\"state\":5}");
        // A truncated state report and a getActStateResult message leave the recorded list
        // unchanged.
        assertEquals(List.of("msg7", "12>10"), receiver.seen);
    }

    @Test
    public void roughStatesAndCrashes() {
        base.RegisterMessageReceiver(50, receiver);
        report(1);
        report(4);
        report(5);
        assertFalse(base.isLinkedActivityCrashed());
        report(3);
        report(6);
        assertTrue(base.isLinkedActivityCrashed());
        report(2);
        report("setQuickShutdown");
        report(6);
        report(2);
        report(6);
        // States 1, 4, 5, 3, 6, 2, 6, 2 and 6 give nine changes; setQuickShutdown itself adds
        // none.
        assertEquals(List.of("12>10", "10>11", "11>12", "12>10", "10>12", "12>10", "10>12", "12>10", "10>12"), receiver.seen);
        assertEquals(2, BridgeTestBase.userLogs("\"action\":" + UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH));
        // The end records match the four changes into 12 in the list above.
        assertEquals(4, BridgeTestBase.userLogs("\"action\":" + UserLog.USER_ACTION_TV_SERVICE_CLIENT_END));
        // The first record's description is "0.0.0", as this content has no registry entry.
        assertTrue(ShadowLog.getLogsForTag("UserLog").get(0).msg.contains("\"description\":\"0.0.0\""));
    }

    @Test
    public void failedPingReportsACrashAfter500msUnlessTheMonitorRestarts() throws Exception {
        report(2);
        base.onClientConnected();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Reconnecting 400 ms into the first monitor restarts it, so at 600 ms only 200 ms have
        // passed on the new one and the activity is still active.
        base.onClientConnected();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MessengerServerBase.ACTIVITY_active, base.GetLinkedActivityStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // By 1000 ms the restarted monitor has gone 600 ms without a ping answer, past its 500 ms
        // limit, so a crash is reported.
        assertTrue(base.isLinkedActivityCrashed());
    }
}
