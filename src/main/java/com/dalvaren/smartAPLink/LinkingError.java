/*
 * Failure reasons sent through OnLinkListener.onError. Each stage in LinkingProgress has a
 * matching failure constant, plus NO_VALID_WIFI_CONNECTION, which has no matching stage.
 */
package com.dalvaren.smartAPLink;

public enum LinkingError {
    /**
     * WIFI有效连接未建立
     */
    NO_VALID_WIFI_CONNECTION,
    /**
     * 未发现设备广播AP
     */
    AP_NOT_FOUND,
    /**
     * 连接设备广播AP失败
     */
    AP_CONNECT_FAILED,
    /**
     * 配置设备信息失败
     */
    AP_CONFIG_FAILED,
    /**
     * 设备重启失败
     */
    AP_RESTART_FAILED,
    /**
     * 重新连接原始AP失败
     */
    CONNECT_ORIGINAL_AP_FAILED,
    /**
     * 在原始AP上未找到目标设备，配网失败
     */
    FIND_DEVICE_FAILED
}
