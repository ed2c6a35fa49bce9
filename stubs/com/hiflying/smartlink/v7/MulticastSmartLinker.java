/*
 * Imitates the SDK linker as a lazily created singleton: start opens the answer socket and hands
 * it to a background listening thread, and the listener's end or stop closes that socket so start
 * can run again; unlike the SDK's linker, the password argument is never read.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the HF SmartLink SDK, written from the app's calls. The phone's part is real: it
 * checks the Wi-Fi and listens on UDP port {@link #ANSWER_PORT} for modules that answer with
 * {"id","mac","ip"}. The modules' side is not rebuilt and nothing is sent. Each answer is
 * reported with onLinked, then onCompleted once answers stop coming; onTimeOut when the run's
 * time is up with none.
 */
public class MulticastSmartLinker implements ISmartLinker {
    public static final int ANSWER_PORT = 49999;
    private static final int RUN_MILLIS = 60000;
    private static final int QUIET_MILLIS = 1000;

    private static MulticastSmartLinker instance;
    private volatile OnSmartLinkListener listener;
    private DatagramSocket socket;
    private int mixType;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    public void setMixType(int mixType) {
        this.mixType = mixType;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start(Context context, String password, String ssid) throws Exception {
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            throw new IllegalStateException("phone is on no Wi-Fi");
        }
        if (socket != null) {
            throw new IllegalStateException("a run is going");
        }
        final DatagramSocket runSocket = new DatagramSocket(ANSWER_PORT);
        runSocket.setSoTimeout(QUIET_MILLIS);
        socket = runSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen(runSocket);
            }
        }, "smartlink-mix" + mixType).start();
    }

    private void listen(DatagramSocket runSocket) {
        long deadline = System.currentTimeMillis() + RUN_MILLIS;
        boolean linked = false;
        byte[] buffer = new byte[512];
        try {
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    runSocket.receive(packet);
                } catch (SocketTimeoutException quiet) {
                    if (linked) {
                        break;
                    }
                    continue;
                }
                SmartLinkedModule module;
                try {
                    JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    module = new SmartLinkedModule(answer.getString("id"), answer.getString("mac"), answer.getString("ip"));
                } catch (JSONException notAnAnswer) {
                    continue;
                }
                OnSmartLinkListener current = listenerOf(runSocket);
                if (current != null) {
                    current.onLinked(module);
                }
                linked = true;
            }
        } catch (IOException closed) {
            // stop() closed the socket: the run ends
        }
        OnSmartLinkListener last = listenerOf(runSocket);
        stop(runSocket);
        if (last != null) {
            if (linked) {
                last.onCompleted();
            } else {
                last.onTimeOut();
            }
        }
    }

    private synchronized OnSmartLinkListener listenerOf(DatagramSocket runSocket) {
        return socket == runSocket ? listener : null;
    }

    @Override
    public void stop() {
        stop(socket);
    }

    private synchronized void stop(DatagramSocket runSocket) {
        if (runSocket != null && socket == runSocket) {
            socket.close();
            socket = null;
        }
    }
}
