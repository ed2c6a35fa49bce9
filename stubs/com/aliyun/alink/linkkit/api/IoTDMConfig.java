package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the device model settings.
 */
public class IoTDMConfig {
    public boolean enableNotify;
}
