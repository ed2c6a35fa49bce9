/*
 * Bridges Cordova actions to the GranwinAgent SDK for access-point provisioning. "connectap" joins
 * a device's hotspot, "start" sends home Wi-Fi credentials to the device, "stop" halts both SDK
 * operations, and "getWiFiList" returns nearby networks. execute stores each call's
 * CallbackContext in a shared field before dispatching. The credential fields set by start and
 * connectap stay on the instance, where the permission-result path reads them. Both SDK flows call
 * GranwinAgent.start with the application context first, and each listener ends its own SDK
 * operation once it has reported.
 */
package com.dalvaren.granwinAPLink;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.granwin.apkit.GranwinAgent;
import com.granwin.apkit.entity.SetDeviceNetworkResultEntity;

import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for access-point provisioning. Every action overwrites the shared
 * callbackContext; start and connectap keep their own, so their late results answer their call.
 */
public class GranwinAPLink extends CordovaPlugin{
    /**
     * Replaced on every execute call, so any code that reads the field at reply time answers
     * whichever call came last.
     */
    private CallbackContext callbackContext;
    final String TAG = "DalvarenSmart";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, args.toString());
        // Stored before dispatch so that stop and getWiFiList, which reply at once through the
        // field, answer the current call.
        this.callbackContext = callbackContext;
        if (action.equals("start")) {
            start(args);
            return true;
        }else if(action.equals("connectap")){
            connectap(args);
            return true;
        }else if(action.equals("stop")) {
            stop();
            return true;
        }else if(action.equals("getWiFiList")){
            getWiFiList();
            return true;
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }


    private void connectap(JSONArray args) throws JSONException {
        Log.e(TAG, args.toString());
        // getString throws JSONException when "appwd" or "apssid" is absent, and the exception
        // propagates out of execute with no reply sent.
        JSONObject params = args.getJSONObject(0);
        this.appassword = params.getString("appwd");
        this.apssid = params.getString("apssid");
        // On API 26 and up, missing location services or a missing coarse-location grant ends the
        // call with success and an empty string, not an error, and no hotspot connection is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!locationServicesEnabled()) {
                callbackContext.success("");
                return;
            }
            if(!PermissionHelper.hasPermission(this, ACCESS_COARSE_LOCATION)) {
                callbackContext.success("");
                return;
            }
        }
        Log.e(TAG, " - start");
        // The SDK is started with the application context before each connection, the same way
        // start does it.
        GranwinAgent.getInstance().start(cordova.getActivity().getApplicationContext(), "123", "123");
        Log.e(TAG, " - connectDeviceHot");
        // The listener fires later, after other execute calls may have replaced the field, so this
        // call's context is captured here.
        final CallbackContext callbackContext = this.callbackContext;
        GranwinAgent.getInstance().connectDeviceHot(apssid, appassword, new GranwinAgent.ConnectDeviceHotListener() {
            @Override
            public void onConnectSuccess() {
                Log.e(TAG, "连接热点成功");
                callbackContext.success("连接热点成功");
                GranwinAgent.getInstance().stopConnectDeviceHot();
            }

            @Override
            public void onConnectFail(String s) {
                Log.e(TAG, "连接热点失败: " + s);
                GranwinAgent.getInstance().stopConnectDeviceHot();
                callbackContext.error("连接热点失败");
            }
        });
    }

    private static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;

    /**
     * Reads the keys "passwork" and "ssid" as spelled. Unlike connectap, it does no location check
     * before provisioning.
     */
    private void start(final JSONArray args) throws JSONException {
        Log.e(TAG, args.toString());
        JSONObject params = args.getJSONObject(0);
        this.password = params.getString("passwork");
        this.ssid = params.getString("ssid");
        GranwinAgent.getInstance().start(cordova.getActivity().getApplicationContext(), "123", "123");
        // Captured for the same reason as in connectap, so the delayed provisioning result answers
        // this call.
        final CallbackContext callbackContext = this.callbackContext;
        GranwinAgent.getInstance().setDeviceNetwork(this.ssid, this.password, new GranwinAgent.SetDeviceNetworkListener() {
            @Override
            public void onConnectSuccess(SetDeviceNetworkResultEntity resultEntity) {
                // Success carries no payload; the CID, RC and MAC are only logged.
                callbackContext.success();
                Log.e(TAG, "配网成功: {CID : " + resultEntity.getCID() + ", RC:" + resultEntity.getRC() + ", MAC:" + resultEntity.getMAC() + "}");
                GranwinAgent.getInstance().stopSetDeviceNetwork();
            }

            @Override
            public void onConnectFail(String info) {
                callbackContext.error("配网失败");
                Log.e(TAG, "配网失败: " + info);
                GranwinAgent.getInstance().stopSetDeviceNetwork();
            }
        });
    }

    /**
     * Stops both SDK operations and answers only the stop call itself, immediately.
     */
    private void stop(){
        setStop();
        callbackContext.success();
    }
    
    /**
     * Reached only from onRequestPermissionResult. It re-sends the stored home-network
     * credentials.
     */
    private void startConnectAP(String ssid, String password, String appassword, String apssid) {
        setDeviceNetwork(ssid, password);
    }

    /**
     * This listener reads the shared field when it fires, so its result goes to whichever call
     * execute stored last.
     */
    private void setDeviceNetwork(String ssid, String password) {
        GranwinAgent.getInstance().setDeviceNetwork(ssid, password, new GranwinAgent.SetDeviceNetworkListener() {
            @Override
            public void onConnectSuccess(SetDeviceNetworkResultEntity resultEntity) {
                callbackContext.success();
                Log.e(TAG, "配网成功: {CID : " + resultEntity.getCID() + ", RC:" + resultEntity.getRC() + ", MAC:" + resultEntity.getMAC() + "}");
                setStop();
            }

            @Override
            public void onConnectFail(String info) {
                callbackContext.error("配网失败");
                Log.e(TAG, "配网失败: " + info);
                setStop();
            }
        });
    }

    /**
     * Stops both operations, whichever of them is actually running.
     */
    private void setStop() {
        GranwinAgent.getInstance().stopSetDeviceNetwork();
        GranwinAgent.getInstance().stopConnectDeviceHot();
    }

    private void getWiFiList() throws JSONException{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!locationServicesEnabled()) {
                callbackContext.success("");
                return;
            }
            if(!PermissionHelper.hasPermission(this, ACCESS_COARSE_LOCATION)) {
                callbackContext.success("");
                return;
            }
        }

        WifiManager wifiManager = (WifiManager) cordova.getActivity()
                .getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a scan. getScanResults returns the results the system already
        // holds, so the list can come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> scanWifiList = wifiManager.getScanResults();
        JSONArray scanWifiListjson = new JSONArray();
        if (scanWifiList != null && scanWifiList.size() > 0) {
            //用来存储网络设备ssid
            HashMap<String, Integer> seenNetworks = new HashMap<String, Integer>();
            for (int i = 0; i < scanWifiList.size(); i++) {
                ScanResult scanResult = scanWifiList.get(i);
                // Hidden networks report an empty SSID and are left out.
                if (!scanResult.SSID.isEmpty()) {
                    // Access points are deduplicated by SSID plus capabilities. For example, two
                    // "Home" radios that both advertise the same capabilities string yield one
                    // entry, with the first one's BSSID. The same SSID with different capabilities
                    // appears twice.
                    String key = scanResult.SSID + " " + scanResult.capabilities;
                    if (!seenNetworks.containsKey(key)) {
                        seenNetworks.put(key, i);
                        JSONObject json = new JSONObject();
                        json.put("ssid", scanResult.SSID);
                        json.put("BSSID", scanResult.BSSID);
                        scanWifiListjson.put(json);
                        Log.e(TAG, "SSID: "+scanResult.SSID+",BSSID"+scanResult.BSSID);
                    }
                }
            }
        }
        // Sends an array of {ssid, BSSID} objects, which is empty when the scan holds nothing.
        callbackContext.success(scanWifiListjson);
    }

    /**
     * If the LOCATION_MODE setting is missing, mode stays 0 and location counts as off. Any mode
     * above zero counts as on.
     */
    private boolean locationServicesEnabled(){
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(cordova.getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (mode > 0);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any reported result is answered with an error; only an empty result continues
        if (grantResults.length > 0) {
            callbackContext.error("请授权后重试");
            Log.e(TAG, "请授权后重试");
        } else {
            // A matching request code reruns provisioning with the credentials stored by the last
            // start and connectap calls.
            switch (requestCode) {
                case REQUEST_ACCESS_COARSE_LOCATION:
                    startConnectAP(this.ssid,this.password,this.appassword,this.apssid);
                    break;
            }
        }
    }

    private String appassword;
    private String apssid;
    private String password;
    private String ssid;
}
