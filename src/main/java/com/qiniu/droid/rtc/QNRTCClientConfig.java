package com.qiniu.droid.rtc;

/**
 * Settings of a QNRTCClient.
 */
public class QNRTCClientConfig {
}
