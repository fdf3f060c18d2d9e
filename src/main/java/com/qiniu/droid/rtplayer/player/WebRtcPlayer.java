/*
 * Plays a WebRTC stream by negotiating a peer connection over HTTP and reporting events, errors
 * and periodic statistics to a listener. Apart from setting fields, the public calls post their
 * work to one private handler thread, so session setup, SDP exchange, teardown and stats polling
 * run one at a time, in the order they were posted. start lazily creates a PeerSession, which
 * builds the factory on first use and blocks that thread on latches while the offer, local
 * description and remote description complete, fetching the answer over HTTP in between. A
 * self-reposting poll task asks the session for stats about once a second until release sets the
 * stopped flag. release then waits for the queued teardown before quitting the looper.
 */
package com.qiniu.droid.rtplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtplayer.QNDecodeMode;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerStats;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.log.PlayerLog;
import com.qiniu.droid.rtplayer.log.HttpMessageSender;
import com.qiniu.droid.rtplayer.log.ResultHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.britevel.DataChannel;
import org.britevel.DefaultVideoDecoderFactory;
import org.britevel.EglBase;
import org.britevel.IceCandidate;
import org.britevel.Logging;
import org.britevel.MediaConstraints;
import org.britevel.MediaStream;
import org.britevel.MediaStreamTrack;
import org.britevel.PeerConnection;
import org.britevel.PeerConnectionFactory;
import org.britevel.RTCStats;
import org.britevel.RtpReceiver;
import org.britevel.SdpObserver;
import org.britevel.SessionDescription;
import org.britevel.audio.JavaAudioDeviceModule;

public class WebRtcPlayer {
    private Context context;
    private QNRTPlayerSetting setting;
    private PlayerEventListener listener;
    /**
     * Bound to the looper of the thread started in the constructor; tasks posted here run one at a
     * time, in posting order.
     */
    private Handler handler;
    private PeerSession session;
    /**
     * Zero until setStatsInterval is called, and while zero the poll task skips stats entirely; a
     * positive value is the minimum spacing between stats events, not the poll period.
     */
    private long statsIntervalMs;
    /**
     * Set by release and cleared by start; read by the poll task to decide whether to re-post
     * itself.
     */
    private boolean stopped;

    private class PollTask implements Runnable {
        /**
         * Fixed poll period, independent of statsIntervalMs, so a stats interval shorter than this
         * cannot produce events faster than about once per second.
         */
        long intervalMs = 1000L;

        private PollTask() {
        }

        public void run() {
            // Returning without re-posting ends the loop for good; start clears the flag but does
            // not restart this task.
            if (WebRtcPlayer.this.stopped) {
                return;
            }

            if (WebRtcPlayer.this.statsIntervalMs > 0L && WebRtcPlayer.this.session != null) {
                WebRtcPlayer.this.session.pollStats();
            }

            // The next poll is a full period after this run, and any long task ahead of it in the
            // queue, such as a blocking negotiation, pushes it back further.
            WebRtcPlayer.this.handler.postDelayed(this, this.intervalMs);
        }
    }

    public WebRtcPlayer(Context context, QNRTPlayerSetting setting, PlayerEventListener listener) {
        this.context = context;
        this.setting = setting;
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread(WebRtcPlayer.class.getSimpleName());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // Polling starts immediately, before any session exists; run skips until start creates
        // one.
        this.handler.post(new PollTask());
    }

