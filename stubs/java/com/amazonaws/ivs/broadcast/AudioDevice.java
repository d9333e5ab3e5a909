// Stand-in for the live-streaming SDK's microphone device (com.amazonaws.ivs.broadcast). It
// captures nothing, so the gain applies to silence and the stats callback is told the level of
// silence, on the main looper, once it is set.
package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

public class AudioDevice implements Device {
    /** The level in dB of a microphone that captures nothing. */
    private static final float SILENCE_DB = -100f;

    public interface StatsCallback {
        void op(float peak, float rms);
    }

    private final Device.Descriptor descriptor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float gain = 1f;

    AudioDevice(Device.Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setStatsCallback(StatsCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> callback.op(SILENCE_DB, SILENCE_DB));
        }
    }
}
