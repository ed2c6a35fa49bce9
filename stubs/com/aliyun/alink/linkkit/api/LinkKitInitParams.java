package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.IoTApiClientConfig;

import java.util.Map;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: what an init is given.
 */
public class LinkKitInitParams {
    public DeviceInfo deviceInfo;
    public Map propertyValues;
    public IoTApiClientConfig connectConfig;
    public IoTH2Config iotH2InitParams;
    public IoTMqttClientConfig mqttClientConfig;
    public IoTDMConfig ioTDMConfig;
}
