// Stand-in for the face-effect SDK's camera settings (com.fenriro.sdk.input): with no camera
// behind it, the settings are taken and commit applies them to nothing.
package com.fenriro.sdk.input;

import android.util.Size;

public class CameraDeviceConfigurator {
    public enum LensSelector {
        FRONT,
        BACK
    }

    CameraDeviceConfigurator() {
    }

    public CameraDeviceConfigurator setLens(LensSelector lens) {
        return this;
    }

    public CameraDeviceConfigurator setVideoCaptureSize(Size size) {
        return this;
    }

    public CameraDeviceConfigurator setLinearZoom(float zoom) {
        return this;
    }

    public void commit() {
    }
}
