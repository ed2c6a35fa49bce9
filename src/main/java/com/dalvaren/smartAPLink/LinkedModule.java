package com.dalvaren.smartAPLink;

/**
 * The device found on the home network at the end of a run: its MAC and IP.
 */
public class LinkedModule {
    private final String mac;
    private final String ip;

    /**
     * Package-private: only a run builds it, from the found packet's "mac" and "ip".
     */
    LinkedModule(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }
}
