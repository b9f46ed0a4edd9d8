/*
 * Downloads one file per call on its own thread over HttpURLConnection, writes it into
 * download_folder and, when asked, moves it to another folder. Progress, completion and failure
 * are all posted to the main looper, so listeners never run on the download thread. An existing
 * target is reused without fetching unless renew is set. Speed is capped by sleeping whenever the
 * bytes written run ahead of the allowed rate.
 */
package com.seldanix.service_server_core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads in the background, one thread and one connection a download, and reports on the main
 * looper.
 */
public class BackgroundDownloadManager {
    private static final String TAG = "BackgroundDownload";

    public static final int ERROR_io = -1;

    public interface DownloadListener {
        public void onProgressUpdate(double progress);
        public void onFinished(File file);
        public void onFailed(int error_code);
    }

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * settings_json: download_url, suggest_file_name, speed_limit_kbs (0 or less: no cap),
     * thread_max, and move_to_folder (NO_MOVE or absent: stays in download_folder). Without renew a
     * file that is already there is not downloaded again.
     */
    public void download(final String settings_json, final boolean renew, final File download_folder, final DownloadListener listener) {
        // Each call starts a new thread, and calls share nothing but the main-thread handler.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject settings = new JSONObject(settings_json);
                    String move_to_folder = settings.optString("move_to_folder", "NO_MOVE");
                    File file = new File(download_folder, settings.getString("suggest_file_name"));
                    // target is the final location: the download file itself, or a file of the
                    // same name in move_to_folder, while the fetch always writes into
                    // download_folder first.
                    File target = move_to_folder.equals("NO_MOVE") ? file : new File(move_to_folder, file.getName());
                    // Existence is checked on target, so a file that was already moved is found;
                    // with renew it is fetched again.
                    if (renew || !target.exists()) {
                        int http_code = fetch(settings.getString("download_url"), file, settings.optInt("speed_limit_kbs"), listener);
                        // A status other than 200 is reported as that HTTP code, e.g. 404, while
                        // JSON, I/O and interrupt errors report ERROR_io (-1).
                        if (http_code != HttpURLConnection.HTTP_OK) {
                            reportFailed(listener, http_code);
                            return;
                        }
                        // Parent folders are made first, because renameTo fails when they are
                        // missing.
                        target.getParentFile().mkdirs();
                        if (!file.renameTo(target)) {
                            throw new IOException("can't move to " + target);
                        }
                    }
                    // This is also reached when the file already existed and nothing was fetched,
                    // so the listener then gets finished without any progress.
                    reportFinished(listener, target);
                } catch (JSONException | IOException | InterruptedException e) {
                    Log.e(TAG, "download(): " + e);
                    reportFailed(listener, ERROR_io);
                }
            }
        }).start();
    }

    private int fetch(String download_url, File file, int speed_limit_kbs, final DownloadListener listener)
            throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(download_url).openConnection();
        try {
            int http_code = connection.getResponseCode();
            if (http_code != HttpURLConnection.HTTP_OK) {
                return http_code;
            }
            // This is -1 when the server sends no length, which turns off progress reporting.
            long total = connection.getContentLengthLong();
            long done = 0;
            long start_ms = System.currentTimeMillis();
            file.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // progress is a percentage: 25000 of 50000 bytes gives 50.0, and one
                        // callback is posted for each read of up to 16384 bytes.
                        final double progress = done * 100.0 / total;
                        mMainThreadHandler.post(new Runnable() {
                            public void run() {
                                listener.onProgressUpdate(progress);
                            }
                        });
                    }
                    if (speed_limit_kbs > 0) {
                        // speed_limit_kbs is used as bytes per millisecond: at 100, 50000 bytes
                        // should take 500 ms, so if 200 ms have passed the thread sleeps 300 ms.
                        long ahead_ms = done / speed_limit_kbs - (System.currentTimeMillis() - start_ms);
                        if (ahead_ms > 0) {
                            // An interrupt during this pause ends the download as ERROR_io.
                            Thread.sleep(ahead_ms);
                        }
                    }
                }
            }
            return http_code;
        } finally {
            // The connection is closed on every exit, including early non-200 returns and
            // exceptions.
            connection.disconnect();
        }
    }

    private void reportFinished(final DownloadListener listener, final File file) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                listener.onFinished(file);
            }
        });
    }

    private void reportFailed(final DownloadListener listener, final int error_code) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                listener.onFailed(error_code);
            }
        });
    }
}
