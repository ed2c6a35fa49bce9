/*
 * Drives the hfblelink plugin through Bridge with scan, connectBLE, start and stop, while
 * Robolectric's Bluetooth shadows feed in a fake LE scan result. setUp turns the adapter on,
 * grants the location and Bluetooth permissions and sends init first, so each test starts from an
 * initialized plugin.
 */
package com.dalvaren.hfblelink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.dalvaren.smart.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HfblelinkTest {
    private static final String SCAN = "[{\"ssid\":\"home\",\"password\":\"pw\"}]";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        bridge = new Bridge();
        assertEquals("OK:OK", bridge.call("hfblelink", "init", "[]"));
    }

    @Test
    public void scanConnectAndStartReceiveTheModulesMac() throws Exception {
        // Uses exec rather than call because the scan answers only once a device is seen. The loop
        // below supplies that device to every registered LE scan callback.
        String scan = bridge.exec("hfblelink", "scan", SCAN);
        BluetoothDevice device = adapter.getRemoteDevice("AC:CF:23:00:00:01");
        shadowOf(device).setName("HF-BLE");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        // The device is listed by its name and its index in the scan, which connectBLE then takes
        // as the string "0".
        assertEquals("OK:[{\"name\":\"HF-BLE\",\"index\":0}]", bridge.result(scan));
        assertEquals("OK:", bridge.call("hfblelink", "connectBLE", "[{\"index\":\"0\",\"name\":\"HF-BLE\"}]"));
        // start answers with the MAC of the connected device.
        assertEquals("OK:AC:CF:23:00:00:01", bridge.call("hfblelink", "start", "[]"));
        assertEquals("OK:", bridge.call("hfblelink", "stop", "[]"));
    }

    @Test
    public void bluetoothOffDuringAScanIsReported() throws Exception {
        // Turning the adapter off after init makes scan fail at once with an ERROR, and stop still
        // answers OK.
        shadowOf(adapter).setEnabled(false);
        assertEquals("ERROR:蓝牙未开启", bridge.call("hfblelink", "scan", SCAN));
        assertEquals("OK:", bridge.call("hfblelink", "stop", "[]"));
    }
}
