/*
 * Fluent description of one stream to play: its address, a force-reset flag that defaults to false
 * and an HTTP POST flag that defaults to true. Every setter returns this, so calls chain.
 */
package com.qiniu.droid.rtplayer;

public class QNRTPlayerUrl {
    // 播放地址
    private String mURL;

    // 强制重置，默认为 false
    private boolean mForceReset;

    // 是否使用 HTTP POST，默认为 true
    private boolean mHttpPost = true;

    public String getURL() {
        return mURL;
    }

    /**
     * No validation is done here; null or empty text is stored unchanged.
     */
    public QNRTPlayerUrl setURL(String url) {
        this.mURL = url;
        return this;
    }

    public boolean isForceReset() {
        return mForceReset;
    }

    public QNRTPlayerUrl setForceReset(boolean forceReset) {
        this.mForceReset = forceReset;
        return this;
    }

    public boolean isHttpPost() {
        return mHttpPost;
    }

    public QNRTPlayerUrl setHttpPost(boolean httpPost) {
        this.mHttpPost = httpPost;
        return this;
    }
}
