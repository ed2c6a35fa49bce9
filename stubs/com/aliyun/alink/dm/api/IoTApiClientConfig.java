package com.aliyun.alink.dm.api;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the API client's settings, none of which the app sets.
 */
public class IoTApiClientConfig {
}
