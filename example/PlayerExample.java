import android.content.Context;
import android.os.Looper;


import com.qiniu.droid.rtplayer.QNConfiguration;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayer;
import com.qiniu.droid.rtplayer.QNRTPlayerFactory;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.MediaServer;

/**
 * The player example: Robolectric is the Android host. It starts the stand-in media server with
 * one stream, then drives QNRTPlayer through its jobs and prints each callback and result.
 * Run: mvn -q test -Pexample -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Time of the last looper step. It is set at class load, so the first step is capped like any
     * later one.
     */
    private static long hostClock = System.currentTimeMillis();

    /** Runs the main looper; the host's clock moves on with real time, so delayed work runs. */
    private static void runMainLooper() {
        long now = System.currentTimeMillis();
        // The step is the real time since the last call, held to 0..50 ms. A clock that goes back
        // advances nothing, and a gap of 120 ms advances only 50 ms, so delayed work is never
        // pushed far ahead at once.
        ShadowLooper.idleMainLooper(Math.min(Math.max(0, now - hostClock), 50), TimeUnit.MILLISECONDS);
        hostClock = now;
    }

    /** Lets the main thread run what was posted to it, for the given time. */
    private static void runMainLoop(long millis) throws InterruptedException {
        // Each pass runs the looper and then sleeps 10 ms, so posted work runs about every 10 ms
        // until the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // the host's part: this JVM is the app's process
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Context context = RuntimeEnvironment.getApplication();
        MediaServer server = new MediaServer().addStream("live/camera", 320, 240, 15, true);
        // start returns the port it listens on, and every URL below is built from it.
        int port = server.start(0);
        print("media server on 127.0.0.1:" + port + " with stream live/camera 320x240@15 + audio");

        // 1. create and init
        QNRTPlayer player = QNRTPlayerFactory.createQNRTPlayer(context);
        player.setEventListener(new QNRTPlayer.EventListener() {
            @Override
            public void onPlayerStateChanged(int newState) {
                print("onPlayerStateChanged " + newState);
            }

            @Override
            public void onPlayerInfo(int what, Object object) {
                print("onPlayerInfo " + what + (object == null ? "" : " " + object));
            }

            @Override
            public void onPlayerError(QNError error) {
                print("onPlayerError " + error.mCode + " " + error.mDescription);
            }
        });
        player.initPlayer(new QNRTPlayerSetting());
        // Lets work that initPlayer posted to the main thread run before the player is configured.
        runMainLoop(100);

        // 3. render windows, 7. debug file, 6. stats every second
        QNSurfaceView surfaceView = new QNSurfaceView(context);
        QNTextureView textureView = new QNTextureView(context);
        player.setSurfaceRenderWindow(surfaceView);
        player.setTextureRenderWindow(textureView);
        QNConfiguration configuration = new QNConfiguration();
        configuration.setConfigure(QNConfiguration.CONF_PLAY_STAT, 1000L);
        configuration.setConfigure(QNConfiguration.CONF_DEBUG_FILE, true);
        player.configurePlayer(configuration);

        // 2. play by JSON signalling
        player.playUrl(new QNRTPlayerUrl().setURL("webrtc://127.0.0.1:" + port + "/live/camera").setHttpPost(true));
        // Callbacks reach the listener only while the loop runs, so the state read below comes 2.5
        // s after playUrl.
        runMainLoop(2500);
        print("isPlaying " + player.isPlaying() + ", hasVideo " + player.hasVideo() + ", hasAudio " + player.hasAudio());
        print("surface view rendered " + surfaceView.eglRenderer.getFramesRendered() + " frames of "
                + surfaceView.eglRenderer.getFrameWidth() + "x" + surfaceView.eglRenderer.getFrameHeight()
                + ", texture view " + textureView.eglRenderer.getFramesRendered());

        // 4. mute and volume
        player.muteVideo(true);
        player.setVolume(0.5f);
        // 2 is above the 0.5 set just before. The printed getVolume shows what the player kept.
        player.setVolume(2f);
        print("volume " + player.getVolume());
        player.muteVideo(false);
        player.setJitterBufferMinimumDelay(0.2);

        // 5. snapshot
        player.takeSnapshot((bitmap, error) -> print("snapshot " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight())
                + (error == null ? "" : " error " + error.mCode)));
        // The snapshot result is printed only if it arrives within these 500 ms of looper time.
        runMainLoop(500);

        // 8. stop, then play by WHEP, then an unknown stream
        player.stopPlay();
        // Each stopPlay gets 300 ms of looper time before the next playUrl.
        runMainLoop(300);
        // The http WHEP address is played without setHttpPost, unlike the webrtc address above.
        player.playUrl(new QNRTPlayerUrl().setURL("http://127.0.0.1:" + port + "/whep/live/camera"));
        runMainLoop(1000);
        player.stopPlay();
        runMainLoop(300);
        // The server was given only live/camera, so this stream is unknown to it. Any error comes
        // through onPlayerError.
        player.playUrl(new QNRTPlayerUrl().setURL("webrtc://127.0.0.1:" + port + "/live/missing"));
        runMainLoop(1000);

        // 7. the debug file
        configuration.setConfigure(QNConfiguration.CONF_DEBUG_FILE, false);
        player.configurePlayer(configuration);
        // listFiles gives null when the directory is missing, and that is printed as none.
        File[] logs = new File(context.getFilesDir(), "QNRTPlayerLog").listFiles();
        print("debug files " + (logs == null ? "none" : Arrays.toString(Arrays.stream(logs).map(f -> f.getName() + " " + f.length() + " bytes").toArray())));

        // The player is released while the server is still running.
        player.releasePlayer();
        runMainLoop(100);
        server.stop();
    }
}
