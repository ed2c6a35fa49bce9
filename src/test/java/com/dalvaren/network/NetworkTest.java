/*
 * Checks the network plugin through Bridge. type names the kind of the active network, and openUrl
 * and openWiFi open system settings screens.
 */
package com.dalvaren.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dalvaren.smart.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void typeAnswersTheActiveNetworkKind() throws Exception {
        Bridge b = new Bridge();
        ConnectivityManager cm = (ConnectivityManager) b.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet has no name of its own and comes back as unknown. With no active network at
        // all, type answers none.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET};
        String[] answers = {"OK:wifi", "OK:mobile", "OK:unknown"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(answers[i], b.call("network", "type", "[]"));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("OK:none", b.call("network", "type", "[]"));
    }

    @Test
    public void openUrlAndOpenWiFiStartTheSettingsScreensWithoutResult() throws Exception {
        Bridge b = new Bridge();
        // Uses exec instead of call because these actions send no result, so call would wait its
        // full 20 seconds.
        String url = b.exec("network", "openUrl", "[]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(b.activity).getNextStartedActivity().getAction());
        String wifi = b.exec("network", "openWiFi", "[]");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(b.activity).getNextStartedActivity().getAction());
        // hasResult idles the looper and drains pending messages first, so false means neither
        // action answered.
        assertFalse(b.hasResult(url) || b.hasResult(wifi));
    }
}