    /**
     * Blocks the caller until every task already queued on the handler has run, or until the
     * timeout passes, by posting a marker that notifies the lock. Returns false only if
     * interrupted; a timeout also returns true.
     */
    private boolean waitUntilDone(long timeout) {
        final Object lock = new Object();
        final Runnable task = new Runnable() {
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        // The lock is taken before posting, so the marker cannot notify until wait has released
        // the lock; otherwise the notify could be lost and the caller would sit out the full
        // timeout.
        synchronized (lock) {
            WebRtcPlayer.this.handler.post(task);

            try {
                lock.wait(timeout);
                // If the wait timed out before the marker ran, this drops the marker so it does
                // not fire later.
                WebRtcPlayer.this.handler.removeCallbacks(task);
                return true;
            } catch (InterruptedException e) {
                PlayerLog.logInfo("waitDone interrupted");
                return false;
            }
        }
    }

    /**
     * The session is created once and then reused, so a second start renegotiates on the same
     * factory, EGL base and audio module.
     */
    public void start(QNRTPlayerUrl url) {
        this.stopped = false;
        this.handler.post(() -> {
            if (WebRtcPlayer.this.session == null) {
                WebRtcPlayer.this.session = new PeerSession();
            }

            // Runs on the handler thread and blocks it through the whole offer, HTTP exchange and
            // answer, so queued stops, delay changes and stats polls wait until negotiation ends.
            WebRtcPlayer.this.session.negotiate(url.getURL(), url.isHttpPost());
        });
    }

    public void setStatsInterval(long intervalMs) {
        this.statsIntervalMs = intervalMs;
    }

    /**
     * Applies only to receivers that exist when the task runs; tracks that arrive later take the
     * setting's configured delay in onAddTrack instead.
     */
    public void setJitterBufferDelay(final double target) {
        this.handler.post(() -> {
            if (WebRtcPlayer.this.session != null) {
                WebRtcPlayer.this.session.setJitterBufferDelay(target);
            }
        });
    }

    /**
     * Tears down only the connection; the session, factory and EGL base stay for a later start.
     */
    public void stop() {
        this.handler.post(() -> {
            if (WebRtcPlayer.this.session != null) {
                WebRtcPlayer.this.session.stop();
            }
        });
    }

    /**
     * Must be the last call, because once the looper quits, posted tasks no longer run. If the
     * queue has not drained within 5000 ms, the looper is quit anyway and pending tasks are
     * dropped.
     */
    public void release() {
        this.stopped = true;
        this.handler.post(() -> {
            if (WebRtcPlayer.this.session != null) {
                WebRtcPlayer.this.session.release();
            }
        });
        this.waitUntilDone(5000L);
        this.handler.getLooper().quit();
    }

    /**
     * Owns the factory, one peer connection at a time, the EGL base and the audio module, and acts
     * as the connection's observer; its non-callback methods are all called from the handler
     * thread.
     */
    private class PeerSession implements PeerConnection.Observer {
        final EglBase eglBase = EglBase.create();
        StatsCollector statsExtractor;
        /**
         * Zero at first, so the first stats result is sent at once; afterwards it is updated each
         * time a stats event goes out.
         */
        long lastStatsTime;
        PeerConnectionFactory factory;
        PeerConnection peerConnection;
        JavaAudioDeviceModule audioModule;
        /**
         * True from the start of a dispose until the next connection is created; it suppresses ICE
         * failure errors caused by the teardown itself.
         */
        boolean disposed;

        PeerSession() {
            this.statsExtractor = new StatsCollector();
            // Event 1 is sent before any connection exists, so the listener has the EGL context
            // before any track event arrives.
            WebRtcPlayer.this.listener.onPlayerEvent(new PlayerEvent(1, new PlayerEvent.Payload<>(this.getEglContext())));
            this.audioModule = (JavaAudioDeviceModule) JavaAudioDeviceModule.builder(WebRtcPlayer.this.context).setUseCommunicationMode(false).createAudioDeviceModule();
        }

        /**
         * Maps a status to a player error: 403 gives auth failed, 404 gives stream not found, and
         * any other value, such as 500 or a body code of 1, gives request failed. Used for HTTP
         * statuses on the WHEP path and for the JSON code field on the other path.
         */
        private int toErrorCode(int httpStatus) {
            if (httpStatus == 403) {
                return QNError.QN_PLAY_AUTH_FAILED;
            } else {
                return httpStatus == 404 ? QNError.QN_PLAY_STREAM_NOT_EXIST : QNError.QN_PLAY_REQUEST_FAILED;
            }
        }

        /**
         * Keeps only host and port from the stream URL and replaces the scheme and path. For
         * example, host h:1985 followed by /live/s, with isHttp false, gives the https scheme,
         * h:1985 and the fixed path /rtc/v1/play. The URL must contain the scheme separator and a
         * slash after the host; otherwise indexOf yields -1 and substring throws.
         */
        private String buildPlayUrl(String url, boolean isHttp) {
            String protocolSplit = "://";
            String protocol = url.substring(0, url.indexOf(protocolSplit));
            String hostAndPort = url.substring(url.indexOf(protocolSplit) + protocolSplit.length());
            hostAndPort = hostAndPort.substring(0, hostAndPort.indexOf("/"));
            PlayerLog.logInfo("stream: " + url + "; hostAndPort: " + hostAndPort + "; protocol: " + protocol);
            return (isHttp ? "http" : "https") + protocolSplit + hostAndPort + "/rtc/v1/play";
        }

        /**
         * A null api leaves that key out, and on a JSONException the body built so far is still
         * returned.
         */
        private String buildRequestBody(String api, String sdp, String streamUrl, String token) {
            JSONObject requestBody = new JSONObject();

            try {
                requestBody.put("sdp", sdp);
                requestBody.put("streamurl", streamUrl);
                if (api != null) {
                    requestBody.put("api", api);
                }

                requestBody.put("clientip", "not important");
            } catch (JSONException e) {
                PlayerLog.logError("e: " + e.getMessage());
            }

            return requestBody.toString();
        }

        EglBase.Context getEglContext() {
            return this.eglBase.getEglBaseContext();
        }

        void initFactory() {
            String trial = "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
            PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(WebRtcPlayer.this.context).setEnableInternalTracer(false).setFieldTrials(trial).createInitializationOptions();
            // Reached only while factory is null, which is on the first createPeerConnection of
            // this session.
            PeerConnectionFactory.initialize(options);
            PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
            // Without HARDWARE, no decoder factory is set and the builder's own default is used.
            if (WebRtcPlayer.this.setting.getDecodeMode() == QNDecodeMode.HARDWARE) {
                PlayerLog.logInfo("use hardware decode.");
                builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(this.getEglContext()));
            }

            builder.setAudioDeviceModule(this.audioModule);
            builder.setOptions(null);
            this.factory = builder.createPeerConnectionFactory();
            if (WebRtcPlayer.this.setting.getLogLevel() != null) {
                try {
                    // Maps the setting's level to Logging.Severity by ordinal, so both enums must
                    // list their levels in the same order; an IllegalStateException here is
                    // printed and the factory stays usable.
                    Logging.enableLogToDebugOutput(Logging.Severity.values()[WebRtcPlayer.this.setting.getLogLevel().ordinal()]);
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }

            PlayerLog.logInfo("Peer connection factory created.");
        }

        /**
         * Disposes any previous connection first, so a repeated start replaces the connection
         * rather than adding one. The ICE server list is empty. Returns whether the factory
         * produced a connection.
         */
        boolean createPeerConnection() {
            if (this.factory == null) {
                this.initFactory();
            }

            PlayerLog.logDebug("create =>");
            this.disposePeerConnection();
            PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(new ArrayList<>());
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtcConfiguration.keyType = PeerConnection.KeyType.ECDSA;
            rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            this.peerConnection = this.factory.createPeerConnection(rtcConfiguration, this);
            // Reset once the new connection exists, so its ICE failures are reported again.
            this.disposed = false;
            PlayerLog.logDebug("create " + this.peerConnection + " <=");
            return this.peerConnection != null;
        }

        void setJitterBufferDelay(double target) {
            if (this.peerConnection == null) {
                return;
            }

            for (RtpReceiver receiver : this.peerConnection.getReceivers()) {
                receiver.setJitterBufferMinimumDelay(target);
            }
        }

        void stop() {
            PlayerLog.logInfo("stop =>");
            this.disposePeerConnection();
            WebRtcPlayer.this.listener.onPlayerEvent(new PlayerEvent(5, new PlayerEvent.Payload<>(true)));
        }

        /**
         * The connection is disposed before the factory that created it, and the EGL base and
         * audio module are released after both. The outer context is cleared here.
         */
        void release() {
            PlayerLog.logInfo("release =>");
            this.disposePeerConnection();
            if (this.factory != null) {
                this.factory.dispose();
            }
            this.eglBase.release();
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
            this.audioModule.release();
            WebRtcPlayer.this.context = null;
        }

        void disposePeerConnection() {
            if (this.peerConnection != null) {
                // Set before dispose, so ICE state callbacks fired during the teardown see it and
                // stay silent.
                this.disposed = true;
                this.peerConnection.dispose();
                this.peerConnection = null;
            }

            PlayerLog.logInfo("dispose <=");
        }

        /**
         * Each failure reports at most one player error and returns, and success ends with event
         * 3. An interruption while waiting for the offer or the local description returns with
         * only a log entry, while an interruption during the remote step also reports an error.
         */
        void negotiate(String url, boolean isHttp) {
            this.createPeerConnection();

            ResultHolder<SessionDescription> offer;
            try {
                offer = this.createOffer(this.createOfferConstraints());
            } catch (InterruptedException interruptedException) {
                PlayerLog.logError("e: " + interruptedException.getMessage());
                return;
            }

            String remoteSdp;

            // createOffer counts down without a value on failure.
            if (offer.value == null) {
                WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_DESCRIPTION_ERROR, "Failed to create offer"));
                return;
            }
            PlayerLog.logInfo("createOffer: " + offer.value.description);
            PlayerLog.logInfo("setLocalDescription");
            try {
                if (this.setLocalDescription(offer.value).value == null) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_DESCRIPTION_ERROR, "Failed to set local description"));
                    return;
                }
            } catch (InterruptedException interruptedException) {
                PlayerLog.logError("e: " + interruptedException.getMessage());
                return;
            }

            // A URL containing whep gets the raw offer SDP posted to it and returns the answer SDP
            // as the response body; any other URL sends a JSON body to the derived play endpoint
            // and gets JSON back.
            if (url.contains("whep")) {
                HttpMessageSender sender = new HttpMessageSender("POST", url, offer.value.description);
                sender.setContentType("application/sdp");
                remoteSdp = sender.send(false);
                PlayerLog.logInfo("post: " + url + "; request: " + offer.value.description + "; with response: " + remoteSdp);
                int responseCode = sender.getResponseCode();
                // A failing HTTP status (the sender's code above 0) is mapped before the missing
                // answer counts as a network error.
                if (responseCode > 0) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(this.toErrorCode(responseCode), "Response error: " + sender.getErrorMessage()));
                    return;
                }

                if (remoteSdp == null) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_NETWORK_ERROR, "No response from " + url + "; " + sender.getErrorMessage()));
                    return;
                }
            } else {
                String streamUrl = this.buildPlayUrl(url, isHttp);
                // From here on, url holds the JSON request body; the original stream URL survives
                // only inside that body.
                url = this.buildRequestBody(null, offer.value.description, url, null);
                HttpMessageSender sender = new HttpMessageSender("POST", streamUrl, url);
                sender.setContentType("application/json; charset=utf-8");
                remoteSdp = sender.send(false);
                PlayerLog.logInfo("post: " + streamUrl + "; request: " + url + "; with response: " + remoteSdp);
                if (remoteSdp == null) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_NETWORK_ERROR, "No response from " + streamUrl + "; " + sender.getErrorMessage()));
                    return;
                }

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(remoteSdp);
                } catch (JSONException jsonException) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_PLAY_REQUEST_FAILED, "Response format error " + remoteSdp));
                    PlayerLog.logError("e: " + jsonException.getMessage());
                    return;
                }

                // optInt yields 0 when code is absent, so a response without a code counts as
                // success; a nonzero code such as 403 maps to auth failed.
                int code = jsonObject.optInt("code");
                if (code != 0) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(this.toErrorCode(code), "Response error: " + remoteSdp));
                    return;
                }

                // An absent sdp field gives an empty string, which is still passed on as the
                // answer.
                remoteSdp = jsonObject.optString("sdp");
            }

            try {
                if (this.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp)).value == null) {
                    WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_DESCRIPTION_ERROR, "Failed to set remote description: " + remoteSdp));
                    return;
                }
            } catch (InterruptedException interruptedException) {
                WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_DESCRIPTION_ERROR, interruptedException.getMessage()));
                PlayerLog.logError("e: " + interruptedException.getMessage());
                return;
            }

            PlayerLog.logInfo("setRemoteDescription: " + remoteSdp);
            // Event 3 means the answer was applied; media arrives later through onAddTrack and
            // event 2.
            WebRtcPlayer.this.listener.onPlayerEvent(new PlayerEvent(3, new PlayerEvent.Payload<>(true)));
        }

        /**
         * Asks for both audio and video in the offer; this class never adds local tracks.
         */
        MediaConstraints createOfferConstraints() {
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            return constraints;
        }

        /**
         * Turns the callback API into a blocking call. The handler thread waits on the latch, with
         * no timeout, until either create callback fires, so those callbacks must arrive on
         * another thread or this never returns. On failure the holder comes back with a null
         * value.
         */
        ResultHolder<SessionDescription> createOffer(MediaConstraints constraints) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final ResultHolder<SessionDescription> holder = new ResultHolder<>();
            this.peerConnection.createOffer(new SdpObserver() {
                public void onCreateSuccess(SessionDescription description) {
                    holder.value = description;
                    latch.countDown();
                }

                public void onSetSuccess() {
                }

                public void onCreateFailure(String error) {
                    latch.countDown();
                }

                public void onSetFailure(String error) {
                }
            }, constraints);
            latch.await();
            return holder;
        }

        /**
         * Same latch pattern as createOffer, except that only the set callbacks count down; a null
         * value means the set failed.
         */
        ResultHolder<Boolean> setLocalDescription(SessionDescription description) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final ResultHolder<Boolean> holder = new ResultHolder<>();
            this.peerConnection.setLocalDescription(new SdpObserver() {
                public void onCreateSuccess(SessionDescription description) {
                }

                public void onSetSuccess() {
                    holder.value = true;
                    latch.countDown();
                }

                public void onCreateFailure(String error) {
                }

                public void onSetFailure(String error) {
                    latch.countDown();
                    PlayerLog.logInfo("e: " + error);
                }
            }, description);
            latch.await();
            return holder;
        }

        /**
         * Same pattern as setLocalDescription; a failure is logged and returns a null value.
         */
        ResultHolder<Boolean> setRemoteDescription(SessionDescription description) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final ResultHolder<Boolean> holder = new ResultHolder<>();
            this.peerConnection.setRemoteDescription(new SdpObserver() {
                public void onCreateSuccess(SessionDescription description) {
                }

                public void onSetSuccess() {
                    holder.value = true;
                    latch.countDown();
                }

                public void onCreateFailure(String error) {
                }

                public void onSetFailure(String error) {
                    PlayerLog.logError("e: " + error);
                    latch.countDown();
                }
            }, description);
            latch.await();
            return holder;
        }

        /**
         * Requests stats asynchronously. The callback joins each track entry to the inbound-rtp
         * entry whose trackId equals that track entry's own stats id, then merges the video frame
         * rate and bitrate with the audio bitrate into one result.
         */
        void pollStats() {
            if (this.peerConnection == null) {
                return;
            }

            this.peerConnection.getStats(report -> {
                Map<String, RTCStats> tracks = new HashMap<>();
                Map<String, RTCStats> inboundRtps = new HashMap<>();

                for (RTCStats rtcStats : report.getStatsMap().values()) {
                    Map<String, Object> members = rtcStats.getMembers();
                    String id;
                    // Track entries are keyed by trackIdentifier, so a later entry with the same
                    // identifier replaces an earlier one; this key is not used for the join.
                    if ("track".equals(rtcStats.getType()) && (id = StatsCollector.getString(members, "trackIdentifier")) != null) {
                        tracks.put(id, rtcStats);
                    }

                    if ("inbound-rtp".equals(rtcStats.getType()) && (id = StatsCollector.getString(members, "trackId")) != null) {
                        inboundRtps.put(id, rtcStats);
                    }
                }

                QNRTPlayerStats result = null;

                for (RTCStats track : tracks.values()) {
                    RTCStats inboundRtp = inboundRtps.get(track.getId());
                    // A track with no matching inbound-rtp entry is skipped and does not create a
                    // result.
                    if (inboundRtp == null) {
                        continue;
                    }

                    // Created once at least one pair joins, even if the collector then returns
                    // null for every pair; in that case the event carries a result with no fields
                    // filled in.
                    if (result == null) {
                        result = new QNRTPlayerStats();
                    }

                    QNRTPlayerStats ret = this.statsExtractor.getStats(track, inboundRtp);
                    if (ret == null) {
                        continue;
                    }

                    String kind = StatsCollector.getString(track.getMembers(), "kind");
                    // Any kind other than video is treated as audio; with several tracks of one
                    // kind, the last one iterated in HashMap order wins.
                    if (kind.equals("video")) {
                        result.frameRate = ret.frameRate;
                        result.videoBitrate = ret.videoBitrate;
                    } else {
                        result.audioBitrate = ret.audioBitrate;
                    }
                }

                // Strictly greater: with a 3000 ms interval and polls about 1000 ms apart, an
                // event goes out on the first poll that is more than 3000 ms after the last send.
                if (result != null && System.currentTimeMillis() - this.lastStatsTime > WebRtcPlayer.this.statsIntervalMs) {
                    WebRtcPlayer.this.listener.onPlayerEvent(new PlayerEvent(4, new PlayerEvent.Payload<>(result)));
                    this.lastStatsTime = System.currentTimeMillis();
                }

            });
        }

        public void onSignalingChange(PeerConnection.SignalingState state) {
            PlayerLog.logInfo("onSignalingChange: " + state);
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            PlayerLog.logInfo("onIceConnectionChange: " + state);
            // Only FAILED is reported, and only while the connection has not been disposed; every
            // other state, disconnected included, is only logged.
            if (!this.disposed && state == PeerConnection.IceConnectionState.FAILED) {
                WebRtcPlayer.this.listener.onPlayerError(new QNError(QNError.QN_CONNECTION_ERROR, "unexpected ice state " + state));
            }

        }

        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        public void onIceCandidate(IceCandidate candidate) {
        }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        public void onAddStream(MediaStream stream) {
            PlayerLog.logInfo("onAddStream");
        }

        public void onRemoveStream(MediaStream stream) {
            PlayerLog.logInfo("onRemoveStream");
        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            if (track == null) {
                return;
            }

            PlayerLog.logInfo("onAddTrack " + track.kind());
            // Each new receiver gets the configured minimum jitter delay as it arrives;
            // setJitterBufferDelay changes it later for receivers that exist at that time.
            receiver.setJitterBufferMinimumDelay(WebRtcPlayer.this.setting.getJitterBufferMinimumDelay());
            // Event 2 hands the track itself to the listener; a receiver without a track sends no
            // event.
            WebRtcPlayer.this.listener.onPlayerEvent(new PlayerEvent(2, new PlayerEvent.Payload<>(track)));
        }

        public void onDataChannel(DataChannel channel) {
        }

        public void onRenegotiationNeeded() {
        }
    }
}
