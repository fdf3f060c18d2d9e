/*
 * Test harness that builds a player through the factory with the Robolectric application context.
 * It starts a stub media server on a free port with one stream, "live/cam", and registers itself
 * as the player's event listener. The callbacks are recorded in thread-safe lists, and the harness
 * notes whether any callback ran off the main looper. Static helpers advance Robolectric's main
 * looper in step with wall-clock time, so posted and delayed work runs while tests poll.
 */
package com.qiniu.droid.rtplayer;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

import static org.junit.Assert.assertTrue;

/** A player created the app's way, a listener that records its callbacks, and the media server. */
class PlayerHarness implements QNRTPlayer.EventListener {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests expect the frames of this stream to be 160 by 120.
     */
    final MediaServer server = new MediaServer().addStream("live/cam", 160, 120, 20, true);
    final int port;
    final QNRTPlayer player;
    final List<Integer> states = new CopyOnWriteArrayList<>();
    final List<Integer> infos = new CopyOnWriteArrayList<>();
    final List<Object> infoObjects = new CopyOnWriteArrayList<>();
    final List<QNError> errors = new CopyOnWriteArrayList<>();
    /**
     * Starts true and is ANDed on every callback, so a single call off the main looper leaves it
     * false for good.
     */
    volatile boolean callbacksOnMainThread = true;

    PlayerHarness() throws IOException {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Port 0 lets the server choose a free port; the chosen one is kept for building URLs.
        port = server.start(0);
        player = QNRTPlayerFactory.createQNRTPlayer(context);
        player.setEventListener(this);
    }

    String jsonUrl(String stream) {
        return "webrtc://127.0.0.1:" + port + "/" + stream;
    }

    void play(String url) {
        player.playUrl(new QNRTPlayerUrl().setURL(url).setHttpPost(true));
    }

    /**
     * The player is released before its server is stopped.
     */
    void release() {
        player.releasePlayer();
        server.stop();
    }

    private void checkThread() {
        callbacksOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onPlayerStateChanged(int newState) {
        checkThread();
        states.add(newState);
    }

    @Override
    public void onPlayerInfo(int what, Object object) {
        checkThread();
        infos.add(what);
        // Null objects are skipped, so positions in infoObjects do not line up with positions in
        // infos.
        if (object != null) {
            infoObjects.add(object);
        }
    }

    @Override
    public void onPlayerError(QNError error) {
        checkThread();
        errors.add(error);
    }

    /**
     * Wall-clock time of the last looper advance; it is static, so all harnesses in the JVM share
     * it.
     */
    private static long hostClock = System.currentTimeMillis();

    /** Runs the main looper; the host's clock moves on with real time, so delayed work runs. */
    static void runMainLooper() {
        long now = System.currentTimeMillis();
        // Advances the looper by the real time elapsed, clamped to 0..50 ms. For example, 120 ms
        // since the last call advances 50 ms, and a clock that went back advances 0.
        ShadowLooper.idleMainLooper(Math.min(Math.max(0, now - hostClock), 50), TimeUnit.MILLISECONDS);
        hostClock = now;
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before each step, so a condition that already holds returns at
        // once without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            runMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the given time. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runMainLooper();
            Thread.sleep(10);
        }
    }

    /** A signalling server of the test's own that gives every request the same reply. */
    static HttpServer replying(int status, String body) throws IOException {
        // Binds to loopback on a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
