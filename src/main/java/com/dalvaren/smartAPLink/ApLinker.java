package com.dalvaren.smartAPLink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Links a device to the home Wi-Fi: joins the device's own AP, sends it the home ssid and
 * password as JSON over UDP, restarts it and finds it again on the home network.
 */
public class ApLinker {
    private static final String TAG = "ApLinker";
    /** UDP port of the device, at the gateway address of the Wi-Fi the phone has joined. */
    static final int DEVICE_PORT = 48899;
    /**
     * Sent as the config command's id. The reply is matched by
     * ApLinkConfigLinkResponse.originalId(), so the two must agree.
     */
    static final int CONFIG_ID = 0x7535;
    /** Longest wait for one packet of the device. */
    static final long WAIT_MS = 3000;
    /** Time limit of a whole run, after which it ends in onTimeOut. */
    static final long TIME_LIMIT_MS = 30000;

    /**
     * There is one linker per application context, and a different context replaces it.
     */
    private static ApLinker sInstance;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private OnLinkListener mListener;
    private String mSsid;
    private String mPassword;
    private String mApSsid;
    private String mApPassword;
    private BroadcastReceiver mReceiver;
    private Thread mWorker;
    private DatagramSocket mSocket;

    private ApLinker(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized ApLinker getInstance(Context context) {
        // Only the application context is kept, so the singleton keeps no activity alive.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ApLinker(app);
        }
        return sInstance;
    }

    /**
     * Readies the linker; until destroy(), Wi-Fi changes are reported while no run is going.
     */
    public synchronized void init() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connection info is read outside the lock; only the report is made under it.
                WifiInfo info = mWifiManager.getConnectionInfo();
                String ssid = connectedSsid(info);
                synchronized (ApLinker.this) {
                    // A receiver that was replaced or unregistered reports nothing. Nothing is
                    // reported while a run owns the Wi-Fi.
                    if (mReceiver == this && mWorker == null && mListener != null) {
                        mListener.onWifiConnectivityChangedBeforeLink(ssid != null, ssid, info);
                    }
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public synchronized void setOnLinkListener(OnLinkListener listener) {
        mListener = listener;
    }

    public synchronized void setSsid(String ssid) {
        mSsid = ssid;
    }

    public synchronized void setPassword(String password) {
        mPassword = password;
    }

    public synchronized void setApSsid(String apSsid) {
        mApSsid = apSsid;
    }

    public synchronized void setApPassword(String apPassword) {
        mApPassword = apPassword;
    }

    /**
     * Starts a run on a worker thread; throws for an empty ssid or AP ssid, or while a run is going.
     */
    public synchronized void start() {
        if (TextUtils.isEmpty(mSsid) || TextUtils.isEmpty(mApSsid)) {
            throw new IllegalArgumentException("ssid and AP ssid must not be empty");
        }
        // mWorker is the only mark of a running run; destroy() or the run's own finally clears it.
        if (mWorker != null) {
            throw new IllegalStateException("a link run is going");
        }
        mWorker = new Thread(this::run, TAG);
        mWorker.start();
    }

    /**
     * Ends a run at once, closing its socket so the worker stops and reports nothing more, and
     * undoes init(); callable from a listener on the worker thread.
     */
    public synchronized void destroy() {
        // Clearing mWorker is what cancels the run, because check() and report() compare against
        // it.
        mWorker = null;
        if (mSocket != null) {
            // Closing the socket breaks a blocked receive with a SocketException, which await()
            // turns into a cancel.
            mSocket.close();
            mSocket = null;
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void run() {
        Thread self = Thread.currentThread();
        // The deadline is fixed once, and every stage and every wait is cut off at it.
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        // Stays null until the first stage, so a failure before that maps to LinkingError's first
        // value.
        LinkingProgress stage = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            synchronized (this) {
                // This check runs under the same lock as publishing the socket. A destroy()
                // therefore either cancels here or finds mSocket and closes it.
                check(self);
                mSocket = socket;
            }
            // The current network is remembered so it can be rejoined after the restart. With no
            // Wi-Fi, the run fails before any stage.
            WifiInfo original = mWifiManager.getConnectionInfo();
            require(connectedSsid(original) != null);
            stage = enter(self, LinkingProgress.SCAN_AP, deadline);
            // Uses the last scan results as they stand; no new scan is started.
            require(apInScanResults());
            stage = enter(self, LinkingProgress.CONNECT_AP, deadline);
            require(joinAp());
            stage = enter(self, LinkingProgress.CONFIG_AP, deadline);
            JSONObject wifi = new JSONObject();
            wifi.put("ssid", mSsid);
            wifi.put("password", mPassword);
            ApLinkCommand<JSONObject> config = new ApLinkCommand<>();
            config.setId(CONFIG_ID);
            config.setPayload(wifi);
            send(socket, config);
            // Waits for the reply whose id is the config id plus one.
            await(self, socket, deadline, "id", new ApLinkConfigLinkResponse().originalId());
            stage = enter(self, LinkingProgress.RESTART_AP, deadline);
            ApLinkRestartRequest restart = new ApLinkRestartRequest();
            restart.setPayload(new ApLinkPayload());
            send(socket, restart);
            await(self, socket, deadline, "id", new ApLinkRestartResponse().originalId());
            stage = enter(self, LinkingProgress.CONNECT_ORIGINAL_AP, deadline);
            // The true flag makes the phone leave the device's AP for the remembered network.
            require(mWifiManager.enableNetwork(original.getNetworkId(), true));
            stage = enter(self, LinkingProgress.FIND_DEVICE, deadline);
            // Any packet with a "mac" key ends the run, and "ip" is read from the same packet.
            JSONObject found = await(self, socket, deadline, "mac", null);
            LinkedModule module = new LinkedModule(found.getString("mac"), found.getString("ip"));
            // Each report is skipped if destroy() came in between, so onFinished can be missing
            // after onLinked.
            report(self, () -> mListener.onLinked(module));
            report(self, () -> mListener.onFinished());
        } catch (ApLinkCanceldException e) {
            // A canceled run reports nothing.
            Log.d(TAG, "run canceled");
        } catch (Exception e) {
            Log.e(TAG, "run failed at " + stage, e);
            // LinkingError lists NO_VALID_WIFI_CONNECTION, then one error per stage in order.
            LinkingError error = LinkingError.values()[stage == null ? 0 : stage.ordinal() + 1];
            // Taken before reporting, so a stage that ran past the deadline is reported as
            // onTimeOut instead of its error.
            boolean late = System.currentTimeMillis() >= deadline;
            report(self, () -> {
                if (late) {
                    mListener.onTimeOut();
                } else {
                    mListener.onError(error);
                }
            });
        } finally {
            synchronized (this) {
                // Clears only its own state, so a newer run started after destroy() keeps its
                // worker and socket.
                if (mWorker == self) {
                    mWorker = null;
                    mSocket = null;
                }
            }
        }
    }

    private synchronized void check(Thread self) throws ApLinkCanceldException {
        // Fails when destroy() or a newer run has replaced this worker.
        if (mWorker != self) {
            throw new ApLinkCanceldException("run canceled");
        }
    }

    /** Runs the callback unless the run was ended, so nothing is reported after destroy(). */
    private synchronized void report(Thread self, Runnable callback) {
        // Runs under the lock. A listener may call destroy() on this thread, but calls from other
        // threads wait for the callback to return.
        if (mWorker == self && mListener != null) {
            callback.run();
        }
    }

    private static void require(boolean ok) throws IOException {
        // A failed condition becomes an IOException, so the stage ends through run()'s general
        // catch.
        if (!ok) {
            throw new IOException("stage failed");
        }
    }

    private LinkingProgress enter(Thread self, LinkingProgress stage, long deadline) throws Exception {
        // Order matters: deadline first, then progress, then cancel. A listener that calls
        // destroy() in onProgress thus stops the run before the stage's work.
        require(System.currentTimeMillis() < deadline);
        report(self, () -> mListener.onProgress(stage));
        check(self);
        return stage;
    }

    private boolean apInScanResults() {
        for (ScanResult result : mWifiManager.getScanResults()) {
            // Scan SSIDs are compared without quotes, exactly and case-sensitively.
            if (mApSsid.equals(result.SSID.replace("\"", ""))) {
                return true;
            }
        }
        return false;
    }

    private boolean joinAp() {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration wants SSID and preSharedKey quoted when they are plain text.
        config.SSID = "\"" + mApSsid + "\"";
        if (TextUtils.isEmpty(mApPassword)) {
            // An empty AP password means an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + mApPassword + "\"";
        }
        int id = mWifiManager.addNetwork(config);
        // addNetwork answers -1 on failure.
        return id != -1 && mWifiManager.enableNetwork(id, true);
    }

    /** Sends the command to the device, which is the gateway of the joined Wi-Fi. */
    private void send(DatagramSocket socket, ApLinkCommand<?> command) throws IOException {
        // The joined AP's gateway is taken as the device address. A value of 0 means no DHCP lease
        // and fails the stage.
        int g = mWifiManager.getDhcpInfo().gateway;
        require(g != 0);
        byte[] address = {(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)};
        byte[] data = JSON.toJSONString(command).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(address), DEVICE_PORT));
    }

