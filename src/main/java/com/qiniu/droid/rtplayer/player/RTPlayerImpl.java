/*
 * Drives a WebRtcPlayer connection behind the QNRTPlayer API and keeps an integer player state.
 * initPlayer creates the connection and moves the state to INIT. playUrl, the mute, volume and
 * stats calls and stopPlay then act on the connection and on the tracks it delivers. Connection
 * events arrive through InternalEventHandler, which stores the EGL context and tracks, attaches a
 * frame sink and an audio sink, and moves the state. The first frame or audio data moves it to
 * PLAYING. Every listener callback is posted to the main looper. lock guards the connection calls
 * and the track and sink fields shared between API calls and event callbacks.
 */
package com.qiniu.droid.rtplayer.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtplayer.QNConfiguration;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayer;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.QNSize;
import com.qiniu.droid.rtplayer.log.LogDumper;
import com.qiniu.droid.rtplayer.log.PlayerLog;
import com.qiniu.droid.rtplayer.log.YuvFrameConverter;
import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;

import java.nio.ByteBuffer;

import org.britevel.AudioSink;
import org.britevel.AudioTrack;
import org.britevel.EglBase;
import org.britevel.MediaStreamTrack;
import org.britevel.NV21Buffer;
import org.britevel.VideoFrame;
import org.britevel.VideoSink;
import org.britevel.VideoTrack;

public class RTPlayerImpl implements QNRTPlayer {

  private Context context;

  /**
   * Held around connection calls and around reads and writes of the track and sink fields, which
   * the event handler also sets from its own callbacks.
   */
  private final Object lock = new Object();

  /**
   * Created in initPlayer; releasePlayer sets it back to null.
   */
  private WebRtcPlayer connection;

  private EventListener eventListener;
  // State codes, see stateName()
  private int state = STATE_IDLE;

  private QNRTPlayerSetting setting;
  private QNConfiguration configuration;

  /**
   * Set by event type 1 and passed to the render views when a video track arrives.
   */
  private EglBase.Context eglContext;
  private QNSurfaceView surfaceView;
  private QNTextureView textureView;

  private VideoTrack videoTrack;
  private VideoFrameSink videoSink;
  private AudioTrack audioTrack;
  private AudioDataSink audioSink;

  /**
   * Kept so that an audio track arriving later starts at this volume.
   */
  private float volume = 1.f;

  private Handler mainHandler;
  private LogDumper debugFileWriter;

  /**
   * Last URL handed to the connection, compared in playUrl to skip repeat requests.
   */
  private QNRTPlayerUrl url;

