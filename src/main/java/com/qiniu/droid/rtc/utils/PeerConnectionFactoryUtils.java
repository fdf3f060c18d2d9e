/*
 * Holds the context and the SDK setting on the Java side, so that the native side can later build
 * the WebRTC PeerConnectionFactory through this builder.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;

import org.britevel.CalledByNative;
import org.britevel.PeerConnectionFactory;

public class PeerConnectionFactoryUtils {
    /**
     * Handed to the native side at init, which builds the WebRTC factory through it.
     */
    public static class Builder {
        private Context context;
        private QNRTCSetting setting;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSetting(QNRTCSetting setting) {
            this.setting = setting;
            return this;
        }

        /**
         * Both setters must have run first: setting is dereferenced for the log line, and context
         * feeds the initialization options.
         */
        @CalledByNative("Builder")
        public PeerConnectionFactory createPeerConnectionFactory() {
            Logger.info("create PeerConnectionFactory, audio scene " + setting.getAudioScene());
            // initialize sets up WebRTC's process-wide state before the builder creates the
            // factory from default options.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            return PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
    }
}
