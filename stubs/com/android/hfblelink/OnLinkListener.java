// Stand-in for the HF BLE link SDK, written from the hfblelink plugin's calls.
package com.android.hfblelink;

import android.net.wifi.WifiInfo;

public interface OnLinkListener {
    void onWifiConnectivityChanged(boolean wifiAvailable, String ssid, WifiInfo wifiInfo);

    void onBluetoothEnabledChanged(boolean bluetoothEnabled);

    void onModuleLinked(LinkedModule module);

    void onModuleLinkTimeOut();

    void onFinished();

    void onError(LinkingError error);

    void onProgress(LinkingProgress progress);

    /** The devices seen so far in this scan, each a BluetoothDevice. */
    void onScanDevice(Object[] devices);
}
