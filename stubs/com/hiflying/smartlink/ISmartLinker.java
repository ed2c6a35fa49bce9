package com.hiflying.smartlink;

import android.content.Context;

/**
 * Stand-in for the HF SmartLink SDK, written from the app's calls: one smart-link run.
 */
public interface ISmartLinker {
    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void start(Context context, String password, String ssid) throws Exception;

    void stop();
}
