package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the HTTP/2 channel; endPoint starts as the host suffix that follows the product key.
 */
public class IoTH2Config {
    public String clientId;
    public String endPoint = ".iot-as-http2.cn-shanghai.aliyuncs.com:443";
}
