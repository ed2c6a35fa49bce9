/*
 * Cordova plugin that handles three JS actions: it reports the kind of active network connection
 * as a string, or opens the system location or Wi-Fi settings screen. The "type" action always
 * resolves through success with "none", "wifi", "mobile" or "unknown", never through error. The
 * two settings actions start an activity and send no result to the callback. Any other action
 * returns false.
 */
package com.dalvaren.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class network extends CordovaPlugin{
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("type")){
            getNetworkType(callbackContext);
            return true;

        }else if(action.equals("openUrl")){
            // The "openUrl" action opens the location source settings screen; callbackContext gets
            // no result here.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            cordova.getActivity().startActivity(intent);          
            return true;
          
        }else if(action.equals("openWiFi")){
            Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
             cordova.getActivity().startActivity(intent2); 
            return true;
        }else{
            return false;
        }
    }
    /**
     * Every outcome is reported with success, so JS tells "no network" apart only by the "none"
     * string.
     */
    private void getNetworkType(CallbackContext callbackContext) {
        ConnectivityManager connManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no connection.
        if(connManager == null){
            callbackContext.success("none");
            return; 
        }
        // 获取当前活跃的网络连接信息
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // NetworkInfo.isAvailable  检查当前的网络是否支持联网。
        if(networkInfo == null || !networkInfo.isAvailable()){
            callbackContext.success("none");
            return;
        }
        // 获取活动网络连接的类型
        int type = networkInfo.getType();
        // TYPE_WIFI wifi连接
        if (type ==  ConnectivityManager.TYPE_WIFI) {
            callbackContext.success("wifi");
        // TYPE_MOBILE 移动网络
        } else if (type == ConnectivityManager.TYPE_MOBILE) { 
            callbackContext.success("mobile");
        // 未知连接类型
        } else {
            // Any other type, for example TYPE_ETHERNET, ends up here as "unknown".
            callbackContext.success("unknown");
        }
    }
}
