package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.util.Base64;

import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.utils.FileReadUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Builds the bodies of log reports and keeps the token they are uploaded with.
 */
public class QosReporter {
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final QosReporter INSTANCE = new QosReporter();

    /**
     * Shared by every caller through the single instance.
     */
    public final UploadConfig uploadConfig = new UploadConfig();

    public static QosReporter getInstance() {
        return INSTANCE;
    }

    /**
     * One JSON object: the file's name, its lines under "logs" and the info file's JSON under
     * "info" (when given). Null when the file cannot be read or the info is not JSON.
     */
    public String buildReportBody(File file, String extraInfo) {
        String content = FileReadUtils.read(file);
        if (content == null) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("file", file.getName());
            if (extraInfo != null) {
                JSONArray info = new JSONArray();
                // Each non-empty line must be a whole JSON object; one bad line makes the method
                // return null. An empty extraInfo still gives an empty "info" array.
                for (String line : extraInfo.split("\n")) {
                    if (!line.isEmpty()) {
                        info.put(new JSONObject(line));
                    }
                }
                body.put("info", info);
            }
            JSONArray logs = new JSONArray();
            // Blank lines are dropped and each other line becomes one string, so "a\n\nb" gives
            // ["a","b"].
            for (String line : content.split("\n")) {
                if (!line.isEmpty()) {
                    logs.put(line);
                }
            }
            body.put("logs", logs);
            return body.toString();
        } catch (JSONException e) {
            Logger.warn("Bad report of " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The upload token: it names this app and device and when it runs out (an hour after it is
     * made), and is made anew once it has run out.
     */
    public static class UploadConfig {
        /**
         * 3600 * 1000 = 3,600,000 ms, which fits in an int before it is widened to long.
         */
        private static final long TOKEN_LIFETIME_MS = 3600 * 1000;

        public volatile String token;
        private long expiresAtMs;

        /**
         * Synchronized so two callers cannot both rebuild the token. Token is volatile so readers
         * need no lock. An existing token is reused until now reaches expiresAtMs.
         */
        public synchronized void refresh(Context context) {
            long now = System.currentTimeMillis();
            if (token != null && now < expiresAtMs) {
                return;
            }
            // The expiry is worked out first because it is part of the encoded text,
            // "<bundle>:<device>:<expiresAtMs>".
            expiresAtMs = now + TOKEN_LIFETIME_MS;
            String claims = DeviceInfo.getBundleId(context) + ":"
                    + DeviceInfo.getDeviceId(context) + ":" + expiresAtMs;
            // URL-safe alphabet ('-' and '_' instead of '+' and '/') with no line breaks; '='
            // padding is kept.
            token = Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        }
    }
}
