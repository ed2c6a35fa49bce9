/*
 * Runs a Wi-Fi provisioning broadcast through the multicast smart-link library, sending the
 * phone's current SSID with a password supplied by the page. A "start" call stores the password,
 * method and callback, then starts with mix type 1 or 2. For "mix30" it starts with type 1, stops
 * after 30 seconds and starts type 2 two seconds later. A "stop" call, or the library's completion
 * or timeout callback, goes through destroy, which cancels any pending timer and drops the linker.
 * The fields are shared between the plugin thread and timer threads.
 */
package com.dalvaren.smartLink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class smartLink extends CordovaPlugin implements OnSmartLinkListener {

    /**
     * Kept from the last "start" so that startSearch can still report to the page when a timer
     * thread runs it later.
     */
    private CallbackContext callbackContext;
    /**
     * Set only while a "mix30" switch is pending.
     */
    private Timer timer = null;

    /**
     * Null after destroy, so each start path fetches the instance again before using it.
     */
    protected ISmartLinker mISmartLinker;

    private String password;
    private String method;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if (action.equals("start")) {
            JSONObject jsonObject = args.getJSONObject(0);
            // The key is read as "passwork". JSONObject.getString throws JSONException if the key
            // is absent.
            this.password = jsonObject.getString("passwork");
            this.method = jsonObject.getString("method");
            this.callbackContext = callbackContext;
            mISmartLinker = MulticastSmartLinker.getInstance();
            // Example for "mix30": type 1 runs from 0 s, destroy stops it at 30 s, and type 2
            // starts at 32 s.
            if ("mix30".equals(method)) {
                smartLinkV3();
                // A repeated "mix30" start while a switch is pending restarts type 1 but schedules
                // no second switch.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            destroy();
                            // Kept in timer, so a stop during the 2-second gap cancels the switch.
                            final Timer mTimer = new Timer();
                            timer = mTimer;
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Ends this timer's thread; a later "mix30" start schedules anew.
                                    mTimer.cancel();
                                    timer = null;
                                    // destroy has just set the linker to null.
                                    mISmartLinker = MulticastSmartLinker.getInstance();
                                    smartLinkV8();
                                }
                            }, 2000);
                        }
                    }, 30000);
                }
            } else if ("130".equals(method)) {
                smartLinkV8();
            } else {
                smartLinkV3();
            }
            // True even when startSearch reported an error, because errors reach the page through
            // the callback.
            result = true;
        } else if (action.equals("stop")) {
            destroy();
            result = true;
        } else if (action.equals("getSsidName")) {
            getSsidName(callbackContext);
            result = true;
        }
        // False for unknown actions, which Cordova reports to the page as an invalid action.
        return result;
    }

    /**
     * Mix type 2 is used for "130" and for the second phase of "mix30". The cast requires the
     * instance to come from MulticastSmartLinker.
     */
    private void smartLinkV8() {
        ((MulticastSmartLinker) mISmartLinker).setMixType(2); //设置通配符模式,必须在start之前设置
        startSearch();
    }

    /**
     * Mix type 1 is used for any method other than "mix30" or "130", and for the first phase of
     * "mix30".
     */
    private void smartLinkV3() {
        ((MulticastSmartLinker) mISmartLinker).setMixType(1);//设置通配符模式,必须在start之前设置
        startSearch();
    }

    //停止配网并释放定时器和配网实例
    private void destroy() {
        // Null checks make repeated calls harmless. The timer is cancelled first so a pending
        // "mix30" switch cannot start the linker again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mISmartLinker != null) {
            mISmartLinker.setOnSmartLinkListener(null);
            mISmartLinker.stop();
            mISmartLinker = null;
        }
    }

    //开始配网
    private void startSearch() {
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android returns the SSID wrapped in double quotes when it is a UTF-8 name, e.g.
        // "\"Home\"" becomes Home below.
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
        }
        if (ssid != null) {
            try {
                mISmartLinker.setOnSmartLinkListener(this);
                mISmartLinker.start(cordova.getActivity().getApplicationContext(), password, ssid);
                // Success means only that broadcasting began; found devices are only logged.
                callbackContext.success();
            } catch (Exception e) {
                e.printStackTrace();
                destroy();
                callbackContext.error("硬件配网时出现错误");
            }
        } else {
            destroy();
            callbackContext.error("获取SSID失败");
        }
    }

    //获取ssid
    private void getSsidName(CallbackContext callbackContext) {
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");//去除双引号
        }
        if (ssid != null) {
            callbackContext.success(ssid);
        } else {
            callbackContext.error("获取SSID时出现错误");
        }
    }

    @Override
    public void onLinked(SmartLinkedModule module) {
        // Found modules are written to the log only and are not passed to the page.
        Log.e("smartLink", "搜索到新设备---》ID：" + module.getId() + " MAC：" + module.getMac() + " IP：" + module.getModuleIP());
    }

    @Override
    public void onCompleted() {
        Log.e("smartLink", "配网完成");
        // Completion and timeout both end in destroy, which also cancels a pending "mix30" switch.
        destroy();
    }

    @Override
    public void onTimeOut() {
        Log.e("smartLink", "配网超时");
        destroy();
    }

}
