/*
 * Sends POST requests through one shared AsyncHttpClient and turns the responses into typed
 * callbacks. login and addDevice take their URL from a system property or a built-in default and
 * build a header map. They then call postJson, which serializes the body with Gson, turns the
 * headers into HeaderEntry objects and posts. A ResponseCallback subclass fixes its type argument:
 * on success the body is passed on as a String or parsed by Gson into that type, and on failure it
 * is reduced to an ErrorInfo. The client and the Context are static, so every request shares them.
 */
package app.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.granwin.apkit.GranwinAgent;
import com.granwin.apkit.entity.LoginEntity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class HttpManager {

    public static HttpManager instance = null;
    /**
     * A single client serves every request made by every HttpManager caller.
     */
    public static AsyncHttpClient httpClient = new AsyncHttpClient(true, 80, 443);

    static {
        // Values are in milliseconds. setTimeout sets the connect and response timeouts together,
        // so the two calls after it refine those values and must come later.
        httpClient.setTimeout(10000);
        httpClient.setConnectTimeout(9000);
        httpClient.setResponseTimeout(10000);
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Read once when the class initializes, so it keeps whatever GranwinAgent.mContext held at
     * that moment.
     */
    public static final Context context = GranwinAgent.mContext;

    /**
     * Sends the params map serialized as JSON but labelled text/plain. Any exception is printed
     * and dropped, and the method returns null in every case.
     */
    public AsyncHttpClient postText(String url, Map<String, String> params, ResponseCallback callback) {
        try {
            StringEntity entity = new StringEntity(new Gson().toJson(params), "UTF-8");
            httpClient.post(context, url, entity, "text/plain", callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If serialization throws, nothing is sent and the callback is never invoked. headers must be
     * non-null because its size is read directly. The shared client is returned in both cases.
     */
    public AsyncHttpClient postJson(String url, Map<String, String> headers, Object params, ResponseCallback callback) {
        StringEntity entity;
        try {
            entity = new StringEntity(new Gson().toJson(params), "UTF-8");
            Log.v("HttpManage", "post entity:" + new Gson().toJson(params));
        } catch (Exception e) {
            e.printStackTrace();
            return httpClient;
        }

        // The array is sized to the map, and each entry fills one slot in the map's iteration
        // order.
        Header[] headerArray = new Header[headers.size()];
        int index = 0;
        for (String key : headers.keySet()) {
            headerArray[index] = new HeaderEntry(key, headers.get(key));
            index++;
        }
        httpClient.post(context, url, headerArray, entity, "application/json", callback);

        return httpClient;
    }

    /**
     * Subclasses must extend this directly with a concrete type argument, as in new
     * ResponseCallback<String>(){}, because the field initializer resolves T from getClass()
     * during construction.
     */
    public static abstract class ResponseCallback<T> extends TextHttpResponseHandler {
        public Type type = parseType(getClass());
        public Gson gson = GsonUtil.getGson();


        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // With a String type argument the raw body is passed through unchanged. Any other type
            // is parsed from JSON by Gson into that type.
            if (type == String.class) {
                onSuccess(statusCode, (T) responseString);
            } else {
                T result = gson.fromJson(responseString, type);
                onSuccess(statusCode, result);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            try {
                // If there is an HTTP status and a body, the body becomes msg and code stays 0; a
                // 500 with body "oops" gives code 0 and msg "oops". Otherwise, with no status or
                // an empty body, code is 201, and msg is set only when a throwable was given.
                if (statusCode > 0 && !TextUtils.isEmpty(responseString)) {
                    ErrorWrapper wrapper = new ErrorWrapper();
                    wrapper.error = new ErrorInfo();
                    wrapper.error.setMsg(responseString);
                    onFailure(headers, wrapper.error);
                } else {
                    ErrorWrapper wrapper = new ErrorWrapper();
                    wrapper.error = new ErrorInfo();
                    if (throwable != null) {
                        wrapper.error.setMsg("网络异常");
                    }
                    wrapper.error.setCode(201);
                    onFailure(headers, wrapper.error);
                }
            } catch (Exception e) {
                ErrorWrapper wrapper = new ErrorWrapper();
                wrapper.error = new ErrorInfo();
                wrapper.error.setMsg("服务器异常");
                onFailure(headers, wrapper.error);
            }
        }

        /**
         * Resolves the generic type argument of the callback subclass.
         */
        public static Type parseType(Class<?> type) {
            // When the subclass gives no type argument, genType is a plain Class and the cast
            // below throws ClassCastException.
            Type genType = type.getGenericSuperclass();
            System.out.println(genType);
            if (genType instanceof Class) {
                System.out.println(genType);
            }
            Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
            // Only the first type argument is used; canonicalize puts it in the form Gson expects
            // for fromJson.
            return $Gson$Types.canonicalize(params[0]);
        }


        public abstract void onSuccess(int statusCode, T t);

        public abstract void onFailure(Header[] headers, ErrorInfo error);
    }

    public static class ErrorWrapper {
        public ErrorInfo error;
    }

    public static class ErrorInfo {
        /**
         * Stays 0 unless set: 201 marks failures with no usable response.
         */
        public int code;
        public String msg;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "code=" + code +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    public void login(String account, String pwd, long merchantId, final ResponseCallback<String> callback) {
        // The system property, when set, replaces the default URL. The LoginEntity carrying
        // account, password and merchant id is serialized by Gson as the JSON body.
        String url = System.getProperty("app.http.loginUrl", "https://iot.vendor.example:8443/gateway/vendor_base/app/user/login.json");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "*/*");
        headers.put("Cache-Control", "no-cache");

        LoginEntity entity = new LoginEntity();
        entity.setAccount(account);
        entity.setPwd(pwd);
        entity.setMerchant_id(merchantId);
        postJson(url, headers, entity, callback);
    }

    public void addDevice(String session, String mac, String productkey, final ResponseCallback<String> callback) {
        // The placeholders are replaced with URL-encoded values, so a mac of "AA:BB" becomes
        // "AA%3ABB". An overriding URL without the placeholders gets no values added.
        String url = System.getProperty("app.http.addDeviceUrl", "http://203.0.113.10/zk_device_admin/device/add?mac={mac}&product_key={product_key}");
        url = url.replace("{mac}", encodeQueryValue(mac)).replace("{product_key}", encodeQueryValue(productkey));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "*/*");
        headers.put("Cache-Control", "no-cache");
        headers.put("X-CSRF-SESSION", session);
        // The body is an empty map, so "{}" is sent; the session travels only in the
        // X-CSRF-SESSION header.
        postJson(url, headers, new HashMap<String, String>(), callback);
    }

    /**
     * UTF-8 is always supported, so the checked exception cannot occur in practice. A null value
     * makes URLEncoder throw NullPointerException.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
