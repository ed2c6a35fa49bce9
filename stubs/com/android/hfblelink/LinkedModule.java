// Stand-in for the HF BLE link SDK, written from the hfblelink plugin's calls.
package com.android.hfblelink;

/** A module that answered the link; its MAC is the linked device's address. */
public class LinkedModule {
    private final String mac;

    public LinkedModule(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public String toString() {
        return "LinkedModule{mac=" + mac + "}";
    }
}
