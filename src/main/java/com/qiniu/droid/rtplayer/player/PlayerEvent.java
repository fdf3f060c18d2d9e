/*
 * Pairs an integer event type code with a Payload wrapper whose value type depends on that code,
 * so one listener callback can carry an EGL context, a track, a flag or statistics.
 */
package com.qiniu.droid.rtplayer.player;

public class PlayerEvent {
    // 1: session created, 2: track added, 3: started, 4: stats, 5: stopped
    private int type;
    private Payload<?> payload;

    public PlayerEvent(int type, Payload<?> payload) {
        this.type = type;
        this.payload = payload;
    }

    public Payload<?> getPayload() {
        return this.payload;
    }

    public int getType() {
        return this.type;
    }

    public static class Payload<T> {
        public T value;

        public Payload(T value) {
            this.value = value;
        }
    }
}
