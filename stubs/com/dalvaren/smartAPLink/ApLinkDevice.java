// A stand-in for the real Wi-Fi module, not the module itself: it runs on this machine only,
// listening on the loopback address, for tests and tries of ApLinker.
package com.dalvaren.smartAPLink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers config (0x7535 with 0x7536) and restart (0x7537 with 0x7538) over UDP, then announces
 * the MAC and IP it was given to the sender of the restart.
 */
public class ApLinkDevice {
    private final DatagramSocket socket;
    private final String mac;
    private final String ip;
    private volatile JSONObject config;

    public ApLinkDevice(int port, String mac, String ip) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.mac = mac;
        this.ip = ip;
    }

    public void start() {
        Thread thread = new Thread(this::serve, "ApLinkDevice");
        thread.setDaemon(true);
        thread.start();
    }

    /** The payload of the last config command (ssid and password), or null. */
    public JSONObject getConfig() {
        return config;
    }

    public void close() {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                SocketAddress sender = packet.getSocketAddress();
                JSONObject command = JSON.parseObject(
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                int id = command.getIntValue("id");
                if (id == 0x7535) {
                    config = command.getJSONObject("payload");
                    send(sender, "id", id + 1, "payload", new JSONObject());
                } else if (id == 0x7537) {
                    send(sender, "id", id + 1, "payload", new JSONObject());
                    send(sender, "mac", mac, "ip", ip);
                }
            } catch (IOException | RuntimeException e) {
                // A closed socket ends the loop; a packet that is not a JSON command is ignored.
            }
        }
    }

    private void send(SocketAddress to, String key1, Object value1, String key2, Object value2)
            throws IOException {
        JSONObject json = new JSONObject();
        json.put(key1, value1);
        json.put(key2, value2);
        byte[] data = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
