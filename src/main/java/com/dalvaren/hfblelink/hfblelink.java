/*
 * Exposes the BleLinker Bluetooth LE provisioning SDK as Cordova actions. init checks Bluetooth
 * and permissions, then creates the linker and registers this class as its OnLinkListener. scan
 * stores the Wi-Fi credentials and starts a device scan. connectBLE picks a scanned device by
 * index and starts provisioning, and stop stops and destroys the linker. SDK events reply through
 * the shared callbackContext field, and execute's isConnectBLE flag decides whether a scan batch
 * is reported as a device list or ends scanning. init must run before the other actions, which use
 * mBleLinker, and connectBLE relies on a scan having filled mDevices.
 */
package com.dalvaren.hfblelink;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.android.hfblelink.LinkedModule;
import com.android.hfblelink.LinkingError;
import com.android.hfblelink.LinkingProgress;
import com.android.hfblelink.OnLinkListener;
import com.android.hfblelink.v1.BleLinker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for Bluetooth LE provisioning through BleLinker; it is also the linker's
 * listener, so its results go to the most recent callbackContext; a scan's device list goes to
 * the scan call.
 */
public class hfblelink extends CordovaPlugin implements OnLinkListener {
    final String TAG = "DalvarenSmart";
    /**
     * hasPermisssion requires all four of these grants, and init requests all four together.
     */
    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private CallbackContext callbackContext;

