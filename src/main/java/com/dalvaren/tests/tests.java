/*
 * TCP client plugin that lets the page connect, send text, close, and receive each incoming line.
 * "connecting" opens the socket on a new thread, then starts a reader thread, a heartbeat-sender
 * thread and a once-per-second countdown timer. HeartBeatSec counts down from 180, and every
 * received line resets it. At 0 the sender writes the byte 80 and starts a 10-second reply timer;
 * a "P" line cancels that timer, and if it expires the socket is closed and the page is told. The
 * public fields are shared across these threads, and socket == null is the signal that ends their
 * loops.
 */
package com.dalvaren.tests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tests extends CordovaPlugin {

    /**
     * Volatile because the reader and sender loops on other threads poll it for null to stop.
     */
    public volatile Socket socket = null;
    public BufferedReader br = null;
    public OutputStream os = null;
    public PrintWriter pw = null;
    public Timer sendHeartBeatTimer = null;
    public Timer heartBeatTimerOut = null;
    /**
     * Volatile because the timer thread decrements it, the reader resets it and the sender polls
     * it.
     */
    public volatile int HeartBeatSec = 180;//心跳时间
    /**
     * Counts down only while heartBeatTimerOut runs. From 10, ticks at 0 s to 9 s bring it to 0,
     * and the tick at 10 s makes it -1 and closes the socket.
     */
    public int HeartBeatTimerOutSec = 10;//接收心跳时间

    /*
     * 重写父类 execute 方法，实现自己逻辑
     * */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        //标示，判断是否 执行但execute 方法，
        boolean isExecute = true;
        //根据前端action 执行对应的方法
        if (action.equals("connecting")) {
            String ip = args.getString(0);
            int port = args.getInt(1);
            connectSocket(ip, port, callbackContext);
        } else if (action.equals("sendMsg")) {
            String msg = args.getString(0);
            sendMsg(msg, callbackContext);
        } else if (action.equals("close")) {
            // With no socket open, the call neither succeeds nor fails.
            if (socket != null) {
                try {
                    socket.close();
                    // Setting the field to null ends the reader and sender loops.
                    socket = null;
                    if (sendHeartBeatTimer != null) {
                        sendHeartBeatTimer.cancel();
                        sendHeartBeatTimer = null;
                    }
                    if (heartBeatTimerOut != null) {
                        heartBeatTimerOut.cancel();
                        heartBeatTimerOut = null;
                    }
                    callbackContext.success();
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("关闭socket失败");
                }
            }
        } else {
            isExecute = false;
        }
        return isExecute;
    }

    //连接服务器
    private void connectSocket(final String ip, final int port, final CallbackContext callbackContext) {
        //socket初始化
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Counts 100 ms sleeps; 200 of them cap the wait at 20 seconds.
                    int timeout = 0;
                    pw = null;
                    socket = new Socket();
                    //超时5秒
                    SocketAddress socAddress = new InetSocketAddress(ip, port);
                    // Blocks for up to 5000 ms and throws an IOException if the connection cannot
                    // be made in time.
                    socket.connect(socAddress, 5000);
                    while (!socket.isConnected() && !socket.isBound()) {
                        Thread.sleep(100);
                        timeout++;
                        if (timeout >= 200) {
                            callbackContext.error("连接socket超时");
                            break;
                        }
                    }
                    socket.setKeepAlive(true);
                    //接收信息
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    //开启线程读取socket数据
                    new Thread(new onMessage()).start();
                    //开启线程发送字节心跳包
                    new Thread(new sendHeartBeat()).start();
                    // Reset so the first heartbeat goes out about 180 countdown ticks after
                    // connecting.
                    HeartBeatSec = 180;
                    //开启心跳
                    checkHeartBeat();
                    //发送信息
                    os = socket.getOutputStream();
                    // The writer is built after the threads start; sendMsg waits for it, but a
                    // heartbeat in between would meet a null pw.
                    pw = new PrintWriter(os);
                    callbackContext.success();
                } catch (IOException e) {
                    e.printStackTrace();
                    //连接失败，关闭并清空socket
                    Socket failed = socket;
                    socket = null;
                    if (failed != null) {
                        try {
                            failed.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    callbackContext.error("连接socket失败");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    callbackContext.error("连接socket失败");
                }
            }
        }).start();
    }

    //发送数据
    private void sendMsg(String msg, final CallbackContext callbackContext) {
        // The writer is checked too, since it is built last while connecting.
        if (socket == null || pw == null) {
            callbackContext.error("发送数据失败");
        } else {
            //向新建socket客户端写入数据
            pw.write(msg);
            //刷新缓存
            pw.flush();
            callbackContext.success();
        }
    }

    //发送心跳
    private class sendHeartBeat implements Runnable {
        /**
         * Loops while the socket is set and sends a heartbeat only when the countdown reads
         * exactly 0.
         */
        public void run() {
            //心跳检测
            while (socket != null) {
                if (HeartBeatSec == 0) {
                    try {
                        // A single char with no line terminator.
                        pw.write(80);
                        pw.flush();
                        // Reset before the reply timer starts, so the next heartbeat is another
                        // 180 seconds away.
                        HeartBeatSec = 180;
                        // Does nothing if a reply timer is already running.
                        heartBeatTimeOut();//启动心跳超时检测
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //接收消息
    private class onMessage implements Runnable {
        public void run() {
            // Ends when the socket is cleared, the stream ends, or a read fails.
            while (socket != null) {
                String content;
                try {
                    //接收信息
                    content = br.readLine();
                    // readLine() returns null once the server has closed the connection; the loop then ends.
                    if (content != null) {
                        //心跳计数初始化
                        HeartBeatSec = 180;
                        //判断是否为心跳包（发过来的时候都是一个字节ASCII =80）转成char就是P 字母
                        if (content.equals("P")) {
                            HeartBeatTimerOutSec = 10;
                            //关闭心跳接收超时（服务器也可能主动发来心跳，此时没有计时）
                            if (heartBeatTimerOut != null) {
                                heartBeatTimerOut.cancel();
                                heartBeatTimerOut = null;
                            }
                        } else {
                            // JSONObject.quote turns the line into a valid JavaScript string
                            // literal, e.g. He said "hi" becomes "He said \"hi\"".
                            final String receiveHook = "window.cordova.plugins.tests.receive(" + JSONObject.quote(content) + ");";
                            //向前端界面返回信息
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:" + receiveHook);
                                }
                            });
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Lost while still open (not closed by close or the heartbeat timeout): drop the link at
            // once through the heartbeat timeout, which closes the socket and tells the page.
            Socket lost = socket;
            if (lost != null && !lost.isClosed()) {
                // With the count at 0, the reply timer's next tick, which is immediate for a new
                // timer, brings it to -1 and disconnects. A reply timer that is already running
                // disconnects on its next tick instead.
                HeartBeatTimerOutSec = 0;
                heartBeatTimeOut();
            }
        }
    }

    //心跳检测
    private void checkHeartBeat() {
        // Only one countdown timer runs at a time. Close and the reply timeout clear it, so the
        // next connection creates a fresh one.
        if (sendHeartBeatTimer == null) {
            sendHeartBeatTimer = new Timer();
            sendHeartBeatTimer.schedule(new TimerTask() {
                public void run() {
                    HeartBeatSec--;
                    // Clamped at 0 so the sender, which tests for exactly 0, still fires after the
                    // count runs out.
                    if (HeartBeatSec < 0) {
                        HeartBeatSec = 0;
                        //超过指定时间发送一次心跳包
                    }
                }
            }, 0, 1000);
        }
    }

    //心跳自动检测检测10S
    public void heartBeatTimeOut() {
        // Only one reply timer runs at a time; its first tick comes at once and the rest follow
        // every second.
        if (heartBeatTimerOut == null) {
            heartBeatTimerOut = new Timer();
            heartBeatTimerOut.schedule(new TimerTask() {
                public void run() {
                    HeartBeatTimerOutSec--;
                    if (HeartBeatTimerOutSec < 0) {
                        //恢复接收心跳时间，下次连接重新计时
                        HeartBeatTimerOutSec = 10;
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                                // The task cancels both timers, including its own, after closing
                                // the socket.
                                sendHeartBeatTimer.cancel();
                                sendHeartBeatTimer = null;
                                heartBeatTimerOut.cancel();
                                heartBeatTimerOut = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //向前端界面返回信息
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The disconnect notice reaches the page through the same receive
                                // hook as data, as a fixed string.
                                webView.loadUrl("javascript:" + "window.cordova.plugins.tests.receive(\"socket已断开\");");
                            }
                        });
                    }
                }
            }, 0, 1000);
        }
    }

}
