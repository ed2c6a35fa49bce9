package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the MQTT channel.
 */
public class IoTMqttClientConfig {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public String productSecret;
    public String channelHost;
    public boolean receiveOfflineMsg;
    public int secureMode;

    public IoTMqttClientConfig(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
    }
}
