/*
 * Keeps the last life-status command for each content id and sends it to connected phones as an
 * activityLife JSON message. createReceiver gives each content its own receiver. Both a control
 * message and a change in the linked activity's rough status trigger a report. Each report also
 * carries the current status read from that content's MessengerServerBase, and the map is shared
 * across all contents through the single instance.
 */
package com.seldanix.service_server_core;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class 63: keeps each content's life status (ready, ready later, switching) and passes its
 * changes, and those of the content's rough activity state, on to the phone link.
 */
public class ActivityLifeStatusReceiverPin {
    private static final String TAG = "ActivityLifeStatus";

    public static final int CMD_ready = 1;
    public static final int CMD_ready_later = 2;
    public static final int CMD_switching = 3;

    private static ActivityLifeStatusReceiverPin sInstance = null;

    private Map<String, Integer> mLifeStatus = new HashMap<String, Integer>();

    public static synchronized ActivityLifeStatusReceiverPin getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityLifeStatusReceiverPin();
        }
        return sInstance;
    }

    public MessengerServerBase.AsyncIpcMessageReceiver createReceiver(final String content_id, final MessengerServerBase base) {
        return new MessengerServerBase.AsyncIpcMessageReceiver() {
            @Override
            public Bundle OnControlMessage(Bundle ipc_obj) {
                // The command is stored before reporting so that the report carries it.
                mLifeStatus.put(content_id, ipc_obj.getInt("cmd"));
                reportStatus(content_id, base);
                return null;
            }

            @Override
            public void SetMessengerServer(MessengerServerBase caller) {
            }

            @Override
            public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
                // A rough status change reuses the stored life status and adds the new state read
                // from base.
                reportStatus(content_id, base);
            }
        };
    }

    private void reportStatus(String content_id, MessengerServerBase base) {
        CastLinkerSocketReceiver socket_receiver = CastLinkerSocketReceiver.getInstance();
        // When no socket receiver instance exists, the report is skipped.
        if (socket_receiver == null) {
            return;
        }
        try {
            Integer life_status = mLifeStatus.get(content_id);
            socket_receiver.sendToPhones(new JSONObject().put("cmd", "activityLife")
                    .put("content_id", content_id)
                    .put("lifeStatus", life_status == null ? 0 : life_status)
                    .put("state", base.GetLinkedActivityStatus()).toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportStatus(): JSON error");
        }
    }
}
