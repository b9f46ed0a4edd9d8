/*
 * Turns JSON events from the service into calls on the listeners and state kept in
 * SeldaNixTvBridgeProxy. One pin is registered for both classes 72 and 82 and dispatches on the
 * event field alone, so both classes reach the same branches. Any name other than connect,
 * disconnect, string, sensor or forceClose is treated as a download event keyed by id. The pin
 * writes the proxy's package-private fields directly.
 */
package com.seldanix.service_client;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the phone's events (class 72) and the download events (class 82) to the client's listeners.
 */
public class CastLinkerReceiverPin implements SeldaNixTvBridgeProxy.ReceiverPin {
    private final SeldaNixTvBridgeProxy mProxy;

    private CastLinkerReceiverPin(SeldaNixTvBridgeProxy proxy) {
        mProxy = proxy;
    }

    public static void registerAllReceiverPins(SeldaNixTvBridgeClient client) {
        SeldaNixTvBridgeProxy proxy = client.getLoadedBridgeProxy();
        CastLinkerReceiverPin pin = new CastLinkerReceiverPin(proxy);
        proxy.registerReceiverPin(72, pin);
        proxy.registerReceiverPin(82, pin);
    }

    @Override
    public void onReceive(JSONObject event) {
        String event_name = event.optString("event");
        if (event_name.equals("connect") || event_name.equals("disconnect")) {
            // The connected flag is set before the listeners run, so they see the new state
            // through the proxy; a connect event without a name keeps the last known name.
            mProxy.mIsPhoneConnected = event_name.equals("connect");
            mProxy.mPhoneDevName = event.optString("name", mProxy.mPhoneDevName);
            for (SeldaNixTvBridgeClient.PhoneConnectListener listener : mProxy.mPhoneConnectListeners) {
                if (mProxy.mIsPhoneConnected) {
                    listener.onConnected();
                } else {
                    listener.onDisconnect();
                }
            }
        } else if (event_name.equals("string")) {
            String target_name = event.optString("target");
            for (Pair<String, SeldaNixTvBridgeClient.StringListener> listener : mProxy.mStringListeners) {
                // Only listeners registered for the event's target are called, so a target with no
                // listener is dropped.
                if (listener.first.equals(target_name)) {
                    listener.second.onStringEvent(target_name, event.optString("message"));
                }
            }
        } else if (event_name.equals("sensor") && mProxy.mSensorListener != null) {
            JSONArray json_values = event.optJSONArray("values");
            // A missing values array gives an empty array rather than null.
            float[] values = new float[json_values == null ? 0 : json_values.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) json_values.optDouble(i);
            }
            mProxy.mSensorListener.onSensorEvent(event.optInt("type"), event.optLong("timestamp"), values);
        } else if (event_name.equals("forceClose")) {
            // The activity is finished unless a force-close listener exists and returns true to
            // keep it open.
            if ((mProxy.mForceCloseListener == null || !mProxy.mForceCloseListener.onForceCloseActivity())
                    && mProxy.mActivity != null) {
                mProxy.mActivity.finish();
            }
        } else {
            // Download ids start at 1 in the proxy, so an event without an id (read as 0) finds no
            // listener and is ignored.
            SeldaNixTvBridgeClient.DownloadStatusListener listener = mProxy.mDownloadListeners.get(event.optInt("id"));
            if (listener == null) {
                return;
            }
            if (event_name.equals("progress")) {
                listener.onProgressUpdate(event.optDouble("progress"));
            } else if (event_name.equals("finished")) {
                // A finished or failed event ends a download: the listener is removed before it is
                // called, so later events with that id are ignored, while progress leaves it in
                // place.
                mProxy.mDownloadListeners.remove(event.optInt("id"));
                listener.onFinished();
            } else if (event_name.equals("failed")) {
                mProxy.mDownloadListeners.remove(event.optInt("id"));
                listener.onFailed(event.optInt("error_code"));
            }
        }
    }
}
