/*
 * Runs the smartLink plugin through Bridge. Start fails until the shadow WifiManager reports a
 * connected SSID; then a UDP datagram sent to the answer port plays a module answering. The plugin
 * clears mISmartLinker when a run ends, which the test polls, and after a mix30 run checks that
 * the gap and a stop both leave it null.
 */
package com.dalvaren.smartLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalvaren.smart.Bridge;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private static final String START = "[{\"passwork\":\"pw\",\"method\":\"130\"}]";

    @Test
    public void startAnswersAndAModuleAnswerCompletesTheRun() throws Exception {
        Bridge bridge = new Bridge();
        // No Wi-Fi connection info is set yet, so start answers with an error.
        assertEquals("ERROR:硬件配网时出现错误", bridge.call("smartLink", "start", START));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(bridge.activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals("OK:home", bridge.call("smartLink", "getSsidName", "[]"));
        assertEquals("OK:OK", bridge.call("smartLink", "start", START));

        // The module's answer is JSON with id, mac and ip, sent from loopback as a module on the
        // network would.
        byte[] answer = "{\"id\":\"m1\",\"mac\":\"ACCF23000001\",\"ip\":\"127.0.0.1\"}".getBytes("UTF-8");
        try (DatagramSocket module = new DatagramSocket()) {
            module.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), MulticastSmartLinker.ANSWER_PORT));
        }
        smartLink plugin = (smartLink) bridge.plugin("smartLink");
        for (long end = System.currentTimeMillis() + 5000; plugin.mISmartLinker != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertNull(plugin.mISmartLinker);
        assertTrue(ShadowLog.getLogsForTag("smartLink").stream().anyMatch(log -> log.msg.contains("MAC：ACCF23000001")));
        // No answer is sent for this run, so it must end on its own within the 35-second poll.
        assertEquals("OK:OK", bridge.call("smartLink", "start", "[{\"passwork\":\"pw\",\"method\":\"mix30\"}]"));
        for (long end = System.currentTimeMillis() + 35000; plugin.mISmartLinker != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Half a second into the 2-second gap, once the switch timer is in place.
        Thread.sleep(500);
        assertNull(plugin.mISmartLinker);
        bridge.exec("smartLink", "stop", "[]");
        // Three seconds outlasts the two-second gap, so a switch timer left by stop would have
        // begun a new run by now.
        Thread.sleep(3000);
        assertNull(plugin.mISmartLinker);
    }
}
