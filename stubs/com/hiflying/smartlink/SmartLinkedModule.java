package com.hiflying.smartlink;

/**
 * Stand-in for the HF SmartLink SDK: a module that answered a run.
 */
public class SmartLinkedModule {
    private final String id;
    private final String mac;
    private final String moduleIP;

    public SmartLinkedModule(String id, String mac, String moduleIP) {
        this.id = id;
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
