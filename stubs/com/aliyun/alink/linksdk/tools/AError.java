package com.aliyun.alink.linksdk.tools;

/**
 * Stand-in for the IoT cloud's LinkKit SDK, written from InitManager's calls: an error's code and message.
 */
public class AError {
    private final int code;
    private final String msg;

    public AError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
