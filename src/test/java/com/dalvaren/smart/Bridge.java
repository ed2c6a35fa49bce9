package com.dalvaren.smart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the page's part the way cordova.js does it, through Cordova's real bridge: the "gap_init:"
 * prompt for the secret, then exec and retrieveJsMessages. A result reads "STATUS:message", as
 * "OK:wifi" or "ERROR:init fail".
 */
public class Bridge {
    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private final Map<String, ArrayDeque<String>> results = new HashMap<>();
    private int nextId;

    public Bridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        webView = activity.findViewById(100);
        // "_cordovaNative" is the interface Cordova adds for cordova.js.
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        // The prompt answers with the bridge secret, and exec and retrieveJsMessages refuse calls
        // without it.
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Sends an exec and returns its callback id. */
    public String exec(String service, String action, String argsJson) throws Exception {
        // Service name plus a counter keeps callback ids unique within one bridge.
        String callbackId = service + nextId++;
        // exec may hand back queued messages at once, so they are read here too.
        read(api.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** The next result for the callback, waiting up to 20 seconds while the main looper runs. */
    public String result(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ArrayDeque<String> queue = results.get(callbackId);
            if (queue != null && !queue.isEmpty()) {
                return queue.poll();
            }
            // Plugins answer on the main looper or on other threads. So the looper runs, time
            // passes, and then the queue is pulled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            read(api.retrieveJsMessages(secret, false));
        }
        return "no result";
    }

    /** Whether a result for the callback is ready now. */
    public boolean hasResult(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        read(api.retrieveJsMessages(secret, false));
        return results.containsKey(callbackId) && !results.get(callbackId).isEmpty();
    }

    /** The plugin loaded under the service name, from the activity's web view. */
    public CordovaPlugin plugin(String service) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(service);
    }

    public String call(String service, String action, String argsJson) throws Exception {
        return result(exec(service, action, argsJson));
    }

    private void read(String encoded) {
        // Messages come back to back as "<length> <text>", and a '*' ends the batch.
        for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
            int space = encoded.indexOf(' ', at);
            // For "16 S01 network0 sOK": space is 2, end is 2 + 1 + 16 = 19, and the message is
            // "S01 network0 sOK".
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            at = end;
            // Only success and failure callback messages are kept; other messages are skipped.
            if (message.startsWith("S") || message.startsWith("F")) {
                String[] parts = message.split(" ", 3);
                // The head is S or F, then the keep-callback flag, then the Status ordinal. "S01"
                // gives 1, which is OK.
                String status = PluginResult.Status.values()[Integer.parseInt(parts[0].substring(2))].name();
                // String payloads carry an "s" prefix; other kinds are kept raw.
                String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
                results.computeIfAbsent(parts[1], id -> new ArrayDeque<>()).add(status + ":" + payload);
            }
        }
    }
}
