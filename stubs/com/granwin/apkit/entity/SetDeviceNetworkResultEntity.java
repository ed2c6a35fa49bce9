package com.granwin.apkit.entity;

/**
 * Stand-in for Granwin's AP kit: the device's answer to the home network it was handed.
 */
public class SetDeviceNetworkResultEntity {
    private final String CID;
    private final String RC;
    private final String MAC;

    public SetDeviceNetworkResultEntity(String cid, String rc, String mac) {
        CID = cid;
        RC = rc;
        MAC = mac;
    }

    public String getCID() {
        return CID;
    }

    public String getRC() {
        return RC;
    }

    public String getMAC() {
        return MAC;
    }
}
