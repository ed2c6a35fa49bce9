// Stand-in for the HF BLE link SDK, written from the hfblelink plugin's calls.
package com.android.hfblelink;

public enum LinkingError {
    BLUETOOTH_DISABLED
}
