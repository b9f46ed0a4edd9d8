/*
 * Bridges class 72 IPC and the phone link: the params.json string of each control message goes to
 * every phone, and each phone event goes back to this site's client as a class 72 message. It
 * receives phone events only while attached, joining the phone link when handed a base and leaving
 * when handed null. Events are dropped unless the linked activity is active.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;

/**
 * Class 72: passes its client's phone commands to the phone link, and the phone's events back to
 * its client while the client's activity is active.
 */
public class ReceiverDispatcherServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private CastLinkerSocketReceiver mCastLinkerSocketReceiver;
    private MessengerServerBase mMessengerServerBase = null;

    public ReceiverDispatcherServerSite(Context ctx, CastLinkerSocketReceiver socket_receiver) {
        mCastLinkerSocketReceiver = socket_receiver;
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        // No reply Bundle is returned; the JSON line is sent as it came.
        mCastLinkerSocketReceiver.sendToPhones(ipc_obj.getBundle("params").getString("json"));
        return null;
    }

    @Override
    public void SetMessengerServer(MessengerServerBase caller) {
        mMessengerServerBase = caller;
        // Null detaches, so the phone link stops calling onPhoneEvent on this site.
        if (caller == null) {
            mCastLinkerSocketReceiver.removeSite(this);
        } else {
            mCastLinkerSocketReceiver.addSite(this);
        }
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }

    /**
     * Called on the main thread by the phone link; events that arrive while detached or inactive
     * are dropped, not queued.
     */
    void onPhoneEvent(String json_line) {
        if (mMessengerServerBase != null &&
                mMessengerServerBase.GetLinkedActivityStatus() == MessengerServerBase.ACTIVITY_active) {
            Bundle params = new Bundle();
            params.putString("json", json_line);
            mMessengerServerBase.SendIpcMessage(MessengerServerBase.buildIpcBundle(72, MessengerServerBase.CMD_ID_invalid, params));
        }
    }
}
