/*
 * Inserts text sent from the phone into whichever EditText has focus in the client's activity,
 * replacing any selection.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * One per process: types the phone's text input into the focused view of the client's activity.
 */
public class ImeReceiverPin implements SeldaNixTvBridgeProxy.ReceiverPin {
    private static ImeReceiverPin sInstance = null;
    private Context mContext;

    public static ImeReceiverPin getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new ImeReceiverPin();
        }
        // Each call replaces the context with the latest one and registers the shared instance for
        // class 72 on the client's proxy.
        sInstance.mContext = ctx;
        SeldaNixTvBridgeClient.getInstance(ctx).getLoadedBridgeProxy().registerReceiverPin(72, sInstance);
        return sInstance;
    }

    @Override
    public void onReceive(JSONObject event) {
        // Only ime events act, and only when the context is an Activity, because focus is read
        // from the activity.
        if (!event.optString("event").equals("ime") || !(mContext instanceof Activity)) {
            return;
        }
        View view = ((Activity) mContext).getCurrentFocus();
        if (view instanceof EditText) {
            EditText edit_text = (EditText) view;
            // Start and end are ordered because a selection can run backwards, and clamped at 0
            // because no cursor reads as -1; a selection from 5 to 2 replaces characters 2 to 5,
            // and no cursor inserts at the start.
            int start = Math.max(Math.min(edit_text.getSelectionStart(), edit_text.getSelectionEnd()), 0);
            int end = Math.max(Math.max(edit_text.getSelectionStart(), edit_text.getSelectionEnd()), 0);
            edit_text.getText().replace(start, end, event.optString("text"));
        }
    }
}
