/*
 * Decoding choice; QNRTPlayerSetting starts with HARDWARE.
 */
package com.qiniu.droid.rtplayer;

public enum QNDecodeMode {
    HARDWARE,
    SOFTWARE
}
