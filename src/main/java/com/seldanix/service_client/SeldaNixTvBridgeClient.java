/*
 * Binds an app's activity or service to a remote link service, keeps a dynamically loaded library
 * file in sync between the app and that service, and then starts a bridge proxy that phone-link,
 * web view, download and multiplayer calls are forwarded to. The constructor records the client in
 * a process-wide map keyed by content pair id and schedules a bind on the main thread, which
 * retries every second until a binder arrives. When the service connects, the version codes and
 * MD5 values of the local and remote library files are compared and the newer file is copied
 * across. The client then either kills and rebinds the service, or creates the proxy, whose load
 * callback starts the bridge and runs the queued init callbacks once. Most public calls only log,
 * or do nothing, while the proxy has not been created.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content.browser.service_public.R;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixTvBridgeClient {

    private static final String TAG = "SeldaNixTvBridgeClient";

    /**
     * Sentinel URL held by a ControlPageSetting built with the no-argument constructor.
     */
    public static final String NO_CONTROL_PAGE="NO_CONTROL_PAGE";

    /**
     * Maps each content pair id to its client. A second client created with the same id replaces
     * the earlier entry. getInstance scans this map by context identity. An entry is removed only
     * when its owning activity is destroyed and the entry still points to that client.
     */
    private static Map<String,SeldaNixTvBridgeClient> mSeldaNixTvBridgeClientInProcess=new HashMap<String,SeldaNixTvBridgeClient>();

    private Context mContext;
    private Activity mActivity=null;
    private Application mApplication=null;
    private String mContentPairId;
    private boolean mIsActivity=false;
    /**
     * Set true only on the first run of mStartBridgeCallback and never cleared. It decides whether
     * endBridge acts, whether getLoadedBridgeProxy returns the proxy, and whether startBridge runs
     * the callback directly.
     */
    private boolean mIsBridgeLoaded=false;
    /**
     * Created lazily by startBridge after the first successful sync and never set back to null, so
     * it survives disconnects and reconnects.
     */
    private SeldaNixTvBridgeProxy mSeldaNixTvBridgeProxy=null;
    private WebViewProxy mWebViewProxy=null;
    private LocalDexLibInfo mLocalDexLibInfo;
    /**
     * Binder proxy to the remote service. It is non-null from onServiceConnected until a
     * disconnect, a kill or disconnectFromService.
     */
    private ICastLinkerServiceProxy mService=null;
    /**
     * Drained only on the first bridge load. Callbacks added after that point are stored but never
     * run by this class.
     */
    private List<Runnable> mClientOnInitedCallbacks=new ArrayList<Runnable>();
    /**
     * Gates every bind retry. disconnectFromService clears it and manualConnectToService sets it
     * again.
     */
    private boolean mDoReconnectService=true;
    /**
     * Remembered so that the flag is applied to the bridge when it first loads, even if it was
     * requested before the proxy existed.
     */
    private boolean mDisableSdkAutoUpdate=false;
    private ControlPageSetting mControlPageSetting=null;
    private Intent mCastLinkerServiceIntent=null;

    private ServiceConnectionImpl mServiceConnectionImpl=new ServiceConnectionImpl();
    private Handler mMainThreadHandler=new Handler(Looper.getMainLooper());
    /**
     * Bind attempt that reschedules itself. It stops once mService is set or reconnecting is
     * disabled.
     */
    private Runnable mBindToCastLinkerServer=new Runnable(){
        @Override
        public void run() {
            // Removing any pending copy first keeps at most one retry queued, even when run() is
            // invoked directly by manualConnectToService.
            mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
            if(mDoReconnectService&&mService==null){
                Log.d(TAG, "bindToCastLinkerServer()");
                // Starting the service before binding keeps it running as a started service,
                // independent of this binding.
                mContext.startService(mCastLinkerServiceIntent);
                if(!mContext.bindService(mCastLinkerServiceIntent,
                        mServiceConnectionImpl,
                        Context.BIND_AUTO_CREATE)){
                    Log.e(TAG, "Failed to bind to service");
                }
                // next retry targets the best available service package
                initServiceIntent(true);
                // Retries every 1000 ms. onServiceConnected does not cancel this, but the next run
                // sees mService set and does nothing.
                mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 1000);
            }
        }
    };

    /**
     * Handed to the proxy constructor and also run directly by startBridge on later connections.
     * The first run builds the bridge and registers the receivers. Every run with a bound service
     * passes the current remote interface to the bridge.
     */
    private Runnable mStartBridgeCallback=new Runnable(){
        @Override
        public void run() {
            boolean is_first_loaded=false;
            if(!mIsBridgeLoaded) {
                // Activity clients pass the application and the activity. Service clients pass
                // only their context.
                if(mIsActivity){
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mApplication, mActivity, mContentPairId, mControlPageSetting);
                }else {
                    mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mContext, mContentPairId, mControlPageSetting);
                }
                if(mDisableSdkAutoUpdate){
                    mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
                }
                mIsBridgeLoaded=true;
                CastLinkerReceiverPin.registerAllReceiverPins(SeldaNixTvBridgeClient.this);
                ImeReceiverPin.getInstance(mContext);
                is_first_loaded=true;
            }
            if(mService!=null){
                try {
                    mSeldaNixTvBridgeProxy.startBridge(mService.getICastLinkerService());
                    mSeldaNixTvBridgeProxy.setMainServiceBridge(new MainServiceBridge(mService));
                }catch(RemoteException e){
                    Log.e(TAG, "StartBridgeCallback(): RemoteException");
                }
            }
            // Init callbacks run only in the run that first loaded the bridge, so reconnects do
            // not repeat them.
            if(is_first_loaded) {
                for (int i = 0; i < mClientOnInitedCallbacks.size(); i++) {
                    mClientOnInitedCallbacks.get(i).run();
                }
                mClientOnInitedCallbacks.clear();
            }
        }
    };
    /**
     * Chunk size in bytes for library file transfers in both directions.
     */
    static final int DATA_BLOCK= 16384;


    /**
     * Order matters: the client is registered in the map first, then the intent is built and the
     * first bind is posted 500 ms later, after which retries come every 1000 ms.
     */
    private SeldaNixTvBridgeClient(Context ctx, boolean is_activity, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        Log.i(TAG,"content_pair_id="+content_pair_id);
        mContentPairId=content_pair_id;
        // put replaces any client already registered under the same content pair id.
        mSeldaNixTvBridgeClientInProcess.put(content_pair_id,this);
        mIsActivity=is_activity;
        if(is_activity) {
            mActivity=(Activity)ctx;
            mApplication=mActivity.getApplication();
            // Only activity clients watch the lifecycle, so only they disconnect automatically
            // when their activity is destroyed.
            registerActivityLifecycleListener(mApplication);
        }
        mContext=ctx;
        mControlPageSetting=control_page_setting;
        mClientOnInitedCallbacks.add(oninited_callback);
        mLocalDexLibInfo=new LocalDexLibInfo(ctx, 2);
        initServiceIntent(true);
        mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInActivity(final Activity activity, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(activity, true, content_pair_id, control_page_setting, oninited_callback);
    }

    public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInService(Context ctx, String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback) {
        return new SeldaNixTvBridgeClient(ctx, false, content_pair_id, control_page_setting, oninited_callback);
    }

    /**
     * Only cancels the pending retry. mDoReconnectService stays true, so a later service
     * disconnect still schedules a rebind.
     */
    public void disableAutoConnectToService() {
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
    }

    /**
     * Runs the bind attempt synchronously on the calling thread. If a binder is already held, it
     * only cancels the pending retry.
     */
    public void manualConnectToService() {
        mDoReconnectService = true;
        mBindToCastLinkerServer.run();
    }

    /**
     * The flag is cleared first so that neither the retry runnable nor a later disconnect callback
     * schedules a new bind.
     */
    public void disconnectFromService() {
        mDoReconnectService = false;
        mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
        if (mService != null) {
            endBridge();
            mService = null;
        }
        try {
            mContext.unbindService(mServiceConnectionImpl); // also drops a bind still waiting for onServiceConnected
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "disconnectFromService(): not bound");
        }
    }

    /**
     * Returns false until the proxy exists.
     */
    public boolean isPhoneConnected() {
        return mSeldaNixTvBridgeProxy != null && mSeldaNixTvBridgeProxy.isPhoneConnected();
    }

    /**
     * Returns null before the first successful sync has created the proxy.
     */
    public  WebViewProxy createWebView(Activity host_activity) {
        if(mSeldaNixTvBridgeProxy == null){
            return null;
        }
        return mSeldaNixTvBridgeProxy.createWebView(host_activity);
    }

    /**
     * Any existing view is destroyed with no callback before the new one is created. For clients
     * created in a service mActivity is null, and that null is what reaches the proxy.
     */
    public void showWebView(String url) {
        if(mSeldaNixTvBridgeProxy!=null) {
            if(mWebViewProxy!=null){
                Log.i(TAG,"WebView switched");
                mWebViewProxy.destroyView(null);
            }
            mWebViewProxy=createWebView(mActivity);
            if(mWebViewProxy!=null) {
                mWebViewProxy.showView(url);
            }else{
                Log.e(TAG,"showWebView(): failed, maybe not available host activity");
            }
        }
    }

    /**
     * The callback is passed on only when a view exists. Without a proxy or a view, the callback
     * is never run.
     */
    public void destroyWebView(Runnable callback) {
        if(mSeldaNixTvBridgeProxy!=null) {
            if(mWebViewProxy!=null){
                mWebViewProxy.destroyView(callback);
            }
            mWebViewProxy=null;
        }
    }

    public void addOnInitedCallback(Runnable callback) {
        mClientOnInitedCallbacks.add(callback);
    }

    public interface StringListener{
        public void onStringEvent(String target_name, String message);
    }

    /**
     * Listens on the default target name "phoneBroadcast".
     */
    public void addStringListener(StringListener listener) {
        addStringListener("phoneBroadcast", listener);
    }

    /**
     * A null listen_string is also rejected, with the same not-ready message.
     */
    public void addStringListener(String listen_string, StringListener listener) {
        if(mSeldaNixTvBridgeProxy == null || listen_string == null){
            Log.e(TAG,"addStringListener(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.addStringListener(listen_string,listener);
        }
    }

    public interface SensorListener{
        public void onSensorEvent(int sensor_type, long timestamp, float[] values);
    }

    public void setSensorListener(SensorListener listener) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"setSensorListener(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.setSensorListener(listener);
        }
    }

    public interface ForceCloseActivityEventListener{

        public boolean onForceCloseActivity();
    }

    public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.setForceCloseActivityEventListener(listener);
        }
    }

    public interface PhoneConnectListener{

        public void onConnected();

        public void onDisconnect();
    }

    public void addPhoneConnectListener(PhoneConnectListener listener) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"addPhoneConnectListener(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.addPhoneConnectListener(listener);
        }
    }

    /**
     * Sends to the default target name "tvBroadcast".
     */
    public void sendStringToPhone(String message) {
        sendStringToPhone("tvBroadcast",message);
    }

    public void sendStringToPhone(String target_name, String message) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"sendStringToPhone(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.sendStringToPhone(target_name,message);
        }
    }

    public void setKeyboardEventFlag(boolean enable) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"setKeyboardEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.setKeyboardEventFlag(enable);
        }
    }

    public void setTouchEventFlag(boolean enable) {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"setTouchEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
        }else{
            mSeldaNixTvBridgeProxy.setTouchEventFlag(enable);
        }
    }

    public void notifyActivityStateChange(int new_state) {
        if (mSeldaNixTvBridgeProxy != null) {
            mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
        }
    }

    /**
     * Returns "UNKNOWN" until the proxy exists.
     */
    public String getPhoneDevName(){
        return mSeldaNixTvBridgeProxy==null?"UNKNOWN":mSeldaNixTvBridgeProxy.getPhoneDevName();
    }

    public void setActivityReadyStatusDelayed() {
        if(mSeldaNixTvBridgeProxy!=null) {
            mSeldaNixTvBridgeProxy.setActivityReadyStatusDelayed();
        }
    }

    public void notifyActivityReady() {
        if(mSeldaNixTvBridgeProxy!=null) {
            mSeldaNixTvBridgeProxy.notifyActivityReady();
        }
    }

    public void indicateActivitySwitching(){
        if(mSeldaNixTvBridgeProxy!=null) {
            mSeldaNixTvBridgeProxy.indicateActivitySwitching();
        }
    }

    public void indicateActivityShutDownWithoutCrash(){
        if(mSeldaNixTvBridgeProxy!=null) {
            mSeldaNixTvBridgeProxy.indicateActivityShutDownWithoutCrash();
        }
    }

    /**
     * Without a proxy the new setting is dropped, and the setting passed to the constructor is the
     * one used when the bridge loads.
     */
    public void changeControlPage(ControlPageSetting page_setting){
        if(mSeldaNixTvBridgeProxy!=null) {
            mControlPageSetting=page_setting;
            mSeldaNixTvBridgeProxy.changeControlPage(page_setting);
        }
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url){
        if(mSeldaNixTvBridgeProxy!=null) {
            mSeldaNixTvBridgeProxy.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
        }
    }

    public void showPhoneIntroduce(){
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"showPhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        }else{
            mSeldaNixTvBridgeProxy.showPhoneIntroduce();
        }
    }

    public void hidePhoneIntroduce(){
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"hidePhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
        }else{
            mSeldaNixTvBridgeProxy.hidePhoneIntroduce();
        }
    }

    public interface DownloadStatusListener{

        public void onProgressUpdate(double progress);

        public void onFinished();

        public void onFailed(int error_code);
    }

    /**
     * Packs the arguments into a JSON string before checking the proxy. A null move_to_folder is
     * sent as "NO_MOVE", for example
     * {"download_url":u,"suggest_file_name":f,"speed_limit_kbs":100,"thread_max":2,"move_to_folder":"NO_MOVE"}.
     * renew is passed separately and is not part of the JSON.
     */
    public void downloadFile(String download_url, String suggest_file_name, String move_to_folder, DownloadStatusListener listener, int speed_limit_kbs, int thread_max, boolean renew){
        String setting_str;
        try {
            JSONObject setting_json = new JSONObject();
            setting_json.put("download_url", download_url);
            setting_json.put("suggest_file_name", suggest_file_name);
            setting_json.put("speed_limit_kbs", speed_limit_kbs);
            setting_json.put("thread_max", thread_max);
            if(move_to_folder!=null){
                setting_json.put("move_to_folder", move_to_folder);
            }else{
                setting_json.put("move_to_folder", "NO_MOVE");
            }
            setting_str = setting_json.toString();
        }catch(JSONException e){
            Log.e(TAG,"downloadFile(): JSON error");
            return;
        }
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"downloadFile(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.downloadFile(setting_str, listener, renew);
    }

    /**
     * Builds the same JSON as downloadFile but without a move_to_folder key.
     */
    public void installWebFile(String download_url, String apk_file_name, int speed_limit_kbs, int thread_max, boolean renew){
        String settings_str;
        try {
            JSONObject setting_json = new JSONObject();
            setting_json.put("download_url", download_url);
            setting_json.put("suggest_file_name", apk_file_name);
            setting_json.put("speed_limit_kbs", speed_limit_kbs);
            setting_json.put("thread_max", thread_max);
            settings_str = setting_json.toString();
        }catch(JSONException e){
            Log.e(TAG,"installWebFile(): JSON error");
            return;
        }
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"installWebFile(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.installWebFile(settings_str, renew);
    }

    public String getLibInfo() {
        return mLocalDexLibInfo.getLibInfoJson();
    }

    public String getServiceVerName() {
        String lib_info_string=mLocalDexLibInfo.getLibInfoJson();
        String ver_name="0.0.0.0";
        try {
            JSONObject client_info_json = new JSONObject(lib_info_string);
            ver_name=client_info_json.getString("VersionName");
        }catch(JSONException e){
            Log.e(TAG,"getServiceVerName(): JSON error");
        }
        return ver_name;
    }

    /**
     * A null json_params becomes "{}". A null game name or URL aborts the call before the proxy is
     * checked.
     */
    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        if (client_url == null || game_name == null) {
            Log.e(TAG, "enableMultiPlayers(): client_url is NULL, game_name is NULL");
            return;
        }
        if (json_params == null) {
            json_params = "{}";
        }
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"enableMultiPlayers(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.enableMultiPlayers(game_name, client_url, json_params);
    }

    public void disableMultiPlayers() {
        if(mSeldaNixTvBridgeProxy==null){
            Log.e(TAG,"disableMultiPlayers(): mSeldaNixTvBridgeProxy not ready");
            return;
        }
        mSeldaNixTvBridgeProxy.disableMultiPlayers();
    }

    /**
     * Matches by context identity (==), not equals. It returns null when no client was created
     * with this exact context, and the first match in map order when several were.
     */
    public static SeldaNixTvBridgeClient getInstance(final Context ctx) {
        return getSeldaNixTvBridgeClientHasSameContext(ctx);
    }

    /**
     * Returns null until the bridge has loaded, even if the proxy object already exists.
     */
    public SeldaNixTvBridgeProxy getLoadedBridgeProxy() {
        return (mSeldaNixTvBridgeProxy != null && mIsBridgeLoaded) ? mSeldaNixTvBridgeProxy : null;
    }

    /**
     * The flag is stored so that mStartBridgeCallback applies it on the first load. If the bridge
     * has already loaded, it is also applied immediately.
     */
    public void disableSdkAutoUpdate() {
        mDisableSdkAutoUpdate = true;
        if (getLoadedBridgeProxy() != null) {
            mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
        }
    }

    /**
     * Without a package, the intent is implicit and carries only the action. When
     * SeldaNixPackageInfo reports a valid container, the intent is pinned to that package.
     */
    private void initServiceIntent(boolean use_best_service){
        mCastLinkerServiceIntent=new Intent("seldanix.service.Link_service");
        if(use_best_service){
            ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
            if(best_service_container!=null){
                Log.d(TAG, "initServiceIntent(): change intent to" + best_service_container.packageName);
                mCastLinkerServiceIntent.setPackage(best_service_container.packageName);
            }
        }
    }


    /**
     * Binding callbacks are delivered on the main thread, so the sync and the bridge start run
     * there too.
     */
    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()'ed to " + name);
            mService = ICastLinkerServiceProxy.Stub.asInterface(service);
            syncDexFileAndStartBridge();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()'ed to " + name);
            // Acts only if a binder was held. It ends the bridge, drops the binder and, unless
            // reconnecting is disabled, rebinds after 500 ms.
            if (mService != null) {
                endBridge();
                mService = null;
                if (mDoReconnectService) {
                    mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
                }
            }
        }
    }

    /**
     * The bridge is started only when the sync returns true. A false result means the service was
     * killed and a rebind has already been scheduled.
     */
    private void syncDexFileAndStartBridge() {
        if (syncDexFile()) {
            startBridge();
        }

    }

    /**
     * Compares "VersionCode", "LibFileMD5" and "PacakgeName" from the local and remote info JSON.
     * If parsing fails, both codes stay 0 and both MD5 values stay "0". It returns false whenever
     * it has killed the service to force a rebind.
     */
    private boolean syncDexFile() {
        String service_package_name = null;
        try {
            String client_json_str = mLocalDexLibInfo.getLibInfoJson();
            String service_json_str = mService.getDynamicLibraryFileInfo();
            Log.i(TAG, "syncDexFile(): local lib dex info=" + client_json_str);
            Log.i(TAG, "syncDexFile(): remote lib dex info=" + service_json_str);
            int client_vercode = 0;
            int service_vercode = 0;
            String client_md5 = "0";
            String service_md5 = "0";
            try {
                JSONObject client_info_json = new JSONObject(client_json_str);
                JSONObject service_info_json = new JSONObject(service_json_str);
                client_vercode = Integer.parseInt(client_info_json.getString("VersionCode"));
                service_vercode = Integer.parseInt(service_info_json.getString("VersionCode"));
                client_md5 = client_info_json.getString("LibFileMD5");
                service_md5 = service_info_json.getString("LibFileMD5");
                if (service_info_json.has("PacakgeName")) {
                    service_package_name = service_info_json.getString("PacakgeName");
                }
            } catch (JSONException e) {
                Log.e(TAG, "syncDexFile(): JSON error");
            }

            // Copying happens only when the codes differ and both are below 5000. Example: local
            // 120 and remote 118 pushes the local file. Local 118 and remote 120 pulls the remote
            // file. Local 120 and remote 6000 skips copying and goes to the package check.
            if (client_vercode != service_vercode &&
                    (isNotDebugVersion(client_vercode) && isNotDebugVersion(service_vercode))) {
                if (client_vercode > service_vercode) {//copy local new dex file to service dex file
                    Log.i(TAG, "syncDexFile(): copyDexFileToService");
                    copyDexFileToService(client_md5);
                    // If the service has already loaded its library, it is killed and rebound
                    // rather than continuing with the old copy.
                    if (mService.isDynamicLibraryLoaded()) {
                        killAndReconnectService();
                        return false;
                    }
                } else if (client_vercode < service_vercode) { //copy remote new dex file to local dex file
                    Log.i(TAG, "syncDexFile(): copyDexFileFromService");
                    if (copyDexFileFromService(service_md5)) {
                        // The local info is replaced only when the pulled file matched the remote
                        // MD5 and the rename succeeded.
                        mLocalDexLibInfo.overrideLibInfo(service_json_str);
                    }
                    // A proxy that already exists means a library copy is already in use in this
                    // process, so the user is shown the restart message.
                    if (mSeldaNixTvBridgeProxy != null) {
                        Log.e(TAG, "syncDexFile(): Oh my god, loaded dex is changed, need to restart activity, but how?...");
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.Client_Restartapp), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // With equal codes, or when either code is 5000 or above, a service whose reported
                // package is missing or differs from the valid container is killed and rebound.
                ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
                if (best_service_container != null) {
                    if (service_package_name == null ||
                            !service_package_name.equals(best_service_container.packageName)) {
                        Log.i(TAG, "syncDexFile(): Not the best service when vercode match");
                        killAndReconnectService();
                        return false;
                    }
                }
                if (!client_md5.equals(service_md5)) {
                    Log.e(TAG, "syncDexFile(): version code is same but MD5 is different, may connect with debug service");
                }
            }
            // Every path that reaches this line asks the service to load its library, including
            // the ones that copied a file.
            mService.loadLibrary();
        } catch (RemoteException e) {
            Log.e(TAG, "syncDexFile(): RemoteException");
        }
        // Checked again after the copy paths. The result is true only when no valid container is
        // reported, or when the service's reported package equals it.
        ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
        if (best_service_container != null) {
            if (service_package_name == null ||
                    !service_package_name.equals(best_service_container.packageName)) {
                killAndReconnectService();
                return false;
            }
        }
        return true;
    }

    /**
     * The proxy is built once and receives the callback. Until the bridge has loaded, the callback
     * is left to the proxy. After that, each new connection runs it directly so that the new
     * binder reaches the bridge.
     */
    private void startBridge() {
        if(mSeldaNixTvBridgeProxy==null){
            mSeldaNixTvBridgeProxy=new SeldaNixTvBridgeProxy(mContext, mLocalDexLibInfo, mContentPairId, mStartBridgeCallback);
        }
        if(mIsBridgeLoaded) {
            mStartBridgeCallback.run();
        }
    }

    /**
     * Only a bridge that has loaded is ended.
     */
    private void endBridge() {
        if (mIsBridgeLoaded) {
            mSeldaNixTvBridgeProxy.endBridge();
        }
    }

    /**
     * Snapshots the keys into an array before looking them up, then compares contexts by
     * reference.
     */
    private static SeldaNixTvBridgeClient getSeldaNixTvBridgeClientHasSameContext(Context ctx) {
        SeldaNixTvBridgeClient client = null;
        Object[] keys_list =mSeldaNixTvBridgeClientInProcess.keySet().toArray();
        for(int i = 0; i < keys_list.length; i++ ) {
            client = mSeldaNixTvBridgeClientInProcess.get(keys_list[i]);
            if(client != null && client.mContext == ctx) {
                return client;
            }
        }
        return null;
    }

    /**
     * Streams the local library file in full 16384-byte chunks to a remote "_new" file opened by
     * token. A chunk is sent short only at end of file. Example: 40000 bytes is sent as 16384,
     * 16384 and 7232. An exact 32768 bytes ends with a third, zero-length send.
     */
    private void copyDexFileToService(String local_dex_md5){
        String remote_file_token = null;
        File file = new File(mLocalDexLibInfo.getLibPath());
        FileInputStream input_stream = null;
        try {
            remote_file_token = mService.openRemoteFile("/dex/seldanix_sdk_core_server.dex_new");
            boolean end = false;
            input_stream = new FileInputStream(file);
            byte[] buffer = new byte[DATA_BLOCK];
            while (!end) {
                int readbytes = 0;
                int len;
                while (readbytes < buffer.length) {
                    len = input_stream.read(buffer, readbytes, buffer.length - readbytes);
                    if (len == -1) {
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                mService.transFileData(remote_file_token, buffer, 0, readbytes);
            }
        }catch(IOException e){
            Log.e(TAG,"copyDexFileToService: IO error ");
        } catch (Exception e){
            Log.e(TAG,"copyDexFileToService: lang error ");
        } finally {
            // The remote token and the input stream are closed whichever way the copy ended.
            if(remote_file_token!=null){
                try{
                    mService.closeRemoteFile(remote_file_token);
                }catch (RemoteException e){
                    Log.e(TAG,"copyDexFileToService: closeRemoteFile RemoteException");
                }
            }
            if(input_stream!=null){
                try{
                    input_stream.close();
                }catch(IOException e){
                    Log.e(TAG,"copyDexFileToService: IO error when close input stream");
                }
            }
        }

        // Once the remote file is closed, the service is asked to swap in the new file, passing
        // the MD5 of the local copy.
        try{
            mService.swapDexFile(local_dex_md5);
        }catch (RemoteException e){
            Log.e(TAG,"copyDexFileToService: swapDexFile RemoteException");
        }
    }

    /**
     * Pulls the remote library into a local path with a "_new" suffix. readFileData returning -1
     * marks the end, and each chunk is written with the number of bytes actually gathered.
     */
    private boolean copyDexFileFromService(String remote_dex_md5){
        String remote_file_token=null;
        boolean end = false;
        File file = new File(mLocalDexLibInfo.getLibPath() + "_new");
        FileOutputStream output_stream = null;
        try{
            remote_file_token = mService.openRemoteFile("/dex/seldanix_sdk_core_server.dex");
            output_stream = new FileOutputStream(file);
            byte[] buffer = new byte[DATA_BLOCK];
            while(!end){
                int readbytes = 0;
                int len;
                while(readbytes < buffer.length){
                    len = mService.readFileData(remote_file_token, buffer, readbytes, buffer.length - readbytes);
                    if(len == -1){
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                output_stream.write(buffer,0,readbytes);
            }
            output_stream.flush();

        }catch(IOException e){
            Log.e(TAG,"copyDexFileFromService: IO error ");
        }catch (Exception e){
            Log.e(TAG,"copyDexFileFromService: lang error ");
        }finally {
            if(remote_file_token!=null){
                try{
                    mService.closeRemoteFile(remote_file_token);
                }catch (RemoteException e){
                    Log.e(TAG,"copyDexFileFromService: RemoteException");
                }
            }
            if(output_stream!=null){
                try{
                    output_stream.close();
                }catch(IOException e){
                    Log.e(TAG,"copyDexFileFromService: IO error when close output stream");
                }
            }
        }

        // The old file is deleted and the new one renamed over it only when the MD5 of the pulled
        // file equals the remote MD5. The result of the rename is returned. On a mismatch the old
        // file is kept and false is returned.
        String local_dex_md5 = MathProxy.getFileMd5(mLocalDexLibInfo.getLibPath() + "_new");
        if(local_dex_md5.equals(remote_dex_md5)){
            File old_dex_file=new File(mLocalDexLibInfo.getLibPath());
            old_dex_file.delete();
            return file.renameTo(old_dex_file);
        }else {
            Log.e(TAG,"copyDexFileFromService(): not swapped");
        }
        return false;
    }

    /**
     * Only onActivityDestroyed does any work. The other lifecycle hooks are empty.
     */
    private void  registerActivityLifecycleListener(Application application){
        Log.d(TAG, "initialize");

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity)
            {

            }

            @Override
            public void onActivityPaused(Activity activity)
            {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle saved_instance_state)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity){
                // Other activities of the same application are ignored.
                if(mActivity!=activity){
                    Log.i(TAG, "onActivityDestroyed(): other activity");
                    return;
                }

                Log.d(TAG, "onActivityDestroyed activity=" + activity+" do disconnect from service");
                // Disconnects, stops listening, and removes the map entry only if it still points
                // to this client, so a newer client registered under the same id keeps its entry.
                disconnectFromService();
                mApplication.unregisterActivityLifecycleCallbacks(this);
                if (mSeldaNixTvBridgeClientInProcess.get(mContentPairId) == SeldaNixTvBridgeClient.this) {
                    mSeldaNixTvBridgeClientInProcess.remove(mContentPairId);
                }
            }


            @Override
            public  void onActivitySaveInstanceState(Activity activity, Bundle saved_instance_state)
            {

            }

            @Override
            public  void onActivityStarted(Activity activity)
            {

            }

            @Override
            public  void onActivityStopped(Activity activity)
            {

            }
        });

    }

    /**
     * Kills the service, unbinds, drops the binder and, unless reconnecting is disabled, rebinds
     * after 500 ms so the next connection goes through the sync again.
     */
    private void killAndReconnectService(){
        try {
            mService.killService();
        } catch (RemoteException e) {
            Log.e(TAG, "syncDexFile(): killService RemoteException");
        }
        mContext.unbindService(mServiceConnectionImpl);
        mService = null;
        if (mDoReconnectService) {
            mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
        }
    }

    /**
     * Codes of 5000 and above make syncDexFile skip copying in either direction.
     */
    private boolean isNotDebugVersion(int ver_code) {
        return ver_code < 5000;
    }

    /**
     * Holds a control page URL plus string settings in a JSON object. The no-argument constructor
     * uses NO_CONTROL_PAGE with empty settings.
     */
    public static class ControlPageSetting {
        String control_page_url_;
        JSONObject setting_storage_=new JSONObject();

        public ControlPageSetting() {
            control_page_url_=NO_CONTROL_PAGE;
        }

        public ControlPageSetting(String control_page_url, String version_name) {
            setUrl(control_page_url, version_name);
        }

        /**
         * Also records version_name under "VersionName". A null version_name leaves any earlier
         * value in place.
         */
        public void setUrl(String control_page_url, String version_name) {
            control_page_url_ = control_page_url;
            addSettingValue("VersionName", version_name);
        }

        public String getUrl() {
            return control_page_url_;
        }

        /**
         * A null key or value is ignored. Putting an existing key replaces its value.
         */
        public void addSettingValue(String key_name, String value) {
            if(key_name==null||value ==null){
                return;
            }
            try {
                setting_storage_.put(key_name, value);
            }catch(JSONException e){
                Log.e(TAG,"SetValue(): JSON error, key_name="+key_name+" value="+value);
            }
        }

        /**
         * Returns the stored object itself, so changes made by the caller also change this
         * setting.
         */
        public JSONObject getConfig() {
            return setting_storage_;
        }
    }

}
