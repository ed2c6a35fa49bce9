package com.hiflying.smartlink;

/**
 * Stand-in for the HF SmartLink SDK: what a run reports.
 */
public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
