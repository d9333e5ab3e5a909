// Stand-in for the face-effect SDK's camera (com.fenriro.sdk.input): it opens no camera; start and
// stop only mark whether it would be capturing.
package com.fenriro.sdk.input;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public class CameraDevice {
    private final CameraDeviceConfigurator mConfigurator = new CameraDeviceConfigurator();
    private boolean mStarted;

    public CameraDevice(Context context, LifecycleOwner lifecycleOwner) {
    }

    public CameraDeviceConfigurator getConfigurator() {
        return mConfigurator;
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public void close() {
        stop();
    }
}
