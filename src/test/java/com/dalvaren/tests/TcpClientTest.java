/*
 * Tests the tests plugin, a TCP client driven through Bridge, against a loopback ServerSocket that
 * plays the server. Lines the server writes reach the page as loadUrl calls of the WebView's
 * receive hook, which awaitHook waits for. A dropped link reaches the hook as DROPPED and makes
 * sendMsg fail until the next connecting. The heartbeat test shrinks the plugin's heartbeat fields
 * to one second.
 */
package com.dalvaren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /**
     * The hook call the plugin loads when the peer closes or resets the socket.
     */
    private static final String DROPPED = "javascript:window.cordova.plugins.tests.receive(\"socket已断开\");";

    private static String connect(ServerSocket server) {
        return "[\"127.0.0.1\"," + server.getLocalPort() + "]";
    }

    /** Runs the main looper until the page's receive hook gets the line. */
    private static void awaitHook(Bridge b, String expected) throws Exception {
        // The hook is loaded through the main looper, which Robolectric runs only when idled. The
        // loop therefore idles it every 20 ms until the last loaded URL matches or ten seconds
        // pass.
        for (long end = System.currentTimeMillis() + 10000; !expected.equals(shadowOf(b.webView).getLastLoadedUrl())
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, shadowOf(b.webView).getLastLoadedUrl());
    }

    private static void send(Socket peer, String text) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void connectSendReceiveAndClose() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Bridge b = new Bridge();
            assertEquals("ERROR:发送数据失败", b.call("tests", "sendMsg", "[\"early\"]"));
            assertEquals("OK:OK", b.call("tests", "connecting", connect(server)));
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                assertEquals("OK:OK", b.call("tests", "sendMsg", "[\"hello\"]"));
                InputStream in = peer.getInputStream();
                byte[] got = new byte[5];
                // Reads until all five bytes are in, as one read may return fewer.
                for (int n = 0; n < 5; n += in.read(got, n, 5 - n)) { }
                assertEquals("hello", new String(got, StandardCharsets.UTF_8));
                send(peer, "P\nsay \"hi\"\n");
                // The quotes inside the line arrive escaped as \" in the JavaScript string.
                awaitHook(b, "javascript:window.cordova.plugins.tests.receive(\"say \\\"hi\\\"\");");
                assertEquals("OK:OK", b.call("tests", "close", "[]"));
            }
        }
    }

    @Test
    public void connectingToARefusedPortFails() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Bridge b = new Bridge();
        assertEquals("ERROR:连接socket失败", b.call("tests", "connecting", connect(closed)));
        assertEquals("ERROR:发送数据失败", b.call("tests", "sendMsg", "[\"x\"]"));
        // With no connection, close leaves no result by the time exec returns.
        assertFalse(b.hasResult(b.exec("tests", "close", "[]")));
    }

    @Test
    public void aConnectionTheServerClosesOrResetsIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Bridge b = new Bridge();
            assertEquals("OK:OK", b.call("tests", "connecting", connect(server)));
            // An orderly close at the server's end.
            server.accept().close();
            awaitHook(b, DROPPED);
            assertEquals("ERROR:发送数据失败", b.call("tests", "sendMsg", "[\"x\"]"));
            assertEquals("OK:OK", b.call("tests", "connecting", connect(server)));
            Socket peer = server.accept();
            send(peer, "up\n");
            awaitHook(b, "javascript:window.cordova.plugins.tests.receive(\"up\");");
            // A zero linger time makes close send a reset instead of an orderly close, and the
            // reset must be reported the same way.
            peer.setSoLinger(true, 0);
            peer.close();
            awaitHook(b, DROPPED);
            assertEquals("ERROR:发送数据失败", b.call("tests", "sendMsg", "[\"x\"]"));
        }
    }

    @Test
    public void aLinkDroppedForAMissedHeartbeatLeavesTheNextOneItsFullTime() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Bridge b = new Bridge();
            tests plugin = (tests) b.plugin("tests");
            plugin.HeartBeatTimerOutSec = 1;
            for (int run = 0; run < 2; run++) {
                assertEquals("OK:OK", b.call("tests", "connecting", connect(server)));
                try (Socket peer = server.accept()) {
                    peer.setSoTimeout(10000);
                    // Set again each run once the connection is up; the first byte the server then
                    // reads must be the heartbeat P.
                    plugin.HeartBeatSec = 1;
                    assertEquals('P', peer.getInputStream().read());
                    if (run == 0) {
                        awaitHook(b, DROPPED);
                    } else {
                        // Run 0 lost its link to the missed heartbeat. Here, a second after the
                        // heartbeat, the link must still take a send, which a timer left over from
                        // run 0 could have cut short.
                        Thread.sleep(1000);
                        assertEquals("OK:OK", b.call("tests", "sendMsg", "[\"still here\"]"));
                        assertEquals("OK:OK", b.call("tests", "close", "[]"));
                    }
                }
            }
        }
    }
}
