/*
 * Listens for phones on a TCP port, with one background thread accepting connections and one
 * reader thread per phone. Each reader registers its phone's UTF-8 auto-flushing writer in
 * mPhones, so sendToPhones writes a line to every connected phone. Each line a phone sends goes to
 * dispatchPhoneEvent, which posts it to the main looper and hands it to every registered site in
 * turn. When a phone's stream ends or fails, its writer is dropped and a disconnect event is
 * dispatched. getInstance creates the one instance lazily, and returns null while listening fails.
 */
package com.seldanix.service_server_core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone link: a TCP server that phones connect to, one JSON object a line each way. Its port is
 * the system property seldanix.phone_link.port (0 takes any free port). Phones' events go to the
 * dispatcher sites on the main looper; the sites' commands go to every phone.
 */
public class CastLinkerSocketReceiver {
    private static final String TAG = "CastLinkerSocketReceiver";

    /**
     * Stays null after a failed ServerSocket creation, so each later getInstance call tries to
     * listen again.
     */
    private static CastLinkerSocketReceiver sInstance = null;

    private ServerSocket mServerSocket;
    private List<ReceiverDispatcherServerSite> mSites = new CopyOnWriteArrayList<ReceiverDispatcherServerSite>();
    /**
     * Reader threads add and remove writers while sendToPhones iterates, and copy-on-write
     * iteration works on a snapshot, so this never throws ConcurrentModificationException.
     */
    private List<PrintWriter> mPhones = new CopyOnWriteArrayList<PrintWriter>();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public static synchronized CastLinkerSocketReceiver getInstance() {
        if (sInstance == null) {
            try {
                // Integer.getInteger falls back to 9380 when the property is absent or not an
                // integer.
                sInstance = new CastLinkerSocketReceiver(Integer.getInteger("seldanix.phone_link.port", 9380));
            } catch (IOException e) {
                Log.e(TAG, "getInstance(): can't listen, " + e.getMessage());
            }
        }
        return sInstance;
    }

    private CastLinkerSocketReceiver(int port) throws IOException {
        mServerSocket = new ServerSocket(port);
        // The accept loop ends only when accept throws, for example when the socket is closed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket phone = mServerSocket.accept();
                        // A separate thread per phone lets blocking reads on one phone leave
                        // accepting and the other phones unaffected.
                        new Thread(new Runnable() {
                            public void run() {
                                readPhone(phone);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "accept failed, " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns the port actually bound, which is the only way to learn it when the property was 0.
     */
    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * PrintWriter reports write errors through its error flag and does not throw them, so one dead
     * phone does not stop the loop for the others.
     */
    public void sendToPhones(String json_line) {
        for (PrintWriter phone : mPhones) {
            phone.println(json_line);
        }
    }

    void addSite(ReceiverDispatcherServerSite site) {
        mSites.add(site);
    }

    void removeSite(ReceiverDispatcherServerSite site) {
        mSites.remove(site);
    }

    private void readPhone(Socket phone) {
        PrintWriter writer = null;
        try {
            // Auto-flush makes each println go out at once, so the phone sees every line as it is
            // sent.
            writer = new PrintWriter(new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8), true);
            mPhones.add(writer);
            BufferedReader reader = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                dispatchPhoneEvent(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "readPhone(): " + e.getMessage());
        }
        // If getOutputStream threw, writer is still null here and removing null changes nothing.
        mPhones.remove(writer);
        // Sites hear this synthetic event whether the stream ended normally or by an IOException.
        dispatchPhoneEvent("{\"event\":\"disconnect\"}");
        try {
            phone.close();
        } catch (IOException e) {
            Log.e(TAG, "readPhone(): close failed");
        }
    }

    /**
     * The Handler queue is FIFO, so lines from one phone reach the sites in arrival order and
     * always on the main thread.
     */
    private void dispatchPhoneEvent(final String json_line) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (ReceiverDispatcherServerSite site : mSites) {
                    site.onPhoneEvent(json_line);
                }
            }
        });
    }
}
