/*
 * Callbacks for link events: Wi-Fi changes before linking, each linked module, progress stages,
 * errors, completion and timeout.
 */
package com.dalvaren.smartAPLink;

import android.net.wifi.WifiInfo;

public interface OnLinkListener {
    void onWifiConnectivityChangedBeforeLink(boolean connected, String ssid, WifiInfo info);

    void onLinked(LinkedModule module);

    void onError(LinkingError error);

    void onProgress(LinkingProgress progress);

    void onFinished();

    void onTimeOut();
}
