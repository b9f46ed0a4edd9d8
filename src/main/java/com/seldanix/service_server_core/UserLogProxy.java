package com.seldanix.service_server_core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs one user-log record as a JSON line in the log under the tag "UserLog", where it is read
 * back.
 */
public class UserLogProxy {
    /**
     * Readers match substrings such as "\"action\":301,\"duration_ms\":0", so the keys must stay
     * in this order.
     */
    public static void packUserLogMessage(int action, long duration_ms, String description,
                                          String content_id, String extra, boolean flag) {
        try {
            Log.i("UserLog", new JSONObject().put("action", action).put("duration_ms", duration_ms)
                    .put("description", description).put("content_id", content_id)
                    .put("extra", extra).put("flag", flag).toString());
        } catch (JSONException e) {
            Log.e("UserLog", "packUserLogMessage(): JSON error, action=" + action);
        }
    }
}
