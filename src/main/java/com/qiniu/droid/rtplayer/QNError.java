/*
 * Carries a failure reported to the player's listener: a numeric code from the 2000x constants
 * below and a free-text description, both held in public mutable fields.
 */
package com.qiniu.droid.rtplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QNError {
    /**
     * Source-only marker for ints meant to hold one of the codes below; it is dropped at compile
     * time and checks nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QNErrorCode {
    }

    public static final int QN_NETWORK_ERROR                = 20001;    // 网络异常
    public static final int QN_PLAY_AUTH_FAILED             = 20002;    // 鉴权失败
    public static final int QN_PLAY_STREAM_NOT_EXIST        = 20003;    // 流不存在
    public static final int QN_PLAY_REQUEST_FAILED          = 20004;    // 拉流请求失败
    public static final int QN_DESCRIPTION_ERROR            = 20005;    // 描述错误
    public static final int QN_CONNECTION_ERROR             = 20006;    // 连接错误
    public static final int QN_OPERATION_NOT_ALLOWED_ERROR  = 20007;    // 不允许的操作

    public int mCode;                   // 错误码
    public String mDescription;         // 详细错误描述

    /**
     * Stores both arguments as given, with no check that the code is one of the listed constants.
     */
    public QNError(@QNErrorCode int code, String description) {
        mCode = code;
        mDescription = description;
    }
}
