// Stand-in for the HF BLE link SDK, written from the hfblelink plugin's calls.
package com.android.hfblelink.v1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.hfblelink.LinkedModule;
import com.android.hfblelink.LinkingError;
import com.android.hfblelink.LinkingProgress;
import com.android.hfblelink.OnLinkListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for real through the LE scanner; the module on the other end is a stand-in that, after
 * ANSWER_DELAY_MS on the main thread, answers with the connected device's address as its MAC.
 */
public class BleLinker {
    public static final long ANSWER_DELAY_MS = 500;
    private static BleLinker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private OnLinkListener listener;
    private BluetoothLeScanner scanner;
    private BluetoothDevice device;
    private String ssid;
    private String password;
    private String bleName;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice d = result.getDevice();
            if (!devices.contains(d)) devices.add(d);
            if (listener != null) listener.onScanDevice(devices.toArray());
        }
    };

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            OnLinkListener l = listener;
            if (l == null || device == null) return;
            String mac = device.getAddress();
            l.onProgress(LinkingProgress.CONNECT_BLE);
            l.onModuleLinked(new LinkedModule(mac));
            l.onFinished();
        }
    };

    private BleLinker() {
    }

    /** The context is not needed: the stand-in uses the default Bluetooth adapter. */
    public static synchronized BleLinker getInstance(Context context) {
        if (instance == null) instance = new BleLinker();
        return instance;
    }

    /** Starts a fresh session; nothing is registered. */
    public void init() {
        stop();
        clear();
    }

    public void setOnLinkListener(OnLinkListener listener) {
        this.listener = listener;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public void cleanScanDevice() {
        devices.clear();
    }

    public void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            if (listener != null) listener.onError(LinkingError.BLUETOOTH_DISABLED);
            return;
        }
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanner != null) scanner.stopScan(scanCallback);
        scanner = null;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
    }

    /** Returns at once; the module's answer comes later on the main thread. */
    public void start() throws Exception {
        if (device == null) throw new IllegalStateException("no device connected");
        if (ssid == null || ssid.isEmpty()) throw new IllegalStateException("SSID is empty");
        handler.removeCallbacks(answer);
        handler.postDelayed(answer, ANSWER_DELAY_MS);
    }

    public void stop() {
        handler.removeCallbacks(answer);
        stopScan();
    }

    public void destroy() {
        stop();
        clear();
        listener = null;
    }

    private void clear() {
        devices.clear();
        device = null;
        ssid = password = bleName = null;
    }
}
