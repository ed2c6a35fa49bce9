/*
 * Linking stages reported through OnLinkListener.onProgress: scanning for and joining the device
 * AP, configuring, restarting, rejoining the original AP, and finding the device.
 */
package com.dalvaren.smartAPLink;

public enum LinkingProgress {
    /**
     * 正在扫描设备广播AP
     */
    SCAN_AP,
    /**
     * 正在连接设备广播AP
     */
    CONNECT_AP,
    /**
     * 正在配置设备信息
     */
    CONFIG_AP,
    /**
     * 正在重启设备
     */
    RESTART_AP,
    /**
     * 正在重新连接原始AP
     */
    CONNECT_ORIGINAL_AP,
    /**
     * 正在原始AP查找目标设备
     */
    FIND_DEVICE
}
