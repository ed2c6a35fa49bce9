package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.linksdk.tools.AError;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: how an init ends.
 */
public interface ILinkKitConnectListener {
    void onError(AError error);

    void onInitDone(Object data);
}
