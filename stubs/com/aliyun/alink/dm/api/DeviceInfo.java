package com.aliyun.alink.dm.api;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the device triple.
 */
public class DeviceInfo {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public String productSecret;
}
