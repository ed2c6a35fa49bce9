/*
 * Drives the smartAPLink plugin through Bridge against a faked Wi-Fi state and the ApLinkDevice
 * stub, then checks its answers and its smartAPLink-tagged log lines. The wifi helper sets whether
 * the device hotspot shows in the scan and points the gateway at loopback, and logs reads back the
 * lines. The tests cover a full link, each failure path and a stop in mid-run.
 */
package com.dalvaren.smartAPLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalvaren.smart.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartAPLinkTest {
    /**
     * The plugin's arguments use the key passwork as it stands; the device stub receives the same
     * value under password.
     */
    private static final String ARGS = "[{\"ssid\":\"home\",\"passwork\":\"secret\"}]";

    @Test
    public void startRunsTheWholeLinkAgainstTheDevice() throws Exception {
        Bridge b = new Bridge();
        wifi(true);
        ApLinkDevice device = new ApLinkDevice(ApLinker.DEVICE_PORT, "AA:BB:CC:DD:EE:FF", "192.168.1.9");
        device.start();
        try {
            assertEquals("OK:connentAP successful", b.call("smartAPLink", "start", ARGS));
            assertEquals("home", device.getConfig().getString("ssid"));
            assertEquals("secret", device.getConfig().getString("password"));
            List<String> stages = new ArrayList<>();
            for (LinkingProgress p : LinkingProgress.values()) {
                stages.add("onProgress: " + p.name());
            }
            // Every LinkingProgress stage must be logged once, in declaration order, with no other
            // onProgress line.
            assertEquals(stages, logs("onProgress"));
            assertTrue(logs("onLinked").get(0).contains("AA:BB:CC:DD:EE:FF"));
        } finally {
            device.close();
        }
    }

    @Test
    public void failuresAnswerConnentAPFailure() throws Exception {
        Bridge b = new Bridge();
        wifi(false);
        assertEquals("OK:connentAP failure", b.call("smartAPLink", "start", ARGS));
        wifi(true);
        assertEquals("OK:connentAP failure", b.call("smartAPLink", "start", ARGS));
        // The first failure comes from the hotspot missing from the scan, the second from no
        // device answering, since none is started in this test.
        assertEquals(Arrays.asList("onError: AP_NOT_FOUND", "onError: AP_CONFIG_FAILED"), logs("onError"));
        String id = b.exec("smartAPLink", "start", "[{\"ssid\":\"\",\"passwork\":\"secret\"}]");
        // An empty SSID must be answered by the time exec returns, as hasResult is checked at
        // once.
        assertTrue(b.hasResult(id));
        assertEquals("OK:connentAP failure", b.result(id));
    }

    @Test
    public void stopEndsARunSoItReportsNothingAfter() throws Exception {
        Bridge b = new Bridge();
        wifi(true);
        String id = b.exec("smartAPLink", "start", ARGS);
        // No device answers, so the run waits at CONFIG_AP when stopped.
        for (long end = System.currentTimeMillis() + 2000; !logs("onProgress").contains("onProgress: CONFIG_AP") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals("OK:OK", b.call("smartAPLink", "stop", "[]"));
        List<String> before = logs("on");
        // Sleeping past ApLinker.WAIT_MS means a run that stop had not ended would have passed its
        // wait; no result or new on-prefixed line may appear.
        Thread.sleep(ApLinker.WAIT_MS + 500);
        assertFalse(b.hasResult(id));
        assertEquals(before, logs("on"));
        // Proves the loop above saw CONFIG_AP rather than running out its two seconds.
        assertTrue(before.contains("onProgress: CONFIG_AP"));
    }

    private static void wifi(boolean apInScan) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setNetworkId(7);
        shadowOf(wm).setConnectionInfo(info);
        ScanResult r = new ScanResult();
        // The hotspot name the run looks for; leaving it out of the scan gives AP_NOT_FOUND.
        r.SSID = "dalvaren_apsmartlink";
        shadowOf(wm).setScanResults(apInScan ? Arrays.asList(r) : Collections.emptyList());
        DhcpInfo d = new DhcpInfo();
        d.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wm).setDhcpInfo(d);
    }

    private static List<String> logs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("smartAPLink")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
