/*
 * Stand-in for the SeldaNix service app (the "Hall"), which is not part of this SDK. It answers
 * seldanix.service.Link_service, keeps its own copy of the core library file under its "hall"
 * folder, serves and swaps it by the file calls, "loads" it by creating the project's
 * MessengerServer, and hands out that server's binder. Robolectric can't load dex, so the library
 * file here holds the library's info JSON (VersionCode, VersionName) as its content.
 */
package com.seldanix.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cn.seldanix.process_utils.MathProxy;

import com.seldanix.service_client.ICastLinkerServiceProxy;
import com.seldanix.service_server_core.MessengerServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HallService extends Service {
    public static final String PACKAGE = "com.seldanix.hall";
    static final String LIB = "/dex/seldanix_sdk_core_server.dex";

    public MessengerServer mServer = null;
    public int mKillCount = 0;
    private final Map<String, File> mOpenFiles = new HashMap<>();
    private final Map<String, Closeable> mStreams = new HashMap<>();

    public File file(String path) {
        File file = new File(getDir("hall", MODE_PRIVATE), path);
        file.getParentFile().mkdirs();
        return file;
    }

    public void setLibrary(String lib_info_json) throws IOException {
        Files.write(file(LIB).toPath(), lib_info_json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final ICastLinkerServiceProxy.Stub mBinder = new ICastLinkerServiceProxy.Stub() {
        public IBinder getICastLinkerService() {
            return mServer == null ? null : mServer.getBinder();
        }

        public String getDynamicLibraryFileInfo() throws RemoteException {
            try {
                JSONObject info = new JSONObject(new String(Files.readAllBytes(file(LIB).toPath()), StandardCharsets.UTF_8));
                return info.put("LibFileMD5", MathProxy.getFileMd5(file(LIB).getPath())).put("PacakgeName", PACKAGE).toString();
            } catch (IOException | JSONException e) {
                throw new RemoteException(e.toString());
            }
        }

        public boolean isDynamicLibraryLoaded() {
            return mServer != null;
        }

        public void loadLibrary() {
            if (mServer == null) {
                mServer = new MessengerServer(HallService.this);
            }
        }

        public String openRemoteFile(String path) {
            String token = path + "#" + mOpenFiles.size();
            mOpenFiles.put(token, file(path));
            return token;
        }

        public void transFileData(String token, byte[] data, int offset, int len) throws RemoteException {
            try {
                if (!mStreams.containsKey(token)) {
                    mStreams.put(token, new FileOutputStream(mOpenFiles.get(token)));
                }
                ((FileOutputStream) mStreams.get(token)).write(data, offset, len);
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        public int readFileData(String token, byte[] data, int offset, int len) throws RemoteException {
            try {
                if (!mStreams.containsKey(token)) {
                    mStreams.put(token, new FileInputStream(mOpenFiles.get(token)));
                }
                return ((FileInputStream) mStreams.get(token)).read(data, offset, len);
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        public void closeRemoteFile(String token) throws RemoteException {
            mOpenFiles.remove(token);
            try {
                if (mStreams.containsKey(token)) {
                    mStreams.remove(token).close();
                }
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        public boolean swapDexFile(String md5) {
            File received = file(LIB + "_new");
            return md5.equals(MathProxy.getFileMd5(received.getPath())) && received.renameTo(file(LIB));
        }

        public void killService() {
            mServer = null;
            mKillCount++;
        }
    };
}
