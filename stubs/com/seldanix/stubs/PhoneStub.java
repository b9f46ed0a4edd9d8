/*
 * Stand-in for the phone used as the controller: a TCP client of the phone link on loopback. It
 * says hello with its device name, sends events, and records each line it is sent.
 */
package com.seldanix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneStub {
    public final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final Socket mSocket;
    private final PrintWriter mWriter;

    public PhoneStub(int port, String dev_name) throws IOException {
        mSocket = new Socket(InetAddress.getLoopbackAddress(), port);
        mWriter = new PrintWriter(mSocket.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    mReceived.add(line);
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        send("{\"event\":\"connect\",\"name\":\"" + dev_name + "\"}");
    }

    public void send(String json_line) {
        mWriter.println(json_line);
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
