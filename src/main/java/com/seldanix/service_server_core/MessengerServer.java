/*
 * Receives every client Message on the main looper and routes it by its what code. A hello records
 * the content's revision and the client's reply Messenger and builds a MessengerServerBase for it.
 * A bye forgets the Messenger. Other codes go to the listener registered under the same
 * ipc_pair_id, with MSG_REPLY passing arg1 as the track id. SendIpcMessage is the way out, sending
 * MSG_IPC to the stored Messenger. Clients and listeners live in separate maps, so a bye leaves
 * the listener in place and only OnClientCrashed removes both. Construction also opens the phone
 * link.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.seldanix.service_client.ContentsReigister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's IPC end: one Messenger on the main looper for all clients, each known by its
 * ipc_pair_id. A client's hello creates its MessengerServerBase.
 */
public class MessengerServer {
    private static final String TAG = "MessengerServer";

    public static final int MSG_HELLO = 1;
    public static final int MSG_IPC = 2;
    public static final int MSG_REPLY = 3;
    public static final int MSG_BYE = 4;

    public interface MessageListener {
        public Bundle onIpcMessage(Bundle ipc_obj);
        public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj);
        public void onClientConnected();
    }

    private Context mContext;
    /**
     * Maps each ipc_pair_id to the reply Messenger from that client's hello.
     */
    private Map<String, Messenger> mClients = new ConcurrentHashMap<String, Messenger>();
    private Map<String, MessageListener> mListeners = new ConcurrentHashMap<String, MessageListener>();
    private BackgroundDownloadManager mBackgroundDownloadManager = new BackgroundDownloadManager();
    /**
     * With a Handler on the main looper, client messages are handled one at a time on the main
     * thread.
     */
    private Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onClientMessage(msg);
        }
    });

    public MessengerServer(Context ctx) {
        mContext = ctx;
        // Called only to open the phone link socket; a failure there is just logged and the
        // service carries on.
        CastLinkerSocketReceiver.getInstance();
    }

    public IBinder getBinder() {
        return mMessenger.getBinder();
    }

    public void RegisterListener(String ipc_pair_id, MessageListener listener) {
        mListeners.put(ipc_pair_id, listener);
    }

    public boolean SendIpcMessage(String ipc_pair_id, int track_id, Bundle ipc_obj) {
        Messenger client = mClients.get(ipc_pair_id);
        if (client == null) {
            return false;
        }
        // arg1 carries the track id and arg2 is unused.
        Message msg = Message.obtain(null, MSG_IPC, track_id, 0);
        msg.setData(ipc_obj);
        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "SendIpcMessage(): client is gone, ipc_pair_id=" + ipc_pair_id);
            mClients.remove(ipc_pair_id);
            return false;
        }
    }

    public BackgroundDownloadManager GetBackgroundDownloadManager() {
        return mBackgroundDownloadManager;
    }

    public void OnClientCrashed(String ipc_pair_id) {
        mClients.remove(ipc_pair_id);
        mListeners.remove(ipc_pair_id);
    }

    private void onClientMessage(Message msg) {
        Bundle data = msg.getData();
        String ipc_pair_id = data.getString("ipc_pair_id");
        if (msg.what == MSG_HELLO) {
            String content_id = data.getString("content_id");
            // Each hello replaces the registry entry for this content with a package holding only
            // TvRevision.
            ContentsReigister.contentPackage content = new ContentsReigister.contentPackage();
            content.putStringValue("TvRevision", data.getString("revision"));
            ContentsRegistryMapReceiverPin.putContentInfo(content_id, content);
            // A repeated hello with the same ipc_pair_id overwrites the Messenger and builds
            // another base.
            mClients.put(ipc_pair_id, msg.replyTo);
            new MessengerServerBase(mContext, this, content_id, ipc_pair_id) {
                @Override
                protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
                    message_receiver.SetMessengerServer(this);
                }
            }.onClientConnected();
        } else if (msg.what == MSG_BYE) {
            mClients.remove(ipc_pair_id);
        } else if (mListeners.get(ipc_pair_id) != null) {
            if (msg.what == MSG_REPLY) {
                mListeners.get(ipc_pair_id).onIpcMessageReply(msg.arg1, data);
            } else {
                mListeners.get(ipc_pair_id).onIpcMessage(data);
            }
        }
    }
}
