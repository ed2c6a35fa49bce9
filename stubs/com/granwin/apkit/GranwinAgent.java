package com.granwin.apkit;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.granwin.apkit.entity.SetDeviceNetworkResultEntity;

/**
 * Stand-in for Granwin's AP kit, written from the app's calls. Joining the device's hotspot is
 * the phone's own work and goes through WifiManager; the device that takes the home network is
 * not rebuilt: it answers with the BSSID of the network the phone is on as its MAC. Answers come
 * later on the main thread, and the stop methods drop an answer still pending.
 */
public class GranwinAgent {
    public static Context mContext;

    private static GranwinAgent instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object hotToken = new Object();
    private final Object networkToken = new Object();

    public static synchronized GranwinAgent getInstance() {
        if (instance == null) {
            instance = new GranwinAgent();
        }
        return instance;
    }

    public void start(Context context, String appId, String appSecret) {
        mContext = context;
    }

    public void connectDeviceHot(String ssid, String password, final ConnectDeviceHotListener listener) {
        final String failure = joinHotspot(ssid, password);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFail(failure);
                }
            }
        }, hotToken, 0);
    }

    private String joinHotspot(String ssid, String password) {
        if (TextUtils.isEmpty(ssid)) {
            return "ssid is empty";
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        WifiManager wifiManager = wifiManager();
        int netId = wifiManager.addNetwork(config);
        if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
            return "cannot join " + ssid;
        }
        return null;
    }

    public void stopConnectDeviceHot() {
        handler.removeCallbacksAndMessages(hotToken);
    }

    public void setDeviceNetwork(final String ssid, String password, final SetDeviceNetworkListener listener) {
        final WifiInfo info = wifiManager().getConnectionInfo();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(ssid)) {
                    listener.onConnectFail("ssid is empty");
                } else if (info == null || info.getNetworkId() == -1 || info.getBSSID() == null) {
                    listener.onConnectFail("phone is on no Wi-Fi");
                } else {
                    listener.onConnectSuccess(new SetDeviceNetworkResultEntity(ssid, "0", info.getBSSID()));
                }
            }
        }, networkToken, 0);
    }

    public void stopSetDeviceNetwork() {
        handler.removeCallbacksAndMessages(networkToken);
    }

    private WifiManager wifiManager() {
        return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public interface ConnectDeviceHotListener {
        void onConnectSuccess();

        void onConnectFail(String reason);
    }

    public interface SetDeviceNetworkListener {
        void onConnectSuccess(SetDeviceNetworkResultEntity entity);

        void onConnectFail(String reason);
    }
}
