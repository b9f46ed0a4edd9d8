/*
 * Checks both directions of the phone link between a bridge client and a PhoneStub on loopback,
 * each test connecting the client with LIB_V2 first. Client commands must reach the phone as JSON
 * lines, in the order they were called. Phone events must reach their targets: the connect hello,
 * string, sensor and forceClose events and the socket closing reach the registered listeners, and
 * ime text reaches the focused field.
 */
package com.seldanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PhoneLinkTest extends BridgeTestBase {
    /**
     * JUnit 4 builds a new instance for each test, so this list starts empty every time and
     * collects events in the order the listeners fire.
     */
    List<String> heard = new ArrayList<>();

    @Test
    public void commandsReachThePhone() throws Exception {
        connect(LIB_V2);
        connectPhone();
        client.sendStringToPhone("hello");
        client.setKeyboardEventFlag(true);
        // A default ControlPageSetting is expected on the phone as url NO_CONTROL_PAGE with an
        // empty config.
        client.changeControlPage(new SeldaNixTvBridgeClient.ControlPageSetting());
        // With a null game this call must send nothing: the exact list below holds one
        // multiPlayers line, from the next call, so six calls give five lines.
        client.enableMultiPlayers(null, "game-url", null);
        client.enableMultiPlayers("game", "game-url", null);
        client.indicateSwitchingToMainGame(3000);
        // The phone records lines on its own reader thread, so the test polls before comparing the
        // whole list, order included.
        waitFor(() -> phone.mReceived.size() >= 5);
        assertEquals(List.of(
                "{\"cmd\":\"string\",\"target\":\"tvBroadcast\",\"message\":\"hello\"}",
                "{\"cmd\":\"keyboardEvent\",\"enable\":true}",
                "{\"cmd\":\"controlPage\",\"url\":\"NO_CONTROL_PAGE\",\"config\":{}}",
                "{\"cmd\":\"multiPlayers\",\"enable\":true,\"game\":\"game\",\"url\":\"game-url\",\"params\":{}}",
                "{\"cmd\":\"switchToMainGame\",\"keepLauncherControlMs\":3000}"), phone.mReceived);
    }

    @Test
    public void phoneEventsReachTheirListeners() throws Exception {
        connect(LIB_V2);
        client.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            public void onConnected() { heard.add("connected"); }
            public void onDisconnect() { heard.add("disconnected"); }
        });
        client.addStringListener((target, message) -> heard.add(target + ":" + message));
        // The listener for target "other" must stay silent for a phoneBroadcast message, so
        // "phoneBroadcast:hi" appears once, from the listener with no target.
        client.addStringListener("other", (target, message) -> heard.add(target + ":" + message));
        client.setSensorListener((type, timestamp, values) -> {
            heard.add(type + "@" + timestamp);
            assertArrayEquals(new float[]{1.5f, -2f}, values, 0f);
        });
        // The name is "UNKNOWN" until a phone has connected.
        assertEquals("UNKNOWN", client.getPhoneDevName());
        connectPhone();
        assertEquals("Pixel", client.getPhoneDevName());
        phone.send("{\"event\":\"string\",\"target\":\"phoneBroadcast\",\"message\":\"hi\"}");
        // The JSON values [1.5,-2] must arrive as floats equal to 1.5f and -2f with zero
        // tolerance, and type 4 with timestamp 99 gives "4@99".
        phone.send("{\"event\":\"sensor\",\"type\":4,\"timestamp\":99,\"values\":[1.5,-2]}");
        phone.close();
        // Closing the socket is how the phone disconnects, and waiting for the client to notice
        // lets onDisconnect run before the list is compared.
        waitFor(() -> !client.isPhoneConnected());
        assertEquals(List.of("connected", "phoneBroadcast:hi", "4@99", "disconnected"), heard);
    }

    @Test
    public void forceCloseFinishesTheActivityOnlyWhenTheListenerSaysFalse() throws Exception {
        connect(LIB_V2);
        connectPhone();
        // This lambda returns the result of ArrayList.add, which is true, so the first forceClose
        // must leave the activity running; the listener at 71 returns false, and that one finishes
        // it.
        client.setForceCloseActivityEventListener(() -> heard.add("asked"));
        phone.send("{\"event\":\"forceClose\"}");
        waitFor(() -> heard.size() == 1);
        assertFalse(activity.isFinishing());
        client.setForceCloseActivityEventListener(() -> false);
        phone.send("{\"event\":\"forceClose\"}");
        waitFor(activity::isFinishing);
    }

    @Test
    public void phoneTextIsTypedIntoTheFocusedField() throws Exception {
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.setText("ab");
        // A cursor at 1 sits between a and b, so the phone's "XY" must be inserted there to give
        // "aXYb", and only in the field set as current focus.
        field.setSelection(1);
        shadowOf(activity).setCurrentFocus(field);
        connect(LIB_V2);
        connectPhone();
        phone.send("{\"event\":\"ime\",\"text\":\"XY\"}");
        waitFor(() -> field.getText().toString().equals("aXYb"));
    }
}
