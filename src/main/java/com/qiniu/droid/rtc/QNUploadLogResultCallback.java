package com.qiniu.droid.rtc;

/**
 * The result of RTCCore.uploadLog, one call per log file.
 */
public interface QNUploadLogResultCallback extends QNFileLogHelper.LogReportCallback {
}