    /** Waits up to WAIT_MS for a JSON packet whose key holds value, or any value when null. */
    private JSONObject await(Thread self, DatagramSocket socket, long deadline, String key, Object value)
            throws Exception {
        // The wait ends after WAIT_MS or at the run's deadline, whichever comes first.
        long until = Math.min(System.currentTimeMillis() + WAIT_MS, deadline);
        try {
            while (true) {
                // setSoTimeout(0) would block forever, so a limit already past still gets 1 ms.
                socket.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
                // A packet longer than 1024 bytes is cut to that length.
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JSONObject json;
                try {
                    json = JSON.parseObject(text);
                } catch (RuntimeException e) {
                    // Packets that are not JSON are skipped, and the wait goes on.
                    continue;
                }
                // Packets without the key, or with another value, are ignored. The boxed int id
                // matches only when the parsed value is an Integer.
                if (json != null && json.get(key) != null && (value == null || value.equals(json.get(key)))) {
                    return json;
                }
            }
        } catch (SocketException e) {
            check(self);
            throw e;
        }
    }

    /** The SSID of the joined Wi-Fi without quotes, or null when the phone is on no Wi-Fi. */
    private static String connectedSsid(WifiInfo info) {
        // Network id -1 means the phone is on no network.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        String ssid = info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        // Android reports "<unknown ssid>" when it withholds the name, and that is treated as no
        // Wi-Fi.
        return ssid.isEmpty() || "<unknown ssid>".equals(ssid) ? null : ssid;
    }
}
