/*
 * Sends every request to the service as a Messenger message and routes the service's messages back
 * to receiver pins by class id. startBridge attaches the service binder, and no request gets
 * through before it: until then, and after endBridge, send only logs and drops the message. Phone
 * commands go as JSON strings under class 72, downloads under 82, life status under 63 and the
 * auto-update setting under 92. Phone state and listener lists are package-private so that
 * CastLinkerReceiverPin can update them from incoming events.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.seldanix.service_server_core.ActivityLifeStatusReceiverPin;
import com.seldanix.service_server_core.MessengerServer;
import com.seldanix.service_server_core.MessengerServerBase;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's end of the IPC: a proxy to the bridge that the service runs. Each API call becomes
 * one message to the service; the service's messages are routed by class to the receiver pins.
 */
public class SeldaNixTvBridgeProxy {
    private static final String TAG = "SeldaNixTvBridgeProxy";

    public interface ReceiverPin {
        public void onReceive(JSONObject event);
    }

    private Context mContext;
    private String mContentPairId;
    Activity mActivity = null;
    private SeldaNixTvBridgeClient.ControlPageSetting mControlPageSetting = null;
    private boolean mDisableSdkAutoUpdate = false;
    private MainServiceBridge mMainServiceBridge = null;
    private Messenger mServiceMessenger = null;
    /**
     * Incremented before each send, so every outgoing message carries a new, rising id starting at
     * 1.
     */
    private int mTrackId = 0;
    /**
     * Holds the last state given to notifyActivityStateChange, 3 until then, and is used to answer
     * the service's getActState query.
     */
    private int mActivityState = 3;
    /**
     * Incremented before use, so the first download gets id 1; installWebFile also advances it.
     */
    private int mDownloadId = 0;
    /**
     * Lists of pins by class id; a pin registered twice for a class receives each event twice.
     */
    private SparseArray<List<ReceiverPin>> mReceiverPins = new SparseArray<List<ReceiverPin>>();

    boolean mIsPhoneConnected = false;
    String mPhoneDevName = "UNKNOWN";
    List<SeldaNixTvBridgeClient.PhoneConnectListener> mPhoneConnectListeners = new ArrayList<SeldaNixTvBridgeClient.PhoneConnectListener>();
    List<Pair<String, SeldaNixTvBridgeClient.StringListener>> mStringListeners = new ArrayList<Pair<String, SeldaNixTvBridgeClient.StringListener>>();
    SeldaNixTvBridgeClient.SensorListener mSensorListener = null;
    SeldaNixTvBridgeClient.ForceCloseActivityEventListener mForceCloseListener = null;
    /**
     * Listeners by download id, kept until a finished or failed event removes them.
     */
    SparseArray<SeldaNixTvBridgeClient.DownloadStatusListener> mDownloadListeners = new SparseArray<SeldaNixTvBridgeClient.DownloadStatusListener>();

