/*
 * Cordova plugin that bridges JS calls to the WeChat Open SDK and to Android intents. "init"
 * creates the IWXAPI with the JS-supplied app id, registers it, and registers a receiver that
 * re-registers the app whenever the refresh broadcast arrives. "call" launches a release mini
 * program through that API, "callAPP" opens a URI with ACTION_VIEW, and "checkAPP" reports whether
 * a package is installed. "finish" releases the receiver and the app registration. "init" must run
 * before "call" and "finish", since api stays null until then.
 */
package com.dalvaren.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPlugin extends CordovaPlugin implements IWXAPIEventHandler {
    /**
     * Overwritten by init with the JS "id" value; the receiver re-registers with whatever value
     * this holds when the broadcast arrives.
     */
    private String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Null until init succeeds.
     */
    private IWXAPI api;
    private Context context;

    /**
     * Registered only in init; on each refresh broadcast it calls registerApp again, so api must
     * already exist.
     */
    BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            api.registerApp(APP_ID);
        }
    };


    /**
     * context is the hosting activity, captured once here and used by every action for receivers,
     * package lookups and intents.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = this.cordova.getActivity();
    }

    /**
     * Every recognised action returns true, even when its handler reports an error through the
     * callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            init(args, callbackContext);
        } else if (action.equals("call")) {
            call(args, callbackContext);
        } else if (action.equals("callAPP")) {
            callAPP(args, callbackContext);
        } else if (action.equals("checkAPP")) {
            checkAPP(args, callbackContext);
        } else if (action.equals("finish")) {
            finish(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 对应JS init 方法
     *
     * @param args
     * @param callbackContext
     */
    public void init(JSONArray args, CallbackContext callbackContext) {
        try {
            // args[0] must be an object with an "id" string; if either is missing, a JSONException
            // is thrown and JS gets "init fail".
            JSONObject json = args.getJSONObject(0);
            APP_ID = json.getString("id");
            api = WXAPIFactory.createWXAPI(context, APP_ID, true);
            api.registerApp(APP_ID);
            context.registerReceiver(broadcast, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("init fail");
            e.printStackTrace();
        }

    }

    /**
     * 对应JS call 方法
     *
     * @param args
     * @param callbackContext
     */
    public void call(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject json = args.getJSONObject(0);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // Precondition: init has run, so api is not null.
            req.userName = json.getString("name"); // 填小程序原始id
            req.path = json.getString("path"); //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
            // Success means only that the request was sent; onResp is empty, so the mini program's
            // result never reaches JS.
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("call fail");
            e.printStackTrace();
        }

    }


    /**
     * 对应JS callAPP 方法
     *
     * @param args
     * @param callbackContext
     */
    public void callAPP(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject json = args.getJSONObject(0);
            String path = json.getString("path");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(path);
            intent.setData(content_url);
            // If no installed activity can handle the URI, startActivity throws
            // ActivityNotFoundException, which the JSONException catch does not handle.
            context.startActivity(intent);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("call fail");
            e.printStackTrace();

        }

    }

    /**
     * 对应JS checkAPP 方法
     *
     * @param args
     * @param callbackContext
     */
    public void checkAPP(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject json = args.getJSONObject(0);
            String packageName = json.getString("package");
            PackageManager packageManager = context.getPackageManager();
            // For a package that is not installed, getPackageInfo throws NameNotFoundException,
            // and the broad catch turns that into "checkAPP fail".
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                callbackContext.error("checkAPP fail");
            } else {
                callbackContext.success();
            }
        } catch (Exception e) {
            callbackContext.error("checkAPP fail");
            e.printStackTrace();
        }
    }

    /**
     * 对应JS finish 方法
     *
     * @param callbackContext
     */
    public void finish(CallbackContext callbackContext) {
        // Needs a prior init: unregistering a receiver that is not registered throws
        // IllegalArgumentException, and api is null without init.
        context.unregisterReceiver(broadcast);
        api.unregisterApp();
        callbackContext.success();
    }

    /**
     * Releases the receiver when the activity goes away without finish.
     */
    @Override
    public void onDestroy() {
        try {
            context.unregisterReceiver(broadcast);
        } catch (IllegalArgumentException e) {
            // Not registered: init never ran, or finish already released it.
        }
    }

    /**
     * Required by IWXAPIEventHandler; incoming requests and responses are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

    }


}
