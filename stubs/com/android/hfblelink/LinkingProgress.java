// Stand-in for the HF BLE link SDK, written from the hfblelink plugin's calls.
package com.android.hfblelink;

public enum LinkingProgress {
    CONNECT_BLE
}
