/*
 * Holds player options as an untyped key-value map. setConfigure logs each pair and stores it,
 * replacing any earlier value for the same key. getConfigure returns the stored object, or null
 * for a key never set.
 */
package com.qiniu.droid.rtplayer;

import com.qiniu.droid.rtplayer.log.PlayerLog;

import java.util.HashMap;
import java.util.Map;

public class QNConfiguration {
    // 播放统计配置项的键
    public static final String CONF_PLAY_STAT = "QNPlayConfStat";
    // 调试文件配置项的键
    public static final String CONF_DEBUG_FILE = "QNPlayConfDebugFile";

    private Map<String, Object> mConfigures;

    public QNConfiguration() {
        mConfigures = new HashMap<>();
    }

    /**
     * Accepts any key, not only the two constants above, and stores a null value as given.
     */
    public void setConfigure(String key, Object value) {
        PlayerLog.logInfo("key: " + key + "; value: " + value + " in " + this);
        mConfigures.put(key, value);
    }

    public Object getConfigure(String key) {
        return mConfigures.get(key);
    }
}
