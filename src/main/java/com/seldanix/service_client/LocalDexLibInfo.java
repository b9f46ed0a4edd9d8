/*
 * Locates the core library file under the app's private dex directory and describes it as JSON. A
 * description saved with overrideLibInfo takes precedence. Otherwise one is built from the
 * constructor's version code and the file's MD5.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's own copy of the core library: its file in the app's private storage and its info.
 */
public class LocalDexLibInfo {
    private static final String TAG = "LocalDexLibInfo";

    private final String mLibPath;
    private final int mVersionCode;
    private final SharedPreferences mPrefs;

    public LocalDexLibInfo(Context ctx, int version_code) {
        mLibPath = new File(ctx.getDir("dex", Context.MODE_PRIVATE), "seldanix_sdk_core_server.dex").getPath();
        mVersionCode = version_code;
        mPrefs = ctx.getSharedPreferences("seldanix_lib_info", Context.MODE_PRIVATE);
    }

    public String getLibPath() {
        return mLibPath;
    }

    public String getLibInfoJson() {
        String stored = mPrefs.getString("LibInfo", null);
        if (stored != null) {
            return stored;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("VersionCode", String.valueOf(mVersionCode));
            info.put("VersionName", "0.0.0." + mVersionCode);
            info.put("LibFileMD5", MathProxy.getFileMd5(mLibPath));
        } catch (JSONException e) {
            Log.e(TAG, "getLibInfoJson(): JSON error");
        }
        return info.toString();
    }

    public void overrideLibInfo(String lib_info_json) {
        // commit writes synchronously, so the new info is stored before the call returns.
        mPrefs.edit().putString("LibInfo", lib_info_json).commit();
    }
}
