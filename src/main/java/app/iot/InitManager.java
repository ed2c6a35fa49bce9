/*
 * Starts the LinkKit SDK for one device and relays the result of that start to the caller. init2
 * builds the init parameters from the device credentials: device info, an empty property map,
 * HTTP/2 settings, MQTT settings and device-model notify. It then calls LinkKit.init, whose
 * anonymous listener logs each outcome and forwards it to the caller's ConnectListener.
 */
package app.iot;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.IoTApiClientConfig;
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.IoTDMConfig;
import com.aliyun.alink.linkkit.api.IoTH2Config;
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linkkit.api.LinkKitInitParams;
import com.aliyun.alink.linksdk.id2.Id2ItlsSdk;
import com.aliyun.alink.linksdk.tools.AError;

import java.util.HashMap;

public class InitManager {
    /**
     * 初始化 LinkKit，结果通过 listener 回调
     */
    public static void init2(Context context, String productKey, String deviceName, String deviceSecret, String productSecret, final ConnectListener listener) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;
        deviceInfo.deviceName = deviceName;
        deviceInfo.deviceSecret = deviceSecret;
        deviceInfo.productSecret = productSecret;

        IoTApiClientConfig clientConfig = new IoTApiClientConfig();
        // Left empty, so LinkKit starts without preset property values.
        HashMap propertyValues = new HashMap();


        LinkKitInitParams params = new LinkKitInitParams();
        params.deviceInfo = deviceInfo;
        params.propertyValues = propertyValues;
        params.connectConfig = clientConfig;
/**
 * 以下为HTTPS连接方式的配置
 */
        IoTH2Config iotH2Config = new IoTH2Config();
        iotH2Config.clientId = "client-id";
        // Puts the scheme and the product key in front of the endPoint value that IoTH2Config
        // holds by default.
        iotH2Config.endPoint = "https://" + productKey + iotH2Config.endPoint;
        params.iotH2InitParams = iotH2Config;


        // Runs before the MQTT config is built and before LinkKit.init.
        Id2ItlsSdk.init(context);
        IoTMqttClientConfig config = new IoTMqttClientConfig(productKey, deviceName, deviceSecret);
        // Messages queued while the device was offline are not requested on connect.
        config.receiveOfflineMsg = false;
/*
        deviceSecret 为 itls_secret 时使用 iTLS 连接
*/
        if ("itls_secret".equals(deviceSecret)) {
            // The iTLS host is built from the product key on port 1883. Without the "itls_secret"
            // marker, the config keeps its default host and secure mode.
            config.channelHost = productKey + ".itls.cn-shanghai.aliyuncs.com:1883";
            config.productSecret = productSecret;
            config.secureMode = 8;
        }
        params.mqttClientConfig = config;

        IoTDMConfig ioTDMConfig = new IoTDMConfig();
        ioTDMConfig.enableNotify = true;
        params.ioTDMConfig = ioTDMConfig;


        // LinkKit reports asynchronously. listener must be non-null, or the forwarding call inside
        // the callback throws NullPointerException.
        LinkKit.getInstance().init(context, params, new ILinkKitConnectListener() {
            @Override
            public void onError(AError aError) {
                // A null error is logged as "null"; otherwise its code and message are joined with
                // no separator.
                Log.d("InitManager", "onError() called with: error = [" + (aError == null ? "null" : aError.getCode() + aError.getMsg()) + "]");
                listener.onError(aError);
            }

            @Override
            public void onInitDone(Object o) {
                Log.d("InitManager", "onInitDone() called with: data = [" + o + "]");
                listener.onInitDone(o);
            }
        });
    }

}
