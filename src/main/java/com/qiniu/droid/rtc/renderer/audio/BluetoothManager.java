package com.qiniu.droid.rtc.renderer.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.utils.Logger;

import java.util.List;

/**
 * Follows the Bluetooth headset profile and its SCO audio link for AudioEngine. AudioEngine sets
 * it up (adapter, profile proxy, receiver), starts SCO with a timeout and tears it down; this
 * class keeps the state from the profile and the broadcasts and tells the callback of changes.
 */
public class BluetoothManager {
    public interface BluetoothStateCallback {
        void onServiceConnectStateChanged(boolean isConnected);

        void onBluetoothHeadsetConnectStateChanged(boolean isConnected);

        void onScoAudioConnectStateChanged(boolean isConnected);
    }

    public final Context context;
    public final AudioManager audioManager;
    /**
     * cancelTimer removes the timeout runnable from this handler, so the runnable must be posted
     * here to be cancelled.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothStateCallback callback;

    /**
     * Volatile, so a state written on one thread is seen by the receiver, the profile listener and
     * the timeout.
     */
    public volatile BluetoothState bluetoothState = BluetoothState.UNINITIALIZED;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice bluetoothDevice;
    public BluetoothHeadset bluetoothHeadset;
    // SCO did not connect in time: the headset is not used again until it reconnects.
    private boolean scoTimedOut;

    public final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // A host may connect the proxy while AudioEngine is still setting Bluetooth up.
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            // updateDevice and the timeout runnable do nothing until this proxy is set.
            bluetoothHeadset = (BluetoothHeadset) proxy;
            callback.onServiceConnectStateChanged(true);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || bluetoothState == BluetoothState.UNINITIALIZED) {
                return;
            }
            // stopScoAudio acts only in an SCO state; the state is then forced to
            // HEADSET_UNAVAILABLE whatever it left.
            stopScoAudio();
            bluetoothHeadset = null;
            bluetoothDevice = null;
            bluetoothState = BluetoothState.HEADSET_UNAVAILABLE;
            callback.onServiceConnectStateChanged(false);
        }
    };

    public final BroadcastReceiver bluetoothHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothState == BluetoothState.UNINITIALIZED) {
                return;
            }
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra counts as a disconnect. The connecting and disconnecting states
                // are only logged.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Logger.info("Bluetooth headset connection state " + state);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // A fresh connection clears the timeout flag, so updateDevice can pick the
                    // headset again.
                    scoTimedOut = false;
                    callback.onBluetoothHeadsetConnectStateChanged(true);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    stopScoAudio();
                    callback.onBluetoothHeadsetConnectStateChanged(false);
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                Logger.info("Bluetooth SCO audio state " + state + " in BT state " + bluetoothState);
                // A CONNECTED update counts only while connecting. After a timeout or a stop, a
                // late one is ignored.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && bluetoothState == BluetoothState.SCO_CONNECTING) {
                    scoConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && !isInitialStickyBroadcast()) {
                    stopScoAudio();
                    callback.onScoAudioConnectStateChanged(false);
                }
            }
        }
    };

    /**
     * Posted by AudioEngine when it starts SCO: a link that has not connected by then falls back.
     */
    public final Runnable bluetoothTimeoutRunnable = () -> {
        // A timeout that fires after success, after a stop or after the proxy is lost does
        // nothing.
        if (bluetoothState != BluetoothState.SCO_CONNECTING || bluetoothHeadset == null) {
            return;
        }
        // The link may be up without its broadcast having arrived yet, so the headset is asked
        // directly before giving up.
        if (bluetoothDevice != null && bluetoothHeadset.isAudioConnected(bluetoothDevice)) {
            scoConnected();
            return;
        }
        Logger.warn("Bluetooth SCO did not connect in time");
        // Set before stopping. updateDevice then reports HEADSET_UNAVAILABLE until a headset
        // CONNECTED broadcast clears it.
        scoTimedOut = true;
        stopScoAudio();
        callback.onScoAudioConnectStateChanged(false);
    };

    public BluetoothManager(Context context, BluetoothStateCallback callback) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    private void scoConnected() {
        // Cancelled first so the timeout cannot undo a link that has just connected.
        cancelTimer();
        bluetoothState = BluetoothState.SCO_CONNECTED;
        audioManager.setBluetoothScoOn(true);
        callback.onScoAudioConnectStateChanged(true);
    }

    /**
     * Takes the first connected headset device, if any.
     */
    public void updateDevice() {
        if (bluetoothState == BluetoothState.UNINITIALIZED || bluetoothHeadset == null) {
            return;
        }
        List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
        if (devices.isEmpty() || scoTimedOut) {
            bluetoothDevice = null;
            bluetoothState = BluetoothState.HEADSET_UNAVAILABLE;
        } else {
            // Only the first device is used; any other connected headsets are ignored.
            bluetoothDevice = devices.get(0);
            bluetoothState = BluetoothState.HEADSET_AVAILABLE;
        }
        Logger.info("updateDevice: BT state=" + bluetoothState);
    }

    public void stopScoAudio() {
        // A second call, or a call outside an SCO state, is a no-op. The callback is not told
        // here; callers do that.
        if (bluetoothState != BluetoothState.SCO_CONNECTING && bluetoothState != BluetoothState.SCO_CONNECTED) {
            return;
        }
        cancelTimer();
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Ends in SCO_DISCONNECTING, not in a headset state; updateDevice moves it on.
        bluetoothState = BluetoothState.SCO_DISCONNECTING;
    }

    public void cancelTimer() {
        handler.removeCallbacks(bluetoothTimeoutRunnable);
    }

    /**
     * True once AudioEngine has set Bluetooth up; routing then waits for the headset profile.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothState != BluetoothState.UNINITIALIZED;
    }

    public String getDeviceName() {
        // Empty string when no device is held.
        return bluetoothDevice == null ? "" : bluetoothDevice.getName();
    }

    /**
     * Whether a headset is connected to the adapter, whether or not its profile proxy is.
     */
    public boolean hasBluetoothHeadset() {
        // False until AudioEngine sets the adapter.
        return bluetoothAdapter != null
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Keeps audio on the SCO link, away from the speaker.
     */
    public void enableBluetooth() {
        Logger.info("enableBluetooth: BT state=" + bluetoothState);
        // Only routes audio; this does not start SCO or change bluetoothState.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(true);
    }
}
