/*
 * Cordova plugin that runs AP-based device provisioning through ApLinker. "start" reads the target
 * Wi-Fi ssid and password from args, gets and initialises the linker, sets this object as its
 * listener, stores the callback and starts linking with fixed device AP credentials. The listener
 * methods log each event. onFinished, onTimeOut and onError each destroy the linker and resolve
 * the stored callback. "stop" destroys the linker and resolves its own callback. Every outcome,
 * failures included, is sent with success and a message string, so JS must check the text rather
 * than use the error path.
 */
package com.dalvaren.smartAPLink;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class smartAPLink extends CordovaPlugin implements OnLinkListener {
    private ApLinker mApLinker;
    private String ssid;
    private String password;
    /**
     * Set by "start" and resolved later by onFinished, onTimeOut or onError, or by startConnectAp
     * if setup throws.
     */
    private CallbackContext callbackContext;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("start")) {
            mApLinker = ApLinker.getInstance(cordova.getActivity().getApplicationContext());
            mApLinker.init();
            // The listener is set before start(), so no event from this run can arrive without a
            // listener.
            mApLinker.setOnLinkListener(this);
            JSONObject jsonobject = args.getJSONObject(0);
            ssid = jsonobject.getString("ssid");
            // The key read is "passwork" as spelled here, so JS must send that exact key.
            password = jsonobject.getString("passwork");
            // Stored before startConnectAp, because a failed setup and every later listener
            // callback use this field.
            this.callbackContext = callbackContext;
            startConnectAp();
            return true;
        } else if (action.equals("stop")) {
            // "stop" before any "start" leaves mApLinker null, so the check avoids a
            // NullPointerException and JS still gets success.
            if (mApLinker != null) {
                mApLinker.destroy();
            }
            callbackContext.success();
            return true;
        } else {
            return false;
        }


    }

    private void startConnectAp() {
        try {
            mApLinker.setSsid(ssid);
            mApLinker.setPassword(password);
            mApLinker.setApSsid("dalvaren_apsmartlink");
            mApLinker.setApPassword("123456788");
            mApLinker.start();
        } catch (Exception e) {
            e.printStackTrace();
            mApLinker.destroy();
            callbackContext.success("connentAP failure");
        }
    }

    @Override
    public void onWifiConnectivityChangedBeforeLink(boolean connected, String ssid, WifiInfo info) {
        Log.e("smartAPLink", "onWifiConnectivityChangedBeforeLink: connected：" + connected + " ssid：" + ssid);
    }

    @Override
    public void onLinked(LinkedModule module) {
        // Only logged as JSON; the linked module is never passed to JS.
        Log.e("smartAPLink", "onLinked: " + JSON.toJSONString(module));
    }

    @Override
    public void onFinished() {
        Log.e("smartAPLink", "onFinished: Finished");
        mApLinker.destroy();
        // The success text, not the callback kind, is what tells JS this run succeeded.
        callbackContext.success("connentAP successful");
    }

    @Override
    public void onTimeOut() {
        Log.e("smartAPLink", "onTimeOut: TIME OUT");
        mApLinker.destroy();
        callbackContext.success("connentAP failure");
    }

    @Override
    public void onError(LinkingError error) {
        // Only the log records which LinkingError happened; JS gets the same generic failure text
        // as a timeout.
        Log.e("smartAPLink", "onError: " + error.name());
        mApLinker.destroy();
        callbackContext.success("connentAP failure");
    }

    @Override
    public void onProgress(LinkingProgress progress) {
        Log.e("smartAPLink", "onProgress: " + progress.name());
    }
}
