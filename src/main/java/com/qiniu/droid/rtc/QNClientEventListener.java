/*
 * Callback interface for a client's owner: one method for connection state, six for users joining,
 * reconnecting, reconnecting done, leaving, publishing and unpublishing, and one each for
 * subscription, messages, media relay and volume. All eleven are abstract, so an implementer
 * overrides every one.
 */
package com.qiniu.droid.rtc;

import java.util.List;

/**
 * Events of a QNRTCClient, delivered on the main thread.
 */
public interface QNClientEventListener {
    /**
     * The listener in RtcExample checks info for null before reading its reason.
     */
    void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info);

    void onUserJoined(String userId, String userData);

    void onUserReconnecting(String userId);

    void onUserReconnected(String userId);

    void onUserLeft(String userId);

    void onUserPublished(String userId, List<QNRemoteTrack> remoteTracks);

    void onUserUnpublished(String userId, List<QNRemoteTrack> remoteTracks);

    void onSubscribed(String userId, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks);

    void onMessageReceived(QNCustomMessage message);

    void onMediaRelayStateChanged(String roomName, QNMediaRelayState state);

    void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList);
}
