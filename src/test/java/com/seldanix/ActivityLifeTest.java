/*
 * Runs a client in an activity end to end. After it reports readiness and state changes, the phone
 * must receive activityLife commands, a setting must be kept under the pair id, and one start
 * record must be logged. A clean shutdown must log an end record and no crash record.
 */
package com.seldanix;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

public class ActivityLifeTest extends BridgeTestBase {
    @Test
    public void lifeStatusReachesThePhoneAndTheSettingIsKept() throws Exception {
        connect(LIB_V2);
        connectPhone();
        client.disableSdkAutoUpdate();
        client.notifyActivityReady();
        client.notifyActivityStateChange(4);
        String life = "{\"cmd\":\"activityLife\",\"content_id\":\"" + activity.getPackageName() + "\",\"lifeStatus\":1,\"state\":";
        // Waits until the phone has the command with state 11, then checks that the first command
        // it got had state 10.
        waitFor(() -> phone.mReceived.contains(life + "11}"));
        assertEquals(life + "10}", phone.mReceived.get(0));
        assertEquals("true", hall.getSharedPreferences("seldanix_content_settings", Context.MODE_PRIVATE)
                .getString("pair/disableSdkAutoUpdate", null));
        assertEquals(1, userLogs("\"action\":301,\"duration_ms\":0,\"description\":\"1.0.0\""));
    }

    @Test
    public void shutDownWithoutCrashIsNoCrash() throws Exception {
        connect(LIB_V2);
        // Waits for the start record first so that the shutdown below is sure to follow a live
        // connection.
        waitFor(() -> userLogs("\"action\":301") == 1);
        client.indicateActivityShutDownWithoutCrash();
        client.disconnectFromService();
        waitFor(() -> userLogs("\"action\":302") == 1);
        // A zero crash count shows that the shutdown notice kept the disconnect from counting as a
        // crash.
        assertEquals(0, userLogs("\"action\":303"));
    }
}