    private BleLinker mBleLinker;
    private String ssid;
    private String password;
    /**
     * Raw devices from the latest scan batch; the index that connectBLE receives points into this
     * array.
     */
    private Object[] mDevices;
    /**
     * Pending no-device timeout for the current scan.
     */
    private Timer bleScanTimer;
    /**
     * Delayed delivery of the latest device list.
     */
    private Timer bleScanCallBackTimer;
    /**
     * False only after a scan action; it selects the branch taken in onScanDevice.
     */
    private Boolean isConnectBLE = false;
    private List<JSONObject> scannedDevices = new ArrayList<JSONObject>();

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, action);
        this.callbackContext = callbackContext;
        if (action.equals("init")) {
            // Every action except scan sets the flag, so a scan batch arriving after any other
            // action stops scanning instead of reporting devices.
            isConnectBLE = true;
            init(args);
            return true;
        } else if (action.equals("connectBLE")) {
            isConnectBLE = true;
            connectBLE(args);
            return true;
        } else if (action.equals("start")) {
            isConnectBLE = true;
            start(args);
            return true;
        } else if (action.equals("stop")) {
            isConnectBLE = true;
            stop(args);
            return true;
        } else if (action.equals("scan")) {
            isConnectBLE = false;
            scan(args);
            return true;
        }
        return false;
    }

    private void init(JSONArray args) throws JSONException {
        Log.e(TAG, "init初始化");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "已打开蓝牙开关");
            // With all permissions granted, it sends an OK result. Otherwise it requests them with
            // code 0 and reports an error. Linker setup below continues in both cases.
            if (hasPermisssion()) {
                PluginResult r = new PluginResult(PluginResult.Status.OK);

                callbackContext.sendPluginResult(r);
                Log.e(TAG, "已授权");
            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
                Log.e(TAG, "请求授权");
                callbackContext.error("未给权限");
            }
            mBleLinker = BleLinker.getInstance(cordova.getActivity());
            mBleLinker.init();
            // Registering this class routes every SDK event to the listener methods below.
            mBleLinker.setOnLinkListener(this);
            callbackContext.success("");
         } else {
             // While Bluetooth is off, the system is asked to turn it on and this call gets no
             // reply.
             Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
             cordova.getActivity().startActivity(enableBtIntent);
            Log.e(TAG, "已关闭蓝牙开关");
         }
    }

    private void scan(JSONArray args) throws JSONException {
        Log.e(TAG, "scanBLE");
        JSONObject params = args.getJSONObject(0);
        this.ssid = params.getString("ssid");
        this.password = params.getString("password");
        // Devices from any earlier scan are cleared first, so the new batch indexes start from a
        // clean list.
        mBleLinker.cleanScanDevice();
        mBleLinker.setSsid(this.ssid);
        mBleLinker.setPassword(this.password);
        mBleLinker.scan();
        // If no device list arrives within 10 seconds the caller gets "未扫到设备"; onScanDevice
        // or the next scan cancels this timer.
        if (bleScanTimer != null) {
            bleScanTimer.cancel();
        }
        bleScanTimer = new Timer();
        bleScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread reads the shared field when it fires, so this error goes to
                // whatever call is current ten seconds later.
                callbackContext.error("未扫到设备");
            }
        }, 10000);
    }


    private void connectBLE(JSONArray args) throws JSONException {
        JSONObject params = args.getJSONObject(0);
        String indexText = params.getString("index");
        String bleName = params.getString("name");
        int index = 0;
        try {
            // The index arrives as text. A non-numeric value such as "a" raises
            // NumberFormatException, which the outer catch answers with an empty error.
            index = Integer.parseInt(indexText);
            mBleLinker.setBleName(bleName);
            BluetoothDevice bleDev = (BluetoothDevice)mDevices[index];
            // The credentials stored by the last scan are set again before connecting to the
            // chosen device.
            mBleLinker.setSsid(this.ssid);
            mBleLinker.setPassword(this.password);
            Log.d(TAG,"bleDev:" + bleDev.toString() + ",ssid: " +this.ssid);  
            mBleLinker.connect(bleDev);
            // A failure in start is reported to the caller as an error.
            try {
                mBleLinker.start();
                Log.d(TAG,"SDK启动!");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG,"Start Failed!");
                callbackContext.error("");
                return;
            }
            Log.e(TAG, "connectBLE bleName : " + bleName);
            Log.e(TAG, "connectBLE index: " + index);
            // Success means only that start returned; the linked module's MAC is reported later by
            // onModuleLinked.
            callbackContext.success("");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            callbackContext.error("");
        }
    }

    private void start(JSONArray args) throws JSONException {
    }

    private void stop(JSONArray args) throws JSONException {
        Log.e(TAG, "stop");
        // Stops and then destroys the linker, then answers at once.
        mBleLinker.stop();
        mBleLinker.destroy();
        callbackContext.success("");
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied entry produces ILLEGAL_ACCESS_EXCEPTION. All granted, or an empty result
        // array, produces OK.
        if (this.callbackContext != null) {
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    Log.e(TAG, "Permission Denied!");
                    PluginResult r1 = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    callbackContext.sendPluginResult(r1);
                    return;
                }
            }
            PluginResult r2 = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(r2);
        }
    }

    @Override
    public boolean hasPermisssion() {
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode)
    {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onWifiConnectivityChanged(boolean wifiAvailable, String ssid, WifiInfo wifiInfo) {
        String format = String.format("onWifiConnectivityChanged: connected-%s ssid-%s", wifiAvailable, ssid);
        Log.e(TAG, format);
    }

    @Override
    public void onBluetoothEnabledChanged(boolean bluetoothEnabled) {
        Log.e(TAG, "onBluetoothEnabledChanged: " + bluetoothEnabled);
        // Bluetooth being switched off is reported as an error to the current call.
        if (!bluetoothEnabled) callbackContext.error("蓝牙未开启");
    }

    @Override
    public void onModuleLinked(LinkedModule module) {
        Log.e(TAG, "onModuleLinked: " + module);
        Log.e(TAG, "onModuleLinked: " + module.getMac());
        // The linked module's MAC is the success payload.
        callbackContext.success(module.getMac());
    }

    @Override
    public void onModuleLinkTimeOut() {
        Log.e(TAG, "onModuleLinkTimeOut");
    }

    @Override
    public void onFinished() {
        // Once the SDK finishes, the cached scan devices are cleared and the linker is stopped and
        // destroyed.
        this.mBleLinker.cleanScanDevice();
        this.mBleLinker.stop();
        this.mBleLinker.destroy();
    }

    @Override
    public void onError(LinkingError error) {
        Log.e(TAG, "onError: " + error);
        // Only BLUETOOTH_DISABLED is reported; other errors are just logged.
        if (error.equals(LinkingError.BLUETOOTH_DISABLED)) callbackContext.error("蓝牙未开启");
    }

    @Override
    public void onProgress(LinkingProgress progress) {
        Log.e(TAG, "onProgress: " + progress);
        // When the BLE connection phase begins, scanning stops and the cached devices are dropped.
        if (progress.equals(LinkingProgress.CONNECT_BLE)) {
            this.mBleLinker.stopScan();
            this.mBleLinker.cleanScanDevice();
        }
    }

    @Override
    public void onScanDevice(Object[] devices) {
        if(isConnectBLE == false) {
            // The list is rebuilt for each batch, so positions match the indexes of this batch's
            // devices array.
            scannedDevices.clear();
            mDevices = devices;
            for (int i = 0; i < devices.length; i++) {
                BluetoothDevice bleDev = (BluetoothDevice) devices[i];
                try {
                    JSONObject device = new JSONObject();
                    device.put("name", bleDev.getName());
                    // The position i is the value that connectBLE later expects as "index".
                    device.put("index",i);
                    scannedDevices.add(device);
                    Log.e(TAG,"----- onScanDevice: " + device.toString());
                    Log.e(TAG,"----- bleDev: " + bleDev.toString());
                    Log.e(TAG,"----------------------");
                } catch (Exception e) {
                    Log.e(TAG,"----- 未报告的异常错误JSONException  未报告的异常错误JSONException: ");
                    System.out.println("未报告的异常错误JSONException;!");
                }
            }

            // A batch arrived, so the ten-second no-device error from scan is cancelled.
            if (bleScanTimer != null) {
                try {
                    bleScanTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.mDevices = devices;
            // Cancelling the pending delivery debounces the batches. For example, batches at 0 s
            // and at 1.5 s result in only the second list, sent at 3.5 s.
            if (bleScanCallBackTimer != null) {
                try {
                    bleScanCallBackTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bleScanCallBackTimer = new Timer();
            // This batch's list and the scan call are kept now, so a later batch or action can't
            // change what is sent or where it goes.
            final String deviceList = scannedDevices.toString();
            final CallbackContext scanCallback = callbackContext;
            bleScanCallBackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The list is sent as JSON text, for example [{"name":"X","index":0}], not as
                    // a JSON array.
                    scanCallback.success(deviceList);
                }
            }, 2000);
        } else {
            // When another action has run since the scan, further scanning is stopped and the
            // current call gets an empty success.
            mBleLinker.stopScan();
            Log.e(TAG, "不扫了: ");
            callbackContext.success("");
        }
    }
}
