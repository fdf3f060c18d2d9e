/*
 * Verbosity levels from VERBOSE to NONE; QNRTPlayerSetting starts with INFO.
 */
package com.qiniu.droid.rtplayer;

public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    NONE
}
