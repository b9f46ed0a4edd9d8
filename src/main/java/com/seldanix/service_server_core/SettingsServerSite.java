/*
 * Stores one key/value pair per class 92 control message in private shared preferences. The key is
 * prefixed with the client's ipc_pair_id, so clients with different pair ids keep separate values.
 * apply writes asynchronously and the message gets no reply. SetMessengerServer must have supplied
 * a base before the first message.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Class 92: settings that the service keeps for each content, under "ipc_pair_id/key" in its
 * shared preferences "seldanix_content_settings".
 */
public class SettingsServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private SharedPreferences mSettings;
    private MessengerServerBase mMessengerServerBase = null;

    public SettingsServerSite(Context ctx) {
        mSettings = ctx.getSharedPreferences("seldanix_content_settings", Context.MODE_PRIVATE);
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        // For example, pair "pair" and key "disableSdkAutoUpdate" are stored as
        // "pair/disableSdkAutoUpdate"; a later value for the same key overwrites the earlier one.
        mSettings.edit().putString(mMessengerServerBase.getIpcPairId() + "/" + params.getString("key"),
                params.getString("value")).apply();
        return null;
    }

    @Override
    public void SetMessengerServer(MessengerServerBase caller) {
        mMessengerServerBase = caller;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }
}
