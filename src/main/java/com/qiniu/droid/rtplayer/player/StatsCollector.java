/*
 * Turns the cumulative counters in a pair of track and inbound-rtp stats reports into rates.
 * getStats finds the per-stream StreamState by the inbound report's ssrc. computeBitrates
 * subtracts the counts saved last time over the elapsed milliseconds and saves the new counts.
 * getStats then keeps only the rates that match the track kind and advances the stream's
 * timestamp. It returns null when no bytes were received and on the first sample of a stream.
 */
package com.qiniu.droid.rtplayer.player;

import android.support.annotation.Nullable;

import com.qiniu.droid.rtplayer.QNRTPlayerStats;
import com.qiniu.droid.rtplayer.log.PlayerLog;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.britevel.RTCStats;

public class StatsCollector {

  /**
   * Keyed by the inbound report's ssrc, with 0 when that member is missing. Entries are never
   * removed.
   */
  private Map<Long, StreamState> streamStates = new HashMap<>();

  StatsCollector() {
  }

  /**
   * Cumulative counters and the time in milliseconds of the previous accepted sample for one
   * stream.
   */
  private class StreamState {
    long lastVideoBytes;
    long lastAudioBytes;
    long lastFramesReceived;
    long lastTimestamp;
  }

  /**
   * Byte counts and media type are read from the inbound-rtp report, frame counts from the track
   * report.
   */
  private QNRTPlayerStats computeBitrates(RTCStats track, RTCStats inboundRtp, StreamState streamState) {
    if (track == null || inboundRtp == null)
      return null;

    QNRTPlayerStats stats = new QNRTPlayerStats();

    Map<String, Object> inboundMembers = inboundRtp.getMembers();
    BigInteger bytesReceived;
    long bytesNow;
    long lastMsec = streamState.lastTimestamp;
    // At least 1 ms, so the divisions below never divide by zero. On the first sample
    // lastTimestamp is 0, which gives near-zero rates that getStats then discards.
    long deltaMsec = Math.max(1, System.currentTimeMillis() - lastMsec);
    if ((bytesReceived = getBigInteger(inboundMembers, "bytesReceived")) != null)
      bytesNow = bytesReceived.longValue();
    else
      bytesNow = 0;
    // With no bytes there are no stats. getStats returns before advancing the timestamp, so the
    // next interval covers this one as well.
    if (bytesNow == 0) {
      return null;
    }

    String mediaType = getString(inboundMembers, "mediaType");
    if ("video".equals(mediaType)) {
      // For 250000 bytes now, 125000 last time and 1000 ms, this is 125000 * 8000 / 1000 = 1000000
      // bits per second.
      stats.videoBitrate = bitrateOf(bytesNow, streamState.lastVideoBytes, deltaMsec);
      streamState.lastVideoBytes = bytesNow;
    } else if ("audio".equals(mediaType)) {
      stats.audioBitrate = bitrateOf(bytesNow, streamState.lastAudioBytes, deltaMsec);
      streamState.lastAudioBytes = bytesNow;
    }

    Map<String, Object> trackMembers = track.getMembers();
    String kind = getString(trackMembers, "kind");
    if ("video".equals(kind)) {
      // A missing or non-Long framesReceived reads as 0.
      long framesNow = getLong(trackMembers, "framesReceived");
      stats.frameRate = frameRateOf(framesNow, streamState.lastFramesReceived, deltaMsec);
      streamState.lastFramesReceived = framesNow;
    }

    return stats;
  }

  private static int frameRateOf(long curr, long prev, long deltaMsec) {
    if (deltaMsec < 0)
      return (int)curr;
    long delta = curr - prev;
    // A counter lower than before, for example after a reset, is treated as counted from zero. For
    // 30 frames over 1000 ms the result is 30 * 1000 / 1000 = 30.
    if (delta < 0)
      delta = curr;
    return (int)(delta * 1000 / deltaMsec);
  }

  private static int bitrateOf(long curr, long prev, long deltaMsec) {
    if (deltaMsec < 0)
      return (int)(curr * 8000);
    long delta = curr - prev;
    if (delta < 0)
      delta = curr;
    // Bytes times 8 give bits and times 1000 turn per-millisecond into per-second, hence 8000.
    return (int)(delta * 8000 / deltaMsec);
  }

  /**
   * A null map, a missing key or a value that is not a Long all give 0. The wrong type also logs a
   * warning.
   */
  public static long getLong(Map<String, Object> map, String key) {
    if (map != null && map.containsKey(key)) {
      Object value = map.get(key);
      if (value instanceof Long) {
        return (Long) value;
      } else {
        PlayerLog.logWarning("type error for key " + key);
        return 0L;
      }
    }
    return 0L;
  }

  /**
   * Returns null for a null map, a missing key or a non-String value; the wrong type also logs a
   * warning.
   */
  @Nullable
  public static String getString(Map<String, Object> map, String key) {
    if (map != null && map.containsKey(key)) {
      Object value = map.get(key);
      if (value instanceof String) {
        return (String) value;
      } else {
        PlayerLog.logWarning("type error for key " + key);
        return null;
      }
    }
    return null;
  }

  /**
   * Returns null for a null map, a missing key or a non-BigInteger value; the wrong type also logs
   * a warning.
   */
  public static BigInteger getBigInteger(Map<String, Object> map, String key) {
    if (map != null && map.containsKey(key)) {
      Object value = map.get(key);
      if (value instanceof  BigInteger) {
        return (BigInteger) value;
      } else {
        PlayerLog.logWarning("type error for key " + key);
        return null;
      }
    }
    return null;
  }

  public QNRTPlayerStats getStats(RTCStats track, RTCStats inboundRtp) {
    Map<String, Object> members = track.getMembers();

    StreamState streamStats;
    Long ssrc = getLong(inboundRtp.getMembers(), "ssrc");
    if (streamStates.containsKey(ssrc)) {
      streamStats = streamStates.get(ssrc);
    } else {
      streamStats = new StreamState();
      streamStates.put(ssrc, streamStats);
    }

    // Only the fields that match the track kind are copied, so a video track never carries an
    // audio bitrate.
    QNRTPlayerStats stats = new QNRTPlayerStats();

    QNRTPlayerStats computedStats = computeBitrates(track, inboundRtp, streamStats);
    if (computedStats == null)
      return null;

    String kind = getString(members, "kind");
    if ("video".equals(kind)) {
      stats.frameRate = computedStats.frameRate;
      stats.videoBitrate = computedStats.videoBitrate;
    } else if ("audio".equals(kind)) {
      stats.audioBitrate = computedStats.audioBitrate;
    }

    // Only reached after computeBitrates succeeded, so a sample with no bytes leaves the timestamp
    // unchanged.
    long lastTime = streamStats.lastTimestamp;
    streamStats.lastTimestamp = System.currentTimeMillis();

    // The first sample has no previous timestamp to compute rates against
    if (lastTime > 0)
      return stats;

    return null;
  }
}
