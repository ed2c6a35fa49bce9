package com.aliyun.alink.linksdk.id2;

import android.content.Context;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: the ID2 iTLS library, which needs no setup here.
 */
public class Id2ItlsSdk {
    public static void init(Context context) {
    }
}
