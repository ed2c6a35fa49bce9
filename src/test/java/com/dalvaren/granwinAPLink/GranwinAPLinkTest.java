/*
 * Drives the GranwinAPLink plugin through Bridge the way the page would: connectap to the device's
 * AP, then start, getWiFiList and stop, all against Robolectric's Wi-Fi shadows. It checks the
 * plugin's answers and the Wi-Fi configuration the plugin leaves behind.
 */
package com.dalvaren.granwinAPLink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dalvaren.smart.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GranwinAPLinkTest {
    @Test
    public void connectapStartGetWiFiListAndStopAnswerThePage() throws Exception {
        Bridge bridge = new Bridge();
        String connectap = "[{\"appwd\":\"12345678\",\"apssid\":\"HF-AP\"}]";
        // Without location mode or the location permission, connectap still answers OK, but with
        // an empty message.
        assertEquals("OK:", bridge.call("GranwinAPLink", "connectap", connectap));
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("OK:连接热点成功", bridge.call("GranwinAPLink", "connectap", connectap));
        ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
        // The network enabled last carries the AP SSID wrapped in quotes, as WifiConfiguration
        // expects.
        assertEquals("\"HF-AP\"", wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first).SSID);

        WifiInfo info = ShadowWifiInfo.newInstance();
        // Pointing the connection info at that network id and a BSSID lets start run as if the
        // phone were on the device's AP.
        shadowOf(info).setNetworkId(wifi.getLastEnabledNetwork().first);
        shadowOf(info).setBSSID("ac:cf:23:00:00:01");
        wifi.setConnectionInfo(info);
        // The password key is spelled "passwork", as the plugin reads it. An empty ssid turns the
        // same call into an ERROR.
        assertEquals("OK:OK", bridge.call("GranwinAPLink", "start", "[{\"passwork\":\"pw\",\"ssid\":\"home\"}]"));
        assertEquals("ERROR:配网失败", bridge.call("GranwinAPLink", "start", "[{\"passwork\":\"pw\",\"ssid\":\"\"}]"));

        shadowOf(bridge.activity.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("home", "00:00:00:00:00:02", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("home", "00:00:00:00:00:03", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("", "00:00:00:00:00:04", "[ESS]", -70, 2412)));
        // Of the four scan results only 01 and 03 come back: 02 repeats 01's SSID and
        // capabilities, and 04 has an empty SSID.
        assertEquals("OK:[{\"ssid\":\"home\",\"BSSID\":\"00:00:00:00:00:01\"},{\"ssid\":\"home\",\"BSSID\":\"00:00:00:00:00:03\"}]",
                bridge.call("GranwinAPLink", "getWiFiList", "[]"));
        assertEquals("OK:OK", bridge.call("GranwinAPLink", "stop", "[]"));
    }
}