    /**
     * The reply messenger's handler runs on the main looper, so every incoming event, pin call and
     * listener call happens on the main thread.
     */
    private final Messenger mClientMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    });

    public SeldaNixTvBridgeProxy(Context ctx, LocalDexLibInfo lib_info, String content_pair_id, Runnable on_loaded) {
        mContext = ctx;
        mContentPairId = content_pair_id;
        // on_loaded is posted rather than called, so it runs on the main thread in a later loop
        // pass, not inside the constructor.
        new Handler(Looper.getMainLooper()).post(on_loaded);
    }

    public void SeldaNixTvBridge(Application application, Activity activity, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        // Keeps the activity so a forceClose event can finish it, then stores the pair id and page
        // as the Context form does.
        mActivity = activity;
        SeldaNixTvBridge(activity, content_pair_id, control_page_setting);
    }

    public void SeldaNixTvBridge(Context ctx, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting control_page_setting) {
        mContentPairId = content_pair_id;
        // The page is only stored here; startBridge sends it once the service is attached.
        mControlPageSetting = control_page_setting;
    }

    public void setMainServiceBridge(MainServiceBridge main_service_bridge) {
        mMainServiceBridge = main_service_bridge;
    }

    public void startBridge(IBinder service_binder) {
        // The messenger is set first, because send drops every message while it is null.
        mServiceMessenger = new Messenger(service_binder);
        Bundle hello = new Bundle();
        hello.putString("content_id", mContext.getPackageName());
        try {
            hello.putString("revision", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startBridge(): no package info");
        }
        // The order is hello first, then the stored control page, then the auto-update setting,
        // each with the next track id.
        send(MessengerServer.MSG_HELLO, ++mTrackId, hello);
        if (mControlPageSetting != null) {
            changeControlPage(mControlPageSetting);
        }
        sendSdkAutoUpdateSetting();
    }

    public void endBridge() {
        // Bye is sent before the messenger is cleared; after that every send is dropped until
        // startBridge runs again.
        send(MessengerServer.MSG_BYE, ++mTrackId, new Bundle());
        mServiceMessenger = null;
    }

    public void registerReceiverPin(int class_id, ReceiverPin pin) {
        if (mReceiverPins.get(class_id) == null) {
            mReceiverPins.put(class_id, new ArrayList<ReceiverPin>());
        }
        mReceiverPins.get(class_id).add(pin);
    }

    public boolean isPhoneConnected() {
        return mIsPhoneConnected;
    }

    public String getPhoneDevName() {
        return mPhoneDevName;
    }

    public WebViewProxy createWebView(Activity host_activity) {
        // A null activity gives null instead of a proxy.
        return host_activity == null ? null : new WebViewProxy(host_activity);
    }

    public void addStringListener(String listen_string, SeldaNixTvBridgeClient.StringListener listener) {
        mStringListeners.add(Pair.create(listen_string, listener));
    }

    public void setSensorListener(SeldaNixTvBridgeClient.SensorListener listener) {
        mSensorListener = listener;
    }

    public void setForceCloseActivityEventListener(SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener) {
        mForceCloseListener = listener;
    }

    public void addPhoneConnectListener(SeldaNixTvBridgeClient.PhoneConnectListener listener) {
        mPhoneConnectListeners.add(listener);
    }

    public void sendStringToPhone(String target_name, String message) {
        sendPhoneCommand("string", "target", target_name, "message", message);
    }

    public void setKeyboardEventFlag(boolean enable) {
        sendPhoneCommand("keyboardEvent", "enable", enable);
    }

    public void setTouchEventFlag(boolean enable) {
        sendPhoneCommand("touchEvent", "enable", enable);
    }

    public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting page_setting) {
        sendPhoneCommand("controlPage", "url", page_setting.getUrl(), "config", page_setting.getConfig());
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        sendPhoneCommand("switchToMainGame", "keepLauncherControlMs", time_ms_to_keep_launcher_control_url);
    }

    public void showPhoneIntroduce() {
        sendPhoneCommand("phoneIntroduce", "show", true);
    }

    public void hidePhoneIntroduce() {
        sendPhoneCommand("phoneIntroduce", "show", false);
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        try {
            // json_params must be the text of a JSON object; if it does not parse, the error is
            // logged and nothing is sent.
            sendPhoneCommand("multiPlayers", "enable", true, "game", game_name, "url", client_url,
                    "params", new JSONObject(json_params));
        } catch (JSONException e) {
            Log.e(TAG, "enableMultiPlayers(): JSON error in params");
        }
    }

    public void disableMultiPlayers() {
        sendPhoneCommand("multiPlayers", "enable", false);
    }

    public void notifyActivityStateChange(int new_state) {
        // The state is stored before sending, so a later getActState query answers with it even
        // when this report was dropped.
        mActivityState = new_state;
        sendInternal("reportActState{\"newState\":" + new_state + "}");
    }

    public void setActivityReadyStatusDelayed() {
        sendIpc(63, ActivityLifeStatusReceiverPin.CMD_ready_later, null);
    }

    public void notifyActivityReady() {
        sendIpc(63, ActivityLifeStatusReceiverPin.CMD_ready, null);
    }

    public void indicateActivitySwitching() {
        sendIpc(63, ActivityLifeStatusReceiverPin.CMD_switching, null);
    }

    public void indicateActivityShutDownWithoutCrash() {
        sendInternal("setQuickShutdown");
    }

    public void disableSdkAutoUpdate() {
        mDisableSdkAutoUpdate = true;
        // Sending here covers a bridge that is already started, and the flag lets startBridge send
        // it again to a bridge started later.
        sendSdkAutoUpdateSetting();
    }

    public void downloadFile(String settings, SeldaNixTvBridgeClient.DownloadStatusListener listener, boolean renew) {
        mDownloadId++;
        // The listener is registered before the request goes out, under the same id that
        // sendDownload puts into the request.
        mDownloadListeners.put(mDownloadId, listener);
        sendDownload(settings, renew, false);
    }

    public void installWebFile(String settings, boolean renew) {
        mDownloadId++;
        sendDownload(settings, renew, true);
    }

    private void sendDownload(String settings, boolean renew, boolean install) {
        Bundle params = new Bundle();
        params.putString("settings", settings);
        params.putBoolean("renew", renew);
        params.putBoolean("install", install);
        params.putInt("id", mDownloadId);
        sendIpc(82, MessengerServerBase.CMD_ID_invalid, params);
    }

    private void sendSdkAutoUpdateSetting() {
        // Nothing is sent while auto-update stays enabled; only a disable is reported.
        if (mDisableSdkAutoUpdate) {
            Bundle params = new Bundle();
            params.putString("key", "disableSdkAutoUpdate");
            params.putString("value", "true");
            sendIpc(92, MessengerServerBase.CMD_ID_invalid, params);
        }
    }

    /**
     * key_values must alternate String key and value, e.g. ("string", "target", "tv", "message",
     * "hi") becomes {"cmd":"string","target":"tv","message":"hi"}; an odd count runs past the end
     * of the array.
     */
    private void sendPhoneCommand(String cmd, Object... key_values) {
        try {
            JSONObject json = new JSONObject().put("cmd", cmd);
            for (int i = 0; i < key_values.length; i += 2) {
                json.put((String) key_values[i], key_values[i + 1]);
            }
            Bundle params = new Bundle();
            params.putString("json", json.toString());
            sendIpc(72, MessengerServerBase.CMD_ID_invalid, params);
        } catch (JSONException e) {
            Log.e(TAG, "sendPhoneCommand(): JSON error, cmd=" + cmd);
        }
    }

    private void sendIpc(int class_id, int cmd_id, Bundle params) {
        send(MessengerServer.MSG_IPC, ++mTrackId, MessengerServerBase.buildIpcBundle(class_id, cmd_id, params));
    }

    private void sendInternal(String cmd_str) {
        send(MessengerServer.MSG_IPC, ++mTrackId, MessengerServerBase.BuildIpcInternalBundle(cmd_str));
    }

    private void send(int what, int track_id, Bundle data) {
        if (mServiceMessenger == null) {
            Log.e(TAG, "send(): bridge is not started");
            return;
        }
        // arg1 carries the track id, and every message gets the pair id and this proxy's reply
        // messenger.
        Message msg = Message.obtain(null, what, track_id, 0);
        // data must not be null, because the pair id is written into it.
        data.putString("ipc_pair_id", mContentPairId);
        msg.setData(data);
        msg.replyTo = mClientMessenger;
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "send(): RemoteException");
        }
    }

    private void onServiceMessage(Message msg) {
        Bundle ipc_obj = msg.getData();
        // Internal messages carry a command string, and only getActState is answered, with the
        // stored activity state.
        if (ipc_obj.getBoolean("internalMsg", false)) {
            if ("getActState".equals(ipc_obj.getString("cmd_str"))) {
                sendInternal("getActStateResult{\"curState\":" + mActivityState + "}");
            }
        } else {
            // Other messages name a class; the json string in their params bundle is parsed once
            // and handed to each pin registered for that class, in registration order.
            List<ReceiverPin> pins = mReceiverPins.get(ipc_obj.getInt("class"));
            try {
                JSONObject event = new JSONObject(ipc_obj.getBundle("params").getString("json"));
                for (int i = 0; pins != null && i < pins.size(); i++) {
                    pins.get(i).onReceive(event);
                }
            } catch (JSONException e) {
                Log.e(TAG, "onServiceMessage(): JSON error in " + ConstGlobal.SimpleUnpackString(ipc_obj));
            }
        }
        // A reply carrying the service's track id goes back for every message, including internal
        // ones and ones whose JSON failed to parse.
        send(MessengerServer.MSG_REPLY, msg.arg1, new Bundle());
    }
}
