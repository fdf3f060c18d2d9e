// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Negotiates receive-only media from SDP text and, once "connected", hands the remote tracks
 * made-up media: I420 frames of the answer's size and frame rate, 10 ms PCM of its clock rate and
 * channels. Callbacks and media run on one signalling thread per connection.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum KeyType { RSA, ECDSA }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    /**
     * Holds no URLs or credentials, unlike WebRTC's IceServer, so no server setting reaches a
     * connection.
     */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public KeyType keyType = KeyType.ECDSA;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Pattern RTPMAP = Pattern.compile("a=rtpmap:\\d+ [^/]+/(\\d+)(?:/(\\d+))?");
    private static final Pattern IMAGEATTR = Pattern.compile("a=imageattr:.*x=(\\d+),y=(\\d+)");
    private static final Pattern FRAMERATE = Pattern.compile("a=framerate:(\\d+)");
    private static final Pattern SSRC = Pattern.compile("a=ssrc:(\\d+)");

    /** One remote track and what it was handed, for getStats. */
    private static class Remote {
        RtpReceiver receiver;
        long ssrc;
        int width = 320;
        int height = 240;
        int frameRate = 15;
        int sampleRate = 48000;
        int channels = 2;
        long frames;
        long bytes;
    }

    private final Observer observer;
    private final ScheduledExecutorService signalingThread;
    private final List<Remote> remotes = new ArrayList<>();

    PeerConnection(Observer observer) {
        this.observer = observer;
        this.signalingThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "signaling_thread"));
    }

    private void post(Runnable task) {
        schedule(task, 0, 0);
    }

    /** Runs the task after delayMs (every periodMs when above 0) until the connection is disposed. */
    private void schedule(Runnable task, long delayMs, long periodMs) {
        try {
            if (periodMs > 0) {
                signalingThread.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
            } else {
                signalingThread.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // disposed meanwhile
        }
    }

    /** An offer with one recvonly m-line for each OfferToReceiveAudio/Video=true constraint. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The offer carries no ice-ufrag, ice-pwd, fingerprint or candidates and one fixed codec
        // per m-line, unlike a WebRTC offer.
        post(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            int mid = 0;
            for (String kind : new String[]{"Audio", "Video"}) {
                for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                    if (pair.getKey().equals("OfferToReceive" + kind) && pair.getValue().equals("true")) {
                        boolean audio = kind.equals("Audio");
                        sdp.append("m=").append(audio ? "audio 9 UDP/TLS/RTP/SAVPF 111" : "video 9 UDP/TLS/RTP/SAVPF 96").append("\r\n")
                                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid++).append("\r\na=recvonly\r\n")
                                .append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 H264/90000").append("\r\n");
                    }
                }
            }
            if (mid == 0) {
                sdpObserver.onCreateFailure("Nothing to receive");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // The description is ignored: this never fails and always reports HAVE_LOCAL_OFFER, even
        // for an answer. It starts no ICE gathering, so onIceGatheringChange and onIceCandidate
        // never fire, whereas WebRTC parses the description and gathers candidates.
        post(() -> {
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
        });
    }

    /**
     * Takes the answer: each sendonly/sendrecv m-line becomes a remote track announced through
     * onAddTrack; then ICE checks, and connects only when the answer has a candidate.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String sdp = description.description;
            if (sdp == null || !sdp.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription. " + sdp);
                return;
            }
            String[] sections = sdp.split("(?m)^(?=m=)");
            for (int i = 1; i < sections.length; i++) {
                String section = sections[i];
                if (!section.contains("a=sendonly") && !section.contains("a=sendrecv")) {
                    continue;
                }
                boolean video = section.startsWith("m=video");
                Remote remote = new Remote();
                String trackId = (video ? "video" : "audio") + nextId.getAndIncrement();
                MediaStreamTrack track = video ? new VideoTrack(trackId) : new AudioTrack(trackId);
                remote.receiver = new RtpReceiver("receiver_" + trackId, track);
                Matcher m = SSRC.matcher(section);
                remote.ssrc = m.find() ? Long.parseLong(m.group(1)) : (trackId.hashCode() & 0xffffffffL);
                if ((m = IMAGEATTR.matcher(section)).find()) {
                    remote.width = Integer.parseInt(m.group(1));
                    remote.height = Integer.parseInt(m.group(2));
                }
                if ((m = FRAMERATE.matcher(section)).find()) {
                    remote.frameRate = Integer.parseInt(m.group(1));
                }
                if (!video && (m = RTPMAP.matcher(section)).find()) {
                    remote.sampleRate = Integer.parseInt(m.group(1));
                    remote.channels = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
                }
                synchronized (remotes) {
                    remotes.add(remote);
                }
                MediaStream stream = new MediaStream("stream_" + trackId);
                observer.onAddTrack(remote.receiver, new MediaStream[]{stream});
            }
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            // Success rests only on whether the answer's text holds a=candidate:, judged once
            // after 100 ms. WebRTC runs connectivity checks instead, and this class has no
            // addIceCandidate for trickled candidates.
            boolean reachable = sdp.contains("a=candidate:");
            // connectivity checks take a moment before media can flow
            schedule(() -> {
                observer.onIceConnectionChange(reachable ? IceConnectionState.CONNECTED : IceConnectionState.FAILED);
                if (reachable) {
                    synchronized (remotes) {
                        remotes.forEach(this::startMedia);
                    }
                }
            }, 100, 0);
        });
    }

    private void startMedia(Remote remote) {
        MediaStreamTrack track = remote.receiver.track();
        if (track instanceof VideoTrack) {
            schedule(() -> {
                JavaI420Buffer buffer = JavaI420Buffer.allocate(remote.width, remote.height);
                // a grey picture with a moving band, so frames differ
                byte[] row = new byte[remote.width];
                for (int y = 0; y < remote.height; y++) {
                    Arrays.fill(row, (byte) ((y + remote.frames) % 64 < 8 ? 235 : 128));
                    buffer.getDataY().position(y * remote.width).put(row);
                }
                if (((VideoTrack) track).deliver(new VideoFrame(buffer, 0, System.nanoTime()))) {
                    remote.frames++;
                    remote.bytes += remote.width * remote.height * 3L / 2;
                }
            }, 0, 1000 / remote.frameRate);
        } else {
            int frames = remote.sampleRate / 100;
            schedule(() -> {
                ByteBuffer pcm = ByteBuffer.allocateDirect(frames * remote.channels * 2).order(ByteOrder.nativeOrder());
                // a 440 Hz tone
                for (int i = 0; i < frames; i++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (remote.frames * frames + i) / remote.sampleRate));
                    for (int c = 0; c < remote.channels; c++) {
                        pcm.putShort(sample);
                    }
                }
                if (((AudioTrack) track).deliver(pcm, remote.sampleRate, remote.channels, frames)) {
                    remote.frames++;
                    remote.bytes += pcm.capacity();
                }
            }, 0, 10);
        }
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        synchronized (remotes) {
            remotes.forEach(remote -> receivers.add(remote.receiver));
        }
        return receivers;
    }

    /** Per remote track, a "track" and an "inbound-rtp" entry counted from what was handed over. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only track and inbound-rtp entries appear; WebRTC's report also holds transport, codec,
        // candidate-pair and other entries.
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            synchronized (remotes) {
                for (Remote remote : remotes) {
                    MediaStreamTrack track = remote.receiver.track();
                    String trackStatsId = "RTCMediaStreamTrack_" + track.id();
                    Map<String, Object> trackMembers = new HashMap<>();
                    trackMembers.put("trackIdentifier", track.id());
                    trackMembers.put("kind", track.kind());
                    trackMembers.put("framesReceived", remote.frames);
                    stats.put(trackStatsId, new RTCStats(now, "track", trackStatsId, trackMembers));
                    Map<String, Object> rtpMembers = new HashMap<>();
                    rtpMembers.put("trackId", trackStatsId);
                    rtpMembers.put("ssrc", remote.ssrc);
                    rtpMembers.put("mediaType", track.kind());
                    rtpMembers.put("bytesReceived", BigInteger.valueOf(remote.bytes));
                    String rtpId = "RTCInboundRTPStream_" + remote.ssrc;
                    stats.put(rtpId, new RTCStats(now, "inbound-rtp", rtpId, rtpMembers));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    /** Stops all delivery; no callback comes after this. */
    public void dispose() {
        signalingThread.shutdownNow();
        synchronized (remotes) {
            remotes.forEach(remote -> remote.receiver.track().dispose());
        }
    }
}
