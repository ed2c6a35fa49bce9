package com.dalvaren.tests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvaren.smart.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    @Test
    public void connectSendReceiveAndClose() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Bridge b = new Bridge();
            assertEquals("ERROR:发送数据失败", b.call("tests", "sendMsg", "[\"early\"]"));
            assertEquals("OK:OK", b.call("tests", "connecting", "[\"127.0.0.1\"," + server.getLocalPort() + "]"));
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                assertEquals("OK:OK", b.call("tests", "sendMsg", "[\"hello\"]"));
                InputStream in = peer.getInputStream();
                byte[] got = new byte[5];
                for (int n = 0; n < 5; n += in.read(got, n, 5 - n)) { }
                assertEquals("hello", new String(got, StandardCharsets.UTF_8));
                OutputStream out = peer.getOutputStream();
                out.write("say \"hi\"\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                String expected = "javascript:window.cordova.plugins.tests.receive(\"say \\\"hi\\\"\");";
                for (long end = System.currentTimeMillis() + 10000; !expected.equals(shadowOf(b.webView).getLastLoadedUrl())
                        && System.currentTimeMillis() < end; Thread.sleep(20)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(expected, shadowOf(b.webView).getLastLoadedUrl());
                assertEquals("OK:OK", b.call("tests", "close", "[]"));
            }
        }
    }

    @Test
    public void connectingToARefusedPortFails() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertEquals("ERROR:连接socket失败", new Bridge().call("tests", "connecting", "[\"127.0.0.1\"," + port + "]"));
    }
}
