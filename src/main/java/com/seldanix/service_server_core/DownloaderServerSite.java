/*
 * Handles class 82 control messages by starting a download through the shared
 * BackgroundDownloadManager into a folder private to the content. It reports each listener
 * callback to the client as a JSON string that carries the request's id. OnControlMessage returns
 * null at once, and the results arrive later as separate IPC messages. When install is set, a
 * finished download first opens the package installer on the file. Reports are dropped while no
 * messenger server is attached.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class 82: downloads for its client into the service's folder for the content, reports progress,
 * finish or failure back, and for an install starts the package installer on the file.
 */
public class DownloaderServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private static final String TAG = "DownloaderServerSite";

    private Context mContext;
    private File mDownloadFolder;
    private BackgroundDownloadManager mBackgroundDownloadManager;
    private MessengerServerBase mMessengerServerBase = null;

    public DownloaderServerSite(Context ctx, String content_id, BackgroundDownloadManager manager) {
        mContext = ctx;
        // Each content id gets its own subfolder of the private "download" directory, so contents
        // don't share files.
        mDownloadFolder = new File(ctx.getDir("download", Context.MODE_PRIVATE), content_id);
        mBackgroundDownloadManager = manager;
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        // The id is echoed in every report so the client can tell concurrent downloads apart.
        final int id = params.getInt("id");
        final boolean install = params.getBoolean("install");
        // The settings string and the renew flag are passed through unchanged; only the manager
        // interprets them.
        mBackgroundDownloadManager.download(params.getString("settings"), params.getBoolean("renew"), mDownloadFolder,
                new BackgroundDownloadManager.DownloadListener() {
                    public void onProgressUpdate(double progress) {
                        report(id, "progress", "progress", progress);
                    }

                    public void onFinished(File file) {
                        if (install) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                        // This report follows the installer launch, so an exception from
                        // startActivity would mean no finished report is sent.
                        report(id, "finished", "file", file.getPath());
                    }

                    public void onFailed(int error_code) {
                        report(id, "failed", "error_code", error_code);
                    }
                });
        return null;
    }

    @Override
    public void SetMessengerServer(MessengerServerBase caller) {
        mMessengerServerBase = caller;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_rough_status, int new_rough_status) {
    }

    /**
     * Sends, for example, {"event":"progress","id":3,"progress":42.5}; the command slot carries
     * CMD_ID_invalid because the message answers no request.
     */
    private void report(int id, String event, String key, Object value) {
        if (mMessengerServerBase == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            // JSONObject rejects NaN and infinite numbers with JSONException, so a non-finite
            // progress value lands in the catch and is not reported.
            params.putString("json", new JSONObject().put("event", event).put("id", id).put(key, value).toString());
            mMessengerServerBase.SendIpcMessage(MessengerServerBase.buildIpcBundle(82, MessengerServerBase.CMD_ID_invalid, params));
        } catch (JSONException e) {
            Log.e(TAG, "report(): JSON error");
        }
    }
}
