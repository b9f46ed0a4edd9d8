/*
 * Serves one IPC pair. Incoming bundles go either to internal handling (activity state reports and
 * the quick-shutdown flag) or to a receiver registered under an integer class id. Outgoing bundles
 * carry a track id that increases by one per send. When the client connects, it asks for the
 * client's activity state and starts a thread that pings once a second. A failed ping stops that
 * thread and, unless a new monitor starts within 500 ms, treats the client as state 6. Fine states
 * are folded into active, paused or destroyed on the main thread, then broadcast to every receiver
 * and logged. A destroyed state reached from below state 4 is reported to the MessengerServer as a
 * crash, unless quick shutdown was flagged.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.seldanix.service_client.ContentsReigister;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerServerBase implements MessengerServer.MessageListener {
    /**
     * Passing this as cmd_id to buildIpcBundle leaves the "cmd" key out of the bundle.
     */
    public static final int CMD_ID_invalid = -1;

    /**
     * These rough states are derived in checkActivityStatusChange: client states 1 to 3 become
     * active, 4 becomes paused, and any other value becomes destroyed.
     */
    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;

    private static final String TAG = "MessengerServerBase";

    private Context mContext;
    private int mTrackId = 0;
    private MessengerServer mMessengerServer;
    private String mIpcPairId;
    private String mContentId;
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers = new SparseArray<AsyncIpcMessageReceiver>();
    private ReceiverDispatcherServerSite mReceiverDispatcherServerSite = null;
    private DownloaderServerSite mDownloaderServerSite = null;
    private SettingsServerSite mSettingsServerSite = null;

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Every start or stop increments this token, and a monitor thread loops only while its
     * captured copy still matches. A stop therefore ends the thread at its next check without
     * interrupting it.
     */
    private volatile int mActivityMonitorToken = 0;
    public boolean mIsClientActivityCrashed = false;
    public boolean mUnderQuickShutdown = false;
    /**
     * Starts at fine state 6, which maps to destroyed and so agrees with the rough state below. A
     * value below 4 here is what lets a later destroyed state count as a crash.
     */
    public int mClientActiviyState = 6;
    public int mClientActivityRoughState = ACTIVITY_destroyed;
    /**
     * Set on each logged start; the end log reports the milliseconds elapsed since this value.
     */
    private long mContentStartTimeStamp = 0;

    /**
     * OnControlMessage returns the reply that onIpcMessage hands back. SetMessengerServer(null)
     * detaches a replaced receiver. OnLinkedActivityStatusChange runs on the main thread, and only
     * when the rough state changes.
     */
    public static interface AsyncIpcMessageReceiver {
        public Bundle OnControlMessage(Bundle ipc_obj);
        public void SetMessengerServer (MessengerServerBase caller);
        void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status);
    }

    public MessengerServerBase(Context ctx, MessengerServer messenger_server, String content_id, String ipc_pair_id) {
        Log.i(TAG, "MessengerServerBase(): content_id=" + content_id + " ipc_pair_id=" + ipc_pair_id);
        mContext = ctx;
        mMessengerServer = messenger_server;
        mIpcPairId = ipc_pair_id;
        mContentId = content_id;
        // Makes this object the listener the MessengerServer calls for messages on this pair id.
        mMessengerServer.RegisterListener(mIpcPairId, this);

        if (CastLinkerSocketReceiver.getInstance() != null) {  // CastLinker socket can be null if initialization failed.
            mReceiverDispatcherServerSite = new ReceiverDispatcherServerSite(ctx, CastLinkerSocketReceiver.getInstance());
        } else {
            Log.e(TAG, "MessengerServerBase(): initial ReceiverDispatcherServerSite failed");
        }
        mDownloaderServerSite = new DownloaderServerSite(ctx, content_id, messenger_server.GetBackgroundDownloadManager());
        mSettingsServerSite = new SettingsServerSite(ctx);

        // If the dispatcher was not created it is null here, so class 72 gets no receiver and its
        // messages return a null reply.
        RegisterMessageReceiver(72, mReceiverDispatcherServerSite);
        RegisterMessageReceiver(63,
                ActivityLifeStatusReceiverPin.getInstance().createReceiver(mContentId, this));
        RegisterMessageReceiver(82, mDownloaderServerSite);
        RegisterMessageReceiver(92, mSettingsServerSite);
    }


    // Implements MessengerServer.MessageListener
    @Override
    public Bundle onIpcMessage(Bundle ipc_obj) {
        Bundle ret_obj = null;

        // Internal messages carry a command string instead of a target class and produce no reply.
        boolean is_internal_msg = ipc_obj.getBoolean("internalMsg", false);
        if (is_internal_msg) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        } else {
            // Bundle.getInt returns 0 when "class" is absent. An id with no registered receiver
            // yields a null reply.
            int target_class_id = ipc_obj.getInt("class");
            if (mMessageReceivers.get(target_class_id) != null) {
                ret_obj = mMessageReceivers.get(target_class_id).OnControlMessage(ipc_obj);
            }
        }

        return ret_obj;
    }

    // Implements MessengerServer.MessageListener
    @Override
    public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        // Replies to async messages are only logged; nothing waits on them.
        Log.i(TAG, " Get track_id=" + async_msg_track_id + " msg=" + ConstGlobal.SimpleUnpackString(ipc_reply_obj));
    }

    // Implements MessengerServer.MessageListener
    @Override
    public void onClientConnected() {
        // The current state is requested before pinging starts, so the rough state is refreshed
        // from the client's answer.
        Bundle activity_status_query = BuildIpcInternalBundle("getActState");
        SendIpcMessage(activity_status_query);
        startActivityMonitor();
    }

    /**
     * An existing receiver for the id is detached before removal. Passing null only unregisters,
     * and the hook setMessengerServerImpl runs before the new receiver is stored.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        // Unregister an old one
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if (old_one != null) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(class_id);
        }

        // Register new one
        if (message_receiver != null) {
            setMessengerServerImpl(message_receiver);
            mMessageReceivers.put(class_id, message_receiver);
        }
    }

    /**
     * Synchronized so the monitor thread and other callers never share or skip a track id; the
     * first message sent gets id 1.
     */
    public synchronized boolean SendIpcMessage(Bundle ipc_obj) {
        mTrackId ++;
        return mMessengerServer.SendIpcMessage(mIpcPairId, mTrackId, ipc_obj);
    }

    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);

        return ipc_obj;
    }

    /**
     * For example, buildIpcBundle(82, CMD_ID_invalid, null) gives a bundle holding only class=82.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putInt("class", target_class_id);
        if (cmd_id != CMD_ID_invalid) {
            ipc_obj.putInt("cmd", cmd_id);
        }

        if (params != null) {
            ipc_obj.putBundle("params", params);
        }

        return ipc_obj;
    }

    public String getIpcPairId() {
        return mIpcPairId;
    }

    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        // The base version only logs an error; it is called for each receiver registered with a
        // non-null value.
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }

    // Start/Stop Activity monitor
    private synchronized void startActivityMonitor() {
        // Bumping the token makes any older monitor thread exit at its next loop check.
        mActivityMonitorToken++;
        final int current_token = mActivityMonitorToken;

        new Thread(new Runnable() {
            public void run() {
                while (current_token == mActivityMonitorToken) {
                    Bundle ping_msg = BuildIpcInternalBundle("ping");
                    // After a failed send the outer loop ends, because stopActivityMonitor changes
                    // the token; one more sleep still runs first.
                    if (!SendIpcMessage(ping_msg)) {
                        stopActivityMonitor();
                        // Captures the token after the stop. If a new monitor starts or another
                        // stop happens within 500 ms, the token differs and no destroyed state is
                        // reported.
                        final int current_token = mActivityMonitorToken;
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //If not changed, really crash happened ;-(
                                if (current_token == mActivityMonitorToken) {
                                    // State 6 maps to destroyed; it counts as a crash only if the
                                    // last fine state was below 4.
                                    checkActivityStatusChange(6);
                                }
                            }
                        }, 500);
                    }

                    SystemClock.sleep(1000);
                }
            }
        }).start();
    }

    private synchronized void stopActivityMonitor() {
        mActivityMonitorToken++;
    }

    private void checkActivityStatusChange(final int current_status) {
        // Posted to the main looper so state fields and receiver callbacks are updated serially,
        // whichever thread reported the change.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                int new_rough_state;
                if (current_status == 1 ||
                        current_status == 2 ||
                        current_status == 3) {
                    new_rough_state = ACTIVITY_active;
                } else if (current_status == 4) {
                    new_rough_state = ACTIVITY_paused;
                } else {
                    new_rough_state = ACTIVITY_destroyed;
                }

                // Example: last state 2 and new state 6 set the crash flag. Last state 4 and new
                // state 6 leave the flag as it was, since a paused client ending is not treated as
                // a crash.
                if (new_rough_state != ACTIVITY_destroyed) {
                    mIsClientActivityCrashed = false;
                } else if (mClientActiviyState < 4) {
                    // Crash
                    mIsClientActivityCrashed = true;
                }

                mClientActiviyState = current_status;

                // Changes within one rough state, such as 1 to 3, update the fine state but notify
                // no receiver.
                if (mClientActivityRoughState != new_rough_state) {
                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_state;
                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId +
                            " change to " + new_rough_state);

                    // Inform receivers
                    for (int i = 0; i < mMessageReceivers.size(); i++) {
                        mMessageReceivers.valueAt(i).OnLinkedActivityStatusChange(old_rough_status, new_rough_state);
                    }

                    logActivityStatus(old_rough_status, new_rough_state);
                }

                // A client back below state 4 cancels a pending quick shutdown.
                if (mClientActiviyState < 4) {
                    mUnderQuickShutdown = false;
                }

                // Once destroyed, pinging stops; a new onClientConnected restarts it.
                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    stopActivityMonitor();
                }


                // Dispatch crash event
                if (mClientActivityRoughState == ACTIVITY_destroyed && mIsClientActivityCrashed) {
                    // A quick-shutdown flag suppresses one crash report and is then cleared.
                    if (!mUnderQuickShutdown) {
                        Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId + " Found crash");
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH,
                                0,
                                getContentDescription(mContentId),
                                mContentId,
                                "",
                                true);

                        mMessengerServer.OnClientCrashed(mIpcPairId);
                    } else {
                        mUnderQuickShutdown = false;
                    }
                }
            }
        });
    }

    private void handleInternalMessage(String msg) {
        // indexOf(...) == 0 is a prefix test, and the JSON follows the prefix directly. For
        // example, "getActStateResult{\"curState\":2}" gives 2, which maps to active. Bad JSON or
        // a missing key is logged and the message dropped.
        if (msg.indexOf("getActStateResult") == 0) {
            JSONObject json_obj;
            int current_activity_state;
            try {
                json_obj = new JSONObject(msg.substring("getActStateResult".length()));
                current_activity_state = json_obj.getInt("curState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }
            checkActivityStatusChange(current_activity_state);
        } else if (msg.indexOf("reportActState") == 0) {  // Activity state change msg
            JSONObject json_obj;
            int current_activity_state;
            try {
                json_obj = new JSONObject(msg.substring("reportActState".length()));
                current_activity_state = json_obj.getInt("newState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }
            checkActivityStatusChange(current_activity_state);
        } else if (msg.indexOf("setQuickShutdown") == 0) { // quick shutdown, avoid crash process
            // Marks the next destroyed state as expected, so checkActivityStatusChange skips the
            // crash report.
            mUnderQuickShutdown = true;
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + msg);
        }
    }

    private void logActivityStatus(int old_rough_state, int new_rough_state) {
        // A start is logged on becoming active from any state but paused. So destroyed to active
        // logs a start and resets the timestamp, while paused to active logs nothing.
        if (old_rough_state != ACTIVITY_paused && new_rough_state == ACTIVITY_active) { // Start
            mContentStartTimeStamp = System.currentTimeMillis();
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START,
                    0,
                    getContentDescription(mContentId),
                    mContentId,
                    "",
                    true);
        } else if (new_rough_state == ACTIVITY_destroyed) {
            // The duration is measured from the last logged start.
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                    System.currentTimeMillis() - mContentStartTimeStamp,
                    getContentDescription(mContentId),
                    mContentId,
                    "",
                    true);
        }
    }

    private String getContentDescription(String content_id) {
        // Content not found in the registry is described as "0.0.0".
        ContentsReigister.contentPackage content_package = ContentsRegistryMapReceiverPin.getContentInfo(content_id);
        String description;
        if (content_package != null) {
            description = content_package.getStringValue("TvRevision");
        } else {
            description = "0.0.0";
        }

        return description;
    }
}
