/*
 * Robolectric tests that drive the player end to end against the harness's media server, or
 * against HTTP servers that give a single canned reply, by polling the recorded callbacks with
 * waitFor and idle. Each test gets a fresh harness and releases it afterwards. Helpers either init
 * and play up to PLAYING, or play a URL on a separate harness and return its first error code.
 * Some checks use reflection to walk private fields to the receivers' jitter delays and the audio
 * track's volume.
 */
package com.qiniu.droid.rtplayer;

import android.graphics.Bitmap;

import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;
import com.sun.net.httpserver.HttpServer;

import org.britevel.EglRenderer;
import org.britevel.RtpReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import static com.qiniu.droid.rtplayer.PlayerHarness.idle;
import static com.qiniu.droid.rtplayer.PlayerHarness.replying;
import static com.qiniu.droid.rtplayer.PlayerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QNRTPlayerTest {
    private PlayerHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.release();
    }

    /**
     * Init must come before play, since a play before init is skipped.
     */
    private void initAndPlay(String url) throws InterruptedException {
        h.player.initPlayer(new QNRTPlayerSetting());
        h.play(url);
        waitFor("playing", () -> h.states.contains(QNRTPlayer.STATE_PLAYING));
    }

    /** Plays url on a fresh player (an error is reported once per player) and returns the error code. */
    private int errorCodeOf(String url) throws Exception {
        // The extra harness has its own server and is released in finally, even when waitFor times
        // out.
        PlayerHarness other = new PlayerHarness();
        try {
            other.player.initPlayer(new QNRTPlayerSetting());
            other.player.playUrl(new QNRTPlayerUrl().setURL(url));
            waitFor("an error", () -> !other.errors.isEmpty());
            return other.errors.get(0).mCode;
        } finally {
            other.release();
        }
    }

    @Test
    public void initReportsInitOnTheMainThread() throws Exception {
        h.player.initPlayer(new QNRTPlayerSetting());
        // INIT arrives only once the main looper runs, so the test polls, and INIT must be the
        // only state.
        waitFor("INIT", () -> !h.states.isEmpty());
        assertEquals(List.of(QNRTPlayer.STATE_INIT), h.states);
        assertTrue(h.callbacksOnMainThread);
    }

    @Test
    public void playsByJsonSignallingThenByWhep() throws Exception {
        initAndPlay(h.jsonUrl("live/cam"));
        // All info codes 0 to 4 must arrive. The first non-null info object is the video size, 160
        // by 120.
        waitFor("first audio and video size", () -> h.infos.containsAll(List.of(0, 1, 2, 3, 4)));
        assertEquals(List.of(QNRTPlayer.STATE_INIT, QNRTPlayer.STATE_READY, QNRTPlayer.STATE_PLAYING), h.states.subList(0, 3));
        QNSize size = (QNSize) h.infoObjects.get(0);
        assertEquals(160, size.width);
        assertEquals(120, size.height);
        assertTrue(h.player.isPlaying() && h.player.hasVideo() && h.player.hasAudio());
        assertTrue(h.callbacksOnMainThread);

        h.player.stopPlay();
        waitFor("STOP", () -> h.states.contains(QNRTPlayer.STATE_STOP));
        // The same server is played again after STOP, this time through its WHEP path.
        h.player.playUrl(new QNRTPlayerUrl().setURL("http://127.0.0.1:" + h.port + "/rtc/v1/whep/live/cam"));
        waitFor("playing again", () -> h.player.isPlaying() && h.player.hasVideo());
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void signallingFailuresMapToErrorCodes() throws Exception {
        int closedPort;
        // The port is released when the socket closes, so a connection to it is expected to fail
        // with a network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(QNError.QN_NETWORK_ERROR, errorCodeOf("webrtc://127.0.0.1:" + closedPort + "/live/cam"));
        assertEquals(QNError.QN_PLAY_STREAM_NOT_EXIST, errorCodeOf(h.jsonUrl("live/none")));
        assertEquals(QNError.QN_PLAY_STREAM_NOT_EXIST, errorCodeOf("http://127.0.0.1:" + h.port + "/whep/live/none"));

        // Each row holds the HTTP status, the body, the signalling kind and the expected code. For
        // example, a JSON reply of 200 with {"code":403} maps to 20002, the same code as a WHEP
        // 403.
        String[][] replies = {
                {"200", "{\"code\":403}", "webrtc", "20002"},
                {"200", "{\"code\":500}", "webrtc", "20004"},
                {"200", "not json", "webrtc", "20004"},
                {"403", "forbidden", "whep", "20002"},
                {"500", "broken", "whep", "20004"},
                // an answer without a candidate: ICE fails
                {"201", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n", "whep", "20006"},
                // an answer that the connection rejects
                {"201", "not an answer", "whep", "20005"},
        };
        for (String[] reply : replies) {
            HttpServer server = replying(Integer.parseInt(reply[0]), reply[1]);
            // JSON rows use a webrtc URL with path /live/x, and WHEP rows use an http URL with
            // path /whep/x.
            String base = (reply[2].equals("whep") ? "http" : "webrtc") + "://127.0.0.1:" + server.getAddress().getPort();
            try {
                // The reply body is the assertion message, so a failure names its row.
                assertEquals(reply[1], Integer.parseInt(reply[3]), errorCodeOf(base + (reply[2].equals("whep") ? "/whep/x" : "/live/x")));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void playIsSkippedBeforeInitWithoutUrlAndForTheSameUrlWhilePlaying() throws Exception {
        // Before init the play is skipped: after 300 ms the state is still IDLE and no info has
        // arrived.
        h.play(h.jsonUrl("live/cam"));
        idle(300);
        assertEquals(QNRTPlayer.STATE_IDLE, h.player.getPlayerState());
        assertTrue(h.infos.isEmpty());

        h.player.initPlayer(new QNRTPlayerSetting());
        // A null URL object and one without a URL are both ignored, so the state stays INIT.
        h.player.playUrl(null);
        h.player.playUrl(new QNRTPlayerUrl());
        idle(300);
        assertEquals(QNRTPlayer.STATE_INIT, h.player.getPlayerState());

        h.play(h.jsonUrl("live/cam"));
        waitFor("playing", () -> h.player.isPlaying() && h.infos.contains(QNRTPlayer.INFO_VIDEO_TRACK_RECEIVED));
        // Playing the same URL again while playing does not restart, so there is still only one
        // VIDEO_TRACK_RECEIVED after 400 ms. With setForceReset(true) the play restarts and a
        // second one arrives.
        h.play(h.jsonUrl("live/cam"));
        idle(400);
        assertEquals(1, h.infos.stream().filter(i -> i == QNRTPlayer.INFO_VIDEO_TRACK_RECEIVED).count());
        h.player.playUrl(new QNRTPlayerUrl().setURL(h.jsonUrl("live/cam")).setForceReset(true));
        waitFor("tracks again", () -> h.infos.stream().filter(i -> i == QNRTPlayer.INFO_VIDEO_TRACK_RECEIVED).count() == 2);
    }

    @Test
    public void rendersIntoSurfaceAndTextureViews() throws Exception {
        QNSurfaceView surfaceView = new QNSurfaceView(h.context);
        QNTextureView textureView = new QNTextureView(h.context);
        h.player.setSurfaceRenderWindow(surfaceView);
        h.player.setTextureRenderWindow(textureView);
        initAndPlay(h.jsonUrl("live/cam"));
        // Each renderer must draw more than three frames at the stream width of 160.
        for (EglRenderer renderer : new EglRenderer[]{surfaceView.eglRenderer, textureView.eglRenderer}) {
            waitFor("frames rendered", () -> renderer.getFramesRendered() > 3);
            assertNotNull(renderer.getEglContext());
            assertEquals(160, renderer.getFrameWidth());
        }
        // Releasing the player clears the surface renderer's EGL context.
        h.player.releasePlayer();
        assertNull(surfaceView.eglRenderer.getEglContext());
    }

    @Test
    public void muteAndVolumeAreIgnoredBeforeReadyAndStopMedia() throws Exception {
        QNSurfaceView view = new QNSurfaceView(h.context);
        h.player.setSurfaceRenderWindow(view);
        h.player.initPlayer(new QNRTPlayerSetting());
        // Before the tracks exist the volume call is ignored and the volume stays at 1.
        h.player.setVolume(0.3f);
        assertEquals(1f, h.player.getVolume(), 0f);
        assertFalse(h.player.hasVideo() || h.player.hasAudio() || h.player.isPlaying());

        QNConfiguration stats = new QNConfiguration();
        // The interval is given as a long; an int value is not taken.
        stats.setConfigure(QNConfiguration.CONF_PLAY_STAT, 300L);
        h.player.configurePlayer(stats);
        h.play(h.jsonUrl("live/cam"));
        waitFor("frames", () -> view.eglRenderer.getFramesRendered() > 0);

        h.player.setVolume(0.5f);
        // Values of 1.5 and -0.1 are ignored, so the volume stays at 0.5.
        h.player.setVolume(1.5f);
        h.player.setVolume(-0.1f);
        assertEquals(0.5f, h.player.getVolume(), 0f);

        h.player.muteVideo(true);
        h.player.muteAudio(true);
        // After a 100 ms idle the frame count is taken. The test then waits for at least two new
        // info objects and reads the newest stats report, which must show both bitrates at 0 and
        // no new frames.
        idle(100);
        long frames = view.eglRenderer.getFramesRendered();
        int reports = h.infoObjects.size();
        waitFor("a muted stats report", () -> h.infoObjects.size() > reports + 1);
        QNRTPlayerStats muted = (QNRTPlayerStats) h.infoObjects.get(h.infoObjects.size() - 1);
        assertEquals(0, muted.audioBitrate);
        assertEquals(0, muted.videoBitrate);
        assertEquals(frames, view.eglRenderer.getFramesRendered());

        h.player.muteVideo(false);
        waitFor("frames again", () -> view.eglRenderer.getFramesRendered() > frames);
    }

    @Test
    public void snapshotComesFromTheNextFrameOrFailsWithoutOne() throws Exception {
        List<QNError> errors = new ArrayList<>();
        // Before playing, the callback gets the error at once, without any looper run.
        h.player.takeSnapshot((bitmap, error) -> errors.add(error));
        assertEquals(QNError.QN_OPERATION_NOT_ALLOWED_ERROR, errors.get(0).mCode);

        initAndPlay(h.jsonUrl("live/cam"));
        AtomicReference<Bitmap> snapshot = new AtomicReference<>();
        h.player.takeSnapshot((bitmap, error) -> {
            errors.add(error);
            snapshot.set(bitmap);
        });
        // The second callback must bring a null error and a bitmap.
        waitFor("snapshot", () -> errors.size() == 2);
        assertNull(errors.get(1));
        assertNotNull(snapshot.get());
    }

    @Test
    public void snapshotBeforeTheFirstFrameFails() throws Exception {
        // tracks arrive, but ICE fails: no frame ever comes
        HttpServer server = replying(201, "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n");
        try {
            h.player.initPlayer(new QNRTPlayerSetting());
            h.player.playUrl(new QNRTPlayerUrl().setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/whep/x"));
            // hasVideo becomes true from the answer, yet no frame arrives, so the snapshot fails
            // at once with "No video frame".
            waitFor("video track", () -> h.player.hasVideo());
            List<QNError> errors = new ArrayList<>();
            h.player.takeSnapshot((bitmap, error) -> errors.add(error));
            assertEquals(QNError.QN_OPERATION_NOT_ALLOWED_ERROR, errors.get(0).mCode);
            assertEquals("No video frame", errors.get(0).mDescription);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statsAreReportedForALongIntervalAndJitterDelayReachesReceivers() throws Exception {
        h.player.initPlayer(new QNRTPlayerSetting());
        QNConfiguration notLong = new QNConfiguration();
        // An int interval is not stored, and no stats arrive within 1500 ms of playing; the Long
        // 300L further down is accepted.
        notLong.setConfigure(QNConfiguration.CONF_PLAY_STAT, 300);
        h.player.configurePlayer(notLong);
        assertNull(h.player.getConfigure().getConfigure(QNConfiguration.CONF_PLAY_STAT));

        h.play(h.jsonUrl("live/cam"));
        idle(1500);
        assertFalse(h.infos.contains(QNRTPlayer.INFO_STATS_UPDATE));

        QNConfiguration stats = new QNConfiguration();
        stats.setConfigure(QNConfiguration.CONF_PLAY_STAT, 300L);
        h.player.configurePlayer(stats);
        // Waits for a stats object in which video bitrate, frame rate and audio bitrate are all
        // positive.
        waitFor("stats with video and audio", () -> h.infoObjects.stream().anyMatch(o -> o instanceof QNRTPlayerStats
                && ((QNRTPlayerStats) o).videoBitrate > 0 && ((QNRTPlayerStats) o).frameRate > 0 && ((QNRTPlayerStats) o).audioBitrate > 0));

        h.player.setJitterBufferMinimumDelay(0.5);
        // 0.5 reaches both receivers, and setting 3 leaves both at 0.0.
        waitFor("delay 0.5", () -> receiverDelays().equals(List.of(0.5, 0.5)));
        h.player.setJitterBufferMinimumDelay(3);
        waitFor("delay 0", () -> receiverDelays().equals(List.of(0.0, 0.0)));
    }

    /** The jitter delays of the player's receivers, read through its private fields. */
    private List<Double> receiverDelays() {
        // Walks player.connection.session.peerConnection. Reflection failures become
        // AssertionError, so the waitFor lambdas need not declare a checked exception.
        try {
            Object connection = field(h.player, "connection");
            Object peerConnection = field(field(connection, "session"), "peerConnection");
            List<Double> delays = new ArrayList<>();
            for (RtpReceiver receiver : ((org.britevel.PeerConnection) peerConnection).getReceivers()) {
                delays.add(receiver.getJitterBufferMinimumDelay());
            }
            return delays;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the owner's own runtime class, not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void debugFileCollectsTheAppLogUntilDisabled() throws Exception {
        h.player.initPlayer(new QNRTPlayerSetting());
        QNConfiguration debug = new QNConfiguration();
        debug.setConfigure(QNConfiguration.CONF_DEBUG_FILE, true);
        h.player.configurePlayer(debug);
        // The debug log files are expected in QNRTPlayerLog under the app's files directory.
        File dir = new File(h.context.getFilesDir(), "QNRTPlayerLog");
        // the app's whole log is copied, the player's lines among them
        Pattern enabled = Pattern.compile("I/QNRTPlayer\\(\\s*\\d+\\): .*Log file is enabled");
        waitFor("the debug file", () -> enabled.matcher(read(dir)).find());

        // After the debug file is disabled, the warning for delay 7 must not appear in the files,
        // so writing has stopped.
        debug.setConfigure(QNConfiguration.CONF_DEBUG_FILE, false);
        h.player.configurePlayer(debug);
        idle(500);
        h.player.setJitterBufferMinimumDelay(7);
        idle(500);
        assertFalse(read(dir).contains("Invalid delay seconds: 7"));
    }

    /**
     * Joins the contents of all files; a missing directory gives an empty string, because
     * listFiles returns null.
     */
    private static String read(File dir) {
        StringBuilder all = new StringBuilder();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // The bytes are decoded with the platform default charset.
                all.append(new String(Files.readAllBytes(file.toPath())));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        return all.toString();
    }

    @Test
    public void stopDropsTracksKeepsTheVolumeAndReleaseEndsThreads() throws Exception {
        initAndPlay(h.jsonUrl("live/cam"));
        h.player.setVolume(0.5f);
        h.player.stopPlay();
        waitFor("STOP", () -> h.player.getPlayerState() == QNRTPlayer.STATE_STOP);
        // Stop drops both tracks.
        assertFalse(h.player.hasVideo() || h.player.hasAudio());

        h.play(h.jsonUrl("live/cam"));
        waitFor("playing again", () -> h.player.isPlaying() && h.player.hasAudio());
        // The volume of 0.5 set before stop is found on the new audio track after playing again.
        assertEquals(0.5, (double) field(field(h.player, "audioTrack"), "volume"), 0);
        h.player.releasePlayer();
        // After release the last state is IDLE, and the one before it is STOP.
        waitFor("IDLE", () -> h.states.get(h.states.size() - 1) == QNRTPlayer.STATE_IDLE);
        assertEquals(QNRTPlayer.STATE_STOP, (int) h.states.get(h.states.size() - 2));
        // Waits until no thread named WebRtcPlayer or signaling_thread remains.
        waitFor("threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.asList("WebRtcPlayer", "signaling_thread").contains(t.getName())));
    }
}
