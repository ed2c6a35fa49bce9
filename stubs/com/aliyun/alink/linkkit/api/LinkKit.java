package com.aliyun.alink.linkkit.api;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.linksdk.tools.AError;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls. The cloud is not rebuilt: init answers from its input, onInitDone with the device info when
 * the device triple and the MQTT config are complete, else onError saying what is missing.
 */
public class LinkKit {
    private static final LinkKit instance = new LinkKit();

    public static LinkKit getInstance() {
        return instance;
    }

    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        DeviceInfo info = params.deviceInfo;
        IoTMqttClientConfig mqtt = params.mqttClientConfig;
        if (info == null || TextUtils.isEmpty(info.productKey) || TextUtils.isEmpty(info.deviceName)
                || TextUtils.isEmpty(info.deviceSecret)) {
            listener.onError(new AError(1101, "device triple incomplete: productKey, deviceName and deviceSecret are needed"));
        } else if (mqtt == null || TextUtils.isEmpty(mqtt.productKey) || TextUtils.isEmpty(mqtt.deviceName)
                || TextUtils.isEmpty(mqtt.deviceSecret)) {
            listener.onError(new AError(1102, "MQTT config incomplete"));
        } else {
            listener.onInitDone(info);
        }
    }
}