  /**
   * The log dumper starts here and runs until releasePlayer. The configuration object created here
   * is the one getConfigure returns, and configurePlayer copies only the values it accepts into
   * it.
   */
  public RTPlayerImpl(Context context) {
    this.context = context;
    debugFileWriter = new LogDumper();
    debugFileWriter.start(this.context);
    this.configuration = new QNConfiguration();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * The listener is always called on the main thread, with the state that this call was made for.
   */
  private void notifyStateChanged() {
    // The state is captured now because the posted task runs later, when the field may already
    // hold a newer value.
    final int newState = state;
    PlayerLog.logInfo("state change " + stateName(newState));
    mainHandler.post(() -> {
      if (eventListener != null) {
        eventListener.onPlayerStateChanged(newState);
      }
    });
  }

  @Override
  public void initPlayer(QNRTPlayerSetting settings) {
    this.setting = settings;
    this.connection = new WebRtcPlayer(context, setting, new InternalEventHandler());

    this.state = STATE_INIT;
    notifyStateChanged();
  }

  @Override
  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  @Override
  public void setSurfaceRenderWindow(QNSurfaceView surfaceView) {
    // The previous view is released when it is replaced.
    if (this.surfaceView != null) {
      PlayerLog.logInfo("release " + this.surfaceView);
      this.surfaceView.release();
    }
    this.surfaceView = surfaceView;
  }

  @Override
  public void setTextureRenderWindow(QNTextureView textureView) {
    if (this.textureView != null) {
      PlayerLog.logInfo("release " + this.textureView);
      this.textureView.release();
    }
    this.textureView = textureView;
  }

  @Override
  public void playUrl(QNRTPlayerUrl url) {
    // In IDLE there is no connection yet, so playUrl does nothing before initPlayer, and it
    // ignores a null URL.
    if (state == STATE_IDLE || url == null || url.getURL() == null) {
      PlayerLog.logWarning("skip in " + stateName(state) + " with " + url);
      return;
    }

    // The same URL is ignored only while PLAYING and without a forced reset. In READY, STOP or
    // ERROR it is started again.
    if(this.url != null && state == STATE_PLAYING && url.getURL().equals(this.url.getURL())&& !url.isForceReset()){
      PlayerLog.logWarning("skip url " + url.getURL() + " play operation");
      return;
    }
    this.url = url;
    synchronized (lock) {
      connection.start(url);
    }
  }

  @Override
  public boolean isPlaying() {
    return state == STATE_PLAYING;
  }

  @Override
  public boolean hasVideo() {
    return videoTrack != null;
  }

  @Override
  public boolean hasAudio() {
    return audioTrack != null;
  }

  @Override
  public int getPlayerState() {
    return state;
  }

  @Override
  public void muteVideo(boolean mute) {
    // The mute flag is not stored, so a track that arrives after this call is not affected by it.
    if (state == STATE_IDLE || state == STATE_INIT) {
      PlayerLog.logWarning("skip in " + stateName(state));
      return;
    }
    PlayerLog.logInfo("muteVideo " + mute);
    
    synchronized (lock) {
      if (videoTrack != null) {
        videoTrack.setEnabled(!mute);
      }
    }
  }

  @Override
  public void muteAudio(boolean mute) {
    if (state == STATE_IDLE || state == STATE_INIT) {
      PlayerLog.logWarning("skip in " + stateName(state));
      return;
    }
    PlayerLog.logInfo("muteAudio " + mute);
    
    synchronized (lock) {
      if (audioTrack != null) {
        audioTrack.setEnabled(!mute);
      }
    }
  }

  @Override
  public void setVolume(float volume) {
    if (state == STATE_IDLE || state == STATE_INIT) {
      PlayerLog.logWarning("skip in " + stateName(state));
      return;
    }
    // Accepted range is 0 to 1 inclusive. The value is stored even without an audio track, so the
    // next track gets it.
    if (volume < 0 || volume > 1) {
      PlayerLog.logWarning("setVolume invalid " + volume);
      return;
    }
    PlayerLog.logInfo("setVolume " + volume);
    
    synchronized (lock) {
      if (audioTrack != null) {
        audioTrack.setVolume(volume);
      }
      this.volume = volume;
    }
  }

  @Override
  public float getVolume() {
    return volume;
  }

  @Override
  public void takeSnapshot(QNTakeSnapshotCallback callback) {
    // Without a video sink (before a video track or after stopPlay) the error is delivered at once
    // on the caller's thread. Otherwise the sink delivers the result later, on the thread that
    // delivers frames.
    synchronized (lock) {
      if (videoSink == null) {
        if (callback != null)
          callback.onTakeSnapshotResult(null, new QNError(QNError.QN_OPERATION_NOT_ALLOWED_ERROR, "No video track received"));
        return;
      }
      videoSink.requestSnapshot(callback);
    }
  }

  @Override
  public void setJitterBufferMinimumDelay(double seconds) {
    // Out-of-range values fall back to 0 instead of being clamped; 1.5 becomes 0.
    if (seconds < 0 || seconds > 1) {
      PlayerLog.logWarning("Invalid delay seconds: " + seconds + ", fallback to 0s");
      seconds = 0;
    }
    synchronized (lock) {
      if (connection != null) {
        connection.setJitterBufferDelay(seconds);
      }
    }
  }

  @Override
  public void configurePlayer(QNConfiguration configuration) {
    if (state == STATE_IDLE) {
      PlayerLog.logWarning("skip in " + stateName(state));
      return;
    }

    // The stats interval must be a Long and needs a live connection. Any other value is only
    // logged and is not stored.
    Object statConfig = configuration.getConfigure(QNConfiguration.CONF_PLAY_STAT);
    if (statConfig != null) {
      synchronized (lock) {
        if (statConfig instanceof Long && connection != null) {
          connection.setStatsInterval((Long) statConfig);
          this.configuration.setConfigure(QNConfiguration.CONF_PLAY_STAT, statConfig);
        } else {
          PlayerLog.logWarning("unexpected condition, value: " + statConfig + "; connection: " + connection);
        }
      }
    }
    // A Boolean switches file logging on or off in the log dumper.
    Object debugFile = configuration.getConfigure(QNConfiguration.CONF_DEBUG_FILE);
    if (debugFile != null) {
      if (debugFile instanceof Boolean) {
        debugFileWriter.setEnabled((Boolean) debugFile);
        this.configuration.setConfigure(QNConfiguration.CONF_DEBUG_FILE, debugFile);
      } else {
        PlayerLog.logWarning("unexpected condition, value: " + debugFile);
      }
    }
  }

  @Override
  public QNConfiguration getConfigure() {
    return configuration;
  }

  @Override
  public void stopPlay() {
    // Nothing happens before playback has started or once it has stopped.
    if (state == STATE_IDLE || state == STATE_INIT || state == STATE_STOP) {
      PlayerLog.logWarning("skip in " + stateName(state));
      return;
    }

    // The state is not changed here; it becomes STOP when the connection reports event type 5.
    // Clearing the tracks and sinks makes hasVideo and hasAudio false and makes takeSnapshot fail.
    synchronized (lock) {
      if (connection != null) {
        connection.stop();
      } else {
        PlayerLog.logWarning("unexpected null connection");
      }
      videoTrack = null;
      videoSink = null;
      audioTrack = null;
      audioSink = null;
    }
  }

  @Override
  public void releasePlayer()  {
    // stopPlay does nothing in IDLE, INIT or STOP, so release also works on a player that never
    // played.
    stopPlay();
    if (surfaceView != null) {
      surfaceView.release();
    }
    if (textureView != null) {
      textureView.release();
    }
    synchronized (lock) {
      if (connection != null) {
        connection.release();
        connection = null;
      }
    }

    state = STATE_IDLE;
    notifyStateChanged();

    debugFileWriter.stop();
    // initPlayer called after this would pass a null context to WebRtcPlayer.
    context = null;
  }

  /**
   * Used only to build log messages.
   */
  String stateName(int state) {
    switch (state) {
      case STATE_IDLE:
        return "STATE_IDLE";
      case STATE_INIT:
        return "STATE_INIT";
      case STATE_READY:
        return "STATE_READY";
      case STATE_PLAYING:
        return "STATE_PLAYING";
      case STATE_STOP:
        return "STATE_STOP";
      case STATE_ERROR:
        return "STATE_ERROR";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Receives the connection's events as numeric types: 1 gives the EGL context, 2 a new track, 3
   * ready, 4 a stats payload and 5 stopped. Any other type is ignored.
   */
  private class InternalEventHandler implements PlayerEventListener {

    @Override
    public void onPlayerEvent(PlayerEvent event) {
      switch (event.getType()) {
        case 1:
          // EGL context for the renderers
          eglContext = (EglBase.Context) event.getPayload().value;
          break;
        case 2:
          // a media track was added
          MediaStreamTrack track = (MediaStreamTrack) event.getPayload().value;
          boolean isVideo = track.kind().equals("video");
          boolean isAudio = track.kind().equals("audio");

          // View init runs on the main thread and reads eglContext at that time, so it relies on
          // event type 1 having set it first.
          if (isVideo && (surfaceView != null || textureView != null)) {
            mainHandler.post(() -> {
              if (surfaceView != null)
                surfaceView.init(eglContext, null);
              if (textureView != null)
                textureView.init(eglContext, null);
            });
          }

          synchronized (lock) {
            if (isVideo) {
              videoTrack = (VideoTrack) track;
              // The previous sink stops drawing into the views, so only the new track's frames are
              // rendered. It stays attached to its old track.
              if (videoSink != null)
                videoSink.setRenderEnabled(false);
              videoSink = new VideoFrameSink();
              videoTrack.addSink(videoSink);
            } else if (isAudio) {
              audioTrack = (AudioTrack) track;
              audioTrack.setVolume(volume);
              audioSink = new AudioDataSink();
              audioTrack.addSink(audioSink);
            }
          }

          mainHandler.post(() -> {
            if (eventListener != null) {
              eventListener.onPlayerInfo(isVideo ? INFO_VIDEO_TRACK_RECEIVED : INFO_AUDIO_TRACK_RECEIVED, null);
            }
          });

          break;
        case 3:
          // Reaching READY through this event also replaces an ERROR state.
          state = STATE_READY;
          notifyStateChanged();
          break;
        case 4:
          mainHandler.post(() -> {
            if (eventListener != null) {
              // The payload is passed on to the listener as it is.
              eventListener.onPlayerInfo(INFO_STATS_UPDATE, event.getPayload().value);
            }
          });
          break;
        case 5:
          state = STATE_STOP;
          notifyStateChanged();
          break;
      }
    }

    @Override
    public void onPlayerError(QNError error) {
      // Only the first error is reported until the state leaves STATE_ERROR.
      if (state != STATE_ERROR) {
        // ERROR is announced only through onPlayerError; onPlayerStateChanged is not called for
        // it.
        state = STATE_ERROR;
        mainHandler.post(() -> {
          if (eventListener != null) {
            eventListener.onPlayerError(error);
          }
        });
      }
    }
  }

  /**
   * One instance per video track, called on the thread that delivers frames. It renders frames,
   * raises first-frame and size-change info, serves snapshot requests and moves the state to
   * PLAYING.
   */
  private class VideoFrameSink implements VideoSink {

    private boolean firstFrame = true;
    private long lastFrameTime;
    /**
     * Set to false when a newer video track replaces this sink.
     */
    private boolean renderEnabled = true;
    /**
     * Volatile because requestSnapshot sets it on the caller's thread and onFrame reads it on the
     * frame thread.
     */
    private volatile boolean snapshotPending;
    /**
     * Written together with snapshotPending and read only while that flag is set.
     */
    private QNTakeSnapshotCallback snapshotCallback;
    private QNSize frameSize;
    private YuvFrameConverter yuvConverter;

    @Override
    public void onFrame(VideoFrame videoFrame) {
      if (firstFrame) {
        firstFrame = false;
        // first video frame
        mainHandler.post(() -> {
          if (eventListener != null) {
            eventListener.onPlayerInfo(INFO_FIRST_VIDEO_DECODE, null);
          }
        });
      }
      if (renderEnabled) {
        if (surfaceView != null) {
          surfaceView.onFrame(videoFrame);
        }
        if (textureView != null) {
          textureView.onFrame(videoFrame);
        }
      }

      // Rotated dimensions are compared. frameSize starts null, so the first frame also raises
      // INFO_VIDEO_SIZE_CHANGE.
      if (frameSize == null || frameSize.width != videoFrame.getRotatedWidth() || frameSize.height != videoFrame.getRotatedHeight()) {
        frameSize = new QNSize(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight());
        // video size changed
        mainHandler.post(() -> {
          if (eventListener != null) {
            eventListener.onPlayerInfo(INFO_VIDEO_SIZE_CHANGE, frameSize);
          }
        });
      }

      if (snapshotPending && snapshotCallback != null) {
        if (yuvConverter == null) {
          yuvConverter = new YuvFrameConverter();
        }
        // The bitmap takes the buffer's own width and height, so the frame's rotation is not
        // applied to the snapshot.
        NV21Buffer buffer = yuvConverter.toNv21(videoFrame.getBuffer());
        Bitmap bitmap = yuvConverter.toBitmap(buffer.getData(), buffer.getWidth(), buffer.getHeight());

        // Cleared before the result is delivered, so a request made meanwhile waits for the next
        // frame.
        QNTakeSnapshotCallback callback = snapshotCallback;
        snapshotCallback = null;
        snapshotPending = false;
        if (callback != null) {
          callback.onTakeSnapshotResult(bitmap, null);
        }
      }

      lastFrameTime = System.currentTimeMillis();
      // Any frame moves the state to PLAYING unless it is in ERROR.
      if (state != STATE_PLAYING && state != STATE_ERROR) {
        state = STATE_PLAYING;
        notifyStateChanged();
      }
    }

    public void setRenderEnabled(boolean enabled) {
      renderEnabled = enabled;
    }

    public void requestSnapshot(QNTakeSnapshotCallback callback) {
      // Before the first frame there is nothing to capture, so the error is returned at once.
      if (firstFrame) {
        if (callback != null)
          callback.onTakeSnapshotResult(null, new QNError(QNError.QN_OPERATION_NOT_ALLOWED_ERROR, "No video frame"));
        return;
      }
      // A later request made before the next frame replaces this callback.
      this.snapshotPending = true;
      this.snapshotCallback = callback;
    }
  }

  /**
   * Raises INFO_FIRST_AUDIO_DECODE once and moves the state to PLAYING on audio data, just as
   * VideoFrameSink does for frames.
   */
  private class AudioDataSink implements AudioSink {

    private boolean firstData = true;
    private long lastDataTime;

    @Override
    public void onData(ByteBuffer data, int size, int sampleRate, int channels, int nbFrames) {
      if (firstData) {
        firstData = false;
        // first audio data
        mainHandler.post(() -> {
          if (eventListener != null) {
            eventListener.onPlayerInfo(INFO_FIRST_AUDIO_DECODE, null);
          }
        });
      }
      lastDataTime = System.currentTimeMillis();
      if (state != STATE_PLAYING && state != STATE_ERROR) {
        state = STATE_PLAYING;
        notifyStateChanged();
      }
    }
  }
}
